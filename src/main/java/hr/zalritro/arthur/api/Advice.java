/*
 * Builds an immutable maneuver advice from a JSON object. Number and flag fields are read with
 * defaults, so missing keys give 0 or false rather than an exception. The nested objects for the
 * route, the following advice and the map point are parsed only when present, and a missing i18
 * object gives an empty I18.
 */
package hr.zalritro.arthur.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to retrieve rich information necessary for creating advices and maneuver
 * notifications for the user (maneuver instructions)
 */
public class Advice {
    public final int adviceType;
    public final boolean isDestination;
    public final boolean isViaPoint;
    public final int blowupRadius;
    public final int entryCourseDeg;
    public final int metersToAdvice;
    public final int secondsToAdvice;
    public final String nextStreet;
    public final String currentStreet;
    public final String adviceText;
    public final List<Enums.Lane> laneInfo;
    public final int[] li;
    public final int[] mli;
    public final int roundaboutExit;
    public final int roundaboudArcAngle;
    public final boolean needsAttention;
    public final I18 i18;
    public final double longitude;
    public final double latitude;
    public final Route route;
    public final Advice next;

    public static Advice fromJSON(JSONObject o)
    {
        return new Advice(o);
    }

    private Advice(JSONObject o)
    {
        adviceType = o.optInt("advice_type");
        isDestination = o.optBoolean("is_destination");
        isViaPoint = o.optBoolean("is_via_point");
        blowupRadius = o.optInt("blowup_radius");
        entryCourseDeg = o.optInt("entry_course");
        // The short keys dtg and ttg fill metersToAdvice and secondsToAdvice. The nested i18
        // object reuses the same keys for its formatted strings.
        metersToAdvice = o.optInt("dtg");
        secondsToAdvice = o.optInt("ttg");
        nextStreet = API.json_string(o, "next_street_name");
        currentStreet = API.json_string(o, "current_street_name");
        adviceText = API.json_string(o, "advice_text");

        // Both raw arrays go to LaneInfo.fromJson together, and each is also copied below as plain
        // ints.
        JSONArray jli = o.optJSONArray("lane_info");
        JSONArray jmli = o.optJSONArray("masked_lane_info");
        laneInfo = LaneInfo.fromJson(jli, jmli);

        // li and mli are null, not empty, when their array is missing or has no items, so callers
        // must check for null. A non-numeric item becomes 0.
        if (jli != null && jli.length() > 0) {
            li = new int[jli.length()];
            for (int i = 0; i < jli.length(); i++)
                li[i] = jli.optInt(i, 0);
        } else li = null;

        if (jmli != null && jmli.length() > 0) {
            mli = new int[jmli.length()];
            for (int i = 0; i < jmli.length(); i++)
                mli[i] = jmli.optInt(i, 0);
        } else mli = null;

        roundaboutExit = o.optInt("roundabout_exit", 0);
        roundaboudArcAngle = o.optInt("roundabout_arc_angle", 0);
        needsAttention = o.optBoolean("needs_attention", false);

        JSONObject r = o.optJSONObject("route");
        if (r != null)
            route = Route.fromJSON(r);
        else route = null;

        // parseI18 never returns null, so i18 can be used without a check.
        i18 = parseI18(o);
        JSONObject jnext = o.optJSONObject("next");
        // A nested next object goes through this same constructor, so nested objects become a
        // linked chain of advices. Each advice in the chain carries its own route, i18 and point.
        if (jnext != null)
            next = new Advice(jnext);
        else next = null;

        // pt holds integer world coordinates, which GeoAddress.SphereUtils.world2deg turns into
        // degrees, with x as longitude and y as latitude.
        JSONObject pt = o.optJSONObject("pt");
        if (pt != null) {
            int x = pt.optInt("x");
            int y = pt.optInt("y");

            GeoAddress.Pair<Double> lonLat = GeoAddress.SphereUtils.world2deg(x, y);
            longitude = lonLat.x;
            latitude = lonLat.y;
        } else {
            // Without pt, both coordinates are 0.0, which cannot be told apart from a real point
            // at 0,0.
            longitude = 0.0;
            latitude = 0.0;
        }
    }

    /**
     * Class that stores formatted, internationalized strings for an advice.
     */
    public static class I18 {
        /**
         * Formatted distance to advice point
         */
        public final String distanceToAdvice;

        /**
         * Formatted time to advice point
         */
        public final String timeToAdvice;

        /**
         * Formatted distance left to route destination
         */
        public final String distanceToDestination;

        /**
         * Formatted time left to route destination
         */
        public final String timeToDestination;

        /**
         * Formatted estimated time of arrival (ETA)
         */
        public final String routeETA;

        /**
         * Measurement units for this advice, 0 if not given.
         */
        public final int units;

        /**
         * Uses the same dtg and ttg keys as the outer advice but holds formatted text; the route_
         * keys describe the rest of the whole route.
         */
        I18(JSONObject obj)
        {
            distanceToAdvice = API.json_string(obj, "dtg");
            timeToAdvice = API.json_string(obj, "ttg");
            distanceToDestination = API.json_string(obj, "route_dtg");
            timeToDestination = API.json_string(obj, "route_ttg");
            routeETA = API.json_string(obj, "route_eta");
            units = obj.optInt("units", 0);
        }

        /**
         * Used when the advice has no i18 object: every string is empty, never null, and units is
         * 0.
         */
        I18()
        {
            distanceToAdvice = "";
            timeToAdvice = "";
            distanceToDestination = "";
            timeToDestination = "";
            routeETA = "";
            units = 0;
        }
    }

    private static I18 parseI18(JSONObject o){
        JSONObject obj = o.optJSONObject("i18");
        if (obj == null)
            return new I18();
        return new I18(obj);
    }
}
