/*
 * Receives page progress and completion; WebViewBase hands it to its chrome client through
 * setPageLoader.
 */
package com.brivovex.sdk.union.ui.iapi;

/**
 * 网页加载进度
 */
public interface IPageLoader {

    void onProgressChanged(int value);

    void onPageFinished();
}
