package com.brivovex.sdk.union.jsbrdige;

import android.content.Context;
import android.util.AttributeSet;

import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;
import com.brivovex.sdk.union.ui.webview.WebViewBaseChromeClient;

public class JsWebviewBase extends BridgeWebView {
	private WebViewBaseChromeClient webViewBaseChromeClient;
	private JsWebviewBaseClient webViewBaseClient;

	public JsWebviewBase(Context context, AttributeSet paramAttributeSet,
			int paramInt) {
		super(context, paramAttributeSet, paramInt);
	}

	public JsWebviewBase(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}

	public JsWebviewBase(Context context) {
		super(context);
	}

	// 初始化WebViewClient与WebChromeClient
	public void initClient(ILogin login) {
		webViewBaseClient = new JsWebviewBaseClient(this);
		webViewBaseChromeClient = new WebViewBaseChromeClient(login);
		this.setWebViewClient(webViewBaseClient);
		this.setWebChromeClient(webViewBaseChromeClient);

	}

	public void setPageLoader(IPageLoader po) {
		webViewBaseClient.setPageLoader(po);
		webViewBaseChromeClient.setPageLoader(po);
	}
}
