/*
 * Gives the game one facade over SDK settings and device facts by forwarding each getter to
 * SdkInfo, AndroidOSInfo, DeviceInfo or IntenetUtil. The IMEI and device ID getters use the
 * activity stored by UnionSDK.init, so init must have run first. The settings getters return what
 * SdkInfo.load read: null before load, and empty text for missing meta-data.
 */
package com.brivovex.sdk.union;

import android.os.Build;

import com.brivovex.sdk.union.common.AndroidOSInfo;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.util.IntenetUtil;

/**
 * SDK设置与设备信息
 */
public class SDKManager {
    /**
     * Fixed in code rather than read from the manifest, so it changes only with a new build of the
     * SDK.
     */
    private static final String SDK_VERSION = "2.0.0";
    private static final SDKManager instance = new SDKManager();

    private SDKManager() {
    }

    public static SDKManager getInstance() {
        return instance;
    }

    public String getAppKey() {
        return SdkInfo.getInstance().getAppKey();
    }

    /**
     * Returns the JH_SIGN meta-data value, which UserAction.sign mixes into every request
     * signature.
     */
    public String getPaySign() {
        return SdkInfo.getInstance().getJhSign();
    }

    public String getChannelId() {
        return SdkInfo.getInstance().getChannelId();
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getIMEI() {
        return AndroidOSInfo.getIMEI(UnionSDK.getInstance().getInitContext());
    }

    public String getDeviceId() {
        return DeviceInfo.getInstance(UnionSDK.getInstance().getInitContext()).getDeviceUUID();
    }

    public String getDeviceName() {
        return AndroidOSInfo.getSystemModel();
    }

    public String getLocalIpAddress() {
        return IntenetUtil.getLocalIpAddress();
    }

    public String getAndroidSDKLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getAndroidVersion() {
        return AndroidOSInfo.getAndroidVersion();
    }
}
