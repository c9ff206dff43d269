/*
 * Turns a frame into a JSON status object. analysisState strips the outer fixed-key layer.
 * analysisBytesByfirstDecryptedBytes then decrypts the bytes after the last 0x3B with the device
 * key and puts the header back. analysisAfterDecryptedState sorts the result into relogin,
 * heartbeat, unbind, WiFi version, WiFi upgrade or machine state. For machine state it fills
 * fields by matching a caller-supplied regex against the bytes written as binary text, naming each
 * capture group from a parallel list. analysisCommandState wraps stored command bytes in a
 * DEVICEV1 frame so they pass through the same parser.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumReturnState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 十六进制数据解析
 */
public class WhrHexDataAnalysis {

	private static final Logger log = LoggerFactory.getLogger(WhrHexDataAnalysis.class);
	/**
	 * 描述：
	 *    去掉数据中uuid/mac/deviceid后，用于解析的命令
	 *    例如 	0c 3b 16c990200c7c 3b 3b2c2d031a8901aa4130433029b0b183358d
	 *    则返回 3b2c2d031a8901aa4130433029b0b183358d
	 *
	 */
	public static byte[] getCommandFromDecryptedString(byte[] data) {
		// first3B keeps the first 0x3B position and the next 0x3B stops the loop. For 0c 3b, six
		// MAC bytes, 3b, command, the loop stops at 8 and bytes from 9 onward are returned.
		int lastIndex = 0;
		int first3B = 0;
		for (; lastIndex<data.length; lastIndex++) {
			if(data[lastIndex] == (byte) 0x3b) {
				if (first3B > 0) {
					break;
				}
				first3B = lastIndex;
			}
		}
		// 没有第二个3b时，取第一个3b的位置
		if (lastIndex >= data.length) {
			// With one separator the command starts right after it; with none, first3B is still 0,
			// so everything from index 1 is returned.
			lastIndex = first3B;
		}
		// 将第二个3b后一位至最后赋值给dataStr
		return ByteArrayUtils.subBytes(data, lastIndex+1, data.length-lastIndex-1);
	}




	public static String getMacFromData(byte[] data) {
		// Position 0 doubles as "not found". With separators at 1 and 8, bytes 2 to 7 come back as
		// 12 hex characters; fewer than two separators gives null.
		int first3B=0,second3B=0,index=0;
		for(;index<data.length; index++) {
			if(data[index] == (byte)0x3b) {
				if(first3B!=0) {
					second3B=index;
					break;
				}else {
					first3B = index;
				}
			}
		}
		if(second3B==0) {
			if (log.isErrorEnabled()) {
				log.error("only 1 0x3b in data");
			}
			return null;
		}
		if(first3B==0) {
			if (log.isErrorEnabled()) {
				log.error("no 0x3b in data");
			}
			return null;
		}
		return HexUtils.bytesToHexString(ByteArrayUtils.subBytes(data, first3B+1, second3B-first3B-1));
	}

	/**
	 * 处理api中返回的 第一次解密前的 数据data域
	 * @param regRule
	 * @param decryptedBytes
	 * @param key
	 * @param iv
	 * @return
	 */
	@Deprecated
	public static JSONObject analysisState(JSONObject regRule, byte[] decryptedBytes, String key, String iv) {
		// The outer layer is removed before the device-key layer is handled.
		byte[] rawBytes = WhrEncryptUtils.wrapperDecrypt(decryptedBytes);
		return analysisStateByfirstDecryptedBytes(regRule, rawBytes, key, iv);

	}

	/**
	 * @param regRule
	 * @param rawDecryptedBytes
	 * @param key
	 * @param iv
	 * @return
	 */
	public static JSONObject analysisStateByfirstDecryptedBytes(JSONObject regRule,  byte[] rawDecryptedBytes, String key, String iv) {
		JSONObject result = null;
		// A null or empty decryption result skips parsing and returns null.
		byte[] fullBytes = analysisBytesByfirstDecryptedBytes(rawDecryptedBytes, key, iv);
		if ( fullBytes != null && fullBytes.length>0 ) {
			// 从fullBytes中分解出result，根据正则模板
			result = analysisAfterDecryptedState(regRule, fullBytes);
		}
		return result;
	}


