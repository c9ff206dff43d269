/*
 * Builds and takes apart socket frames laid out as a type byte, 0x3B, a device identifier, 0x3B,
 * and a payload, and applies the two AES layers used on them. wrapperEncrypt and wrapperDecrypt
 * handle the outer layer with the fixed SocketConstantsUtils key and IV. secondDecrypt then opens
 * the payload after the second separator, using either the given key or a key and IV cut from an
 * authorization string by getAccessKeyIvFromAuthorization. The methods share no state.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrEncryptUtils {
    /**
     * Minimum hyphen-free authorization length, because the key and the IV are each cut as 16
     * characters from it.
     */
    private static final int UUID_LEN=16;
    private static final Logger log = LoggerFactory.getLogger(WhrEncryptUtils.class);

    @Deprecated
    public static String[] getDeviceCodeAndTypeFromByteArr(byte[] byteString) {
        // 按 ";" 分割
        String dataString = new String(byteString, StandardCharsets.UTF_8);
        String[] strings = dataString.split(";");

        // For "T;ABC;x" it returns {"abc", "T"}, with the lowercased device id first and the type
        // second; fewer than three fields gives null.
        if (strings.length >= 3) {
            // 小写uuid
            String deviceId = strings[1].toLowerCase();
            String deviceType = strings[0];
            return new String[]{deviceId, deviceType};
        } else {
            return null;
        }
    }

    /**
     * 描述：
     *     从一个byte[]中，获取uuid/mac 之后的命令
     *     例如 	0c 3b 16c990200c7c 3b 3b2c2d031a8901aa4130433029b0b183358d (wifi)
     *     则返回 3b2c2d031a8901aa4130433029b0b183358d
     * @param byteString
     * @return
     */
    public static byte[] getCommandFromByteArr(byte[] byteString) {
        // Counts 0x3B bytes and copies everything after the second one. Fewer than two separators
        // gives null, and a separator in the last position gives an empty array.
        int first3B = 0;
        for (int index=0; index<byteString.length; index++) {
            if (byteString[index] == 0x3B) first3B++;
            if (first3B==2) {
                byte[] command = new byte[byteString.length-index-1];
                System.arraycopy(byteString, index+1, command, 0, byteString.length-index-1);
                return command;
            }
        }
        return null;
    }

    @Deprecated
    public static byte[] combinUidCommand(byte msgType, byte[] uid, byte[] data) {
        // Lays out msgType, 0x3B, uid, 0x3B, data, which is the shape getCommandFromByteArr takes
        // apart.
        byte[] temp1 = ByteArrayUtils.concat(
                new byte[]{msgType, 0x3b}, uid);
        byte[] temp2 = ByteArrayUtils.concat(temp1, new byte[]{0x3b});
        return ByteArrayUtils.concat(temp2, data);
    }

    public static byte[] combinMacCommand(byte msgType, String macAddress, byte[] data) {
        byte[] temp1 = ByteArrayUtils.concat(new byte[]{msgType, 0x3b}, HexUtils.hexStringToBytes(HexUtils.string2AscIiHex(macAddress)));
        byte[] temp2 = ByteArrayUtils.concat(temp1, new byte[]{0x3b});
        return ByteArrayUtils.concat(temp2, data);
    }

    public static byte[] wrapperDecrypt(byte[] rawBytes) {
        // Removes only the outer fixed-key layer, so the output still carries an inner ciphertext
        // after the header.
        return AesUtils.aesDecrypt(rawBytes, SocketConstantsUtils.key, SocketConstantsUtils.iv);
    }

    public static byte[] wrapperEncrypt(byte[] rawBytes) {
        return AesUtils.aesEncrypt(rawBytes, SocketConstantsUtils.key, SocketConstantsUtils.iv);
    }

    @Deprecated
    public static byte[] secondDecrypt(byte[] decrypedBytes, String key, String iv, String authorization) {

        if (log.isDebugEnabled()) {
            log.debug("firstDecrypt data:" + HexUtils.bytesToHexString(decrypedBytes));
        }
        // lastIndex ends one past the second 0x3B. With a single separator it ends one past that
        // one, and with none it stays 0, so the whole array is treated as ciphertext.
        int lastIndex = 0;

        // 分割3B
        for (int index=0; index<decrypedBytes.length; index++) {
            if(decrypedBytes[index] == (byte) 0x3b) {
                if (lastIndex > 0) {
                    lastIndex = index + 1;
                    break;
                }
                lastIndex = index + 1;
            }
        }
        // 将第二个3b后一位至最后赋值给dataStr
        byte[] dataStr = ByteArrayUtils.subBytes(decrypedBytes, lastIndex, decrypedBytes.length-lastIndex);

        // A one-byte tail is a status value and is returned without the header.
        if (dataStr.length == 1) {
            // 状态值
            return dataStr;
        }
        //响应过来的数据
        byte s  = decrypedBytes[0];
        byte[] result=null;
        // Byte 0 is the frame version. MOBILEV2 and INFO_TO_APP_BY_USERID frames ignore the key
        // and iv arguments and use the pair derived from authorization.
        if (s == EnumFrameVersion.MOBILEV2.getValue() || s == EnumFrameVersion.INFO_TO_APP_BY_USERID.getValue()) {
            // key 和 iv 取自 authorization
            if (StringUtils.isEmpty(authorization)) {
                if (log.isErrorEnabled()) {
                    log.error("authorization参数为空，无法解密");
                }
                return result;
            }
            String[] authorize = WhrEncryptUtils.getAccessKeyIvFromAuthorization(authorization);
            key = authorize[0];
            iv = authorize[1];
        }
        //将返回值的data原始密文解密
        result = AesUtils.aesDecrypt(dataStr,key,iv);
        // 首部数据
        byte[] beforeBytes = ByteArrayUtils.subBytes(decrypedBytes, 0, lastIndex);
        // If AES fails, null is returned without the header; on success, the bytes up to and
        // including the separator are put back in front.
        if (result != null) {
            // 首部数据 + 解码后数据
            result = ByteArrayUtils.concat(beforeBytes, result);
        }
        if (log.isDebugEnabled()) {
            log.debug("解密返回结果："+HexUtils.bytesToHexString(result));
        }

        return result;
    }

    /**
     * 将http接口中返回的 authorization 字段格式化成 AccessKeyIv String[] {AccessKey,AccessIv}
     * @param authorization
     * @return
     */
    public static String[] getAccessKeyIvFromAuthorization(String authorization) {
        if (authorization==null) {
            return new String[] {"",""};
        }
        String[] result = new String[2];
        // A 36-character UUID loses its 4 hyphens and becomes 32 characters, giving characters
        // 0–15 as the key and 16–31 as the IV. Between 16 and 31 characters the two overlap.
        String temp = authorization.replace("-", "");
        if(temp.length()>=UUID_LEN) {
            // 前16位和后16位
            result[0] = temp.substring(0, 16);
            result[1] = temp.substring(temp.length()- 16);
        } else {
            if (log.isErrorEnabled()) {
                log.error("获取authrization时错误,authorization="+authorization);
            }
            return new String[] {"",""};
        }
        return result;
    }



}
