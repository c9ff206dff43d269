/*
 * Adds a fixed TCP port, 8200, to the constants inherited from WhrPublicConstants.
 */
package com.cn.sylaren.app.utils;

import com.cn.ralrivia.commonutils.WhrPublicConstants;

/**
 * SmartLink扩展常量类
 */

public class SmartLinkConstants extends WhrPublicConstants {
    public final static  int FIX_AP_TCP_PORT = 8200;
}
