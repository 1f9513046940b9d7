/*
 * Switches an activity's window to immersive full screen and tells whether the display has a
 * cutout, either through the platform insets API or through vendor-specific probes. The activity
 * given to the constructor is the only state. openFullScreenModel sets the window flag once and
 * then applies the system UI flags. openFullScreenModelResume reapplies only the flags, so it can
 * be called again whenever they have been cleared. The static checks do not use that state, and
 * the reflective ones go through invokeBoolean, which turns any failure into false.
 */
package com.brivovex.h5sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;


/**
 * 刘海屏：全屏显示到刘海区域，及各厂商的刘海检测
 */
public class DisplayCutoutDemo {
    private final Activity mActivity;

    public DisplayCutoutDemo(Activity activity) {
        mActivity = activity;
    }

    /**
     * 全屏，内容延伸到刘海区域
     */
    public void openFullScreenModel() {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        openFullScreenModelResume();
    }

    /**
     * 回到前台或焦点变化后重新隐藏状态栏与导航栏
     */
    public void openFullScreenModelResume() {
        View decorView = mActivity.getWindow().getDecorView();
        // With IMMERSIVE_STICKY, a swipe shows the bars briefly and hides them again without
        // clearing these flags. The LAYOUT flags keep the content laid out under the bars.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean hasNotchNormal(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // getRootWindowInsets is null while the view is not attached to a window, so calling this
        // too early gives false even on a cutout device.
        WindowInsets insets = view.getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    public static boolean hasNotchInHuawei(Context context) {
        return invokeBoolean(context, "com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen", null);
    }

    public static boolean hasNotchInOppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean hasNotchInVivo(Context context) {
        return invokeBoolean(context, "android.util.FtFeature", "isFeatureSupport", 0x00000020);
    }

    // 厂商的刘海接口只在其设备上存在
    private static boolean invokeBoolean(Context context, String className, String methodName, Integer arg) {
        try {
            Class<?> cls = context.getClassLoader().loadClass(className);
            // The target is a static method, so the receiver passed to invoke is ignored. A null
            // arg selects the no-argument overload and any other value selects the int overload. A
            // missing class or method throws into the catch, and any result other than
            // Boolean.TRUE counts as false.
            Object result = arg == null ? cls.getMethod(methodName).invoke(cls)
                    : cls.getMethod(methodName, int.class).invoke(cls, arg);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            return false;
        }
    }
}
