/*
 * Entry point the game drives. init records the activity and the TTSDK object, loads SdkInfo from
 * the manifest, turns on TT reporting when both TT settings are present, then reports success.
 * invokeAction routes numeric action codes either to web pages or to SDK dialogs, and remembers
 * the activity of action 33 as the login context. onResume and onPause forward to TTSDK only while
 * ThirdSdkInfo reports it up. The float widget methods keep at most one user-center button
 * attached at a time.
 */
package com.brivovex.sdk.union;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.common.ThirdSdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.iapi.TTSDK;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.webview.WebViewActivityManager;

import org.json.JSONObject;

/**
 * SDK入口
 */
public class UnionSDK {
    private static final UnionSDK instance = new UnionSDK();

    private Activity initContext;
    private Activity loginContext;
    private TTSDK ttsdk;
    private Button floatButton;

    private UnionSDK() {
    }

    public static UnionSDK getInstance() {
        return instance;
    }

    /**
     * 初始化：屏幕方向、SDK设置，设置中有头条应用时开启头条上报
     */
    public void init(Activity activity, int orientation, ICallback callback, TTSDK ttsdk) {
        // Kept for later lookups: SDKManager reads this activity for the IMEI and the device UUID.
        initContext = activity;
        this.ttsdk = ttsdk;
        SdkInfo info = SdkInfo.getInstance();
        // load never touches orientation, so setting it before load keeps the value.
        info.setOrientation(orientation);
        info.load(activity);
        // load turns a missing TT_APP_ID into 0 and a missing TT_APP_NAME into empty text, so TT
        // stays off unless both are set in the manifest.
        if (info.getTtId() != 0 && !info.getTtName().isEmpty()) {
            ThirdSdkInfo.TTinfo.setTT(true);
            ThirdSdkInfo.TTinfo.setInit(info.getTtId(), info.getTtName());
        }
        Log.i("UnionSDK init, appid: " + info.getAppKey() + ", orientation: " + orientation);
        // Called before init returns, on the caller's thread, always with code 0 and an empty JSON
        // object.
        callback.onFinished(0, new JSONObject());
    }

    public Activity getInitContext() {
        return initContext;
    }

    public Activity getLoginContext() {
        return loginContext;
    }

    public TTSDK getTTSDK() {
        return ttsdk;
    }

    /**
     * 65~69 为网页（用户中心、绑定手机、活动、主页、礼包），其余为SDK弹框
     */
    public void invokeAction(Activity activity, int action, Bundle params, ICallback callback) {
        // Example: action 65 opens the user-center page through WebViewActivityManager, while 33
        // or 70 goes to WebActivityContainer.
        if (action >= 65 && action <= 69) {
            WebViewActivityManager.getInstance().startWebViewActivity(activity, action, params, callback);
        } else {
            if (action == 33) {
                // Only this path replaces the login context. getLoginContext returns this activity
                // until another action 33 arrives.
                loginContext = activity;
            }
            WebActivityContainer.invokeAction(activity, action, params, callback);
        }
    }

    public void onResume(Activity activity) {
        if (ThirdSdkInfo.TTinfo.isTtUp()) {
            ttsdk.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        if (ThirdSdkInfo.TTinfo.isTtUp()) {
            ttsdk.onPause(activity);
        }
    }

    /**
     * 在Activity上显示悬浮按钮，点击打开用户中心
     */
    public void onShowFloatWidget(final Activity activity) {
        // Removes the button from any earlier call first, so repeated calls never stack buttons.
        onCloseFloatWidget();
        floatButton = new Button(activity);
        floatButton.setText("用户中心");
        floatButton.setTextColor(Color.WHITE);
        floatButton.setBackgroundColor(Color.rgb(0xE0, 0x6A, 0x1B));
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the same path as an explicit action 65 with no params and no callback.
                invokeAction(activity, 65, null, null);
            }
        });
        activity.addContentView(floatButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void onCloseFloatWidget() {
        // getParent is null when the button was never attached or has already been removed.
        // floatButton is cleared in every case, so the next show starts fresh.
        if (floatButton != null && floatButton.getParent() != null) {
            ((ViewGroup) floatButton.getParent()).removeView(floatButton);
        }
        floatButton = null;
    }
}
