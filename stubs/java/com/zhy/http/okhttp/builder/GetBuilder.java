/*
 * Stand-in for a third-party HTTP helper library's GET builder.
 * Local stand-in only: the params are appended to the URL as a
 * URL-encoded query string.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

public class GetBuilder {

    private String url;
    private int id;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public GetBuilder addParams(String key, String value) {
        if (key != null) {
            params.put(key, value == null ? "" : value);
        }
        return this;
    }

    public GetBuilder id(int id) {
        this.id = id;
        return this;
    }

    public RequestCall build() {
        Request request = null;
        IllegalArgumentException problem = null;
        String full = url;
        try {
            full = withQuery(url, params);
            request = new Request.Builder().url(full).get().build();
        } catch (RuntimeException e) {
            problem = new IllegalArgumentException("bad url: " + full, e);
        } catch (UnsupportedEncodingException e) {
            problem = new IllegalArgumentException(e);
        }
        return new RequestCall(request, problem, id);
    }

    private static String withQuery(String url, Map<String, String> params)
            throws UnsupportedEncodingException {
        if (url == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        int q = url.indexOf('?');
        if (q < 0) {
            sb.append('?');
        } else if (q != url.length() - 1 && !url.endsWith("&")) {
            sb.append('&');
        }
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
