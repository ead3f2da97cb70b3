package hr.zalritro.arthur.api;

import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EasyAPI class is a High level wrapper around {@link API} communication primitives.
 * <p>
 * It provides functions without any JSON arguments making usage very simple. Each EasyApi function with a possible return argument
 * has a callback function which will receive return argument(s) if which will be called after invoked call completes,
 * Beware that callback is called from different thread then the calling thread and any UI manipulation must be
 * marshalled onto UI thread.
 * <p>
 * When {@link BoolResult} type is used a call represents a toggle, setting/unsetting an option at once.
 * <p>
 */
@SuppressWarnings("unused")
public class EasyAPI {
    private final static String TAG = "EasyAPI";

    /**
     * Link covering communication details with arthur/propositron.
     */
    private final APILink mLink;

    /**
     * Reusable API representation which provides all basic methods to invoke low level API
     */
    private final API mApi;

    public static final String SHOW_HOME = "show_home";
    public static final String SHOW_SETTINGS = "show_settings";
    public static final String SEARCH = "search";
    public static final String SEARCH_NEARBY = "place.search_nearby";
    public static final String SHOW_MAPS = "show_maps";

    public static final String MUTE = "mute";
    public static final String MUTE_GUIDANCE = "mute_guidance";
    public static final String SPEED_ALERT = "speed_alert";
    public static final String SAFETY_CAMERA_ALERT = "safety_camera_alert";
    public static final String TRAFFIC_SIGNS = "traffic_signs";
    public static final String POI_ALONG_ROUTE = "poi_along_route";
    public static final String TRAFFIC = "traffic_enabled";
    public static final String AUTOMATIC_AVOID = "automatic_avoid";

    public static final String SHOW_SIGNPOSTS = "signposts";
    public static final String SHOW_JUNCTION_VIEWS = "junction_views";
    public static final String TIME_AM_PM = "time_am_pm";
    public static final String IMPERIAL_DISTANCE_UNITS = "imperial_distance_units";

    /**
     * Marks setting names accepted by {@link #getBooleanSetting(String, BoolResult)}.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface BooleanSettingType {
    }

    /**
     * Returns default status message string for given status code
     *
     * @param status - status code
     * @return default message string for the code
     */
    public static String statusMessage(int status) {
        // Delegates to API.statusMessage for the default text of a status code.
        return API.statusMessage(status);
    }

    // ##########################################  Constructors and lifecycle  ###############################################

    /**
     * Constructor which chooses if service calls or remote calls should be used.
     * If a service is installed it is used, preferably the one registered for the given url scheme.
     * If no service is installed a {@link RemoteLink} is used.
     *
     * @param urlScheme INSTANCE url scheme
     * @param context   in order to lookup installations of arthur or propositron
     */
    public EasyAPI(String urlScheme, Context context) {
        mApi = new API(urlScheme);
        final Hashtable<String, ComponentName> svcs = ServiceLink.getInstalledServices(context);
        // With no arthur or propositron service installed, all calls go through a RemoteLink.
        if (svcs.size() == 0) {
            mLink = new RemoteLink(context);
        } else {
            // The lookup key is the static API.url_scheme, not the urlScheme argument passed in.
            ComponentName svcName = svcs.get(API.url_scheme);
            if (svcName != null) {
                mLink = new ServiceLink(context, svcName);
            } else {
                // No installed service matches the scheme, so every entry is visited. The last
                // entry yielded becomes both the service and the static url scheme. Hashtable
                // iteration order is not defined, so with several services installed the choice
                // follows that order. Because svcs is non-empty here, svcName ends up non-null.
                for (Map.Entry<String, ComponentName> entry : svcs.entrySet()) {
                    svcName = entry.getValue();
                    API.setUrlScheme(entry.getKey()); // if not installed override url scheme
                }
                mLink = new ServiceLink(context, svcName);
            }
        }
        // Every constructor opens the link right away. connect() can reopen it after destroy() or
        // after the link died.
        mLink.open();
    }

    /**
     * Same as a contructor above, but allows specifying directly component name of the service.
     */
    public EasyAPI(String urlScheme, Context context, @NonNull ComponentName svcName) {
        mApi = new API(urlScheme);
        mLink = new ServiceLink(context, svcName);
        mLink.open();
    }

    /**
     * This constructor requires a link object as input.
     *
     * @param urlScheme INSTANCE url scheme
     * @param link      communication link either {@link ServiceLink} or {@link RemoteLink}
     */
    public EasyAPI(String urlScheme, APILink link) {
        mApi = new API(urlScheme);
        mLink = link;
        mLink.open();
    }

    /**
     * Connects to arthur/propositron.
     */
    public void connect() {
        // An already connected link is not reopened. isConnected() turns false once the target
        // process dies, and then this opens the link again.
        if (isConnected()) return;
        mLink.open();
    }

    /**
     * Sets {@link LinkDied} callback
     * to detect connection errors.
     */
    public void setOnLinkDied(LinkDied ld) {
        // Delegates to the link, which reports a lost connection through this callback.
        mLink.setOnLinkDied(ld);
    }

    /**
     * Disconnects and cleans up API object.
     */
    public void destroy() {
        // Closes the link. connect() can reopen it afterwards.
        mLink.close();
    }

    /**
     * Returns a connection status. If a target process dies this function will return false.
     */
    public boolean isConnected() {
        return mLink.connected();
    }

    /**
     * Used to set screen on/off flags onto underlying activity.
     * Useful in order to keep screen on or to turn it off during use.
     *
     * @param flags - bitmask flags as defined in {@link android.view.WindowManager.LayoutParams}
     */
    public void setScreenFlags(int flags) {
        // Delegates to the API object. The flags are WindowManager.LayoutParams bits.
        mApi.setScreenFlags(flags);
    }

    /**
     * Returns screen flags set with {@link #setScreenFlags(int)}.
     */
    public int getScreenFlags() {
        return mApi.getScreenFlags();
    }

    // ###########################################  API methods #############################################

    /**
     * Draws map
     *
     * @param listener is a callback function which will receive return status of executed call.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest showMap(final Result listener) {
        // Drawing the map brings the UI to the foreground.
        APIAsyncRequest req = mApi.show_map();
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "showMap result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }



    /**
     * Checks if any window is draw (idle state) or if navigation is in progress
     *
     * @param listener is a callback function which will receive return status of executed call.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest isIdle(boolean or_navigating, final BoolResult listener) {
        // or_navigating is sent as the only argument to "is_idle". A failed call or a reply without
        // "value" reports false.
        APIAsyncRequest req = mApi.createRequestV("is_idle", or_navigating);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "isIdle result = " + status);
                listener.onResult(status, Boolean.TRUE.equals(res.getBooleanValue("value")));
            });
        return mLink.exec(false, req);
    }

    public APIAsyncRequest showActiveRoute(final Result listener) {
        APIAsyncRequest req = mApi.createRequestV("show_active_route");
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "showActiveRoute result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /**
     * Sets the map safe area - concretely a part of the map where the map should try to center.
     * This is useful when the map is overlaid by other components (menus, custom elements...)
     *
     * @param x           x argument of the safe area
     * @param y           y argument of the safe area
     * @param width       width of safe area rect
     * @param height      height of safe area rect
     * @param duration_ms duration of safe area change
     * @param callback    is a callback function which will receive return status of executed call.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setMapSafeArea(int x, int y, int width, int height, int duration_ms, Result callback) {
        APIAsyncRequest req = mApi.createRequestV("set_map_safe_area", x, y, width, height, duration_ms);
        // The listener is installed without a null check, so callback must be non-null. The
        // request brings the UI forward.
        req.setResultListener(res -> {
            int status = res.toStatus();
            callback.onResult(status);
        });
        return mLink.exec(true, req);
    }

    /**
     * Calls any UI action accessible via UI action name
     * such as "action.search_menu" or "action.home_menu".
     *
     * @param actionName - action id such as "action.search_menu" or "action.home_menu"
     * @param parameters - optional parameters to action
     * @param listener   - a result callback whose onResult() receives status code of executed call
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest callUIAction(String actionName, String[] parameters, final Result listener) {
        APIAsyncRequest req = mApi.call_ui_action(actionName, parameters);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "callUIAction result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /**
     * Closes currently open window.
     * Same as pressing back button.
     *
     * @param listener - a callback whose result onResult() receives status code of executed call
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest closeWindow(final Result listener) {
        // Acts like a back press, but without bringing the UI forward.
        APIAsyncRequest req = mApi.close_window();
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "closeWindow result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Activates (on) or deactivates (off) hibernation of the link.
     *
     * @param on if true activates hibernation if false deactivates
     */
    public void hibernate(boolean on) {
        // Only the link changes state; no request is sent.
        mLink.hibernate(on);
    }

