package com.cn.sylaren.iot.control.smartsocket.encoder;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

/**
 * 编码器
 */
public interface IWhrSocketEncoder {
    /**
     * @return the wrapped frame, after a 2-byte length when prefixLength; null when it cannot be encoded
     */
    byte[] encode(EnumDeviceName deviceName, WhrSocketMessage wrapper, String key, String salt, boolean prefixLength, EnumFrameVersion version);
}
