/*
 * Holds a device's MAC and IP address. parse builds one from a byte range, hex-encoding only the
 * first six bytes as the MAC and leaving the IP for the caller to set.
 */
package com.cn.sylaren.app.smartlink.gmt;

import android.annotation.TargetApi;

import java.util.Arrays;

@TargetApi(9)
public class DeviceInfo {
    // mac
    private String mac;
    // device ip
    private String ip;

    /**
     * 获取device mac
     *
     * @return
     */
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * device ip
     *
     * @return
     */
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * 解析 根据字节数组解析信息
     *
     * @param infoBytes
     * @param start
     * @param len
     * @return deviceInfo
     */
    public static DeviceInfo parse(byte[] infoBytes, int start, int len) {
        // copyOfRange pads with zeros when start + len runs past the array, and throws when start
        // is negative, beyond the array length, or greater than start + len.
        byte[] dst = Arrays.copyOfRange(infoBytes, start, start + len);
        DeviceInfo deviceInfo = new DeviceInfo();
        // If len is under six, the missing bytes come out as zeros, so the MAC is always twelve
        // hex characters.
        deviceInfo.mac = bufferToHexString(Arrays.copyOfRange(dst, 0, 6));
        return deviceInfo;
    }

    private static String bufferToHexString(byte[] buffer) {
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            // For a negative byte such as -1 the formatter adds 256 and gives "ff", so each byte
            // yields exactly two lowercase digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
