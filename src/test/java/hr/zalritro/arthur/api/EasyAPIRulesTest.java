package hr.zalritro.arthur.api;

import static java.util.Collections.addAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * EasyAPI's own rules on what it sends and how it reports a failed call.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyAPIRulesTest extends StandInCase {
    private final INotificationListener plain = new APINotificationsTest.Plain(new ArrayList<>());
    private final INotificationListener2 second = new APINotificationsTest.Second(new ArrayList<>());

    @Before
    public void connect() {
        throughService();
    }

    /**
     * APINotifications.instance() is shared by every test, so a listener left registered here
     * would still receive notifications in later tests.
     */
    @After
    public void unregister() {
        APINotifications.instance().removeNotificationListener(plain);
        APINotifications.instance().removeNotificationListener(second);
    }

    private int maskSent(INotificationListener listener) throws JSONException {
        status(r -> api.requestNotifications(API.NOTIFY_ALL, listener, r));
        return nav.lastRequest().getJSONArray("arguments").getInt(0);
    }

    @Test
    public void requestNotificationsDropsTheBitsThatTheListenerCannotTake() throws JSONException {
        // A null or plain listener cuts the mask to 0x0F, and only the second listener kind keeps
        // 0x3F. The removal returning true shows that this request registered it.
        assertEquals(0x0F, maskSent(null));
        assertEquals(0x0F, maskSent(plain));
        assertEquals(0x3F, maskSent(second));
        assertTrue(APINotifications.instance().removeNotificationListener(second));
    }

    @Test
    public void onlyTheFirstRoutePointMayBeNull() {
        // A null in any place but the first is rejected before a request is made; a null first
        // point becomes "Current position".
        assertThrows(IllegalArgumentException.class, () -> api.setRoute(Arrays.asList(station(), null), (s, r) -> { }));
        assertThrows(IllegalArgumentException.class, () -> api.saveRoute(Arrays.asList(null, null), "m", (s, r) -> { }));
        assertEquals(List.of(0, "Current position", "Zagreb Main Station"), call(g -> api.saveRoute(Arrays.asList(null, station()), "m", routeNames(g))));
        assertEquals(List.of(0, "Current position", "Ban Jelacic Square"), call(g -> api.setRoute(Arrays.asList(null, square()), routeNames(g))));
    }

    @Test
    public void aFailedCallReportsItsStatusWithFalse() {
        // The listener still runs on failure, with the status and false in place of a value.
        assertEquals(List.of(API.RESULT_NOT_FOUND, false),
                call(g -> api.getBooleanSetting("no_such_setting", (s, v) -> addAll(g, s, v))));
    }
}
