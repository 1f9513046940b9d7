/*
 * Reads device and system facts from TelephonyManager, Configuration, Build and Settings.Secure
 * and returns them as plain values. Each static method stands alone. Only getIMEI handles a
 * refused permission, which it turns into empty text.
 */
package com.brivovex.sdk.union.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class AndroidOSInfo {

    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imei = tm.getImei();
            // A null IMEI also becomes empty text, so callers only need to test for emptiness.
            return imei == null ? "" : imei;
        } catch (SecurityException e) { // 无权限时系统不给IMEI
            Log.w("getIMEI: " + e.getMessage());
            return "";
        }
    }

    public static boolean isPad(Context context) {
        // The size bits are compared as ordered constants, so both large and xlarge screens count
        // as a pad.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
