/*
 * Binds the navigation app's service by component and talks to it over Messengers: exec wraps each
 * request in a Message that carries the JSON and the caller's package and names mReplyTo as the
 * place for answers. Requests made before onServiceConnected wait in mQueue and are sent in order
 * once the binder arrives. Answers come back on a HandlerThread, where a MSG_REPLY message goes to
 * the dispatcher's reply and any other what value is taken as a notification type. Shared fields
 * are guarded by the instance lock, and hibernate, open and close cycle the binding while queued
 * requests stay in place.
 */
package hr.zalritro.arthur.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Link to the navigation app's bound service, over Android's Messenger. Replies and
 * notifications arrive on the link's own thread, so a caller may block in
 * {@link APIAsyncRequest#waitForResult(long)}.
 */
public class ServiceLink implements APILink {
    private final static String tag = "arthur.api";

    /** The action that the navigation app's service answers. */
    public static final String SERVICE_ACTION = "hr.zalritro.arthur.api.SERVICE";
    /** The service's meta-data that names its URL scheme. */
    public static final String META_URL_SCHEME = "url_scheme";
    /** The message kind of a reply; a notification carries its NOTIFY_ type instead. */
    public static final int MSG_REPLY = 0;

    private final Context mContext;
    private final ComponentName mComponent;
    private final ResponseDispatcher mDispatcher = new ResponseDispatcher();
    private final Messenger mReplyTo;
    /**
     * Holds messages made while mService is null; guarded by the instance lock and emptied only in
     * onServiceConnected.
     */
    private final List<Message> mQueue = new ArrayList<>();
    private Messenger mService;
    private boolean mBound;
    /**
     * Remembers the last hibernate argument so that a repeated call does nothing.
     */
    private boolean mHibernating;
    private LinkDied mLinkDied;

    /**
     * Gives the URL scheme and component of each installed service that answers
     * {@link #SERVICE_ACTION}. A service that names no scheme is left out.
     */
    public static Hashtable<String, ComponentName> getInstalledServices(Context context) {
        Hashtable<String, ComponentName> ret = new Hashtable<>();
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(SERVICE_ACTION), PackageManager.GET_META_DATA);
        for (ResolveInfo ri : services) {
            // Meta-data is only filled in because the query asks for GET_META_DATA; a service
            // without it cannot name a scheme.
            if (ri.serviceInfo == null || ri.serviceInfo.metaData == null) continue;
            String scheme = ri.serviceInfo.metaData.getString(META_URL_SCHEME);
            // Two services naming one scheme leave only the later one in the table, because put
            // replaces.
            if (scheme != null)
                ret.put(scheme, new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
        }
        return ret;
    }

    public ServiceLink(Context context, ComponentName component) {
        mContext = context;
        mComponent = component;
        // Each ServiceLink starts its own HandlerThread; the Messenger built on its looper is what
        // every outgoing message names in replyTo.
        HandlerThread thread = new HandlerThread("arthur.api.ServiceLink");
        thread.start();
        mReplyTo = new Messenger(new Handler(thread.getLooper(), msg -> {
            // A reply has what 0, so notification types must be non-zero for the two to be told
            // apart.
            if (msg.what == MSG_REPLY)
                mDispatcher.reply(processResponse(msg));
            else
                mDispatcher.notification(msg.what, msg.getData().getString(API.api_data_key));
            // Returning true tells the Handler the message was handled.
            return true;
        }));
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Holding the same lock as exec makes the flush atomic with it, so no request can be
            // queued after the flush and left behind, or sent ahead of earlier queued ones.
            synchronized (ServiceLink.this) {
                mService = new Messenger(service);
                for (Message msg : mQueue)
                    send(msg);
                mQueue.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            died();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            died();
        }
    };

    private void died() {
        LinkDied ld;
        synchronized (this) {
            // Only the messenger is dropped; mBound stays true, so the next open unbinds before
            // binding again.
            mService = null;
            ld = mLinkDied;
        }
        // The listener runs after the lock is released, so whatever it does, such as calling open,
        // does not run while this link's monitor is held.
        if (ld != null) ld.onLinkDied(this);
    }

    /**
     * Turns a reply message into the answer that it carries.
     */
    @Override
    public JSONObject processResponse(Object response) {
        // Only a Message may be passed; a reply without a data string gives null through parse,
        // which reply drops.
        return ResponseDispatcher.parse(((Message) response).getData().getString(API.api_data_key));
    }

    /**
     * Sends the request, or keeps it until the service is connected.
     * @param bringToForeground true to bring the navigation app's UI forward
     */
    @Override
    public synchronized APIAsyncRequest exec(boolean bringToForeground, APIAsyncRequest req) {
        mDispatcher.expect(req);
        // what is 0, the MSG_REPLY value, and arg1 carries 1 or 0 for bringToForeground.
        Message msg = Message.obtain(null, 0, bringToForeground ? 1 : 0, 0);
        Bundle data = new Bundle();
        data.putString(API.api_data_key, req.getRequest().toString());
        data.putString(API.api_id_key, mContext.getPackageName());
        msg.setData(data);
        msg.replyTo = mReplyTo;
        // A message also waits here after close or hibernate, since unbind clears mService; it
        // goes out on the next connection.
        if (mService == null)
            mQueue.add(msg);
        else
            send(msg);
        return req;
    }

    private void send(Message msg) {
        try {
            // A failed send is only logged; the request stays in the dispatcher and its waiter
            // gets no answer.
            mService.send(msg);
        } catch (RemoteException e) {
            Log.e(tag, "service is gone", e);
        }
    }

    /**
     * Binds the service; a binding that died is released first.
     */
    @Override
    public synchronized void open() {
        if (mBound) unbind();
        Intent intent = new Intent(SERVICE_ACTION).setComponent(mComponent);
        // When bindService returns false, mBound stays false and exec keeps queueing, since
        // mService is never set.
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mBound) Log.e(tag, "cannot bind " + mComponent);
    }

    @Override
    public synchronized void close() {
        if (mBound) unbind();
    }

    private void unbind() {
        mContext.unbindService(mConnection);
        mBound = false;
        mService = null;
    }

    /**
     * While hibernating the binding is released and new requests wait; waking binds again and
     * sends them.
     */
    @Override
    public synchronized void hibernate(boolean hibernate) {
        if (hibernate == mHibernating) return;
        mHibernating = hibernate;
        // Hibernating goes through close and waking through open, so requests made while asleep
        // are queued and sent after the new binding connects.
        if (hibernate)
            close();
        else
            open();
    }

    @Override
    public synchronized boolean connected() {
        // Connected means the binder has arrived, not merely that bindService returned true.
        return mService != null;
    }

    @Override
    public synchronized void setOnLinkDied(LinkDied ld) {
        mLinkDied = ld;
    }
}
