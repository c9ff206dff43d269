/*
 * Decodes a version 2 frame into a header and a body by moving an offset through length-prefixed
 * fields: uid, then a target that becomes either a device id or a MAC address, one skipped byte,
 * then an optional trace id. All remaining bytes become the body. Strings are built with the
 * platform default charset.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder.impl;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.decoder.IWhrSocketDecoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: 【WhrSocketDecoderV2】
 * @Description: 【V2版本解码器】
 */
public class WhrSocketDecoderV2 implements IWhrSocketDecoder {
    private static final Logger log = LoggerFactory.getLogger(WhrSocketDecoderV2.class);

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

        // Offsets for uidLen 4 and deviceLen 12: uid at 2-5, deviceLen at 6, target at 7-18,
        // skipped byte at 19, traceIdLen at 20, trace id from 21.
        int offset = 2 + header.getUidLen();
        String uid = new String(uidData);
        header.setUid(uid);

        //  移位取出target
        header.setDeviceLen(frameBody[offset]);
        offset ++;
        if (header.getDeviceLen() > 0) {
            byte[] targetData = ByteArrayUtils.subBytes(frameBody, offset, header.getDeviceLen());
            offset += header.getDeviceLen();

            String target = new String(targetData);
            if (log.isDebugEnabled()) {
                log.debug("decoder socket version 2.0, uid={}, target={}", uid, target);
            }

            // 32 - deviceId, 其他 - macAddress
            if (target.length() == 32) {
                header.setDeviceId(target);
            } else {
                header.setMacAddress(target);
            }
        }

        // 跳过一个字节，指向traceId
        offset ++;
        header.setTraceIdLen(frameBody[offset]);
        offset ++;
        if (header.getTraceIdLen() > 0) {
            byte[] traceIdData = ByteArrayUtils.subBytes(frameBody, offset, header.getTraceIdLen());
            offset += header.getTraceIdLen();

            // A shorter trace id gets zero bytes put in front, one at a time, until it has eight;
            // a zero length leaves the trace id unset.
            while (traceIdData.length < 8) {
                traceIdData = ByteArrayUtils.concat(new byte[]{0}, traceIdData);
            }
            // long型字节数小于8，高位补为0
            header.setTraceId(ByteArrayUtils.bytesToLong(traceIdData));
        }

        byte[] bodyData = ByteArrayUtils.subBytes(frameBody, offset, frameBody.length - offset);
        return new WhrSocketMessage(header, bodyData);
    }
}
