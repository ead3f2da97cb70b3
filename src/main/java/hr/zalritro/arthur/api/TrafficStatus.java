package hr.zalritro.arthur.api;

import org.json.JSONObject;

public class TrafficStatus {
    /** The traffic state is not known. */
    public static final int UNKNOWN = 0;
    /** The traffic state is pending. */
    public static final int PENDING = 1;
    /** The traffic state is OK on the road ahead. */
    public static final int TRAFFIC_OK = 2;
    /** The traffic service is unavailable. */
    public static final int UNAVAILABLE = 3;

    public final boolean installed;
    public final boolean enabled;
    public final boolean internet_available;
    public final int traffic_state;
    public final int delay_seconds;
    public final boolean road_blocked;

    public static TrafficStatus fromJSON(JSONObject o) {
        return new TrafficStatus(o);
    }

    /**
     * Absent keys never throw; flags default to false and numbers to 0, so an empty object reads
     * as a disabled, unblocked service with no delay.
     */
    private TrafficStatus(JSONObject o) {
        installed = o.optBoolean("installed", false);
        enabled = o.optBoolean("enabled", false);
        internet_available = o.optBoolean("internet_available", false);
        road_blocked = o.optBoolean("road_blocked", false);
        // A missing state falls back to 0, which is UNKNOWN.
        traffic_state = o.optInt("traffic_state", 0);
        delay_seconds = o.optInt("delay_seconds", 0);
    }
}
