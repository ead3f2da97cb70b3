// Stand-in for the navigation app's URL scheme, which RemoteLink reaches: it takes ACTION_VIEW
// intents of its scheme and answers each by a broadcast to the package in api_id_key, through the
// stand-in's NavigationApp.
package hr.zalritro.arthur.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import hr.zalritro.arthur.api.API;
import hr.zalritro.arthur.api.RemoteLink;

public class UrlSchemeReceiver extends BroadcastReceiver {
    public final NavigationApp app = new NavigationApp();
    private final Application application;
    private final String scheme;

    private UrlSchemeReceiver(Application application, String scheme) {
        this.application = application;
        this.scheme = scheme;
    }

    /**
     * Registers the stand-in app for ACTION_VIEW intents of the URL scheme; no service of it is
     * installed.
     */
    public static UrlSchemeReceiver install(Application application, String urlScheme) {
        UrlSchemeReceiver receiver = new UrlSchemeReceiver(application, urlScheme);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(urlScheme);
        application.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        return receiver;
    }

    /**
     * The host's part for requests that bring the app forward: Robolectric only records an
     * activity start, so the stand-in takes each recorded start of its scheme.
     */
    public void takeStartedActivities() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null)
            if (intent.getData() != null && scheme.equals(intent.getData().getScheme()))
                onReceive(application, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        String client = uri.getQueryParameter(API.api_id_key);
        String answer;
        try {
            JSONObject request = new JSONObject(uri.getQueryParameter(API.api_data_key));
            answer = app.handle(request, (type, data) -> context.sendBroadcast(
                    reply(client, data).putExtra(RemoteLink.EXTRA_NOTIFY_TYPE, type))).toString();
        } catch (JSONException e) {
            answer = "not json";
        }
        context.sendBroadcast(reply(client, answer));
    }

    private static Intent reply(String client, String data) {
        return new Intent(RemoteLink.ACTION_REPLY).setPackage(client).putExtra(API.api_data_key, data);
    }
}
