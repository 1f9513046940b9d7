/*
 * TextView that shows the current user's name followed by a success message, or just the message
 * when there is no user.
 */
package com.brivovex.sdk.union.ui.floatwidget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;

/**
 * 登录成功的提示：“xxx，登录成功”
 */
public class LoginSuccessWindow extends TextView {

    public LoginSuccessWindow(Context context) {
        super(context);
        UserInfo user = UserManager.getInstance().getUserInfo();
        setText((user == null ? "" : user.getUserName() + "，") + "登录成功");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.argb(0xCC, 0x33, 0x33, 0x33));
        setGravity(Gravity.CENTER);
        // 12 dp converted to pixels: at density 2.0 this is 24 px on the sides and 12 px top and
        // bottom, with the half rounded down by integer division.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
    }
}
