/*
 * Opens the URL passed in the PARAM_URL extra in a full-screen WebViewBase. It registers no page,
 * quit or pay interfaces.
 */
package com.brivovex.sdk.union.ui.webview;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.brivovex.sdk.union.common.Log;

/**
 * Webview Activity Container
 */
public class TestActivity extends Activity  {
	public static final String PARAM_URL = "PARAM_URL";
	/**
	 * The field is static, so each new instance replaces the view held by the previous one.
	 */
	private static WebViewBase webViewBase;

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webViewBase=new WebViewBase(this);


		// This only runs from API 11 up to, but not including, API 17. A failed removal is just
		// printed, and the page still loads.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            /*
                  Remove the interfaces the system adds on these API levels
            */
			try {
				webViewBase.removeJavascriptInterface("searchBoxJavaBridge_");
				webViewBase.removeJavascriptInterface("accessibility");
				webViewBase.removeJavascriptInterface("accessibilityTraversal");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		url = getIntent().getExtras().getString(
				PARAM_URL);

		Log.i("webview:"+url);

		setContentView(webViewBase);
		webViewBase.loadUrl(url);
	}
}
