/*
 * Holds one voice entry parsed from a JSON object; an absent key gives an empty string for the
 * text fields and false for selected.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

public class Voice {
    public final String id;
    public final String name;
    public final String language;
    public final boolean selected;

    public static Voice fromJSON(JSONObject o) {
        return new Voice(o);
    }

    private Voice(JSONObject o) {
        id = o.optString("id");
        name = o.optString("name");
        language = o.optString("language");
        selected = o.optBoolean("selected");
    }
}
