/*
 * Shows a web page of activity notices inside WebViewBase, with a close button that finishes the
 * host activity. showBulletin opens this screen from elsewhere by asking UnionSDK for action 40
 * with no bundle and no callback.
 */
package com.brivovex.sdk.union.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.ui.res.UIManager;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;
import com.brivovex.sdk.union.ui.webview.WebViewBase;

/**
 * 活动公告
 */
public class BulletinFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(UIManager.getLayout(activity, "iyw_fragment_bulletin"), container, false);
        WebViewBase webView = v.findViewById(UIManager.getID(activity, "yw_bulletin_webview"));
        UserInfo user = UserManager.getInstance().getUserInfo();
        // The query carries the app key and the user name; with no logged-in user, uid is sent
        // empty, as in ?appid=K&uid= .
        webView.loadUrl(COMMON_URL.URL_ACTIVITY + "?appid=" + SdkInfo.getInstance().getAppKey()
                + "&uid=" + (user == null ? "" : user.getUserName()));
        // A NoDoubleClickListener ignores a second tap within a second, so finish is requested
        // once per burst of taps.
        v.findViewById(UIManager.getID(activity, "jh_bulletin_btn_close")).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                activity.finish();
            }
        });
        return v;
    }

    public static void showBulletin(Activity activity) {
        UnionSDK.getInstance().invokeAction(activity, 40, null, null);
    }
}
