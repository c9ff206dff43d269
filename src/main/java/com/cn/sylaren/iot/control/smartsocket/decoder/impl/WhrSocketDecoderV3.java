/*
 * Decodes a version 3 frame with the same walk as V2, but the target is always the device id and
 * the MAC address has its own length-prefixed field, with no skipped byte before the trace id.
 * After the trace id come a frame type byte and a body length byte, and everything after them is
 * the body. A 6-byte body that starts with the WiFi version value makes the frame a module OTA
 * frame.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder.impl;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.decoder.IWhrSocketDecoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: 【WhrSocketDecoderV3】
 * @Description: 【V3版本解码器】
 */
public class WhrSocketDecoderV3 implements IWhrSocketDecoder {
    private static final Logger log = LoggerFactory.getLogger(WhrSocketDecoderV3.class);

    /**
     * 根据版本解码数据
     *
     * @param frameBody 传入需要解码的原始数据（包含flag）
     * @return - WhrSocketMessage
     */
    @Override
    public WhrSocketMessage decoder(EnumDeviceName deviceName, byte[] frameBody) {
        WhrSocketHeader header = new WhrSocketHeader();
        header.setType(frameBody[0]);
        header.setUidLen(frameBody[1]);

        // 目标 -指向UID
        byte[] uidData = ByteArrayUtils.subBytes(frameBody, 2, header.getUidLen());

        // Offsets for uidLen 4, deviceLen 32, macLen 12 and traceIdLen 2: target at 7-38, macLen
        // at 39, MAC at 40-51, traceIdLen at 52, trace id at 53-54, frame type at 55, body length
        // at 56, body from 57.
        int offset = 2 + header.getUidLen();
        String uid = new String(uidData);
        header.setUid(uid);

        //  移位取出target
        header.setDeviceLen(frameBody[offset]);
        offset++;
        // A zero length skips the field, but its length byte has already been read, so the next
        // length byte comes right after it.
        if (header.getDeviceLen() > 0) {
            byte[] targetData = ByteArrayUtils.subBytes(frameBody, offset, header.getDeviceLen());
            offset += header.getDeviceLen();

            String target = new String(targetData);
            if (log.isDebugEnabled()) {
                log.debug("decoder socket version 3.0, uid={}, target={}", uid, target);
            }

            header.setDeviceId(target);
        }

        // 指向macAddress
        header.setMacAddressLen(frameBody[offset]);
        offset++;
        if (header.getMacAddressLen() > 0) {
            byte[] macAddressData = ByteArrayUtils.subBytes(frameBody, offset, header.getMacAddressLen());
            offset += header.getMacAddressLen();
            header.setMacAddress(new String(macAddressData));
        }

        // 指向traceId
        header.setTraceIdLen(frameBody[offset]);
        offset++;
        if (header.getTraceIdLen() > 0) {
            byte[] traceIdData = ByteArrayUtils.subBytes(frameBody, offset, header.getTraceIdLen());
            offset += header.getTraceIdLen();

            while (traceIdData.length < 8) {
                traceIdData = ByteArrayUtils.concat(new byte[]{0}, traceIdData);
            }
            // long型字节数小于8，高位补为0
            header.setTraceId(ByteArrayUtils.bytesToLong(traceIdData));
        }

        // 指向frame type
        header.setFrameType(frameBody[offset]);
        offset++;
        // 指向body len
        header.setBodyLen(frameBody[offset]);
        offset++;

        // The body is cut by the frame's remaining length, not by bodyLen, which is only stored in
        // the header.
        byte[] bodyData = ByteArrayUtils.subBytes(frameBody, offset, frameBody.length - offset);
        // This replaces the frame type byte read above with 0x19 (OTA_MODULE), based only on the
        // body's size and its first byte.
        if (bodyData.length == 6 && bodyData[0] == EnumFrameVersion.WIFI_VERSION.getValue()) {
            header.setFrameType(EnumFrameType.OTA_MODULE.getValue());
        }
        return new WhrSocketMessage(header, bodyData);
    }
}
