/*
 * Decodes and encodes device frames. On input, analysisState removes an outer layer with
 * wrapperDecrypt, keeps the first 15 bytes as they are and AES-decrypts the rest with the device's
 * key and IV. analysisAfterDecryptedState then uses the device description's regex and field names
 * to turn the joined bytes into a JSON state. The two helpers locate the MAC and the command
 * between ';' (0x3b) separators. encrypt runs the reverse path: it builds a header, AES-encrypts
 * the payload, applies the outer wrap and adds a length prefix.
 */
package com.cn.ralrivia.whrsocket;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrHexDataAnalysis {

	private static Logger logger = LoggerFactory.getLogger(WhrHexDataAnalysis.class);

	/**
	 * 获取真实数据的第一个:;符号之后的数据，也就是执行命令
	 * 
	 * @param bytes
	 * @return
	 */
	public static byte[] getCommandFromDecryptedString(byte[] bytes) {
		// Returns the bytes after the second 0x3b. Example: 30 3b aa bb 3b 01 02 gives 01 02. With
		// only one 0x3b the result starts after that byte; with none, position stays 0 and the
		// copy starts at index 1.
		int position = 0;
		// 先找到第二个3b；；
		for (int s = 0; s < bytes.length; s++) {
			if (bytes[s] == 0x3b) {
				if (position > 0) {
					position = s;
					break;
				} else {
					position = s;
				}
			}
		}
		return ByteArrayUtils.subBytes(bytes, position + 1, bytes.length - position - 1);
	}

	/**
	 * 从真实数据中获得Mac地址，返回Mac十六进制字符串
	 * 
	 * @param bytes
	 * @return
	 */
	public static String getMacFromData(byte[] bytes) {
		// Returns the bytes between the first two 0x3b as hex, so 30 3b aa bb 3b 01 02 gives the
		// hex of aa bb. With fewer than two separators it logs and returns null.
		String s = null;
		int first = 0;
		int second = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0x3b) {
				if (first == 0) {
					first = i;
				} else if (second == 0) {
					second = i;
					break;
				}
			}
		}
		if (second == 0) {
			System.err.println("only 1 0x3b in data");
		} else if (first == 0) {
			System.err.println("no 0x3b in data");
		} else {
			byte[] ret = ByteArrayUtils.subBytes(bytes, first + 1, second - first - 1);
			s = WhrEncryptUtils.bytesToHexString(ret);
		}
		return s;
	}

	/**
	 * 读取内容转State Json返回
	 * 
	 * @param deviceDescription
	 * @param readBytes
	 * @param accessKey
	 * @param accessIv
	 * @return
	 */
	public static JSONObject analysisState(String deviceDescription, byte[] readBytes, String accessKey,
			String accessIv) {

		byte[] firstDecryptedBytes = WhrEncryptUtils.wrapperDecrypt(readBytes);

		return analysisStateByfirstDecryptedBytes(deviceDescription, firstDecryptedBytes, accessKey, accessIv);

	}

	public static JSONObject analysisStateByfirstDecryptedBytes(String deviceDescription, byte[] firstDecryptedBytes,
			String accessKey, String accessIv) {
		// The first 15 bytes stay in the clear and only the tail is AES-decrypted with accessKey
		// and accessIv. The two parts are then joined again, so later parsing sees one plain
		// frame.
		if (firstDecryptedBytes == null) {
			System.err.println("输入值首次解密值为空");
			return null;
		}
		if (firstDecryptedBytes.length < 15) {
			System.err.println("输入值首次解密值长度不足15字节");
			return null;
		}
		System.out.println("第一次解密码的结果："+WhrEncryptUtils.bytesToHexString(firstDecryptedBytes));
		byte[] secondNotDecryptedData = new byte[firstDecryptedBytes.length - 15];
		// 拷贝前15个字节以后的字节数组
		System.arraycopy(firstDecryptedBytes, 15, secondNotDecryptedData, 0, firstDecryptedBytes.length - 15);
		JSONObject json;
		// Example: 16 bytes leave a one-byte tail, which is reported as offline without
		// decryption; 47 bytes leave 32 bytes to decrypt. Exactly 15 bytes leave an empty tail,
		// which still goes to aesDecrypt.
		if (secondNotDecryptedData.length == 1) {// 意味着下面的部分只有一个字节，是离线和重登录信息
			// 但是注意，重登录信息也只有使用原始判断方式，即解密结果只是一个字节
			json = new JSONObject();
			json.put("state", WhrPublicConstants.RETURN_STATE_OFFLINE);
		} else {
			// 第二次解密
			byte[] secondDecryptedBytes = AesUtils.aesDecrypt(secondNotDecryptedData, accessKey, accessIv);
			if (secondDecryptedBytes == null) {
				System.err.println("====WebServiceForGome analysisState====" + " 固定密钥解密失败");
				return null;
			}
			// 拼合两次解密结果为一个字节数组
			byte[] resultBytes = new byte[secondDecryptedBytes.length + 15];
			System.arraycopy(firstDecryptedBytes, 0, resultBytes, 0, 15);
			System.arraycopy(secondDecryptedBytes, 0, resultBytes, 15, secondDecryptedBytes.length);
			return analysisAfterDecryptedState(deviceDescription, resultBytes);
		}
		return json;
	}

	/**
	 * 解密完成后解析结果
	 * 
	 * @param deviceDescription
	 * @param resultBytes
	 * @return
	 */
	public static JSONObject analysisAfterDecryptedState(String deviceDescription, byte[] resultBytes) {

		// The description must hold a "receive" object. Its "type" picks the mode, "reg" is a
		// regex over the bit string, and "regName" lists field names such as
		// ["power","nop1","inner_temperature"], one for each capturing group, in order.
		JSONObject jsonObjectPrdModelDeviceDescription = JSONObject.parseObject(deviceDescription);

		JSONObject temReceiveObject = jsonObjectPrdModelDeviceDescription.getJSONObject("receive");
		String type = temReceiveObject.getString("type");
		JSONObject json = null;
		if ("json".equals(type)) {
			// TODO 以后添加json的控制数据方式
			System.err.println("控制数据非透传方式，目前还不支持");
			return null;
		} else {
			String string_reg = temReceiveObject.getString("reg");
			String string_reg_name = temReceiveObject.getString("regName");
			string_reg_name = string_reg_name.replace("[", "").replace("]", "");
			String[] array_reg_name = string_reg_name.split(",");

			json = new JSONObject();
			// Each byte appears as eight binary digits, separated by spaces; the reg pattern is
			// matched against this string, not against the hex.
			String pattern_str = WhrEncryptUtils.bytesToBinaryStringWithSpace(resultBytes);

			String string_result = WhrEncryptUtils.bytesToHexString(resultBytes);
			System.out.println("hex bytes is:" + string_result);

			// A one-byte frame is a bare status code; any byte other than the two handled here
			// yields an empty JSON object.
			if (resultBytes.length == 1) {
				switch (resultBytes[0]) {
				case WhrPublicConstants.RETURN_STATE_RELOGIN:
					json.put("state", WhrPublicConstants.RETURN_STATE.RELOGIN);
					json.put("user", "");
					break;
				case WhrPublicConstants.RETURN_STATE_HEARTBEAT:
					json.put("state", WhrPublicConstants.RETURN_STATE.HEARTBEAT);
					break;
				default:
					break;
				}
			} else if (string_result.matches("(..)*3b51.*")) {/* UnBind :;Q */
				// Reached when the frame holds the bytes 3b 51, which is ';' followed by 'Q'. The
				// whole frame is returned as hex under "data".
				json.put("state", WhrPublicConstants.RETURN_STATE.UNBIND);
				json.put("device", "");
				json.put("data", string_result);
			} else {
				byte[] command = WhrHexDataAnalysis.getCommandFromDecryptedString(resultBytes);
				String mac = WhrHexDataAnalysis.getMacFromData(resultBytes);
				// A six-byte command starting with 'R' is reported as a Wi-Fi version with its raw
				// hex; every other command goes through the regex.
				if (command[0] == WhrPublicConstants.RETURN_STATE_WIFI_VERSION && command.length == 6) {
					json.put("state", WhrPublicConstants.RETURN_STATE.WIFI_VERSION);
					json.put("device", mac);
					json.put("command", WhrEncryptUtils.bytesToHexString(command));
				}
				else {// 为正则表达式解析的结果
					// device and command are set first. On a match, command is replaced by the
					// parsed detail object; on no match, the whole result is null.
					json.put("state", WhrPublicConstants.RETURN_STATE.MACHINE_STATE);
					json.put("device", mac);
					json.put("command", WhrEncryptUtils.bytesToHexString(command));

					System.out.println("正则表达式解析 原始字符串=" + string_result);
					System.out.println("正则表达式解析 二进制:" + pattern_str);
					Pattern pattern = Pattern.compile(string_reg);
					Matcher matcher = pattern.matcher(pattern_str);
					JSONObject detail = new JSONObject();
					if (matcher.matches()) {// 按照正则表达式将二进制解析
						// Keys starting with "nop" are skipped, but the group index still
						// advances, so later names stay aligned with their groups.
						for (int index = 0; index < array_reg_name.length; index++) {
							String tem_key = array_reg_name[index].replace("\"", "");
							if (tem_key.indexOf("nop") != 0) {
								String tem_value = matcher.group(index + 1).trim();
								// A group with no inner space is parsed as one binary number. A
								// group spanning several bytes becomes hex with two digits per
								// byte, e.g. "00000001 11111111" gives "01ff".
								if (tem_value.indexOf(" ") < 0) {
									int tem_valueInt = Integer.parseInt(tem_value, 2);
									// Keys longer than 11 characters that end in "temperature" are
									// scaled as (raw - 100) / 2. For example, raw 150 gives 25,
									// and raw 149 gives 24 by integer division. A key of exactly
									// "temperature" keeps its raw value.
									if (tem_key.length() > 11
											&& tem_key.substring(tem_key.length() - 11).equals("temperature")) {
										tem_valueInt = (tem_valueInt - 100) / 2;
									}
									detail.put(tem_key, tem_valueInt);
								} else {
									String[] str_arr = tem_value.split(" ");
									tem_value = "";
									for (int i = 0; i < str_arr.length; i += 1) {
										int intbin = Integer.parseInt(str_arr[i], 2);
										String temp = Integer.toHexString(intbin);
										if (temp.length() == 1) {
											tem_value = tem_value + "0" + temp;
										} else {
											tem_value = tem_value + temp;
										}
									}
									detail.put(tem_key, tem_value);
								}
							}
						}
						detail.put("view_control_connectfault", 0);
						detail.remove("nop");// 这条冗余，不要传递
						System.out.println("正则表达式解析 结果:" + detail.toString());
						json.put("command", detail);// 处理后的信息重复写入command
					} else {
						return null;
					}

				}
			}

		}
		return json;
	}

	public static JSONObject analysisCommandState(String mac, String deviceDescription, byte[] command) {
		// Rebuilds a frame from a MAC and command that are already plain, tags it with DEVICE mode
		// '0', and parses it without any decryption.
		byte[] input = WhrEncryptUtils.combinMacCommand(WhrPublicConstants.DEVICE_MODE.DEVICE.getValue(), mac, command);
		logger.info(WhrEncryptUtils.bytesToHexString(input));
		return analysisAfterDecryptedState(deviceDescription, input);
	}

	/**
	 * 将相关数据按协议加密拼装。
	 * 
	 * @param type
	 *            协议类型
	 * @param macOrUidStr
	 *            mac的字符串或者userId
	 * @param deviceCodeStr
	 *            设备号
	 * @param commandTypeStr
	 *            命令类型
	 * @param ba
	 *            控制数据
	 * @return ByteArray{byte[]|msg}
	 */
	public static byte[] encrypt(WhrPublicConstants.WhrProtocalType type, String macOrUidStr, String deviceCodeStr, String commandTypeStr, byte[] ba,
			String key, String iv) {
		// Heads are '0;' for Mac, '1;' for UserId, and '9' alone for UserId2, whose fields are
		// length-prefixed instead of separated by ';'.
		byte[] head;
		if (type.equals(WhrPublicConstants.WhrProtocalType.Mac)) {
			head = new byte[] { '0', ';' };
		} else if (type.equals(WhrPublicConstants.WhrProtocalType.UserId)) {
			head = new byte[] { '1', ';' };
		} else if (type.equals(WhrPublicConstants.WhrProtocalType.UserId2)) {
			head = new byte[] { '9' };
		} else {
			System.err.println("WhrHexDataAnalysis data error,type not allowed:" + type);
			return null;
		}
		byte[] mergeHeadAndMac;
		if (type.equals(WhrPublicConstants.WhrProtocalType.UserId2)) {
			// UserId2 layout: '9', then a one-byte length followed by the bytes for userId,
			// deviceCode and commandType in turn, then 8 and the current time in milliseconds as
			// an 8-byte trace id. Example for "u1", "D", "c": 39 02 75 31 01 44 01 63 08, followed
			// by eight time bytes. Each length keeps only its low eight bits, and strings use the
			// platform default charset.
			byte[] userIdBytes = macOrUidStr.getBytes();
			mergeHeadAndMac = ByteArrayUtils.concat(head, new byte[] { (byte) userIdBytes.length });
			mergeHeadAndMac = ByteArrayUtils.concat(mergeHeadAndMac, userIdBytes);

			// 拼装设备号
			mergeHeadAndMac = ByteArrayUtils.concat(mergeHeadAndMac, new byte[] { (byte) deviceCodeStr.getBytes().length });
			mergeHeadAndMac = ByteArrayUtils.concat(mergeHeadAndMac, deviceCodeStr.getBytes());
			// 拼装命令类型
			byte[] commandTypeStrBytes = commandTypeStr.getBytes();
			mergeHeadAndMac = ByteArrayUtils.concat(mergeHeadAndMac, new byte[] { (byte) commandTypeStrBytes.length });
			mergeHeadAndMac = ByteArrayUtils.concat(mergeHeadAndMac, commandTypeStrBytes);
			// 拼装TraceId
			mergeHeadAndMac = ByteArrayUtils.concat(mergeHeadAndMac, new byte[] { 8 });
			long tempTimestamp = System.currentTimeMillis(); // 时间戳作为TraceId
			mergeHeadAndMac = ByteArrayUtils.concat(mergeHeadAndMac, WhrEncryptUtils.longToBytes(tempTimestamp));
			
			// The payload is AES-encrypted only when a device code is given and both key and iv
			// are set; otherwise it goes inside the outer wrap unchanged.
			byte[] encryptControl = (deviceCodeStr.equals("")||key==null || iv==null ) ? ba: AesUtils.aesEncrypt(ba, key, iv);
			byte[] prepareEncryptSecond = ByteArrayUtils.concat(mergeHeadAndMac, encryptControl);
			byte[] encryptResult = WhrEncryptUtils.wrapperEncrypt(prepareEncryptSecond);
			byte[] length = ByteArrayUtils.intToByteArray(encryptResult.length);
			return ByteArrayUtils.concat(length, encryptResult);
		} else if (type.equals(WhrPublicConstants.WhrProtocalType.UserId)) {
			// UserId frames carry the device code, not macOrUidStr, between '1;' and ';', followed
			// by the AES payload.
			mergeHeadAndMac = ByteArrayUtils.concat(head, deviceCodeStr.getBytes());
			try {
				// A key shorter than 16 characters returns null. A null key throws inside the try,
				// is caught, and also returns null.
				if (key.length() < 16) {
					System.err.println("in WhrHexDataAnalysis: accessKey length < 16");
					return null;
				} else {
					byte[] encryptControl = AesUtils.aesEncrypt(ba, key, iv);
					byte[] headAndMacAnd3B = ByteArrayUtils.concat(mergeHeadAndMac, new byte[] { ';' });
					byte[] prepareEncryptSecond = ByteArrayUtils.concat(headAndMacAnd3B, encryptControl);
					byte[] encryptResult = WhrEncryptUtils.wrapperEncrypt(prepareEncryptSecond);
					byte[] length = ByteArrayUtils.intToByteArray(encryptResult.length);
					return ByteArrayUtils.concat(length, encryptResult);
				}
			} catch (Exception e) {
				System.err.println(e.toString());
				return null;
			}
		} else {
			// Mac frames hold '0;', the MAC string bytes, ';' and then the AES payload, under the
			// same key checks.
			mergeHeadAndMac = ByteArrayUtils.concat(head, macOrUidStr.getBytes());
			try {
				if (key.length() < 16) {
					System.err.println("in WhrHexDataAnalysis: accessKey length < 16");
					return null;
				} else {
					byte[] encryptControl = AesUtils.aesEncrypt(ba, key, iv);
					byte[] headAndMacAnd3B = ByteArrayUtils.concat(mergeHeadAndMac, new byte[] { ';' });
					byte[] prepareEncryptSecond = ByteArrayUtils.concat(headAndMacAnd3B, encryptControl);
					byte[] encryptResult = WhrEncryptUtils.wrapperEncrypt(prepareEncryptSecond);
					byte[] length = ByteArrayUtils.intToByteArray(encryptResult.length);
					return ByteArrayUtils.concat(length, encryptResult);
				}
			} catch (Exception e) {
				System.err.println(e);
				return null;
			}
		}
	}
}
