/*
 * Stand-in for a third-party HTTP helper library built over OkHttp 3.
 * This is a small local stand-in, not the library itself: it offers only
 * the entry points the app calls (post(), get(), initClient()).
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

public final class OkHttpUtils {

    private static final OkHttpUtils INSTANCE = new OkHttpUtils();

    private static volatile OkHttpClient client;

    private OkHttpUtils() {
    }

    /** Sets the client used for all later requests. */
    public static OkHttpUtils initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
        return INSTANCE;
    }

    /** The client in use: the one given to initClient, or a default one. */
    public static OkHttpClient getOkHttpClient() {
        OkHttpClient c = client;
        if (c == null) {
            synchronized (OkHttpUtils.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
                c = client;
            }
        }
        return c;
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }
}
