/*
 * Logs through android.util.Log at three levels and turns bytes into hex text for frame logs.
 */
package com.dravanex.qnble.utils;

import android.util.Log;

/**
 * Logging of the SDK, through android.util.Log.
 */
public class QNLogUtils {

    /**
     * Debug level, used for every frame ScaleDecoder receives.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Logs at info level; these are the lines worth keeping when a user reports a problem.
     */
    public static void logAndWrite(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Warning level.
     */
    public static void companyLog(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Hex text of the bytes, two upper-case digits each; "" for null.
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xFF keeps negative bytes in 00 to FF, so -1 prints as FF and 16 as
                // 10.
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }
}
