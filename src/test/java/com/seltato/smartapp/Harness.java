package com.seltato.smartapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the web side of Cordova's bridge the way cordova.js does: the page load callbacks that
 * Robolectric doesn't fire, the "gap_init:" prompt that gives the bridge secret, then exec and
 * retrieveJsMessages on the "_cordovaNative" interface, decoding the answers. It also plays the
 * system's part that Robolectric only records: started services are delivered to one instance of
 * each service, and due alarms are fired.
 */
public class Harness {

    /** One plugin result as cordova.js decodes it. */
    public static class Result {
        public final String callbackId;
        public final boolean ok;
        public final boolean keepCallback;
        public final int status;
        public final String payload;

        Result(String encoded) {
            ok = encoded.charAt(0) == 'S';
            keepCallback = encoded.charAt(1) == '1';
            int space = encoded.indexOf(' ');
            int second = encoded.indexOf(' ', space + 1);
            status = Integer.parseInt(encoded.substring(2, space));
            callbackId = encoded.substring(space + 1, second);
            payload = encoded.substring(second + 1);
        }

        public JSONObject json() throws Exception {
            return new JSONObject(payload);
        }

        public String string() {
            return payload.substring(1);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final ExposedJsApi api;
    private final int secret;
    private int nextCallbackId;
    private final List<Result> results = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private Harness(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        webView.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Starts MainActivity as the launcher would and opens the bridge from its page. */
    public static Harness start() throws Exception {
        return new Harness(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** cordova.exec(ok, fail, service, action, args): returns the call's callback id. */
    public String exec(String service, String action, Object... args) throws Exception {
        String callbackId = service + (++nextCallbackId);
        decode(api.exec(secret, service, action, callbackId, new JSONArray(args).toString()));
        return callbackId;
    }

    /** Runs the main looper, then the results that reached the web side for this call so far. */
    public List<Result> results(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String encoded;
        while ((encoded = api.retrieveJsMessages(secret, false)) != null) {
            decode(encoded);
        }
        List<Result> mine = new ArrayList<>();
        for (Result result : results) {
            if (result.callbackId.equals(callbackId)) {
                mine.add(result);
            }
        }
        return mine;
    }

    /** Each event (a JSON object) that reached the callback, in order. */
    public List<JSONObject> eventObjects(String callbackId) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Result result : results(callbackId)) {
            if (result.payload.startsWith("{")) {
                events.add(result.json());
            }
        }
        return events;
    }

    /** The eventType of each event that reached the callback, in order. */
    public List<String> events(String callbackId) throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject event : eventObjects(callbackId)) {
            types.add(event.getString("eventType"));
        }
        return types;
    }

    /** Delivers each started service's intent, as the system does, until none is left. */
    public List<Intent> deliverStartedServices() throws Exception {
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Robolectric records bindService as a start too: the plugin binds, then starts, the same
            // intent, and the system delivers that start once.
            Intent next = shadowOf(activity.getApplication()).peekNextStartedService();
            if (next != null && next.toUri(0).equals(intent.toUri(0))) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A service that stopped itself is destroyed, unless a connection still binds it
            // (only BLEManager is bound).
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()
                    && shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            delivered.add(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }

    /** The running instance of a service that deliverStartedServices created. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    /** Fires the alarms that are due by the elapsed-realtime clock, then runs the main looper. */
    public int fireDueAlarms() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return fired;
    }

    /**
     * Waits for the app's own threads (and the remote device's), running the main looper and
     * delivering started services, until the condition holds; fails after five seconds.
     */
    public void await(String what, Check condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
            deliverStartedServices();
        }
    }

    /** A condition for await. */
    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the callback has had an event of this type, then returns the latest one. */
    public JSONObject awaitEvent(String callbackId, String eventType) throws Exception {
        await(eventType, () -> events(callbackId).contains(eventType));
        JSONObject latest = null;
        for (JSONObject event : eventObjects(callbackId)) {
            if (event.getString("eventType").equals(eventType)) {
                latest = event;
            }
        }
        return latest;
    }

    private void decode(String encoded) {
        int at = 0;
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            if (message.charAt(0) != 'J') {
                results.add(new Result(message));
            }
            at = space + 1 + length;
        }
    }
}
