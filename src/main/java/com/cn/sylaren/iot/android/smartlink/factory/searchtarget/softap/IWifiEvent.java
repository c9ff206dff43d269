/*
 * Callbacks for joining or leaving the module's access point and for the bind succeeding or timing
 * out.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap;

import com.alibaba.fastjson.JSONObject;

public interface IWifiEvent {
    /**
     * Wifi连上事件
     */
    void onWhrApConnect();

    /**
     * Wifi 断开
     */
    void onWhrApDisconnect();


    void onBindSuccess(JSONObject bindInfo);

    /**
     * 绑定用户超时事件
     */
    void onBindTimeout(JSONObject deviceInfo);
}
