/*
 * Base fragment that, on attach, captures the host activity, its package name and the statically
 * stored callback. It also picks up the activity's screen-switch and back-press handlers when the
 * activity implements them. setCallback must run before a fragment attaches, because each fragment
 * copies the callback only at that point.
 */
package com.brivovex.sdk.union.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.iapi.IBackPress;
import com.brivovex.sdk.union.ui.iapi.IFragmentChange;

/**
 * 容器中各界面的基类：依附时取得Activity及其界面切换、返回处理
 */
public class BaseFragment extends Fragment {
    /**
     * Static, so one Bundle is shared by all fragments until setExtra replaces it.
     */
    private static Bundle extra;
    private static ICallback sCallback;

    protected Activity activity;
    protected String packageName;
    protected ICallback callback;
    protected IFragmentChange fragmentChange;
    protected IBackPress backPress;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        packageName = activity.getPackageName();
        callback = sCallback;
        // fragmentChange and backPress stay null when the activity does not implement the
        // interface, so callers have to check them.
        if (activity instanceof IFragmentChange) {
            fragmentChange = (IFragmentChange) activity;
        }
        if (activity instanceof IBackPress) {
            backPress = (IBackPress) activity;
        }
    }

    public static void setExtra(Bundle bundle) {
        extra = bundle;
    }

    public static Bundle getExtra() {
        return extra;
    }

    public static void setCallback(ICallback cb) {
        sCallback = cb;
    }
}
