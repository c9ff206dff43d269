package com.sylaren.whrvoice;

/**
 * Receives results from both understanders. z is false for a null SDK result, and also for a
 * speech error.
 */
public interface WhrVoicePlugin {
    void mTextUnderstanderResult(boolean z , String result);
    void mVoiceUnderstanderResult(boolean z , String result);
}
