/*
 * Decides for each navigation whether the WebView loads a URL itself or the SDK takes it.
 * Bridge-scheme URLs go to the BridgeWebView's return-data or queue-flush handlers. Ordinary
 * http(s) pages load in place. Any other scheme is opened through an ACTION_VIEW intent on
 * UnionSDK's init activity. Both shouldOverrideUrlLoading overloads follow the same rules.
 * onPageFinished injects the bridge script and dispatches messages that were queued before the
 * page was ready.
 */
package com.brivovex.sdk.union.jsbrdige;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class JsWebviewBaseClient extends BridgeWebViewClient {
	private BridgeWebView webView;
	private IPageLoader pageLoader;

	public JsWebviewBaseClient(BridgeWebView webView) {
		super(webView);
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The undecoded URL is kept because the http checks and the intent use it, while only the
		// bridge-scheme checks use the decoded copy.
		String originUrl = url;

		try {
			// If decoding fails, url keeps its raw value and the checks still run on it.
			url = URLDecoder.decode(url,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The return prefix must be tested before the general bridge prefix, since it also starts
		// with that prefix.
		if (url.startsWith("yy://return/")) {
			webView.handlerReturnData(url);
			return true;
		} else if (url.startsWith("yy://")) {
			webView.flushMessageQueue();
			return true;
		} else if (originUrl.startsWith("http") || originUrl.startsWith("https")) {
			// For this one https prefix the empty branch falls through to return true, so the
			// WebView does not load it. Every other http(s) URL returns false and loads in place.
			if (originUrl.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html?")) {
				
			}else{
				return false;
			}
		}
		else {
			// 非http链接交给系统处理
			boolean handled;
			try {
				Intent in = new Intent(Intent.ACTION_VIEW,
						Uri.parse(originUrl));
				// With the BROWSABLE category and a null component, the system picks the handling
				// app. If no app matches, startActivity throws, and the catch returns false so the
				// WebView handles the URL.
				in.addCategory(Intent.CATEGORY_BROWSABLE);
				in.setComponent(null);
				Activity activity = UnionSDK.getInstance().getInitContext();
				activity.startActivity(in);

				handled = true;
			} catch (Exception e) {
				Log.i(e.getMessage());
				handled = false;
			}
			return handled;
		}
		return true;

	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// This scheme is caught when a resource loads, not only on navigation. It is opened
		// externally and the current page load is stopped.
		if (url.startsWith("weixin://wap/pay?")) {
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Activity activity = UnionSDK.getInstance().getInitContext();
			activity.startActivity(in);
			webView.stopLoading();
		} else {
			super.onLoadResource(view, url);
		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view,
			WebResourceRequest request) {
		boolean handled;
		// The framework calls the request overload only from API 24, so the else branch is just a
		// fallback to the base behaviour.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String originUrl = request.getUrl().toString();
			String url = originUrl;

			try {
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (url.startsWith("yy://return/")) {
				webView.handlerReturnData(url);
				handled = true;
			} else if (url.startsWith("yy://")) {
				webView.flushMessageQueue();
				handled = true;
			} else if (originUrl.startsWith("http") || originUrl.startsWith("https")) {
				if (originUrl.startsWith("https://admin.qidian.qq.com/template/blue/wpa/link.html?")) {
					handled = true;
				} else {
					handled = false;
				}
			} else {
				// handled starts true and drops to false only when launching the intent throws.
				handled = true;
				try {
					Intent in = new Intent(Intent.ACTION_VIEW,
							Uri.parse(originUrl));
					in.addCategory(Intent.CATEGORY_BROWSABLE);
					in.setComponent(null);
					Activity activity = UnionSDK.getInstance().getInitContext();
					activity.startActivity(in);
				} catch (Exception e) {
					Log.i(e.getMessage());
					handled = false;
				}
			}
		}
		else{
			handled = super.shouldOverrideUrlLoading(view,request);
		}

		return handled;
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		super.onPageStarted(webView, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if ("yw_WebViewJavascriptBridge.js" != null) {
			// Runs on every page finish, so each newly loaded page gets the bridge script injected
			// again.
			BridgeUtil.webViewLoadLocalJs(view, "yw_WebViewJavascriptBridge.js");
		}
		// Messages queued before the first page loaded are dispatched once and then cleared, so a
		// later page finish does not resend them.
		if (webView.getStartupMessage() != null) {
			for (Message m : webView.getStartupMessage()) {
				webView.dispatchMessage(m);
			}
			webView.setStartupMessage(null);
		}

	}

	public void setPageLoader(IPageLoader pageLoader) {
		this.pageLoader = pageLoader;
	}

}
