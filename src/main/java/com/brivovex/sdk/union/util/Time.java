/*
 * Current time in whole seconds, as text; the division truncates, so 12999 ms gives "12".
 */
package com.brivovex.sdk.union.util;

public class Time {

    /**
     * 当前的Unix时间（秒）
     */
    public static String unixTime() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
