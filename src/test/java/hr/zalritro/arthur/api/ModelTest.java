/*
 * Reads hand-written JSON into the model classes through their static fromJSON and fromJson
 * factories, and pins down how lenient the parsing is. Null in gives null out, and absent keys
 * become zero, empty strings or empty lists. Array entries that are not objects are skipped, and
 * change records without their object give null. Positions are read from "pt" world coordinates,
 * checked by a round trip through GeoAddress.SphereUtils.deg2world.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The model classes that the navigation app's answers and notifications are read into.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void aNullObjectGivesNull() {
        assertNull(Route.fromJSON(null));
        assertNull(RouteCandidates.fromJson(null));
        assertNull(PositionData.fromJSON(null));
        assertNull(PlaceChange.fromJSON(null));
        assertNull(SavedRouteChange.fromJSON(null));
    }

    @Test
    public void missingKeysReadAsDefaults() {
        // An empty object is not rejected: every field takes its default, and the lists exist but
        // are empty rather than null.
        Route route = Route.fromJSON(new JSONObject());
        assertEquals(0, route.id);
        assertEquals("", route.name);
        assertEquals("", route.metadata);
        assertTrue(route.points.isEmpty());
        RouteCandidates candidates = RouteCandidates.fromJson(new JSONObject());
        assertEquals(0, candidates.id);
        assertTrue(candidates.routes.isEmpty());
        PositionData pos = PositionData.fromJSON(new JSONObject());
        assertEquals(0.0, pos.longitude, 0);
        assertEquals(0.0, pos.latitude, 0);
        assertEquals(0, pos.speed + pos.course);
    }

    @Test
    public void entriesThatAreNoObjectsAreSkipped() throws JSONException {
        // The routes array holds a bare 7 before the one route, and that route's points hold the
        // string "x" after the one point. The counts of 1 show that both non-object entries are
        // dropped without failing the whole parse.
        RouteCandidates candidates = RouteCandidates.fromJson(new JSONObject("{\"id\": 4, \"routes\": [7, "
                + "{\"id\": 2, \"name\": \"a\", \"metadata\": \"m\", \"points\": [{\"longitude\": 15.5, \"latitude\": 45.5}, \"x\"]}]}"));
        assertEquals(4, candidates.id);
        assertEquals(1, candidates.routes.size());
        Route route = candidates.routes.get(0);
        assertEquals(2, route.id);
        assertEquals("m", route.metadata);
        assertEquals(1, route.points.size());
        assertEquals(15.5, route.points.get(0).longitude, 0);
    }

    @Test
    public void positionsComeFromWorldCoordinates() throws JSONException {
        // deg2world turns degrees into world coordinates, and reading them back must give the same
        // degrees within 1e-5; speed and course are taken as sent.
        GeoAddress.Pair<Long> world = GeoAddress.SphereUtils.deg2world(15.97, 45.81);
        PositionData pos = PositionData.fromJSON(new JSONObject().put("speed", 50).put("course", 90)
                .put("pt", new JSONObject().put("x", world.x).put("y", world.y)));
        assertEquals(15.97, pos.longitude, 1e-5);
        assertEquals(45.81, pos.latitude, 1e-5);
        assertEquals(50, pos.speed);
        assertEquals(90, pos.course);
    }

    @Test
    public void aChangeNeedsItsObject() throws JSONException {
        // A "place" that is a string rather than an object, or a missing "route", makes the whole
        // change null even when "removed" is set. When "removed" is absent it reads as false.
        assertNull(PlaceChange.fromJSON(new JSONObject("{\"place\": \"home\", \"removed\": true}")));
        assertNull(SavedRouteChange.fromJSON(new JSONObject("{\"removed\": true}")));
        PlaceChange place = PlaceChange.fromJSON(new JSONObject("{\"place\": {\"name\": \"home\"}, \"removed\": true}"));
        assertEquals("home", place.place.name);
        assertTrue(place.removed);
        SavedRouteChange route = SavedRouteChange.fromJSON(new JSONObject("{\"route\": {\"id\": 9}}"));
        assertEquals(9, route.route.id);
        assertFalse(route.removed);
    }
}
