/*
 * Cordova entry point for the socket feature. execute maps each action name to a call on the
 * WhrSocketHandlerImpl singleton or to SocketPoolImpl.send. On connect it passes itself as the
 * SocketPlugin that receives events. Events arrive on other threads and are forwarded to functions
 * under window.whr.plugins.socket by loading javascript: URLs on the UI thread. Received bytes
 * reach the page as a hex string with host, port and a lowercase host:port key.
 */
package com.sylaren.plugins.socket;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * SocketPlugin的实现
 *
 */
public class SocketPluginImpl extends CordovaPlugin implements SocketPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException{
		// Unmatched actions return false, which Cordova reports as an unknown action.
		boolean result = true;
		String req;

		// 订阅
		if (action.equals("connect")) {
			this.connect(args, callbackContext);
			// 判断是否连接
		} else if (action.equals("isConnected")) {
			this.isConnected(args, callbackContext);

		} else if (action.equals("send")) {
			this.send(args, callbackContext);

			// 发送二进制
		} else if (action.equals("encryptAndSendBinary")) {
			this.encryptAndSendBinary(args, callbackContext);

			// 断开连接
		} else if (action.equals("disconnect")) {
			this.disconnect(args, callbackContext);

		} else if (action.equals("disconnectAll")) {
			// disconnectAll's returned string is passed straight to the success callback.
			req = WhrSocketHandlerImpl.getInstance().disconnectAll();
			callbackContext.success(req);

		} else if (action.equals("sendBlankQuery")) {
			String key = args.getString(0);
			// Only the key is read, and success is sent right after the call.
			WhrSocketHandlerImpl.getInstance().sendBlankQuery(key);
			callbackContext.success();
		} else {
			result = false;
		}


