/*
 * Stand-in for a third-party HTTP helper library's string callback.
 * Local stand-in only. Both methods are called on the Android main looper.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Lacks onBefore, onAfter and inProgress, unlike the library.
 */
public abstract class StringCallback {

    /** A failure, or an answer whose status is not 2xx. call may be null if no call was made. */
    public abstract void onError(Call call, Exception e, int id);

    /** The body of a 2xx answer. */
    public abstract void onResponse(String response, int id);
}
