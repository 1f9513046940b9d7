/*
 * Keeps a new password in a static field set through setNewPass.
 */
package com.brivovex.sdk.union.ui.floatbutton;

/**
 * 悬浮按钮的账号界面：记录页面修改后的新密码
 */
public class AccountActivity {
    private static String newPass;

    public static void setNewPass(String pass) {
        newPass = pass;
    }
}
