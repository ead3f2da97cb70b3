/*
 * Tests APINotifications, the shared notification hub, with three listener classes that build on
 * each other: Plain takes the four base callbacks, Second adds position and violation callbacks,
 * and Third adds geofence, place and saved-route callbacks. Each writes a short text per call into
 * its own list. fireAllKinds sends one notification of every kind as JSON text, and the tests
 * compare the lists to see which kind reached which listener with which values. Since instance()
 * is shared, unregister removes all three listeners after every test so none carries into the
 * next.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a notification of each kind reaches the registered listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class APINotificationsTest {
    private final APINotifications notifications = APINotifications.instance();
    /**
     * Each listener writes into its own list, so an assertion sees exactly what one listener got.
     */
    private final List<String> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
    private final INotificationListener one = new Plain(first);
    private final INotificationListener2 two = new Second(second);
    private final INotificationListener3 three = new Third(third);

    /** Listeners of the three kinds, which write down what reaches them. */
    static class Plain implements INotificationListener {
        final List<String> got;
        Plain(List<String> got) { this.got = got; }
        public void OnRoute(Route route) { got.add("route " + route.points.size()); }
        public void OnAdvice(Advice advice) { got.add("advice " + advice.adviceText); }
        public void OnSpeedLimit(int kmh) { got.add("limit " + kmh); }
        public void OnSpeedCamera(int type, int limit) { got.add("camera " + type + "/" + limit); }
    }

    /**
     * Each class extends the one before, so Third also implements INotificationListener and
     * INotificationListener2 and is expected to get every kind.
     */
    static class Second extends Plain implements INotificationListener2 {
        Second(List<String> got) { super(got); }
        public void OnPositionData(PositionData pos) { got.add("position " + pos.speed); }
        public void OnSpeedViolations(int count, int duration) { got.add("violations " + count + "/" + duration); }
    }

    static class Third extends Second implements INotificationListener3 {
        Third(List<String> got) { super(got); }
        public void OnGeoFenceEvent(String id, int event, PositionData pos) { got.add("fence " + id + " " + event + " " + pos.speed); }
        public void OnPlaceChanged(List<PlaceChange> places) { for (PlaceChange p : places) got.add("place " + p.place.name + " " + p.removed); }
        public void OnSavedRouteChanged(List<SavedRouteChange> routes) { for (SavedRouteChange r : routes) got.add("saved " + r.route.name + " " + r.removed); }
    }

    @After
    public void unregister() {
        notifications.removeNotificationListener(one);
        notifications.removeNotificationListener(two);
        notifications.removeNotificationListener(three);
    }

    private void fireAllKinds() {
        // Three empty point objects give "route 3", so empty entries count as points.
        notifications.fireNotification(APINotifications.NOTIFY_ROUTING, "{\"points\": [{}, {}, {}]}");
        notifications.fireNotification(APINotifications.NOTIFY_ADVICES, "{\"advice_text\": \"Keep left\"}");
        notifications.fireNotification(APINotifications.NOTIFY_SPEED_LIMITS, "{\"speed_limit\": 80}");
        // The expected "camera 70/250" shows camera_limit arriving as the callback's first
        // argument and camera_distance as its second.
        notifications.fireNotification(APINotifications.NOTIFY_SPEED_CAMERAS, "{\"camera_limit\": 70, \"camera_distance\": 250}");
        notifications.fireNotification(APINotifications.NOTIFY_POSITION_DATA, "{\"speed\": 33}");
        // Likewise "violations 2/15" shows speed_limit arriving as the count and speed as the
        // duration.
        notifications.fireNotification(APINotifications.NOTIFY_SPEED_VIOLATIONS, "{\"speed_limit\": 2, \"speed\": 15}");
        // The nested "position" object arrives as PositionData, so the fence text ends with its
        // speed 5.
        notifications.fireNotification(APINotifications.NOTIFY_GEO_FENCE, "{\"name\": \"yard\", \"event\": 2, \"position\": {\"speed\": 5}}");
        // One favorites array holds a place entry and a route entry; the expected list shows Third
        // told of the saved route before the place.
        notifications.fireNotification(APINotifications.NOTIFY_FAVORITES, "[{\"place\": {\"name\": \"Ilica\"}}, {\"route\": {\"name\": \"mine\"}}]");
    }

    @Test
    public void eachKindReachesOnlyTheListenersThatTakeIt() {
        notifications.addNotificationListener(one);
        notifications.addNotificationListener(two);
        notifications.addNotificationListener(three);
        fireAllKinds();
        // Plain gets only the four base kinds, Second adds its two, and Third gets all of them in
        // the order fired, apart from the favorites order above.
        List<String> base = List.of("route 3", "advice Keep left", "limit 80", "camera 70/250");
        assertEquals(base, first);
        List<String> withPositions = new ArrayList<>(base);
        withPositions.addAll(List.of("position 33", "violations 2/15"));
        assertEquals(withPositions, second);
        List<String> all = new ArrayList<>(withPositions);
        all.addAll(List.of("fence yard 2 5", "saved mine false", "place Ilica false"));
        assertEquals(all, third);
    }

    @Test
    public void favoritesSplitIntoPlaceAndRouteChangesAndDropWhatIsNoChange() {
        notifications.addNotificationListener(three);
        notifications.fireNotification(APINotifications.NOTIFY_FAVORITES,
                "[{\"place\": \"Ilica\"}, {\"place\": {\"name\": \"Ilica\"}, \"removed\": true}, {\"route\": 5}, {\"removed\": true}]");
        assertEquals(List.of("place Ilica true"), third);
        third.clear();
        notifications.fireNotification(APINotifications.NOTIFY_FAVORITES, "[{\"route\": {\"name\": \"old\"}, \"removed\": true}]");
        assertEquals(List.of("saved old true"), third);
    }

    @Test
    public void malformedDataAndCombinedKindsReachNoListener() {
        notifications.addNotificationListener(three);
        // Text that is not JSON, a favorites payload that is an object instead of an array, and
        // the combined NOTIFY_ALL type all reach no callback.
        notifications.fireNotification(APINotifications.NOTIFY_ADVICES, "not json");
        notifications.fireNotification(APINotifications.NOTIFY_FAVORITES, "{\"place\": {}}");
        notifications.fireNotification(APINotifications.NOTIFY_ALL, "{\"speed_limit\": 80}");
        assertTrue(third.isEmpty());
    }

    @Test
    public void aListenerIsRegisteredOnce() {
        notifications.addNotificationListener(one);
        // The second add is ignored, so one notification gives one entry; remove returns true the
        // first time and false after.
        notifications.addNotificationListener(one);
        notifications.fireNotification(APINotifications.NOTIFY_SPEED_LIMITS, "{\"speed_limit\": 30}");
        assertEquals(List.of("limit 30"), first);
        assertTrue(notifications.removeNotificationListener(one));
        assertFalse(notifications.removeNotificationListener(one));
        notifications.fireNotification(APINotifications.NOTIFY_SPEED_LIMITS, "{\"speed_limit\": 50}");
        assertEquals(List.of("limit 30"), first);
    }
}
