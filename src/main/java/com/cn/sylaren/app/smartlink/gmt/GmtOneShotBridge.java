/*
 * Drives a one-shot Wi-Fi provisioning run. startConfig sends the password through
 * GMTUDPMulticastConfig on one thread, while a second thread listens on UDP port 65534 for the
 * device's reply and hands the parsed DeviceInfo to the BindListener. The threads share plain
 * boolean flags: bInConfig refuses overlapping runs, bConfigThreadStop ends the send loop,
 * isDeviceReceiverStop ends the receive loop, and bReceiverError suppresses the success report.
 * _stopConfig sets these flags on a third thread and calls stopConfig on the library object. The
 * listener must be set before startConfig or stopConfig, because they call it without a null
 * check.
 */
package com.cn.sylaren.app.smartlink.gmt;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.lanrivex.libs.oneshot.smart.GMTUDPMulticastConfig;
import com.lanrivex.libs.oneshot.smart.ISmartConfig;
import com.lanrivex.libs.oneshot.smart.OneShotException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class GmtOneShotBridge {

    /**
     * 链接状态监听器
     */
    public static interface BindListener {

        /**
         * 成功方法
         *
         * @param result
         */
        void onSuccess(String result);

        /**
         * 错误方法
         *
         * @param error
         */
        void onFail(String error);

        /**
         * 成功接收设备发送的数据
         *
         * @param deviceInfo
         */
        void onReceive(DeviceInfo deviceInfo);
    }

    /**
     * Shared instance returned by getInstance; the public constructor still allows separate
     * instances.
     */
    private static GmtOneShotBridge single = null;
    private final String TAG = GmtOneShotBridge.class.getSimpleName();
    private BindListener listener;

    private Context context;
    private WifiManager mWifiManager;

    private ISmartConfig smartConfig;
    private boolean bInConfig = false;
    private boolean bConfigThreadStop = false;
    private boolean isDeviceReceiverStop = false;
    private boolean bReceiverError = false;

    /**
     * Port bound by the receiver, where device replies are expected.
     */
    private int localListenerPort = 65534;

    private GmtOneShotBridge() {
    }

    public GmtOneShotBridge(Context _context) {
        context = _context;
        mWifiManager = (WifiManager) _context
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore their context.
     */
    public static GmtOneShotBridge getInstance(Context _context) {
        if (single == null) {
            single = new GmtOneShotBridge(_context);
        }
        return single;
    }

    public void setBindListener(BindListener listener) {
        this.listener = listener;
    }

    /**
     * 开始配置
     *
     * @param SSID
     * @param PASSWD
     * @param SK
     */
    public void startConfig(final String SSID, final String PASSWD, final String SK) {
        // A call made while a run is active is reported as a failure and leaves the running
        // threads untouched.
        if (bInConfig) {
            listener.onFail("Smart config is running...");
            return;
        }
        bInConfig = true;
        // Cleared before either thread starts, so that a stop that comes first is kept.
        isDeviceReceiverStop = false;
        bReceiverError = false;
        // A new config object is built for each run, so this call's SK is used, and _stopConfig
        // stops whichever object this field holds.
        smartConfig = new GMTUDPMulticastConfig(context, SK);

        if (!mWifiManager.isWifiEnabled()) {
            // bInConfig is reset here because no thread has started yet, and nothing else would
            // clear it.
            bInConfig = false;
            listener.onFail("ERROR:WIFI_DISABLED");
            return;
        }

        // start config thread
        Runnable configRunnable = new Runnable() {

            private boolean bError = false;

            @Override
            public void run() {
                bConfigThreadStop = false;
                try {
                    if (mWifiManager.isWifiEnabled() == true) {
                        // Each pass calls the library's startConfig again; the loop ends only when
                        // a stop request sets bConfigThreadStop or a pass returns false.
                        while (bConfigThreadStop == false) {
                            boolean ret = smartConfig.startConfig(PASSWD);
                            if (!ret) { // configuration failed
                                // A false return after a stop request counts as a normal end
                                // rather than a failure, so stopping mid-send reports no error.
                                if (!bConfigThreadStop) {
                                    listener.onFail("ERROR:CONFIG_FAILED");
                                    bError = true;
                                }
                                break;
                            }
                            Thread.sleep(10);
                        }
                    } else {
                        listener.onFail("ERROR:WIFI_DISABLED");
                        bError = true;
                    }
                } catch (OneShotException oe) {
                    oe.printStackTrace();
                    // Error ID 103 gets its own message; other IDs pass on the exception message.
                    if (oe.getErrorID() == 103) {
                        listener.onFail("ERROR_NETWORK_NOT_SUPPORT");
                    } else {
                        listener.onFail("ERROR:" + oe.getMessage());
                    }
                    bError = true;
                } catch (Exception e) {
                    listener.onFail("ERROR:" + e.getMessage());
                    bError = true;
                } finally {
                    // Every exit stops the config. A plain loop exit, including one caused by a
                    // stop request, is reported as success unless the receiver failed.
                    _stopConfig();
                    // bError is a field of this Runnable, so it describes only this run;
                    // bReceiverError is shared and was cleared in startConfig.
                    if (!bError && !bReceiverError) {
                        listener.onSuccess("");
                    }
                }
            }
        };

        // Both threads start at once; the sender does not wait for the receiver to bind its port.
        new Thread(configRunnable).start();

        UdpHelper deviceReceiver = new UdpHelper(mWifiManager);
        new Thread(deviceReceiver).start();
    }

    /**
     * Acts only while bInConfig is set, and changes the flags on a new thread, so they take effect
     * after this method returns.
     */
    private void _stopConfig() {

        if (bInConfig) {
            Runnable stopRunnable = new Runnable() {
                public void run() {
                    // Setting bConfigThreadStop before stopConfig lets the send loop treat the
                    // resulting false return as a stop rather than a failure.
                    bConfigThreadStop = true;
                    smartConfig.stopConfig();
                    bInConfig = false;
                    // The receiver sees this within about one second, when its current receive
                    // times out.
                    isDeviceReceiverStop = true;
                }
            };
            new Thread(stopRunnable).start();
        }
    }

    /**
     * 停止配置
     */
    public void stopConfig() {
        if (bInConfig) {
            _stopConfig();

            // Reports success as soon as the stop is requested, not when the threads have ended;
            // with no active run the result is "stop success" instead of an empty string.
            listener.onSuccess("");
        } else {
            listener.onSuccess("stop success");
        }

    }

    /**
     * 这个类用于开辟线程
     */
    class UdpHelper implements Runnable {
        private WifiManager.MulticastLock lock;

        public UdpHelper(WifiManager manager) {
            // While the multicast lock is held, the Wi-Fi interface passes multicast packets to
            // this app; it is acquired and released around each receive.
            this.lock = manager.createMulticastLock("UDPwifi");
        }

        /**
         * 开始侦听
         */
        public void startListen() {
            // UDP服务器监听的端口
            Log.i(TAG, "Start Listen UDP on " + localListenerPort);
            // 数据缓冲区
            byte[] message = new byte[100];
            try {
                // 用于接收广播信息, 并监听65534端口
                DatagramSocket datagramSocket = new DatagramSocket(localListenerPort);
                // 没1秒必须收到广播
                datagramSocket.setBroadcast(true);
                // The one-second timeout makes receive return regularly, so the loop can check
                // isDeviceReceiverStop.
                datagramSocket.setSoTimeout(1000);
                // 用于接收的DatagramPacket
                DatagramPacket datagramPacket = new DatagramPacket(message,
                        message.length);
                try {
                    // 进入接收循环
                    while (isDeviceReceiverStop == false) {
                        lock.acquire();
                        try {
                            datagramSocket.receive(datagramPacket);
                            // The packet object is reused, and getLength gives the size of the
                            // packet just received.
                            int len = datagramPacket.getLength();
                            Log.i(TAG, "接收到的UDP广播数据:" + WhrEncryptUtils.bytesToHexString(datagramPacket.getData()));
                            {// 解析收到的广播数据
                                // parse never returns null here, so the first packet from any
                                // sender ends the loop as the device reply.
                                DeviceInfo deviceInfo = DeviceInfo.parse(
                                        datagramPacket.getData(), 0, len);
                                if (deviceInfo != null) {
                                    deviceInfo.setIp(datagramPacket.getAddress()
                                            .getHostAddress());
                                    Log.i(TAG,
                                            "DeviceInfo="
                                                    + JSONObject.toJSONString(deviceInfo));
                                    listener.onReceive(deviceInfo);
                                    lock.release();
                                    // The lock is released before break because the release after
                                    // the inner try is skipped on this path.
                                    break;
                                } else {
                                    Log.e(TAG, "DeviceInfo error");
                                }
                            }

                        } catch (SocketTimeoutException ex) {
                            // Receive timeout
                            Log.v(TAG, "UDP Receive Timeout.");
                        }
                        // Also reached after a timeout, so each acquire is matched by one release.
                        lock.release();
                    }
                } catch (IOException e) {
                    // Marking the receiver error stops the config thread from also reporting
                    // success when it ends.
                    bReceiverError = true;
                    listener.onFail("ERROR_PORT_IN_USE");
                    Log.i(TAG, "UDP IOException");
                    e.printStackTrace();
                }
                // 关闭连接
                datagramSocket.close();
            } catch (SocketException e) {
                Log.i(TAG, "UDP SocketException : " + e.toString());
                e.printStackTrace();
                // The port could not be bound, so no device reply can arrive.
                bReceiverError = true;
                listener.onFail("ERROR_PORT_IN_USE");
            } finally {
                // After a device reply or an error the flag is still false, so the whole run is
                // stopped here; after a stop request it is already true and nothing more is done.
                if (!isDeviceReceiverStop) {
                    _stopConfig();
                }
            }
        }

        @Override
        public void run() {
            Log.i(TAG, "Start UDP Listen");
            // UDP开始侦听
            startListen();
        }
    }


}
