package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * 连接状态
 */
public enum EnumConnectStatus {
    // 成功
    STATUS_CONNECT_SUCCESS,
    // 关闭
    STATUS_CONNECT_CLOSED,
    // 错误
    STATUS_CONNECT_ERROR,
    // 不再重连
    STATUS_NEVER_RETRY
}
