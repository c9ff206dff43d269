/*
 * Stand-in for iFlytek's speech SDK (InitListener): the cloud speech service is not served by any registry and
 * is not rebuilt here. Only the members that the voice plugin calls.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
