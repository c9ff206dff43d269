/*
 * Starts device network provisioning over up to four transports (UDP broadcast, multicast, soft AP
 * and Bluetooth) after fetching a code from the cloud. startConfig asks for the code with the
 * caller's authorization. Only when the response carries a "data" object does it store that object
 * in the config and call startConfigPipe, which builds each enabled transport through
 * SmartLinkFactory and starts it. All state is static and shared across runs: one instance per
 * transport, a flag that gives the UDP listener to only one transport, and a single discovery
 * receiver. When one transport reports a discovery, DiscoveryReceiver stops the others; stopConfig
 * stops the chosen transports and clears the flag.
 */
package com.cn.sylaren.iot.android.smartlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigKey;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigStep;
import com.cn.sylaren.iot.android.smartlink.constants.EnumConfigType;
import com.cn.sylaren.iot.android.smartlink.constants.SmartLinkConstants;
import com.cn.sylaren.iot.android.smartlink.entity.ConfigType;
import com.cn.sylaren.iot.android.smartlink.factory.BaseSmartLinkConfig;
import com.cn.sylaren.iot.android.smartlink.factory.SmartLinkFactory;
import com.cn.sylaren.iot.android.smartlink.factory.SmartLinkListener;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.bluetooth.BlueToothConfig;
import com.cn.sylaren.iot.android.smartlink.factory.searchtarget.softap.SoftApConfig;
import com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast.UdpBroadcastConfig;
import com.cn.sylaren.iot.android.smartlink.utils.LocalUtil;
import com.cn.sylaren.iot.android.smartlink.utils.WifiUtilBefore30;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.http.PrdDevicesV2Utils;
import com.orhanobut.logger.Logger;

import java.util.Objects;

public class SmartLinkConfig {
    private static final String TAG = SmartLinkConfig.class.getSimpleName();

    /**
     * Each field holds the latest instance of its transport, and every run overwrites it. The stop
     * helpers act only on these references.
     */
    private static BaseSmartLinkConfig smartLinkBroad, smartLinkSoftAp, smartLinkMult, smartLinkBle;
    /**
     * Set once broadcast or multicast has been given the UDP listener, so the other one starts
     * without it. Only stopConfig(ConfigType) clears it.
     */
    private static boolean udpListenerBusy = false;
    /**
     * Null until the first startConfigPipe call, which registers it. Later calls see it non-null
     * and reuse it.
     */
    private static DiscoveryReceiver discoveryReceiver;

