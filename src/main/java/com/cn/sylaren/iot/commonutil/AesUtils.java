/*
 * Encryption and decryption share one helper that builds a new Cipher on every call from the UTF-8
 * bytes of the key and iv texts, so no cipher state carries over between calls or threads. Every
 * failure is logged and returned as null.
 */
package com.cn.sylaren.iot.commonutil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES in CBC mode with PKCS5 padding, keyed by a 16-character key and iv.
 */
public class AesUtils {
	private static final Logger log = LoggerFactory.getLogger(AesUtils.class);

	public static byte[] aesEncrypt(byte[] data, String key, String iv) {
		return aes(Cipher.ENCRYPT_MODE, data, key, iv);
	}

	/**
	 * @return the plain bytes, or null when the data does not decrypt under the key and iv
	 */
	public static byte[] aesDecrypt(byte[] data, String key, String iv) {
		return aes(Cipher.DECRYPT_MODE, data, key, iv);
	}

	private static byte[] aes(int mode, byte[] data, String key, String iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// 16 ASCII characters make a 16-byte AES-128 key; any other byte length, or an iv that
			// is not 16 bytes, makes init throw, which ends in the null below.
			cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
			// On decryption a wrong key usually fails here on the padding, and input whose length
			// is not a multiple of 16 fails too; both are caught below.
			return cipher.doFinal(data);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("aes失败:" + e);
			}
			return null;
		}
	}
}
