/*
 * Reads one entry of a favorites notification into a saved route and a removed flag; fromJSON
 * turns away entries whose "route" is not an object, such as {"route": 5}.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

/**
 * A saved route that was added, changed or removed in the navigation app.
 */
public class SavedRouteChange {
    public final Route route;
    public final boolean removed;

    /**
     * Returns null for a null object, and when "route" is no object.
     */
    public static SavedRouteChange fromJSON(JSONObject o) {
        if (o == null || o.optJSONObject("route") == null) return null;
        return new SavedRouteChange(o);
    }

    private SavedRouteChange(JSONObject o) {
        route = Route.fromJSON(o.optJSONObject("route"));
        // A missing "removed" key reads as false.
        removed = o.optBoolean("removed");
    }
}
