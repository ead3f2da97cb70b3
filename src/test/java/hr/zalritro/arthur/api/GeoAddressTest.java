/*
 * Checks how a GeoAddress turns into JSON and back, which attribute bits mark home, work, recent
 * and favorite, and the helpers that convert degrees. World coordinates come from
 * SphereUtils.deg2world and go back through world2deg. Both toJSON and fromJSON prefer the "pt"
 * world pair over the raw degrees. Any NaN coordinate stops the request builders of API and
 * EasyAPI from making a request.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How addresses travel: toJSON and fromJSON, their attribute bits, and the coordinate helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoAddressTest {

    @Test
    public void fromJsonLetsPtOverrideTheDegrees() throws JSONException {
        GeoAddress.Pair<Long> world = GeoAddress.SphereUtils.deg2world(16.44, 43.51);
        // The "longitude" and "latitude" fields say 1 and 2, but "pt" is built from 16.44, 43.51,
        // and those are the degrees fromJSON keeps.
        GeoAddress ga = GeoAddress.fromJSON(new JSONObject().put("longitude", 1).put("latitude", 2).put("name", "Riva")
                .put("pt", new JSONObject().put("x", world.x).put("y", world.y))
                .put("formatted", new org.json.JSONArray().put("Riva").put("Split")));
        assertEquals(16.44, ga.longitude, 1e-5);
        assertEquals(43.51, ga.latitude, 1e-5);
        assertEquals("Riva", ga.getLabel());
        assertEquals("Split", ga.getDescription());

        // An empty object still yields an address, with NaN coordinates, an empty label and iso
        // -1; only a null object gives null.
        GeoAddress bare = GeoAddress.fromJSON(new JSONObject());
        assertTrue(Double.isNaN(bare.longitude) && Double.isNaN(bare.latitude));
        assertEquals("", bare.getLabel());
        assertEquals(-1, bare.iso);
        assertNull(GeoAddress.fromJSON(null));
    }

    @Test
    public void attributeBitsTellTheSavedKinds() throws JSONException {
        GeoAddress ga = GeoAddress.fromJSON(new JSONObject().put("attributes", API.HOME | API.SAVED_DEST_RECENT));
        assertTrue(ga.isHome() && ga.isRecent());
        assertFalse(ga.isWork() || ga.isFavorite());
        // setFavorite touches only its own bit: home and recent, set from the attributes, survive
        // both setting and clearing it.
        ga.setFavorite(true);
        assertTrue(ga.isFavorite() && ga.isHome() && ga.isRecent());
        ga.setFavorite(false);
        assertFalse(ga.isFavorite());
        assertTrue(ga.isHome());
    }

    @Test
    public void toJsonDerivesWorldCoordinatesOnlyFromNonZeroDegrees() throws JSONException {
        GeoAddress ga = new GeoAddress();
        ga.longitude = 15.97;
        ga.latitude = 45.81;
        JSONObject json = GeoAddress.toJSON(ga);
        GeoAddress.Pair<Long> world = GeoAddress.SphereUtils.deg2world(15.97, 45.81);
        assertEquals((long) world.x, json.getJSONObject("pt").getLong("x"));
        // toJSON also stores the derived world x on the address itself.
        assertEquals(world.x.intValue(), ga.x);
        assertFalse(json.has("formatted"));

        // onEquator never sets latitude, and its "pt" x comes out 0 despite the non-zero
        // longitude; "formatted" is written only once the array is set.
        GeoAddress onEquator = new GeoAddress();
        onEquator.longitude = 15.97;
        onEquator.formatted = new String[]{"a", "b"};
        JSONObject equator = GeoAddress.toJSON(onEquator);
        assertEquals(0, equator.getJSONObject("pt").getInt("x"));
        assertEquals(2, equator.getJSONArray("formatted").length());
        // what toJSON writes, fromJSON reads back
        GeoAddress back = GeoAddress.fromJSON(json);
        assertEquals(15.97, back.longitude, 1e-5);
    }

    @Test
    public void aNaNCoordinateMakesNoRequest() {
        GeoAddress nowhere = GeoAddress.fromLonLat(15.97, 45.81);
        // One NaN coordinate is enough: every builder below returns null instead of a request,
        // even where a listener is given.
        nowhere.latitude = Double.NaN;
        API api = new API("gm");
        assertNull(api.show_on_map(nowhere));
        assertNull(api.navigate_to(nowhere));
        assertNull(api.add_waypoint(nowhere, true));
        assertNull(api.address_at(Float.NaN, 45f));
        EasyAPI easy = new EasyAPI("gm", new RemoteLink(org.robolectric.RuntimeEnvironment.getApplication()));
        assertNull(easy.showOnMap(nowhere, null));
        assertNull(easy.zoomToPlace(nowhere, null));
        assertNull(easy.setAsFavorite(nowhere, true, null));
        assertNull(easy.calculateAlternativeRoutes(nowhere, true, (s, c) -> { }));
    }

    @Test
    public void convertWritesDegreesMinutesSecondsAndTheHemisphere() {
        // Worked: 0.5° is 0.5·60 = 30 minutes; 15.975 leaves 0.975·60 = 58.5 minutes, written
        // 58'30"; a negative value gets S or W, and a type other than the two constants gets no
        // letter.
        assertEquals("45°30'00.00\"S", GeoAddress.convert(-45.5, GeoAddress.TYPE_LATITUDE));
        assertEquals("15°58'30.00\"E", GeoAddress.convert(15.975, GeoAddress.TYPE_LONGITUDE));
        assertEquals("03°42'00.00\"W", GeoAddress.convert(-3.7, GeoAddress.TYPE_LONGITUDE));
        assertEquals("03°42'00.00\"", GeoAddress.convert(3.7, 7));
    }

    @Test
    public void worldCoordinatesSplitTheCircleIn2To28Units() {
        // With 2^28 units round the circle, 180° is half of it, 2^27, and the equator is y 0;
        // world2deg takes fromLonLat's integer x, y back to within 1e-5 degrees.
        GeoAddress.Pair<Long> edge = GeoAddress.SphereUtils.deg2world(180, 0);
        assertEquals(Arrays.asList(1L << 27, 0L), Arrays.asList(edge.x, edge.y));
        GeoAddress ga = GeoAddress.fromLonLat(-122.42, 37.77);
        GeoAddress.Pair<Double> back = GeoAddress.SphereUtils.world2deg(ga.x, ga.y);
        assertEquals(-122.42, back.x, 1e-5);
        assertEquals(37.77, back.y, 1e-5);
    }
}
