/*
 * Bridge message model that converts between Java fields and the JSON objects exchanged with the
 * page. toJson writes the five fields into one object. toArrayList reads a page's queued array
 * back into a list of messages, turning every field into a string or null. Both directions use the
 * same key constants, so changing a key changes the wire format both ways.
 */
package com.brivovex.sdk.union.jsbrdige;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 桥消息：处理者名、数据、回调id与应答id、应答数据
 */
public class Message {
    private static final String CALLBACK_ID = "callbackId";
    private static final String RESPONSE_ID = "responseId";
    private static final String RESPONSE_DATA = "responseData";
    private static final String HANDLER_NAME = "handlerName";
    private static final String DATA = "data";

    private String callbackId;
    private String responseId;
    private String responseData;
    private String handlerName;
    private String data;

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * org.json's put drops a key whose value is null, so unset fields are left out of the text
     * instead of being written as null; a message with only handlerName "login" and data "x" gives
     * just those two keys.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(CALLBACK_ID, callbackId);
            json.put(RESPONSE_ID, responseId);
            json.put(RESPONSE_DATA, responseData);
            json.put(HANDLER_NAME, handlerName);
            json.put(DATA, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 页面队列（JSON数组）转成消息列表；数据不是字符串时取其JSON文本
     */
    public static List<Message> toArrayList(String jsonStr) {
        // A JSONException ends the loop but keeps the messages parsed before it, so a bad element
        // returns a partial list and text that is not a JSON array returns an empty one.
        List<Message> list = new ArrayList<Message>();
        try {
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Message m = new Message();
                m.setCallbackId(text(json, CALLBACK_ID));
                m.setResponseId(text(json, RESPONSE_ID));
                m.setResponseData(text(json, RESPONSE_DATA));
                m.setHandlerName(text(json, HANDLER_NAME));
                m.setData(text(json, DATA));
                list.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either gives null; other values
     * go through String.valueOf, so the number 12 becomes "12" and a nested object {"a":1} becomes
     * its JSON text.
     */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : String.valueOf(json.opt(key));
    }
}
