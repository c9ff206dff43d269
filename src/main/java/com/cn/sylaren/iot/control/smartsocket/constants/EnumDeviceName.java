/*
 * Tells which side sent a frame; decoders and encoders take it first.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * 消息的发送方：设备或手机
 */
public enum EnumDeviceName {
    DEVICE,
    MOBILE
}
