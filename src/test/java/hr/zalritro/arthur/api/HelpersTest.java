/*
 * Checks the helpers that callers use beside the calls themselves: status texts, rgba packing, the
 * screen flags that ride on each request, the URL scheme, DisplaySurface flag names, version
 * formatting and the Enums look-ups. Screen flags and the URL scheme are shared state that
 * outlives one call. The screen flags set on api go out with the next request. The URL scheme is
 * static and is put back after every test.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The helpers that callers use beside the calls: status texts, colours, screen flags, the URL
 * scheme, display surface flags, coordinates and the Enums look-ups.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends StandInCase {

    /**
     * setUrlScheme changes the static api_url and url_scheme seen by every API, so each test
     * restores "gm" to keep later tests on the default scheme.
     */
    @After
    public void defaultScheme() {
        API.setUrlScheme("gm");
    }

    /**
     * Turns the comma-separated names that DisplaySurface.dbg gives for a flag set into a set, so
     * tests compare names without depending on their order.
     */
    private static Set<String> names(int flags) {
        return new HashSet<>(Arrays.asList(DisplaySurface.dbg(flags).split(",")));
    }

    @Test
    public void helpersServeTheCaller() throws JSONException {
        assertEquals("No route is active", EasyAPI.statusMessage(API.RESULT_NO_ACTIVE_ROUTE));
        // Any code without its own text falls back to one generic message.
        assertEquals("Unknown API error", EasyAPI.statusMessage(-99));
        // rgba puts red in the top byte and alpha in the lowest, so 255, 0, 0, 255 gives
        // 0xFF0000FF.
        assertEquals(0xFF0000FF, EasyAPI.rgba(255, 0, 0, 255));

        throughService();
        // setScreenFlags keeps only part of the value: of 0x12345678 just 0x340000 is read back.
        // That same value goes out as "screen_flags" with the next request.
        api.setScreenFlags(0x12345678);
        assertEquals(0x340000, api.getScreenFlags());
        settle(api.getVersion((s, v) -> { }));
        assertEquals(0x340000, nav.lastRequest().getInt("screen_flags"));

        API.setUrlScheme("xy");
        assertEquals("xy://api?", API.api_url);
        assertEquals("xy", API.url_scheme);

        assertEquals(DisplaySurface.screen_is_carplay | DisplaySurface.screen_has_touches,
                DisplaySurface.parseScreenFlags("carplay,touches"));
        assertEquals(new HashSet<>(Arrays.asList("carplay", "debugging")),
                names(DisplaySurface.screen_is_carplay | DisplaySurface.screen_debugging));
        assertEquals("45°30'00.00\"N", GeoAddress.convert(45.5, GeoAddress.TYPE_LATITUDE));
        GeoAddress ga = GeoAddress.fromLonLat(15.97, 45.81);
        assertEquals(15.97, GeoAddress.SphereUtils.world2deg(ga.x, ga.y).x, 1e-5);
        assertEquals(Enums.AdviceType.Destination, Enums.AdviceType.fromInt(8));
        assertEquals(Enums.SavedPlaceType.home, Enums.SavedPlaceType.fromInt(4));
    }

    @Test
    public void screenFlagNamesMatchTheCarByteWholeAndOtherBitsSingly() {
        // the car byte is one value: mirrorlink is bosch | weblink as bits, but names only itself
        assertEquals(new HashSet<>(Arrays.asList("mirrorlink")), names(DisplaySurface.screen_is_mirrorlink));
        // one touch bit shares a bit with both main masks
        assertEquals(new HashSet<>(Arrays.asList("touches", "main", "main_with_soft_keyboard")),
                names(DisplaySurface.screen_has_touches));
        // clusterMask and clusterNumber round-trip 2; for the bosch flag clusterNumber gives -30.
        assertEquals(new HashSet<>(Arrays.asList("cluster_2")), names(DisplaySurface.clusterMask(2)));
        assertEquals(2, DisplaySurface.clusterNumber(DisplaySurface.clusterMask(2)));
        assertEquals(-30, DisplaySurface.clusterNumber(DisplaySurface.screen_is_bosch));
        // The two main masks differ, 31 against 15, yet both contain the touch bit named above.
        assertEquals(31, DisplaySurface.screen_mask_main);
        assertEquals(15, DisplaySurface.screen_mask_main_with_soft_keyboard);
    }

    @Test
    public void parseScreenFlagsTakesExactNamesAndOrsThem() {
        // Names must match exactly: " touches" with its leading space and the unknown "nothing"
        // are dropped without error, leaving only keys. Bosch and weblink ORed together equal the
        // mirrorlink value, and an empty string gives 0.
        assertEquals(DisplaySurface.screen_has_keys, DisplaySurface.parseScreenFlags("keys, touches,nothing"));
        assertEquals(DisplaySurface.screen_is_mirrorlink, DisplaySurface.parseScreenFlags("bosch,weblink"));
        assertEquals(0, DisplaySurface.parseScreenFlags(""));
    }

    @Test
    public void formatAppVersionAppendsTheBuildNumber() throws JSONException {
        // With true, a numeric build number is printed in hex, 255 as ff, and a non-numeric one is
        // dropped. With false it is kept as written. "undefined" is dropped either way.
        assertEquals("2.1 (ff)", VersionInfo.fromJSON(new JSONObject("{\"app_version\": \"2.1\", \"build_number\": \"255\"}"))
                .formatAppVersion(true));
        assertEquals("2.1 (r7)", VersionInfo.fromJSON(new JSONObject("{\"app_version\": \"2.1\", \"build_number\": \"r7\"}"))
                .formatAppVersion(false));
        assertEquals("2.1", VersionInfo.fromJSON(new JSONObject("{\"app_version\": \"2.1\", \"build_number\": \"r7\"}"))
                .formatAppVersion(true));
        assertEquals("2.1", VersionInfo.fromJSON(new JSONObject("{\"app_version\": \"2.1\", \"build_number\": \"undefined\"}"))
                .formatAppVersion(false));
    }

    @Test
    public void enumLookUpsFallBack() {
        // These look-ups fall back instead of failing: an unknown 73 gives Invalid, and
        // SavedPlaceType answers both for HOME | WORK and also for 0.
        assertEquals(Enums.AdviceType.ConfirmationPOI, Enums.AdviceType.fromInt(100));
        assertEquals(Enums.AdviceType.Invalid, Enums.AdviceType.fromInt(73));
        assertEquals(Enums.SavedPlaceType.both, Enums.SavedPlaceType.fromInt(API.HOME | API.WORK));
        assertEquals(Enums.SavedPlaceType.both, Enums.SavedPlaceType.fromInt(0));
        assertEquals(Enums.Lane.RIGHT, Enums.Lane.fromArrows(Enums.Arrow.RIGHT.val, Enums.Arrow.NONE.val));
        assertEquals(Enums.Lane.__STRAIGHT, Enums.Lane.fromArrows(Enums.Arrow.NONE.val, 7));
        // fromArrows returns null where no Lane matches the pair, as for LEFT against STRAIGHT |
        // RIGHT.
        assertNull(Enums.Lane.fromArrows(Enums.Arrow.LEFT.val, Enums.Arrow.STRAIGHT.val | Enums.Arrow.RIGHT.val));
        assertTrue(Enums.Lane.LEFT__STRAIGHT.isDrivingLane());
    }
}
