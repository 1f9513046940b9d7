/*
 * Handles one named call from the page. data is the page's payload, and function sends the reply
 * back; function is null when the page wants no answer.
 */
package com.brivovex.sdk.union.jsbrdige;

/**
 * 页面通过桥调用的Java处理者
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
