package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * Values that WhrHexDataAnalysis puts under the "state" key of its JSON result.
 */
public enum EnumReturnState {
    // 重新登录
    RELOGIN,
    // 心跳
    HEARTBEAT,
    // 设备解绑
    UNBIND,
    // 无线版本
    WIFI_VERSION,
    // 无线升级状态
    WIFI_UPGRADE_STATE,
    // 控制信息
    MACHINE_STATE
}
