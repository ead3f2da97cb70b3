/*
 * Tests how Advice.fromJSON reads an advice: lanes from lane_info and masked_lane_info, the
 * top-level distance and time beside the i18 texts, the chain of next advices and the position in
 * world coordinates. advice parses the given text and hands it to Advice.fromJSON, so each test is
 * a JSON string and the fields it must produce.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How an advice is read: its lanes, texts, next advice and position.
 */
@RunWith(RobolectricTestRunner.class)
public class AdviceTest {
    private static Advice advice(String json) throws JSONException {
        return Advice.fromJSON(new JSONObject(json));
    }

    @Test
    public void lanesComeReversedWithTheMaskedArrowsHighlighted() throws JSONException {
        // JSON lanes: right, straight+left; the second lane (index 1) highlights its left arrow
        Advice a = advice("{\"lane_info\": [2, 17], \"masked_lane_info\": [" + ((1 << 9) | 0x10) + "]}");
        // laneInfo runs in reverse order of lane_info, while li and mli keep the raw values in
        // their given order.
        assertEquals(List.of(Enums.Lane.LEFT__STRAIGHT, Enums.Lane.__RIGHT), a.laneInfo);
        assertArrayEquals(new int[]{2, 17}, a.li);
        assertArrayEquals(new int[]{(1 << 9) | 0x10}, a.mli);
    }

    @Test
    public void someLanesAreHiddenOrFallBack() throws JSONException {
        // every lane masked and all alike: no lanes shown
        assertEquals(List.of(), advice("{\"lane_info\": [1, 1], \"masked_lane_info\": [1, 513]}").laneInfo);
        // none given: no lanes, and no raw arrays
        Advice none = advice("{}");
        assertEquals(List.of(), none.laneInfo);
        assertNull(none.li);
        assertNull(none.mli);
        // a lane not to be driven with all three arrows falls back to straight
        assertEquals(List.of(Enums.Lane.__STRAIGHT), advice("{\"lane_info\": [19]}").laneInfo);
        // a highlight that the lane's arrows cannot give is dropped
        assertEquals(List.of(Enums.Lane.__STRAIGHT), advice("{\"lane_info\": [3, 1], \"masked_lane_info\": [16]}").laneInfo);
    }

    @Test
    public void textsComeFromI18AndTheNumbersFromTheTop() throws JSONException {
        // advice_text and route_eta given as "undefined" read as empty strings; other texts are
        // taken as given.
        Advice a = advice("{\"dtg\": 1200, \"ttg\": 90, \"advice_text\": \"undefined\", \"next_street_name\": \"Ilica\","
                + " \"i18\": {\"dtg\": \"1.2 km\", \"ttg\": \"2 min\", \"route_eta\": \"undefined\", \"units\": 1}}");
        // metersToAdvice and secondsToAdvice come from the top-level dtg and ttg numbers, not from
        // the i18 texts.
        assertEquals(1200, a.metersToAdvice);
        assertEquals(90, a.secondsToAdvice);
        assertEquals("", a.adviceText);
        assertEquals("Ilica", a.nextStreet);
        assertEquals("1.2 km", a.i18.distanceToAdvice);
        assertEquals("2 min", a.i18.timeToAdvice);
        assertEquals("", a.i18.routeETA);
        assertEquals(1, a.i18.units);

        // Without "i18" the i18 object still exists, with empty texts and units 0, so a caller
        // needs no null check.
        Advice bare = advice("{}");
        assertEquals("", bare.i18.distanceToAdvice);
        assertEquals(0, bare.i18.units);
    }

    @Test
    public void theNextChainAndThePositionAreRead() throws JSONException {
        // The point is built with deg2world so that reading it back must give the same degrees
        // within 1e-5.
        GeoAddress.Pair<Long> world = GeoAddress.SphereUtils.deg2world(-3.7, 40.4);
        Advice a = advice("{\"advice_type\": 3, \"next\": {\"advice_type\": 8, \"next\": {\"advice_type\": 72}},"
                + " \"pt\": {\"x\": " + world.x + ", \"y\": " + world.y + "}}");
        // advice_type 3 maps to AdviceType.Right through fromInt.
        assertEquals(Enums.AdviceType.Right, Enums.AdviceType.fromInt(a.adviceType));
        assertEquals(8, a.next.adviceType);
        assertEquals(72, a.next.next.adviceType);
        // The chain ends where "next" is missing, so next.next.next is null.
        assertNull(a.next.next.next);
        assertEquals(-3.7, a.longitude, 1e-5);
        assertEquals(40.4, a.latitude, 1e-5);
        // A next advice without "pt" gets 0.0 for its longitude, as PositionData does.
        assertEquals(0.0, a.next.longitude, 0);
    }
}
