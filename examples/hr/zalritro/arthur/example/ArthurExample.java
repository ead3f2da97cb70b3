/*
 * Runs one scripted session against the navigation app twice, once after NavigationService.install
 * and once after UrlSchemeReceiver.install, both given "gm" as is the EasyAPI. drive registers a
 * routing listener, then issues setRoute, search, getDtg, getActiveRoute and getInstalledVoices in
 * turn, blocking on each with await before starting the next. At the end it removes the listener
 * and destroys the EasyAPI. Every callback only prints, so nothing here fails a test on a bad
 * answer; a request that never answers just ends its wait after await's loop limit.
 */
package hr.zalritro.arthur.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hr.zalritro.arthur.api.APIAsyncRequest;
import hr.zalritro.arthur.api.APINotifications;
import hr.zalritro.arthur.api.Advice;
import hr.zalritro.arthur.api.EasyAPI;
import hr.zalritro.arthur.api.GeoAddress;
import hr.zalritro.arthur.api.INotificationListener;
import hr.zalritro.arthur.api.Route;
import hr.zalritro.arthur.api.Voice;
import hr.zalritro.arthur.standin.NavigationService;
import hr.zalritro.arthur.standin.UrlSchemeReceiver;

/**
 * The README's example: a caller drives the navigation app (here the stand-in in stubs/) through
 * EasyAPI, first through its service, then through its URL scheme. Run it with
 * {@code mvn -B test -Dtest=ArthurExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ArthurExample {

    @Test
    public void throughTheService() {
        Context context = RuntimeEnvironment.getApplication();
        // The same "gm" goes to install and to the EasyAPI built on the next line, so both sides
        // are set up under one value before any request.
        NavigationService.install(RuntimeEnvironment.getApplication(), "gm");
        drive(new EasyAPI("gm", context), "service");
    }

    @Test
    public void throughTheUrlScheme() {
        Context context = RuntimeEnvironment.getApplication();
        UrlSchemeReceiver.install(RuntimeEnvironment.getApplication(), "gm");
        drive(new EasyAPI("gm", context), "URL scheme");
    }

    private static void drive(EasyAPI api, String path) {
        // isConnected is printed before any request, so it shows the link state right after the
        // EasyAPI is constructed.
        System.out.println("== through the " + path + ", connected: " + api.isConnected());
        INotificationListener listener = new INotificationListener() {
            public void OnRoute(Route route) { System.out.println("notified: route of " + route.points.size() + " points"); }
            public void OnAdvice(Advice advice) { System.out.println("notified: " + advice.adviceText); }
            public void OnSpeedLimit(int kmh) { System.out.println("notified: speed limit " + kmh); }
            public void OnSpeedCamera(int type, int speedLimit) { System.out.println("notified: camera " + speedLimit); }
        };
        // Only NOTIFY_ROUTING is asked for, yet the listener must implement all four callbacks
        // because INotificationListener declares them.
        await(api.requestNotifications("example", APINotifications.NOTIFY_ROUTING, listener,
                (status, navigating) -> System.out.println("requestNotifications: " + EasyAPI.statusMessage(status))));

        // fromLonLat takes longitude first, then latitude; the order of the two points in the list
        // is the order handed to setRoute.
        GeoAddress station = GeoAddress.fromLonLat(15.9780, 45.8044);
        GeoAddress square = GeoAddress.fromLonLat(15.9775, 45.8131);
        await(api.setRoute(Arrays.asList(station, square), (status, route) ->
                System.out.println("setRoute: " + EasyAPI.statusMessage(status) + ", " + route.points.size() + " points")));

        await(api.search("station", "HR", 5, false, (status, places) -> {
            System.out.println("search: " + EasyAPI.statusMessage(status));
            for (GeoAddress place : places)
                System.out.println("  " + place.getLabel() + " - " + place.getDescription());
        }));

        await(api.getDtg((status, meters) -> System.out.println("getDtg: " + EasyAPI.statusMessage(status) + ", " + meters + " m")));

        // The cast fixes the lambda's target type as EasyAPI.RouteResult.
        await(api.getActiveRoute((EasyAPI.RouteResult) (status, route) -> {
            System.out.println("getActiveRoute: " + EasyAPI.statusMessage(status));
            for (GeoAddress point : route.points)
                System.out.println("  " + point.name);
        }));

        await(api.getInstalledVoices((status, voices) -> {
            System.out.println("getInstalledVoices: " + EasyAPI.statusMessage(status));
            for (Voice voice : voices)
                System.out.println("  " + voice.name + " (" + voice.language + ")" + (voice.selected ? " selected" : ""));
        }));

        // The listener is taken out of the shared APINotifications instance by hand before
        // destroy, so it does not outlive this run into the next test.
        APINotifications.instance().removeNotificationListener(listener);
        api.destroy();
    }

    /** Lets the main looper run, which carries the link's messages here, until the reply is in. */
    private static void await(APIAsyncRequest req) {
        // At most 200 rounds of 25 ms waits, about five seconds, then it returns whether or not
        // the reply came; each round idles the main looper so queued messages are delivered.
        for (int i = 0; i < 200 && !req.waitForResult(25); i++)
            shadowOf(Looper.getMainLooper()).idle();
    }
}
