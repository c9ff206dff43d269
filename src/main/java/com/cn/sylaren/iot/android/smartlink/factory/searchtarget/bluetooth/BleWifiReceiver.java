/*
 * Turns BIND_SUCCESS and BIND_TIMEOUT broadcasts into IBleEvent calls, parsing the intent's "data"
 * string extra as a fastjson JSONObject before forwarding it; any other action is ignored.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;

public class BleWifiReceiver extends BroadcastReceiver {

    IBleEvent iBleEvent;
    private boolean isWhrAp=false;

    public BleWifiReceiver(IBleEvent iBleEvent) {
        this.iBleEvent = iBleEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (SmartLinkConstants.BIND_SUCCESS.equals(action)) {
            // Both branches forward the parsed payload unchanged, and the handler decides how
            // success and timeout are reported.
            JSONObject data = JSONObject.parseObject(intent.getStringExtra("data"));
            iBleEvent.onBindSuccess(data);
        } else if (SmartLinkConstants.BIND_TIMEOUT.equals(action)) {
            JSONObject data = JSONObject.parseObject(intent.getStringExtra("data"));
            iBleEvent.onBindTimeout(data);
        }
    }
}
