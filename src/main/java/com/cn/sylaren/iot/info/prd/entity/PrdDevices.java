/*
 * Lombok @Data generates accessors, equals, hashCode and toString; every field starts null.
 */
package com.cn.sylaren.iot.info.prd.entity;

import lombok.Data;

/**
 * A device that the socket client talks to, with its access key and iv.
 */
@Data
public class PrdDevices {
    private String deviceId;
    private String macAddr;
    private String accessKey;
    private String accessIv;
}