    /***
     * Zooms MapView
     *
     * @param display_num Display number for zooming
     * @param factor      zoom factor
     * @param listener    optional status callback (is NULL ignored)
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest mapZoom(final long display_num, final double factor, final Result listener) {
        // display_num selects which display's map view is zoomed.
        APIAsyncRequest req = mApi.map_zoom(display_num, factor);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "mapZoom result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /***
     * Zooms map for given zoom factor with optional smart zoom
     *
     * @param factor zoom factor
     * @param enable_smart_zoom disable or enable smart zoom
     * @param listener optional status callback (is NULL ignored)
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest mapSmartZoom(final double factor, final boolean enable_smart_zoom, final Result listener) {
        // enable_smart_zoom is sent with the factor in the same request.
        APIAsyncRequest req = mApi.map_smart_zoom(factor, enable_smart_zoom);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "mapSmartZoom result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /**
     * Starts vehicle tracking with centering at your location
     *
     * @param keep_north  if set to true map is kept north up
     * @param listener function is called after request is processed
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest startTracking(final boolean keep_north, final Result listener) {
        // keep_north is the only argument of "start_tracking".
        APIAsyncRequest req = mApi.createRequestV("start_tracking", keep_north);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "startTracking result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /**
     * Draws requested address on the map.
     *
     * @param address   address object
     * @param listener is a callback function which will receive return status of executed call.
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest showOnMap(GeoAddress address, final Result listener) {
        APIAsyncRequest req = mApi.show_on_map(address);
        // show_on_map may return null, and then no request is sent. The listener is never called
        // in that case.
        if (req == null) return null;
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "showOnMap result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /**
     * Zooms the map to the requested place.
     *
     * @param address   address object
     * @param listener is a callback function which will receive return status of executed call.
     * @return API call object, or null if the address could not be converted to JSON
     */
    public APIAsyncRequest zoomToPlace(GeoAddress address, final Result listener) {
        // A JSONException from toJSON skips the request entirely and returns null. showOnMap
        // instead relies on mApi returning null.
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(address));
            APIAsyncRequest req = mApi.createRequest("zoom_to_place", arguments);
            if (listener != null)
                req.setResultListener(res -> {
                    int status = res.toStatus();
                    Log.d(TAG, "zoomToPlace result = " + status);
                    listener.onResult(status);
                });
            return mLink.exec(true, req);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Sets audio mute state.
     *
     * @param mute     -- audio mute status (true if muted, false if not muted)
     * @param listener -- result listener
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setMute(final boolean mute, final Result listener) {
        // Mute is changed in the background without showing the UI.
        APIAsyncRequest req = mApi.set_mute(mute);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "setMute result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Sends a request to mute or unmute guidance voice.
     *
     * @param mute     true to mute guidance
     * @param listener -  result listener
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest muteGuidance(final boolean mute, final Result listener) {
        APIAsyncRequest req = mApi.createRequestV("mute_guidance", mute);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "muteGuidance result = " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Repeats recently played voice guidance
     *
     * @param rr result listener
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest repeatGuidance(final Result rr) {
        // Replays the last guidance prompt without raising the UI.
        APIAsyncRequest req = mApi.repeat_guidance();
        if (rr != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "repeatGuidance= " + status);
                rr.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Mutes currently played voice guidance
     *
     * @param rr result listener
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest muteCurrentGuidance(final Result rr) {
        APIAsyncRequest req = mApi.createRequestV("mute_current_guidance");
        if (rr != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "muteCurrentGuidance= " + status);
                rr.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Determines current location address and calls callback with it
     *
     * @param listener is a callback whose onAddress() receives current address with obtained GeoAddress.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getCurrentAddress(@NonNull final AddressResult listener) {
        APIAsyncRequest req = mApi.current_address();
        // The listener is required. The address under "address" is passed even on failure and may
        // be absent.
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getCurrentAddress= " + status);
            GeoAddress ga = res.getAddressValue("address");
            listener.onAddress(status, ga);
        });

        return mLink.exec(false, req);
    }

    /**
     * Extracts full address from given coordinates
     *
     * @param longitude - longitude
     * @param latitude  - latitude
     * @param listener  - listener with address result
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getAddressAtLonLat(final float longitude, final float latitude, @NonNull final AddressResult listener) {
        // Longitude comes first in the request, matching the parameter order here rather than the
        // lat, lon habit.
        APIAsyncRequest req = mApi.address_at(longitude, latitude);
        assert req != null;
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getAddressAtLonLat= " + status);
            GeoAddress ga = res.getAddressValue("address");
            listener.onAddress(status, ga);
        });
        return mLink.exec(false, req);
    }

    /**
     * Retrieve a GPS location.
     *
     * @param listener is a gps callback which receives GPS state and coordinates
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getGpsPosition(final GpsResult listener) {
        APIAsyncRequest.IResultListener gpsResult = (res) -> {
            boolean gps_connected = Boolean.TRUE.equals(res.getBooleanValue("gps_connected"));
            boolean gps_valid = Boolean.TRUE.equals(res.getBooleanValue("gps_valid"));
            JSONObject gps_position = res.getJsonObject("gps_position");
            // Coordinates come from the "gps_position" object. A missing object or missing key
            // yields 0, so x = 0, y = 0 does not prove a real position; check gps_valid. x is
            // longitude and y is latitude, per GpsResult.
            double x = gps_position != null ? gps_position.optDouble("x", 0) : 0;
            double y = gps_position != null ? gps_position.optDouble("y", 0) : 0;

            listener.onGps(res.toStatus(), gps_connected, gps_valid, x, y);
        };

        APIAsyncRequest gpsReq = mApi.get_gps_position();
        gpsReq.setResultListener(gpsResult);
        return mLink.exec(false, gpsReq);
    }

    /**
     * Navigates to given location.
     *
     * @param address  coordinates of destination address
     * @param noUI     if true navigation is started without bringing UI to foreground
     * @param listener is a callback whose onAddress() receives the result
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest navigateTo(final GeoAddress address, final boolean noUI, final AddressResult listener) {
        // noUI selects navigate_to with its flag set to true. Otherwise try_navigate_to is used,
        // and the UI is brought forward through exec(!noUI). Either builder may return null, and
        // then nothing is sent.
        APIAsyncRequest req = noUI  ?   mApi.navigate_to(address, true)
                                    :   mApi.try_navigate_to(address);
        // Returns null when the address could not be turned into a request. The listener is then
        // never called.
        if (req == null) return null;
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "navigate_to result = " + status);
                GeoAddress ga = res.getAddressValue("address");
                listener.onAddress(status, ga);
            });
        return mLink.exec(!noUI, req);
    }


    /**
     * Plan Route and start Guidance to destination
     *
     * @param address  coordinates of destination address
     * @param listener is a callback whose onAddress() will be called when entire process is completed.
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest startRoute(final GeoAddress address, final AddressResult listener) {
        // start_route may return null for an unusable address. Guidance is then not started, and
        // null is returned.
        APIAsyncRequest req = mApi.start_route(address);
        if (req == null) return null;
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "start route = " + status);
                GeoAddress ga = res.getAddressValue("address");
                listener.onAddress(status, ga);
            });
        return mLink.exec(false, req);
    }


    /**
     * Add Destination, while planning route or in new route guidance
     *
     * @param address  GeoAddress object
     * @param listener Callback for address
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest addDestination(final GeoAddress address, final AddressResult listener) {
        APIAsyncRequest req = mApi.add_destination(address);
        if (req == null) return null;
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "add_destination = " + status);
                GeoAddress ga = res.getAddressValue("address");
                listener.onAddress(status, ga);
            });

        return mLink.exec(false, req);
    }

    /**
     * Replace destination from routePlanning or guidance
     *
     * @param address  GeoAddress object
     * @param listener Callback for address
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest replaceDestination(final GeoAddress address, final AddressResult listener) {
        APIAsyncRequest req = mApi.replace_destination(address);
        if (req == null) return null;
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "replace_destination = " + status);
                GeoAddress ga = res.getAddressValue("address");
                listener.onAddress(status, ga);
            });
        return mLink.exec(false, req);
    }

    /**
     * Add Waypoint Destination  from routePlanning or guidance
     *
     * @param address      GeoAddress object
     * @param addBeforeEnd selects where the waypoint is inserted in respect to the final destination
     * @param listener     Callback for address
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest addWaypoint(final GeoAddress address, final boolean addBeforeEnd, final AddressResult listener) {
        // addBeforeEnd is forwarded as is. It chooses whether the waypoint goes before the final
        // destination.
        APIAsyncRequest req = mApi.add_waypoint(address, addBeforeEnd);
        if (req == null) return null;
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "addWaypoint = " + status);
                GeoAddress ga = res.getAddressValue("address");
                listener.onAddress(status, ga);
            });
        return mLink.exec(false, req);
    }

    /**
     * Clear destination and route data while planing or during Navigation
     *
     * @param listener callback's onResult() receives a status code (0 = success)
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest clearRoute(final Result listener) {
        // Clearing the route does not raise the UI. Use startNavigation or showActiveRoute for
        // that.
        APIAsyncRequest req = mApi.clear_route();
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "clear route = " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Start or stop demo
     * @param start pass true to start demo
     * @param listener callback
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest startDemo(boolean start, final Result listener) {
        // The same request both starts and stops the demo, depending on start. The UI is brought
        // forward either way.
        APIAsyncRequest req = mApi.createRequestV("start_demo",start);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "startDemo = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /**
     * Asks Arthur or Propositron whether route guidance is active
     *
     * @param listener listener with provided status, which receives true if navigation is active
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest isNavigationActive(@NonNull final BoolResult listener) {
        // The listener is required. A reply without "navigation_active" reports false.
        APIAsyncRequest req = mApi.navigation_active();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "isNavigationActive = " + status);
            // getBooleanValue can yield null here, so the null check maps a missing field to
            // false.
            Boolean isActive = res.getBooleanValue("navigation_active");
            listener.onResult(status, isActive != null ? isActive : false);
        });
        return mLink.exec(false, req);
    }

    /**
     * Plans sequence of routes between given points and sets it for guidance.
     * Null entries are only allowed at first element.
     *
     * @param address  list of route points
     * @param listener is a callback whose onRouteResult() will be called when entire process is completed.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setRoute(final List<GeoAddress> address, @NonNull final RouteResult listener) {
        JSONArray arguments = new JSONArray();
        JSONArray points = new JSONArray();
        try {
            for (GeoAddress addr : address) {
                // A null entry is accepted only while no point has been added yet, and is sent as
                // a JSON null in first position. For example, [null, A, B] sends [null, A, B]. [A,
                // null] and [null, null] throw, because after the first put the array length is
                // already 1.
                if (addr == null) {
                    if (points.length() == 0)
                        points.put( (JSONObject)null );
                    else
                        throw new IllegalArgumentException("Only first address can be null");
                    continue;
                }
                JSONObject pt = GeoAddress.toJSON(addr);
                points.put(pt);
            }
            // The points array is attached only after the whole loop succeeds. If
            // GeoAddress.toJSON throws a JSONException, "set_route" is sent with an empty argument
            // list.
            arguments.put(points);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }
        APIAsyncRequest req = mApi.createRequest("set_route", arguments);
        // The listener is required and always set. route is whatever the reply holds under "route"
        // and may be absent on failure.
        req.setResultListener(res -> {
            int status = res.toStatus();
            Route route = res.getRouteValue("route");
            Log.d(TAG, "setRoute = " + status);
            listener.onRouteResult(status, route);
        });
        return mLink.exec(false, req);
    }


    /**
     * Starts the navigation for the planned route.
     *
     * @param listener callback's onResult() receives a status code (0 = success) after call complete.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest startNavigation(final Result listener) {
        // Starting navigation brings the UI to the foreground. endNavigation does not.
        APIAsyncRequest req = mApi.start_navigation();
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "startNavigation = " + status);
                listener.onResult(status);
            });
        return mLink.exec(true, req);
    }

    /**
     * Terminates active navigation in current instance.
     *
     * @param listener - callback's onResult() receives a status code (0 = success) after call complete.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest endNavigation(final Result listener) {
        APIAsyncRequest req = mApi.end_navigation();
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "endNavigation= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Obtains next destination during navigation.
     *
     * @param listener is a callback whose onAddress() receives next GeoAddress (if present), or a null address if there is no next destination.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getNextDestination(final AddressResult listener) {
        APIAsyncRequest req = mApi.get_next_destination();
        // The listener is always installed and must be non-null. The "destination" field may be
        // absent when there is no next stop.
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getNextDestination= " + status);
            GeoAddress ga = res.getAddressValue("destination");
            listener.onAddress(status, ga);
        });
        return mLink.exec(false, req);
    }

    /**
     * Obtains final destination during navigation.
     *
     * @param listener is a callback whose onAddress() receives final GeoAddress (if present), or a null address if there is no destination.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getFinalDestination(final AddressResult listener) {
        APIAsyncRequest req = mApi.get_final_destination();
        // Same rule as getNextDestination: listener required, destination possibly absent.
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getFinalDestination= " + status);
            GeoAddress ga = res.getAddressValue("destination");
            listener.onAddress(status, ga);
        });
        return mLink.exec(false, req);
    }


    /**
     * Same "get_active_route" request as the RouteResult overload, but the reply is read as a
     * plain address list.
     */
    public APIAsyncRequest getActiveRoute(final AddressListResult rr) {
        APIAsyncRequest req = mApi.get_active_route();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getActiveRoute= " + status);
            List<GeoAddress> r = res.toAddressList();
            rr.onAddressList(status, r);
        });
        return mLink.exec(false, req);
    }

