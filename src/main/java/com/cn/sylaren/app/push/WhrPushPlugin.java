/*
 * Bridges the Honor push SDK to JavaScript as a Cordova plugin. Each action name from the page
 * maps to one HonorPushClient call, and that call's success or failure is returned through the
 * Cordova callback. The "init" action has to come first: it registers a broadcast receiver for
 * push messages and initialises the client with the application context saved in pluginInitialize.
 * Message broadcasts carry a JSON string, which is parsed and passed to
 * window.whr.plugins.push.receive in the WebView. The receiver field is shared by init and
 * onDestroy, so the current registration can be removed in either place.
 */
package com.cn.sylaren.app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.orhanobut.logger.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

public class WhrPushPlugin extends CordovaPlugin {
    private static final String TAG = "WhrPushPlugin";
    /**
     * Action that message broadcasts must carry. The same string builds the IntentFilter and is
     * checked again in onReceive.
     */
    private static final String ACTION_HONOR_MSG = "com.honor.hms.cordova.push.MESSAGE_RECEIVED";
    private Context context;
    private BroadcastReceiver honorMessageReceiver;

    @Override
    protected void pluginInitialize() {
        Logger.i(TAG + " WhrPush 配网插件初始化");
        super.pluginInitialize();
        // init and onDestroy both use this context, so registering and unregistering happen on the
        // same object, as Android requires.
        context = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        if ("init".equalsIgnoreCase(action)) {
            // A second init, after a page reload for example, replaces the receiver of the first.
            if (honorMessageReceiver != null) {
                context.unregisterReceiver(honorMessageReceiver);
            }
            honorMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (ACTION_HONOR_MSG.equals(intent.getAction())) {
                        String msg = intent.getStringExtra("msg");
                        Logger.i(TAG + " onReceive msg: " + msg);
                        // The extra is parsed and re-serialised by fastjson, so the page receives
                        // an object literal; for example, {"title":"a"} becomes
                        // window.whr.plugins.push.receive({"title":"a"});.
                        String jres = "window.whr.plugins.push.receive(" + JSONObject.parseObject(msg) + ");";
                        // WebView.loadUrl must be called on the UI thread, so the script is posted
                        // there.
                        WhrPushPlugin.this.cordova.getActivity().runOnUiThread(() -> WhrPushPlugin.this.webView.loadUrl(
                                "javascript:" + jres));
                    }
                }
            };
            // From Android 13, runtime receivers need an export flag, and RECEIVER_NOT_EXPORTED
            // limits delivery to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(honorMessageReceiver, new IntentFilter(ACTION_HONOR_MSG),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(honorMessageReceiver, new IntentFilter(ACTION_HONOR_MSG));
            }
            HonorPushClient.getInstance().init(context, true);
            callbackContext.success();
        } else if ("getPushToken".equalsIgnoreCase(action)) {
            HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    callbackContext.success(token);
                }

                @Override
                public void onFailure(int code, String errorString) {
                    callbackContext.error(errorString);
                }
            });
        } else if ("deleteToken".equalsIgnoreCase(action)) {
            HonorPushClient.getInstance().deletePushToken(new HonorPushCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    callbackContext.success();
                }

                @Override
                public void onFailure(int code, String errorString) {
                    callbackContext.error(errorString);
                }
            });
        } else if ("getNotificationCenterStatus".equalsIgnoreCase(action)) {
            HonorPushClient.getInstance().getNotificationCenterStatus(new HonorPushCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean status) {
                    // The Boolean is sent as the integer 1 for true or 0 for false.
                    callbackContext.success(status ? 1 : 0);
                }

                @Override
                public void onFailure(int code, String errorString) {
                    callbackContext.error(errorString);
                }
            });
        } else if ("turnOnNotificationCenter".equalsIgnoreCase(action)) {
            HonorPushClient.getInstance().turnOnNotificationCenter(new HonorPushCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    callbackContext.success();
                }

                @Override
                public void onFailure(int code, String errorString) {
                    callbackContext.error(errorString);
                }
            });
        } else if ("turnOffNotificationCenter".equalsIgnoreCase(action)) {
            HonorPushClient.getInstance().turnOffNotificationCenter(new HonorPushCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    callbackContext.success();
                }

                @Override
                public void onFailure(int code, String errorString) {
                    callbackContext.error(errorString);
                }
            });
        }
        // Unknown actions also return true, so Cordova reports no invalid-action error and their
        // callback is never answered.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This guard covers a plugin that is destroyed without init ever having been called.
        if (honorMessageReceiver != null) {
            context.unregisterReceiver(honorMessageReceiver);
        }
    }
}
