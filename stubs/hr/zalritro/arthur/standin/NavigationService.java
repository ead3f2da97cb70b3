// Stand-in for the navigation app's bound service, which ServiceLink reaches: it answers each
// request message with a reply to its replyTo, through the stand-in's NavigationApp. install()
// puts it into Robolectric's package manager and bindService, as the real app would be installed.
package hr.zalritro.arthur.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import hr.zalritro.arthur.api.API;
import hr.zalritro.arthur.api.ServiceLink;

/**
 * Requests are handled one message at a time on the service's own handler thread, and the answer
 * goes back to the sender's replyTo as a MSG_REPLY; a request whose data is not JSON is answered
 * with "not json".
 */
public class NavigationService extends Service {
    public static final String PACKAGE = "hr.zalritro.arthur.standin";

    private NavigationApp app;
    private Messenger messenger;

    /**
     * Installs the stand-in app's service under the given URL scheme and makes bindService reach
     * it. Returns the app behind it.
     */
    public static NavigationApp install(Application application, String urlScheme) {
        ComponentName name = new ComponentName(PACKAGE, NavigationService.class.getName());
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = name.getClassName();
        service.exported = true;
        service.metaData = new Bundle();
        service.metaData.putString(ServiceLink.META_URL_SCHEME, urlScheme);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = PACKAGE;
        service.applicationInfo = pkg.applicationInfo;
        shadowOf(application.getPackageManager()).installPackage(pkg);
        shadowOf(application.getPackageManager()).addOrUpdateService(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(name, new IntentFilter(ServiceLink.SERVICE_ACTION));

        NavigationService svc = Robolectric.buildService(NavigationService.class).create().get();
        svc.app = new NavigationApp();
        shadowOf(application).setComponentNameAndServiceForBindService(name, svc.onBind(null));
        // as on Android, unbinding tells the client nothing
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        return svc.app;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("standin.NavigationService");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handle(Message msg) {
        Messenger client = msg.replyTo;
        try {
            JSONObject request = new JSONObject(msg.getData().getString(API.api_data_key));
            send(client, ServiceLink.MSG_REPLY, app.handle(request, (type, data) -> send(client, type, data)).toString());
        } catch (JSONException e) {
            send(client, ServiceLink.MSG_REPLY, "not json");
        }
        return true;
    }

    private static void send(Messenger client, int what, String data) {
        Message msg = Message.obtain(null, what);
        msg.getData().putString(API.api_data_key, data);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
