/*
 * One-method callback that receives the reply to a bridge message as plain text.
 */
package com.brivovex.sdk.union.jsbrdige;

/**
 * 桥消息的应答回调
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