		return result;
	}

	/**
	 * Create a new plugin result and send it back to JavaScript
	 */
	private void connect(JSONArray args, CallbackContext callbackContext) {
		// Arrays with two to seven entries pass this check, then stop at the first missing index
		// with a JSONException that the catch below reports.
		if (args.length() < 2) {
			callbackContext.error("Missing arguments when calling 'connect' action.");

		} else {
			try {
				// args.getBoolean不为boolean类型时会报错JSONException，需要注意
				String buildKey = args.getString(0);
                String key = args.getString(1);
				String host = args.getString(2);
				int port = args.getInt(3);
				boolean hasHead = args.getBoolean(4);
				boolean hasNewline = args.getBoolean(5);
				// The heartbeat text and byte array are handed to the handler's connect along with
				// the framing flags.
				String heartbeatStr = args.getString(6);
				JSONArray heartbeatArr = args.getJSONArray(7);
				// this is passed as the SocketPlugin, so events for this connection come back to
				// the methods below.
				String req = WhrSocketHandlerImpl.getInstance().connect(buildKey, key, host, port, this, hasHead, hasNewline, heartbeatStr, heartbeatArr);
				callbackContext.success(req);

			} catch (JSONException e) {
				callbackContext.error("Invalid parameters for 'connect' action: " + e.getMessage());
			}
		}
	}

	/**
	 * Create a new plugin result and send it back to JavaScript
	 */
	private void disconnect(JSONArray args, CallbackContext callbackContext) {
		if (args.length() < 1) {
			callbackContext.error("Missing arguments when calling 'disconnect' action.");

		} else {
			try {
				String buildKey = args.getString(0);
				String req = WhrSocketHandlerImpl.getInstance().disconnect(buildKey);
				callbackContext.success(req);

			} catch (JSONException e) {
				callbackContext.error("Invalid parameters for 'connect' action:" + e.getMessage());
			}
		}
	}

	/**
	 * socket连接事件
	 *
	 * @param buildKey	全局唯一标识
	 */
	@Override
	public synchronized void connectEvent(final String buildKey) {
		// For buildKey dev1 the page runs dispatchConnect("dev1").
		final String connectHook = "window.whr.plugins.socket.dispatchConnect(\"" + buildKey + "\");";

		// WebView calls must run on the UI thread, and these events come from connection threads.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:" + connectHook);
			}
		});
	}

	/**
	 * 重连失败回调
	 *
	 * @param buildKey	全局唯一标识
	 */
	@Override
	public synchronized void cantconnectEvent(final String buildKey) {
		// The key is not passed on; the page function is called with no arguments.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:" + "window.whr.plugins.socket.dispatchCantconnect();");
			}
		});
	}

	/**
	 * 长时间回调时使用的，在这期间是否打开其他页面
	 *
	 * @param buildKey	全局唯一标识
	 */
	@Override
	public synchronized void neverReconnectEvent(final String buildKey) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:" + "window.whr.plugins.socket.displatchNeverReconnect();");
			}
		});
	}

    /**
     * Create a new plugin result and send it back to JavaScript
     */
    private void isConnected(JSONArray args, CallbackContext callbackContext) {
        if (args.length() < 1) {
            callbackContext.error("Missing arguments when calling 'isConnected' action.");

        } else {
            try {
                String buildKey = args.getString(0);
                boolean connected = WhrSocketHandlerImpl.getInstance().isConnected(buildKey);
                // The result is sent as 1 or 0.
                callbackContext.success(connected ? 1 : 0);

            } catch (JSONException e) {
                callbackContext.error("Unexpected error sending information: " + e.getMessage());
            }
        }
    }

	/**
	 * Create a new plugin result and send it back to JavaScript
	 */
	private void send(JSONArray args, CallbackContext callbackContext) {
		if (args.length() < 2) {
			callbackContext.error("Missing arguments when calling 'send' action.");

		} else {
			try {
                String channelName= args.getString(0);
				String message = args.getString(1);
                // This goes through the static SocketPoolImpl.send rather than the handler. The
                // exact string True means sent; any other return becomes the error message.
                String req=SocketPoolImpl.send(channelName, message);
                if(req.equals("True")){
                    callbackContext.success();
                }else{
                    callbackContext.error(req);
                }

			} catch (JSONException e) {
				callbackContext.error("Unexpected error sending information: " + e.getMessage());
			}
		}
	}

	/**
	 * 加密转码后发送数据给服务器
	 */
	private void encryptAndSendBinary(JSONArray args, CallbackContext callbackContext) {
		if (args.length() < 2) {
			callbackContext.error("Missing arguments when calling 'sendBinary' action.");

		} else {
			try {
				String buildKey = args.getString(0);
				// Positions 1 and 2 are read only so a missing entry throws; their values are
				// unused.
				args.getString(1);
				args.getString(2);
				String productGroupId = args.getString(3);
				String resultKey = args.getString(4);
				String resultIv = args.getString(5);
                String packData = args.getString(6);
                // Spaces are removed before hex decoding, so "0A 1B" is decoded as "0A1B".
                packData = packData.replace(" ", "");
				byte[] data = WhrEncryptUtils.hexStringToBytes(packData);
				// The arguments are passed in this order: key, IV, then product group id, not the
				// order they were read in.
				WhrSocketHandlerImpl.getInstance().sendBinary(buildKey, resultKey, resultIv, productGroupId, data);
				callbackContext.success();

			} catch (JSONException e) {
				callbackContext.error("Unexpected error sending information: " + e.getMessage());
			}
		}
	}

	/**
	 * 底层代理回掉，返回一个十六进制字符串，js里解析
	 */
	@Override
	public synchronized void receiveEvent(String host, int port, byte[] chunk) {
		// A null result or the text null both become an empty string, so the page always gets a
		// string.
		String str =  WhrEncryptUtils.bytesToHexString(chunk);
		if (str == null) {
			str ="";
		}
		if("null".equals(str)){
			str ="";
		}

		// Host Device.local and port 8000 give the key device.local:8000, while the host argument
		// keeps its original case.
		String key = host.toLowerCase() + ":" + port;

		final String receiveHook = "window.whr.plugins.socket.receive(\"" + host + "\"," + port + ",\"" + key
				+ "\",\"" + str + "\");";

		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:" + receiveHook);
			}
		});
	}

	@Override
	public void sendEvent() {
	}
}