	public static byte[] analysisBytesByfirstDecryptedBytes(byte[] data, String key, String iv) {
		byte[] result=null;
		//结果集合
		if(data == null) {
			if(log.isErrorEnabled()) {
				log.error("输入值首次解密值为空，导致解密失败。");
			}
		}else {
			if (log.isDebugEnabled()) {
				log.debug("输入值 第一次解密码的结果={}",HexUtils.bytesToHexString(data));
			}
			// 最后一个3b之后为需要二次解密的数据
			int last3B=data.length-1;
			// Scans backward for the last 0x3B, unlike secondDecrypt, which uses the second one.
			// With none the scan stops at 0, and bytes from index 1 become the body.
			while(data[last3B] != (byte) 0x3b && last3B>0) {
				--last3B; // 从后往前找最后一个3b
			}// 主体数据
			byte[] reEncrypt = new byte[data.length-last3B-1];
			System.arraycopy(data, last3B+1, reEncrypt, 0, data.length-last3B-1);
			if (log.isInfoEnabled()) {
				log.info("主体数据={}, last3B位置={}", HexUtils.bytesToHexString(reEncrypt), last3B+1);
			}
			if(reEncrypt.length==1) {
				return reEncrypt;//状态值
			}
			byte[] decrypedBytes = AesUtils.aesDecrypt(reEncrypt, key, iv);

			if (decrypedBytes == null) {
				if (log.isErrorEnabled()) {
					log.error("====WebServiceForGome analysisState==== 设备密钥解密失败,输入值：{}", reEncrypt);
				}
			} else {
				// With the header 0c 3b, a 6-byte MAC, 3b, last3B is 8, so the result is the 9
				// header bytes followed by the plaintext. An AES failure leaves the result null.
				result = new byte[decrypedBytes.length+last3B+1];
				System.arraycopy(data, 0, result, 0, last3B+1); // 首部数据
				System.arraycopy(decrypedBytes, 0, result, last3B+1, decrypedBytes.length); // 解密后的数据
			}
		}
		return result;
	}

