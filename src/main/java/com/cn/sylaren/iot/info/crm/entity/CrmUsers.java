/*
 * Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.cn.sylaren.iot.info.crm.entity;

import lombok.Data;

/**
 * The signed-in user of the socket client.
 */
@Data
public class CrmUsers {
    private String userId;
    private String userAuthorization;
}
