package com.brivovex.sdk.union.ui;

/**
 * 找回密码界面（在网页登录中进行）
 */
public class ForgetPwdFragment extends BaseFragment {
}
