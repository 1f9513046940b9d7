/*
 * Holds the SDK settings as a process-wide singleton. load reads JH_APP_ID, JH_SIGN, JH_CHANNEL,
 * TT_APP_NAME and TT_APP_ID from the application's manifest meta-data. Orientation is set
 * separately by UnionSDK.init. Until load runs, the string fields are null and ttId is 0. After
 * load, every missing key reads as empty text.
 */
package com.brivovex.sdk.union.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * SDK设置：应用ID、签名、渠道与头条应用，读自清单中的meta-data
 */
public class SdkInfo {
    private static final SdkInfo instance = new SdkInfo();

    private String appKey;
    private String jhSign;
    private String channelId;
    private int ttId;
    private String ttName;
    private int orientation;

    private SdkInfo() {
    }

    public static SdkInfo getInstance() {
        return instance;
    }

    public void load(Context context) {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SdkInfo load error: " + e.getMessage());
        }
        // A failed lookup and an app without meta-data both fall through to an empty Bundle, so
        // every key below reads as missing instead of failing.
        if (meta == null) {
            meta = new Bundle();
        }
        appKey = valueOf(meta, "JH_APP_ID");
        jhSign = valueOf(meta, "JH_SIGN");
        channelId = valueOf(meta, "JH_CHANNEL");
        ttName = valueOf(meta, "TT_APP_NAME");
        String tt = valueOf(meta, "TT_APP_ID");
        // Example: meta-data 12345 arrives as an Integer, becomes "12345" and then 12345. An
        // absent key gives 0, and text that is not an integer makes parseInt throw
        // NumberFormatException.
        ttId = tt.isEmpty() ? 0 : Integer.parseInt(tt);
    }

    private static String valueOf(Bundle meta, String key) {
        // Bundle.get returns the value in whatever type the manifest gave, so numbers and booleans
        // are converted with String.valueOf.
        Object value = meta.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getJhSign() {
        return jhSign;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getTtId() {
        return ttId;
    }

    public String getTtName() {
        return ttName;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
