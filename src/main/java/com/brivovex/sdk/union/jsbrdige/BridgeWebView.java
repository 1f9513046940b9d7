package com.brivovex.sdk.union.jsbrdige;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带JS桥的WebView：页面以yy://通知，Java取回页面队列，页面以yy://return/{回调}/{数据}应答
 */
public class BridgeWebView extends WebView {
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<String, CallBackFunction>();
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<String, BridgeHandler>();
    /**
     * While this is non-null, queueMessage appends to it rather than sending.
     */
    private List<Message> startupMessage = new ArrayList<Message>(); // 页面加载完成前的消息
    /**
     * Only ever increases, so every callHandler with a callback gets a new id within this view.
     */
    private long uniqueId = 0;

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getSettings().setJavaScriptEnabled(true);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public List<Message> getStartupMessage() {
        return startupMessage;
    }

    public void setStartupMessage(List<Message> startupMessage) {
        this.startupMessage = startupMessage;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    /**
     * 调用页面注册的处理者，页面的应答交给responseCallback
     */
    public void callHandler(String handlerName, String data, CallBackFunction responseCallback) {
        Message m = new Message();
        m.setHandlerName(handlerName);
        m.setData(data);
        if (responseCallback != null) {
            // Example: the first call with a callback gets JAVA_CB_1 and the next JAVA_CB_2. A
            // call without a callback carries no id and receives no answer.
            String callbackId = "JAVA_CB_" + (++uniqueId);
            responseCallbacks.put(callbackId, responseCallback);
            m.setCallbackId(callbackId);
        }
        queueMessage(m);
    }

    private void queueMessage(Message m) {
        if (startupMessage != null) {
            startupMessage.add(m);
        } else {
            dispatchMessage(m);
        }
    }

    public void dispatchMessage(Message m) {
        // quote turns the message JSON into a JavaScript string literal, escaping quotes and
        // backslashes, so it can sit inside the _handleMessageFromNative call.
        loadUrl(String.format(BridgeUtil.JS_HANDLE_MESSAGE_FROM_JAVA, JSONObject.quote(m.toJson())));
    }

    /**
     * 页面通知有消息时取回其队列：应答交给等待的回调，调用交给注册的处理者
     */
    public void flushMessageQueue() {
        // Registers the callback under _fetchQueue. A second flush before the page answers
        // replaces the first callback, so only one queue fetch is awaited at a time.
        loadUrl(BridgeUtil.JS_FETCH_QUEUE_FROM_JAVA, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                for (Message m : Message.toArrayList(data)) {
                    String responseId = m.getResponseId();
                    // A responseId marks the page's answer to an earlier callHandler. Its callback
                    // is removed, so it fires at most once, and an answer with an unknown id is
                    // dropped.
                    if (!TextUtils.isEmpty(responseId)) {
                        CallBackFunction function = responseCallbacks.remove(responseId);
                        if (function != null) {
                            function.onCallBack(m.getResponseData());
                        }
                        continue;
                    }
                    BridgeHandler handler = messageHandlers.get(m.getHandlerName());
                    // Messages for handler names that were never registered are dropped silently.
                    if (handler != null) {
                        handler.handler(m.getData(), responseFunction(m.getCallbackId()));
                    }
                }
            }
        });
    }

    private CallBackFunction responseFunction(final String callbackId) {
        if (TextUtils.isEmpty(callbackId)) {
            // Handlers receive null when the page gave no callbackId, so they must check before
            // replying.
            return null;
        }
        return new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Message response = new Message();
                response.setResponseId(callbackId);
                response.setResponseData(data);
                // The reply goes through queueMessage, so until startupMessage is null it waits
                // there like any other outgoing message.
                queueMessage(response);
            }
        };
    }

    public void loadUrl(String jsUrl, CallBackFunction returnCallback) {
        loadUrl(jsUrl);
        responseCallbacks.put(BridgeUtil.parseFunctionName(jsUrl), returnCallback);
    }

    /**
     * 页面的返回 yy://return/{function}/{data}
     */
    public void handlerReturnData(String url) {
        String functionName = BridgeUtil.getFunctionFromReturnUrl(url);
        // remove makes each return one-shot, and a return with no waiting callback is ignored.
        CallBackFunction function = responseCallbacks.remove(functionName);
        if (function != null) {
            function.onCallBack(BridgeUtil.getDataFromReturnUrl(url));
        }
    }
}
