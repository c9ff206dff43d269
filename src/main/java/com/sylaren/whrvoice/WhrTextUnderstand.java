/*
 * Wraps the speech SDK's text understander in a process-wide singleton that passes each semantic
 * result to a WhrVoicePlugin. init stores the callback target and creates the SDK object, and
 * understandText then starts one request at a time. The SDK later calls the listener, which
 * reports success with the raw result string, or failure with null. destroy cancels any running
 * request before releasing the SDK object.
 */
package com.sylaren.whrvoice;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

/**
 * Lazily created singleton around the SDK text understander. init must run before understandText,
 * which uses mTextUnderstander without a null check.
 */
public class WhrTextUnderstand {

    private Context context;

    private  WhrVoicePlugin whrVoicePlugin;
    private static WhrTextUnderstand single;

    private WhrTextUnderstand() {
    }

    /**
     * Not synchronized: the first call creates the instance and every later call returns that same
     * one.
     */
    public static WhrTextUnderstand getInstance() {
        if (single == null) {
            single = new WhrTextUnderstand();
        }
        return single;
    }

    /**
     * Static, so each init call replaces the understander that the singleton uses.
     */
    private static TextUnderstander mTextUnderstander;
    private String TAG = "whr.voice.textunderstand";
    private InitListener mTextUdrInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Log.d(TAG, "textUnderstanderListener init() code = " + code);
            // A nonzero code is only logged, and the object created by init is still used
            // afterward.
            if (code != 0) {
                Log.e(TAG,"初始化失败,错误码："+code);
            }
        }
    };


    public void init(Context context,WhrVoicePlugin whrVoicePlugin) {
        this.context = context;
        this.whrVoicePlugin = whrVoicePlugin;
        //初始化语义理解
        mTextUnderstander = TextUnderstander.createTextUnderstander(context, mTextUdrInitListener);
    }

    // 文本语义理解结果监听器。
    private TextUnderstanderListener mTextUnderstanderListener = new TextUnderstanderListener() {

        @Override
        public void onResult(final UnderstanderResult result) {
            // An empty result string passes this check but reaches no callback, so the plugin
            // hears nothing for it.
            if (null != result) {
                String result_str = result.getResultString();
                if (!TextUtils.isEmpty(result_str)) {
                    whrVoicePlugin.mTextUnderstanderResult(true,result_str);
                }
            } else {
                whrVoicePlugin.mTextUnderstanderResult(false,null);
            }
        }

        @Override
        public void onError(SpeechError error) {
            // The code is logged together with errorTip, while the plugin receives only false and
            // null.
            Log.e(TAG,"onError Code："	+ error.getErrorCode() + ", " + errorTip);
            whrVoicePlugin.mTextUnderstanderResult(false,null);
        }
    };


    /**
     * Holds the code of the last started request; the cancel path leaves it unchanged.
     */
    int ret = 0;
    /**
     * Acts as a toggle. A call during an active request cancels it and returns -1. An idle call
     * starts a request and returns the SDK's code, which the plugin treats as success only when it
     * is 0.
     */
    public int understandText(String text) {
        // 正在理解时取消本次理解并返回 -1
        if( mTextUnderstander.isUnderstanding() ) {
            mTextUnderstander.cancel();
        }else {
            ret = mTextUnderstander.understandText(text, mTextUnderstanderListener);
            return ret;
        }
        return -1;
    }


    public static final String errorTip = "请确认是否有在 aiui.xfyun.cn 配置语义。（另外，已开通语义，但从1115（含1115）以前的SDK更新到1116以上版本SDK后，语义需要重新到 aiui.xfyun.cn 配置）";

    public void destroy() {
        if (mTextUnderstander != null) {
            if (mTextUnderstander.isUnderstanding()) {
                mTextUnderstander.cancel();
            } 
            mTextUnderstander.destroy();
        }
    }

}
