/*
 * Static helpers with no shared state: frame-version choice by app name, one-character
 * substitution, host extraction from a URL-like string, and hex or WEP key checks.
 */
package com.cn.sylaren.iot.android.smartlink.utils;

import com.blankj.utilcode.util.AppUtils;
import com.cn.sylaren.iot.android.smartlink.constants.EnumFrameVersion;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.orhanobut.logger.Logger;

import java.net.URL;
import java.util.Objects;

public class LocalUtil {
    /**
     * 根据应用名称返回帧版本
     *
     * @return 帧版本
     */
    public static int getUpCmd() {
        String applicationName = AppUtils.getAppName();
        Logger.v("applicationName=" + applicationName);
        // Defaults to device_v1; only an exact match on one specific application name switches the
        // result to gome.
        int frameVersion = EnumFrameVersion.device_v1.getValue();
        //分别发送数据（国美）
        if ("国美云智".equals(applicationName)) {
            frameVersion = EnumFrameVersion.gome.getValue();
        }

        return frameVersion;
    }

    /**
     * 返回特殊字符
     *
     * @param input input
     */
    public static String analysis(String input) {
        // Each listed one-character input maps to a fixed replacement, for example "q" to "p" and
        // "*" to "$"; any other input, including longer strings, gives an empty string, and a null
        // input throws.
        if (input.equals("q")) {
            return "p";
        } else if (input.equals("h")) {
            return "f";
        } else if (input.equals("n")) {
            return "v";
        } else if (input.equals("o")) {
            return "w";
        } else if (input.equals("j")) {
            return "F";
        } else if (input.equals("!")) {
            return "+";
        } else if (input.equals("@")) {
            return "_";
        } else if (input.equals("#")) {
            return ")";
        } else if (input.equals("$")) {
            return "*";
        } else if (input.equals("%")) {
            return "&";
        } else if (input.equals("*")) {
            return "$";
        } else {
            return "";
        }

    }

    /**
     * @param urlS url地址
     * @return host.
     */
    public static String getDomainName(String urlS) {
        String host = null;
        if (StringUtils.isNotEmpty(urlS)) {
            try {
                urlS = urlS.toLowerCase();
                // 不是http协议时默认加上http://，以便URL能解析
                if (!urlS.contains("http")) {
                    urlS = "http://" + urlS;
                }
                URL url = new URL(urlS);
                host = url.getHost();
            } catch (Exception e) {
                Logger.e(e.getLocalizedMessage());
            }
        }
        return host;
    }

    public static boolean isHex(final String arg) {
        // Walks from the last character down to the first; an empty string counts as hex, "1aF"
        // gives true and "1g" gives false.
        int i = arg.length();
        do
            if (--i < 0)
                return true;
        while (isHex(arg.charAt(i)));
        return false;
    }

    private static boolean isHex(final char ch) {
        if (ch < '0' || ch > '9')
            if (ch < 'A' || ch > 'F')
                return ch >= 'a' && ch <= 'f';
        return true;
    }

    public static boolean isHexWepKey(final String wepKey) {
        final int len = wepKey.length();

        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
        if (len != 10 && len != 26 && len != 58)
            return false;

        return isHex(wepKey);
    }
}
