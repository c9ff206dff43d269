/*
 * Starts the app and checks three things: MainActivity itself was built and not a subclass, the
 * WebView shows the start page from config.xml, and the five plugin features are registered.
 */
package com.sylaren.whrsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithConfigXmlLoaded() {
        App app = new App();
        assertTrue(app.activity.getClass() == MainActivity.class);
        assertEquals("file:///android_asset/www/index.html", app.webView.getUrl());
        for (String feature : new String[] {"GmtOneShot", "WhrSocket", "SmartSocket", "WhrPush", "WhrVoice"}) {
            assertTrue(feature, app.webView.getPluginManager().getPluginEntries().stream().anyMatch(e -> e.service.equals(feature)));
        }
    }
}
