package com.cn.sylaren.iot.control.smartsocket.decoder;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

/**
 * 解码器
 */
public interface IWhrSocketDecoder {
    /**
     * @param frameBody 传入需要解码的原始数据（包含flag）
     */
    WhrSocketMessage decoder(EnumDeviceName deviceName, byte[] frameBody);
}
