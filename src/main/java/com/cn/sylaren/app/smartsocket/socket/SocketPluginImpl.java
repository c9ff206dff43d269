/*
 * A Cordova plugin that drives a shared NettyClient socket connection from JavaScript and relays
 * the connection's events back to the page. execute sends each action name to a private handler.
 * connect writes host, port, user and TLS settings into the singleton and then starts
 * NettyService, while disconnect and disconnectAll clear the retry flag and stop that service.
 * setTarget registers the device and user authorization used by later sends, and
 * encryptAndSendBinary looks the device up by id and hands a frame to the client. Events come back
 * as broadcasts, which ManifestReceiver, registered in pluginInitialize, turns into calls on
 * window.whr.plugins.socket.
 */
package com.cn.sylaren.app.smartsocket.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartsocket.BroadCastConstants;
import com.cn.sylaren.iot.android.smartsocket.NettyService;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;
import com.orhanobut.logger.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SocketPluginImpl extends CordovaPlugin {
    private static final String TAG = "SocketPluginImpl";
    @Override
    protected void pluginInitialize() {
        // The receiver is registered on the activity at plugin start, before any action runs, so
        // broadcast events can reach the page from the first connect onward.
        ManifestReceiver broadcastReceiver = new ManifestReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadCastConstants.ACTION_BROADCAST);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     * 插件调用方法判断
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return false if the action is unknown, true otherwise
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Action names are matched exactly, except setTarget, which ignores case.
        if ("connect".equals(action)) {
            connect(args, callbackContext);
        } else if ("isConnected".equals(action)) {
            isConnected(args, callbackContext);
        } else if ("encryptAndSendBinary".equals(action)) {
            encryptAndSendBinary(args, callbackContext);
        } else if ("setTarget".equalsIgnoreCase(action)) {
            setTarget(args);
            if (callbackContext != null) {
                callbackContext.success();
            }
        } else if ("disconnect".equals(action)) {
            disconnect(args, callbackContext);
        } else if ("disconnectAll".equals(action)) {
            disconnectAll(args, callbackContext);
        } else if ("sendBlankQuery".equals(action)) {
            // The blank query is fired with empty callbacks and the page is answered at once, so
            // success only means the request was handed to the client, not that anything came
            // back.
            NettyClient.getInstance().sendBlankQuery(null, new WhrCallbackContext() {
                @Override
                public void success(String message) {

                }

                @Override
                public void error(String message) {

                }
            });
            callbackContext.success();
        } else {
            // Returning false makes Cordova report the action as invalid.
            return false;
        }
        return true;
    }

    private void setTarget(JSONArray args) {
        try {
            String macAddress = args.getString(0);
            // Arguments are read as strings, so a JavaScript null arrives as the text "null". Only
            // the MAC address is matched without case and becomes a real null; the other fields
            // become empty strings.
            if ("null".equalsIgnoreCase(macAddress)) {
                macAddress = null;
            }
            String deviceId = args.getString(1);
            if ("null".equals(deviceId)) {
                deviceId = "";
            }
            String userId = args.getString(2);
            if ("null".equals(userId)) {
                userId = "";
            }
            String bleDeviceId = args.getString(3);
            if ("null".equals(bleDeviceId)) {
                bleDeviceId = "";
            }
            String bleServiceUuid = args.getString(4);
            if ("null".equals(bleServiceUuid)) {
                bleServiceUuid = "";
            }
            String userAuthorization = args.getString(5);
            if ("null".equals(userAuthorization)) {
                userAuthorization = "";
            }
            // A device is added when either identifier is present; for example, deviceId "" with a
            // MAC address still registers it.
            if (StringUtils.isNotEmpty(deviceId) || StringUtils.isNotEmpty(macAddress)) {
                NettyClient.getInstance()
                        .addSocketDevice(deviceId, macAddress, bleDeviceId, bleServiceUuid);
            }
            // The authorization is stored on every call, so passing "null" sets it to an empty
            // string.
            NettyClient.getInstance().getCrmUsers().setUserAuthorization(userAuthorization);
            if (StringUtils.isNotEmpty(macAddress) || StringUtils.isNotEmpty(deviceId)) {
                Logger.i("已设置目标机器:macAddress=" + macAddress + ";deviceId=" + deviceId + ";userId=" +
                        userId);
            } else if (StringUtils.isNotEmpty(userId)) {
                Logger.i("已设置userId:" + userId);
            } else {
                Logger.e("设置目标失败，userId, deviceId, macAddress均为空");
            }
        } catch (JSONException e) {
            // A missing argument among the six ends the method here. Nothing has been applied to
            // NettyClient yet, because every update comes after all the reads.
            Logger.e(TAG + " " + e.getLocalizedMessage());
        }
    }

    private void connect(JSONArray args, CallbackContext callbackContext) {
        // Only two arguments are checked here. The five read below are userId, secretKey, host,
        // port and enableTls, and a missing or mistyped one throws JSONException into the catch.
        if (args.length() < 2) {
            callbackContext.error(
                    "Missing arguments when calling 'connect' action."
            );
            return;
        }
        try {
            String userId = args.getString(0);
            String secretKey = args.getString(1);
            String host = args.getString(2);
            int port = args.getInt(3);
            boolean enableTls = args.getBoolean(4);
            SocketConstantsUtils.key = "REPLACE_WITH_KEY";
            SocketConstantsUtils.iv = "REPLACE_WITH_IV_";
            // Every setting, including the key and iv on SocketConstantsUtils, is written before
            // startService below, so these lines must stay ahead of the service start.
            NettyClient.getInstance().setControlUrl(host);
            NettyClient.getInstance().setControlPort(port);
            NettyClient.getInstance().getCrmUsers().setUserId(userId);
            NettyClient.getInstance().getCrmUsers().setUserAuthorization(secretKey);
            NettyClient.getInstance().setEnableTls(enableTls);
            // Retrying is switched on here and switched off again by both disconnect actions.
            NettyClient.getInstance().setKeepTrying(true);
            NettyClient.getInstance().setDeviceType(EnumFrameVersion.MOBILEV1);
            Intent intent = new Intent(cordova.getActivity(), NettyService.class);
            cordova.getActivity().startService(intent);
            callbackContext.success(host + ":" + port);
        } catch (JSONException e) {
            Logger.e("socket连接参数异常:" + e.getLocalizedMessage());
            callbackContext.error("Invalid parameters for 'connect' action: " + e.getMessage());
        }
    }

    /**
     * disconnect the connection.
     */
    private void disconnect(JSONArray args, CallbackContext callbackContext) {
        // Retrying is cleared before the argument check, so even a call rejected for missing
        // arguments turns it off.
        NettyClient.getInstance().setKeepTrying(false);
        if (args.length() < 1) {
            callbackContext.error(
                    "Missing arguments when calling 'disconnect' action."
            );
            return;
        }
        Intent intent = new Intent(cordova.getActivity(), NettyService.class);
        cordova.getActivity().stopService(intent);
        callbackContext.success();
    }

    /**
     * disconnect the connection.
     */
    private void disconnectAll(JSONArray args, CallbackContext callbackContext) {
        // Same effect as disconnect, but without any argument check.
        NettyClient.getInstance().setKeepTrying(false);
        Intent intent = new Intent(cordova.getActivity(), NettyService.class);
        cordova.getActivity().stopService(intent);
        callbackContext.success();
    }

    /**
     * Is the socket connected.
     */
    private void isConnected(JSONArray args, CallbackContext callbackContext) {
        // At least one argument is required, although none is read. The answer is 1 when the
        // client reports a connection and 0 otherwise.
        if (args.length() < 1) {
            callbackContext.error(
                    "Missing arguments when calling 'isConnected' action."
            );
            return;
        }
        callbackContext.success(NettyClient.getInstance().isConnected() ? 1 : 0);
    }

    /**
     * Sends the hex data given in the arguments to the server through the socket.
     * encryptAndSendBinary()
     */
    private void encryptAndSendBinary(JSONArray args, CallbackContext callbackContext) {
        // Indices up to 7 are read, so fewer than eight elements fail inside the try with
        // JSONException. Only the address at 0, userId at 2, deviceId at 3, hex data at 6 and
        // frame type at 7 are used.
        if (args.length() < 2) {
            callbackContext.error(
                    "Missing arguments when calling 'sendBinary' action.");
            return;
        }
        try {
            String controlUrl = args.getString(0);
            String userId = args.getString(2);
            String deviceId = args.getString(3);
            final String jsData = args.getString(6);
            final String frameTypeText = args.getString(7);
            final byte frameType;
            if (StringUtils.isNotEmpty(frameTypeText)) {
                // The parsed number is narrowed to a byte, so "17" gives 17 and "200" gives -56.
                // An empty text falls back to the common-command type.
                frameType = (byte)Integer.parseInt(frameTypeText);
            } else {
                frameType = EnumFrameType.COMMON_COMMAND.getValue();
            }
            NettyClient.getInstance().getCrmUsers().setUserId(userId);
            String[] addressPair = controlUrl.split(":");
            NettyClient.getInstance().setControlUrl(addressPair[0]);
            NettyClient.getInstance().setControlPort(Integer.parseInt(addressPair[1]));
            NettyClient.getInstance().setControlUrl(controlUrl);
            // Spaces are removed before conversion, so "AA 01 FF" is passed on as "AA01FF".
            byte[] data = HexUtils.hexStringToBytes(jsData.replace(" ", ""));
            PrdDevices device = NettyClient.getInstance().getDevice(deviceId);
            boolean sent = NettyClient.getInstance()
                    .sendMsgToServer(device, frameType, data, new WhrCallbackContext() {
                        @Override
                        public void success(String message) {
                            Logger.d(
                                    "发送成功,frameType=" + frameType +
                                            ", data=" + jsData);
                        }

                        @Override
                        public void error(String message) {
                            Logger.e("发送失败,err=" + message);
                        }
                    });
            // The page only learns whether the client accepted the frame. The later outcome from
            // the callback above goes only to the log.
            if (sent) {
                callbackContext.success();
            } else {
                callbackContext.error("Cannot send data to " + controlUrl);
            }
        } catch (JSONException e) {
            callbackContext.error("Unexpected error sending information: " + e.getMessage());
        }
    }

    /**
     * This is an inner class so it can reach the plugin's cordova and webView fields. Each
     * broadcast carries a JSON string whose action field selects the page callback.
     */
    public class ManifestReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadCastConstants.ACTION_BROADCAST.equals(intent.getAction())) {
                // 判断广播消息
                String msg = intent.getStringExtra(BroadCastConstants.BROAD_KEY);
                Logger.i(TAG + " 收到的广播内容:" + msg);

                JSONObject jsonObj = JSONObject.parseObject(msg);
                String action = jsonObj.getString("action");
                String deviceId =
                        NettyClient.getInstance().getControlUrl() + ":" + NettyClient.getInstance()
                                .getControlPort();
                switch (action) {
                    case "receive": {
                        String jres = "window.whr.plugins.socket.receive(\"" +
                                NettyClient.getInstance().getControlUrl() + "\"," +
                                NettyClient.getInstance().getControlPort() + ",\"" +
                                deviceId +
                                "\"," + JSONObject.toJSONString(jsonObj.get("data")) + ");";
                        cordova.getActivity().runOnUiThread(
                                () -> webView.loadUrl("javascript:" + jres)
                        );
                        break;
                    }
                    case "connect":
                        // A true result dispatches a connect event carrying the identifier. A
                        // false result tells the page that the connection could not be made.
                        boolean result = jsonObj.getBoolean("result");
                        if (result) {
                            String jres = "window.whr.plugins.socket.dispatchConnect(\"" + deviceId +
                                    "\");";
                            cordova.getActivity().runOnUiThread(
                                    () -> webView.loadUrl("javascript:" + jres)
                            );
                        } else {
                            cordova.getActivity().runOnUiThread(
                                    () -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchCantconnect();")
                            );
                        }
                        break;
                    case "closed":
                        cordova.getActivity().runOnUiThread(
                                () -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchClosed();")
                        );
                        break;
                    case "neverReconnect":
                        cordova.getActivity().runOnUiThread(
                                () -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchNeverReconnect();")
                        );
                        break;
                    // Unknown event types are only logged, and the page is not notified.
                    default:
                        Logger.i(TAG + " socket插件发生未知事件类型:" + action);
                        break;
                }
            }
        }
    }

}
