/*
 * Replaces Robolectric's WebView shadow so that every URL passed to loadUrl is appended to loaded
 * before the usual handling; App reads that list through Shadow.extract.
 */
package com.sylaren.whrsmart;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every URL loaded rather than only the last one. */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView {
    public final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }
}
