/*
 * Stand-in for an analytics service SDK's agent.
 * Local stand-in only: no network; it keeps what it is given, logs it, and
 * lets a test or launcher read it back.
 */
package com.ss.android.common.applog;

import android.content.Context;
import android.util.Log;

public final class TeaAgent {

    private static final String TAG = "TeaAgent";

    private static TeaConfigBuilder.TeaConfig config;
    private static boolean resumed;
    private static String userUniqueID;

    private TeaAgent() {
    }

    public static synchronized void init(TeaConfigBuilder.TeaConfig teaConfig) {
        config = teaConfig;
        Log.i(TAG, "init " + teaConfig);
    }

    public static synchronized void onPause(Context context) {
        resumed = false;
        Log.i(TAG, "onPause");
    }

    public static synchronized void onResume(Context context) {
        resumed = true;
        Log.i(TAG, "onResume");
    }

    /** null clears the id. */
    public static synchronized void setUserUniqueID(String id) {
        userUniqueID = id;
        Log.i(TAG, "setUserUniqueID " + id);
    }

    public static synchronized TeaConfigBuilder.TeaConfig getConfig() {
        return config;
    }

    public static synchronized boolean isResumed() {
        return resumed;
    }

    public static synchronized String getUserUniqueID() {
        return userUniqueID;
    }
}
