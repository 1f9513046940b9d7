/*
 * Debounces clicks per listener instance, forwarding only the accepted ones to onNoDoubleClick.
 */
package com.brivovex.sdk.union.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止重复点击：上次点击后一秒内的点击忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starting at -1000 lets the first click through, since elapsedRealtime is never negative. For
     * clicks at 5000, 5600 and 6000 ms, the first and third pass and the second is dropped,
     * because ignored clicks do not move lastClickTime.
     */
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
