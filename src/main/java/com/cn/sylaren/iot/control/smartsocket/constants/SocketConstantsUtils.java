/*
 * Shared static state read by the framing code, null until something assigns it.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * The 16-character key and iv of the frames' outer wrapper, set before connecting.
 */
public class SocketConstantsUtils {
    public static String key;
    public static String iv;
}
