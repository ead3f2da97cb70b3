/*
 * Reads a route from JSON into final fields. The points list is built from the "points" array
 * through GeoAddress.fromJSON and then wrapped as unmodifiable, so callers cannot change it.
 */
package hr.zalritro.arthur.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A route of the navigation app: the points it passes, and the id, name and metadata under which
 * it is saved.
 */
public class Route {
    /** The id that loadRoute and removeRoute take. */
    public final int id;
    public final String name;
    public final String metadata;
    public final List<GeoAddress> points;

    /**
     * Returns null for a null object.
     */
    public static Route fromJSON(JSONObject o) {
        return o == null ? null : new Route(o);
    }

    /**
     * Missing keys give id 0, empty strings and no points. Entries of "points" that are not
     * objects are skipped.
     */
    private Route(JSONObject o) {
        // A missing id reads as 0, which no check here tells apart from a real id 0.
        id = o.optInt("id");
        name = API.json_string(o, "name");
        metadata = API.json_string(o, "metadata");

        List<GeoAddress> list = new ArrayList<>();
        JSONArray jpoints = o.optJSONArray("points");
        if (jpoints != null) {
            for (int i = 0; i < jpoints.length(); i++) {
                // Only a null from GeoAddress.fromJSON drops an entry; empty objects still count,
                // so a routing notification with three {} entries gives a route of 3 points in
                // APINotificationsTest.
                GeoAddress ga = GeoAddress.fromJSON(jpoints.optJSONObject(i));
                if (ga != null)
                    list.add(ga);
            }
        }
        points = Collections.unmodifiableList(list);
    }
}
