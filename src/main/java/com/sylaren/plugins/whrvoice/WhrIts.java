/*
 * A lazily created singleton that holds one TextToSpeech engine. init builds the engine from a
 * Context, and start speaks through it, so start before init hits a null engine.
 */
package com.sylaren.plugins.whrvoice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Singleton that speaks text with Android's own TextToSpeech.
 */
public class WhrIts {
    private static String TAG = "whr.voice.its";
    private static WhrIts single;

    private TextToSpeech mTts;

    private WhrIts() {
    }

    public static WhrIts getInstance() {
        if (single == null) {
            single = new WhrIts();
        }
        return single;
    }

    public void init(Context context) {
        // The listener runs once the engine has started, and only a failure is reported, to the
        // log.
        mTts = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.SUCCESS) {
                Log.e(TAG, "初始化失败,错误码：" + status);
            }
        });
    }

    public void start(String text) {
        // QUEUE_FLUSH drops anything still queued, so new text cuts off the previous text; TAG
        // serves as the utterance id.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, TAG);
    }
}
