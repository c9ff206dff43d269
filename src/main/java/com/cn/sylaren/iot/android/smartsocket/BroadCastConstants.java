/*
 * Holds the action string, permission name and fixed key for the smart-socket broadcast; the
 * fields are static but not final, so they can be reassigned.
 */
package com.cn.sylaren.iot.android.smartsocket;

import com.sylaren.whrsmart.Manifest;

public class BroadCastConstants {
    /**
     * 广播 action
     */
    public static String ACTION_BROADCAST=  "ACTION_BROADCAST_SMARTSOCKET";

    /**
     * 权限
     */
    public static String PERMISSION=Manifest.permission.permission;
    /**
     * 固定key广播
     */
    public static  String BROAD_KEY="RECEIVE";

}
