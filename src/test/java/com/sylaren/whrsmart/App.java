/*
 * Builds MainActivity under Robolectric and drives it from the test thread. exec calls a plugin's
 * execute directly and collects its results in a Calls, while step runs the main looper one task
 * at a time, copies each javascript: URL the WebView loads into urls, and starts or stops the
 * services the app asks for. next and awaitUrl poll for up to ten seconds and call step between
 * polls, so work posted to the main thread gets run. The read index and the services map carry
 * state from one step to the next.
 */
package com.sylaren.whrsmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.blankj.utilcode.util.LogUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The app as Cordova starts it: MainActivity, its WebView and its plugins, driven from a test or the start command. */
public class App {
    /**
     * setup takes the activity through create, start and resume, so Cordova has loaded its config
     * and plugins by the time the fields below read the WebView.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    {
        // What the utilcode library's content provider, merged into a built app's manifest, does
        // at start-up: it sets the library up on the main thread.
        LogUtils.getConfig();
    }
    /** CordovaActivity gives its WebView the id 100. */
    public final SystemWebView view = activity.findViewById(100);
    public final CordovaWebView webView = view.getCordovaWebView();
    /** Each javascript: URL loaded into the WebView, in order. */
    public final List<String> urls = new ArrayList<>();
    /**
     * How far step has read into the shadow's loaded list, so each URL is copied into urls only
     * once; clearing urls doesn't move it.
     */
    private int read;
    /** The services the app started and has not stopped, by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** A callback that keeps every result the plugin sends. */
    public class Calls extends CallbackContext {
        public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        public boolean handled;

        Calls() {
            // The callback id is fixed because results go to the queue and never reach the
            // WebView.
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next result's status and message, such as "OK Home" or "ERROR Missing arguments". */
        public String next() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            PluginResult r;
            while ((r = results.poll(10, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
                step();
            }
            // Any status but OK reads as ERROR. The message is the result's encoded form, so a
            // string comes back quoted (OK "OK") and a number bare (OK 1); null means no result
            // arrived within ten seconds.
            return r == null ? null : (r.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ") + r.getMessage();
        }
    }

    public CordovaPlugin plugin(String feature) {
        return webView.getPluginManager().getPlugin(feature);
    }

    public Calls exec(String feature, String action, JSONArray args) throws Exception {
        Calls calls = new Calls();
        // execute returns false when the plugin doesn't know the action.
        calls.handled = plugin(feature).execute(action, args, calls);
        // Runs at once what the action posted to the main thread, so a result sent from such a
        // task is already queued when next polls.
        step();
        return calls;
    }

    public Calls exec(String feature, String action, Object... args) throws Exception {
        // The arguments become the array's elements, and with none the array is empty; a single
        // JSONArray argument picks the overload above instead.
        return exec(feature, action, new JSONArray(args));
    }

    /**
     * Runs what waits on the main thread one task at a time, noting each URL loaded, and does the
     * host's part for a service that the app starts or stops.
     */
    public void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            List<String> loaded = ((LoadedUrls) Shadow.extract(view)).loaded;
            while (read < loaded.size()) {
                String url = loaded.get(read++);
                if (url.startsWith("javascript:")) {
                    urls.add(url);
                }
            }
            ShadowApplication host = shadowOf(activity.getApplication());
            // Only one started and one stopped intent are taken per pass, so a further one waits
            // for the next pass or the next call of step.
            Intent started = host.getNextStartedService();
            if (started != null) {
                // A service is built and created once per class name; each later start reaches the
                // same instance as a new start command.
                services.computeIfAbsent(started.getComponent().getClassName(), name -> Robolectric.buildService(serviceClass(name), started).create())
                        .withIntent(started).startCommand(0, 1);
            }
            Intent stopped = host.getNextStoppedService();
            if (stopped != null && services.containsKey(stopped.getComponent().getClassName())) {
                // A stop for a service that isn't in the map is ignored.
                services.remove(stopped.getComponent().getClassName()).destroy();
            }
            // URLs and services are checked before this test so that whatever the last task did is
            // seen before returning.
            if (looper.isIdle()) {
                return;
            }
            looper.runOneTask();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for a loaded URL that contains the text, and returns it. */
    public String awaitUrl(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            for (String url : urls) {
                if (url.contains(text)) {
                    return url;
                }
            }
            // The sleep leaves time for other threads, such as the plugin's socket reader, to post
            // work for the next step.
            Thread.sleep(10);
        }
        return null;
    }
}
