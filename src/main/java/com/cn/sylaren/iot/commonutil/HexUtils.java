/*
 * Converts between bytes and lower-case hex text, and turns each character into the hex of its
 * code. Empty or null input gives null in both byte conversions.
 */
package com.cn.sylaren.iot.commonutil;

/**
 * 十六进制工具类
 */
public class HexUtils {

	/**
	 * @return lower-case hex, two digits a byte; null for null or empty bytes
	 */
	public static String bytesToHexString(byte[] src) {
		if (src == null || src.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			// %02x prints a Byte as unsigned, so (byte) 0xb5 gives "b5", not "ffffffb5".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** "0A1b" gives {0x0a, 0x1b}; null for null or empty text. */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null || hex.isEmpty()) {
			return null;
		}
		// An odd length drops the last character: "abc" gives {0xab}.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// A pair that is not hex throws NumberFormatException.
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** The hex of each character's ASCII code: "AB" gives "4142". */
	public static String string2AscIiHex(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			// A char above 0xff gives more than two digits, so the output is then not two digits
			// per char.
			sb.append(String.format("%02x", (int) c));
		}
		return sb.toString();
	}
}
