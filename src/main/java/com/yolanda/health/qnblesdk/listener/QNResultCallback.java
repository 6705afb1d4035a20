/*
 * Receives the answer of an SDK call as a CheckStatus code and its message.
 */
package com.yolanda.health.qnblesdk.listener;

public interface QNResultCallback {

    /**
     * @param code a CheckStatus code, 0 for success
     * @param msg  its message
     */
    void onResult(int code, String msg);
}
