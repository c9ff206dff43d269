/*
 * Stand-in for Honor's push SDK client: no push service is reached. It keeps the client's state on
 * this device: a token issued once and kept until it is deleted, and the notification switch.
 * Every call fails until init; callbacks come back on the calling thread.
 */
package com.hihonor.push.sdk;

import android.content.Context;

import java.util.UUID;

public class HonorPushClient {
    /** The code of a call made before init. */
    public static final int ERROR_NOT_INITIALIZED = 8002001;

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private Context context;
    private String token;
    private boolean notificationCenterOn = true;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, boolean autoInit) {
        this.context = context;
    }

    private boolean ready(HonorPushCallback<?> callback) {
        if (context == null) {
            callback.onFailure(ERROR_NOT_INITIALIZED, "push client is not initialized");
        }
        return context != null;
    }

    public synchronized void getPushToken(HonorPushCallback<String> callback) {
        if (ready(callback)) {
            if (token == null) {
                // The token is a random 32-hex-digit string made here, whereas the SDK's token
                // comes from Honor's push service.
                token = UUID.randomUUID().toString().replace("-", "");
            }
            callback.onSuccess(token);
        }
    }

    public synchronized void deletePushToken(HonorPushCallback<Void> callback) {
        if (ready(callback)) {
            token = null;
            callback.onSuccess(null);
        }
    }

    public synchronized void getNotificationCenterStatus(HonorPushCallback<Boolean> callback) {
        if (ready(callback)) {
            callback.onSuccess(notificationCenterOn);
        }
    }

    public synchronized void turnOnNotificationCenter(HonorPushCallback<Void> callback) {
        if (ready(callback)) {
            notificationCenterOn = true;
            callback.onSuccess(null);
        }
    }

    public synchronized void turnOffNotificationCenter(HonorPushCallback<Void> callback) {
        if (ready(callback)) {
            notificationCenterOn = false;
            callback.onSuccess(null);
        }
    }
}
