/*
 * Reads Wi-Fi details through one WifiManager held in a static field: the SSID, the auth and
 * encryption codes of a scanned network, the gateway, local IP and MAC. The auth and encryption
 * codes come from substring checks on ScanResult capabilities. The IPs are built from the
 * platform's packed int form. The MAC is turned into raw bytes for the native unpackageData call.
 * getInstance must run once with a Context before any other method, because it is what sets the
 * WifiManager.
 */
package com.cn.sylaren.app.wifiutils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanrivex.libs.oneshot.GMTOneShotException;
import com.lanrivex.libs.oneshot.ShellUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class WifiNetworkUtils {

    private WifiNetworkUtils() {
        super();
    }

    // Instance
    private static WifiNetworkUtils _instance = null;
    private static WifiManager wifiManager;
    private static String TAG = WifiNetworkUtils.class.getSimpleName();

    /**
     * The WifiManager is taken only from the first Context passed in; later calls return the same
     * instance and ignore their argument.
     */
    public static WifiNetworkUtils getInstance(Context context) {
        if (_instance == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            _instance = new WifiNetworkUtils();
        }
        return _instance;
    }

    /**
     * Returns an empty string when Wi-Fi is off. The platform wraps SSIDs in double quotes, so
     * "\"Home\"" becomes Home.
     */
    public String getSSID() {
        String mConnectedSsid = "";
        if (wifiManager.isWifiEnabled()) {
            mConnectedSsid = wifiManager.getConnectionInfo().getSSID();
            if (mConnectedSsid == null) {
                mConnectedSsid = wifiManager.getScanResults().get(0).SSID;
            }
            int iLen = mConnectedSsid.length();
            if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\"")) {
                mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
            }
        }
        return mConnectedSsid;
    }

    /**
     * Scans for entries whose SSID matches. The first entry with WEP, PSK or EAP settles the
     * result and stops the loop. An entry with none of these tokens sets OPEN and the loop keeps
     * looking. For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" has both PSK tokens and gives 9.
     * An SSID with no scan entry also gives 0.
     */
    public int getAuthMode(String ssid) {
        String authString = "";
        byte authMode = 0; // 0:OPEN-WEP 3:WPA-EAP 4:WPA-PSK 6:WPA2-EAP 7:WPA2-PSK 8:WPA-EAP+WPA2-EAP 9:WPA-PSK+WPA2-PSK

        // Search for an existing scan result
        ScanResult ap = null;
        List<ScanResult> scanResultList = wifiManager.getScanResults();
        int len = scanResultList.size();
        for (int i = 0; i < len; i++) {
            ap = scanResultList.get(i);
            if (ap.SSID.equals(ssid)) {

                boolean WpaPsk = ap.capabilities.contains("WPA-PSK");
                boolean Wpa2Psk = ap.capabilities.contains("WPA2-PSK");
                boolean Wpa = ap.capabilities.contains("WPA-EAP");
                boolean Wpa2 = ap.capabilities.contains("WPA2-EAP");
                Log.d("[BSC]WifiUtils", "getAuthMode AccessPoint.capabilities =" + ap.capabilities + ".");
                if (ap.capabilities.contains("WEP")) {
                    authString = "OPEN-WEP";
                    authMode = 0;
                    break;
                } else if (WpaPsk && Wpa2Psk) {
                    authString = "WPA-PSK WPA2-PSK";
                    authMode = 9;
                    break;
                } else if (Wpa2Psk) {
                    authString = "WPA2-PSK";
                    authMode = 7;
                    break;
                } else if (WpaPsk) {
                    authString = "WPA-PSK";
                    authMode = 4;
                    break;
                } else if (Wpa && Wpa2) {
                    authString = "WPA-EAP WPA2-EAP";
                    authMode = 8;
                    break;
                } else if (Wpa2) {
                    authString = "WPA2-EAP";
                    authMode = 6;
                    break;
                } else if (Wpa) {
                    authString = "WPA-EAP";
                    authMode = 3;
                    break;
                } else {
                    authString = "OPEN";
                    authMode = 0; // OPEN
                }
            }
        }
        Log.d("[BSC]WifiUtils", "getAuthMode Auth Mode=" + authMode + " ,authString=" + authString);
        return authMode;
    }

    /**
     * The checks are not exclusive, so each later match overwrites an earlier one. With no break,
     * the last matching scan entry wins. For example, "[WPA2-PSK-CCMP+TKIP][ESS]" hits TKIP (4),
     * then CCMP (6), then CCMP+TKIP (8). The result stays 99 if no entry matches or no token is
     * found.
     */
    public int getEncryptMode(String ssid) {

        byte encryptMode = 99; // 99:错误
        // 0:WEP 1:open 4:TKIP 6:CCMP 8:TKIP+CCMP

        // Search for an existing scan result
        ScanResult ap = null;
        List<ScanResult> scanResultList = wifiManager.getScanResults();
        int len = scanResultList.size();
        for (int i = 0; i < len; i++) {
            ap = scanResultList.get(i);
            if (ap.SSID.equals(ssid)) {
                Log.d("[BSC]WifiUtils", "getEncryptMode AccessPoint.capabilities = " + ap.capabilities + ".");

                if (ap.capabilities.contains("WEP")) {
                    encryptMode = 0;
                }
                if (ap.capabilities.equals("[ESS]")) {
                    encryptMode = 1;
                }
                if (ap.capabilities.contains("TKIP")) {
                    encryptMode = 4;
                }
                if (ap.capabilities.contains("CCMP")) {
                    encryptMode = 6;
                }
                if (ap.capabilities.contains("CCMP+TKIP")) {
                    encryptMode = 8;
                }
            }
        }
        Log.d("[BSC]WifiUtils", "getEncryptMode encryptMode=" + encryptMode);
        return encryptMode;
    }

    /**
     * Returns an empty string when the manager is unset.
     */
    public String getGateway() {
        String gatewayIp = "";
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            return gatewayIp;
        }

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        InetAddress add = intToInetAddress(dhcpInfo.gateway);
        if (add != null)
            gatewayIp = add.getHostAddress();

        return gatewayIp;

    }

    /**
     * The packed int holds the first octet in its lowest byte. For example, 0x0101A8C0 gives C0 A8
     * 01 01, which is 192.168.1.1. getByAddress only fails on a wrong length, and four bytes are
     * always given.
     */
    private static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress), (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)), (byte) (0xff & (hostAddress >> 24))};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }

    /**
     * Converts the connection's packed int the same way as getGateway; an empty string is returned
     * when the manager is unset.
     */
    public String getIpAddress() {
        String localIp = "";
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            return localIp;
        }
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();


        InetAddress add = intToInetAddress(wifiInfo.getIpAddress());
        if (add != null)
            localIp = add.getHostAddress();

        return localIp;
    }

    public String getLocalMacAddressAndroid6() {
        String macAddress = ShellUtils.getLocalMAC();
        return macAddress;
    }

    /**
     * From Android 6.0 on, the platform reports the fixed value 02:00:00:00:00:00 instead of the
     * real MAC, so that value triggers the ShellUtils fallback.
     */
    public String getMacAddress() {
        String macAddress = "";
        if (wifiManager == null) {
            Log.e(TAG, "wifiManager has not been set");
            return macAddress;
        }

        macAddress = wifiManager.getConnectionInfo().getMacAddress();

        // 兼容Android 6.0
        if ("02:00:00:00:00:00".equalsIgnoreCase(macAddress)) {
            macAddress = getLocalMacAddressAndroid6();
        }
        return macAddress;
    }

    /**
     * Colons are stripped, so "AA:BB:CC:DD:EE:FF" becomes twelve hex digits and then six bytes.
     */
    public byte[] getLocalMacAddressValue() {
        String macAddrString = getMacAddress().replace(":", "");
        return hexStr2Bytes(macAddrString);
    }

    /**
     * Reads two hex digits per byte; a trailing odd digit is ignored, so "A1B" gives the single
     * byte 0xA1. An empty string gives an empty array.
     */
    protected static byte[] hexStr2Bytes(String src) {
        int l = src.length() / 2;
        System.out.println(l);
        byte[] ret = new byte[l];
        for(int i = 0; i < l; i++) {
            ret[i] = uniteBytes(src.substring(i*2, i*2+1), src.substring(i*2+1, i*2+2));
        }
        return ret;
    }

    /**
     * Each digit is decoded alone as a value from 0 to 15. The first is shifted into the high
     * nibble and ORed with the second: "a","1" gives 0xA0 | 0x01 = 0xA1.
     */
    private static byte uniteBytes(String src0, String src1) {
        byte b0 = Byte.decode("0x" + src0).byteValue();
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + src1).byteValue();
        byte ret = (byte) (b0 | b1);
        return ret;
    }

    /**
     * An empty MAC, such as from an empty MAC string, raises the exception before the native call
     * is made.
     */
    @Deprecated
    public byte[] unpackageData(byte[] bytesData) throws GMTOneShotException {
        byte[] arrMac = getLocalMacAddressValue();
        if (arrMac == null || arrMac.length == 0) {
            throw new GMTOneShotException("please switch WIFI on first!");
        }
        return unpackageData(arrMac, bytesData);
    }

    @Deprecated
    public byte[] unpackageData(String strData) throws GMTOneShotException {
        // Uses the platform default charset to turn the text into bytes.
        byte[] arrData = strData.getBytes();
        return unpackageData(arrData);
    }

    /**
     * Native method that both overloads above reach, with this device's MAC bytes passed first.
     */
    protected native byte[] unpackageData(byte[] mac, byte[] bytesData);

}
