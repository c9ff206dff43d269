/*
 * Holds one socket packet as a header plus raw content bytes, and keeps a hex text form of the
 * content that the setter and the two-argument constructor refresh whenever the bytes are set.
 */
package com.cn.sylaren.iot.control.smartsocket.entity;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;

/**
 * 1，数据包结构体
 */
public class WhrSocketMessage {

    /**
     * 报文头
     */
    private WhrSocketHeader header;
    /**
     * 报文内容
     */
    private byte[] content;
    /**
     * content 的16进制表示
     */
    private String contentHex;

    public WhrSocketHeader getHeader() {
        return header;
    }

    public void setHeader(WhrSocketHeader header) {
        this.header = header;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
        // The hex text is rebuilt on every set so getContentHex matches the new bytes; the array
        // itself is kept by reference.
        this.contentHex = HexUtils.bytesToHexString(content);
    }

    public String getContentHex() {
        // Fills the hex text on first read when it is still empty, as after the no-argument
        // constructor.
        if (StringUtils.isEmpty(contentHex)) {
            this.contentHex = HexUtils.bytesToHexString(this.content);
        }
        return contentHex;
    }

    public String getContentString() {
        // Decodes with the platform default charset, so non-ASCII content may read differently
        // between machines.
        return new String(content);
    }

    public WhrSocketMessage() {

    }

    public WhrSocketMessage(WhrSocketHeader header, byte[] content) {
        this.header = header;
        // Cloning stops later changes to the caller's array from altering this message or leaving
        // the hex text stale.
        this.content = content.clone();
        this.contentHex = HexUtils.bytesToHexString(this.content);
    }

    @Override
    public String toString() {
        return JSONObject.toJSONString(this);
    }

}
