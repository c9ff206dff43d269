/*
 * Sends a one-byte heartbeat through the NettyClient singleton on a single-thread scheduler, first
 * after 20 s and then every 60 s, ignoring each result. start() does nothing while a scheduler is
 * running. shutdown() stops it and clears the flag, so the next start() creates a new scheduler.
 */
package com.cn.sylaren.iot.control.smartsocket.netty;

import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameVersion;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 心跳包机制
 */
final class NettyHeartbeat {

    private  NettyHeartbeat() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * A single byte taken from the HEARBEAT frame version value.
     */
    private static final byte[] HEARTBEAT_DATA = new byte[]{EnumFrameVersion.HEARBEAT.getValue()};

    private static ScheduledExecutorService scheduledService;
    private static boolean onHeartbeat;

    static void shutdown() {
        if (scheduledService != null) {
            // No further runs start after this, and onHeartbeat is cleared so start() can make a
            // new scheduler.
            scheduledService.shutdown();
            onHeartbeat = false;
        }
    }

    static void start() {
        if (onHeartbeat) return;
        scheduledService = Executors.newSingleThreadScheduledExecutor();
        scheduledService.scheduleAtFixedRate(() -> {
            // When the client is not connected, sendRawData drops the beat without calling back,
            // and the schedule keeps running.
            NettyClient.getInstance().sendRawData(HEARTBEAT_DATA, new WhrCallbackContext() {
                @Override
                public void success(String message) {

                }

                @Override
                public void error(String message) {

                }
            });
        }, 20, 60, TimeUnit.SECONDS);
        onHeartbeat = true;
    }
}
