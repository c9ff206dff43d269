/*
 * Runs the GmtOneShot plugin under Robolectric with a shadowed WifiManager that reports SSID
 * "Home" at a chosen frequency. startConfig keeps one run at a time and listens on UDP port 65534
 * for a device's 6-byte MAC. It passes that MAC in hex, with the sender's address, to
 * gmt_oneshot.receive in JavaScript, and only then answers the pending call. stopConfig ends a
 * run. The tests find out whether the listener has gone by trying to bind the port themselves.
 */
package com.lanrivex.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sylaren.whrsmart.App;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class GmtOneShotPluginTest {
    private App app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = new App();
        wifi = (WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 2412 MHz is 2.4 GHz channel 1; the connection info is set before Wi-Fi is turned on.
        connectTo(2412);
        wifi.setWifiEnabled(true);
    }

    private void connectTo(int frequency) {
        // Robolectric creates the WifiInfo; setConnectionInfo makes the WifiManager return it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * The listener lets its port go within its one-second receive timeout; one whose thread was
     * started just before may take the port a little later, so the wait begins after a pause.
     */
    @After
    public void tearDown() throws Exception {
        // Ends any run a test left behind.
        app.exec("GmtOneShot", "stopConfig");
        Thread.sleep(300);
        awaitListenerClosed();
    }

    @Test
    public void getSsidStripsQuotesAndNeedsWifi() throws Exception {
        assertEquals("OK \"Home\"", app.exec("GmtOneShot", "getSSID").next());
        wifi.setWifiEnabled(false);
        // With Wi-Fi off, getSSID fails with this fixed text.
        assertEquals("ERROR \"WiFi is not enabled.Please check wifi connection.\"", app.exec("GmtOneShot", "getSSID").next());
    }

    @Test
    public void startConfigPassesTheDeviceReplyToJavaScript() throws Exception {
        // The first call's answer comes only after the device reply, so its Calls object is kept.
        App.Calls start = app.exec("GmtOneShot", "startConfig", "Home", "secret", "key");
        // A second start while the first runs is refused at once.
        assertEquals("ERROR \"Smart config is running...\"", app.exec("GmtOneShot", "startConfig", "Home", "secret", "key").next());
        String url = null;
        try (DatagramSocket device = new DatagramSocket()) {
            byte[] mac = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc};
            // The listener may not be bound yet and UDP to an unbound port is dropped, so the MAC
            // is resent up to 100 times until awaitUrl returns something other than null.
            for (int i = 0; i < 100 && url == null; i++) {
                device.send(new DatagramPacket(mac, 6, InetAddress.getLoopbackAddress(), 65534));
                url = app.awaitUrl("gmt_oneshot");
            }
        }
        // The MAC bytes become lower-case hex, and the sender is the loopback address.
        assertEquals("javascript:setTimeout(function(){gmt_oneshot.receive('123456789abc','127.0.0.1');}, 0);", url);
        // The first startConfig answers OK once the reply is handled.
        assertEquals("OK \"OK\"", start.next());
        awaitListenerClosed();
        // poll() does not wait, so this passes when there is no answer yet; it fails only if the
        // run is still reported as running.
        assertNotEquals("ERROR \"Smart config is running...\"", app.exec("GmtOneShot", "startConfig", "Home", "secret", "key").results.poll());
    }

    @Test
    public void startConfigFailsOnA5GhzOnlyNetworkOrWithWifiOff() throws Exception {
        // 5180 MHz is a 5 GHz channel.
        connectTo(5180);
        App.Calls start = app.exec("GmtOneShot", "startConfig", "Home", "secret", "key");
        assertTrue(start.next().startsWith("ERROR"));
        Thread.sleep(100);
        // After the error, no second answer arrives for the same call.
        assertNull(start.results.poll());
        awaitListenerClosed();
        wifi.setWifiEnabled(false);
        assertEquals("ERROR \"WiFi is not enabled.Please check wifi connection.\"", app.exec("GmtOneShot", "startConfig", "Home", "secret", "key").next());
    }

    @Test
    public void startConfigFailsWhenTheReplyPortIsTaken() throws Exception {
        try (DatagramSocket taken = new DatagramSocket(65534)) {
            // With the port already bound, startConfig fails with ERROR_PORT_IN_USE.
            assertEquals("ERROR \"ERROR_PORT_IN_USE\"", app.exec("GmtOneShot", "startConfig", "Home", "secret", "key").next());
        }
    }

    @Test
    public void stopConfigEndsTheRun() throws Exception {
        String idle = app.exec("GmtOneShot", "stopConfig").next();
        // With nothing running, stopConfig still answers OK, but with text other than "OK".
        assertTrue(idle, idle.startsWith("OK \"") && !idle.equals("OK \"OK\""));
        App.Calls start = app.exec("GmtOneShot", "startConfig", "Home", "secret", "key");
        assertEquals("OK \"OK\"", app.exec("GmtOneShot", "stopConfig").next());
        // Stopping a run also answers the pending start with OK.
        assertEquals("OK \"OK\"", start.next());
        awaitListenerClosed();
        App.Calls again = app.exec("GmtOneShot", "startConfig", "Home", "secret", "key");
        Thread.sleep(100);
        // A new start gives no answer within 100 ms, so it is running again and waiting for a
        // reply.
        assertEquals(null, again.results.poll());
    }

    /** Waits until the plugin's listener has let UDP port 65534 go. */
    private static void awaitListenerClosed() throws InterruptedException {
        // Up to 300 tries 10 ms apart. Binding succeeds only when the port is free, and
        // try-with-resources releases it at once.
        for (int i = 0; i < 300; i++) {
            try (DatagramSocket probe = new DatagramSocket(65534)) {
                return;
            } catch (java.net.SocketException busy) {
                // A failed bind means the listener still holds the port.
                Thread.sleep(10);
            }
        }
        throw new AssertionError("port 65534 still bound");
    }
}
