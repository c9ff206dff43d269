package com.sylaren.whrsmart;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs one plugin action as the app's JavaScript does and prints what comes back.
 * mvn test -Dtest=RunAction -Dfeature=GmtOneShot -Daction=getSSID -Dargs='[]' [-Dwait=3000]
 */
@RunWith(RobolectricTestRunner.class)
public class RunAction {
    @Test
    public void run() throws Exception {
        App app = new App();
        String feature = System.getProperty("feature"), action = System.getProperty("action");
        App.Calls calls = app.exec(feature, action, new JSONArray(System.getProperty("args", "[]")));
        System.out.println(">> " + feature + "." + action + (calls.handled ? "" : ": not an action of this plugin"));
        long end = System.currentTimeMillis() + Long.getLong("wait", 3000);
        int shown = 0;
        while (System.currentTimeMillis() < end) {
            PluginResult r;
            while ((r = calls.results.poll()) != null) {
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
