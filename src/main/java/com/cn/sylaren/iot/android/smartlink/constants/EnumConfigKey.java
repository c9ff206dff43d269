/*
 * Names the JSON keys used in config and result objects. Code reads them via name(), so renaming a
 * constant changes the key string itself.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public enum EnumConfigKey {
    step,
    configType,
    msg,
    code,
    data,
    macAddress,
    ip,
    deviceId,
    authorization,
    ssid,
    password,
    success,
    accessKey,
    accessIv,
    ver,
    pcbPlatformId,
    pcbPlatformModelHigh,
    pcbPlatformModelLow,
    pcbPlatformModelVersion,
    pcbNumber,
    moduleSupplierId,
    moduleModelNumber,
    moduleSoftVersionInt,
    moduleSoftVersionStr
}
