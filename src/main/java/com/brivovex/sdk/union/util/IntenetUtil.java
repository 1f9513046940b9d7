/*
 * Reports network facts about the device: the first non-loopback IPv4 address found, and whether
 * the active network is Wi-Fi, another type, or absent.
 */
package com.brivovex.sdk.union.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivovex.sdk.union.common.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class IntenetUtil {

    /**
     * 本机的IPv4地址（非回环）
     */
    public static String getLocalIpAddress() {
        try {
            // Returns the first match in enumeration order, so with several interfaces the result
            // depends on the order the system lists them; no match, or a SocketException, gives an
            // empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.w("getLocalIpAddress: " + e.getMessage());
        }
        return "";
    }

    /**
     * 当前网络类型：WIFI、MOBILE或NONE
     */
    public static String getNetwork(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Every connected type other than Wi-Fi, such as ethernet, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
