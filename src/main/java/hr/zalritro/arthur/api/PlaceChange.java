/*
 * Reads one entry of a favorites notification into a saved place and a removed flag; fromJSON
 * turns away entries without a "place" object, such as {"place": "text"}, before the constructor
 * runs.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

/**
 * A saved place that was added, changed or removed in the navigation app.
 */
public class PlaceChange {
    public final GeoAddress place;
    public final boolean removed;

    /**
     * Returns null for a null object, and when "place" is no object.
     */
    public static PlaceChange fromJSON(JSONObject o) {
        if (o == null || o.optJSONObject("place") == null) return null;
        return new PlaceChange(o);
    }

    private PlaceChange(JSONObject o) {
        place = GeoAddress.fromJSON(o.optJSONObject("place"));
        // A missing "removed" key reads as false.
        removed = o.optBoolean("removed");
    }
}