    /**
     * Broadcast is checked before multicast, so when both are enabled broadcast gets the listener.
     * Soft AP and Bluetooth never read or change the flag.
     */
    static void startConfigPipe(Context context, SmartLinkListener linkListener, JSONObject config, ConfigType configType) {
        if(configType.isBroadcast()) {
            smartLinkBroad = SmartLinkFactory.getConfig(EnumConfigType.broadcast, context, config, linkListener);
            // Example: with the flag false and both UDP types chosen, broadcast gets true and sets
            // the flag. Multicast then gets false.
            smartLinkBroad.setEnableUdpListener(!udpListenerBusy);
            if(!udpListenerBusy) udpListenerBusy = true;
            smartLinkBroad.startConfig();
        }

        if(configType.isMultibroad()) {
            smartLinkMult = SmartLinkFactory.getConfig(EnumConfigType.multicast, context, config, linkListener);
            smartLinkMult.setEnableUdpListener(!udpListenerBusy);
            if(!udpListenerBusy) udpListenerBusy = true;
            smartLinkMult.startConfig();
        }

        if(configType.isSoftAp()) {
            smartLinkSoftAp = SmartLinkFactory.getConfig(EnumConfigType.softAp, context, config, linkListener);
            smartLinkSoftAp.startConfig();
        }

        if(configType.isBluetooth()) {
            smartLinkBle = SmartLinkFactory.getConfig(EnumConfigType.bluetooth, context, config, linkListener);
            smartLinkBle.startConfig();
        }

        // 注册一个事件，接收发现配网模块的事件
        // One receiver, on the application context, serves every run.
        if (discoveryReceiver == null) {
            Logger.i("动态注册广播 订阅配网发现成功的事件");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmartLinkConstants.BROADCAST_DISCOVER);
            discoveryReceiver = new DiscoveryReceiver();
            context.getApplicationContext().registerReceiver(discoveryReceiver, intentFilter);
        }
    }

    /**
     * Resolves both cloud hosts only while INFO_IP is empty, so CONTROL_IP is resolved only in the
     * same step. Later calls keep the cached addresses.
     */
    public static void initDns() {
        if(StringUtils.isEmpty(SmartLinkConstants.INFO_IP)) {
            SmartLinkConstants.INFO_IP = NetworkUtils.getDomainAddress(LocalUtil.getDomainName(InfoCloudConstants.INFO_URL));
            SmartLinkConstants.CONTROL_IP = NetworkUtils.getDomainAddress(LocalUtil.getDomainName(InfoCloudConstants.CONROL_URL));
        }
    }

    /**
     * Runs asynchronously: transports start only from the success callback, and every failure
     * reaches linkListener.onError with the step tagged as getCode.
     */
    public static void startConfig(final Context context, final SmartLinkListener linkListener, final JSONObject config, final ConfigType configType) {
        JSONObject info = new JSONObject();

        // The SSID is read before the request, so the pre-Q Wi-Fi preparation inside the callback
        // uses the value the config held at call time.
        final String specifySsid = config.getString(EnumConfigKey.ssid.name());
        PrdDevicesV2Utils.getCode(config.getString(EnumConfigKey.authorization.name()), new IHttpCallback() {
            @Override
            public void success(JSONObject result) {
                JSONObject data = result.getJSONObject("data");
                // The step tag is added before the branch, so both onGetCodeSuccess and onError
                // receive a result marked as the getCode step.
                result.put(EnumConfigKey.step.name(), EnumConfigStep.getCode);
                if(data != null) {
                    linkListener.onGetCodeSuccess(result);
                    // The data object is stored in the config before startConfigPipe, so every
                    // transport built from this config can read it.
                    config.put(EnumConfigKey.data.name(), data);

                    // Runs only when the app targets an SDK below Q (API 29). It prepares the
                    // connection to the SSID the caller specified.
                    if(AppUtils.getAppTargetSdkVersion() < Build.VERSION_CODES.Q) WifiUtilBefore30.getInstance().prepareConnectWifi(specifySsid);
                    // 按配置类型启动各配网方式
                    startConfigPipe(context, linkListener, config, configType);
                } else {
                    // A success response without a "data" object counts as an error, and no
                    // transport is started.
                    linkListener.onError(result);
                }
            }

            @Override
            public void error(JSONObject result) {
                result.put(EnumConfigKey.step.name(), EnumConfigStep.getCode);
                linkListener.onError(result);
            }
        });
    }

    /**
     * A transport that was never started has a null field and is skipped.
     */
    public static void stopConfig(ConfigType configType) {
        if(configType.isSoftAp()) stopSoftAp();
        if(configType.isMultibroad()) stopMult();
        if(configType.isBroadcast()) stopBroad();
        if(configType.isBluetooth()) stopBluetooth();

        // Cleared even when configType stops only soft AP or Bluetooth.
        udpListenerBusy = false;
    }

    public static void stopConfig() {
        // All four flags set to true stop every transport that has an instance.
        stopConfig(new ConfigType(true, true, true, true));
    }

    /**
     * A stopped instance stays referenced, so a later stop calls its stopConfig again.
     */
    private static void stopBluetooth() {
        if(smartLinkBle != null) smartLinkBle.stopConfig();
    }

    private static void stopMult() {
        if(smartLinkMult != null) smartLinkMult.stopConfig();
    }

    private static void stopBroad() {
        if(smartLinkBroad != null) smartLinkBroad.stopConfig();
    }

    private static void stopSoftAp() {
        if(smartLinkSoftAp != null) smartLinkSoftAp.stopConfig();
    }

    /**
     * 判断蓝牙是否打开
     */
    public static boolean isBleOpen(Context context) {
        // Builds a fresh BlueToothConfig just to query the state; it is not one of the running
        // transports.
        return new BlueToothConfig(context).isOpen();
    }

    /**
     * 处理 发现配网硬件模块广播的广播接收器
     */
    public static class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without extras throws NullPointerException here. A missing sender key
            // leaves sender null, which fails at the first comparison.
            String sender = Objects.requireNonNull(intent.getExtras()).getString(SmartLinkConstants.BROADCAST_DISCOVER_KEY);
            Logger.i("配网入口函数接收到 " + sender + " 的发现广播，准备停止其它配网方式");
            // 当 某个阶段，发现某种配网模块硬件时，应当停止此时除此方式外的配网方式
            if(sender.equalsIgnoreCase(UdpBroadcastConfig.class.getSimpleName())) {
                // 广播发现硬件模块，应当停止组播、软AP、蓝牙
                stopMult();
                // The sender is compared with the transports' simple class names, ignoring case.
                stopSoftAp();
                stopBluetooth();
            } else if(sender.equalsIgnoreCase(SoftApConfig.class.getSimpleName())) {
                // 软AP发现硬件模块，应当停止广播、组播
                stopBroad();
                // In the soft AP branch, Bluetooth is left running.
                stopMult();
            } else if(sender.equalsIgnoreCase(BlueToothConfig.class.getSimpleName())) {
                // 蓝牙发现硬件模块，应当停止广播、组播、软AP
                stopSoftAp();
                stopBroad();
                stopMult();
            } else {
                // 其它方式（组播）发现硬件模块，应当停止广播、软AP、蓝牙
                stopBroad();
                // Multicast and any sender not named above land here.
                stopSoftAp();
                stopBluetooth();
            }
        }
    }
}
