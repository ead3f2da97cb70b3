/*
 * Reads a set of alternatives into an id and an unmodifiable list of routes, each parsed by
 * Route.fromJSON. Entries that are not objects are skipped, so an index into routes can differ
 * from the entry's index in the JSON array once any entry was skipped.
 */
package hr.zalritro.arthur.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A set of alternative routes from calculateAlternativeRoutes. Its id keys the later show, select
 * and cancel calls, and the index of a route in routes picks it.
 */
public class RouteCandidates {
    public final int id;
    public final List<Route> routes;

    /**
     * Returns null for a null object.
     */
    public static RouteCandidates fromJson(JSONObject o) {
        return o == null ? null : new RouteCandidates(o);
    }

    /**
     * A missing id gives 0 and missing routes an empty list.
     */
    private RouteCandidates(JSONObject o) {
        id = o.optInt("id");

        List<Route> list = new ArrayList<>();
        JSONArray jroutes = o.optJSONArray("routes");
        if (jroutes != null) {
            for (int i = 0; i < jroutes.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, which
                // Route.fromJSON returns as null and the check below drops.
                Route r = Route.fromJSON(jroutes.optJSONObject(i));
                if (r != null)
                    list.add(r);
            }
        }
        routes = Collections.unmodifiableList(list);
    }
}
