/*
 * Dispatches asynchronous notifications through one shared instance. fireNotification takes a
 * numeric type and a JSON text, parses the text into the matching model object or values, and
 * calls the matching callback on each registered listener in registration order. Some types reach
 * only listeners that also implement INotificationListener2 or INotificationListener3.
 * Registration, removal and dispatch all lock the instance, so a dispatch finishes before another
 * thread can change the listener list.
 */
package hr.zalritro.arthur.api;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages notifications. It passes asynchronous notifications to
 * all registered notification listeners.
 */
public class APINotifications {
    public static final int NOTIFY_ROUTING = 1;
    public static final int NOTIFY_ADVICES = 2;
    public static final int NOTIFY_SPEED_LIMITS = 4;
    public static final int NOTIFY_SPEED_CAMERAS = 8;
    public static final int NOTIFY_POSITION_DATA = 16;
    public static final int NOTIFY_SPEED_VIOLATIONS = 32;
    public static final int NOTIFY_GEO_FENCE = 64;
    public static final int NOTIFY_FAVORITES = 128;
    /**
     * Each type above is a single bit, and NOTIFY_ALL is all eight of them OR-ed together.
     * fireNotification compares the type with ==, so this combined value matches no branch and
     * notifies nobody.
     */
    public static final int NOTIFY_ALL = 255;

    private final static String tag = "arthur.api";
    private final ArrayList<INotificationListener> mNotifyQueue = new ArrayList<>();
    private static APINotifications sInstance;

    private APINotifications() {}

    /**
     * Creates the instance on the first call; the static lock keeps two threads from each creating
     * one.
     */
    public static synchronized APINotifications instance()
    {
        if (sInstance == null)
            sInstance = new APINotifications();
        return sInstance;
    }

    /**
     * Listeners run while this instance's lock is held. A callback that adds or removes a listener
     * on the same thread changes mNotifyQueue during the for-each loop, which the ArrayList
     * iterator reports with ConcurrentModificationException. A type with no branch is ignored.
     */
    public synchronized void fireNotification(long type, String data)
    {
        // Each branch parses data before its listener loop, so malformed JSON is caught below and
        // logged, and no listener hears of that notification.
        try {
            if (type == NOTIFY_ROUTING) {
                JSONObject jdata = new JSONObject(data);
                Route rt = Route.fromJSON(jdata);
                for (INotificationListener listener : mNotifyQueue)
                    listener.OnRoute(rt);

            } else if (type == NOTIFY_ADVICES) {
                JSONObject jdata = new JSONObject(data);
                Advice adv = Advice.fromJSON(jdata);
                for (INotificationListener listener : mNotifyQueue)
                    listener.OnAdvice(adv);

            } else if (type == NOTIFY_SPEED_CAMERAS) {
                JSONObject jdata = new JSONObject(data);
                SpeedCamera sc = SpeedCamera.fromJSON(jdata);
                for (INotificationListener listener : mNotifyQueue)
                    listener.OnSpeedCamera(sc.LimitKmh, sc.DistanceMeters);

            } else if (type == NOTIFY_SPEED_LIMITS) {
                JSONObject jdata = new JSONObject(data);
                // A missing speed_limit field yields 0.
                int sl = jdata.optInt("speed_limit");
                for (INotificationListener listener : mNotifyQueue)
                    listener.OnSpeedLimit(sl);

            } else if (type == NOTIFY_POSITION_DATA) {
                JSONObject jdata = new JSONObject(data);
                PositionData pd = PositionData.fromJSON(jdata);
                for (INotificationListener listener : mNotifyQueue) {
                    // Position data goes only to listeners that also implement
                    // INotificationListener2, and the others skip it.
                    if (listener instanceof INotificationListener2)
                        ((INotificationListener2) listener).OnPositionData(pd);
                }
            } else if (type == NOTIFY_SPEED_VIOLATIONS) {
                JSONObject jdata = new JSONObject(data);
                int sl = jdata.optInt("speed_limit");
                int cs = jdata.optInt("speed");
                for (INotificationListener listener : mNotifyQueue) {
                    if (listener instanceof INotificationListener2)
                        ((INotificationListener2) listener).OnSpeedViolations(sl, cs);
                }
            } else if (type == NOTIFY_GEO_FENCE) {
                    JSONObject jdata = new JSONObject(data);
                    String name = jdata.optString("name", "");
                    int event = jdata.optInt("event");
                    JSONObject posJson = jdata.optJSONObject("position");
                    PositionData pd = PositionData.fromJSON(posJson);
                    for (INotificationListener listener :  mNotifyQueue) {
                        if (listener instanceof INotificationListener3)
                            ((INotificationListener3) listener).OnGeoFenceEvent(name, event, pd);
                    }
            } else if (type == NOTIFY_FAVORITES) {
                    // Favorites arrive as a JSON array rather than an object. Each entry with a
                    // place key becomes a PlaceChange and every other entry a SavedRouteChange.
                    // Entries whose fromJSON returns null are dropped.
                    JSONArray jdata = new JSONArray(data);
                    ArrayList<SavedRouteChange> savedRouteChanges = new ArrayList<>();
                    ArrayList<PlaceChange> savedPlaceChanges = new ArrayList<>();
                    for (int i = 0; i < jdata.length(); i++){
                        JSONObject object = jdata.optJSONObject(i);
                        if (object.has("place")) {
                            PlaceChange pc = PlaceChange.fromJSON(object);
                            if (pc != null)
                                savedPlaceChanges.add(pc);
                        } else {
                            SavedRouteChange spc = SavedRouteChange.fromJSON(object);
                            if (spc != null)
                                savedRouteChanges.add(spc);
                        }
                    }
                    // Each list is delivered only when non-empty, and the same list instances go
                    // to every listener. For example, an array with two place entries and nothing
                    // else calls only OnPlaceChanged, with a list of two.
                    for (INotificationListener listener : mNotifyQueue) {
                        if (listener instanceof INotificationListener3) {
                            if (savedRouteChanges.size() > 0) {
                                 ((INotificationListener3)listener).OnSavedRouteChanged(savedRouteChanges);
                            }
                            if (savedPlaceChanges.size() > 0)
                                 ((INotificationListener3)listener).OnPlaceChanged(savedPlaceChanges);
                        }
                    }
                }
        } catch (JSONException e) {
            Log.e(tag, e.getLocalizedMessage());
        }
    }

    /**
     * Register a notification listener to receive asynchronous notifications.
     * @param listener new notification listener
     */
    public synchronized void addNotificationListener(INotificationListener listener)
    {
        // contains uses equals, so registering the same listener twice keeps one entry, and that
        // listener is notified once per event.
        if (!mNotifyQueue.contains(listener))
            mNotifyQueue.add(listener);
    }

    /**
     * Unregister a notification listener from asynchronous notifications.
     * @param listener previously registered notification listener
     * @return false if this listener was not registered or true if it had been
     */
    public synchronized boolean removeNotificationListener(INotificationListener listener)
    {
        // ArrayList.remove drops the first equal entry and reports whether it found one.
        return mNotifyQueue.remove(listener);
    }
}
