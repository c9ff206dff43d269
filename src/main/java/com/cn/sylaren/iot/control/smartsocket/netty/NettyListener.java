/*
 * Callback pair through which the Netty client hands its user decoded messages and changes in
 * connection state.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumConnectStatus;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;

/**
 * Status changes arrive from Netty threads and also from connect()'s failure path on the caller's
 * thread.
 */
public interface NettyListener {
    void onMessageResponse(WhrSocketMessage message);

    void onServiceStatusConnectChanged(EnumConnectStatus statusCode);
}
