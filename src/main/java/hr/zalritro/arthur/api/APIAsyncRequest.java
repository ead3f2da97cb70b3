package hr.zalritro.arthur.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class for API request and response that can be used synchronously (blocking)
 * or asynchronously. You should not create these objects directly but use the API class to do so.
 */
public class APIAsyncRequest {
    private final static String tag = "hr.zalritro.arthur.api";
    private final JSONObject mRequest;
    private JSONObject mResult;
    private final long mRequestID;
    private final String mAction;
    private IResultListener mListener;

    public interface IResultListener {
        /**
         * Notification for asynchronous responses
         * @param request request that was fullfilled
         */
        void onResult(APIAsyncRequest request);
    }

    /**
     * The request ID defaults to 0 and the action to an empty string when the request lacks them.
     * The full request JSON is logged at verbose level.
     */
    APIAsyncRequest(JSONObject requestData)
    {
        mRequest = requestData;
        mRequestID = requestData.optLong("request_id");
        mAction = requestData.optString("action", "");

        Log.v(tag, requestData.toString());
    }

    /**
     * Return request associated with this APIAsyncRequest.
     * @return action associated with this request
     */
    public String getAction() { return mAction; }

    /**
     * Return request ID of this APIAsyncRequest.
     * @return request ID associated with this request
     */
    public long getRequestId() { return mRequestID; }

    /**
     * @return original request object
     */
    public JSONObject getRequest() { return mRequest; }

    /**
     * For asynchronous execution while in the listener, use this method to
     * get the raw result of this request.
     * @return raw json result of the request
     */
    public synchronized JSONObject getResult() { return mResult; }

    /**
     * Threads blocked in waitForResult are woken first, but they cannot resume until this method
     * returns. The listener runs on the caller's thread while the lock is still held, so a slow
     * listener delays every waiter.
     */
    public synchronized void setResult(JSONObject r)
    {
        mResult = r;
        notifyAll();
        if (mListener != null)
            mListener.onResult(this);
    }

