/*
 * Chooses a decoder for a raw smart-socket frame by the version bits in its first byte and returns
 * the decoded message. The mobile and device version values for V2 and for V3 each select their
 * own decoder, and every other value falls back to V1. A new decoder is created on each call.
 */
package com.cn.sylaren.iot.control.smartsocket.decoder;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.decoder.impl.WhrSocketDecoderV1;
import com.cn.sylaren.iot.control.smartsocket.decoder.impl.WhrSocketDecoderV2;
import com.cn.sylaren.iot.control.smartsocket.decoder.impl.WhrSocketDecoderV3;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: 【DecoderFactory】
 * @Description: 【解码器工厂类】
 */
public class DecoderFactory {
    private static final Logger log = LoggerFactory.getLogger(DecoderFactory.class);

    /**
     * 根据版本解码数据
     *
     * @param frameBody 传入需要解码的原始数据（包含flag）
     * @return WhrSocketMessage trace使用到的对象
     */
    public static WhrSocketMessage decode(EnumDeviceName deviceName, byte[] frameBody) {
        //  取出版本号
        byte version = (byte) (frameBody[0] & 0x7F);

        // The top bit of the first byte is masked off before comparing, e.g. 0x83 and 0x03 both
        // give 0x03; frameBody must hold at least one byte.
        IWhrSocketDecoder decoder;
        if (version == EnumFrameVersion.MOBILEV2.getValue() || version == EnumFrameVersion.DEVICEV2.getValue()) {
            decoder = new WhrSocketDecoderV2();
        } else if (version == EnumFrameVersion.MOBILEV3.getValue() || version == EnumFrameVersion.DEVICEV3.getValue()) {
            decoder = new WhrSocketDecoderV3();
        } else {
            decoder = new WhrSocketDecoderV1();
        }
        WhrSocketMessage message = decoder.decoder(deviceName, frameBody);
        // The JSON and hex dumps are built only when debug logging is on, because both walk the
        // whole message.
        if (log.isDebugEnabled()) {
            log.debug("message={}", JSONObject.toJSONString(message));
            log.debug("mainData={}", HexUtils.bytesToHexString(message.getContent()));
        }
        return message;
    }
}
