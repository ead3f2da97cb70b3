package hr.zalritro.arthur.api;

import android.util.Log;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request objects for the API calls
 */
final public class API {
   /**
    * SOURCE retention means these annotations are only checked by lint at compile time; at run
    * time any int is accepted and sent as is.
    */
   @Retention(RetentionPolicy.SOURCE)
   @IntDef(value = {DISPLAY_MODE_AUTOMATIC, DISPLAY_MODE_DAY, DISPLAY_MODE_NIGHT})
   @interface DisplayMode {};

   @Retention(RetentionPolicy.SOURCE)
   @IntDef(value = {UNIT_METRIC, UNIT_IMPERIAL})
   @interface UnitType {};

   @Retention(RetentionPolicy.SOURCE)
   @IntDef(value = { ALERT_SPEED_LIMIT, ALERT_SAFETY_CAMERA, ALERT_PETROL_STATIONS})
    @interface AlertSource {}

   @Retention(RetentionPolicy.SOURCE)
   @IntDef(value = {ALERT_OFF, ALERT_TTS, ALERT_CHIME})
   @interface AlertKind {}

   @Retention(RetentionPolicy.SOURCE)
   @IntDef(value = { SHOW_TRAFFIC_FLOW, SHOW_TRAFFIC_EVENTS, SHOW_TRAFFIC_ALL})
   @interface TrafficKind {}

    /**
     * Retrieve the saved destinations ( recent, favorite, home, work )
     */
    public static final int SAVED_DEST_RECENT = 1;
    /**
     * Saved-destination kinds are single bits so they can be OR-ed into one mask.
     */
    public static final int SAVED_DEST_FAVORITE = 1 << 1;

    public static final int HOME = (1 << 2);
    public static final int WORK = (1 << 3);
    /**
     * 0xf is all four bits: RECENT(1) | FAVORITE(2) | HOME(4) | WORK(8).
     */
    public static final int SAVED_DEST_ALL = 0xf;

    /**
     * Display modes
     */
    public static final int DISPLAY_MODE_AUTOMATIC = 0;
    public static final int DISPLAY_MODE_DAY = 1;
    public static final int DISPLAY_MODE_NIGHT = 2;

    /**
     * Unit types
     */
    public static final int UNIT_METRIC = 0;
    public static final int UNIT_IMPERIAL = 1;

    /**
     * Alert types
     */
    public static final int ALERT_SPEED_LIMIT = 1;
    /**
     * Alert sources start at 1, while the alert kinds below start at 0 with ALERT_OFF.
     */
    public static final int ALERT_SAFETY_CAMERA = 2;
    public static final int ALERT_PETROL_STATIONS = 3;

    public static final int ALERT_OFF = 0;
    public static final int ALERT_TTS = 1;
    public static final int ALERT_CHIME = 2;

    /**
     * Traffic kinds are bits; SHOW_TRAFFIC_ALL 0x3 is FLOW(1) | EVENTS(2).
     */
    public static final int SHOW_TRAFFIC_FLOW = 1;
    public static final int SHOW_TRAFFIC_EVENTS = (1 << 1);
    public static final int SHOW_TRAFFIC_ALL = 0x3;

    /**
     * API calls result values
     */
    public static final int RESULT_OK = 0;
    /**
     * 0 is the only success value; every failure is negative.
     */
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_NOT_IMPLEMENTED = -2;
    public static final int RESULT_INVALID_REQUEST = -3;
    public static final int RESULT_INVALID_SEARCH_COUNTRY = -4;
    public static final int RESULT_NO_ACTIVE_ROUTE = -5;
    public static final int RESULT_VOICE_NOT_AVAILABLE = -6;
    public static final int RESULT_LANGUAGE_NOT_AVAILABLE = -7;
    public static final int RESULT_ACTIVE_ROUTE_LOCKED = -8;
    public static final int RESULT_NO_SCREEN = -9;
    public static final int RESULT_CANCELED = -10;
    public static final int RESULT_NOT_FOUND = -11;

    /**
     * Geofence transition values
     */
    public static final int GEOFENCE_ENTER = 1;
    /**
     * Enter and exit are separate bits, so one value can carry both (3).
     */
    public static final int GEOFENCE_EXIT = 1 << 1;

