/*
 * Activity holding one WebView with JavaScript and DOM storage on; it logs the URL and body from
 * the intent extras, then opens the page with a UTF-8 POST.
 */
package com.brivovex.sdk.union.ui.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivovex.sdk.union.common.Log;

import java.nio.charset.StandardCharsets;

/**
 * 支付网页：以POST提交PARAMS打开PARAM_URL
 */
public class LianlianWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps links and redirects inside this view instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("PARAM_URL");
        String params = getIntent().getStringExtra("PARAMS");
        Log.i("pay url: " + url + ", params: " + params);
        // With no PARAMS extra, the POST is sent with an empty body rather than a null array.
        webView.postUrl(url, params == null ? new byte[0] : params.getBytes(StandardCharsets.UTF_8));
    }
}
