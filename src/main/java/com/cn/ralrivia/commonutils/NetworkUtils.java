/*
 * Gives this host's address as text, falling back to the loopback address when the local name
 * cannot be resolved.
 */
package com.cn.ralrivia.commonutils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {
	/**
	 * @return this machine's own address
	 */
	public static String getLocalIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
