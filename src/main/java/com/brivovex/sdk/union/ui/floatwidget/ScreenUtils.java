/*
 * Reports the display's full pixel size from WindowManager, which can be larger than the app
 * window; x is the width and y the height in the current rotation.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenUtils {

    /**
     * 屏幕的实际分辨率（含状态栏与导航栏）
     */
    public static Point getRealResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }
}
