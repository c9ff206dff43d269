/*
 * Runs a single-threaded scheduler that writes a one-byte heartbeat through
 * NettyClient.sendRawData, without encryption, 20 seconds after start() and then every 60 seconds.
 * onHeartbeat keeps a second scheduler from being created, and shutdown() clears both fields so a
 * later start() builds a fresh executor. NettyClient starts it after a successful connect and
 * shuts it down on disconnect, on a failed connect and when retries run out. Ticks while
 * disconnected only log inside sendRawData.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NettyHeartbeat {

    private static ScheduledExecutorService mScheduledExecutorService;
    /**
     * 心跳是否已启动
     */
    private static boolean onHeartbeat = false;

    /**
     * 关闭心跳
     */
    static void shutdown() {
        // shutdown() lets a running tick finish but runs no further ones.
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
            onHeartbeat = false;
        }
    }

    /**
     * 启动心跳
     */
    static void start() {
        if (onHeartbeat) {
            System.err.println("已经启动心跳，不需要重复调用");
        } else {
            mScheduledExecutorService = Executors
                    .newSingleThreadScheduledExecutor();
            // With ScheduledExecutorService, an exception escaping run() cancels all later ticks.
            mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    /**
                     * H
                     */
                    byte[] requestBody = new byte[1];
                    requestBody[0] = WhrPublicConstants.RETURN_STATE_HEARTBEAT;

                    NettyClient.getInstance().sendRawData(requestBody, new WhrCallbackContext() {
                        @Override
                        public void success(String message) {
                            System.out.println("Write heartbeat successful");
                            super.success(message);
                        }

                        @Override
                        public void error(String message) {
                            System.out.println("Write heartbeat error");
                            super.error(message);
                        }
                    });
                }
            }, 20L, 60L, TimeUnit.SECONDS);
            onHeartbeat = true;
        }

    }
}
