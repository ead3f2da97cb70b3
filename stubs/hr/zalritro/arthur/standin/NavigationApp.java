// Stand-in for the navigation app that EasyAPI drives: a host program that is not rebuilt here.
// This is its plain request handler, behind both NavigationService (ServiceLink's path) and
// UrlSchemeReceiver (RemoteLink's path), over small in-memory state and the data in places.json.
package hr.zalritro.arthur.standin;

import android.location.Location;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hr.zalritro.arthur.api.API;
import hr.zalritro.arthur.api.EasyAPI;
import hr.zalritro.arthur.api.GeoAddress;

/**
 * Answers each request by passing its action to answer, which reads or changes shared state and
 * returns a status that handle puts into the reply. That state is the route list, the navigating
 * flag, a count of open windows, a settings object, and maps of saved routes, geo fences and
 * alternative candidates. Any JSONException or RuntimeException thrown while answering becomes
 * RESULT_INVALID_REQUEST. A sent point is matched to a known place within 30 meters, distances
 * come from Location.distanceBetween, and times assume a fixed 50 km/h. Route changes made through
 * setRoute go to clients whose notification mask holds the routing bit, and saving or removing a
 * route or marking a place goes out as a favorites notification.
 */
public class NavigationApp {
    /** The speed at which the stand-in counts times to go. */
    public static final double SPEED_KMH = 50;
    private static final double SPEED_MPS = SPEED_KMH / 3.6;
    /** How near a sent point must be to a known place to stand for it. */
    private static final float SAME_PLACE_METERS = 30;

    /** The actions that turn one setting on or off, with the setting's name. */
    private static final Map<String, String> SWITCHES = Map.of(
            "set_mute", EasyAPI.MUTE, "mute_guidance", EasyAPI.MUTE_GUIDANCE,
            "set_speed_alerts", EasyAPI.SPEED_ALERT, "set_safety_camera_alert", EasyAPI.SAFETY_CAMERA_ALERT,
            "set_poi_along_route", EasyAPI.POI_ALONG_ROUTE, "set_traffic_enabled", EasyAPI.TRAFFIC,
            "set_automatic_avoid", EasyAPI.AUTOMATIC_AVOID, "set_signposts", EasyAPI.SHOW_SIGNPOSTS,
            "set_junction_views", EasyAPI.SHOW_JUNCTION_VIEWS, "set_american_time", EasyAPI.TIME_AM_PM);

    /** Where the stand-in sends a client's notifications: its link's way back. */
    public interface Client {
        void send(int type, String data);
    }

    private final List<JSONObject> places = new ArrayList<>();
    private final JSONArray voices;
    private final JSONArray languages;
    private final double posLon, posLat;

    private JSONObject settings;
    private int routeType, avoidMask;
    private String voice, language;

    private List<JSONObject> route = new ArrayList<>();
    private boolean navigating;
    private int windows;

    private final Map<Integer, JSONObject> savedRoutes = new LinkedHashMap<>();
    private final Map<String, JSONObject> geoFences = new LinkedHashMap<>();
    private final Map<Integer, JSONArray> candidates = new HashMap<>();
    private int lastId;

    private final Map<String, Integer> masks = new LinkedHashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private JSONObject lastRequest;

