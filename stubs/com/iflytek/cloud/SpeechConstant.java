/*
 * Stand-in for iFlytek's speech SDK (SpeechConstant): the cloud speech service is not served by any registry and
 * is not rebuilt here. Only the members that the voice plugin calls.
 */
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String LANGUAGE = "language";
    public static final String ACCENT = "accent";
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String ASR_PTT = "asr_ptt";
    public static final String AUDIO_FORMAT = "audio_format";
    public static final String ASR_AUDIO_PATH = "asr_audio_path";
}
