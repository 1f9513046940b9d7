/*
 * Supplies device identifiers. One is a random UUID generated once and kept in the private
 * SharedPreferences file union_device. The other is the hardware address of the first non-loopback
 * network interface. getInstance builds a new object on every call, but all of them share the same
 * preferences file. The UUID therefore stays the same across instances and runs until the app's
 * data is cleared.
 */
package com.brivovex.sdk.union.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

public class DeviceInfo {
    private final SharedPreferences preferences;

    private DeviceInfo(Context context) {
        // Uses the application context, so the object never holds on to the activity it was given.
        preferences = context.getApplicationContext().getSharedPreferences("union_device", Context.MODE_PRIVATE);
    }

    public static DeviceInfo getInstance(Context context) {
        return new DeviceInfo(context);
    }

    /**
     * 设备UUID，首次生成后保存，之后每次运行相同
     */
    public String getDeviceUUID() {
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the value, so later reads in the same process see it.
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getMACAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0 || ni.isLoopback()) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02X prints a negative byte as its unsigned value, so byte -1 becomes FF.
                    // Example: bytes 0x0A and 0x1B give 0A:1B:, and the trailing colon is cut
                    // below.
                    sb.append(String.format("%02X:", b));
                }
                return sb.substring(0, sb.length() - 1);
            }
        } catch (SocketException e) {
            Log.w("getMACAddress: " + e.getMessage());
        }
        // Returned when no interface qualifies or the enumeration throws a SocketException.
        return "02:00:00:00:00:00";
    }
}
