/*
 * Sends the home Wi-Fi password to devices by UDP broadcast, carrying the data in packet lengths
 * rather than packet contents. startConfig calls startBroadcast, which picks the broadcast address
 * and starts a single-thread loop. For each string from UdpBroadcastInfo, the loop first sends
 * GUIDE_COUNT one-byte guide packets and then sends the string as one packet per hex digit. The
 * loop runs while both discoveryLoop and wifiConfigLoop are true, so it ends only when one of
 * those inherited flags becomes false. startBroadcast writes broadcastIp before the task starts,
 * and both send methods read it.
 */
package com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast;

import android.content.Context;

import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.BaseSendPackage;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 广播法一键配网.
 */

public class UdpBroadcastConfig extends BaseSendPackage {
    private String broadcastIp;

    public UdpBroadcastConfig(Context context) {
        super(context);
    }

    /**
     * Number of one-byte guide packets sent before every data string, with boardGuidInterval of
     * sleep after each one.
     */
    private static final int GUIDE_COUNT = 32;

    @Override
    public void startConfig() {
        super.startConfig();
        startBroadcast(true);
    }

    public void startBroadcast(boolean localBroadcast) {
        if (localBroadcast) {
            broadcastIp = NetworkUtils.getBroadcastIpAddress();
        } else {
            broadcastIp = "255.255.255.255";
        }
        // An existing executor means a run was already set up, so stopConfig is called before the
        // field is overwritten with a new executor.
        if (broadcastThread != null) {
            stopConfig();
        }
        broadcastThread = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(50),
                Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
        broadcastThread.execute(() -> {
            //向广播地址发送信息
            while (discoveryLoop && wifiConfigLoop) {
                // The info is rebuilt from homeWifiPwd on every outer pass, so each pass sends the
                // whole sequence of strings again.
                UdpBroadcastInfo smartLinkInfo = new UdpBroadcastInfo(homeWifiPwd);
                for (String s : smartLinkInfo.getLengthArray()) {
                    try {
                        // Every string is preceded by its own guide burst; a false result or an
                        // exception only sets discoveryLoop to true, so the loop moves on to the
                        // next string.
                        if (sendGuideData()) {
                            if (sendData(s)) {
                                Thread.sleep(SmartLinkConstants.boradGroupInterval);
                            } else {
                                discoveryLoop = true;
                            }
                        } else {
                            discoveryLoop = true;
                        }
                    } catch (IOException | InterruptedException ignored) {
                        discoveryLoop = true;
                    }
                }
            }
        });
    }

    /**
     * 发送引导字节
     */
    private boolean sendGuideData() throws IOException, InterruptedException {
        //发送引导包的byte[]
        byte[] bytes = new byte[1];
        //内容随意
        bytes[0] = 0x01;
        DatagramPacket sendPacketGuide = new DatagramPacket(bytes, bytes.length,
                InetAddress.getByName(broadcastIp),
                SmartLinkConstants.BROADCAST_UDP_PORT);
        // A new socket is opened and closed for each burst by try-with-resources; because the send
        // loop always completes, this method either returns true or throws.
        try (DatagramSocket internetSocket = new DatagramSocket()) {
            //设置可以广播，DatagramSocket的setBroadcast方法
            internetSocket.setBroadcast(true);
            int guidCount = 0;
            while (guidCount < GUIDE_COUNT) {
                internetSocket.send(sendPacketGuide);
                Thread.sleep(SmartLinkConstants.boardGuidInterval);
                guidCount++;
            }
        }
        return true;
    }

    /**
     * 发送数据包
     */
    private boolean sendData(String dataCode) throws IOException, InterruptedException {
        try (DatagramSocket internetSocket = new DatagramSocket()) {
            //设置可以广播，DatagramSocket的setBroadcast方法
            internetSocket.setBroadcast(true);
            for (int i = 0; i < dataCode.length(); i++) {
                char charCode = dataCode.charAt(i);
                // 每个十六进制字符编码为长度为(值+2)的数据包
                int transformInt = Integer.parseInt(String.valueOf(charCode), 16);
                // Each hex digit becomes a packet whose length is its value plus 2, so lengths run
                // from 2 to 17; for "a3" the packets are 12 and 5 bytes long, all filled with 0x41
                // because only the length carries data.
                byte[] mData = new byte[transformInt + 2];
                Arrays.fill(mData, (byte) 0x41);
                DatagramPacket sendPacketData;
                try {
                    sendPacketData = new DatagramPacket(mData, mData.length,
                            InetAddress.getByName(broadcastIp),
                            SmartLinkConstants.BROADCAST_UDP_PORT);
                } catch (UnknownHostException e) {
                    Logger.e(e.toString());
                    return false;
                }
                internetSocket.send(sendPacketData);
                Thread.sleep(SmartLinkConstants.broadcastDataInterval);
            }
            return true;
        }
    }

}
