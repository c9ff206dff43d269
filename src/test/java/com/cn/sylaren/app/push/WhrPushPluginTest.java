/*
 * Runs the WhrPush Cordova plugin under Robolectric through App. exec calls an action, and next()
 * returns its answer as "OK" or "ERROR" followed by a JSON value. A push is simulated by
 * broadcasting the MESSAGE_RECEIVED intent. Delivery shows up in app.urls as a javascript: URL
 * that calls window.whr.plugins.push.receive. The tests cover calls before and after init,
 * repeated init, destroy, token deletion and the notification switch.
 */
package com.cn.sylaren.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.sylaren.whrsmart.App;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The push client keeps its state for the whole run, so the call before init goes first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WhrPushPluginTest {
    /**
     * JUnit creates a new test object for each method, so every test starts with its own App.
     */
    private final App app = new App();

    private void push(String msg) {
        // setPackage limits the broadcast to receivers in this app's package; the JSON goes in the
        // msg extra.
        app.activity.sendBroadcast(new Intent("com.honor.hms.cordova.push.MESSAGE_RECEIVED")
                .setPackage(app.activity.getPackageName()).putExtra("msg", msg));
    }

    @Test
    public void a_getPushTokenFailsBeforeInit() throws Exception {
        assertEquals("ERROR \"push client is not initialized\"", app.exec("WhrPush", "getPushToken").next());
    }

    @Test
    public void initPassesPushedMessagesOnUntilDestroy() throws Exception {
        assertEquals("OK \"OK\"", app.exec("WhrPush", "init").next());
        push("{\"title\":\"t\",\"n\":1}");
        // The pushed JSON reaches JavaScript unchanged as the call's argument.
        assertEquals("javascript:window.whr.plugins.push.receive({\"title\":\"t\",\"n\":1});", app.awaitUrl("push.receive"));
        // Cleared so the count below sees only what arrives after onDestroy.
        app.urls.clear();
        app.plugin("WhrPush").onDestroy();
        push("{\"title\":\"u\"}");
        // Lets pending work run first, so a URL that still arrived would be counted.
        app.step();
        assertEquals(0, app.urls.size());
    }

    @Test
    public void initAgainPassesEachMessageOnce() throws Exception {
        app.exec("WhrPush", "init");
        // A second init must not add a second delivery path: the single push below must give
        // exactly one URL.
        app.exec("WhrPush", "init");
        push("{\"n\":2}");
        app.awaitUrl("push.receive");
        app.step();
        assertEquals(1, app.urls.size());
    }

    @Test
    public void tokenStaysUntilDeleted() throws Exception {
        app.exec("WhrPush", "init");
        String token = app.exec("WhrPush", "getPushToken").next();
        // Asking twice without a delete returns the same token.
        assertEquals(token, app.exec("WhrPush", "getPushToken").next());
        assertEquals("OK \"OK\"", app.exec("WhrPush", "deleteToken").next());
        // After deleteToken the next request returns a different token.
        assertNotEquals(token, app.exec("WhrPush", "getPushToken").next());
    }

    @Test
    public void notificationStatusFollowsTheSwitch() throws Exception {
        app.exec("WhrPush", "init");
        assertEquals("OK \"OK\"", app.exec("WhrPush", "turnOffNotificationCenter").next());
        // The status answer is 0 when off and 1 when on.
        assertEquals("OK 0", app.exec("WhrPush", "getNotificationCenterStatus").next());
        assertEquals("OK \"OK\"", app.exec("WhrPush", "turnOnNotificationCenter").next());
        assertEquals("OK 1", app.exec("WhrPush", "getNotificationCenterStatus").next());
    }
}
