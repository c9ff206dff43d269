/*
 * Callback with one method for each outcome, each taking a text.
 */
package com.cn.sylaren.iot.whrsocket;

/**
 * Tells the caller how a send ended.
 */
public interface WhrCallbackContext {
    void success(String message);

    void error(String message);
}
