package hr.zalritro.arthur.api;

import static java.util.Collections.addAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * One test a job of the library, from a caller's call through EasyAPI, its link and the stand-in
 * navigation app, and back: once through the app's service, once through its URL scheme.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class JobsTest extends StandInCase {
    /**
     * True for the service run and false for the URL scheme run; set once in the constructor.
     */
    private final boolean service;

    @ParameterizedRobolectricTestRunner.Parameters(name = "through the {0}")
    public static List<Object[]> links() {
        // Each array is one run; its only element goes to the constructor and into the test name,
        // as "through the service" or "through the URL scheme".
        return Arrays.asList(new Object[]{"service"}, new Object[]{"URL scheme"});
    }

    public JobsTest(String link) {
        // Only the exact string "service" picks the service; any other parameter runs through the
        // URL scheme.
        service = link.equals("service");
    }

    @Before
    public void connect() {
        if (service) throughService();
        else throughUrlScheme();
    }

    private List<Object> setting(String name) {
        return call(g -> api.getBooleanSetting(name, (s, v) -> addAll(g, s, v)));
    }

    private List<Object> activeRoute() {
        return call(g -> api.getActiveRoute(names(g)));
    }

    private List<Object> planned(List<GeoAddress> points) {
        return call(g -> api.setRoute(points, routeNames(g)));
    }

    /**
     * Returns the status followed by name/language for each voice the app marks selected; more
     * than one selected voice would add more entries.
     */
    private List<Object> selectedVoice() {
        return call(g -> api.getInstalledVoices((s, l) -> {
            g.add(s);
            for (Voice v : l) if (v.selected) g.add(v.name + "/" + v.language);
        }));
    }

    /**
     * read is an EasyAPI getter passed as a method reference; intValue fails the test unless the
     * status is RESULT_OK, then returns the int answered.
     */
    private int intValue(java.util.function.Function<EasyAPI.IntResult, APIAsyncRequest> read) {
        List<Object> got = call(g -> read.apply((s, v) -> addAll(g, s, v)));
        assertEquals(API.RESULT_OK, got.get(0));
        return (Integer) got.get(1);
    }

    /**
     * Distance in meters on the WGS84 ellipsoid, via Location.distanceBetween, against which the
     * navigation figures below are compared.
     */
    private static float meters(GeoAddress a, GeoAddress b) {
        float[] out = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, out);
        return out[0];
    }

    @Test
    public void drivesTheMapAndTheUi() {
        assertEquals(API.RESULT_OK, status(r -> api.showMap(r)));
        // The map leaves the app idle; opening the search menu through callUIAction makes it busy
        // until closeWindow.
        assertEquals(List.of(0, true), call(g -> api.isIdle(false, (s, v) -> addAll(g, s, v))));
        assertEquals(API.RESULT_OK, status(r -> api.callUIAction("action.search_menu", new String[]{"", "x"}, r)));
        assertEquals(List.of(0, false), call(g -> api.isIdle(false, (s, v) -> addAll(g, s, v))));
        assertEquals(API.RESULT_OK, status(r -> api.closeWindow(r)));
        // The second closeWindow finds nothing left open and reports RESULT_FAIL.
        assertEquals(API.RESULT_FAIL, status(r -> api.closeWindow(r)));
        // Nothing has been planned yet in this test, so showActiveRoute has no route to show.
        assertEquals(API.RESULT_NO_ACTIVE_ROUTE, status(r -> api.showActiveRoute(r)));
        assertEquals(API.RESULT_OK, status(r -> api.setMapSafeArea(0, 0, 320, 200, 300, r)));
        assertEquals(API.RESULT_OK, status(r -> api.mapZoom(0, 2.0, r)));
        assertEquals(API.RESULT_NO_SCREEN, status(r -> api.mapZoom(1, 2.0, r)));
        assertEquals(API.RESULT_OK, status(r -> api.mapSmartZoom(0.5, true, r)));
        assertEquals(API.RESULT_OK, status(r -> api.startTracking(true, r)));
        assertEquals(API.RESULT_OK, status(r -> api.showOnMap(square(), r)));
        assertEquals(API.RESULT_OK, status(r -> api.zoomToPlace(square(), r)));
    }

    @Test
    public void guidanceSound() {
        assertEquals(API.RESULT_OK, status(r -> api.setMute(true, r)));
        // MUTE and MUTE_GUIDANCE are separate settings, each read back after its own setter.
        assertEquals(List.of(0, true), setting(EasyAPI.MUTE));
        assertEquals(API.RESULT_OK, status(r -> api.muteGuidance(true, r)));
        assertEquals(List.of(0, true), setting(EasyAPI.MUTE_GUIDANCE));
        // repeatGuidance needs a route and fails until navigateTo with true has started one.
        assertEquals(API.RESULT_NO_ACTIVE_ROUTE, status(r -> api.repeatGuidance(r)));
        settle(api.navigateTo(square(), true, null));
        assertEquals(API.RESULT_OK, status(r -> api.repeatGuidance(r)));
        assertEquals(API.RESULT_OK, status(r -> api.muteCurrentGuidance(r)));
    }

    @Test
    public void positionAndAddresses() {
        assertEquals(List.of(0, "Parking Tuskanac"), call(g -> api.getCurrentAddress((s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, "Marienplatz"),
                call(g -> api.getAddressAtLonLat(11.57f, 48.14f, (s, a) -> addAll(g, s, a.name))));
        // The GPS answer carries connected and valid flags, then longitude 15.9665 and latitude
        // 45.81, the point followsTheNavigation measures from.
        assertEquals(List.of(0, true, true, 15.9665, 45.81),
                call(g -> api.getGpsPosition((s, connected, valid, x, y) -> addAll(g, s, connected, valid, x, y))));
    }

    @Test
    public void plansARoute() {
        // With false, navigateTo answers with the place but leaves no active route; with true, the
        // route runs from the current position to it.
        assertEquals(List.of(0, "Zagreb Main Station"),
                call(g -> api.navigateTo(station(), false, (s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(API.RESULT_NO_ACTIVE_ROUTE), activeRoute());
        assertEquals(List.of(0, "Zagreb Main Station"),
                call(g -> api.navigateTo(station(), true, (s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, "Current position", "Zagreb Main Station"), activeRoute());
        // Worked trace: startRoute makes Current position, Square; addDestination appends Petrol;
        // replaceDestination swaps Petrol for Munich; addWaypoint puts Station before the final
        // destination, giving Current position, Square, Station, Munich.
        assertEquals(List.of(0, "Ban Jelacic Square"), call(g -> api.startRoute(square(), (s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, "Petrol Savska"), call(g -> api.addDestination(petrol(), (s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, "Current position", "Ban Jelacic Square", "Petrol Savska"), activeRoute());
        assertEquals(List.of(0, "Marienplatz"), call(g -> api.replaceDestination(munich(), (s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, "Zagreb Main Station"),
                call(g -> api.addWaypoint(station(), true, (s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, "Current position", "Ban Jelacic Square", "Zagreb Main Station", "Marienplatz"), activeRoute());
        // A null first point stands for the current position, and the new plan replaces the
        // previous route.
        assertEquals(List.of(0, "Current position", "Zagreb Main Station", "Ban Jelacic Square"),
                planned(Arrays.asList(null, station(), square())));
        assertEquals(API.RESULT_OK, status(r -> api.startDemo(true, r)));
        assertEquals(API.RESULT_OK, status(r -> api.clearRoute(r)));
        assertEquals(List.of(API.RESULT_NO_ACTIVE_ROUTE), activeRoute());
        // After clearRoute the demo has no route to run.
        assertEquals(API.RESULT_NO_ACTIVE_ROUTE, status(r -> api.startDemo(true, r)));
    }

    @Test
    public void followsTheNavigation() {
        planned(Arrays.asList(null, station(), square()));
        List<Object> idle = new ArrayList<>();
        // The request is held, and settled only after checking that issuing it started no
        // activity.
        APIAsyncRequest query = api.isNavigationActive((s, v) -> addAll(idle, s, v));
        assertNull("a status query brought the app forward", shadowOf(app).peekNextStartedActivity());
        settle(query);
        assertEquals(List.of(0, false), idle);
        assertEquals(API.RESULT_OK, status(r -> api.startNavigation(r)));
        assertEquals(List.of(0, true), call(g -> api.isNavigationActive((s, v) -> addAll(g, s, v))));
        assertEquals(List.of(0, "Zagreb Main Station"), call(g -> api.getNextDestination((s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, "Ban Jelacic Square"), call(g -> api.getFinalDestination((s, a) -> addAll(g, s, a.name))));
        assertEquals(List.of(0, 3), call(g -> api.getActiveRoute((EasyAPI.RouteResult) (s, r) -> addAll(g, s, r.points.size()))));
        assertEquals(List.of(0, "Current position", "Zagreb Main Station", "Ban Jelacic Square"), activeRoute());

        GeoAddress here = GeoAddress.fromLonLat(15.9665, 45.81);
        // dtg runs to the next destination, the station; wholeDtg adds the leg from station to
        // square. Both are checked within 1 meter of distanceBetween.
        int dtg = intValue(api::getDtg), wholeDtg = intValue(api::getWholeDtg);
        assertEquals(meters(here, station()), dtg, 1);
        assertEquals(meters(here, station()) + meters(station(), square()), wholeDtg, 1);
        // The times imply 50 km/h, 50/3.6 ≈ 13.9 m/s, so 1000 m of dtg means about 72 s of ttg,
        // within 1 s.
        assertEquals(dtg / (50 / 3.6), intValue(api::getTtg), 1);
        assertEquals(wholeDtg / (50 / 3.6), intValue(api::getWholeTtg), 1);

        assertEquals(API.RESULT_OK, status(r -> api.endNavigation(r)));
        assertEquals(List.of(0, false), call(g -> api.isNavigationActive((s, v) -> addAll(g, s, v))));
    }

    @Test
    public void givesManeuverAdvice() {
        // Station and square are via points before the final destination, the petrol station.
        planned(Arrays.asList(null, station(), square(), petrol()));
        assertEquals(API.RESULT_OK, status(r -> api.startNavigation(r)));

        List<Advice> list = new ArrayList<>();
        // Asking for 2 advices returns exactly two: the first at the station via point, with the
        // meters to each growing along the route.
        settle(api.getAdviceList(2, (s, l) -> list.addAll(l)));
        assertEquals(2, list.size());
        assertTrue(list.get(0).isViaPoint);
        assertEquals("Trg kralja Tomislava", list.get(0).nextStreet);
        assertTrue(list.get(1).metersToAdvice > list.get(0).metersToAdvice);

        Advice[] current = new Advice[1];
        // The listener stores the advice in an array element, because a lambda cannot assign a
        // local variable.
        settle(api.getCurrentAdvice((s, a) -> current[0] = a));
        Advice advice = current[0];
        assertEquals("Pass Zagreb Main Station", advice.adviceText);
        // the way turns left at the station: the left one of three lanes is to be driven
        assertEquals(List.of(Enums.Lane.__RIGHT, Enums.Lane.__STRAIGHT, Enums.Lane.LEFT), advice.laneInfo);
        assertEquals(15.9780, advice.longitude, 1e-5);
        assertEquals(45.8044, advice.latitude, 1e-5);
        assertEquals("1.1 km", advice.i18.distanceToAdvice);
        // next links each advice to the following one, further along the route.
        assertEquals("Pass Ban Jelacic Square", advice.next.adviceText);
        assertTrue(advice.next.metersToAdvice > advice.metersToAdvice);
    }

    @Test
    public void searches() {
        // The count caps the results: 5 lets both matches through, while 1 keeps only the first.
        // An unknown country code fails the whole search. A null country with a count of 0 still
        // finds Marienplatz.
        assertEquals(List.of(0, "Zagreb Main Station", "Petrol Savska"), call(g -> api.search("station", "HR", 5, false, names(g))));
        assertEquals(List.of(0, "Zagreb Main Station"), call(g -> api.search("station", "HR", 1, true, names(g))));
        assertEquals(List.of(API.RESULT_INVALID_SEARCH_COUNTRY), call(g -> api.search("station", "XX", 5, false, names(g))));
        assertEquals(List.of(0, "Marienplatz"), call(g -> api.search("marienplatz", null, 0, false, names(g))));
        assertEquals(List.of(0, "Marienplatz"), call(g -> api.tokenSearch("{\"city\": \"munich\"}", 5, false, names(g))));
        assertEquals(List.of(0, "Ilica 242"), call(g -> api.exactSearch("Zagreb", "Ilica", "242", "HR", false, names(g))));
        // With a null position the search still answers; the second call gives a position and
        // returns up to 2 places.
        assertEquals(List.of(0, "Petrol Savska"),
                call(g -> api.findClosestPoi(null, new int[]{0x1D}, new int[0], 3, false, names(g))));
        assertEquals(List.of(0, "Ban Jelacic Square", "Parking Tuskanac"),
                call(g -> api.findClosestPoi(square(), new int[]{0x11}, new int[]{0x1F}, 2, false, names(g))));
        assertEquals(API.RESULT_OK, status(r -> api.showSearchResultsPage("{\"query\": \"station\"}", r)));
        assertEquals(API.RESULT_OK, status(r -> api.clearSearchResults(r)));
    }

    @Test
    public void keepsSavedPlaces() {
        assertEquals(List.of(0, "Ilica 242"), call(g -> api.getPlaces(Enums.SavedPlaceType.home, names(g))));
        // The station joins the favorite already saved; clearing it later leaves that one in
        // place.
        assertEquals(API.RESULT_OK, status(r -> api.setAsFavorite(station(), true, r)));
        assertEquals(List.of(0, "Zagreb Main Station", "Restaurant Dubravkin Put"),
                call(g -> api.getPlaces(Enums.SavedPlaceType.favorites, names(g))));
        // Setting the square as home replaces Ilica 242, and one place may be home and work at
        // once while not a favorite.
        assertEquals(API.RESULT_OK, status(r -> api.setAsHome(square(), true, r)));
        assertEquals(API.RESULT_OK, status(r -> api.setAsWork(square(), true, r)));
        assertEquals(List.of(0, "Ban Jelacic Square"), call(g -> api.getPlaces(Enums.SavedPlaceType.home, names(g))));
        assertEquals(List.of(0, "Ban Jelacic Square"), call(g -> api.getPlaces(Enums.SavedPlaceType.work, names(g))));
        assertEquals(List.of(0, true, true, false), call(g -> api.getPlaces(Enums.SavedPlaceType.home,
                (s, l) -> addAll(g, s, l.get(0).isHome(), l.get(0).isWork(), l.get(0).isFavorite()))));
        assertEquals(API.RESULT_OK, status(r -> api.setAsFavorite(station(), false, r)));
        assertEquals(List.of(0, "Restaurant Dubravkin Put"), call(g -> api.getPlaces(Enums.SavedPlaceType.favorites, names(g))));
    }

    @Test
    public void tellsVersions() {
        // formatAppVersion(true) shows the build number in hex and false in decimal: 0x1234 is
        // 4660.
        assertEquals(List.of(0, 2612), call(g -> api.getVersion((s, v) -> addAll(g, s, v))));
        assertEquals(List.of(0, "26.12 (1234)", "26.12 (4660)", "2026.12"), call(g -> api.getVersionEx((s, v) ->
                addAll(g, s, v.formatAppVersion(true), v.formatAppVersion(false), v.mapVersion))));
    }

    @Test
    public void changesVoicesAndLanguages() {
        assertEquals(List.of(0, "Emma/en"), selectedVoice());
        // Selecting by name moves the selection, and the failed "Nobody" leaves Ana selected.
        assertEquals(API.RESULT_OK, status(r -> api.setVoice("Ana", r)));
        assertEquals(API.RESULT_VOICE_NOT_AVAILABLE, status(r -> api.setVoice("Nobody", r)));
        assertEquals(List.of(0, "Ana/hr"), selectedVoice());
        assertEquals(List.of(0, List.of("en", "de", "hr")),
                call(g -> api.getInstalledLanguages((s, l) -> addAll(g, s, Arrays.asList(l)))));
        // Only installed languages can be set; setToDeviceLanguage answers with the language it
        // took.
        assertEquals(API.RESULT_OK, status(r -> api.setLanguage("de", r)));
        assertEquals(API.RESULT_LANGUAGE_NOT_AVAILABLE, status(r -> api.setLanguage("fr", r)));
        assertEquals(List.of(0, "en"), call(g -> api.setToDeviceLanguage((s, v) -> addAll(g, s, v))));
    }

    @Test
    public void changesSettings() {
        assertEquals(API.RESULT_OK, status(r -> api.enableSpeedAlerts(false, r)));
        assertEquals(API.RESULT_OK, status(r -> api.enableSafetyCameraAlert(false, r)));
        assertEquals(API.RESULT_OK, status(r -> api.enablePoiAlongRoute(true, r)));
        assertEquals(API.RESULT_OK, status(r -> api.enableTraffic(false, r)));
        assertEquals(API.RESULT_OK, status(r -> api.enableAutomaticAvoid(true, r)));
        assertEquals(API.RESULT_OK, status(r -> api.enableSignposts(false, r)));
        assertEquals(API.RESULT_OK, status(r -> api.enableJunctionViews(false, r)));
        assertEquals(API.RESULT_OK, status(r -> api.enableUiSounds(false, r)));
        assertEquals(API.RESULT_OK, status(r -> api.setTimeAMPM(true, r)));
        // setUnits(false) reads back as IMPERIAL_DISTANCE_UNITS true: the flag passed is the
        // opposite of the imperial setting.
        assertEquals(API.RESULT_OK, status(r -> api.setUnits(false, r)));
        assertEquals(List.of(0, false), setting(EasyAPI.SPEED_ALERT));
        assertEquals(List.of(0, false), setting(EasyAPI.SAFETY_CAMERA_ALERT));
        assertEquals(List.of(0, true), setting(EasyAPI.POI_ALONG_ROUTE));
        assertEquals(List.of(0, false), setting(EasyAPI.TRAFFIC));
        assertEquals(List.of(0, true), setting(EasyAPI.AUTOMATIC_AVOID));
        assertEquals(List.of(0, false), setting(EasyAPI.SHOW_SIGNPOSTS));
        assertEquals(List.of(0, false), setting(EasyAPI.SHOW_JUNCTION_VIEWS));
        assertEquals(List.of(0, true), setting(EasyAPI.TIME_AM_PM));
        assertEquals(List.of(0, true), setting(EasyAPI.IMPERIAL_DISTANCE_UNITS));

        assertEquals(API.RESULT_OK, status(r -> api.setAudioAlerts(API.ALERT_PETROL_STATIONS, API.ALERT_TTS, r)));
        // An alert mode outside the known constants, here 7, is rejected with
        // RESULT_INVALID_REQUEST.
        assertEquals(API.RESULT_INVALID_REQUEST, status(r -> api.setAudioAlerts(API.ALERT_PETROL_STATIONS, 7, r)));
        // Against the 1, 2, 0 read in readsSettingsAndTraffic, only the last value differs after
        // the petrol station alert was set.
        assertEquals(List.of(0, 1, 2, 1), call(g -> api.getAudioAlertSettings((s, a, b, c) -> addAll(g, s, a, b, c))));
        assertEquals(API.RESULT_OK, status(r -> api.showTraffic(API.SHOW_TRAFFIC_FLOW, false, r)));
        assertEquals(List.of(0, false, true), call(g -> api.showTrafficSettings((s, a, b) -> addAll(g, s, a, b))));
        assertEquals(API.RESULT_OK, status(r -> api.setDisplayMode(API.DISPLAY_MODE_NIGHT, r)));
        assertEquals(API.RESULT_OK, status(r -> api.setExternalDisplayMode(API.DISPLAY_MODE_DAY, r)));
        // The normal and external display modes are kept apart: night reads back as 2 and the
        // external day mode as 1.
        assertEquals(List.of(0, 2), call(g -> api.getDisplayMode(false, (s, v) -> addAll(g, s, v))));
        assertEquals(List.of(0, 1), call(g -> api.getDisplayMode(true, (s, v) -> addAll(g, s, v))));
        // setRouteSettings takes the value fields of the route type and of the ORed avoid bits.
        assertEquals(API.RESULT_OK, status(r -> api.setRouteSettings(Enums.ERouteType.shortest.value,
                Enums.EAvoidMask.avoid_ferries.value | Enums.EAvoidMask.avoid_toll_roads.value, r)));
        assertEquals(List.of(0, 4, 6), call(g -> api.getRouteSettings((s, a, b) -> addAll(g, s, a, b))));
    }

    @Test
    public void readsSettingsAndTraffic() {
        assertEquals(List.of(0, true), setting(EasyAPI.TRAFFIC_SIGNS));
        assertEquals(List.of(0, 1, 2, 0), call(g -> api.getAudioAlertSettings((s, a, b, c) -> addAll(g, s, a, b, c))));
        assertEquals(List.of(0, true, true), call(g -> api.showTrafficSettings((s, a, b) -> addAll(g, s, a, b))));
        assertEquals(List.of(0, 0), call(g -> api.getDisplayMode(false, (s, v) -> addAll(g, s, v))));
        assertEquals(List.of(0, 1, 0), call(g -> api.getRouteSettings((s, a, b) -> addAll(g, s, a, b))));
        assertEquals(List.of(0, true, true, TrafficStatus.TRAFFIC_OK), call(g -> api.trafficStatus((s, t) ->
                addAll(g, s, t.installed, t.enabled, t.traffic_state))));
        assertEquals(API.RESULT_OK, status(r -> api.enableTraffic(false, r)));
        // With traffic disabled, trafficStatus still answers OK but its state turns to UNKNOWN.
        assertEquals(List.of(0, false, TrafficStatus.UNKNOWN), call(g -> api.trafficStatus((s, t) ->
                addAll(g, s, t.enabled, t.traffic_state))));
    }

    @Test
    public void accountCallsFindNothingBoughtAndTakeNoCode() {
        assertEquals(API.RESULT_NOT_FOUND, status(r -> api.restorePurchases(r)));
        assertEquals(API.RESULT_FAIL, status(r -> api.registerActivationCode("ABCD-1234", r)));
        assertEquals(API.RESULT_OK, status(r -> api.enableSpeedAlerts(false, r)));
        assertEquals(API.RESULT_OK, status(r -> api.resetToDefaults(r)));
        assertEquals(List.of(0, true), setting(EasyAPI.SPEED_ALERT));
    }

    @Test
    public void deliversNotifications() {
        List<String> got = new ArrayList<>();
        INotificationListener3 listener = new APINotificationsTest.Third(got);
        // The client-name form answers a boolean, false here; the listener records one line of
        // text per notification it receives.
        assertEquals(List.of(0, false), call(g -> api.requestNotifications("jobs", API.NOTIFY_ALL, listener, (s, v) -> addAll(g, s, v))));

        // Planning, marking a favorite and saving a route raise their own notifications, ahead of
        // the ones pushed directly by nav.notifyClients.
        planned(Arrays.asList(null, station()));
        assertEquals(API.RESULT_OK, status(r -> api.setAsFavorite(square(), true, r)));
        settle(api.saveRoute(Arrays.asList(null, square()), "mine", "", (s, r) -> { }));
        nav.notifyClients(API.NOTIFY_ADVICES, "{\"advice_text\": \"Turn left\"}");
        nav.notifyClients(API.NOTIFY_SPEED_LIMITS, "{\"speed_limit\": 50}");
        nav.notifyClients(API.NOTIFY_SPEED_CAMERAS, "{\"camera_limit\": 60, \"camera_distance\": 300}");
        nav.notifyClients(API.NOTIFY_POSITION_DATA, "{\"pt\": {\"x\": 0, \"y\": 0}, \"speed\": 40}");
        nav.notifyClients(API.NOTIFY_SPEED_VIOLATIONS, "{\"speed_limit\": 3, \"speed\": 20}");
        nav.notifyClients(API.NOTIFY_GEO_FENCES, "{\"name\": \"home\", \"event\": 1, \"position\": {\"speed\": 40}}");
        // A settled getVersion round trip sits between the pushes and the check of got, as after
        // each later push.
        settle(api.getVersion((s, v) -> { }));
        assertEquals(List.of("route 2", "place Ban Jelacic Square false", "saved mine false", "advice Turn left", "limit 50",
                "camera 60/300", "position 40", "violations 3/20", "fence home 1 40"), got);

        // a partial removal keeps the listener; removing the rest, or all, unregisters it
        assertEquals(API.RESULT_OK, status(r -> api.removeNotifications("jobs", API.NOTIFY_ROUTING, listener, r)));
        // After removing only NOTIFY_ROUTING, the speed limit still arrives.
        nav.notifyClients(API.NOTIFY_SPEED_LIMITS, "{\"speed_limit\": 90}");
        settle(api.getVersion((s, v) -> { }));
        assertEquals("limit 90", got.get(got.size() - 1));
        assertEquals(API.RESULT_OK, status(r -> api.removeNotifications("jobs", listener, r)));
        // After the full removal, 130 never reaches got, and its last entry stays limit 90.
        nav.notifyClients(API.NOTIFY_SPEED_LIMITS, "{\"speed_limit\": 130}");
        settle(api.getVersion((s, v) -> { }));
        assertEquals("limit 90", got.get(got.size() - 1));

        // the single-client form registers under the client "default"
        List<String> plain = new ArrayList<>();
        INotificationListener routes = new APINotificationsTest.Plain(plain);
        // "route 3" is the three-point route planned next, and it is the only notification this
        // listener got.
        assertEquals(API.RESULT_OK, status(r -> api.requestNotifications(API.NOTIFY_ROUTING, routes, r)));
        planned(Arrays.asList(null, station(), square()));
        assertEquals(List.of("route 3"), plain);
        // The removal returns true because the listener was still registered, and it leaves none
        // behind for other tests.
        assertTrue(APINotifications.instance().removeNotificationListener(routes));
    }

    @Test
    public void keepsGeoFences() {
        List<Location> area = new ArrayList<>();
        // Three corners make a triangle; each becomes a Location, which needs a provider name.
        for (double[] p : new double[][]{{15.96, 45.80}, {15.98, 45.80}, {15.97, 45.82}}) {
            Location l = new Location("test");
            l.setLongitude(p[0]);
            l.setLatitude(p[1]);
            area.add(l);
        }
        assertEquals(API.RESULT_OK, status(r -> api.addGeoFence("centre", area, EasyAPI.rgba(255, 0, 0, 128), r)));
        // Two points enclose no area, so the request is rejected.
        assertEquals(API.RESULT_INVALID_REQUEST, status(r -> api.addGeoFence("line", area.subList(0, 2), 1, r)));
        assertEquals(List.of(0, List.of("centre")), call(g -> api.listGeoFences((s, l) -> addAll(g, s, Arrays.asList(l)))));
        assertEquals(API.RESULT_OK, status(r -> api.showGeoFence("centre", true, r)));
        assertEquals(API.RESULT_NOT_FOUND, status(r -> api.showGeoFence("nowhere", true, r)));
        assertEquals(API.RESULT_OK, status(r -> api.removeGeoFence("centre", r)));
        // A second removal, like showing an unknown name, reports RESULT_NOT_FOUND.
        assertEquals(API.RESULT_NOT_FOUND, status(r -> api.removeGeoFence("centre", r)));
        assertEquals(List.of(0, List.of()), call(g -> api.listGeoFences((s, l) -> addAll(g, s, Arrays.asList(l)))));
    }

    @Test
    public void keepsSavedRoutes() {
        List<Route> saved = new ArrayList<>();
        // The three-argument saveRoute stores its string as metadata, as checked below; the
        // four-argument form takes a name and then metadata.
        settle(api.saveRoute(Arrays.asList(null, station()), "first", (s, r) -> saved.add(r)));
        settle(api.saveRoute(Arrays.asList(square(), station(), petrol()), "trip", "to the petrol station", (s, r) -> saved.add(r)));
        assertEquals("first", saved.get(0).metadata);
        assertEquals("trip", saved.get(1).name);
        assertEquals(3, saved.get(1).points.size());
        // saveCurrentRoute needs an active route, and none exists until loadRoute below.
        assertEquals(List.of(API.RESULT_NO_ACTIVE_ROUTE), call(g -> api.saveCurrentRoute("meta", (s, r) -> g.add(s))));

        assertEquals(List.of(0, "trip"), call(g -> api.loadRoute(saved.get(1).id, (s, r) -> addAll(g, s, r.name))));
        assertEquals(List.of(0, "Ban Jelacic Square", "Zagreb Main Station", "Petrol Savska"), activeRoute());
        assertEquals(List.of(0, "copy", 3), call(g -> api.saveCurrentRoute("copy", "meta", (s, r) -> addAll(g, s, r.name, r.points.size()))));
        assertEquals(List.of(0, "meta"), call(g -> api.saveCurrentRoute("meta", (s, r) -> addAll(g, s, r.metadata))));
        // The two routes saved first plus the two saves of the loaded route make four.
        assertEquals(List.of(0, 4), call(g -> api.getSavedRoutes((s, l) -> addAll(g, s, l.size()))));

        // Removing by id works once; afterwards removeRoute and loadRoute both report
        // RESULT_NOT_FOUND for that id, and three routes remain.
        assertEquals(API.RESULT_OK, status(r -> api.removeRoute(saved.get(0).id, r)));
        assertEquals(API.RESULT_NOT_FOUND, status(r -> api.removeRoute(saved.get(0).id, r)));
        assertEquals(List.of(API.RESULT_NOT_FOUND), call(g -> api.loadRoute(saved.get(0).id, (s, r) -> g.add(s))));
        assertEquals(List.of(0, 3), call(g -> api.getSavedRoutes((s, l) -> addAll(g, s, l.size()))));
    }

    @Test
    public void offersAlternativeRoutes() {
        RouteCandidates[] found = new RouteCandidates[1];
        settle(api.calculateAlternativeRoutes(square(), true, (s, c) -> found[0] = c));
        RouteCandidates candidates = found[0];
        assertEquals(2, candidates.routes.size());
        assertEquals(3, candidates.routes.get(1).points.size());

        assertEquals(API.RESULT_OK, status(r -> api.showAlternativeRoute(candidates, 1, r)));
        // Index 5 lies outside the two candidates.
        assertEquals(API.RESULT_INVALID_REQUEST, status(r -> api.showAlternativeRoute(candidates, 5, r)));
        assertEquals(List.of(0, 3), call(g -> api.selectAlternativeRoute(candidates, 1, (s, r) -> addAll(g, s, r.points.size()))));
        // Selecting a candidate makes it the active route: its second point matches the active
        // route's second name, at index 2 after the status.
        assertEquals(candidates.routes.get(1).points.get(1).name, activeRoute().get(2));
        assertEquals(API.RESULT_OK, status(r -> api.cancelAlternativeRoutes(candidates, r)));
        // The candidates can be cancelled once; a second cancel reports RESULT_NOT_FOUND.
        assertEquals(API.RESULT_NOT_FOUND, status(r -> api.cancelAlternativeRoutes(candidates, r)));
    }

    @Test
    public void makesCustomCalls() {
        assertEquals(List.of(0, "en"), call(g -> api.customApi("set_to_device_language", true, (s, v) -> addAll(g, s, v))));
        // An unknown call name answers RESULT_NOT_IMPLEMENTED with an empty string.
        assertEquals(List.of(API.RESULT_NOT_IMPLEMENTED, ""), call(g -> api.customApi("no_such_call", (s, v) -> addAll(g, s, v))));
        // With a string argument and no listener, customApi still performs set_voice, as the
        // Hans/de selection shows.
        settle(api.customApi("set_voice", "Hans"));
        assertEquals(List.of(0, "Hans/de"), selectedVoice());
    }

    @Test
    public void blocksUntilTheAnswerOrCancels() throws InterruptedException {
        APIAsyncRequest req = api.getVersion((s, v) -> { });
        AtomicBoolean answered = new AtomicBoolean();
        // waitForResult(-1) blocks the caller thread with no time limit until settle answers on
        // this thread. join waits at most 5000 ms, so a stuck wait fails instead of hanging.
        Thread caller = new Thread(() -> answered.set(req.waitForResult(-1)));
        caller.start();
        settle(req);
        caller.join(5000);
        assertTrue(answered.get());
        assertEquals(API.RESULT_OK, req.toStatus());

        // a cancelled request ends its wait at once, and its answer reaches no listener
        AtomicBoolean called = new AtomicBoolean();
        // The cancelled request is made and cancelled while hibernation is on, and hibernation is
        // switched off before the next request is settled.
        api.hibernate(true);
        APIAsyncRequest cancelled = api.getVersion((s, v) -> called.set(true));
        cancelled.cancel();
        assertTrue(cancelled.waitForResult(0));
        assertEquals(-1, cancelled.toStatus());
        api.hibernate(false);
        // Settling a later request gives any answer to the cancelled one the chance to arrive;
        // called must still be false.
        settle(api.getVersion((s, v) -> { }));
        assertFalse(called.get());
    }
}
