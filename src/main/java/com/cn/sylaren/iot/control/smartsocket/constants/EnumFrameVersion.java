/*
 * Defines frame kinds as constants, each tied to one distinct printable ASCII byte, and derives
 * from bit 0 of that byte which endpoint a frame is aimed at.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;

/**
 * 帧格式的版本对应的枚举类型
 * <p>
 * MOBILEV : 来自移动端的数据包
 */
public enum EnumFrameVersion {

    DEVICEV1((byte) '0'),
    DEVICEV2((byte) '8'),
    DEVICEV3((byte) '@'),
    MOBILEV1((byte) '1'),
    MOBILEV2((byte) '9'),
    MOBILEV3((byte) 'A'),

    GOME((byte) '2'),
    WECHAT((byte) '3'),
    INFO_TO_APP_BY_USERID((byte) '4'),
    @Deprecated
    APP_TO_INFO_BY_USERID((byte) '5'),
    @Deprecated
    INFO_TO_APP_BY_DEVICE((byte) '6'),
    OFFLINE((byte) 'F'), // 离线 例如在另一台移动端登录时向第一台发送的离线消息
    RELOGIN((byte) 'G'), // 离线 第二台移动端向第一台移动端发送的离线消息，通知第一台移动端需要重新登陆。
    RECONNECT((byte) 'D'),    // 需要重新连接
    HEARBEAT((byte) 'H'),     // 心跳包

    BLANK((byte) '.'),    //空帧数据包(不需要回消息的包)
    ALI_BANLANCE((byte) '/'),

    @Deprecated
    WIFI_VERSION((byte) 'R'), //查询Wifi版本号
    WIFI_UPGRADE_STATE((byte) 'S'), //查询Wifi升级状态
    DISPLAY_VERSION((byte) 'T'),//查询显示模块版本号
    DISPLAY_UPGRADE_STATE((byte) 'U');  //查询显示模块升级状态

    /**
     * Each constant's own byte; all are printable ASCII, so toChar and toHexString show the same
     * byte two ways.
     */
    private final byte value;

    EnumFrameVersion(byte i) {
        this.value = i;
    }

    public byte getValue() {
        return this.value;
    }

    public String toHexString() {
        return HexUtils.bytesToHexString(new byte[]{this.value});
    }

    /**
     * String concatenation turns the cast char into a one-character string, e.g. MOBILEV1 gives
     * "1".
     */
    public String toChar() {
        return (char) this.value + "";
    }

    /**
     * Chooses DEVICE when ByteArrayUtils.getBit reports 0 for bit index 0 of the byte, otherwise
     * MOBILE.
     */
    public EnumDeviceName getDirection() {

        // 版本号的第一个bit为1，则表示目标为设备，否则表示目标为手机
        return ByteArrayUtils.getBit(this.value, (byte) 0) == 0 ?
                EnumDeviceName.DEVICE
                : EnumDeviceName.MOBILE;
    }

    /**
     * Flips getDirection: MOBILE maps to DEVICE and anything else to MOBILE.
     */
    public EnumDeviceName getTarget() {
        if (getDirection().equals(EnumDeviceName.MOBILE)){
            return EnumDeviceName.DEVICE;
        } else {
            return EnumDeviceName.MOBILE;
        }
    }
}
