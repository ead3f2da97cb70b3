/*
 * Checks how APIAsyncRequest reads an answer. answered builds a request with request_id 5 and
 * feeds it a reply whose "result" holds the given JSON, and each test then reads it through the
 * typed getters. Together they fix that the status decides whether values can be read, that
 * missing parts read as failure or as empty values, which values count as true, and how cancel and
 * the timed wait behave.
 */
package hr.zalritro.arthur.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules by which a request reads its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class APIAsyncRequestTest {
    private static APIAsyncRequest answered(String result) throws JSONException {
        // The reply's request_id matches the request's; setResult is called directly, with no link
        // or dispatcher involved.
        APIAsyncRequest req = new APIAsyncRequest(new JSONObject("{\"request_id\": 5, \"action\": \"x\"}"));
        req.setResult(new JSONObject("{\"request_id\": 5, \"result\": " + result + "}"));
        return req;
    }

    @Test
    public void aNegativeStatusRejectsTheResultButNotItsStatus() throws JSONException {
        APIAsyncRequest failed = answered("{\"status\": -5, \"value\": 3, \"out\": \"why\", \"places\": []}");
        // Status -5 equals API.RESULT_NO_ACTIVE_ROUTE; with it the typed getters give null, except
        // getDoubleValue, which gives 0.0, and getStringValue with true, which still reads the
        // field.
        assertEquals(API.RESULT_NO_ACTIVE_ROUTE, failed.toStatus());
        assertNull(failed.getIntValue("value"));
        assertNull(failed.getBooleanValue("value"));
        assertNull(failed.toAddressList());
        assertNull(failed.getStringValue("out"));
        assertEquals("why", failed.getStringValue("out", true));
        assertEquals(0.0, failed.getDoubleValue("value"), 0);
    }

    @Test
    public void aMissingResultOrStatusCountsAsFailure() throws JSONException {
        // An empty request reads id 0 and action "" and, before any answer, status -1.
        APIAsyncRequest noResult = new APIAsyncRequest(new JSONObject());
        assertEquals(0, noResult.getRequestId());
        assertEquals("", noResult.getAction());
        assertEquals(-1, noResult.toStatus());
        // A reply without a "result" object keeps the status at -1.
        noResult.setResult(new JSONObject("{\"request_id\": 0}"));
        assertEquals(-1, noResult.toStatus());
        assertNull(noResult.getIntValue("value"));

        APIAsyncRequest noStatus = answered("{\"value\": 3}");
        assertEquals(-1, noStatus.toStatus());
        assertNull(noStatus.getIntValue("value"));
        // With true as the second argument, even an answer without a status gives "" for a missing
        // field.
        assertEquals("", noStatus.getStringValue("missing", true));
    }

    @Test
    public void anAcceptedResultReadsMissingFieldsAsEmpty() throws JSONException {
        APIAsyncRequest ok = answered("{\"status\": 0, \"places\": [{\"name\": \"a\"}, 4]}");
        // Status 0 accepts the result: a missing int reads 0 and a missing string "", yet a
        // missing string array or route reads null and a missing advice list reads empty.
        assertEquals(Integer.valueOf(0), ok.getIntValue("missing"));
        assertEquals("", ok.getStringValue("missing"));
        // The entry 4 is not an object and is skipped, leaving one address.
        assertEquals(1, ok.toAddressList().size());
        assertTrue(ok.getAdviceList("advices").isEmpty());
        assertNull(ok.getStringArray("missing"));
        assertNull(ok.getRouteValue("route"));
    }

    @Test
    public void booleansAreANumberOfOneOrTheText() throws JSONException {
        // Only 1, the text "true" and JSON true read as true; 2, -1 and a missing key read as
        // false.
        APIAsyncRequest ok = answered("{\"status\": 0, \"one\": 1, \"two\": 2, \"text\": \"true\", \"flag\": true, \"minus\": -1}");
        assertTrue(ok.getBooleanValue("one"));
        assertFalse(ok.getBooleanValue("two"));
        assertTrue(ok.getBooleanValue("text"));
        assertTrue(ok.getBooleanValue("flag"));
        assertFalse(ok.getBooleanValue("minus"));
        assertFalse(ok.getBooleanValue("missing"));
    }

    @Test
    public void cancelEndsTheWaitAndDropsTheListener() throws JSONException {
        List<APIAsyncRequest> told = new ArrayList<>();
        APIAsyncRequest req = new APIAsyncRequest(new JSONObject("{\"request_id\": 8}"));
        req.setResultListener(told::add);
        req.cancel();
        // After cancel, waitForResult returns true even with -1 as its timeout, and the status
        // reads -1.
        assertTrue(req.waitForResult(-1));
        assertEquals(-1, req.toStatus());
        // A result set after cancel still moves the status to 0, but the listener that cancel
        // dropped hears nothing.
        req.setResult(new JSONObject("{\"result\": {\"status\": 0}}"));
        assertTrue(told.isEmpty());
        assertEquals(0, req.toStatus());
    }

    @Test
    public void waitForResultTimesOut() throws JSONException {
        APIAsyncRequest req = new APIAsyncRequest(new JSONObject("{\"request_id\": 9}"));
        long start = System.nanoTime();
        assertFalse(req.waitForResult(50));
        // Checks that at least 40 ms passed rather than 50, leaving slack for the clock.
        assertTrue(System.nanoTime() - start >= 40_000_000L);
    }
}
