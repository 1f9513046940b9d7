/*
 * Bridge WebView that installs the SDK's own WebViewClient and WebChromeClient. The chrome client
 * gets an ILogin, and both clients share one IPageLoader. initClient must run before
 * setPageLoader, because setPageLoader writes into the two client objects that initClient creates.
 * Called earlier, it dereferences null fields.
 */
package com.brivovex.sdk.union.jsbrdige;

import android.content.Context;
import android.util.AttributeSet;

import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;
import com.brivovex.sdk.union.ui.webview.WebViewBaseChromeClient;

public class JsWebviewBase extends BridgeWebView {
	private WebViewBaseChromeClient webViewBaseChromeClient;
	private JsWebviewBaseClient webViewBaseClient;

	public JsWebviewBase(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public JsWebviewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JsWebviewBase(Context context) {
		super(context);
	}

	// 初始化WebViewClient与WebChromeClient
	public void initClient(ILogin login) {
		// The client is given this view so that bridge URLs it intercepts can be routed back to
		// this view's message handling.
		webViewBaseClient = new JsWebviewBaseClient(this);
		webViewBaseChromeClient = new WebViewBaseChromeClient(login);
		this.setWebViewClient(webViewBaseClient);
		this.setWebChromeClient(webViewBaseChromeClient);

	}

	public void setPageLoader(IPageLoader pageLoader) {
		webViewBaseClient.setPageLoader(pageLoader);
		webViewBaseChromeClient.setPageLoader(pageLoader);
	}
}
