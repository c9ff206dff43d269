package com.sylaren.whrvoice;

/**
 * Receives results from both understanders. success is false for a null SDK result, and also for a
 * speech error.
 */
public interface WhrVoicePlugin {
    void mTextUnderstanderResult(boolean success , String result);
    void mVoiceUnderstanderResult(boolean success , String result);
}
