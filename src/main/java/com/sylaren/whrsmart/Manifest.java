/*
 * Holds the app's custom permission names as string constants for code that declares or checks
 * them.
 */
package com.sylaren.whrsmart;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.sylaren.whrsmart.permission.JPUSH_MESSAGE";
        public static final String permission = "com.cn.sylaren.iot.android.smartsocket.permission";
    }
}
