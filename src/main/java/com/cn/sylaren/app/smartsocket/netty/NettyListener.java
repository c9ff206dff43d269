/*
 * Callbacks through which the client reports received payloads and connection status changes.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.sylaren.app.smartsocket.utils.SmartSocketCoreConstants;

public interface NettyListener {
    void onMessageResponse(byte[] message);
    void onServiceStatusConnectChanged(SmartSocketCoreConstants.STATUS statusCode);
}
