/*
 * Runs as a test so that Robolectric supplies Android, and reads what to call from system
 * properties: feature, a comma-separated action list and args. Each action is executed through
 * App, and then, for wait milliseconds (3000 by default), its results and every new javascript:
 * URL are printed.
 */
package com.sylaren.whrsmart;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs a plugin action as the app's JavaScript does and prints what comes back.
 * mvn test -Dtest=RunAction -Dfeature=GmtOneShot -Daction=getSSID -Dargs='[]' [-Dwait=3000]
 * Several actions, one after the other: -Daction=init,getPushToken -Dargs='[[],[]]'
 */
@RunWith(RobolectricTestRunner.class)
public class RunAction {
    @Test
    public void run() throws Exception {
        App app = new App();
        String feature = System.getProperty("feature");
        String[] actions = System.getProperty("action").split(",");
        // With one action, args is that action's argument array; with several, it must hold one
        // array per action, in order.
        JSONArray args = new JSONArray(System.getProperty("args", "[]"));
        // Counts the URLs already printed across all actions, so each one is shown once.
        int shown = 0;
        for (int i = 0; i < actions.length; i++) {
            System.out.println(">> " + feature + "." + actions[i]);
            App.Calls calls = app.exec(feature, actions[i], actions.length == 1 ? args : args.getJSONArray(i));
            if (!calls.handled) {
                System.out.println("<< not an action of this plugin");
            }
            long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
            while (System.currentTimeMillis() < end) {
                PluginResult r;
                while ((r = calls.results.poll()) != null) {
                    // getStatus is an ordinal, used here as an index into the status names.
                    System.out.println("<< result " + PluginResult.StatusMessages[r.getStatus()] + ": " + r.getMessage());
                }
                app.step();
                while (shown < app.urls.size()) {
                    System.out.println("<< " + app.urls.get(shown++));
                }
                Thread.sleep(10);
            }
        }
    }
}