    /**
     * Notification types ( can be combined )
     */
    public static final int NOTIFY_ROUTING = 1;
    /**
     * Each notification kind is its own bit so masks can be combined with OR.
     */
    public static final int NOTIFY_ADVICES = (1 << 1);
    public static final int NOTIFY_SPEED_LIMITS = (1 << 2);
    public static final int NOTIFY_SPEED_CAMERAS = (1 << 3);
    public static final int NOTIFY_POSITION_DATA = (1 << 4);
    public static final int NOTIFY_SPEED_VIOLATIONS = (1 << 5);
    public static final int NOTIFY_GEO_FENCES = (1 << 6);
    public static final int NOTIFY_FAVORITES = (1 << 7);
    /**
     * 0xff sets all eight bits, from NOTIFY_ROUTING (1) to NOTIFY_FAVORITES (128).
     */
    public static final int NOTIFY_ALL = 0xff;

    private static final String log_tag = "hr.zalritro.arthur.api";

    static public final String api_data_key = "gmaps";
    static public final String api_id_key = "gmid";
    /**
     * Both scheme fields are static and change together through setUrlScheme, so every API
     * instance shares them.
     */
    static public String url_scheme = "gm";
    static public String api_url = "gm://api?";

    public static void setUrlScheme(String urlScheme) {
        api_url = (url_scheme = urlScheme) + "://api?";
    }

    /**
     * API level message for the status value
     * @param status one of the RESULT_ values
     * @return message text for the status
     */
    static String statusMessage(int status) {
        // Any status without a case here returns the generic text below.
        switch(status) {
            case RESULT_OK:
                return "OK";
            case RESULT_FAIL:
                return "Fail";
            case RESULT_NOT_IMPLEMENTED:
                return "Not Implemented";
            case RESULT_INVALID_REQUEST:
                return "Invalid request";
            case RESULT_INVALID_SEARCH_COUNTRY:
                return "Unknown or missing country for search";
            case RESULT_NO_ACTIVE_ROUTE:
                return "No route is active";
            case RESULT_VOICE_NOT_AVAILABLE:
                return "Requested voice is not available";
            case RESULT_LANGUAGE_NOT_AVAILABLE:
                return "Requested language is not avaialable";
            case RESULT_ACTIVE_ROUTE_LOCKED:
                return "Active route locked";
            case RESULT_NO_SCREEN:
                return "Screen is not active";
            case RESULT_CANCELED:
                return "Canceled";
			case RESULT_NOT_FOUND:
                return "Requested item is not found";
        }
        return "Unknown API error";
    }

    API(String scheme) {
        // Writes the static scheme, so the most recently constructed instance decides the scheme
        // for all.
        setUrlScheme(scheme);
    }

    /**
     * Retrieve a string for the key. "undefined" is changed to empty string
     * @param o source object
     * @param key key of the value
     * @return the value, or an empty string
     */
    static String json_string(JSONObject o, String key) {
        // A missing key yields an empty string; the literal "undefined" is also mapped to empty.
        String str = o.optString(key);
        if( str.equals("undefined"))
            return "";
        return str;
    }

    /**
     * Show the map if not yet visible
     * @return APIAsyncRequest
     */
    APIAsyncRequest show_map()  {   // show_map
        return createRequest("show_map", null);
    }

    /**
     * Invoke a UI action
     * @param action an action supported by the application
     * @param actionParameters parameters for the action
     * @return APIAsyncRequest
     */
    APIAsyncRequest call_ui_action(final String action, final String[] actionParameters) {
        JSONArray arguments = new JSONArray();                          // arguments
        // The action is always element 0; the parameters follow in their given order from index 1.
        arguments.put(action);                                 // argument [0] == action
        // actionParameters must not be null; the loop reads it directly.
        for(final String param : actionParameters) {
            // Null or empty parameters become a JSON null instead of being dropped, so later
            // parameters keep their positions.
            if( param != null && param.length() > 0)    arguments.put(param);
            else                                        arguments.put((String)null);

        }
        return createRequest("call_ui_action", arguments);  // call_ui_action
    }

    /**
     * Close the opened UI element. Same as 'UI_Backward()'.
     * @return APIAsyncRequest
     */
    APIAsyncRequest close_window() {                                    // close_window
        return createRequest("close_window", null);
    }

