/*
 * Holds a device's MAC and IP; parse fills only the MAC, as lowercase hex of the packet's first
 * six bytes, and the caller sets the IP.
 */
package com.lanrivex.cordova.plugin;

import java.util.Arrays;

class DeviceInfo {
	private String mac;
	private String ip;
	
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public static DeviceInfo parse(byte[] data, int offset, int length) {
		data = Arrays.copyOfRange(data, offset, offset + length);

		DeviceInfo result = new DeviceInfo();

		// Fewer than six bytes are zero-padded by copyOfRange, so a 3-byte packet ends in 000000.
		result.mac = bufferToHexString(Arrays.copyOfRange(data, 0, 6));

		return result;
	}
	private static String bufferToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte val : data) {
			// %02x prints a byte as two unsigned hex digits, so -1 becomes ff.
			sb.append(String.format("%02x", val));
		}

		return sb.toString();
	}
}
