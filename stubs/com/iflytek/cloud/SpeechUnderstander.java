/*
 * Stand-in for iFlytek's speech SDK (SpeechUnderstander): the cloud speech service is not served by any registry and
 * is not rebuilt here. Only the members that the voice plugin calls.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for speech: a session reports its begin, and on stop its end and a result that carries
 * the language and accent it was set with; listeners hear on another thread. No audio is taken.
 */
public class SpeechUnderstander {
    /** The stand-in's code for a call after destroy. */
    public static final int ERROR_DESTROYED = 20010;

    private final Map<String, String> parameters = new HashMap<>();
    private volatile SpeechUnderstanderListener listener;
    private volatile boolean destroyed;

    public static SpeechUnderstander createUnderstander(Context context, InitListener listener) {
        listener.onInit(0);
        return new SpeechUnderstander();
    }

    public boolean setParameter(String key, String value) {
        parameters.put(key, value);
        return true;
    }

    public boolean isUnderstanding() {
        return listener != null;
    }

    public int startUnderstanding(SpeechUnderstanderListener listener) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        this.listener = listener;
        new Thread(listener::onBeginOfSpeech).start();
        return 0;
    }

    public void stopUnderstanding() {
        SpeechUnderstanderListener session = listener;
        listener = null;
        if (session != null) {
            String result;
            try {
                // The result is built from the set parameters alone, whereas the SDK's result
                // comes from the cloud service's reading of the audio.
                result = new JSONObject().put("rc", 0).put("language", parameters.get(SpeechConstant.LANGUAGE))
                        .put("accent", parameters.get(SpeechConstant.ACCENT)).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            new Thread(() -> {
                session.onEndOfSpeech();
                session.onResult(new UnderstanderResult(result));
            }).start();
        }
    }

    public void cancel() {
        listener = null;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