    /**
     * Returns active route
     *
     * @param rr callback receiving the route
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getActiveRoute(final RouteResult rr) {
        APIAsyncRequest req = mApi.get_active_route();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getActiveRoute= " + status);
            // Reads the reply under "route" as a Route object.
            Route r = res.getRouteValue("route");
            rr.onRouteResult(status, r);
        });
        return mLink.exec(false, req);
    }

    /**
     * Obtains DTG for current destination
     *
     * @param ir is a int result callback which receives DTG or -1 if the call failed
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getDtg(final IntResult ir) {
        APIAsyncRequest req = mApi.get_dtg();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getDtg= " + status);
            // On a non-zero status, -1 is reported instead of reading "dtg". A caller must not
            // treat -1 as a distance.
            int dtg = status == API.RESULT_OK ? res.getIntValue("dtg") : -1;
            ir.onResult(status, dtg);
        });
        return mLink.exec(false, req);
    }


    /**
     * Obtains TTG for current destination
     *
     * @param ir is a int result callback which receives TTG or -1 if the call failed
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getTtg(final IntResult ir) {
        APIAsyncRequest req = mApi.get_ttg();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getTtg= " + status);
            // On a non-zero status, -1 is reported instead of reading "ttg".
            int ttg = status == API.RESULT_OK ? res.getIntValue("ttg") : -1;
            ir.onResult(status, ttg);
        });
        return mLink.exec(false, req);
    }

    /**
     * Obtains DTG to end destination
     *
     * @param ir is a int result callback which receives DTG or -1 if the call failed
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getWholeDtg(final IntResult ir) {
        APIAsyncRequest req = mApi.get_whole_dtg();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getWholeDtg= " + status);
            // Reads "whole_dtg", the distance to the final destination. It falls back to -1 on
            // failure, like getDtg.
            int dtg = status == API.RESULT_OK ? res.getIntValue("whole_dtg") : -1;
            ir.onResult(status, dtg);
        });
        return mLink.exec(false, req);
    }

    /**
     * Obtains TTG to end destination
     *
     * @param ir is a int result callback which receives TTG or -1 if the call failed
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getWholeTtg(final IntResult ir) {
        APIAsyncRequest req = mApi.get_whole_ttg();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getWholeTtg= " + status);
            // Reads "whole_ttg". It falls back to -1 on failure.
            int ttg = status == API.RESULT_OK ? res.getIntValue("whole_ttg") : -1;
            ir.onResult(status, ttg);
        });
        return mLink.exec(false, req);
    }

    /**
     * Obtains the list of advices.
     *
     * @param maxItems - defines maximum number of advices in list.
     * @param alr      - result listener that gets notified once results are ready.
     * @return API call object (typically it is ignored)
     */

