/*
 * Sends requests as ACTION_VIEW intents and takes answers through a broadcast receiver that open
 * registers and close unregisters, so open must come before exec or replies have nowhere to land.
 * Each request is first handed to the ResponseDispatcher under its id, then written into the URI
 * along with the caller's package name. The receiver splits what comes back: broadcasts carrying
 * EXTRA_NOTIFY_TYPE go on as notifications, the rest are parsed as replies and matched by
 * request_id.
 */
package hr.zalritro.arthur.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

/**
 * Link to the navigation app through its URL scheme, for when no service of it is installed.
 * Requests go out as ACTION_VIEW intents on {@link API#api_url}; the app broadcasts its replies and
 * notifications back to the caller's package under {@link #ACTION_REPLY}.
 */
public class RemoteLink implements APILink {
    /** The action under which the navigation app broadcasts back to the caller's package. */
    public static final String ACTION_REPLY = "hr.zalritro.arthur.api.REPLY";
    /** The extra that holds a notification's NOTIFY_ type; a reply has none. */
    public static final String EXTRA_NOTIFY_TYPE = "notify_type";

    private final Context mContext;
    private final ResponseDispatcher mDispatcher = new ResponseDispatcher();
    /**
     * Makes open and close idempotent: close never unregisters a receiver that is not registered,
     * which Android rejects with an exception, and open never registers it twice.
     */
    private boolean mOpen;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The presence of the extra, not its value, decides the branch; the data is read from
            // API.api_data_key either way.
            if (intent.hasExtra(EXTRA_NOTIFY_TYPE))
                mDispatcher.notification(intent.getIntExtra(EXTRA_NOTIFY_TYPE, 0), intent.getStringExtra(API.api_data_key));
            else
                mDispatcher.reply(processResponse(intent));
        }
    };

    public RemoteLink(Context context) {
        mContext = context;
    }

    /**
     * Turns a reply intent into the answer that it carries.
     */
    @Override
    public JSONObject processResponse(Object response) {
        // Only an Intent may be passed; a missing data extra gives null through parse, which reply
        // then ignores.
        return ResponseDispatcher.parse(((Intent) response).getStringExtra(API.api_data_key));
    }

    /**
     * Sends the request through the URL scheme: as an activity start when the app's UI is to come
     * forward, else as a broadcast.
     */
    @Override
    public APIAsyncRequest exec(boolean bringToForeground, APIAsyncRequest req) {
        // The request is registered before the intent goes out, so a reply that comes back quickly
        // still finds it waiting.
        mDispatcher.expect(req);
        // The JSON request and the package name are URI-encoded so that their characters survive
        // as query values; the package name tells the app which package to broadcast back to.
        Uri uri = Uri.parse(API.api_url + API.api_data_key + "=" + Uri.encode(req.getRequest().toString())
                + "&" + API.api_id_key + "=" + Uri.encode(mContext.getPackageName()));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (bringToForeground) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {
            mContext.sendBroadcast(intent);
        }
        return req;
    }

    @Override
    public synchronized void open() {
        if (mOpen) return;
        IntentFilter filter = new IntentFilter(ACTION_REPLY);
        // From Android 13 (TIRAMISU) a dynamically registered receiver must state whether other
        // apps may reach it; it is exported because the replies come from the navigation app's
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            mContext.registerReceiver(mReceiver, filter);
        mOpen = true;
    }

    @Override
    public synchronized void close() {
        if (!mOpen) return;
        mContext.unregisterReceiver(mReceiver);
        mOpen = false;
    }
}
