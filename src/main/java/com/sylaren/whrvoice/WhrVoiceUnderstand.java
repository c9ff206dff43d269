/*
 * Drives the SDK's speech understander, which records audio and returns a semantic result, through
 * a process-wide singleton. init creates the SDK object, stores the plugin as callback target and
 * opens the settings preferences. start_understand reapplies parameters from those preferences on
 * every call, then either starts a session or stops a running one. The listener turns speech
 * begin, speech end, results and errors into calls to the plugin's voice result method.
 * stopUnderstanding, cancel and destroy act directly on the SDK object, so init must run first.
 */
package com.sylaren.whrvoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

public class WhrVoiceUnderstand {
    /**
     * Uses the plugin class's name, so log lines from both classes share one tag.
     */
    private static String TAG = WhrVoicePluginImpl.class.getSimpleName();
    // 语音语义理解对象
    private SpeechUnderstander mSpeechUnderstander;

    private WhrVoicePlugin whrVoicePlugin;

    private static WhrVoiceUnderstand single = null;

    private WhrVoiceUnderstand() {}

    public static WhrVoiceUnderstand getInstance() {
        if (single == null) {
            single = new WhrVoiceUnderstand();
        }
        return single;
    }

    public void init(Context context, WhrVoicePlugin whrVoicePlugin) {
        // 初始化语音理解对象
        this.mSpeechUnderstander = SpeechUnderstander.createUnderstander(context, mSpeechUdrInitListener);
        this.whrVoicePlugin = whrVoicePlugin;
        // Static, so each init replaces the store that setParam reads.
        mSharedPreferences = context.getSharedPreferences("com.iflytek.setting", Context.MODE_PRIVATE);
    }

    // 初始化监听。
    private InitListener mSpeechUdrInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "speechUnderstanderListener init() code = " + code);
            if (code != 0) {
                Log.d(TAG, "初始化失败,错误码：" + code);
            }
        }
    };

    // 语义理解回调。
    private SpeechUnderstanderListener mSpeechUnderstanderListener = new SpeechUnderstanderListener() {

        @Override
        public void onResult(final UnderstanderResult result) {
            // Unlike the text path, an empty result string is passed on here with success true,
            // and the plugin then sends nothing to the page.
            if (null != result) {
                Log.d(TAG, result.getResultString());
                String text = result.getResultString();
                whrVoicePlugin.mVoiceUnderstanderResult(true,text);

            } else {
                whrVoicePlugin.mVoiceUnderstanderResult(false,null);
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Only the byte length of each audio chunk is logged.
            Log.d(TAG, "" + data.length);
        }

        @Override
        public void onEndOfSpeech() {
            // Status strings travel the same path as results, with success true. JS can tell them apart
            // only by their text.
            whrVoicePlugin.mVoiceUnderstanderResult(true,"结束说话");
        }

        @Override
        public void onBeginOfSpeech() {
            whrVoicePlugin.mVoiceUnderstanderResult(true,"开始说话");
        }

        @Override
        public void onError(SpeechError error) {
            // This text is not JSON, so getResultError gives 0 and the plugin forwards it quoted,
            // with success false.
            whrVoicePlugin.mVoiceUnderstanderResult(false,error.getPlainDescription(true));
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    public int start_understand() {
        // Parameters are written before the busy check, so they are rewritten even when the call
        // only stops recording.
        setParam();
        // 正在理解时停止录音并返回 -1
        if( mSpeechUnderstander.isUnderstanding() ) {
            // 停止录音
            mSpeechUnderstander.stopUnderstanding();
            return -1;
        }else {
            // The SDK's code passes through unchanged. The plugin reports 0 as recording started
            // and any other value except -1 as an error.
            return mSpeechUnderstander.startUnderstanding(mSpeechUnderstanderListener);
        }
    }

    public String stopUnderstanding() {
        // 停止录音
        mSpeechUnderstander.stopUnderstanding();
        // Returns the same fixed message whether or not a session was running.
        return "停止语义理解";
    }

    public String cancel() {
        mSpeechUnderstander.cancel();
        return "取消语义理解";
    }

    public void destroy() {
        if (mSpeechUnderstander != null) {
            // The field keeps the destroyed object afterward; only init replaces it.
            mSpeechUnderstander.cancel();
            mSpeechUnderstander.destroy();
        }
    }

    private void setParam() {
        String language = mSharedPreferences
                .getString("understander_language_preference", "mandarin");
        // Any stored value other than en_us is used as the Chinese accent. With no stored value
        // this gives zh_cn with accent mandarin.
        if (language.equals("en_us")) {
            // 设置语言
            mSpeechUnderstander.setParameter(SpeechConstant.LANGUAGE, "en_us");
            // English clears the accent, so an accent set for an earlier Chinese session does not
            // carry over.
            mSpeechUnderstander.setParameter(SpeechConstant.ACCENT, null);
        } else {
            // 设置语言
            mSpeechUnderstander.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
            // 设置语言区域
            mSpeechUnderstander.setParameter(SpeechConstant.ACCENT, language);
        }

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mSpeechUnderstander.setParameter(SpeechConstant.VAD_BOS, mSharedPreferences.getString("understander_vadbos_preference", "4000"));

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mSpeechUnderstander.setParameter(SpeechConstant.VAD_EOS, mSharedPreferences.getString("understander_vadeos_preference", "1000"));

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mSpeechUnderstander.setParameter(SpeechConstant.ASR_PTT, mSharedPreferences.getString("understander_punc_preference", "0"));

        // 设置音频保存格式与路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mSpeechUnderstander.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        // The path is built from the external storage root, so every session is given the same
        // file path.
        mSpeechUnderstander.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/msc/sud.wav");

    }

    /**
     * Set only by init; setParam reads it without a null check, so start_understand needs init
     * first.
     */
    private static SharedPreferences mSharedPreferences;

}
