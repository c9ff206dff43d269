/*
 * Holds reconnect interval, reconnect attempt limit and heartbeat period as public non-final
 * statics, so they can be changed at run time, plus connection status values.
 */
package com.cn.sylaren.app.smartsocket.utils;

public class SmartSocketCoreConstants {
    // 重连间隔
    public static int RECONNECT_INTERVAL = 5000;
    // 重连次数
    public static int RECONNECT_TRY_COUNT = 500;
    // 心跳时间
    public static int HEARTBEAT_SECONDS = 120;
    /**
     * 连接状态
     */
    public enum STATUS {
        // 成功
        STATUS_CONNECT_SUCCESS,
        // 关闭
        STATUS_CONNECT_CLOSED,
        // 错误
        STATUS_CONNECT_ERROR,
        STATUS_NEVER_RETRY
    }
}
