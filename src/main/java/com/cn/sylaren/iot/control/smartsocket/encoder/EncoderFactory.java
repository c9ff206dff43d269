/*
 * Picks an encoder from the version held in the header's type byte and passes it the whole encode
 * call, version included. A new encoder is made for each call.
 */
package com.cn.sylaren.iot.control.smartsocket.encoder;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.encoder.impl.WhrSocketEncoderV1;
import com.cn.sylaren.iot.control.smartsocket.encoder.impl.WhrSocketEncoderV3;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

/**
 * 编码器工厂类：V3 frame versions get the V3 encoder, every other version the V1 encoder.
 */
public class EncoderFactory {

    public static byte[] encode(EnumDeviceName deviceName, WhrSocketMessage wrapper, String key, String salt, boolean prefixLength) {
        // 取出版本号
        byte value = (byte) (wrapper.getHeader().getType() & 0x7F);
        EnumFrameVersion version = null;
        // There is no break, so if two constants shared a value the last would win; with no match,
        // version stays null.
        for (EnumFrameVersion v : EnumFrameVersion.values()) {
            if (v.getValue() == value) {
                version = v;
            }
        }
        IWhrSocketEncoder encoder;
        if (version == EnumFrameVersion.MOBILEV3 || version == EnumFrameVersion.DEVICEV3) {
            encoder = new WhrSocketEncoderV3();
        } else {
            // Unknown versions end up here as well, and the V1 encoder then gets a null version.
            encoder = new WhrSocketEncoderV1();
        }
        return encoder.encode(deviceName, wrapper, key, salt, prefixLength, version);
    }
}
