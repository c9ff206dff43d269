/*
 * Sends the Wi-Fi password and SSID to devices by encoding them into the destination addresses of
 * tiny UDP multicast packets. startConfig starts a single worker that repeatedly calls
 * sendDataWithType. That method builds and packages the payload, sends a header burst through
 * sendPause, sends payload bytes in pairs through sendPack and sendByte, and finishes any odd byte
 * with sendLastByte. Every packet goes through sendData, which waits while property.scanning is
 * set, stops when isWorking is false and throws once property.errorId is positive. stopConfig
 * clears isWorking, closes the shared socket and resets isFirst, so the next round opens a new
 * socket.
 */
package com.cn.sylaren.iot.android.smartlink.factory.sendpackage.multicast;

import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.BaseSendPackage;
import com.cn.sylaren.iot.android.smartlink.utils.WifiUtilBefore30;
import com.lanrivex.common.helpers.ArrayHelper;
import com.lanrivex.libs.oneshot.GmtOneShot;
import com.lanrivex.libs.oneshot.smart.ConfigProperty;
import com.lanrivex.libs.oneshot.smart.OneShotException;
import com.orhanobut.logger.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 组播法一键配网.
 * <p>
 * 通过网络发送wifi名称密码等信息
 *
 */

public class UdpMulticastConfig extends BaseSendPackage {
    /**
     * Shared by every packet of a run; it is created in sendDataWithType while isFirst is true and
     * closed by stopConfig.
     */
    private DatagramSocket clientSocket = null;
    private boolean isFirst = true;
    private final ConfigProperty property = new ConfigProperty();
    private boolean isWorking = false;
    /**
     * sendPerBytes holds the pending pair; sendPerIndex is 1 while one byte waits; totalByteIndex
     * is the sequence number put into each address; totalByteCount is the payload length announced
     * by sendPause.
     */
    private final byte[] sendPerBytes = new byte[2];
    private int sendPerIndex, totalByteIndex, totalByteCount;
    /**
     * BSSID recorded on the first round; later rounds throw error 102 if the connected BSSID
     * differs, compared ignoring case.
     */
    private String startBssid = null;
    /**
     * Key string passed together with the payload to GmtOneShot.packageData.
     */
    private static final String STR_KEY_IV = "KEY_IV_PLACEHOLD";
    private final Context context;

