/*
 * Callbacks for a device bind succeeding or timing out, each carrying JSON details.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth;

import com.alibaba.fastjson.JSONObject;

public interface IBleEvent {
    void onBindSuccess(JSONObject bindInfo);

    /**
     * 绑定用户超时事件
     */
    void onBindTimeout(JSONObject deviceInfo);
}
