/*
 * Shows a two-button prompt. The bind button passes the current user name to action 66 through
 * UnionSDK, and both buttons close the host activity. The static bindPhoneState is separate from
 * the view and is only read and written through readBindPhone and saveBindPhone.
 */
package com.brivovex.sdk.union.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.ui.res.UIManager;

/**
 * 提示绑定手机：立即绑定打开绑定手机的网页
 */
public class BindPhoneFragment extends BaseFragment {
    private static int bindPhoneState = 0; // 1 已绑定
    private View btnBind;
    private View btnLater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(UIManager.getLayout(activity, "iyw_fragment_bind_phone"), container, false);
        btnBind = v.findViewById(UIManager.getID(activity, "jh_bind_phone_btn_bind"));
        btnLater = v.findViewById(UIManager.getID(activity, "jh_bind_phone_btn_later"));
        btnBind.setOnClickListener(noDoubleClickListener);
        btnLater.setOnClickListener(noDoubleClickListener);
        return v;
    }

    /**
     * One listener serves both buttons, so they share a single one-second window: a tap on Later
     * within a second of a tap on Bind is ignored.
     */
    private NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == btnBind) {
                Bundle bundle = new Bundle();
                bundle.putString("user_name", UserManager.getInstance().getUserInfo().getUserName());
                UnionSDK.getInstance().invokeAction(activity, 66, bundle, null);
            }
            // Runs for either button, and for Bind only after the action has been requested.
            activity.finish();
        }
    };

    public static int readBindPhone() {
        return bindPhoneState;
    }

    public static void saveBindPhone(int state) {
        bindPhoneState = state;
    }
}
