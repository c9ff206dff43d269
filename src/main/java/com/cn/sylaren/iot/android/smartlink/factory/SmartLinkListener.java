/*
 * Callbacks for each provisioning stage. onGetCodeSuccess receives the cloud response tagged with
 * the getCode step; onError receives the failing result, which is tagged with the step where that
 * step is known.
 */
package com.cn.sylaren.iot.android.smartlink.factory;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;

public interface SmartLinkListener {
    void onGetCodeSuccess(JSONObject config);

    /**
     * 发现相应类型的设备
     */
    void onDiscoverySuccess(EnumConfigType configType);

    // 配网模式连接路由器成功
    void onWifiConnectSuccess();

    /**
     * 建立TCP连接成功
     */
    void onTcpConnectSuccess();

    /**
     * 发送数据包到模块成功
     */
    void onSendToModuleSuccess();

    /**
     * 收到模块发送过来的数据成功
     */
    void onReceiveFromModuleSuccess(JSONObject config);

    /**
     * 绑定设备成功
     */
    void onBindSuccess(JSONObject config);

    /**
     * 配网出现错误或结束
     */
    void onError(JSONObject config);
}