    /**
     * Map zoom
     * @param display_num number of the display
     * @param factor Value greater than 1 zooms in, value less than 1 zooms out
     * @return APIAsyncRequest
     */
    APIAsyncRequest map_zoom(long display_num, double factor) {      // map_zoom
        JSONArray arguments = new JSONArray();
        arguments.put(display_num);
        try {
            // put throws for NaN or infinite doubles; the catch then sends a neutral factor of 1.
            arguments.put(factor);
        }
        catch (JSONException ex) {
            arguments.put(1);
        }
        return createRequest("map_zoom", arguments);
    }

    /**
     * Map smart zoom. Same as using the zoom buttons on the map
     * @param factor Scale factor with a step defined by the app
     * @param enable_smart_zoom enables the smart zoom
     * @return APIAsyncRequest
     */
    APIAsyncRequest map_smart_zoom(double factor, boolean enable_smart_zoom) {
        JSONArray arguments = new JSONArray();
        try {
            arguments.put(factor);
            arguments.put(enable_smart_zoom);
        }
        catch (JSONException ex) {
            arguments.put(1);
        }
        return createRequest("map_smart_zoom", arguments);
    }

    /**
     * Mute voice guidance
     * @param on true to mute, false to unmute
     * @return APIAsyncRequest
     */
    APIAsyncRequest set_mute(boolean on) {                              // set_mute
        JSONArray arguments = new JSONArray();
        arguments.put(on);
        return createRequest("set_mute", arguments);
    }

