/*
 * Holds one static switching-accounts flag shared by every instance, set through
 * setIsShowSwitchingAccounts.
 */
package com.brivovex.sdk.union.ui;

/**
 * 账号登录界面（由网页登录WebLoginFragment显示，此处只保留是否显示切换账号）
 */
public class LoginFragment extends BaseFragment {
    private static boolean isShowSwitchingAccounts = false;

    public static void setIsShowSwitchingAccounts(boolean isShow) {
        isShowSwitchingAccounts = isShow;
    }
}
