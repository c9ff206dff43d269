/*
 * Stand-in for the GMT one-shot library's GMTUDPMulticastConfig (a vendor binary that no registry
 * serves). Each startConfig sends one round of the one-shot multicast encoding of the password and
 * the connected Wi-Fi's SSID, as the project's UdpMulticastConfig does: six pause markers
 * 239.0.100.<length>, then the bytes two at a time as 239.<index>.<byte>.<byte>. The library's own
 * packaging of the data under the key is not reproduced. No packet leaves this machine: each
 * encoded address is sent as a 4-byte datagram to the host that the system property
 * "oneshot.target" names (127.0.0.1 by default), UDP port 9876.
 */
package com.lanrivex.libs.oneshot.smart;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class GMTUDPMulticastConfig implements ISmartConfig {
    /** The error number for a network that is on 5 GHz only. */
    private static final int ERROR_5G_ONLY = 103;
    private static final int PORT = 9876;

    private final WifiManager wifiManager;
    private final String key;
    private volatile boolean stopped;
    private DatagramSocket socket;

    public GMTUDPMulticastConfig(Context context, String key) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.key = key;
    }

    @Override
    public synchronized boolean startConfig(String password) {
        if (stopped) {
            return false;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info.getFrequency() > 4900) {
            throw new OneShotException(ERROR_5G_ONLY);
        }
        String ssid = info.getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(password.getBytes());
        data.writeBytes(ssid.getBytes());
        byte[] bytes = data.toByteArray();
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            InetAddress target = InetAddress.getByName(System.getProperty("oneshot.target", "127.0.0.1"));
            for (int i = 0; i < 6; i++) {
                send(target, 0, 100, bytes.length);
            }
            for (int i = 0; i < bytes.length; i += 2) {
                send(target, i / 2 + 1, bytes[i], i + 1 < bytes.length ? bytes[i + 1] : 0);
            }
        } catch (IOException e) {
            return !stopped;
        }
        return true;
    }

    private void send(InetAddress target, int index, int first, int second) throws IOException {
        byte[] address = {(byte) 239, (byte) index, (byte) first, (byte) second};
        socket.send(new DatagramPacket(address, address.length, target, PORT));
    }

    @Override
    public synchronized void stopConfig() {
        stopped = true;
        if (socket != null) {
            socket.close();
        }
    }
}