    /**
     * Get the version of the map engine
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_version() {     // get_version
        return createRequest("get_version", null);
    }

    /**
     * Get the application version for title strings and alike.
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_version_ex() {   // get_version_ex
        return createRequest("get_version_ex", null);
    }

    /**
     * Get the current GPS position
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_gps_position() {                                // get_gps_position
        return createRequest("get_gps_position", null);
    }

    /**
     * Set a marker on the map using the map engine UI.
     * @param ga GeoAddress of the address to be displayed on the map
     * @return APIAsyncRequest
     */
    APIAsyncRequest show_on_map(GeoAddress ga) {                        // show_on_map
        // Every GeoAddress-based builder in this class logs a conversion JSONException and returns
        // null instead of a request, so callers must check for null.
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(ga));
        return createRequest("show_on_map", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Start searching for a route in the map engine UI and show it on the map when available.
     * If required, UI flow will guide the user for a missing details and preferences.
     * The path can then be modified in the UI.
     * @param ga GeoAddress of the address to navigate to
     * @return APIAsyncRequest
     */
    APIAsyncRequest navigate_to(GeoAddress ga) {                        // navigate_to
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(ga));
            return createRequest("navigate_to", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Start searching for a route in the map engine UI and show it on the map when available.
     * If required, UI flow will guide the user for a missing details and preferences.
     * The path can then be modified in the UI.
     * @param ga GeoAddress of the address to navigate to
     * @param no_map instructs the app not to show the UI
     * @return APIAsyncRequest
     */
    APIAsyncRequest navigate_to(GeoAddress ga, boolean no_map) {
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(ga));
            arguments.put(no_map);
            return createRequest("navigate_to", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Start searching for a route. The path will be shown on the map UI when available
     * @param ga destination address for the calculation. Pass null to just show the route in GUI
     * @return APIAsyncRequest
     */
    APIAsyncRequest start_route(GeoAddress ga) {                        // start_route
        try {
            JSONArray arguments = new JSONArray();
            // With a null address an empty "arguments" array is still sent, which asks only to
            // show the route in the GUI.
            if  ( ga != null)   arguments.put(GeoAddress.toJSON(ga));
            return createRequest("start_route", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     *  First calculate the route for the destination, then start guidance
     * @param ga GeoAddress of the address to start navigation with
     * @return APIAsyncRequest
     */
    APIAsyncRequest add_destination(GeoAddress ga) {                    // add_destination
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(ga));
            return createRequest("add_destination", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Get the address of the current position
     * @return APIAsyncRequest
     */
    APIAsyncRequest current_address() { // current_address
        return createRequest("current_address", null);
    }

    /**
     * Calculate a position's address
     * @param longitude Longitude of the wanted position
     * @param latitude Latitude of the wanted position
     * @return APIAsyncRequest
     */
    APIAsyncRequest address_at(float longitude, float latitude){        // address_at
        try {
            JSONArray arguments = new JSONArray();
            // Longitude goes first, then latitude. A NaN or infinite coordinate makes put throw
            // and the method return null.
            arguments.put(longitude);
            arguments.put(latitude);
            return createRequest("address_at", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Replace a route's destination
     * @param ga - GeoAddress
     * @return APIAsyncRequest
     */
    APIAsyncRequest replace_destination(GeoAddress ga){         // replace_destination
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(ga));
            return createRequest("replace_destination", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Add a waypoint to the route
     * @param ga GeoAddress of the waypoint
     * @return APIAsyncRequest
     */
    APIAsyncRequest add_waypoint(GeoAddress ga) {       // add_waypoint
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(ga));
            return createRequest("add_waypoint", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Add a waypoint to the route.
     * @param ga GeoAddress of the waypoint
     * @param before_end flag indicating if the new waypoint should be added before the end of the route
     * @return APIAsyncRequest
     */
    APIAsyncRequest add_waypoint(GeoAddress ga, boolean before_end) {       // add_waypoint
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(ga));
            arguments.put(before_end);
            return createRequest("add_waypoint", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Clear route
     * @return APIAsyncRequest
     */
    APIAsyncRequest clear_route() {                             // clear_route
        return createRequest("clear_route", null);
    }

    /**
     * Controlling navigation
     */
    APIAsyncRequest navigation_active() {                       // navigation_active
        return createRequest("navigation_active", null);
    }

    APIAsyncRequest start_navigation() {                        // start_navigation
        return createRequest("start_navigation", null);
    }

    APIAsyncRequest end_navigation() {                          // end_navigation
        return createRequest("end_navigation", null);
    }

    /**
     * Information about the route
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_next_destination() {                    // get_next_destination
        return createRequest("get_next_destination", null);
    }

    /**
     * Final destination in a route
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_final_destination() {                   // get_final_destination
        return createRequest("get_final_destination", null);
    }

    /**
     * Current active route
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_active_route() {                        // get_active_route
        return createRequest("get_active_route", null);
    }

    /**
     * Distance to the next waypoint in meters
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_dtg() {                                 // get_dtg
        return createRequest("get_dtg", null);
    }

    /**
     * Time to the next waypoint in seconds
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_ttg() {                                 // get_ttg
        return createRequest("get_ttg", null);
    }

    /**
     * Distance to the end of the route in meters
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_whole_dtg() {                           // get_whole_dtg
        return createRequest("get_whole_dtg", null);
    }

    /**
     * Time to the end of the route in seconds
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_whole_ttg() {                            // get_whole_ttg
        return createRequest("get_whole_ttg", null);
    }

    /**
     * Repeat guidance
     * @return APIAsyncRequest
     */
    APIAsyncRequest repeat_guidance() {                         // repeat_guidance
        return createRequest("repeat_guidance", null);
    }

    /**
     * Get the next couple of advices.
     * @param cnt Maximum number of returned advices
     * @return APIAsyncRequest
     */
    APIAsyncRequest get_advice_list(final int cnt) {            // get_advice_list
        JSONArray arguments = new JSONArray();
        arguments.put(cnt);
        return createRequest("get_advice_list", arguments);
    }

    /**
     * Search
     */
    APIAsyncRequest search(final String query) {   // search
        JSONArray arguments = new JSONArray();
        arguments.put(query);
        return createRequest("search", arguments);
    }

    APIAsyncRequest search(final String query, final String country) { // search
        // search for the query in the given country
        JSONArray arguments = new JSONArray();
        arguments.put(query);
        arguments.put(country);
        return createRequest("search", arguments);
    }

    APIAsyncRequest search(final String query, final String country, final int max_results) { // search
        // search for the query in the given country
        JSONArray arguments = new JSONArray();
        arguments.put(query);
        arguments.put(country);
        arguments.put(max_results);
      return createRequest("search", arguments);
    }

    APIAsyncRequest search(final String query, final String country, final int max_results, final boolean show_on_map) { // search
        // search for the query in the given country
        JSONArray arguments = new JSONArray();
        arguments.put(query);
        arguments.put(country);
        arguments.put(max_results);
        arguments.put(show_on_map);
        return createRequest("search", arguments);
    }

    /**
     * Token search

     @param tokens - search tokens as a JSON object string
     @param max_results - maximum number of results
     @param show_on_map - show the results on the map
     */
    APIAsyncRequest token_search(String tokens, int max_results, boolean show_on_map){   // token_search
        try {
            JSONArray arguments = new JSONArray();
            // tokens must parse as a JSON object; otherwise the error is logged and null is
            // returned.
            JSONObject ja = new JSONObject(tokens);
            arguments.put(ja);
            arguments.put(max_results);
            arguments.put(show_on_map);
            return createRequest("token_search", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Exact Search
     @param city - city name
     @param street - street name
     @param hno - house number
     @param country - country of the address
     @param show_on_map - show the results on the map
     */
    APIAsyncRequest exact_search(String city, String street, String hno, String country, boolean show_on_map){   // exact_search
            // Positional order is city, street, house number, country, show_on_map.
            JSONArray arguments = new JSONArray();
            arguments.put(city);
            arguments.put(street);
            arguments.put(hno);
            arguments.put(country);
            arguments.put(show_on_map);
            return createRequest("exact_search", arguments);
    }

    /**
     * Check if an address is a valid navigation address
     * @param destination - GeoAddress destination data
     * @return APIAsyncRequest
     */
    APIAsyncRequest try_navigate_to(GeoAddress destination) {
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(destination));
            return createRequest("try_navigate_to", arguments);
        }
        catch ( JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    APIAsyncRequest get_places(@APIPlace.PlaceKind int kind) {
        JSONArray arguments = new JSONArray();
        arguments.put(kind);
        return createRequest("get_places", arguments);
    }

    /**
     * Find the closest points of interest for the position
     * @param user_position users position. If null users GPS location will be used
     * @param poi_types array of categories for poi search
     * @param poi_ext_types array of extended categories for poi search
     * @param max_results maximum number of returned results
     * @return APIAsyncRequest
     */
    APIAsyncRequest find_closest_poi(GeoAddress user_position,
                                     int[] poi_types,
                                     int[] poi_ext_types,
                                     int max_results) {
        // Element 0 is always present. A null position, or one that fails to convert, is sent as
        // JSON null so the lists that follow stay at indices 1 and 2.
        JSONArray arguments = new JSONArray();
        if( user_position == null)  arguments.put((String)null);
        else
            try {
                arguments.put(GeoAddress.toJSON(user_position));
            } catch (JSONException ex) {
                arguments.put((String)null);
            }
        JSONArray pt = new JSONArray();
        // poi_types and poi_ext_types must be non-null; empty arrays are sent as [].
        for(int type : poi_types)   pt.put(type);
        arguments.put(pt);

        JSONArray ept = new JSONArray();
        for(int type : poi_ext_types)   ept.put(type);
        arguments.put(ept);

        arguments.put(max_results);
        return createRequest("find_closest_poi", arguments);
    }

    /**
     * Find the closest points of interest for the position
     * @param user_position users position. If null users GPS location will be used
     * @param poi_types array of categories for poi search
     * @param poi_ext_types array of extended categories for poi search
     * @param max_results maximum number of returned results
     * @param open_in_gui show the results on the map
     * @return APIAsyncRequest
     */
    APIAsyncRequest find_closest_poi(GeoAddress user_position,
                                     int[] poi_types,
                                     int[] poi_ext_types,
                                     int max_results,
                                     boolean open_in_gui) {
        JSONArray arguments = new JSONArray();
        // Same layout as the four-argument overload, with open_in_gui appended as element 4.
        if( user_position == null)  arguments.put((String)null);
        else
            try {
                arguments.put(GeoAddress.toJSON(user_position));
            } catch (JSONException ex) {
                arguments.put((String)null);
            }
        JSONArray pt = new JSONArray();
        for(int type : poi_types)   pt.put(type);
        arguments.put(pt);

        JSONArray ept = new JSONArray();
        for(int type : poi_ext_types)   ept.put(type);
        arguments.put(ept);

        arguments.put(max_results);
        arguments.put(open_in_gui);
        return createRequest("find_closest_poi", arguments);
    }

    /**
     * Show a specific search results page in the GUI
     * @param query search query as a JSON object string
     * @return APIAsyncRequest
     */
    APIAsyncRequest show_search_results_page(String query) {
        try {
            JSONArray arguments = new JSONArray();
            // query must be a JSON object string; a parse failure is logged and null is returned.
            arguments.put(new JSONObject(query));
            return createRequest("show_search_results_page", arguments);
        }

            catch (JSONException ex) {
            Log.e(log_tag, ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Remove search results
     */
    APIAsyncRequest clear_search_results() {
        return createRequest("clear_search_results", null);
    }

    /**
     * Get list of installed voices.
     */
    APIAsyncRequest get_installed_voices() {
        return createRequest("get_installed_voices", null);
    }

   /**
   * Change the guidance voice
   * @param voice_name Name of the voice
    * To get a list of installed voices call get_installed_voices
   */
    APIAsyncRequest set_voice(final String voice_name) {
        JSONArray arguments = new JSONArray();
        arguments.put(voice_name);
        return createRequest("set_voice", arguments);
    }

    /**
     * Turn speed alerts on / off
     * @param on true to turn on , false to turn off
     * @return APIAsyncRequest
     */
    APIAsyncRequest set_speed_alerts(boolean on) {           //  set_speed_alerts
        JSONArray arguments = new JSONArray();
        arguments.put(on);
        return createRequest("set_speed_alerts", arguments);
    }

    /**
     * Turn safety camera alerts on / off
     * @param on true to turn on , false to turn off
     * @return APIAsyncRequest
     */
    APIAsyncRequest set_safety_camera_alert(boolean on) {   // set_safety_camera_alert
        JSONArray arguments = new JSONArray();
        arguments.put(on);
        return createRequest("set_safety_camera_alert", arguments);
    }

    /**
     * Turn poi along route alerts on / off
     * @param on true to turn on , false to turn off
     * @return APIAsyncRequest
     */
    APIAsyncRequest set_poi_along_route(boolean on) {   // set_poi_along_route
        JSONArray arguments = new JSONArray();
        arguments.put(on);
        return createRequest("set_poi_along_route", arguments);
    }

    /**
     * Turn traffic on / off.
     * @param on true to turn on , false to turn off
     * @return APIAsyncRequest
     */
    APIAsyncRequest set_traffic_enabled(boolean on) {   // set_traffic_enabled
        JSONArray arguments = new JSONArray();
        arguments.put(on);
        return createRequest("set_traffic_enabled", arguments);
    }

    /**
     * Get a list of installed languages.
     */
    APIAsyncRequest get_installed_languages() {
        return createRequest("get_installed_languages", null);
    }

    /**
     *  Set a language for GUI
     @param language_name Name of the language
      To get a list of installed languages , call get_installed_languages first.
     */
    APIAsyncRequest set_language(String language_name) {
        JSONArray arguments = new JSONArray();
        arguments.put(language_name);
        return createRequest("set_language", arguments);
    }

    /**
     * Set the language to the same language as in the OS
     */
    APIAsyncRequest set_to_device_language() {
        return createRequest("set_to_device_language", null);
    }

    /**
     * Set distance metric
     */
    APIAsyncRequest set_distance_metric() {
        return createRequest("set_distance_metric", null);
    }

    /**
     * Set distance imperial
     */
    APIAsyncRequest set_distance_imperial() {
        return createRequest("set_distance_imperial", null);
    }

    /**
     * Set American time. Turn american time on / off
     * @param on true to turn on , false to turn off. With
     *           on - 12h ( American time )
     *           off - 24h
     * @return APIAsyncRequest
     */
    APIAsyncRequest set_american_time(boolean on) {
        JSONArray arguments = new JSONArray();
        arguments.put(on);
        return createRequest("set_american_time", arguments);
    }

    APIAsyncRequest set_display_mode(@DisplayMode int mode) {
        JSONArray arguments = new JSONArray();
        arguments.put(mode);
        return createRequest("set_display_mode", arguments);
    }

    APIAsyncRequest set_external_display_mode(@DisplayMode int mode) {
        JSONArray arguments = new JSONArray();
        arguments.put(mode);
        return createRequest("set_external_display_mode", arguments);
    }

    /**
     * Restore all purchases of the user.
     */
    APIAsyncRequest restore_purchases() {
        return createRequest("restore_purchases", null);
    }

    /**
     * Reset all user changeable settings, volume, etc.
     */
    APIAsyncRequest reset_to_defaults() {
        return createRequest("reset_to_defaults", null);
    }

    /**
     * Sent in this order: route type, then avoid mask.
     */
    APIAsyncRequest set_route_settings(int route_type, int avoid_mask) {
        JSONArray arguments = new JSONArray();
        arguments.put(route_type);
        arguments.put(avoid_mask);
        return createRequest("set_route_settings", arguments);
    }

    APIAsyncRequest get_route_settings() {
        return createRequest("get_route_settings", null);
    }

    APIAsyncRequest register_voucher(String VIN) {
        JSONArray arguments = new JSONArray();
        arguments.put(VIN);
        return createRequest("register_voucher", arguments);
    }

    /**
     * Requests data to be sent via callbacks  or intents.
     * (Signle client only. To be replaced with per-client functions)
     * @param notify_mask mask defined with NOTIFY_ constants
     * @return APIAsyncRequest
     */
    @Deprecated
    APIAsyncRequest request_notifications(int notify_mask)     {
        // Uses the fixed client id "default"; the per-client overload below does the work.
        return request_notifications("default", notify_mask);
    }

    /**
     * Tells what data should no longer be sent via callbacks  or intents.
     * (Signle client only. To be replaced with per-client functions)
     * @param notify_mask mask defined with NOTIFY_ constants
     * @return APIAsyncRequest
     */
    @Deprecated
    APIAsyncRequest remove_notifications(int notify_mask)      {
        // Uses the fixed client id "default", so it only affects registrations made under that id.
        return remove_notifications("default", notify_mask);
    }

    /**
     * Requests data to be sent via callbacks  or intents.
     * @param context client id
     * @param notify_mask mask defined with NOTIFY_ constants
     * @return APIAsyncRequest
     */
    APIAsyncRequest request_notifications(final String context, int notify_mask) {
        JSONArray arguments = new JSONArray();
        // The mask is sent before the client id, the reverse of the parameter order.
        arguments.put(notify_mask);
        arguments.put(context);
        return createRequest("request_notifications", arguments);
    }

    /**
     * Tells what data should no longer be sent via callbacks  or intents.
     * @param context client id
     * @param notify_mask mask defined with NOTIFY_ constants
     * @return APIAsyncRequest
     */
    APIAsyncRequest remove_notifications(final String context, int notify_mask) {
        JSONArray arguments = new JSONArray();
        // Same argument order as request_notifications: mask first, then client id.
        arguments.put(notify_mask);
        arguments.put(context);
        return createRequest("remove_notifications", arguments);
    }

    /**
     * Holds only bits 16..23; it is sent with every request built afterwards.
     */
    private int mScreenFlags;    // active screen flags
    int getScreenFlags() {
        return mScreenFlags;
    }
    void setScreenFlags(int flags) {
        // Keeps only bits 16..23, e.g. 0x12345678 is stored as 0x340000.
        mScreenFlags = (flags & 0xff0000);
    }
    /**
     * Every request carries a fresh request_id, the action name and the current screen flags.
     * "arguments" is added only when args is non-null.
     */
    APIAsyncRequest createRequest(String action, JSONArray args) {
        JSONObject obj = new JSONObject();
        try {
            // The counter is static, so ids grow across all instances, starting at 1. Past
            // Integer.MAX_VALUE it wraps to negative values.
            obj.put("request_id", ++sRequestId);
            obj.put("action", action);
            obj.put("screen_flags", mScreenFlags);
            if( args != null)
                obj.put("arguments", args);
        }
        catch (JSONException ex) {
            // A JSONException while building the envelope is not expected, so it is logged and
            // rethrown unchecked instead of returning null.
            Log.e(log_tag, ex.getMessage());
            throw new RuntimeException(ex);
        }
        return new APIAsyncRequest(obj);
    }

    /**
     * Varargs variant of createRequest. Each argument is put as is, in order.
     */
    APIAsyncRequest createRequestV(String action, Object ...args) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("request_id", ++sRequestId);
            obj.put("action", action);
            obj.put("screen_flags", mScreenFlags);
            // Calling with no extra arguments sends an empty "arguments" array; only an explicit
            // null array omits the key.
            if( args != null) {
                JSONArray arr = new JSONArray();
                for (int arg = 0; arg < args.length; arg++)
                    arr.put(args[arg]);
                obj.put("arguments", arr);
            }
        }
        catch (JSONException ex) {
            Log.e(log_tag, ex.getMessage());
            throw new RuntimeException(ex);
        }
        return new APIAsyncRequest(obj);
    }

    APIAsyncRequest get_setting(String key) {
        JSONArray arguments = new JSONArray();
        arguments.put(key);
        return createRequest("get_setting", arguments);
    }

    APIAsyncRequest set_automatic_avoid(boolean on) {
        JSONArray arguments = new JSONArray();
        arguments.put(on);
        return createRequest("set_automatic_avoid", arguments);
    }

    APIAsyncRequest traffic_status() {
        return createRequest("traffic_status", null);
    }

    /**
     * Shared by every instance and only ever incremented in createRequest and createRequestV.
     */
    private static int sRequestId;
}