    public UdpMulticastConfig(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void startConfig() {
        super.startConfig();
        startMulticast();
    }

    void startMulticast() {
        // The worker returns as soon as sendDataWithType reports false, which happens on a user
        // stop or a non-OneShot exception; a OneShotException is only logged, and the loop retries
        // after 10 ms.
        Runnable r = () -> {
            discoveryLoop = true;
            while (discoveryLoop && wifiConfigLoop) {
                try {
                    try {
                        if (!sendDataWithType(homeWifiPwd, (byte) 1)) {
                            return;
                        }
                    } catch (OneShotException e) {
                        Logger.e(e.toString());
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.e(e.toString());
                }
            }
        };
        ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(50),
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        mThreadPool.execute(r);
        // shutdown lets the single queued task run to the end and then lets the pool's thread
        // exit, so no executor is kept around.
        mThreadPool.shutdown();
    }

    @Override
    public void connectGateway() {
        super.connectGateway();
    }

    @Override
    public void stopConfig() {
        super.stopConfig();
        // 中止发送数据
        //UDP配置结束时，将配置开关设置为false
        startBssid = null;
        // Clearing isWorking makes the next sendData return false, which sendPack turns into a
        // "user stopped!" exception that ends the worker through sendDataWithType returning false.
        isWorking = false;
        isFirst = true;
        if (clientSocket != null) {
            clientSocket.close();
        }
    }


    private void sendPack(byte[] data) throws Exception {
        for (byte b : data) {
            if (!sendByte(b)) {
                //线程被用户主动中止
                throw new Exception("user stopped!");
            }
        }
    }

    // limit to send 2 bytes only.
    private boolean sendByte(byte data) throws Exception {
        // The first byte of a pair is only stored; nothing is sent until the second byte arrives.
        if (sendPerIndex == 0) {
            sendPerBytes[sendPerIndex] = data;
            sendPerIndex++;
            return true;
        }
        sendPerBytes[sendPerIndex] = data;
        sendPerIndex = 0;
        // The one-byte body carries no information; the receiver reads only the destination
        // address.
        byte[] bufData = "1".getBytes();// enough

        // The address is 239.index.first.second (0xef is 239, in the multicast range), so a
        // sequence number and two payload bytes travel in it; bytes 0x41 and 0x42 at index 3 go to
        // 239.3.65.66.
        byte[] addr = new byte[4];
        addr[0] = (byte) 0xef;
        // The cast to byte wraps the index, so sequence numbers repeat after 255.
        addr[1] = (byte) (totalByteIndex++);
        addr[2] = sendPerBytes[0];
        addr[3] = sendPerBytes[1];

        InetAddress mLocalAddr = InetAddress.getByAddress(addr);
        return sendData(bufData, mLocalAddr);
    }

    private boolean sendLastByte() throws Exception {
        // With an odd payload length one byte is left over; it goes out with 0 in the last octet,
        // and the pair state is cleared either way.
        if (sendPerIndex == 1) {
            // last byte.
            byte[] bufData = "1".getBytes();// enough
            byte[] addr = new byte[4];
            addr[0] = (byte) 0xef;
            addr[1] = (byte) (totalByteIndex++);
            addr[2] = sendPerBytes[0];
            addr[3] = 0;
            InetAddress mLocalAddr = InetAddress.getByAddress(addr);
            if (!sendData(bufData, mLocalAddr)) {
                return false;
            }
        }
        sendPerIndex = 0;
        return true;
    }

    private boolean sendPause(int cnt) throws Exception {
        byte[] bufData = "1".getBytes();// enough
        // Header burst of cnt identical packets to 239.0.100.N, where N is the payload length cut
        // to a byte; the index is reset and then raised to 1, so the first data pair after it
        // carries index 1.
        totalByteIndex = 0;
        byte[] addr = new byte[4];
        addr[0] = (byte) 0xef;
        addr[1] = (byte) (0);
        addr[2] = 100;
        addr[3] = (byte) (totalByteCount);
        InetAddress mLocalAddr = InetAddress.getByAddress(addr);
        for (int i = 0; i < cnt; i++) {
            if (!sendData(bufData, mLocalAddr)) {
                return false;
            }
        }
        totalByteIndex++;
        return true;
    }

    private boolean sendData(byte[] bufData, InetAddress address) throws Exception {
        // Blocks in 10 ms steps while a scan is marked as in progress, and still honours a stop or
        // an error during the wait.
        while (property.scanning) {
            // holding on
            if (!isWorking) {
                // user stopped on the try catch.
                return false;
            }
            if (property.errorId > 0) {
                throw new OneShotException(property.errorId);
            }
            Thread.sleep(10);
        }
        if (!isWorking) {
            return false;
        }
        if (property.errorId > 0) {
            throw new OneShotException(property.errorId);
        }
        try {
            DatagramPacket p = new DatagramPacket(bufData, bufData.length, address, SmartLinkConstants.MULTICAST_PORT);

            clientSocket.send(p);
        } catch (SocketException e) {
            Logger.v(e.toString());
        }

        Thread.sleep(SmartLinkConstants.multicastInterval);//间隔
        return true;
    }

    private boolean sendDataWithType(String psw, byte type) {
        if (discoveryLoop) {
            String ssid;
            isWorking = true;
            property.errorId = 0;
            // Without a preset homeWifiSsid, the SSID is read from the current connection, and the
            // BSSID must be non-empty and unchanged since the first round; otherwise error 102 is
            // thrown to the worker loop.
            if (homeWifiSsid == null) {
                WifiUtilBefore30 wifiUtil = WifiUtilBefore30.getInstance();
                String bssid = wifiUtil.getBssid();
                if (bssid == null) {
                    bssid = "";
                }

                if (bssid.equals("")) {
                    property.errorId = 102;
                    throw new OneShotException(property.errorId);
                }

                if (startBssid == null) {
                    startBssid = bssid;
                } else {
                    if (!startBssid.equalsIgnoreCase(bssid)) {
                        // bssid was changed
                        property.errorId = 102;
                        throw new OneShotException(property.errorId);
                    }
                }

                ssid = NetworkUtils.getSSID();
                // A quoted SSID is unwrapped so that the quote characters are not sent as part of
                // the name.
                if (Build.VERSION.SDK_INT > 16) {
                    // strip surrounding quotes from ssid
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                }
            } else {
                ssid = homeWifiSsid;
            }
            // The payload is the password bytes followed directly by the SSID bytes, both in the
            // platform default charset, then packaged with STR_KEY_IV.
            byte[] data = ArrayHelper.join(psw.getBytes(), ssid.getBytes());
            data = new GmtOneShot().packageData(STR_KEY_IV, data);

            ArrayList<byte[]> items = new ArrayList<>();
            items.add(data);
            ArrayList<byte[]> arrays = new ArrayList<>(items);

            // totalByteCount is the packaged length; with a single array it equals data.length and
            // is what the header burst announces.
            totalByteCount = 0;
            for (byte[] array : arrays) {
                totalByteCount += array.length;
            }
            try {
                if (isFirst) {
                    isFirst = false;
                    // The socket is created only on the first round after construction or after
                    // stopConfig, and is reused for later rounds.
                    clientSocket = new DatagramSocket();
                }

                // Six header packets precede the payload in every round.
                if (!sendPause(6)) {
                    //被用户主动中断
                    throw new Exception("user stopped!");
                }
                for (byte[] array : arrays) {
                    sendPack(array);
                }
                return sendLastByte();
            } catch (OneShotException ex) {
                Logger.w("udp广播配网过程中发生异常:" + ex.toString());
                throw ex;
            } catch (Exception ex) {
                Logger.w("udp广播配网过程中发生异常:" + ex.toString());
            }
        }
        return false;
    }
}