	/**
	 * 描述： 获取接口请求完成后，返回byte[] 字节值的分析结果，通过byte完整值{uuid ... key + vector } 转化为二进制 正则表达式规则 提取其中内容
	 * @param regRule 读取到的正则规则
	 * @param fullBytes  byte 完整字节值
	 * @return JsonObject 结果对象
	 */
	public static JSONObject analysisAfterDecryptedState(JSONObject regRule, byte[] fullBytes) {
		String reg = regRule.getString("reg");
		// regName is a bracketed comma list such as [a,"b",nop1]. Brackets are removed here and
		// quotes are removed per name later. Name i is paired with capture group i+1.
		String[] regName = regRule.getString("regName").replace("[", "").replace("]", "").split(",");
		JSONObject result = new JSONObject();
		JSONObject command = new JSONObject();
		command.put("a", new String(""));
		// got covers every byte, header included, and matches() is used later, so reg must
		// describe the whole frame from first byte to last.
		String got = ByteArrayUtils.bytesToBinaryStringWithSpace(fullBytes);
		String hex=HexUtils.bytesToHexString(fullBytes);
		if (log.isDebugEnabled()) {
			log.debug("hex bytes is:"+hex);
		}
		// 表示为其他状态码
		if (fullBytes.length == 1) {
			// An unknown single byte is logged and an empty object is returned.
			if (fullBytes[0] == EnumFrameVersion.RELOGIN.getValue()) {
				result.put("state", EnumReturnState.RELOGIN); // 重新登录
				result.put("user", ""); // 用户

			}else if (fullBytes[0] == EnumFrameVersion.HEARBEAT.getValue()) {
				result.put("state", EnumReturnState.HEARTBEAT);
			} else {
				if (log.isErrorEnabled()) {
					log.error("未定义的状态值:"+fullBytes[0] );
				}
			}
			return result;
		}

		// The bytes 3b 51 (";Q"), at a byte boundary of the hex text
		if (hex.matches("(..)*3b51.*")) {
			result.put("state", EnumReturnState.UNBIND); // 设备解绑
			result.put("device", ""); //  设备码
			result.put("data", hex); // 状态码
			return result;
		}

		// device is the hex of the bytes between the first two separators, and cmmd is everything
		// after. WIFI_VERSION needs exactly 6 command bytes and WIFI_UPGRADE_STATE exactly 3;
		// other lengths fall through to machine state.
		byte[] cmmd = getCommandFromDecryptedString(fullBytes);
        int commandLength = cmmd.length;
        String deviceCode = getMacFromData(fullBytes);
		if (cmmd[0] == EnumFrameVersion.WIFI_VERSION.getValue()
				&& commandLength == 6) { //  wifi 版本
			result.put("state", EnumReturnState.WIFI_VERSION);
			result.put("device", deviceCode);
			result.put("command", HexUtils.bytesToHexString(cmmd));
			return result;
		}

		if (cmmd[0] == EnumFrameVersion.WIFI_UPGRADE_STATE.getValue()
				&& commandLength == 3) { //  wifi 升级
			result.put("state", EnumReturnState.WIFI_UPGRADE_STATE);
			result.put("device", deviceCode);
			result.put("command", HexUtils.bytesToHexString(cmmd));
			return result;
		}

		// 获取整机数据
		result.put("state", EnumReturnState.MACHINE_STATE);
		result.put("device", deviceCode);
		result.put("command", HexUtils.bytesToHexString(cmmd));
		if (log.isDebugEnabled()) {
			log.debug("正则表达式解析 原始字符串="+hex);
			log.debug("正则表达式解析 二进制:"+got);
		}

		// On a mismatch the method returns null and discards the state already put. On a match,
		// the hex command string is replaced by the parsed field object.
		Matcher matcher = Pattern.compile(reg).matcher(got);
		JSONObject resultCommand = new JSONObject();
		if (matcher.matches()) {

			for (int i=0; i<regName.length; i++) {
				String name = regName[i].replace("\"", "");
				// Names starting with nop are skipped. A group that did not take part, or a name
				// beyond groupCount, is stored as 0.
				if (name.indexOf("nop") != 0) {
					if (i+1 <= matcher.groupCount()) {
						if(matcher.group(i+1)==null ) {
							resultCommand.put(name, 0);
						}else {
							String value = matcher.group(i+1).trim();
							// 如果没空格，则直接取十进制数值
							if (!value.contains(" ")) {
								// Names longer than 11 characters ending in temperature are
								// decoded as (raw − 100) / 2 with integer division, so 10010110
								// (150) and 151 both give 25. A name that is exactly "temperature"
								// is left raw.
								int intValue = Integer.parseInt(value, 2);
								if (name.length()>11 && "temperature".equals(name.substring(name.length()-11))) {
									intValue = intValue - 100;
									intValue = intValue/2;
								}
								resultCommand.put(name, intValue);
							} else {
								// Each space-separated byte becomes two hex digits, so "00000101
								// 11111111" gives "05ff".
								String[] partString = value.split(" ");
								StringBuilder sb = new StringBuilder();
								for (String partStr : partString) {
									int intValue = Integer.parseInt(partStr, 2);
									// 由于一个数值小于16时，转化16进制时不会有前导0，但放在字符串中，需要保证字符串的个数正确，所以需要自行增加
									// 这个是必须的
									String hStr=Integer.toHexString(intValue);
									if(hStr.length()==1) {
										sb.append('0').append(hStr);
									}else {
										sb.append(hStr);
									}
								}
								resultCommand.put(name, sb.toString());
							}
						}
					} else {
						resultCommand.put(name, 0);
					}
				}
			}
			// This is always set to 0 after the regex fields, so it overrides a group with the
			// same name.
			resultCommand.put("view_control_connectfault", 0);
			resultCommand.remove("nop"); // 查询时不需要nop字段
			if (log.isDebugEnabled()) {
				log.debug("正则表达式解析 结果:"+resultCommand);
			}
			result.put("command", resultCommand);
		} else {
			if (log.isErrorEnabled()) {
				log.error("正则表达式解析失败:"+reg);
			}
			return null;
		}
		return result;
	}

	/**
	 * 返回指令 命令参数 获取的设备状态值
	 * @param regRule 正则处理
	 * @param macCode  设备mac
	 * @param commandBytes 资源文件中状态码
	 * @return 状态过对象
	 */
	public static JSONObject analysisCommandState(String macCode, JSONObject regRule, byte[] commandBytes) {
		// The frame is built without encryption so that stored command bytes parse exactly like a
		// decrypted device report.
		byte[] fullBytes = WhrEncryptUtils.combinMacCommand(EnumFrameVersion.DEVICEV1.getValue(), macCode, commandBytes);
		if(log.isDebugEnabled()) {
			log.debug(HexUtils.bytesToHexString(fullBytes));
		}
		return analysisAfterDecryptedState(regRule, fullBytes);
	}
}