    public APIAsyncRequest getAdviceList(int maxItems, @NonNull final AdviceListResult alr) {
        // maxItems is forwarded unchanged. The list is read from "advices" and may hold fewer
        // items.
        APIAsyncRequest req = mApi.get_advice_list(maxItems);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onGetAdviceList= " + status);
            List<Advice> l = res.getAdviceList("advices");
            alr.onAdviceList(status, l);
        });

        return mLink.exec(false, req);
    }

    /**
     * Obtains the current advice if there is any
     *
     * @param alr - result listener that gets notified once results are ready.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getCurrentAdvice(@NonNull final AdviceResult alr) {
        APIAsyncRequest req = mApi.createRequestV("get_current_advice");
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getCurrentAdvice= " + status);
            // The "advice" field may be absent when no advice is current.
            Advice advice = res.getAdvice("advice");
            alr.onAdvice(status, advice);
        });
        return mLink.exec(false, req);
    }


    /**
     * Search for a given query.
     *
     * @param query      search query
     * @param country    country code, or null for a plain query search
     * @param maxResults maximum number of results
     * @param showOnMap  if true the UI is brought to foreground
     * @param alr        - result listener that gets notified once results are ready.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest search(String query, String country, int maxResults, boolean showOnMap, @NonNull final AddressListResult alr) {
        APIAsyncRequest req;
        // Without a country, only the query is sent, and maxResults and showOnMap do not reach the
        // request. showOnMap still decides below whether the UI is brought forward.
        if (country == null)
            req = mApi.search(query);
        else
            req = mApi.search(query, country, maxResults, showOnMap);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onSearch= " + status);
            List<GeoAddress> l = res.toAddressList();
            alr.onAddressList(status, l);
        });
        // The first exec argument brings arthur or propositron to the foreground, as customApi's
        // bring_to_foreground parameter shows. Searches pass showOnMap so a background search does
        // not raise the UI.
        return mLink.exec(showOnMap, req);
    }

    /**
     * Search tokenized query.
     *
     * @param tokens     search query
     * @param maxResults maximum address count
     * @param showOnMap  if true the UI is brought to foreground
     * @param alr        - result listener that gets notified once results are ready.
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest tokenSearch(String tokens, int maxResults, boolean showOnMap, final AddressListResult alr) {
        // token_search may return null, and then no request is sent. alr is called without a null
        // check when the request exists.
        APIAsyncRequest req = mApi.token_search(tokens, maxResults, showOnMap);
        if (req == null) return null;
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "tokenSearch= " + status);
            List<GeoAddress> l = res.toAddressList();
            alr.onAddressList(status, l);
        });
        return mLink.exec(showOnMap, req);
    }

    /**
     * Exact search request composed of structured query
     *
     * @param city        city name
     * @param street      street name
     * @param houseNumber house number
     * @param country     country code
     * @param showOnMap   if true the UI is brought to foreground
     * @param alr         result listener that gets notified once results are ready
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest exactSearch(String city, String street, String houseNumber, String country, boolean showOnMap, final AddressListResult alr) {
        // The structured fields are forwarded unchanged. alr must be non-null because it is
        // installed unconditionally.
        APIAsyncRequest req = mApi.exact_search(city, street, houseNumber, country, showOnMap);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onExactSearch= " + status);
            List<GeoAddress> l = res.toAddressList();
            alr.onAddressList(status, l);
        });

        return mLink.exec(showOnMap, req);
    }

    /**
     * Obtains saved places of given kind.
     *
     * @param kind kind of saved places
     * @param alr  result listener that gets notified once results are ready.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getPlaces(final Enums.SavedPlaceType kind, final AddressListResult alr) {
        // Sends the enum's int value, not its name.
        APIAsyncRequest req = mApi.get_places(kind.value);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onGetPlaces= " + status);
            List<GeoAddress> l = res.toAddressList();
            alr.onAddressList(status, l);
        });
        return mLink.exec(false, req);
    }


    /**
     * Adds or removes favorite for given place.
     *
     * @param address   place
     * @param add       - true to add, false to remove
     * @param callback - result listener
     * @return API call object, or null if the address could not be converted to JSON
     */
    public APIAsyncRequest setAsFavorite(GeoAddress address, boolean add, Result callback) {
        try {
            // Arguments are [address JSON, add]. If the address cannot be converted, the method
            // logs and returns null without sending anything.
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(address));
            arguments.put(add);
            APIAsyncRequest req = mApi.createRequest("set_as_favorite", arguments);
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "addToFavorites= " + status);
                callback.onResult(status);
            });
            return mLink.exec(false, req);
        } catch (JSONException e) {
            Log.e(TAG, "addToFavorites", e);
        }

        return null;
    }

    /**
     * Shared by setAsHome (whichOne 0) and setAsWork (whichOne 1). Arguments are sent as [address
     * JSON, whichOne, set]. A JSONException from toJSON returns null, and nothing is sent.
     */
    private APIAsyncRequest setAsHomeOrWork(GeoAddress address, int whichOne, boolean set, Result callback) {
        try {
            JSONArray arguments = new JSONArray();
            arguments.put(GeoAddress.toJSON(address));
            arguments.put(whichOne);
            arguments.put(set);
            APIAsyncRequest req = mApi.createRequest("set_home_or_work", arguments);
            // callback is called without a null check, so setAsHome and setAsWork need a non-null
            // Result.
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "setAs" + ((whichOne == 0) ? "Home" : "Work") + " : " + status);
                callback.onResult(status);
            });
            return mLink.exec(false, req);
        } catch (JSONException e) {
            Log.e(TAG, "setAsHomeOrWork", e);
        }

        return null;
    }

    /**
     * Sets or clears the home place. Returns null if the address could not be converted to JSON.
     */
    public APIAsyncRequest setAsHome(GeoAddress address, boolean set, Result callback) {
        return setAsHomeOrWork(address, 0, set, callback);
    }

    /**
     * Sets or clears the work place. Returns null if the address could not be converted to JSON.
     */
    public APIAsyncRequest setAsWork(GeoAddress address, boolean set, Result callback) {
        return setAsHomeOrWork(address, 1, set, callback);
    }

    /**
     * Searches for poi of given categories and/or types around origin address.
     *
     * @param origin         GeoAddress where search originates
     * @param poiCategories  poi categories to search for
     * @param extraPoiTypes  additional poi types to search for
     * @param maxResults     maximal search results expected
     * @param showOnMap      if true the UI is brought to foreground
     * @param alr            callback receiving found addresses
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest findClosestPoi(GeoAddress origin, int[] poiCategories, int[] extraPoiTypes, int maxResults, boolean showOnMap, final AddressListResult alr) {
        // Both int arrays are forwarded as is. alr is installed unconditionally.
        APIAsyncRequest req = mApi.find_closest_poi(origin, poiCategories, extraPoiTypes, maxResults, showOnMap);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onFindClosestPoi= " + status);
            List<GeoAddress> l = res.toAddressList();
            alr.onAddressList(status, l);
        });
        return mLink.exec(showOnMap, req);
    }

    /**
     * Opens search results page with given search query.
     * Callback reports only call errors and does not give any search results.
     *
     * @param query   to search for
     * @param listener receives call status
     * @return API call object, or null if the request could not be created
     */
    public APIAsyncRequest showSearchResultsPage(String query, final Result listener) {
        APIAsyncRequest req = mApi.show_search_results_page(query);
        if (req == null) return null;
        // The listener is installed even when it is null. The null check inside keeps the reply
        // from reaching a missing callback.
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onShowSearchResultsPage= " + status);
            if (listener != null) listener.onResult(status);
        });

        return mLink.exec(true, req);
    }

    /**
     * Clears search results.
     *
     * @param rr result listener
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest clearSearchResults(final Result rr) {
        APIAsyncRequest req = mApi.clear_search_results();
        if (rr != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onClearSearchResults= " + status);
                rr.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Returns application version code.
     *
     * @param listener callback which receives return status and application version. If status code is zero result value is a valid version, otherwise 0.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getVersion(final IntResult listener) {
        APIAsyncRequest req = mApi.get_version();
        req.setResultListener(res -> {
            int status = res.toStatus();
            // On failure the version is 0, not -1, unlike the DTG and TTG getters.
            int version = status == API.RESULT_OK ? res.getIntValue("version") : 0;
            Log.d(TAG, "getVersion result = " + status);
            listener.onResult(status, version);
        });
        return mLink.exec(false, req);
    }

    /**
     * Returns version descriptor from arthur or propositron.
     *
     * @param listener callback which receives return status and version information.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getVersionEx(final VersionResult listener) {
        APIAsyncRequest req = mApi.get_version_ex();
        req.setResultListener(res -> {
            int status = res.toStatus();
            // The version info is read even on failure. The listener must handle whatever the
            // reply gives.
            VersionInfo versionInfo = res.getVersionInfo();
            Log.d(TAG, "getVersionEx result = " + status);
            listener.onVersion(status, versionInfo);
        });
        return mLink.exec(false, req);
    }

    // ################################## Voices and speech ################################
    /***
     * Returns a list of installed voices
     * @param vlr callback containing voices
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getInstalledVoices(final VoiceListResult vlr) {
        APIAsyncRequest req = mApi.get_installed_voices();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onGetInstalledVoices= " + status);
            // The voice list is passed as read from the reply.
            List<Voice> v = res.getVoiceList();
            vlr.onVoiceList(status, v);
        });
        return mLink.exec(false, req);
    }

    /**
     * Sets voice as current voice
     *
     * @param voiceName voice name string
     * @param listener  callback containing status after call completion
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setVoice(final String voiceName, final Result listener) {
        // The name must match one reported by getInstalledVoices.
        APIAsyncRequest req = mApi.set_voice(voiceName);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onSetVoice= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    // ################################## Alerts and POIs ################################

    /**
     * Enables or disables speeding alerts
     *
     * @param value    ( true enable | false disable )
     * @param listener callback containing status after call completion
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enableSpeedAlerts(final boolean value, final Result listener) {
        APIAsyncRequest req = mApi.set_speed_alerts(value);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onEnableSpeedAlerts= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Enables or disables safety camera alerts
     *
     * @param value    (true enable | false disable)
     * @param listener callback containing status after call completion
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enableSafetyCameraAlert(final boolean value, final Result listener) {
        APIAsyncRequest req = mApi.set_safety_camera_alert(value);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onEnableSafetyCameraAlert= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Enables or disables POI along route
     *
     * @param value    (true enable | false disable)
     * @param listener callback containing status after call completion
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enablePoiAlongRoute(final boolean value, final Result listener) {
        APIAsyncRequest req = mApi.set_poi_along_route(value);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onEnablePoiAlongRoute= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Enables or disables traffic
     *
     * @param value    (true enable | false disable)
     * @param listener callback containing status after call completion
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enableTraffic(final boolean value, final Result listener) {
        APIAsyncRequest req = mApi.set_traffic_enabled(value);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onTrafficEnabled= " + status);
                listener.onResult(status);

            });
        return mLink.exec(false, req);
    }

    /***
     * Enable automatic avoid
     * @param value value
     * @param listener result listener
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enableAutomaticAvoid(final boolean value, final Result listener) {
        APIAsyncRequest req = mApi.set_automatic_avoid(value);
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "enableAutomaticAvoid= " + status);
                listener.onResult(status);

            });
        }
        return mLink.exec(false, req);
    }

    // ################################## Languages / Units / Current data ################################

    /**
     * Returns an array of installed languages identifiers
     *
     * @param sar result callback having reply array
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getInstalledLanguages(@NonNull final StringArrayResult sar) {
        APIAsyncRequest req = mApi.get_installed_languages();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onGetInstalledLanguages= " + status);
            // The languages are read from "languages" even when the call failed.
            String[] langs = res.getStringArray("languages");
            sar.onResult(status, langs);
        });
        return mLink.exec(false, req);
    }

    /***
     * Sets specified language as current language
     * @param language_id language identifier of language
     * @param listener result callback receives result status only
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setLanguage(final String language_id, final Result listener) {
        // The id must match one reported by getInstalledLanguages.
        APIAsyncRequest req = mApi.set_language(language_id);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onSetLanguage= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /***
     * Set language to current default device language
     * @param listener result listener which receives the "out" string value of the reply
     * @return API call object (typically it is ignored)
     * @see #setLanguage(String, Result)
     */
    public APIAsyncRequest setToDeviceLanguage(final StringResult listener) {
        APIAsyncRequest req = mApi.set_to_device_language();
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "setToDeviceLanguage= " + status);
                // The reply field "out" carries the resulting language string. It is read only
                // when a listener is given.
                String result = res.getStringValue("out", true);
                listener.onResult(status, result);
            });
        }
        return mLink.exec(false, req);
    }

    /**
     * Sets distance units to metric or imperial
     *
     * @param metric   - metric or imperial units
     * @param listener result callback
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setUnits(final boolean metric, final Result listener) {
        // The boolean chooses between two separate requests rather than passing an argument. false
        // selects imperial units.
        APIAsyncRequest req = metric ? mApi.set_distance_metric() : mApi.set_distance_imperial();
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "setUnits= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }


    /**
     * Sets AM/PM time format for time values on arthur / propositron side.
     *
     * @param value    - true if AM/PM is preferred
     * @param listener result callback receives result status only
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setTimeAMPM(final boolean value, final Result listener) {
        // true selects AM/PM time.
        APIAsyncRequest req = mApi.set_american_time(value);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onSetTimeAMPM= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Sets display mode.
     *
     * @param mode     Mode defines the application theme mode (auto / day / night).
     * @param listener result callback receives result status only
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setDisplayMode(final int mode, final Result listener) {
        APIAsyncRequest req = mApi.set_display_mode(mode);
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onSetDisplayMode= " + status);
                listener.onResult(status);
            });
        }
        return mLink.exec(false, req);
    }

    /**
     * Sets external display mode.
     *
     * @param mode     Mode defines the application theme mode (auto / day / night).
     * @param listener result callback receives result status only
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setExternalDisplayMode(final int mode, final Result listener) {
        APIAsyncRequest req = mApi.set_external_display_mode(mode);
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onExternalSetDisplayMode= " + status);
                listener.onResult(status);
            });
        }
        return mLink.exec(false, req);
    }

    /**
     * Restore in app purchases
     *
     * @param listener result callback receives result status only
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest restorePurchases(final Result listener) {
        APIAsyncRequest req = mApi.restore_purchases();
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onRestorePurchases= " + status);
                listener.onResult(status);
            });
        }
        return mLink.exec(false, req);
    }

    /**
     * Resets settings to default.
     *
     * @param listener result callback receives result status only
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest resetToDefaults(final Result listener) {
        APIAsyncRequest req = mApi.reset_to_defaults();
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onResetToDefaults= " + status);
                listener.onResult(status);
            });
        }
        return mLink.exec(false, req);
    }

    /***
     * Sets routing settings (route type and avoid mask)
     * @param routeType route type
     * @param avoidMask avoid mask
     * @param listener whose onResult() receives result status only
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setRouteSettings(final int routeType, final int avoidMask, final Result listener) {
        APIAsyncRequest req = mApi.set_route_settings(routeType, avoidMask);
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onSetRouteSettings= " + status);
                listener.onResult(status);
            });
        }
        return mLink.exec(false, req);
    }

    /**
     * Gets current routing settings
     *
     * @param rsr result callback which receives route_type and avoid_mask values
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getRouteSettings(final RouteSettingsResult rsr) {
        APIAsyncRequest req = mApi.get_route_settings();
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "onGetRouteSettings= " + status);
            // On failure, both route_type and avoid_mask are reported as 0. Check the status
            // before trusting them, since 0 may also be a valid setting.
            int route_type = (status == API.RESULT_OK) ? res.getIntValue("route_type") : 0;
            int avoid_mask = (status == API.RESULT_OK) ? res.getIntValue("avoid_mask") : 0;
            rsr.onRouteSettings(status, route_type, avoid_mask);

        });
        return mLink.exec(false, req);
    }

    /**
     * Registers user activation code
     *
     * @param activationCode a code string to register
     * @param listener       result listener which receives status and calls its onResult()
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest registerActivationCode(final String activationCode, final Result listener) {
        // The activation code is sent through the "register_voucher" request.
        APIAsyncRequest req = mApi.register_voucher(activationCode);
        if (listener != null) {
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "onRegisterActivationCode= " + status);
                listener.onResult(status);

            });

        }
        return mLink.exec(false, req);
    }

    /**
     * Enables or disables signposts
     *
     * @param enable   - to show signposts or not
     * @param listener result callback which receives status result
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enableSignposts(boolean enable, final Result listener) {
        APIAsyncRequest req = mApi.createRequestV("set_signposts", enable);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "enableSignposts= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Enables or disables junction views
     *
     * @param enable   - to show junction views or not
     * @param listener result callback which receives status result
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enableJunctionViews(boolean enable, final Result listener) {
        APIAsyncRequest req = mApi.createRequestV("set_junction_views", enable);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "enableJunctionViews= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Enables or disables ui sounds.
     *
     * @param enable   - to enable ui sounds
     * @param listener result callback which receives status result
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest enableUiSounds(boolean enable, final Result listener) {
        APIAsyncRequest req = mApi.createRequestV("enable_ui_sounds", enable);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "enableUiSounds= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }


    /**
     * Sets audio alert kind and source
     *
     * @param alert_src   - alert source
     * @param alert_kind  - alert kind
     * @param listener    result callback which receives status result
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest setAudioAlerts(int alert_src, int alert_kind, final Result listener) {
        // Source comes before kind in the argument list.
        APIAsyncRequest req = mApi.createRequestV("set_audio_alerts", alert_src, alert_kind);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "setAudioAlerts= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    /**
     * Shows or hides traffic information.
     *
     * @param kind     kind of traffic information
     * @param enable   show or hide
     * @param listener result callback which receives status result
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest showTraffic(int kind, boolean enable, final Result listener) {
        // Kind comes before the enable flag in the argument list.
        APIAsyncRequest req = mApi.createRequestV("show_traffic", kind, enable);
        if (listener != null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "showTraffic= " + status);
                listener.onResult(status);
            });
        return mLink.exec(false, req);
    }

    // ################################## Advanced queries  ################################

    /**
     * Gets a boolean value of the given setting.
     *
     * @param name       name of the setting
     * @param listener   boolean status callback containing obtained value
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getBooleanSetting(@BooleanSettingType String name, @NonNull BoolResult listener) {
        // The name is passed to get_setting unchanged. The listener is required, and a failed call
        // or a reply without "value" reports false.
        APIAsyncRequest req = mApi.get_setting(name);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getBooleanSetting (" + name + "): " + status);
            listener.onResult(status, Boolean.TRUE.equals(res.getBooleanValue("value")));

        });
        return mLink.exec(false, req);
    }

    /**
     * Returns audio alert settings in a callback.
     *
     * @param listener callback which receives current alert settings.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest getAudioAlertSettings(@NonNull AudioAlertResult listener) {
        // Reads the composite "audio_alert" setting. Its value is an object with speed,
        // safety_camera and petrol_stations fields.
        APIAsyncRequest req = mApi.get_setting("audio_alert");
        req.setResultListener((res) -> {
            final int status = res.toStatus();
            Log.d(TAG, "getAudioAlertSettings : " + status);
            JSONObject result = res.getResult();
            JSONObject respObject;

            respObject = result.optJSONObject("result");
            // A missing result object reports all three settings as 0 while keeping the received
            // status. Callers cannot tell this apart from settings that really are 0 without
            // checking the status.
            if (respObject==null) {
                Log.e(TAG,"result object is NULL in API call - API error ");
                listener.onAlertStatus(status, 0, 0, 0);
                return;
            }
            respObject = respObject.optJSONObject("value");
            if (respObject==null) {
                Log.e(TAG,"value object is NULL in API call - API error ");
                listener.onAlertStatus(status, 0, 0, 0);
                return;
            }

            // Keys missing from the value object default to 0 one by one, so a partial reply mixes
            // real values and zeros.
            int speed = respObject.optInt("speed", 0);
            int camera = respObject.optInt("safety_camera", 0);
            int petrol_stations = respObject.optInt("petrol_stations", 0);

            listener.onAlertStatus(status, speed, camera, petrol_stations);
        });

        return mLink.exec(false, req);
    }

    /**
     * Returns "show_traffic" settings in a callback.
     *
     * @param listener callback which receives current show traffic settings.
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest showTrafficSettings(@NonNull ShowTrafficResult listener) {
        // Reads the "show_traffic" setting. Its value object holds flow and events.
        APIAsyncRequest req = mApi.get_setting("show_traffic");
        req.setResultListener((res) -> {
            final int status = res.toStatus();
            Log.d(TAG, "showTrafficSettings : " + status);
            JSONObject result = res.getResult();
            JSONObject respObject;
            respObject = result.optJSONObject("result");
            // A missing result or value object is reported as both flags false. The original
            // status is still passed, so status 0 can arrive with false, false.
            if (respObject==null) {
                Log.e(TAG,"result object is NULL in API call - API error ");
                listener.onShowTrafficStatus(status, false, false);
                return;
            }
            respObject = respObject.optJSONObject("value");
            if (respObject==null) {
                Log.e(TAG,"value object is NULL in API call - API error ");
                listener.onShowTrafficStatus(status, false, false);
                return;
            }
            // values may come either as int or as boolean
            int flow = respObject.optInt("flow", -1);
            // optInt falls back to -1 when the value is a boolean, and optBoolean then maps true
            // to 1. Only a final value of exactly 1 reports as shown. An int 2 or a boolean false
            // both report false.
            if (flow == -1 && respObject.optBoolean("flow")) flow = 1;

            int events = respObject.optInt("events", -1);
            // Same int-or-boolean rule as flow: only 1 counts as shown.
            if (events == -1 && respObject.optBoolean("events")) events = 1;

            listener.onShowTrafficStatus(status, flow == 1 , events == 1);
        });
        return mLink.exec(false, req);
    }

    /**
     * Reads the display mode through get_setting. external selects "external_display_mode" instead
     * of "display_mode". A failed call reports -1, as getDtg does.
     */
    public APIAsyncRequest getDisplayMode(boolean external, @NonNull IntResult listener) {
        APIAsyncRequest req = mApi.get_setting(external ? "external_display_mode" : "display_mode");
        req.setResultListener((res) -> {
            int status = res.toStatus();
            Log.d(TAG, "getDisplayMode " + status);
            listener.onResult(status, status == API.RESULT_OK ? res.getIntValue("value") : -1);
        });
        return mLink.exec(false, req);
    }
    /**
     * Returns client traffic status
     *
     * @param listener is result callback which provides TrafficStatus data.
     * @see TrafficStatus
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest trafficStatus(@NonNull TrafficStatusResult listener) {
        APIAsyncRequest req = mApi.traffic_status();
        req.setResultListener((res) -> {
            int status = res.toStatus();
            Log.d(TAG, "trafficStatus : " + status);

            // Without a "result" object, null is passed as the TrafficStatus together with the
            // received status.
            JSONObject result = res.getResult();
            JSONObject respObject = result.optJSONObject("result");
            if (respObject == null) {
                Log.e(TAG,"result object is NULL in API call - API error ");
                listener.onTrafficStatus(status, null);
                return;
            }

            // TrafficStatus is built from the whole "result" object, not from a "value" sub-object
            // as the settings readers use.
            TrafficStatus trafficStatus =  TrafficStatus.fromJSON(respObject);
            listener.onTrafficStatus(status, trafficStatus);

        });

        return mLink.exec(false, req);
    }

    /**
     * Requests notifications with the "default" client id.
     *
     * @param mask                 notification mask
     * @param notificationListener notification listener
     * @param resultListener       receives the status of the call
     * @return API call object (typically it is ignored)
     * @see INotificationListener
     * @see APINotifications
     */
    @Deprecated
    public APIAsyncRequest requestNotifications(final int mask, final INotificationListener notificationListener, final Result resultListener) {
        // Forwards to the four-argument form with client id "default". The navigation-active flag
        // is dropped, and only the status reaches resultListener; a null resultListener is
        // allowed.
        return requestNotifications("default", mask, notificationListener, (status, value) -> {
            if (resultListener != null) resultListener.onResult(status);
        });
    }

    /**
     * Requests arthur / propositron for callbacks about notifications
     * Parts of a notification are delivered as callbacks that extend {@link INotificationListener} interface
     *
     * @param client_id            name of the client
     * @param mask                 notification mask
     * @param notificationListener notification listener which is registered if the resulting mask is not zero
     * @param resultListener       if set it receives the status and whether navigation is active
     * @return API call object (typically it is ignored)
     * @see INotificationListener
     * @see APINotifications
     */

    public APIAsyncRequest requestNotifications(String client_id, int mask, INotificationListener notificationListener, BoolResult resultListener) {
        // drop notification bits which the listener cannot receive
        if (!(notificationListener instanceof INotificationListener3)) {
            // A listener that does not implement INotificationListener3 cannot receive favorites
            // and geo fences, so both bits are cleared before the request is built. A listener that
            // does not implement INotificationListener2 loses position data and speed violations
            // the same way. With a plain INotificationListener, NOTIFY_ALL becomes 0x0F. A null
            // listener is an instance of neither, so it loses all four bits as well.
            mask &= ~API.NOTIFY_FAVORITES;
            mask &= ~API.NOTIFY_GEO_FENCES;
        }
        if (!(notificationListener instanceof INotificationListener2)) {
            mask &= ~API.NOTIFY_POSITION_DATA;
            mask &= ~API.NOTIFY_SPEED_VIOLATIONS;
        }

        APIAsyncRequest req =  mApi.request_notifications(client_id, mask);
        req.setResultListener(res -> {
            int status = res.toStatus();
            // A failed call sets resultingMask to -1, which is non-zero, so the listener is also
            // added when status is not 0. Registration is skipped only when a successful reply
            // reports a mask of exactly 0.
            int resultingMask = (status == API.RESULT_OK) ? res.getIntValue("mask") : -1;
            Log.d(TAG, "onRequestNotification= " + status + " client " + client_id + " mask : " + resultingMask);
            if (resultingMask != 0 && notificationListener != null)
                APINotifications.instance().addNotificationListener(notificationListener);
            if (resultListener != null) {
                // navigation_active may be absent from the reply, and then false is reported.
                Boolean isActive = res.getBooleanValue("navigation_active");
                resultListener.onResult(status, isActive != null ? isActive : false);
            }
        });
        return mLink.exec(false, req);
    }

    /**
     * Remove all notifications of the client and unregisters the listener.
     *
     * @param client_id            name of the client
     * @param notificationListener listener that's not going to receive notifications
     * @param resultListener       result listener receiving the status code
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest removeNotifications(final String client_id, final INotificationListener notificationListener, final Result resultListener) {
        // The listener is removed locally before the request is sent, so it stops receiving
        // notifications whatever status comes back. NOTIFY_ALL asks for every notification bit of
        // this client to be dropped.
        if (notificationListener != null) APINotifications.instance().removeNotificationListener(notificationListener);
        APIAsyncRequest req = mApi.remove_notifications(client_id, API.NOTIFY_ALL);
        req.setResultListener(res -> {
            int status = res.toStatus();
            int resultingMask = (status == API.RESULT_OK) ? res.getIntValue("mask") : -1;
            Log.d(TAG, "onRemoveNotification= " + status + " client " + client_id + " mask : " + resultingMask);
            if (resultListener != null) resultListener.onResult(status);
        });
        return mLink.exec(false, req);
    }

    /**
     * Remove requested notifications of the client.
     * The listener is unregistered once no notifications are left.
     *
     * @param client_id            name of the client
     * @param mask                 notification mask
     * @param notificationListener listener that's not going to receive notifications
     * @param resultListener       result listener receiving the status code
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest removeNotifications(final String client_id, final int mask, final INotificationListener notificationListener, final Result resultListener) {
        APIAsyncRequest req = mApi.remove_notifications(client_id, mask);
        req.setResultListener(res -> {
            int status = res.toStatus();
            int resultingMask = (status == API.RESULT_OK) ? res.getIntValue("mask") : -1;
            Log.d(TAG, "onRemoveNotification= " + status + " client " + client_id + " mask : " + resultingMask);
            // The listener is unregistered only when a successful reply reports no bits left. A
            // failed call yields -1, and a partial removal leaves bits set, so both keep it
            // registered. For example, removing 0x01 from a client holding 0x03 leaves 0x02, and
            // the listener stays.
            if (resultingMask == 0 && notificationListener != null) {
                APINotifications.instance().removeNotificationListener(notificationListener);
            }
            if (resultListener != null) resultListener.onResult(status);
        });
        return mLink.exec(false, req);
    }

    /**
     * Custom API method call.
     * <p>
     * Unlisted API call method string can be used to invoke call methods which are not wrapped by this class.
     *
     * @param api_name            - API method name
     * @param bring_to_foreground - if true bring arthur / propositron to foreground
     * @param resultListener      - callback listener whose onResult() (if provided) receives result string value if available.
     * @param args                - arguments that will be converted into JSONArray
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest customApi(String api_name, boolean bring_to_foreground, final StringResult resultListener, Object... args) {
        // Each vararg is put into the JSON array in order. With no args the array is empty.
        JSONArray arguments = new JSONArray();
        for (Object arg : args) arguments.put(arg);
        APIAsyncRequest req = mApi.createRequest(api_name, arguments);
        // The result listener is always installed. When resultListener is null, the reply is
        // simply dropped. getStringValue("out", true) reads the "out" field of the reply.
        req.setResultListener(res -> {
            int status = res.toStatus();
            String result;
            Log.d(TAG, "customApi= " + status);
            if (resultListener != null) {
                result = res.getStringValue("out", true);
                resultListener.onResult(status, result);
            }
        });
        return mLink.exec(bring_to_foreground, req);
    }

    /**
     * Custom API method call.
     *
     * @param api_name       - API method name
     * @param resultListener - callback listener whose onResult() (if provided) receives result string value if available.
     * @param args           - arguments that will be converted into JSONArray
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest customApi(String api_name, final StringResult resultListener, Object... args) {
        // Keeps arthur or propositron in the background. Passing a StringResult as the second
        // argument selects this overload rather than the args-only one.
        return customApi(api_name, false, resultListener, args);
    }

    /**
     * Custom API method call for the case when the caller does not care about the result.
     *
     * @param api_name - API method name
     * @param args     - arguments that will be converted into JSONArray
     * @return API call object (typically it is ignored)
     */
    public APIAsyncRequest customApi(String api_name, Object... args) {
        // Fire-and-forget form: no listener and no foreground switch.
        return customApi(api_name, false, null, args);
    }
    /**
     * Converts 4 8 bit color values to 32bit rgba int color value
     *
     * @param red   red value
     * @param green green value
     * @param blue  blue value
     * @param alpha alpha value
     * @return 32 bit integer value combined of 4 bytes
     */
    public static int rgba(int red, int green, int blue, int alpha) {
        // Packs the arguments as 0xRRGGBBAA. `&` binds tighter than `|`, so green, blue and alpha
        // are each masked to one byte after shifting. Example: rgba(0x12, 0x34, 0x56, 0x78) =
        // 0x12345678. Red is not masked, but bits shifted past 32 are lost, so red = 0x1FF gives
        // the same top byte as 0xFF. Any red of 128 or more yields a negative int: rgba(255, 0, 0,
        // 255) = 0xFF0000FF = -16776961.
        return ((red << 24) | (green << 16) & 0xff0000 | (blue << 8) & 0xff00 | (alpha & 255));
    }

    public APIAsyncRequest addGeoFence(@NonNull String name, @NonNull List<Location> geoArea, int rgbaColorOrStyleNum, @NonNull final Result rr) {
        JSONArray arguments = new JSONArray();
        arguments.put(name);

        JSONArray poly = new JSONArray();
        try {
            for (Location loc : geoArea) {
                // Each point is sent as {"lon": longitude, "lat": latitude} in the list's order.
                // The Location's other fields are not sent.
                JSONObject pt = new JSONObject();
                pt.put("lon", loc.getLongitude());
                pt.put("lat", loc.getLatitude());
                poly.put(pt);
            }
            // The polygon is attached only if every point converted. A JSONException leaves
            // arguments as [name, color], shifting the color into the second position.
            arguments.put(poly);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // either an rgba color or a style number
        arguments.put(rgbaColorOrStyleNum);
        APIAsyncRequest req = mApi.createRequest("add_geo_fence", arguments);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "addGeoFence= " + status);
            rr.onResult(status);
        });
        return mLink.exec(false, req);
    }

    public APIAsyncRequest showGeoFence(@NonNull String name, boolean show, @NonNull final Result rr) {
        // Showing or hiding a fence brings the UI forward. Adding and removing do not.
        APIAsyncRequest req = mApi.createRequestV("show_geo_fence",name,show);
        req.setResultListener( res ->  {
            int status = res.toStatus();
            Log.d(TAG, "showGeoFence= " + status);
            rr.onResult(status);
        });
        return mLink.exec(true, req);
    }
    public APIAsyncRequest removeGeoFence(@NonNull String name, @NonNull final Result rr) {
        APIAsyncRequest req = mApi.createRequestV("remove_geo_fence",name);
        req.setResultListener( res ->  {
            int status = res.toStatus();
            Log.d(TAG, "removeGeoFence= " + status);
            rr.onResult(status);
        });
        return mLink.exec(false, req);
    }
    public APIAsyncRequest listGeoFences(@NonNull final StringArrayResult rr) {
        // Geo fence names come back as a string array under "out".
        APIAsyncRequest req = mApi.createRequestV("list_geo_fences");
        req.setResultListener( res ->  {
            int status = res.toStatus();
            Log.d(TAG, "listGeoFences= " + status);
            String[] list = res.getStringArray("out");
            rr.onResult(status, list);
        });
        return mLink.exec(false, req);
    }

    /**
     * Saves route
     *
     * @param  routePoints GeoAddresses that we want to add to the route
     * @param  metadata user metadata
     * @return        API call object (typically it is ignored)
     */
    public APIAsyncRequest saveRoute(List<GeoAddress> routePoints, String metadata, @NonNull final RouteResult rr){
        // A null name takes the two-argument path of the four-argument form.
        return saveRoute(routePoints,null, metadata, rr);
    }

    /**
     * Saves route
     *
     * @param  routePoints GeoAddresses that we want to add to the route
     * @param  routeName optional route name
     * @param  metadata user metadata
     * @return        API call object (typically it is ignored)
     */
    public APIAsyncRequest saveRoute(List<GeoAddress> routePoints, String routeName, String metadata, @NonNull final RouteResult rr) {
        JSONArray arguments = new JSONArray();
        JSONArray points = new JSONArray();
        try {
            for (GeoAddress addr : routePoints) {
                // Same null rule as setRoute: only the first point may be null. A later null
                // throws IllegalArgumentException out of this method.
                if (addr == null) {
                    if (points.length() == 0)
                        points.put( (JSONObject)null );         // this is way to push null object
                    else
                        throw new IllegalArgumentException("Only first address can be null");
                    continue;
                }
                JSONObject pt = GeoAddress.toJSON(addr);
                points.put(pt);
            }
            // Argument order is points, metadata, then the optional name. A null or empty
            // routeName is left out entirely, so the request then has two arguments instead of
            // three. After a JSONException in the loop, the request is sent with no arguments.
            arguments.put(points);
            arguments.put(metadata);
            if (routeName!=null && !routeName.isEmpty()) arguments.put(routeName); // name is optional
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception", e);
        }
        APIAsyncRequest req = mApi.createRequest("save_route", arguments);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "saveRoute= " + status);
            Route route = res.getRouteValue("route");
            rr.onRouteResult(status, route);
        });
        return mLink.exec(false, req);
    }

    /**
     * Saves current route from arthur or propositron.
     *
     * @param  metadata user metadata
     * @return        API call object (typically it is ignored)
     */
    public APIAsyncRequest saveCurrentRoute( String metadata, @NonNull final RouteResult rr){
        return  saveCurrentRoute(null, metadata, rr);
    }


    /**
     * Saves current route from arthur or propositron.
     *
     * @param  name name
     * @param  metadata user metadata
     * @return        API call object (typically it is ignored)
     */
    public APIAsyncRequest saveCurrentRoute( String name, String metadata, @NonNull final RouteResult rr){
        // metadata is always the first argument. The name is appended as a second argument only
        // when it is non-null. An empty string is still sent, unlike saveRoute.
        APIAsyncRequest req = name==null    ?
                        mApi.createRequestV("save_current_route", metadata)
                    :
                        mApi.createRequestV("save_current_route", metadata, name);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "saveCurrentRoute= " + status);
            Route route = res.getRouteValue("route");
            rr.onRouteResult(status, route);
        });
        return mLink.exec(false, req);
    }

    public APIAsyncRequest loadRoute(int routeId, @NonNull final RouteResult rr){
        // routeId comes from a Route returned by saveRoute, saveCurrentRoute or getSavedRoutes.
        // The loaded route arrives in the callback.
        APIAsyncRequest req =  mApi.createRequestV("load_route", routeId);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "loadRoute= " + status);
            Route route = res.getRouteValue("route");
            rr.onRouteResult(status, route);
        });
        return mLink.exec(false, req);
    }

    public APIAsyncRequest removeRoute(int routeId, final Result r){
        // The result listener is set only when r is non-null, and only the status is passed on.
        APIAsyncRequest req =  mApi.createRequestV("remove_route", routeId);
        if (r!=null)
            req.setResultListener(res -> {
                int status = res.toStatus();
                Log.d(TAG, "removeRoute= " + status);
                r.onResult(status);
            });
        return mLink.exec(false, req);
    }

    public APIAsyncRequest getSavedRoutes(@NonNull final RouteListResult rr) {
        APIAsyncRequest req = mApi.createRequestV("get_saved_routes");
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "getSavedRoutes = " + status);
            // Routes are read from the "routes" field.
            List<Route> routes = res.getRouteList("routes");
            rr.onRoutes(status, routes);
        });
        return mLink.exec(false, req);
    }

    /**
     * Receives the saved routes from getSavedRoutes.
     */
    public interface RouteListResult {
        void onRoutes(int status, List<Route> routes);
    }

    /**
     * Result callback receiving the status code of a call (0 = success).
     */
    public interface Result {
        /**
         * status 0 means success, and any other value is an error code that statusMessage can
         * describe.
         */
        void onResult(int status);

    }

    /**
     * Boolean result callback listener.
     */
    public interface BoolResult {
        /**
         * Listeners here get false when the call failed or the reply lacks the flag.
         */
        void onResult(int status, boolean value);
    }

    /**
     * String result callback listener.
     */
    public interface StringResult {
        void onResult(int status, String value);
    }

    /**
     * Int result callback listener used for getDtg, getTtg.
     */
    public interface IntResult {
        /**
         * Used for DTG and TTG, where failure is reported as -1, and for the version, where
         * failure is reported as 0.
         */
        void onResult(int status, int value);
    }

    /**
     * Result listener called upon GPS information retrieved by {@link #getGpsPosition(GpsResult)} call.
     */
    public interface GpsResult {
        /**
         * @param status              = 0 indicates call completion success - any other means that the call has failed
         * @param gps_connected       if true GPS is connected
         * @param gps_valid           if true GPS position is valid
         * @param x longitude
         * @param y latitude
         */
        void onGps(int status, boolean gps_connected, boolean gps_valid, double x, double y);
    }

    /**
     * Result listener called upon address events.
     */
    public interface AddressResult {
        /**
         *
         * @param status   = 0 indicates call completion success - any other means that the call has failed
         * @param address object
         */
        void onAddress(int status, GeoAddress address);
    }

    public interface AddressListResult {
        /**
         * Result listener called upon address list events.
         *
         * @param status  = 0 indicates call completion success - any other means that the call has failed
         * @param addresses list containing 0 or more addresses
         */
        void onAddressList(int status, List<GeoAddress> addresses);
    }

    public interface AdviceResult {
        /**
         * Result listener called upon single advice events.
         */
        void onAdvice(int status, Advice advice);
    }


    public interface AdviceListResult {
        /**
         * Result listener called upon advice list events.
         *
         * @param status  = 0 indicates call completion success - any other means that the call has failed
         * @param advices list containing 0 or more advices
         */
        void onAdviceList(int status, List<Advice> advices);
    }


    public interface VoiceListResult {
        /**
         * Result listener returned from {@link #getInstalledVoices(VoiceListResult)}
         *
         * @param status = 0 indicates call completion success - any other means that the call has failed
         * @param voices list containing 0 or more {@link Voice} elements
         */
        void onVoiceList(int status, List<Voice> voices);
    }

    public interface StringArrayResult {
        /**
         * Result listener called upon string list events such returned from {@link #getInstalledLanguages(StringArrayResult)} call.
         *
         * @param status  = 0 indicates call completion success - any other means that the call has failed
         * @param strings list containing 0 or more strings
         */
        void onResult(int status, String[] strings);
    }

    public interface RouteSettingsResult {
        /**
         * Result callback called upon route settings request (see {@link #getRouteSettings(RouteSettingsResult)} call)
         *
         * @param status     = 0 indicates call completion success - any other means that the call has failed
         * @param route_type current route type
         * @param avoid_mask current avoid mask
         */
        void onRouteSettings(int status, int route_type, int avoid_mask);
    }

    public interface VersionResult {
        /**
         * Result callback returned from {@link #getVersionEx(VersionResult)} call
         *
         * @param status  = 0 indicates call completion success - any other means that the call has failed
         * @param version object containing version information
         */
        void onVersion(int status, VersionInfo version);
    }

    public interface AudioAlertResult {
        /**
         * Returns audio alert settings
         *
         * @param status          0=success, something else is error
         * @param speed           speed alert setting
         * @param camera          safety camera alert setting
         * @param petrol_stations petrol stations alert setting
         */
        void onAlertStatus(int status, int speed, int camera, int petrol_stations);
    }

    public interface ShowTrafficResult {
        /**
         * Returns show-traffic settings
         *
         * @param status        0=success, something else is error
         * @param flow          flow
         * @param events        events
         *
         */
        void onShowTrafficStatus(int status, boolean flow, boolean events);
    }

    public interface TrafficStatusResult {
        /**
         * Returns traffic status via callback
         *
         * @param status        0 = success non-zero if the call has failed
         * @param trafficStatus object describing traffic status, or null on error
         *
         * @see TrafficStatus
         */
        void onTrafficStatus(int status, TrafficStatus trafficStatus);
    }

    public interface RouteResult {
        /**
         * Receives the route from route planning, saving, loading or selection. On failure, route
         * may be absent.
         */
        void onRouteResult(int status, Route route);
    }

    public interface RouteCandidatesResult {
        /**
         * Receives the candidate set from calculateAlternativeRoutes. Its id keys later show,
         * select and cancel calls.
         */
        void onRouteCandidatesResult(int status, RouteCandidates routeCandidates);
    }

    /**
     * Arguments are [destination JSON, replaceCurrent]. RouteCandidates.fromJson receives the
     * reply's "result" object, which may be null on failure. The returned candidates' id keys the
     * later show, select and cancel calls.
     */
    public APIAsyncRequest calculateAlternativeRoutes(GeoAddress destination, boolean replaceCurrent, @NonNull RouteCandidatesResult callback) {
        JSONArray arguments = new JSONArray();
        try {
            arguments.put(GeoAddress.toJSON(destination));
            arguments.put(replaceCurrent);
            APIAsyncRequest req = mApi.createRequest("calc_alternatives", arguments);
            req.setResultListener(res -> {
                int status = res.toStatus();
                JSONObject result = res.getResult();
                Log.d(TAG, "calculateAlternativeRoutes= " + status);

                RouteCandidates candidates = RouteCandidates.fromJson(result.optJSONObject("result"));
                callback.onRouteCandidatesResult(status, candidates);
            });
            return mLink.exec(false, req);
        } catch (JSONException e){
            Log.e(TAG, "calculateAlternativeRoutes", e);
        }
        return null;
    }
    public APIAsyncRequest showAlternativeRoute(RouteCandidates routeCandidates, int index, Result callback) {
        // Only routeCandidates.id and the index are sent, so the candidates object must come from
        // calculateAlternativeRoutes on this side. This call brings the UI forward; select and
        // cancel do not.
        APIAsyncRequest req = mApi.createRequestV("show_alternative", routeCandidates.id, index);
        if (callback!=null)
            req.setResultListener(res-> {
                int status = res.toStatus();
                Log.d(TAG, "showAlternativeRoute= " + status);
                callback.onResult(status);
            });
        return mLink.exec(true, req);
    }
    public APIAsyncRequest selectAlternativeRoute(RouteCandidates routeCandidates, int index, RouteResult callback)  {
        // callback is always set and receives the route stored under "route" after the alternative
        // is chosen.
        APIAsyncRequest req = mApi.createRequestV("select_alternative", routeCandidates.id, index);
             req.setResultListener(res -> {
                int status = res.toStatus();
                Route route = res.getRouteValue("route");
                callback.onRouteResult(status, route);
            });
        return mLink.exec(false, req);
 
    }
    public APIAsyncRequest cancelAlternativeRoutes(RouteCandidates routeCandidates, Result callback) {
        // Releases the candidate set by id. callback is required here.
        APIAsyncRequest req = mApi.createRequestV("cancel_alternatives", routeCandidates.id);
        req.setResultListener(res -> {
            int status = res.toStatus();
            Log.d(TAG, "cancelAlternativeRoutes= " + status);
            callback.onResult(status);
        });
        return mLink.exec(false, req);
    
    }
}
