/*
 * Stand-in for a third-party HTTP helper library's GET builder.
 * Local stand-in only: the params are appended to the URL as a URL-encoded query string.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        // A missing or unparsable URL reaches onError here, while the library throws from build.
        if (parsed == null) {
            return new RequestCall(null, new IllegalArgumentException("bad url: " + url));
        }
        HttpUrl.Builder full = parsed.newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            full.addQueryParameter(e.getKey(), e.getValue());
        }
        return new RequestCall(new Request.Builder().url(full.build()).get().build(), null);
    }
}
