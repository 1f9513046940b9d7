/*
 * Base WebView client for a BridgeWebView; it keeps the view it was built for in webView so
 * subclasses can reach it.
 */
package com.brivovex.sdk.union.jsbrdige;

import android.webkit.WebViewClient;

/**
 * 桥WebView的客户端基类，yy://消息由子类处理
 */
public class BridgeWebViewClient extends WebViewClient {
    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
