/*
 * Contract between the web container and its chrome client and pages: it holds the pending
 * file-upload callbacks and runs JavaScript, payment completion and page messages.
 */
package com.brivovex.sdk.union.ui.iapi;

import android.net.Uri;
import android.webkit.ValueCallback;

public interface ILogin {

    ValueCallback<Uri> getUploadMessage();

    void setUploadMessage(ValueCallback<Uri> uploadMessage);

    ValueCallback<Uri[]> getUploadMessageAboveL();

    void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessageAboveL);

    void payFinish();

    void loadJs(String js);

    void handleMessage(String message);

}
