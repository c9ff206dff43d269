/*
 * IWifiUtil variant for apps targeting SDK 29 or higher, kept as one lazily created instance, in
 * which stored-network switching and AP disabling do nothing and connection callbacks are fired
 * directly.
 */
package com.cn.sylaren.iot.android.smartlink.utils;

import android.net.ConnectivityManager;
import android.os.Build;

import com.blankj.utilcode.util.AppUtils;

/**
 * 当targetSdk为29及以上时使用该工具类
 */
public class WifiUtilAfter30 extends IWifiUtil {
    private static IWifiUtil INSTANCE;


    public static IWifiUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WifiUtilAfter30();
        }
        return INSTANCE;
    }

    @Override
    public boolean prepareConnectWifi(String homeSsid) {
        return true;
    }

    @Override
    public boolean changeWifiStored(int newNetworkId) {
        //targetSdk为29及以上时不做处理
        return true;
    }

    @Override
    public boolean changeToWhrAp(ConnectivityManager.NetworkCallback networkCallback) {
        if (Build.VERSION.SDK_INT >= 21) {
            // The callback receives onAvailable with a null network immediately, so its handler
            // must accept null.
            networkCallback.onAvailable(null);
        }
        return true;
    }

    @Override
    public void changeToWifi(String homeSsid, String homePwd, ConnectivityManager.NetworkCallback networkCallback) {
        // Fires only when the target SDK is above 29; at exactly 29 nothing happens.
        if (Build.VERSION.SDK_INT >= 21 && AppUtils.getAppTargetSdkVersion() > 29) {
            networkCallback.onAvailable(null);
        }
    }

    @Override
    public void disableAp(String apSsid) {
        //targetSdk为29及以上时不做处理
    }
}
