/*
 * Exposes Wi-Fi provisioning to Cordova. startConfig starts two threads: one keeps sending the
 * password through a GMTUDPMulticastConfig built with the given key, and the other listens on UDP
 * port 65534 for a device reply. They are tied together by the volatile flags. bInConfig blocks a
 * second start, bConfigThreadStop ends the send loop and isDeviceReceiverStop ends the listener.
 * Both threads call _stopConfig, which acts only while bInConfig is set and flips these flags from
 * a new thread. The first reply is pushed to the page as a gmt_oneshot.receive call, and the
 * JavaScript callback gets its single answer once the send loop ends.
 */
package com.lanrivex.cordova.plugin;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.lanrivex.libs.oneshot.GMTOneShot;
import com.lanrivex.libs.oneshot.smart.GMTUDPMulticastConfig;
import com.lanrivex.libs.oneshot.smart.ISmartConfig;
import com.lanrivex.libs.oneshot.smart.OneShotException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class GmtOneShotPlugin extends CordovaPlugin {

	private static final String TAG = "GmtOneShotPlugin";

	private static final String EXEC_START_CONFIG = "startConfig";
	private static final String EXEC_STOP_CONFIG = "stopConfig";
	private static final String EXEC_GET_SSID = "getSSID";
	private static final String EXEC_ANALYSIS_QRCODE = "analysisQrcode";
	
	// Written by the stop thread and read in the worker loops.
	private volatile boolean bInConfig = false;
	private volatile boolean bConfigThreadStop = false;
	private volatile boolean isDeviceReceiverStop=false;
	private volatile boolean isDeviceReceiverError=false;

	private WifiManager mWifiManager;

	private ISmartConfig smartConfig;

	private int localListenerPort = 65534;

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		// pluginInitialize runs before any execute call, so getSSID and startConfig can rely on
		// mWifiManager being set.
		mWifiManager = (WifiManager) this.cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
		GMTOneShot.createInstance(this.cordova.getActivity().getApplicationContext());
	}

	@Override
	public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext)
			throws JSONException {
		// Unmatched actions return false so Cordova reports them as unknown; matched ones answer
		// through callbackContext themselves.
		boolean result = true;

		if (EXEC_START_CONFIG.equalsIgnoreCase(action)) {
			// A missing entry at positions 0 to 2 throws JSONException out of execute, before any
			// thread starts.
			String wifiName = args.getString(0);
			String password = args.getString(1);
			String keyForDES = args.getString(2);
			this.startConfig(wifiName, password, keyForDES, callbackContext);
		} else if (EXEC_STOP_CONFIG.equalsIgnoreCase(action)) {
			this.stopConfig(callbackContext);
		} else if (EXEC_GET_SSID.equalsIgnoreCase(action)) {
			this.getSSID(callbackContext);
		} else {
			result = false;
		}

		return result;
	}

	private void getSSID(CallbackContext callbackContext) {
		Log.d(TAG, "getting current SSID");
		if (mWifiManager.isWifiEnabled() == true) {
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				String ssid = wifiInfo.getSSID();
				// Above API 16 the SSID of a named network comes wrapped in double quotes, so
				// "home" is reduced to home; unquoted values pass unchanged.
				if (getAndroidSDKVersion() > 16) {
					if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
						ssid = ssid.substring(1, ssid.length() - 1);
					}
				}
				callbackContext.success(ssid);
			} else {
				callbackContext.error("Something wrong with Wifi.");
			}
		} else {
			callbackContext.error("WiFi is not enabled.Please check wifi connection.");
		}
	}

	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
			Log.e(e.toString(), e.getMessage());
		}
		return version;
	}

	private void startConfig(String wifiName, String password, String keyForDES, final CallbackContext callback) {
		// Only one run at a time: a call while bInConfig is set is rejected and the running one is
		// left as it is.
		if (bInConfig) {
			callback.error("Smart config is running...");
		} else {
			bInConfig = true;
			// Cleared here, before either thread starts, so that a run that fails at once and
			// stops the listener is not undone when the listener thread starts.
			isDeviceReceiverStop=false;
			isDeviceReceiverError=false;
			// 创建配网器
			smartConfig=new GMTUDPMulticastConfig(
					this.cordova.getActivity().getApplicationContext(), keyForDES);

			final Runnable configRunnable = new Runnable() {

				// bError records that callback.error was already sent, so the finally block does
				// not also send success or the port error.
				private boolean bError = false;

				@Override
				public void run() {
					bConfigThreadStop = false;
					try {

						if (mWifiManager.isWifiEnabled() == true) {
							// Resends every 10 ms until a stop is requested or startConfig returns
							// false, which without a stop request is a failure.
							while (bConfigThreadStop != true) {
								if(smartConfig.startConfig(password)){
									Thread.sleep(10);
								}else{
									if (bConfigThreadStop != true) {
										callback.error("ÅäÍøÊ§°Ü");
										bError = true;
									}
									break;
								}
							} 

						} else {
							callback.error("WiFi is not enabled.Please check wifi connection.");
							bError = true;
						}
					}
					catch (OneShotException oe) {
						oe.printStackTrace();
						// Error ID 103 gets its own fixed message; any other OneShotException
						// passes its message along.
						if(oe.getErrorID()==103){
							callback.error("\u00ce\u00b4\u00d6\u00a7\u00b3\u00d6\u00b8\u00c3\u00cd\u00f8\u00c2\u00e7\u00c4\u00a3\u00ca\u00bd");
						} else {
							callback.error("ÅäÍøÊ§°Ü:" + oe.getMessage());
						}
						bError = true;
					}
					catch (Exception e) {
						callback.error("ÅäÍøÊ§°Ü:" + e.getMessage());
						bError = true;
					} finally {
						// Runs on every exit path. Success is sent only when no exception was
						// caught and the listener could take its port.
						_stopConfig();
						if (bError != true) {
							if (isDeviceReceiverError) {
								// isDeviceReceiverError is set by the listener when binding
								// localListenerPort fails.
								callback.error("ERROR_PORT_IN_USE");
							} else {
								callback.success();
							}
						}
					}
				}
			};
			// 启动配网线程
			new Thread(configRunnable).start();

			// 创建设备发现器
			UdpHelper deviceReceiver = new UdpHelper(mWifiManager);
			// The listener is started after the sender; from here on the two threads only
			// coordinate through the shared flags.
			new Thread(deviceReceiver).start();
		}
	}

	/**
	 * The flags are changed on a new thread, so the caller returns without waiting for
	 * smartConfig.stopConfig.
	 */
	private void _stopConfig() {
		if (bInConfig) {
			Runnable stopRunnable = new Runnable() {
				@Override
				public void run() {
					// 通知配网停止
					bConfigThreadStop = true;
					// bConfigThreadStop is set before smartConfig.stopConfig, so a false
					// startConfig return that the stop causes is not reported as a failure.
					smartConfig.stopConfig();
					bInConfig = false;
					// The listener sees this within about one socket timeout of 1000 ms, because
					// it checks the flag before each receive.
					isDeviceReceiverStop=true;
				}
			};
			// 启动立即停止配网线程
			new Thread(stopRunnable).start();
		}
	}

	/**
	 * Success is sent once the stop is scheduled, not when the threads end; with no run active it
	 * still succeeds, with a fixed message.
	 */
	private void stopConfig(CallbackContext callback) {
		if (bInConfig == true) {
			_stopConfig();
			callback.success();
		} else {
			callback.success("\u00ce\u00b4\u00b4\u00a6\u00c0\u00ed\u00c5\u00e4\u00cd\u00f8\u00d7\u00b4\u00cc\u00ac");
		}
	}

	private void sendJavascript(final String javascript) {
		// Posting to the WebView's view makes loadUrl run on the UI thread, because the listener
		// thread that ends up here is not the UI thread.
		webView.getView().post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:" + javascript);
			}
		});
	}

	private void fireDocumentEvent(DeviceInfo eventData) {
		String data_json = "{'mac':'" + eventData.getMac() + "','ip':'" + eventData.getIp() + "'}";
		Log.d(TAG, data_json);

		// The setTimeout with 0 makes the page call gmt_oneshot.receive(mac, ip) in a later task
		// rather than during the loadUrl evaluation.
		String event = "setTimeout(function(){gmt_oneshot.receive('" + eventData.getMac() + "','" + eventData.getIp() + "');}, 0);";
		this.sendJavascript(event);
	}
	
	class UdpHelper implements Runnable {

		private WifiManager.MulticastLock lock;

		public UdpHelper(WifiManager manager) {
			// While held, the multicast lock lets the Wi-Fi stack deliver multicast packets; it is
			// held only around each receive.
			lock = manager.createMulticastLock("UDPwifi");
		}

		public void startListen() {
			// 接收的字节大小，客户端发送的数据不能超过这个大小
			byte[] message = new byte[100];
			DeviceInfo deviceInfo = null;
			try {
				// 建立Socket连接
				DatagramSocket datagramSocket = new DatagramSocket(localListenerPort);
				datagramSocket.setBroadcast(true);
				// The 1000 ms timeout makes receive return regularly, so the loop can notice
				// isDeviceReceiverStop.
				datagramSocket.setSoTimeout(1000);
				DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
				try {
					while (!isDeviceReceiverStop) {

						this.lock.acquire();
						try {
							// 准备接收数据
							datagramSocket.receive(datagramPacket);
							// getLength is this datagram's size, capped by the 100-byte buffer.
							int length = datagramPacket.getLength();
							deviceInfo = DeviceInfo.parse(datagramPacket.getData(), 0, length);
							if (deviceInfo != null) {
								deviceInfo.setIp(datagramPacket.getAddress().getHostAddress());

								GmtOneShotPlugin.this.fireDocumentEvent(deviceInfo);
								// Only the first reply is handled. After the break the socket is
								// closed, and since no stop was requested, finally calls
								// _stopConfig to end the sender.
								break;
							} else {
								Log.e(TAG, "\u00b4\u00ed\u00ce\u00f3\u00c9\u00e8\u00b1\u00b8\u00c9\u00cf\u00b1\u00a8\u00b5\u00c4\u00d0\u00c5\u00cf\u00a2\u00a3\u00ac\u00b6\u00aa\u00b5\u00f4");
							}
						} catch (SocketTimeoutException e) {
							Log.v(TAG, "UDP Receive Timeout.");
							continue;
						} finally {
							// The lock is released on every path, timeouts included, so each
							// acquire is balanced.
							this.lock.release();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				datagramSocket.close();

			} catch (SocketException e1) {
				e1.printStackTrace();
				// The reply port is taken, so no device reply can arrive.
				isDeviceReceiverError=true;
			}finally {
				// This is skipped when the stop thread already ended the listener, so a second
				// stop thread is not started.
				if(!isDeviceReceiverStop){
					_stopConfig();
				}
			}
		}

		@Override
		public void run() {
			startListen();
		}
	}
}
