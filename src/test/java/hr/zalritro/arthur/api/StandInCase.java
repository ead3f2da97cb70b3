/*
 * Base for tests that drive EasyAPI against the in-process NavigationApp. One of the two install
 * methods must run first, because it picks the link and sets nav and api. settle runs the main
 * looper until a request is answered. call and status wrap a listener-based EasyAPI call so that a
 * test gets the results back as values. The listener factories and the fixed GeoAddress points
 * serve the tests that build requests.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;

import hr.zalritro.arthur.standin.NavigationApp;
import hr.zalritro.arthur.standin.NavigationService;
import hr.zalritro.arthur.standin.UrlSchemeReceiver;

/**
 * Joins EasyAPI to the stand-in navigation app (stubs/) as a caller's app would, and waits for
 * its answers.
 */
abstract class StandInCase {
    final Application app = RuntimeEnvironment.getApplication();
    NavigationApp nav;
    /** Set when the app is reached through its URL scheme. */
    UrlSchemeReceiver urlScheme;
    EasyAPI api;

    EasyAPI throughService() {
        // The service is installed before EasyAPI is built, so the constructor can find it under
        // the "gm" scheme.
        nav = NavigationService.install(app, "gm");
        return api = new EasyAPI("gm", app);
    }

    EasyAPI throughUrlScheme() {
        urlScheme = UrlSchemeReceiver.install(app, "gm");
        // The receiver carries its own NavigationApp, so nav is the instance that answers requests
        // coming through the URL scheme.
        nav = urlScheme.app;
        return api = new EasyAPI("gm", app);
    }

    /** Lets the main looper, the links and the stand-in run until the request has its answer. */
    APIAsyncRequest settle(APIAsyncRequest req) {
        assertNotNull("no request was made", req);
        // There are 500 rounds of idling, each with a 10 ms wait, so a request that is never
        // answered fails after about five seconds of waiting, naming its action, instead of
        // hanging the test.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // On the URL-scheme link, the receiver takes the activities that were started each
            // round so that it can answer them; the service link needs only the looper.
            if (urlScheme != null) urlScheme.takeStartedActivities();
            if (req.waitForResult(10)) return req;
        }
        throw new AssertionError("no answer to " + req.getAction());
    }

    /** What the call's listener was given. */
    List<Object> call(Function<List<Object>, APIAsyncRequest> call) {
        List<Object> got = new ArrayList<>();
        settle(call.apply(got));
        return got;
    }

    /** The status that the call's Result listener was given. */
    int status(Function<EasyAPI.Result, APIAsyncRequest> call) {
        // Integer.MIN_VALUE marks a listener that was never called, so a test can tell that apart
        // from any real status.
        int[] got = {Integer.MIN_VALUE};
        settle(call.apply(s -> got[0] = s));
        return got[0];
    }

    /** A listener that takes the status and the names of the addresses. */
    static EasyAPI.AddressListResult names(List<Object> got) {
        // The status goes first, then one name per address; a null list adds only the status.
        return (status, addresses) -> {
            got.add(status);
            if (addresses != null)
                for (GeoAddress a : addresses) got.add(a.name);
        };
    }

    /** A listener that takes the status and the names of the route's points. */
    static EasyAPI.RouteResult routeNames(List<Object> got) {
        return (status, route) -> {
            got.add(status);
            if (route != null)
                for (GeoAddress a : route.points) got.add(a.name);
        };
    }

    static GeoAddress station() { return GeoAddress.fromLonLat(15.9780, 45.8044); }
    static GeoAddress square() { return GeoAddress.fromLonLat(15.9775, 45.8131); }
    static GeoAddress petrol() { return GeoAddress.fromLonLat(15.9647, 45.7950); }
    static GeoAddress munich() { return GeoAddress.fromLonLat(11.5755, 48.1374); }
}
