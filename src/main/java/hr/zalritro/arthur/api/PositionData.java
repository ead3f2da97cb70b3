/*
 * Reads a vehicle position from JSON, turning the world coordinates under "pt" into degrees
 * through GeoAddress.SphereUtils.world2deg and taking speed and course as plain ints.
 */
package hr.zalritro.arthur.api;

import org.json.JSONObject;

/**
 * A position of the vehicle as the navigation app reports it while driving.
 */
public class PositionData {
    /** Degrees, from the world coordinates in "pt". */
    public final double longitude;
    public final double latitude;
    public final int speed;
    public final int course;

    /**
     * Returns null for a null object.
     */
    public static PositionData fromJSON(JSONObject o) {
        return o == null ? null : new PositionData(o);
    }

    /**
     * Without "pt" both coordinates are 0.0, as in Advice; missing speed and course give 0.
     */
    private PositionData(JSONObject o) {
        JSONObject pt = o.optJSONObject("pt");
        if (pt != null) {
            // x becomes longitude and y latitude, the same order in which AdviceTest builds a
            // point with deg2world and reads it back.
            GeoAddress.Pair<Double> lonLat = GeoAddress.SphereUtils.world2deg(pt.optInt("x"), pt.optInt("y"));
            longitude = lonLat.x;
            latitude = lonLat.y;
        } else {
            longitude = 0.0;
            latitude = 0.0;
        }
        speed = o.optInt("speed");
        course = o.optInt("course");
    }
}
