/*
 * Stand-in for an analytics service SDK's event helper.
 * Local stand-in only: no network; each event is kept as a string such as
 * "login:account:true" and logged.
 */
package com.ss.android.common.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class EventUtils {

    private static final String TAG = "TeaAgent";

    private static final List<String> EVENTS = new ArrayList<String>();

    private EventUtils() {
    }

    public static void setLogin(String type, boolean success) {
        add("login:" + type + ":" + success);
    }

    public static void setRegister(String type, boolean success) {
        add("register:" + type + ":" + success);
    }

    public static void setPurchase(String contentType, String contentName, String contentId,
                                   int contentNum, String paymentChannel, String currency,
                                   boolean isSuccess, int currencyAmount) {
        add("purchase:" + contentName + ":" + currencyAmount + ":" + isSuccess);
        Log.i(TAG, "purchase detail: type=" + contentType + " id=" + contentId
                + " num=" + contentNum + " channel=" + paymentChannel + " currency=" + currency);
    }

    /** A copy of the events so far, oldest first. */
    public static List<String> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<String>(EVENTS);
        }
    }

    private static void add(String event) {
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
        Log.i(TAG, "event " + event);
    }
}
