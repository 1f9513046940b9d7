/*
 * Relays load progress to an IPageLoader and turns page file-input requests into a system image
 * picker. Each request's WebView callback is first stored through ILogin. The picker is then
 * started from the ILogin activity, whose onActivityResult must answer that callback.
 */
package com.brivovex.sdk.union.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;

public class WebViewBaseChromeClient extends WebChromeClient{
    private IPageLoader pageLoader;
    private ILogin iLogin;
    /**
     * This request code must match the check in WebViewActivity.onActivityResult.
     */
    public static final int FILE_CHOOSER_RESULT_CODE = 10000;

    public WebViewBaseChromeClient(){
    }
    public WebViewBaseChromeClient(ILogin iLogin){
        this.iLogin = iLogin;
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // There is no null check, so setPageLoader must run before any page reports progress.
        pageLoader.onProgressChanged(newProgress);
    }

    public void setPageLoader(IPageLoader pageLoader){
        this.pageLoader = pageLoader;
    }


    // File chooser callbacks used by older WebView versions
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        // These overloads have no @Override and ignore the accept type and capture arguments; the
        // picker always asks for images.
        iLogin.setUploadMessage(valueCallback);
        openImageChooserActivity();
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        iLogin.setUploadMessage(valueCallback);
        openImageChooserActivity();
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        iLogin.setUploadMessage(valueCallback);
        openImageChooserActivity();
    }

    // For Android >= 5.0
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        iLogin.setUploadMessageAboveL(filePathCallback);
        openImageChooserActivity();
        // Returning true means this client takes over the callback, which must later be answered
        // exactly once.
        return true;
    }

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // If iLogin is not an Activity, no picker opens and the stored callback is never answered.
        if (iLogin instanceof Activity) {
            ((Activity) iLogin).startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
        }
    }
}
