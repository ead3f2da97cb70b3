/*
 * Both links share this logic in one order: exec calls expect before sending, and the link's
 * receiving side turns each answer into JSON with parse and hands it to reply, or hands
 * notification data to notification. mWaiting is a Hashtable, whose methods are synchronized, so
 * expect on the sending thread and reply on the link's receiving thread may run at once.
 */
package hr.zalritro.arthur.api;

import android.util.Log;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What both links do with the navigation app's answers: each request waits here under its
 * request_id until its reply comes, and notifications go on to {@link APINotifications}.
 */
final class ResponseDispatcher {
    private final static String tag = "arthur.api";
    private final Hashtable<Long, APIAsyncRequest> mWaiting = new Hashtable<>();

    /**
     * Keeps the request until the reply with its request_id arrives.
     */
    void expect(APIAsyncRequest req) {
        // A second request with the same id replaces the first, which then never gets its result.
        mWaiting.put(req.getRequestId(), req);
    }

    /**
     * Parses the answer text that a link carried, or gives null when it is no JSON object.
     */
    static JSONObject parse(String answer) {
        if (answer == null) return null;
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            Log.e(tag, "malformed reply: " + answer);
            return null;
        }
    }

    /**
     * Hands a reply to the request that waits for its request_id. A reply that nothing waits for
     * is dropped.
     */
    void reply(JSONObject answer) {
        if (answer == null) return;
        // remove both finds and forgets the request, so a duplicate reply finds nothing; a missing
        // request_id reads as 0 and matches only a request whose id is 0.
        APIAsyncRequest req = mWaiting.remove(answer.optLong("request_id"));
        if (req == null) {
            Log.w(tag, "no request waits for " + answer.optLong("request_id"));
            return;
        }
        req.setResult(answer);
    }

    /**
     * Hands a notification of one NOTIFY_ type to the registered listeners.
     */
    void notification(int type, String data) {
        APINotifications.instance().fireNotification(type, data);
    }
}
