/*
 * A static pass-through layer: conversions forward unchanged to HexUtils or ByteArrayUtils, the
 * MAC command goes to the smartsocket class of the same name, and the wrapper pair goes to
 * AesUtils with the WhrPublicConstants key and iv, read at each call.
 */
package com.cn.ralrivia.commonutils;

import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;

/**
 * Hex and byte helpers of the WhrSocket protocol, and its outer wrapper keyed by
 * WhrPublicConstants.key and iv.
 */
public class WhrEncryptUtils {

	public static String bytesToHexString(byte[] src) {
		return HexUtils.bytesToHexString(src);
	}

	public static byte[] hexStringToBytes(String hex) {
		return HexUtils.hexStringToBytes(hex);
	}

	public static String bytesToBinaryStringWithSpace(byte[] bytes) {
		return ByteArrayUtils.bytesToBinaryStringWithSpace(bytes);
	}

	public static byte[] longToBytes(long value) {
		return ByteArrayUtils.longToBytes(value);
	}

	public static byte[] combinMacCommand(byte msgType, String macAddress, byte[] data) {
		return com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils.combinMacCommand(msgType, macAddress, data);
	}

	/**
	 * Keeps the AesUtils contract: any failure, such as a wrong key, comes back as null, so
	 * callers must check before using the bytes.
	 */
	public static byte[] wrapperDecrypt(byte[] rawBytes) {
		return AesUtils.aesDecrypt(rawBytes, WhrPublicConstants.key, WhrPublicConstants.iv);
	}

	public static byte[] wrapperEncrypt(byte[] rawBytes) {
		return AesUtils.aesEncrypt(rawBytes, WhrPublicConstants.key, WhrPublicConstants.iv);
	}
}
