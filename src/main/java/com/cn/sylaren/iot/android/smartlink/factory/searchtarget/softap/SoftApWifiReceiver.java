/*
 * Tracks whether the phone's current Wi-Fi SSID is the fixed soft-AP name and tells the IWifiEvent
 * callback when that changes. It also forwards bind success and bind timeout broadcasts to the
 * same callback, with their "data" extra parsed as JSON. The remembered state changes only on
 * connectivity broadcasts, so each connect or disconnect is reported once.
 */
package com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;

/**
 * 监听与WHR_AP的连接变化以及绑定结果的广播接收器
 */

public class SoftApWifiReceiver extends BroadcastReceiver {
    //当前是否已连接上Whr_AP
    private boolean isWhrAp =false;

    IWifiEvent iWifiEvent;

    public SoftApWifiReceiver(IWifiEvent iWifiEvent) {
        this.iWifiEvent=iWifiEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String ssid = NetworkUtils.getSSID();
        boolean isWHR_AP =false;
        // The SSID matches both bare and in double quotes, as Android often reports it, so for a
        // name X either X or "X" counts.
        if (ssid.equals(SmartLinkConstants.FIX_SOFTAP_NAME)||ssid.equals("\"" + SmartLinkConstants.FIX_SOFTAP_NAME + "\"")){
            isWHR_AP =true;
        }
        LogUtils.i("SoftApWifiReceiver onReceive action="+action+" isWHR_AP="+ isWHR_AP+" isWhrAp="+isWhrAp);
        // Only a change from the remembered state is acted on, so a repeated broadcast with the
        // same SSID result calls nothing.
        if (isWHR_AP != isWhrAp) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (isWHR_AP) {
                    iWifiEvent.onWhrApConnect();
                    isWhrAp =true;
                }else {
                    iWifiEvent.onWhrApDisconnect();
                    isWhrAp =false;
                }
            }else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            }
        }

        // Bind results are handled apart from the SSID check, so they are delivered even when the
        // connection state did not change.
        if (SmartLinkConstants.BIND_SUCCESS.equals(action)){
            String data = intent.getStringExtra("data");
            JSONObject jsonObject = JSONObject.parseObject(data);
            iWifiEvent.onBindSuccess(jsonObject);
        }else if (SmartLinkConstants.BIND_TIMEOUT.equals(action)){
            String data = intent.getStringExtra("data");
            JSONObject jsonObject = JSONObject.parseObject(data);
            iWifiEvent.onBindTimeout(jsonObject);
        }
    }
}
