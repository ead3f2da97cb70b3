/*
 * Parses version strings from a JSON object through API.json_string and formats the app version
 * with the build number appended in parentheses, either as given or converted to hexadecimal.
 */
package hr.zalritro.arthur.api;

import android.util.Log;

import org.json.JSONObject;

public class VersionInfo {
    public final String appVersion;
    public final String mapVersion;
    public final String buildNumber;
    public final String serial;

    public static VersionInfo fromJSON(JSONObject o) {
        return new VersionInfo(o);
    }

    private VersionInfo(JSONObject o) {
        appVersion = API.json_string(o, "app_version");
        mapVersion = API.json_string(o, "map_version");
        buildNumber = API.json_string(o, "build_number");
        serial = API.json_string(o, "serial");
    }

    /**
     * Falls back to the bare app version when the build number is null or empty, or in hex mode is
     * not a decimal long; e.g. version 2.1 with build 255 gives "2.1 (ff)" in hex mode and "2.1
     * (255)" otherwise.
     */
    public String formatAppVersion( boolean hexBuildNumber ) {
        if ( buildNumber == null || buildNumber.length() == 0 ) {
            Log.e( "zalritro", "formatAppVersion: build number is not valid" );
            return appVersion;
        }
        String buildNum = null;
        if ( hexBuildNumber ) {
            try {
            buildNum = String.format(" (%x)", Long.valueOf( buildNumber ));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return appVersion;
            }
        } else {
            buildNum = String.format(" (%s)", buildNumber);
        }
        return appVersion + buildNum;
    }
}