    /**
     * Wait for the result synchronously (block until result present)
     * @param timeout_ms timeout in milliseconds, use less than 0 for no timeout
     * @return true if a result was present, false if result was not present (or timeout occurred)
     */
    public boolean waitForResult(long timeout_ms) {
        synchronized (this) {
            try {
                // result may already have been set before we started waiting
                if (mResult != null)
                    return true;

                // The wait goes on after a spurious wakeup until the result or the deadline comes.
                // A timeout of 0 returns at once.
                long deadline = System.currentTimeMillis() + timeout_ms;
                while (mResult == null) {
                    long left = deadline - System.currentTimeMillis();
                    if (timeout_ms < 0)
                        wait();
                    else if (left > 0)
                        wait(left);
                    else
                        break;
                }

                // Any non-null result counts here, including the one placed by cancel. So true
                // means a response or cancellation arrived, not that the request succeeded.
                return getResult() != null;
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, and the thread's interrupt flag is set
                // again so that the caller can tell it from a timeout.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Set a result listener which will be notified when this APIAsyncRequest is filled
     * @param listener notification for asynchronous calls
     */
    public void setResultListener(IResultListener listener) { mListener = listener; }

    /**
     * Convert request to a status (convenience function)
     *
     * @return status or -1 in case of error.
     */
    public int toStatus() {
        // The status check is skipped, so negative codes are returned as they are. RESULT_FAIL also
        // stands for a missing result, a missing "result" object or a missing "status" field.
        JSONObject obj = getRespObject(true);

        return obj == null ?
                API.RESULT_FAIL :
                obj.optInt("status", API.RESULT_FAIL);
    }

    /**
     * Generate a list of address objects from the api result
     * @return list of addresses
     */
    public List<GeoAddress> toAddressList()
    {
        JSONObject obj = getRespObject();
        List<GeoAddress> addresses = new ArrayList<>();

        // null means there is no usable result. A missing "places" field gives an empty list
        // instead, and array entries that are not objects are skipped.
        if (obj == null)
            return null;
        JSONArray places = obj.optJSONArray("places");

        if (places == null) {
            Log.i(tag, String.format(Locale.US, "no places: %s", obj.optString("action")));
            return addresses;
        }
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place != null)
                addresses.add(GeoAddress.fromJSON(place));
        }
        return addresses;
    }

    /**
     * Generate a list of advice objects from the api result with the field name given
     * @param field_name name of the json field name to get the advices from. Useful to provide different field names.
     * @return list of advices
     */
    public List<Advice> getAdviceList(String field_name)
    {
        JSONObject obj = getRespObject();
        List<Advice> advices = new ArrayList<>();

        if (obj == null)
            return null;
        JSONArray json_advices = obj.optJSONArray(field_name);

        if (json_advices == null) {
            Log.i(tag, String.format(Locale.US, "no advices: %s", obj.optString("action")));
            return advices;
        }
        for (int i = 0; i < json_advices.length(); i++) {
            JSONObject advice = json_advices.optJSONObject(i);
            if (advice != null)
                advices.add(Advice.fromJSON(advice));
        }
        return advices;
    }

    /**
     * Get an advice from the api result with the field name given
     * @return advice
     */
    public Advice getAdvice(String field_name)
    {
        JSONObject obj = getRespObject();

        if (obj == null)
            return null;
        JSONObject json_advice = obj.optJSONObject(field_name);
        if (json_advice == null) {
            Log.i(tag, String.format(Locale.US, "no advice: %s", obj.optString("action")));
            return null;
        }
        return Advice.fromJSON(json_advice);
    }

    /**
     * Generate a list of voice objects from the api result
     * @return list of voices
     */
    public List<Voice> getVoiceList()
    {
        JSONObject obj = getRespObject();
        List<Voice> voices = new ArrayList<>();

        if (obj == null)
            return null;
        JSONArray json_voices = obj.optJSONArray("voices");

        if (json_voices == null) {
            Log.i(tag, String.format(Locale.US, "no advices: %s", obj.optString("action")));
            return voices;
        }
        for (int i = 0; i < json_voices.length(); i++) {
            JSONObject voice = json_voices.optJSONObject(i);
            if (voice != null)
                voices.add(Voice.fromJSON(voice));
        }
        return voices;
    }

    /**
     * Generate an integer from the api result
     * @param name field name of the json field to get the value from
     * @return the integer value, null in case of invalid call, error
     */
    public Integer getIntValue(String name)
    {
        JSONObject ret = getRespObject();
        // A field absent from an accepted result yields 0, not null. null only means the result
        // itself was rejected.
        return ret == null ? null : ret.optInt(name);
    }

    /**
     * Generate a VersionInfo object from the api result
     *
     * @return VersionInfo
     */
    public VersionInfo getVersionInfo()
    {
        JSONObject ret = getRespObject(true);
        return ret == null ? null : VersionInfo.fromJSON(ret);
    }

    /**
     * Generate a boolean field from the api result
     * @param name field name of the json field to get the value from
     * @return the boolean value, null in case of invalid call, error
     */
    public Boolean getBooleanValue(String name)
    {
        JSONObject obj = getRespObject();
        if (obj == null)
            return null;
        // Numbers are tested first, and only 1 is true, so 0 and 2 read false. The -1 default
        // sends missing or non-numeric values to optBoolean, which also accepts the text "true". A
        // stored -1 takes that path too and reads false.
        int int_val = obj.optInt(name, -1);
        return int_val == -1 ?
                obj.optBoolean(name) :
                int_val == 1;
    }
    /**
     * Generate a string field from the api result
     * @param name field name of the json field to get the value from
     * @return the string value, null in case of invalid call, error
     */
    public String getStringValue(String name) { return getStringValue(name, false); }
    public String getStringValue(String name, boolean ignoreStatus)
    {
        JSONObject ret = getRespObject(ignoreStatus);
        // A missing field gives an empty string. null only means the result was rejected.
        return ret == null ? null : ret.optString(name);
    }
    /**
     * Generate a double field from the api result
     * @param name field name of the json field to get the value from
     * @return the double value, 0.0 in case of invalid call, error
     */
    public double getDoubleValue(String name)
    {
        JSONObject ret = getRespObject();
        return ret == null ? 0.0 : ret.optDouble(name, 0.0);
    }

    /**
     * Generate a JSONObject field from the api result
     * @param name field name of the json field to get the object from
     * @return a json object
     */
    public JSONObject getJsonObject(String name)
    {
        JSONObject ret = getRespObject();
        if (ret == null)
            return null;
        return ret.optJSONObject(name);
    }

    /**
     * Generate an address from the api result
     * @param name field name of the json field to get the value from
     * @return the address, null in case of failure
     */
    public GeoAddress getAddressValue(String name)
    {
        JSONObject obj = getRespObject();
        if (obj == null)
            return null;
        JSONObject result = obj.optJSONObject(name);
        if (result == null)
            Log.e(tag, String.format(Locale.US, "API error: %s %s field does not exist", obj.optString("action"), name));
        return GeoAddress.fromJSON(result);
    }

    /**
     * Generate a string array from the api result
     * @param name field name of the json field array to get the strings from
     * @return the string array, null in case of invalid call, error
     */
    public String[] getStringArray(String name)
    {
        JSONObject obj = getRespObject();
        if (obj == null)
            return null;
        JSONArray respArray = obj.optJSONArray(name);

        if (respArray == null) {
            Log.e(tag, "result object si NULL in API call - API error ");
            return null;
        }

        String []ret = new String[respArray.length()];

        for (int i = 0; i < ret.length; i++)
            ret[i] = respArray.optString(i);

        return ret;
    }

    /**
     * Generate a Byte array from the api result
     * @param name field name of the json field array to get the bytes from
     * @return the byte array, null in case of invalid call, error
     */
    public Byte[] getByteArray(String name)
    {
        JSONObject obj = getRespObject();
        if (obj == null) {
            return null;
        }

        JSONArray respArray = obj.optJSONArray(name);
        if (respArray == null) {
            Log.e(tag, "result object si NULL in API call - API error ");
            return null;
        }

        Byte []ret = new Byte[respArray.length()];

        for (int i = 0; i < ret.length; i++)
            ret[i] = (byte)respArray.optInt(i);

        return ret;
    }

    /**
     * Generate a single route object from the api result
     * @param name json field with a single route
     * @return a route object or null in case of failure
     */
    public Route getRouteValue(String name)
    {
        JSONObject obj = getRespObject();
        if (obj == null)
            return null;
        JSONObject routeObj = obj.optJSONObject(name);

        if (routeObj == null)
            return null;
        return Route.fromJSON(routeObj);
    }

    /**
     * Return a list of route objects from the api result
     * @param name name of the json field used to get the route array
     * @return list of routes or null in case of failure
     */
    public List<Route> getRouteList(String name)
    {
        JSONObject obj = getRespObject();

        if (obj == null)
            return null;
        JSONArray respArray = obj.optJSONArray(name);

        if (respArray == null)
            return null;
        List<Route> ret = new ArrayList<>();

        for (int i = 0; i < respArray.length(); i++)
            ret.add(Route.fromJSON(respArray.optJSONObject(i)));
        return ret;
    }

    /**
     * Check if the has_more_data field is set in the request result
     * @return true if more data to be returned, false otherwise
     */
    public synchronized boolean hasMoreData()
    {
        JSONObject ret = getRespObject();

        if (ret == null)
            return false;
        return ret.optBoolean("has_more_data");
    }

    /**
     * Signal the request to stop from working
     */
    public synchronized void cancel()
    {
        // The listener is dropped while the lock is held. A result arriving later through
        // setResult is stored but not delivered to any listener.
        mListener = null;

        // RESULT_CANCELED is stored at the top level, not inside "result", so getRespObject
        // rejects a cancelled request. toStatus then reports RESULT_FAIL rather than
        // RESULT_CANCELED, while waitForResult returns true.
        mResult = new JSONObject();
        try {
            mResult.put("status", API.RESULT_CANCELED);
        } catch (JSONException e) { }

        notifyAll();
    }

    private JSONObject getRespObject() { return getRespObject(false); }
    private JSONObject getRespObject(boolean ignoreStatuses)
    {
        JSONObject result;
        JSONObject ret;
        int status;

        // Every getter goes through here. It returns the inner "result" object, or null when no
        // response arrived, the response has no "result" object, or the status is negative.
        if (mResult == null) {
            Log.e(tag, "NULL argument in API call - possibly timeout");
            return null;
        }
        if ((result = mResult.optJSONObject("result")) == null) {
            Log.e(tag, "result object is NULL in API call - API error");
            return null;
        }

        if (ignoreStatuses)
            return result;

        // A missing "status" counts as -1, so results without a status are rejected unless
        // ignoreStatuses is set.
        if ((status = result.optInt("status", -1)) < 0) {
            Log.e(tag, String.format(Locale.US, "API error: %s %d", result.optString("action"), status));
            return null;
        }
        return result;
    }
}
