/*
 * Checks how EasyAPI reaches the navigation app through its two links: a bound NavigationService
 * (throughService) and the URL-scheme receiver (throughUrlScheme, or a RemoteLink). Each test
 * connects through StandInCase, sends requests such as getVersion, and runs the main looper with
 * settle until the answer arrives. It then asserts on isConnected, the replies and the broadcasts
 * sent. The scheme lives in static API fields, so a test that changes it relies on the @After
 * method to put "gm" back for the next test.
 */
package hr.zalritro.arthur.api;

import static java.util.Collections.addAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hr.zalritro.arthur.standin.NavigationService;
import hr.zalritro.arthur.standin.UrlSchemeReceiver;

/**
 * Connecting to the navigation app, and the rules of the two links.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest extends StandInCase {
    private final ComponentName standIn = new ComponentName(NavigationService.PACKAGE, NavigationService.class.getName());

    /**
     * Runs after every test, because aServiceUnderAnotherSchemeIsTakenAndTheSchemeFollowsIt leaves
     * API.url_scheme at "gx", which would otherwise carry into later tests.
     */
    @After
    public void defaultScheme() {
        API.setUrlScheme("gm");
    }

    private int version(EasyAPI through) {
        // The listener adds the status and then the version, so index 0 must be RESULT_OK and
        // index 1 is the version, which is 2612 from NavigationApp's get_version.
        List<Object> got = call(g -> through.getVersion((s, v) -> addAll(g, s, v)));
        assertEquals(API.RESULT_OK, got.get(0));
        return (Integer) got.get(1);
    }

    @Test
    public void connectsToTheNavigationApp() {
        throughService();
        assertEquals(2612, version(api));
        assertTrue(api.isConnected());
        // After destroy the API must report itself disconnected, and connect must bind it again;
        // the second version call shows that a destroyed EasyAPI can be reused.
        api.destroy();
        assertFalse(api.isConnected());
        api.connect();
        assertEquals(2612, version(api));
        assertTrue(api.isConnected());

        // The same app must answer both when EasyAPI is given an explicit service component and
        // when it is given a RemoteLink after the URL-scheme receiver is installed.
        assertEquals(2612, version(new EasyAPI("gm", app, standIn)));
        UrlSchemeReceiver.install(app, "gm");
        assertEquals(2612, version(new EasyAPI("gm", new RemoteLink(app))));
    }

    @Test
    public void aRequestMadeBeforeTheConnectionGoesOutOnceConnected() {
        throughService();
        // Binding only completes once the main looper runs, so the API is not yet connected here.
        // The request waits, waitForResult(100) is false, and settle lets the bind finish and the
        // queued request go out.
        assertFalse(api.isConnected());
        APIAsyncRequest early = api.getVersion((s, v) -> { });
        assertFalse(early.waitForResult(100));
        settle(early);
        assertEquals(API.RESULT_OK, early.toStatus());
    }

    @Test
    public void theLinkDiedCallbackIsToldAndConnectBindsAgain() {
        throughService();
        version(api);
        List<APILink> died = new ArrayList<>();
        api.setOnLinkDied(died::add);
        // the navigation app's process dies
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(standIn);
        // The died listener must fire exactly once; the last check, after connect, shows that
        // binding again does not fire it a second time.
        assertEquals(1, died.size());
        assertFalse(api.isConnected());

        api.connect();
        assertEquals(2612, version(api));
        assertTrue(api.isConnected());
        assertEquals(1, died.size());
    }

    @Test
    public void hibernationHoldsRequestsUntilWoken() {
        throughService();
        version(api);
        // While hibernating, a request stays unanswered even after the looper idles; only
        // hibernate(false) lets settle deliver it and reconnect.
        api.hibernate(true);
        assertFalse(api.isConnected());
        APIAsyncRequest held = api.getVersion((s, v) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(held.waitForResult(100));
        api.hibernate(false);
        settle(held);
        assertTrue(api.isConnected());
    }

    @Test
    public void aReplyThatNothingWaitsForIsDropped() throws JSONException {
        throughUrlScheme();
        APIAsyncRequest waiting = api.getVersion((s, v) -> { });
        // Two stray replies reach this package before the real one: one with request_id -7, which
        // no request has, and one that is not JSON. The waiting request must still get its own
        // reply carrying its own id.
        for (String stray : new String[]{"{\"request_id\": -7, \"result\": {\"status\": -1}}", "not json"})
            app.sendBroadcast(new Intent(RemoteLink.ACTION_REPLY).setPackage(app.getPackageName()).putExtra(API.api_data_key, stray));
        settle(waiting);
        assertEquals(waiting.getRequestId(), waiting.getResult().getLong("request_id"));
        assertEquals(API.RESULT_OK, waiting.toStatus());
    }

    @Test
    public void withNoServiceInstalledRequestsGoThroughTheUrlScheme() throws JSONException {
        // No service is installed here, so EasyAPI counts as connected at once. Its request goes
        // out as a broadcast whose data URI carries the scheme, the JSON request under
        // api_data_key and this package under api_id_key.
        api = new EasyAPI("gm", app);
        assertTrue(api.isConnected());
        APIAsyncRequest req = api.getVersion((s, v) -> { });
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Uri uri = sent.get(sent.size() - 1).getData();
        assertEquals("gm", uri.getScheme());
        assertEquals(req.getRequestId(), new JSONObject(uri.getQueryParameter(API.api_data_key)).getLong("request_id"));
        assertEquals(app.getPackageName(), uri.getQueryParameter(API.api_id_key));
    }

    @Test
    public void aServiceUnderAnotherSchemeIsTakenAndTheSchemeFollowsIt() {
        // The only service answers to "gx" while EasyAPI asks for "gm"; EasyAPI is expected to
        // bind it anyway and switch the static scheme and api_url to "gx".
        NavigationService.install(app, "gx");
        api = new EasyAPI("gm", app);
        assertEquals("gx", API.url_scheme);
        assertEquals("gx://api?", API.api_url);
        assertEquals(2612, version(api));
        assertTrue(api.isConnected());
    }
}
