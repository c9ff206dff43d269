/*
 * Stand-in for Honor's push SDK callback (the push service is not served by any registry).
 */
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String errorString);
}
