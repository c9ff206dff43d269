/*
 * Splits a decrypted V1 frame into a header and a body. Byte 0 is the type and byte 1 is skipped
 * as the first ';' without a check. The MAC runs from index 2 to the next ';', and everything
 * after that is the body.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder.impl;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.decoder.IWhrSocketDecoder;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketHeader;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

/**
 * @Description: 【V1版本解码器】 the layout that WhrSocketEncoderV1 writes: type byte, ';', MAC, ';', body.
 */
public class WhrSocketDecoderV1 implements IWhrSocketDecoder {
    private static final byte DATA_DELIMITER = ';';

    @Override
    public WhrSocketMessage decoder(EnumDeviceName deviceName, byte[] frameBody) {
        WhrSocketHeader header = new WhrSocketHeader();
        // A zero-length frame throws here, and a one-byte frame throws in subBytes further down,
        // since the count is then negative.
        header.setType(frameBody[0]);
        // 第二个分隔符之前是MAC
        int end = 2;
        // Example: "0;a0b1c2d3e4f5;" followed by {1,2,3} stops at index 14, giving a 12-byte MAC.
        while (end < frameBody.length && frameBody[end] != DATA_DELIMITER) {
            end++;
        }
        byte[] macData = ByteArrayUtils.subBytes(frameBody, 2, end - 2);
        // Decoded with the platform default charset.
        header.setMacAddress(new String(macData));
        header.setMacAddressLen((byte) macData.length);

        // With no second ';', end equals the length and min() keeps the offset there, so the body
        // is empty instead of throwing.
        int offset = Math.min(end + 1, frameBody.length);
        byte[] bodyData = ByteArrayUtils.subBytes(frameBody, offset, frameBody.length - offset);
        // The byte cast wraps for bodies over 127 bytes: 200 is stored as -56.
        header.setBodyLen((byte) bodyData.length);
        return new WhrSocketMessage(header, bodyData);
    }
}
