/*
 * Implemented by the host activity; BaseFragment stores it on attach so a fragment can ask for
 * another screen by number, with extras.
 */
package com.brivovex.sdk.union.ui.iapi;

import android.os.Bundle;

/**
 * 切换容器中显示的界面
 */
public interface IFragmentChange {

    void onFragmentChange(int toFragment, Bundle extra);
}
