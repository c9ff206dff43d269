/*
 * Shared constants for provisioning: UDP and TCP ports, send intervals, fixed module names and
 * broadcast action names. The fields that are not final (the intervals, the bind action names,
 * INFO_IP and CONTROL_IP) can be reassigned at runtime.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public class SmartLinkConstants {
    /**
     * 指定的app名称
     */
    public static final String GOME_APP_NAME = "示例应用";

    /**
     * 指定的硬件模块广播端口
     */
    public static final int BROADCAST_UDP_PORT = 9876;

    // 模拟APP广播时间间隔
    public static long broadcastDataInterval = 13L;
    public static long boradGroupInterval = 34L;
    public static long boardGuidInterval = 2L;

    // 本地UDP端口
    public static final int LOCAL_UDP_PORT = 65534;

    // 模拟APP组播的端口
    public static final int MULTICAST_PORT = 9876;
    public static long multicastInterval = 1L;

    //模块指定的软AP名称
    public static final String FIX_SOFTAP_NAME = "WHR_AP";

    // 模块指定的蓝牙名
    public static final String FIX_BLUETOOTH_NAME = "WHR_BLE_01";

    // 蓝牙包总长度 235 Byte
    public static final int PACKAGE_BLUETOOTH_SIZE = 235;

    // 软AP TCP服务端口
    public static final int FIX_MODULE_TCP_PORT = 8200;

    // 模拟APP绑定设备成功的广播事件名称
    public static String BIND_SUCCESS = "com.cn.sylaren.iot.android.smartlink.bindsuccess";
    // 模拟APP绑定设备超时的广播事件名称
    public static String BIND_TIMEOUT = "com.cn.sylaren.iot.android.smartlink.bindtimeout";

    // 发现配网硬件模块的广播名
    public static final String BROADCAST_DISCOVER = "com.cn.sylaren.iot.android.smartlink.discover";
    // 存储广播的键名
    public static final String BROADCAST_DISCOVER_KEY = "sender";

    /**
     * Null until SmartLinkConfig.initDns fills both from DNS lookups of the cloud URLs. It fills
     * them together, and only while INFO_IP is empty.
     */
    public static String INFO_IP, CONTROL_IP;
}
