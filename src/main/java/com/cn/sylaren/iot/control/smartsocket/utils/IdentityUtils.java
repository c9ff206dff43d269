/*
 * Picks one identifier for a device. An id that StringUtils.isNotEmpty rejects falls back to the
 * MAC, which is returned as given, null included.
 */
package com.cn.sylaren.iot.control.smartsocket.utils;

import com.cn.sylaren.iot.commonutil.StringUtils;

public class IdentityUtils {
    /**
     * @return the device id when there is one, else the MAC address
     */
    public static String getIdentity(String deviceId, String macAddress) {
        return StringUtils.isNotEmpty(deviceId) ? deviceId : macAddress;
    }
}
