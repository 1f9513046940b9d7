/*
 * Holds one static flag shared by every instance, read through getIsClickSA.
 */
package com.brivovex.sdk.union.ui;

/**
 * 自动登录界面（H5登录页中进行，此处只保留是否点了切换账号）
 */
public class AutoLoginFragment extends BaseFragment {
    private static boolean isClickSA = false;

    public static boolean getIsClickSA() {
        return isClickSA;
    }
}