    public NavigationApp() {
        try (InputStream in = NavigationApp.class.getResourceAsStream("places.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject pos = data.getJSONObject("position");
            posLon = pos.getDouble("longitude");
            posLat = pos.getDouble("latitude");
            JSONArray known = data.getJSONArray("places");
            for (int i = 0; i < known.length(); i++) {
                JSONObject p = known.getJSONObject(i);
                p.put("formatted", new JSONArray().put(p.getString("name"))
                        .put((p.getString("street") + " " + p.getString("house_no")).trim() + ", " + p.getString("city")));
                places.add(p);
            }
            voices = data.getJSONArray("voices");
            languages = data.getJSONArray("languages");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in data", e);
        }
        resetSettings();
    }

    private void resetSettings() {
        try {
            settings = new JSONObject()
                    .put(EasyAPI.MUTE, false).put(EasyAPI.MUTE_GUIDANCE, false)
                    .put(EasyAPI.SPEED_ALERT, true).put(EasyAPI.SAFETY_CAMERA_ALERT, true)
                    .put(EasyAPI.TRAFFIC_SIGNS, true).put(EasyAPI.POI_ALONG_ROUTE, false)
                    .put(EasyAPI.TRAFFIC, true).put(EasyAPI.AUTOMATIC_AVOID, false)
                    .put(EasyAPI.SHOW_SIGNPOSTS, true).put(EasyAPI.SHOW_JUNCTION_VIEWS, true)
                    .put(EasyAPI.TIME_AM_PM, false).put(EasyAPI.IMPERIAL_DISTANCE_UNITS, false)
                    .put("ui_sounds", true)
                    .put("audio_alert", new JSONObject().put("speed", API.ALERT_TTS)
                            .put("safety_camera", API.ALERT_CHIME).put("petrol_stations", API.ALERT_OFF))
                    .put("show_traffic", new JSONObject().put("flow", true).put("events", true))
                    .put("display_mode", API.DISPLAY_MODE_AUTOMATIC)
                    .put("external_display_mode", API.DISPLAY_MODE_AUTOMATIC);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        routeType = 1;
        avoidMask = 0;
        voice = voices.optJSONObject(0).optString("id");
        language = languages.optString(0);
    }

    /** The last request that reached the stand-in, as it was sent. */
    public synchronized JSONObject lastRequest() {
        return lastRequest;
    }

    /**
     * Answers one request: {"request_id", "action", "result": {"status", ...}}.
     * @param client where this client's notifications go, should it ask for them
     */
    public synchronized JSONObject handle(JSONObject request, Client client) {
        lastRequest = request;
        String action = request.optString("action");
        JSONArray args = request.optJSONArray("arguments");
        JSONObject result = new JSONObject();
        try {
            int status;
            try {
                status = answer(action, args != null ? args : new JSONArray(), result, client);
            } catch (JSONException | RuntimeException e) {
                status = API.RESULT_INVALID_REQUEST;
            }
            result.put("status", status);
            return new JSONObject().put("request_id", request.optLong("request_id"))
                    .put("action", action).put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a notification of one NOTIFY_ kind to each client whose mask holds it, as the app
     * does while driving (advice, speed limit, speed camera, position data, speed violations,
     * geo fence event); routing and favorites go out by themselves when they change.
     */
    public synchronized void notifyClients(int type, String data) {
        for (Map.Entry<String, Integer> m : masks.entrySet()) {
            Client c = clients.get(m.getKey());
            if ((m.getValue() & type) != 0 && c != null)
                c.send(type, data);
        }
    }

    private int answer(String action, JSONArray args, JSONObject res, Client client) throws JSONException {
        if (SWITCHES.containsKey(action))
            return setting(SWITCHES.get(action), args.getBoolean(0));
        switch (action) {
            // ---- map and UI
            case "show_map":
                windows = 0;
                return API.RESULT_OK;
            case "call_ui_action":
                if (args.optString(0).isEmpty()) return API.RESULT_INVALID_REQUEST;
                windows++;
                return API.RESULT_OK;
            case "show_search_results_page":
                if (args.optJSONObject(0) == null) return API.RESULT_INVALID_REQUEST;
                windows++;
                return API.RESULT_OK;
            case "close_window":
                if (windows == 0) return API.RESULT_FAIL;
                windows--;
                return API.RESULT_OK;
            case "is_idle":
                res.put("value", windows == 0 || (args.optBoolean(0) && navigating));
                return API.RESULT_OK;
            case "map_zoom":
                if (args.getLong(0) != 0) return API.RESULT_NO_SCREEN;
                return args.getDouble(1) > 0 ? API.RESULT_OK : API.RESULT_INVALID_REQUEST;
            case "map_smart_zoom":
                return args.getDouble(0) > 0 ? API.RESULT_OK : API.RESULT_INVALID_REQUEST;
            case "set_map_safe_area":
                return args.getInt(2) >= 0 && args.getInt(3) >= 0 ? API.RESULT_OK : API.RESULT_INVALID_REQUEST;
            case "start_tracking":
            case "clear_search_results":
                return API.RESULT_OK;
            case "show_on_map":
            case "zoom_to_place":
                return point(args.getJSONObject(0)) != null ? API.RESULT_OK : API.RESULT_INVALID_REQUEST;
            case "show_active_route":
                return route.isEmpty() ? API.RESULT_NO_ACTIVE_ROUTE : API.RESULT_OK;

            // ---- guidance sound
            case "repeat_guidance":
            case "mute_current_guidance":
                return navigating ? API.RESULT_OK : API.RESULT_NO_ACTIVE_ROUTE;

            // ---- position and addresses
            case "get_gps_position":
                res.put("gps_connected", true).put("gps_valid", true)
                        .put("gps_position", new JSONObject().put("x", posLon).put("y", posLat));
                return API.RESULT_OK;
            case "current_address":
                res.put("address", nearest(posLon, posLat));
                return API.RESULT_OK;
            case "address_at":
                res.put("address", nearest(args.getDouble(0), args.getDouble(1)));
                return API.RESULT_OK;

            // ---- planning a route
            case "try_navigate_to": {
                JSONObject p = point(args.getJSONObject(0));
                if (p == null) return API.RESULT_INVALID_REQUEST;
                res.put("address", p);
                return API.RESULT_OK;
            }
            case "navigate_to":
            case "start_route": {
                if (args.length() == 0) {
                    if (route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                } else {
                    JSONObject p = point(args.getJSONObject(0));
                    if (p == null) return API.RESULT_INVALID_REQUEST;
                    setRoute(listOf(position(), p));
                }
                navigating = true;
                res.put("address", last());
                return API.RESULT_OK;
            }
            case "add_destination": {
                JSONObject p = point(args.getJSONObject(0));
                if (p == null) return API.RESULT_INVALID_REQUEST;
                List<JSONObject> r = route.isEmpty() ? listOf(position()) : new ArrayList<>(route);
                r.add(p);
                setRoute(r);
                navigating = true;
                res.put("address", p);
                return API.RESULT_OK;
            }
            case "replace_destination":
            case "add_waypoint": {
                JSONObject p = point(args.getJSONObject(0));
                if (p == null) return API.RESULT_INVALID_REQUEST;
                if (route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                List<JSONObject> r = new ArrayList<>(route);
                if (action.equals("replace_destination"))
                    r.set(r.size() - 1, p);
                else if (args.optBoolean(1, true))
                    r.add(r.size() - 1, p);
                else
                    r.add(p);
                setRoute(r);
                res.put("address", p);
                return API.RESULT_OK;
            }
            case "set_route": {
                List<JSONObject> r = points(args.getJSONArray(0));
                if (r == null) return API.RESULT_INVALID_REQUEST;
                setRoute(r);
                res.put("route", routeJson(0, "", "", route));
                return API.RESULT_OK;
            }
            case "clear_route":
                navigating = false;
                setRoute(new ArrayList<>());
                return API.RESULT_OK;
            case "start_demo":
                if (args.getBoolean(0) && route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                navigating = args.getBoolean(0);
                return API.RESULT_OK;

            // ---- following the navigation
            case "navigation_active":
                res.put("navigation_active", navigating);
                return API.RESULT_OK;
            case "start_navigation":
                if (route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                navigating = true;
                return API.RESULT_OK;
            case "end_navigation":
                navigating = false;
                return API.RESULT_OK;
            case "get_next_destination":
            case "get_final_destination":
                if (route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                res.put("destination", action.equals("get_next_destination") ? route.get(1) : last());
                return API.RESULT_OK;
            case "get_active_route":
                if (route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                res.put("route", routeJson(0, "", "", route)).put("places", new JSONArray(route));
                return API.RESULT_OK;
            case "get_dtg":
            case "get_ttg":
            case "get_whole_dtg":
            case "get_whole_ttg": {
                if (route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                double meters = action.contains("whole") ? metersTo(route.size() - 1) : metersTo(1);
                res.put(action.substring(4), (int) Math.round(action.endsWith("dtg") ? meters : meters / SPEED_MPS));
                return API.RESULT_OK;
            }

            // ---- maneuver advice
            case "get_advice_list": {
                if (route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                JSONArray list = new JSONArray();
                for (int i = 1; i < route.size() && list.length() < args.getInt(0); i++)
                    list.put(advice(i));
                res.put("advices", list);
                return API.RESULT_OK;
            }
            case "get_current_advice": {
                if (!navigating || route.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                JSONObject advice = advice(1);
                if (route.size() > 2) advice.put("next", advice(2));
                res.put("advice", advice);
                return API.RESULT_OK;
            }

            // ---- search
            case "search": {
                String country = args.optString(1, null);
                if (country != null && !knownCountry(country)) return API.RESULT_INVALID_SEARCH_COUNTRY;
                String query = args.getString(0).toLowerCase(Locale.ROOT);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject p : places)
                    if ((country == null || inCountry(p, country)) && (p.optString("name") + " "
                            + p.optString("street") + " " + p.optString("city") + " " + p.optString("POI"))
                            .toLowerCase(Locale.ROOT).contains(query))
                        found.add(p);
                return found(res, found, args.optInt(2, 10), args.optBoolean(3));
            }
            case "token_search": {
                JSONObject tokens = args.getJSONObject(0);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject p : places) {
                    boolean all = true;
                    for (String key : keys(tokens))
                        all &= p.optString(key).toLowerCase(Locale.ROOT)
                                .contains(tokens.getString(key).toLowerCase(Locale.ROOT));
                    if (all) found.add(p);
                }
                return found(res, found, args.getInt(1), args.getBoolean(2));
            }
            case "exact_search": {
                String[] fields = {"city", "street", "house_no", "country"};
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject p : places) {
                    boolean all = true;
                    for (int i = 0; i < fields.length; i++) {
                        String want = args.isNull(i) ? "" : args.getString(i);
                        all &= want.isEmpty() || want.equalsIgnoreCase(p.optString(fields[i]))
                                || (i == 3 && inCountry(p, want));
                    }
                    if (all) found.add(p);
                }
                return found(res, found, 10, args.getBoolean(4));
            }
            case "find_closest_poi": {
                JSONObject from = args.isNull(0) ? position() : point(args.getJSONObject(0));
                if (from == null) return API.RESULT_INVALID_REQUEST;
                List<Integer> types = new ArrayList<>();
                for (int a = 1; a <= 2; a++)
                    for (int i = 0; i < args.getJSONArray(a).length(); i++)
                        types.add(args.getJSONArray(a).getInt(i));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject p : places)
                    if (p.optInt("poi_type") > 0 && (types.isEmpty() || types.contains(p.optInt("poi_type"))))
                        found.add(new JSONObject(p.toString()).put("distance", (int) Math.round(meters(from, p))));
                found.sort((a, b) -> Integer.compare(a.optInt("distance"), b.optInt("distance")));
                return found(res, found, args.getInt(3), args.optBoolean(4));
            }

            // ---- saved places
            case "get_places": {
                JSONArray list = new JSONArray();
                for (JSONObject p : places)
                    if ((p.optInt("attributes") & args.getInt(0)) != 0)
                        list.put(p);
                res.put("places", list);
                return API.RESULT_OK;
            }
            case "set_as_favorite":
                return markPlace(args.getJSONObject(0), API.SAVED_DEST_FAVORITE, args.getBoolean(1));
            case "set_home_or_work":
                return markPlace(args.getJSONObject(0), args.getInt(1) == 0 ? API.HOME : API.WORK, args.getBoolean(2));

            // ---- versions
            case "get_version":
                res.put("version", 2612);
                return API.RESULT_OK;
            case "get_version_ex":
                res.put("app_version", "26.12").put("map_version", "2026.12")
                        .put("build_number", "4660").put("serial", "STANDIN-0001");
                return API.RESULT_OK;

            // ---- voices and languages
            case "get_installed_voices": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < voices.length(); i++) {
                    JSONObject v = new JSONObject(voices.getJSONObject(i).toString());
                    list.put(v.put("selected", v.getString("id").equals(voice)));
                }
                res.put("voices", list);
                return API.RESULT_OK;
            }
            case "set_voice":
                for (int i = 0; i < voices.length(); i++) {
                    JSONObject v = voices.getJSONObject(i);
                    if (v.getString("name").equals(args.getString(0)) || v.getString("id").equals(args.getString(0))) {
                        voice = v.getString("id");
                        return API.RESULT_OK;
                    }
                }
                return API.RESULT_VOICE_NOT_AVAILABLE;
            case "get_installed_languages":
                res.put("languages", languages);
                return API.RESULT_OK;
            case "set_language":
            case "set_to_device_language": {
                String wanted = action.equals("set_language") ? args.getString(0) : Locale.getDefault().getLanguage();
                for (int i = 0; i < languages.length(); i++) {
                    if (languages.getString(i).equals(wanted)) {
                        language = wanted;
                        res.put("out", language);
                        return API.RESULT_OK;
                    }
                }
                return API.RESULT_LANGUAGE_NOT_AVAILABLE;
            }

            // ---- settings
            case "set_distance_metric":
            case "set_distance_imperial":
                return setting(EasyAPI.IMPERIAL_DISTANCE_UNITS, action.endsWith("imperial"));
            case "enable_ui_sounds":
                return setting("ui_sounds", args.getBoolean(0));
            case "set_audio_alerts": {
                String[] sources = {null, "speed", "safety_camera", "petrol_stations"};
                int src = args.getInt(0), kind = args.getInt(1);
                if (src < API.ALERT_SPEED_LIMIT || src > API.ALERT_PETROL_STATIONS
                        || kind < API.ALERT_OFF || kind > API.ALERT_CHIME) return API.RESULT_INVALID_REQUEST;
                settings.getJSONObject("audio_alert").put(sources[src], kind);
                return API.RESULT_OK;
            }
            case "show_traffic": {
                JSONObject shown = settings.getJSONObject("show_traffic");
                int kind = args.getInt(0);
                if ((kind & API.SHOW_TRAFFIC_FLOW) != 0) shown.put("flow", args.getBoolean(1));
                if ((kind & API.SHOW_TRAFFIC_EVENTS) != 0) shown.put("events", args.getBoolean(1));
                return (kind & API.SHOW_TRAFFIC_ALL) != 0 ? API.RESULT_OK : API.RESULT_INVALID_REQUEST;
            }
            case "set_display_mode":
            case "set_external_display_mode": {
                int mode = args.getInt(0);
                if (mode < API.DISPLAY_MODE_AUTOMATIC || mode > API.DISPLAY_MODE_NIGHT) return API.RESULT_INVALID_REQUEST;
                settings.put(action.substring(4), mode);
                return API.RESULT_OK;
            }
            case "set_route_settings":
                routeType = args.getInt(0);
                avoidMask = args.getInt(1);
                return API.RESULT_OK;
            case "get_route_settings":
                res.put("route_type", routeType).put("avoid_mask", avoidMask);
                return API.RESULT_OK;
            case "get_setting":
                if (!settings.has(args.getString(0))) return API.RESULT_NOT_FOUND;
                res.put("value", settings.get(args.getString(0)));
                return API.RESULT_OK;
            case "traffic_status": {
                boolean on = settings.getBoolean(EasyAPI.TRAFFIC);
                res.put("installed", true).put("enabled", on).put("internet_available", true)
                        .put("traffic_state", on ? 2 : 0).put("delay_seconds", 0).put("road_blocked", false);
                return API.RESULT_OK;
            }

            // ---- account: nothing was bought here, and no code is ever taken
            case "restore_purchases":
                return API.RESULT_NOT_FOUND;
            case "register_voucher":
                return API.RESULT_FAIL;
            case "reset_to_defaults":
                resetSettings();
                return API.RESULT_OK;

            // ---- notifications
            case "request_notifications":
            case "remove_notifications": {
                String id = args.getString(1);
                int mask = masks.getOrDefault(id, 0);
                mask = action.startsWith("request") ? mask | args.getInt(0) : mask & ~args.getInt(0);
                masks.put(id, mask);
                if (action.startsWith("request")) clients.put(id, client);
                res.put("mask", mask).put("navigation_active", navigating);
                return API.RESULT_OK;
            }

            // ---- geo fences
            case "add_geo_fence":
                if (args.optJSONArray(1) == null || args.getJSONArray(1).length() < 3) return API.RESULT_INVALID_REQUEST;
                geoFences.put(args.getString(0), new JSONObject().put("area", args.getJSONArray(1))
                        .put("style", args.getInt(2)).put("shown", false));
                return API.RESULT_OK;
            case "show_geo_fence":
                if (!geoFences.containsKey(args.getString(0))) return API.RESULT_NOT_FOUND;
                geoFences.get(args.getString(0)).put("shown", args.getBoolean(1));
                return API.RESULT_OK;
            case "remove_geo_fence":
                return geoFences.remove(args.getString(0)) != null ? API.RESULT_OK : API.RESULT_NOT_FOUND;
            case "list_geo_fences":
                res.put("out", new JSONArray(geoFences.keySet()));
                return API.RESULT_OK;

            // ---- saved routes
            case "save_route":
            case "save_current_route": {
                boolean current = action.equals("save_current_route");
                List<JSONObject> r = current ? route : points(args.getJSONArray(0));
                if (r == null) return API.RESULT_INVALID_REQUEST;
                if (r.isEmpty()) return API.RESULT_NO_ACTIVE_ROUTE;
                int id = ++lastId;
                String name = args.optString(current ? 1 : 2, "Route " + id);
                JSONObject saved = routeJson(id, name, args.optString(current ? 0 : 1), r);
                savedRoutes.put(id, saved);
                favoritesChanged("route", saved, false);
                res.put("route", saved);
                return API.RESULT_OK;
            }
            case "load_route": {
                JSONObject saved = savedRoutes.get(args.getInt(0));
                if (saved == null) return API.RESULT_NOT_FOUND;
                setRoute(points(saved.getJSONArray("points")));
                res.put("route", saved);
                return API.RESULT_OK;
            }
            case "remove_route": {
                JSONObject saved = savedRoutes.remove(args.getInt(0));
                if (saved == null) return API.RESULT_NOT_FOUND;
                favoritesChanged("route", saved, true);
                res.put("route", saved);
                return API.RESULT_OK;
            }
            case "get_saved_routes":
                res.put("routes", new JSONArray(savedRoutes.values()));
                return API.RESULT_OK;

            // ---- alternative routes
            case "calc_alternatives": {
                JSONObject dest = point(args.getJSONObject(0));
                if (dest == null) return API.RESULT_INVALID_REQUEST;
                List<JSONObject> base = args.getBoolean(1) || route.isEmpty()
                        ? listOf(position()) : new ArrayList<>(route.subList(0, route.size() - 1));
                JSONArray routes = new JSONArray();
                List<JSONObject> direct = new ArrayList<>(base);
                direct.add(dest);
                routes.put(routeJson(0, "direct", "", direct));
                JSONObject via = detourVia(base.get(base.size() - 1), dest);
                if (via != null) {
                    List<JSONObject> detour = new ArrayList<>(base);
                    detour.add(via);
                    detour.add(dest);
                    routes.put(routeJson(0, "via " + via.optString("name"), "", detour));
                }
                int id = ++lastId;
                candidates.put(id, routes);
                res.put("id", id).put("routes", routes);
                return API.RESULT_OK;
            }
            case "show_alternative":
            case "select_alternative": {
                JSONArray routes = candidates.get(args.getInt(0));
                if (routes == null) return API.RESULT_NOT_FOUND;
                JSONObject chosen = routes.optJSONObject(args.getInt(1));
                if (chosen == null) return API.RESULT_INVALID_REQUEST;
                if (action.equals("select_alternative")) {
                    setRoute(points(chosen.getJSONArray("points")));
                    res.put("route", chosen);
                }
                return API.RESULT_OK;
            }
            case "cancel_alternatives":
                return candidates.remove(args.getInt(0)) != null ? API.RESULT_OK : API.RESULT_NOT_FOUND;
        }
        return API.RESULT_NOT_IMPLEMENTED;
    }

    // ---- helpers of the handler

    private int setting(String key, boolean on) throws JSONException {
        settings.put(key, on);
        return API.RESULT_OK;
    }

    private int found(JSONObject res, List<JSONObject> found, int max, boolean show) throws JSONException {
        res.put("places", new JSONArray(found.subList(0, Math.min(max, found.size()))));
        if (show) windows++;
        return API.RESULT_OK;
    }

    private int markPlace(JSONObject sent, int bit, boolean on) throws JSONException {
        JSONObject p = point(sent);
        if (p == null) return API.RESULT_INVALID_REQUEST;
        if (!places.contains(p)) {
            if (!on) return API.RESULT_NOT_FOUND;
            places.add(p);
        }
        if (on && bit != API.SAVED_DEST_FAVORITE) {
            for (JSONObject other : places) {
                if (other != p && (other.optInt("attributes") & bit) != 0) {
                    other.put("attributes", other.optInt("attributes") & ~bit);
                    favoritesChanged("place", other, false);
                }
            }
        }
        p.put("attributes", on ? p.optInt("attributes") | bit : p.optInt("attributes") & ~bit);
        favoritesChanged("place", p, !on && (p.optInt("attributes") & API.SAVED_DEST_ALL) == 0);
        return API.RESULT_OK;
    }

    private void favoritesChanged(String kind, JSONObject what, boolean removed) throws JSONException {
        notifyClients(API.NOTIFY_FAVORITES,
                new JSONArray().put(new JSONObject().put(kind, what).put("removed", removed)).toString());
    }

    private void setRoute(List<JSONObject> r) throws JSONException {
        route = r;
        notifyClients(API.NOTIFY_ROUTING, routeJson(0, "", "", r).toString());
    }

    private static JSONObject routeJson(int id, String name, String metadata, List<JSONObject> points) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("metadata", metadata)
                .put("points", new JSONArray(points));
    }

    /** A route's points as sent: only the first may be null, and stands for where the app is. */
    private List<JSONObject> points(JSONArray sent) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject p = sent.isNull(i) && i == 0 ? position() : point(sent.getJSONObject(i));
            if (p == null) return null;
            r.add(p);
        }
        return r.size() < 2 ? null : r;
    }

    /**
     * A sent point as the app knows it: the known place that stands there, else the point with its
     * degrees; null when it has no valid position.
     */
    private JSONObject point(JSONObject sent) throws JSONException {
        GeoAddress ga = GeoAddress.fromJSON(sent);
        if (ga == null || !(Math.abs(ga.latitude) <= 90 && Math.abs(ga.longitude) <= 180)) return null;
        JSONObject p = new JSONObject(sent.toString()).put("longitude", ga.longitude).put("latitude", ga.latitude);
        JSONObject known = nearest(ga.longitude, ga.latitude);
        return meters(known, p) <= SAME_PLACE_METERS ? known : p;
    }

    /** Where the app stands, in the street and city of the nearest known place. */
    private JSONObject position() throws JSONException {
        JSONObject near = nearest(posLon, posLat);
        return new JSONObject().put("name", "Current position").put("street", near.optString("street"))
                .put("city", near.optString("city")).put("longitude", posLon).put("latitude", posLat);
    }

    private JSONObject nearest(double lon, double lat) throws JSONException {
        JSONObject at = new JSONObject().put("longitude", lon).put("latitude", lat);
        JSONObject best = places.get(0);
        for (JSONObject p : places)
            if (meters(at, p) < meters(at, best)) best = p;
        return best;
    }

    /** The known place, other than the two ends, through which the way from one to the other is shortest. */
    private JSONObject detourVia(JSONObject from, JSONObject to) {
        JSONObject best = null;
        for (JSONObject p : places)
            if (meters(p, from) > SAME_PLACE_METERS && meters(p, to) > SAME_PLACE_METERS && (best == null
                    || meters(from, p) + meters(p, to) < meters(from, best) + meters(best, to)))
                best = p;
        return best;
    }

    private JSONObject last() {
        return route.get(route.size() - 1);
    }

    /** Meters from where the app is to route point n, along the route's points. */
    private double metersTo(int n) throws JSONException {
        double m = meters(position(), route.get(1));
        for (int i = 1; i < n; i++)
            m += meters(route.get(i), route.get(i + 1));
        return m;
    }

    private static double meters(JSONObject a, JSONObject b) {
        return measure(a, b)[0];
    }

    private static float bearing(JSONObject a, JSONObject b) {
        return measure(a, b)[1];
    }

    /** Meters and initial bearing from a to b. */
    private static float[] measure(JSONObject a, JSONObject b) {
        float[] out = new float[2];
        Location.distanceBetween(lat(a), lon(a), lat(b), lon(b), out);
        return out;
    }

    private static double lon(JSONObject p) {
        return p.optDouble("longitude");
    }

    private static double lat(JSONObject p) {
        return p.optDouble("latitude");
    }

    /**
     * The advice for reaching route point n: a via point or the destination, with three lanes of
     * which the one that the next leg turns into is highlighted.
     */
    private JSONObject advice(int n) throws JSONException {
        JSONObject p = route.get(n);
        boolean dest = n == route.size() - 1;
        int dtg = (int) Math.round(metersTo(n));
        int ttg = (int) Math.round(dtg / SPEED_MPS);
        int wholeDtg = (int) Math.round(metersTo(route.size() - 1));
        float in = bearing(route.get(n - 1), p);
        float turn = dest ? 0 : ((bearing(p, route.get(n + 1)) - in) % 360 + 540) % 360 - 180;
        int lane = turn < -30 ? 0 : turn > 30 ? 2 : 1;
        int[] arrows = {0x10, 0x1, 0x2};
        GeoAddress.Pair<Long> world = GeoAddress.SphereUtils.deg2world(lon(p), lat(p));
        String label = p.optString("name", p.optString("street"));
        boolean imperial = settings.getBoolean(EasyAPI.IMPERIAL_DISTANCE_UNITS);
        return new JSONObject()
                .put("advice_type", dest ? 8 : 72)
                .put("is_destination", dest).put("is_via_point", !dest)
                .put("entry_course", Math.round((in + 360) % 360))
                .put("dtg", dtg).put("ttg", ttg)
                .put("next_street_name", p.optString("street"))
                .put("current_street_name", route.get(n - 1).optString("street"))
                .put("advice_text", (dest ? "Arrive at " : "Pass ") + label)
                .put("lane_info", new JSONArray().put(arrows[0]).put(arrows[1]).put(arrows[2]))
                .put("masked_lane_info", new JSONArray().put((lane << 9) | arrows[lane]))
                .put("pt", new JSONObject().put("x", world.x).put("y", world.y))
                .put("i18", new JSONObject().put("dtg", distance(dtg, imperial)).put("ttg", ttg / 60 + " min")
                        .put("route_dtg", distance(wholeDtg, imperial))
                        .put("route_ttg", Math.round(wholeDtg / SPEED_MPS) / 60 + " min")
                        .put("units", imperial ? API.UNIT_IMPERIAL : API.UNIT_METRIC));
    }

    private static String distance(int meters, boolean imperial) {
        return imperial ? String.format(Locale.US, "%.1f mi", meters / 1609.344)
                : String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    private boolean knownCountry(String country) {
        for (JSONObject p : places)
            if (inCountry(p, country)) return true;
        return false;
    }

    private static boolean inCountry(JSONObject p, String country) {
        return country.equalsIgnoreCase(p.optString("country")) || country.equalsIgnoreCase(p.optString("country_code"));
    }

    private static List<String> keys(JSONObject o) {
        List<String> ret = new ArrayList<>();
        o.keys().forEachRemaining(ret::add);
        return ret;
    }

    private static List<JSONObject> listOf(JSONObject... points) {
        return new ArrayList<>(List.of(points));
    }
}
