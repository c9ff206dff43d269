/*
 * Wraps the Android WifiManager and related helpers in a base class whose subclasses change
 * behaviour according to the app's target SDK. createUtil picks the subclass, stores the context
 * and WifiManager in that instance and returns it. The other methods read those fields, so
 * createUtil has to run before them. The connect hooks (prepareConnectWifi, changeToWifi,
 * disableAp, changeToWhrAp) do nothing here and report success by default, leaving subclasses to
 * override them.
 */
package com.cn.sylaren.iot.android.smartlink.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.orhanobut.logger.Logger;

import java.util.List;

public abstract class IWifiUtil {
    protected WifiManager mWifiManager;
    protected Context context;

    /**
     * 扫描wifi
     *
     * @return 是否扫描成功
     */
    public boolean startScan() {
        return mWifiManager.startScan();
    }

    /**
     * 关闭Wifi
     */
    public void closeWifi() {
        mWifiManager.setWifiEnabled(false);

    }

    /**
     * 打开Wifi
     */
    public void openWifi() {
        mWifiManager.setWifiEnabled(true);
    }

    /**
     * 获取wifi是否打开
     *
     * @return true为打开，false为关闭
     */
    public boolean isWifiOpen() {
        return mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * 获取wifi连接状态.
     *
     * @return true已连接，false连接失败
     */
    public boolean isWifiConnect() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi NetworkInfo is checked, so a connection on another transport does not
        // count.
        return wifiInfo.isConnected();
    }

    /**
     * @return 获得连接的Wifi的bssid.
     */
    public String getBssid() {
        // Read from the current WifiInfo; callers such as UdpMulticastConfig turn a null result
        // into an empty string.
        return mWifiManager.getConnectionInfo().getBSSID();
    }

    /**
     * get ssid
     *
     * @return ssid
     */
    public String getSsid() {
        return mWifiManager.getConnectionInfo().getSSID();
    }

    public static IWifiUtil createUtil(Context context) {
        IWifiUtil util;
        // Target SDK 29 or above selects WifiUtilAfter30, otherwise WifiUtilBefore30; both come
        // from getInstance, and WifiUtilAfter30 returns one shared instance whose fields every
        // call rewrites.
        if (AppUtils.getAppTargetSdkVersion() >= 29) {
            util = WifiUtilAfter30.getInstance();
        } else {
            util = WifiUtilBefore30.getInstance();
        }
        util.context = context;
        util.mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return util;
    }

    /**
     * Returns the saved configuration whose SSID equals the given name wrapped in double quotes,
     * the form in which WifiConfiguration stores it, or null when none matches.
     */
    WifiConfiguration getWifiConfigurationBySsid(String SSID) {
        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.isGranted(android.Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (ActivityCompat.checkSelfPermission(context.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.isGranted(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : configuredNetworks) {
            if (config.SSID.equals("\"" + SSID + "\"")) {
                return config;
            }
        }
        return null;
    }

    /**
     * 判断当前wifi有没有搜索到指定名字的热点
     *
     * @param apSsid 要搜索热点的ssid
     * @return true 搜索到该热点
     */
    public boolean findSsid(String apSsid) {
        boolean have = false;
        // Scan SSIDs are compared unquoted and case-sensitively; an empty result list gives false.
        List<ScanResult> scanResults = NetworkUtils.getWifiScanResult().getFilterResults();
        if (!scanResults.isEmpty()) {
            for (ScanResult scan : scanResults) {
                if (scan.SSID.equals(apSsid)) {
                    have = true;
                    break;
                }
            }
        }
        return have;
    }

    /**
     * 启用指定networkId的wifi
     *
     * @param networkId
     * @return 是否成功开启
     */
    public boolean changeWifiStored(int networkId) {
        // Passing true to enableNetwork also disables the other saved networks; on failure the
        // network entry is removed, so a failed id does not stay stored.
        boolean isSuccess = mWifiManager.enableNetwork(networkId, true);
        if (!isSuccess) {
            Logger.w("切换到指定wifi失败,newNetworkId=" + networkId);
            mWifiManager.removeNetwork(networkId);
            return false;
        } else {
            Logger.i("切换到指定wifi成功,newNetworkId=" + networkId);
        }
        return true;
    }

    /**
     * 返回当前连接的wifi的路由地址
     *
     * @return 当前连接的wifi的路由地址
     */
    public String getGateway() {
        return NetworkUtils.getGatewayByWifi();
    }

    protected enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }

    /**
     * 配网前的准备，默认直接返回true
     *
     * @param homeSsid 将要连接的wifi的ssid
     * @return 是否正确
     */
    public boolean prepareConnectWifi(String homeSsid) {
        // The base version has no preparation step and always reports success.
        return true;
    }

    /**
     * 连接到home wifi
     *
     * @param homeSsid
     */
    public void changeToWifi(String homeSsid, String homePwd, ConnectivityManager.NetworkCallback networkCallback) {

    }

    public void disableAp(String apSsid) {
    }


    /**
     * 连接到热点
     *
     * @param networkCallback wifi回调
     */
    public boolean changeToWhrAp(ConnectivityManager.NetworkCallback networkCallback) {
        return true;
    }
}
