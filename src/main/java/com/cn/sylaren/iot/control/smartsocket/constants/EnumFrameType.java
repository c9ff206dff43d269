/*
 * Frame type codes used in smart-socket frames, each a byte value with a label, plus a reverse
 * lookup from byte to constant.
 */
package com.cn.sylaren.iot.control.smartsocket.constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: 【EnumFrameType】
 * @Description: 【帧类型】
 */
public enum  EnumFrameType {
    UPLOAD_DATA((byte)0x90, "上报数据"),
    COMMON_STATE((byte)0x00, "一般状态"),
    COMMON_COMMAND((byte)0x01, "一般命令"),
    OTA_MODULE((byte)0x19, "模块OTA"),
    OTA_BOARD((byte)0x5F, "电脑板OTA");

    private static final Logger log = LoggerFactory.getLogger(EnumFrameType.class);

    private final byte value;
    private final String description;

    EnumFrameType(byte value, String description) {
        this.value = value;
        this.description = description;
    }

    public byte getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Searches values() in order; an unknown byte is logged and mapped to COMMON_STATE (0x00), so
     * the result is never null.
     */
    public static EnumFrameType getValue(byte value) {
        for (EnumFrameType frameType : EnumFrameType.values()) {
            if (frameType.getValue() == value) {
                return frameType;
            }
        }
        log.error("帧类型数值异常:{}，已转为0x00", value);
        return COMMON_STATE;
    }
}
