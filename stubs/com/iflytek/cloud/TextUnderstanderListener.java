/*
 * Stand-in for iFlytek's speech SDK (TextUnderstanderListener): the cloud speech service is not served by any registry and
 * is not rebuilt here. Only the members that the voice plugin calls.
 */
package com.iflytek.cloud;

public interface TextUnderstanderListener {
    void onResult(UnderstanderResult result);

    void onError(SpeechError error);
}
