/*
 * Receives each SDK result as a numeric code, whose meaning depends on the call, plus a JSON
 * object that may be empty.
 */
package com.brivovex.sdk.union.iapi;

import org.json.JSONObject;

/**
 * SDK异步结果回调
 */
public interface ICallback {

    void onFinished(int retCode, JSONObject data);
}
