/*
 * Sends every SDK message to android.util.Log under the single tag UnionSDK, so all SDK output can
 * be filtered by that tag.
 */
package com.brivovex.sdk.union.common;

/**
 * SDK日志，统一使用同一个TAG
 */
public class Log {
    private static final String TAG = "UnionSDK";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text null before it reaches
        // android.util.Log.
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
