/*
 * Turns a string-keyed map into JSON text, either as is or with every value URL-encoded.
 */
package com.brivovex.sdk.union.util;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class HttpParam {

    public static String map2JsonString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /**
     * 各值URL编码后的JSON文本
     */
    public static String map2JsonURLEncodeString(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Each value is made into text first, so null becomes "null" and 5 becomes "5";
                // encoding then turns "a b&c" into "a+b%26c". Keys are not encoded.
                json.put(entry.getKey(), URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) { // UTF-8总是支持的
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
