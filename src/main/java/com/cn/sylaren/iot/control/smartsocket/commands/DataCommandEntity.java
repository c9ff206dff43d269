/*
 * Holds a command message's payload as both raw bytes and a hex string and keeps the two in step.
 * Each setter converts its input into the other form. The string getter rebuilds the hex text from
 * the bytes when the text is empty.
 */
package com.cn.sylaren.iot.control.smartsocket.commands;

import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumAction;

import java.util.List;

/**
 * action为command时的json实体
 */
public class DataCommandEntity extends DataEntity {
    /**
     * The body and bodyString fields mirror each other, so setting either one overwrites the
     * other.
     */
    private byte[] body;
    //body十六进制字符串
    private String bodyString;
    private boolean encrypted;

    private List<String> identities;

    public List<String> getIdentities() {
        return identities;
    }

    public void setIdentities(List<String> identities) {
        this.identities = identities;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
        this.bodyString = HexUtils.bytesToHexString(body);
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Fixes the action to COMMAND at construction, so a new instance serializes with that action
     * unless setAction later replaces it.
     */
    public DataCommandEntity(){
        setAction(EnumAction.COMMAND);
    }

    public void setBodyString(String bodyString) {
        this.bodyString = bodyString;
        this.body = HexUtils.hexStringToBytes(bodyString);
    }

    public String getBodyString() {
        // An empty hex string is recomputed from the bytes and cached in the field.
        if (StringUtils.isEmpty(bodyString)) {
            this.bodyString = HexUtils.bytesToHexString(body);
        }
        return bodyString;
    }
}
