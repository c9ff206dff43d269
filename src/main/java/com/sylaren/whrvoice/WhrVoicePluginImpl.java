/*
 * Bridges the Cordova web layer to the speech singletons. pluginInitialize sets up the SDK utility
 * and makes this object the callback target of both understanders. execute then maps JavaScript
 * actions onto the singletons and answers each callback at once with a start status. Understanding
 * results arrive later through the two result methods. Each builds a call to a global JavaScript
 * hook and runs it in the web view on the UI thread. A null result becomes a fixed message, and
 * other text is embedded as a quoted string literal.
 */
package com.sylaren.whrvoice;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.SpeechUtility;
import com.sylaren.plugins.whrvoice.WhrIts;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhrVoicePluginImpl extends CordovaPlugin implements WhrVoicePlugin {
    /**
     * Static, and replaced on each plugin initialization; the text result method uses it to reach
     * the UI thread.
     */
    private static Activity activity;
    private static Context context;
    private static String TAG = WhrVoicePluginImpl.class.getSimpleName();

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        this.context = this.cordova.getActivity().getApplicationContext();
        this.activity = cordova.getActivity();

        // Runs before the init calls below, so the SDK utility exists when the understanders are
        // created.
        SpeechUtility.createUtility(activity, "appid=YOUR_APP_ID,server_url = http://msp.example/msp.do");

        // 识别语音
        WhrTextUnderstand.getInstance().init(context, this);
        WhrIts.getInstance().init(context);
        WhrVoiceUnderstand.getInstance().init(context, this);

        // 提示消息
        mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    private Toast mToast;
    int ret = 0;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Each action answers its callback within this call, and execute returns true whatever the
        // action.
        if ("init".equals(action)) {
            callbackContext.success("success");
        }else if ("text_understander".equals(action)) {
            final String text = args.getString(0);
            // A return of -1 means a running request was cancelled instead of a new one starting,
            // and it is reported as an error carrying -1.
            ret = WhrTextUnderstand.getInstance().understandText(text);
            if(ret != 0) {
                callbackContext.error("语义理解失败,错误码:" + ret);
            }else {
                callbackContext.success("success");
            }
        }else if ("start_understander".equals(action)) {
            // The same action toggles. While listening it stops recording, and -1 becomes a
            // success message; otherwise it starts, and 0 means recording began.
            int code = WhrVoiceUnderstand.getInstance().start_understand();
            if(code == -1) {
                callbackContext.success("停止录音");
            }else if(code != 0) {
                callbackContext.error("语义理解失败,错误码:" + code);
            }else {
                callbackContext.success("开始录音");
            }
        }else if ("understander_stop".equals(action)) {
            callbackContext.success(WhrVoiceUnderstand.getInstance().stopUnderstanding());
        }else if ("understander_cancel".equals(action)) {
            callbackContext.success(WhrVoiceUnderstand.getInstance().cancel());
        }else if ("destroy".equals(action)) {
            // Releases both understanders, but their singletons keep the released objects until
            // the next init.
            WhrVoiceUnderstand.getInstance().destroy();
            WhrTextUnderstand.getInstance().destroy();
            callbackContext.success();
        }else if("start_its".equals(action)) {
            String text = args.getString(0);
            WhrIts.getInstance().start(text);
            callbackContext.success();
        }else if ("init_tts".equals(action)) {
            callbackContext.success();
        }

        return true;
    }

    @Override
    public void mTextUnderstanderResult(final boolean success ,final String result) {
        if (result == null) {
            Log.d(TAG, "understander result:null");
            // The fixed message sits inside single quotes of the JavaScript call.
            final String hook = "cordova.plugins.WhrVoice.text_understander_callback(" + success + ",'" + "识别结果不正确');";
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // WebView methods must run on the UI thread, while SDK callbacks may arrive on
                    // other threads.
                    webView.loadUrl("javascript:" + hook);
                }
            });
        }else {
            if (getResultError(result) != 0) {
                // JSONObject.quote escapes quotes, backslashes and control characters, so the
                // result becomes a valid JavaScript string literal; both branches send this same
                // call.
                final String hook = "cordova.plugins.WhrVoice.text_understander_callback(" + success + "," + JSONObject.quote(result) + ");";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + hook);
                    }
                });
            } else {
                final String hook = "cordova.plugins.WhrVoice.text_understander_callback(" + success + "," + JSONObject.quote(result) + ");";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + hook);
                    }
                });
            }
        }
    }

    @Override
    public void mVoiceUnderstanderResult(boolean success, String result) {
        if (result == null) {
            final String hook = "cordova.plugins.WhrVoice.voice_understander_callback(" + success + ",'" + "识别结果不正确');";
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + hook);
                }
            });
        }else {
            // An empty string sends nothing to the page.
            if (!TextUtils.isEmpty(result)) {
                if (getResultError(result) != 0) {
                    // A nonzero error code replaces the result with errorTip. For example,
                    // {"error":{"code":7}} yields 7 and the page gets errorTip, while {"rc":0} has
                    // no error object, yields 0, and is sent quoted.
                    final String hook = "cordova.plugins.WhrVoice.voice_understander_callback(" + success + ",'" + errorTip + "');";
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + hook);
                        }
                    });
                } else {
                    final String hook = "cordova.plugins.WhrVoice.voice_understander_callback(" + success + "," + JSONObject.quote(result) + ");";
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + hook);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the integer at error.code of a JSON result. It returns 0 when the text is not JSON,
     * has no error object, or the code is absent or not numeric.
     */
    private int getResultError(String resultString) {
        int errorCode = 0;
        try {
            JSONObject jsonObject = new JSONObject(resultString);
            JSONObject jsonError = jsonObject.optJSONObject("error");
            if (jsonError != null) {
                errorCode = jsonError.optInt("code");
            }
        } catch (Throwable e) {
            // 结果不是 JSON 时视为无错误码
        }
        return  errorCode;
    }

    /**
     * Only the voice path sends this text; the text path passes results on unchanged.
     */
    public static final String errorTip = "请确认是否有在 aiui.xfyun.cn 配置语义。（另外，已开通语义，但从1115（含1115）以前的SDK更新到1116以上版本SDK后，语义需要重新到 aiui.xfyun.cn 配置）";



}
