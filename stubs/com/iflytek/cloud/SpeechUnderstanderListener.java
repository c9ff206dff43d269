/*
 * Stand-in for iFlytek's speech SDK (SpeechUnderstanderListener): the cloud speech service is not served by any registry and
 * is not rebuilt here. Only the members that the voice plugin calls.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SpeechUnderstanderListener {
    void onResult(UnderstanderResult result);

    void onVolumeChanged(int volume, byte[] data);

    void onEndOfSpeech();

    void onBeginOfSpeech();

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
