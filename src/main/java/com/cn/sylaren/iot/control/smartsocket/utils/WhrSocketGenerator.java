/*
 * Builds an outgoing socket message. It fills a header from the optional identifiers, the message
 * and frame types, and a timestamp trace id, then encrypts the body when the header reports
 * encryption.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.sylaren.iot.commonutil.AesUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrSocketGenerator {
    private static final Logger log = LoggerFactory.getLogger(WhrSocketGenerator.class);

    public static WhrSocketMessage getWhrSocketMessageRaw(byte frameType, EnumFrameVersion msgType, byte[] sendData,
                                                          String key, String iv, String uuid, String deviceCode, String macAddress, String authorization) {
        WhrSocketHeader header = new WhrSocketHeader();
        // uuid设置
        if (StringUtils.isNotEmpty(uuid)) {
            header.setUid(uuid);
            // Each identifier is set only when non-empty, together with its UTF-8 byte length
            // stored as a single byte.
            header.setUidLen((byte) uuid.getBytes(StandardCharsets.UTF_8).length);
        }

        if (StringUtils.isNotEmpty(deviceCode)) {
            header.setDeviceId(deviceCode);
            header.setDeviceLen((byte)deviceCode.getBytes(StandardCharsets.UTF_8).length);
        }

        if (StringUtils.isNotEmpty(macAddress)) {
            header.setMacAddress(macAddress);
            header.setMacAddressLen((byte)macAddress.getBytes(StandardCharsets.UTF_8).length);
        }
        header.setType(msgType.getValue());
        header.setFrameType(frameType);
        // The trace id is the current time in milliseconds, a long, hence the length of 8.
        header.setTraceId(System.currentTimeMillis()); // 时间戳
        header.setTraceIdLen((byte) 8);
        // bodyLen is taken from the data before encryption, because sendData is replaced by
        // ciphertext only below.
        header.setBodyLen((byte)sendData.length);
        WhrSocketMessage message = new WhrSocketMessage();
        message.setHeader(header);
        // INFO_TO_APP_BY_USERID with an authorization that is neither empty nor the text "null"
        // uses the key and IV derived from it. Otherwise the given key and iv are used when both
        // are non-empty, and failing that the body is sent unencrypted.
        if (header.isEncrypt()
                && msgType.equals(EnumFrameVersion.INFO_TO_APP_BY_USERID)
                && StringUtils.isNotEmpty(authorization)
                && !authorization.equals("null")) {
            // 使用 authorization 解析获取 key iv
            String[] accessKeyIv = WhrEncryptUtils.getAccessKeyIvFromAuthorization(authorization);
            sendData = AesUtils.aesEncrypt(sendData, accessKeyIv[0], accessKeyIv[1]);
        } else if (header.isEncrypt() && StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(iv)) {
            sendData = AesUtils.aesEncrypt(sendData, key, iv);
        }

        message.setContent(sendData);
        return message;
    }
}
