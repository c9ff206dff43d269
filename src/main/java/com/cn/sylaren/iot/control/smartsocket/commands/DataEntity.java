/*
 * Base command message holding an action and a nonce; toString emits it as JSON.
 */
package com.cn.sylaren.iot.control.smartsocket.commands;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumAction;

/**
 * 用json表示命令
 */
public class DataEntity {
    //动作
    private EnumAction action;
    //指令唯一标志
    private Integer nonce;

    public void setAction(EnumAction action) {
        this.action = action;
    }

    public void setNonce(Integer nonce) {
        this.nonce = nonce;
    }

    public EnumAction getAction() {
        return action;
    }

    public Integer getNonce() {
        return nonce;
    }

    /**
     * Serializes through fastjson, which reads getters, so subclass properties such as the hex
     * body appear too.
     */
    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }
}
