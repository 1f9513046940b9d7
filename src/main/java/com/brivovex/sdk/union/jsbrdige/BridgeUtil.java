/*
 * Holds the URL scheme and JavaScript snippets of the page bridge, and the string helpers
 * BridgeWebView uses to take them apart. It also loads bridge script from assets. A return URL is
 * split into function name and data at the first slash after the prefix. A JavaScript snippet is
 * reduced to the bare function name that return callbacks are keyed by.
 */
package com.brivovex.sdk.union.jsbrdige;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class BridgeUtil {
    final static String YY_OVERRIDE_SCHEMA = "yy://";
    final static String YY_RETURN_DATA = YY_OVERRIDE_SCHEMA + "return/"; // 格式 yy://return/{function}/{data}
    final static String JS_HANDLE_MESSAGE_FROM_JAVA = "javascript:WebViewJavascriptBridge._handleMessageFromNative(%s);";
    final static String JS_FETCH_QUEUE_FROM_JAVA = "javascript:WebViewJavascriptBridge._fetchQueue();";

    /**
     * yy://return/{function}/{data} 中的data
     */
    public static String getDataFromReturnUrl(String url) {
        String functionAndData = url.substring(YY_RETURN_DATA.length());
        int split = functionAndData.indexOf('/');
        // With no slash, the data is empty text.
        return split < 0 ? "" : functionAndData.substring(split + 1);
    }

    /**
     * yy://return/{function}/{data} 中的function
     */
    public static String getFunctionFromReturnUrl(String url) {
        String functionAndData = url.substring(YY_RETURN_DATA.length());
        int split = functionAndData.indexOf('/');
        return split < 0 ? functionAndData : functionAndData.substring(0, split);
    }

    /**
     * javascript:WebViewJavascriptBridge._fetchQueue(); 中的函数名 _fetchQueue
     */
    public static String parseFunctionName(String jsUrl) {
        // The regex is greedy and removes everything from the first "(" to the last ");". Example:
        // JS_FETCH_QUEUE_FROM_JAVA becomes _fetchQueue, the name the page puts in its return URL.
        return jsUrl.replace("javascript:WebViewJavascriptBridge.", "").replaceAll("\\(.*\\);", "");
    }

    /**
     * 把assets中的js文件注入页面
     */
    public static void webViewLoadLocalJs(WebView view, String path) {
        view.loadUrl("javascript:" + assetFile2Str(view.getContext(), path));
    }

    public static String assetFile2Str(Context c, String urlStr) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getAssets().open(urlStr), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed and joined without line breaks, so the script must not
                    // rely on them; a // comment would swallow everything after it.
                    sb.append(line.trim());
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // On an IOException, the text read so far is returned, possibly nothing.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
