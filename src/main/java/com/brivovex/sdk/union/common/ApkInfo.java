/*
 * Reads the host app's own version name from the package manager, and returns empty text if the
 * lookup of its own package fails.
 */
package com.brivovex.sdk.union.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApkInfo {

    /**
     * 游戏的版本名
     */
    public static String getApkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getApkVersion error: " + e.getMessage());
            return "";
        }
    }
}
