/*
 * Actions a message can carry, each paired with the string that getValue returns.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

public enum EnumAction {
    //订阅
    SUBSCRIBE("subscribe"),
    //解除订阅
    UNSUBSCRIBE("unSubscribe"),
    COMMAND("command"),
    RE_CONNECT("reConnect"),
    /**
     * RET's string differs from its constant name.
     */
    RET("response");

    private String value;

    public String getValue() {
        return value;
    }
    private EnumAction(String value) {
        this.value = value;
    }
}
