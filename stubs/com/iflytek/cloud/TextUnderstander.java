/*
 * Stand-in for iFlytek's speech SDK (TextUnderstander): the cloud speech service is not served by any registry and
 * is not rebuilt here. Only the members that the voice plugin calls.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Understands a text by answering, on another thread, a result that carries the text. */
public class TextUnderstander {
    /** The stand-in's code for an empty text. */
    public static final int ERROR_EMPTY_TEXT = 20009;
    /** The stand-in's code for a call after destroy. */
    public static final int ERROR_DESTROYED = 20010;

    private volatile boolean understanding;
    private volatile boolean destroyed;

    public static TextUnderstander createTextUnderstander(Context context, InitListener listener) {
        listener.onInit(0);
        return new TextUnderstander();
    }

    public boolean isUnderstanding() {
        return understanding;
    }

    public int understandText(String text, TextUnderstanderListener listener) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        if (TextUtils.isEmpty(text)) {
            return ERROR_EMPTY_TEXT;
        }
        understanding = true;
        new Thread(() -> {
            String result;
            try {
                // The result is built on this machine as a JSON object with rc 0 and the given
                // text; iFlytek's SDK instead sends the text to its cloud service for semantic
                // understanding.
                result = new JSONObject().put("rc", 0).put("text", text).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (understanding) {
                understanding = false;
                listener.onResult(new UnderstanderResult(result));
            }
        }).start();
        return 0;
    }

    public void cancel() {
        understanding = false;
    }

    public void destroy() {
        destroyed = true;
        understanding = false;
    }
}
