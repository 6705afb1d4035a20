/*
 * Pairs each result of an SDK call with the numeric code and message that QNResultCallback
 * receives. 0 means success, and failures use codes from 1101 upward.
 */
package com.yolanda.health.qnblesdk.constant;

/**
 * The answers of the SDK's calls.
 */
public enum CheckStatus {
    OK(0, "success"),
    ERROR_ILLEGAL_ARGUMENT(1101, "illegal argument"),
    ERROR_BLE_CONNECT_OVERTIME(1102, "bluetooth connection timed out"),
    ERROR_DEVICE_NOT_MATCH(1103, "not a scale that this SDK may connect"),
    ERROR_BACKEND_UNAVAILABLE(1104, "backend not set or not reachable"),
    ERROR_BACKEND_REFUSED(1105, "refused by the backend");

    /**
     * This code is what QNResultCallback.onResult receives as its code argument.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
