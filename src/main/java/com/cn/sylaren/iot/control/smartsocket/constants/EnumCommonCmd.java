/*
 * Common protocol commands, each paired with a hex code string that getValue returns.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

/**
 * 协议公共命令枚举类
 */
public enum EnumCommonCmd {
    REGISTER_QUERY("1a03"),
    OFFLINE("46"),
    RELOGIN("47"),
    RECONNECT("44"),
    HEARBEAT("48"),
    BLANK("2e"),
    /**
     * This code is written in uppercase hex, unlike the others, so case-sensitive comparisons must
     * match it.
     */
    ALI_BANLANCE("2F");

    private String value;

    public String getValue() {
        return value;
    }

    private EnumCommonCmd(String value) {
        this.value = value;
    }
}
