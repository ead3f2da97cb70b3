/*
 * Immutable speed camera data built once from a JSON object through the static factory; missing or
 * non-numeric keys leave a field at 0.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

public class SpeedCamera {
    public final int LimitKmh;
    public final int DistanceMeters;

    public static SpeedCamera fromJSON(JSONObject o) {
        return new SpeedCamera(o);
    }

    private SpeedCamera(JSONObject o) {
        LimitKmh = o.optInt("camera_limit");
        DistanceMeters = o.optInt("camera_distance");
    }
}
