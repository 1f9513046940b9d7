/*
 * Quit-confirmation dialog whose two buttons share one debounced listener. Both buttons close the
 * host activity. Only the quit button then reports code 27 to the callback captured in onAttach,
 * and nothing is reported when no callback was set.
 */
package com.brivovex.sdk.union.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivovex.sdk.union.ui.res.UIManager;

/**
 * 退出游戏确认：退出回调27，继续游戏关闭弹框
 */
public class QuitFragment extends BaseFragment {
    private View btnQuit;
    private View btnContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(UIManager.getLayout(activity, "iyw_fragment_quit"), container, false);
        btnQuit = v.findViewById(UIManager.getID(activity, "jh_quit_btn_quit"));
        btnContinue = v.findViewById(UIManager.getID(activity, "jh_quit_btn_continue"));
        btnQuit.setOnClickListener(noDoubleClickListener);
        btnContinue.setOnClickListener(noDoubleClickListener);
        return v;
    }

    private NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            // finish only requests closing, so the callback below still runs within this same
            // click.
            activity.finish();
            if (v == btnQuit && callback != null) {
                callback.onFinished(27, null);
            }
        }
    };
}
