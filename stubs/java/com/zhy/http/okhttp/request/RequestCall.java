/*
 * Stand-in for a third-party HTTP helper library's request handle.
 * Local stand-in only: sends the request with OkHttp's enqueue and hands the
 * outcome to a StringCallback on the Android main looper.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestCall {

    private final Request request;
    private final Exception problem;

    /** request is null when building it failed; problem then says why. */
    public RequestCall(Request request, Exception problem) {
        this.request = request;
        this.problem = problem;
    }

    /**
     * No onBefore or onAfter calls are made here, unlike the library, which calls them around each
     * request.
     */
    public void execute(final StringCallback callback) {
        if (request == null) {
            deliverError(callback, null,
                    problem != null ? problem : new IllegalArgumentException("no request"));
            return;
        }
        Call call = OkHttpUtils.getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(callback, c, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    ResponseBody body = response.body();
                    String text = body == null ? "" : body.string();
                    if (!response.isSuccessful()) {
                        deliverError(callback, c,
                                new IOException("HTTP " + response.code() + ": " + text));
                        return;
                    }
                    deliverResponse(callback, text);
                } catch (IOException e) {
                    deliverError(callback, c, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverError(final StringCallback callback, final Call call, final Exception e) {
        if (callback == null) {
            return;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The id is always 0 here; the library passes the id set on the builder.
                callback.onError(call, e, 0);
            }
        });
    }

    private void deliverResponse(final StringCallback callback, final String text) {
        if (callback == null) {
            return;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(text, 0);
            }
        });
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
