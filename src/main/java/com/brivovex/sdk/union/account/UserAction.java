/*
 * Sends account requests to the server and maps each JSON answer to a numeric result for an
 * ICallback: sign-up, login, bound-phone check, SMS code, phone binding and password change. Every
 * public method builds a sorted parameter map and calls post. post adds the app key, channel, time
 * and a signature, then sends the form with OkHttpUtils. It either reports a fixed failure code or
 * hands the parsed JSON to that method's Answer. The Answer maps ret == 1 to a success code and
 * anything else to a failure code, and always passes the server JSON along.
 */
package com.brivovex.sdk.union.account;

import com.brivovex.sdk.union.SDKManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;
import com.brivovex.sdk.union.util.Cryptography;
import com.brivovex.sdk.union.util.Time;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号相关的服务器请求
 */
public class UserAction {
    private static final UserAction instance = new UserAction();

    private UserAction() {
    }

    public static UserAction getInstance() {
        return instance;
    }

    /**
     * Callers hash the plain password with this before signUp, login or unionResetPassword, which
     * send the value exactly as given.
     */
    public String generatePassword(String password) {
        return Cryptography.md5(password);
    }

    /**
     * 注册：10 成功（含uid），11 失败（含msg）
     */
    public void signUp(String userName, String md5Password, final ICallback callback) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("user_name", userName);
        params.put("password", md5Password);
        // A network error and an unreadable response both report 11, the same code as a refused
        // sign-up, but then the callback gets an empty JSON object instead of the server's.
        post(Constants.User.SIGN_UP, params, 11, 11, callback, new Answer() {
            @Override
            void onAnswer(JSONObject json) {
                // optInt yields 0 when ret is missing or not a number, so such answers count as
                // failure.
                callback.onFinished(json.optInt("ret") == 1 ? 10 : 11, json);
            }
        });
    }

    /**
     * 登录：0 成功，1 失败（含msg）
     */
    public void login(String userName, String md5Password, final ICallback callback) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("user_name", userName);
        params.put("password", md5Password);
        post(Constants.User.LOGIN, params, 1, 1, callback, new Answer() {
            @Override
            void onAnswer(JSONObject json) {
                callback.onFinished(json.optInt("ret") == 1 ? 0 : 1, json);
            }
        });
    }

    /**
     * 是否绑定了手机：34 未绑定，35 已绑定，0 出错（含msg）
     */
    public void checkBoundPhone(String userName, final ICallback callback) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("user_name", userName);
        post(COMMON_URL.CHECK_BOUND_PHONE, params, 0, 0, callback, new Answer() {
            @Override
            void onAnswer(JSONObject json) {
                // Any ret other than 1 reports 0. Only with ret 1 does the bound flag choose the
                // code, and a missing bound flag reads as false, giving 34.
                if (json.optInt("ret") != 1) {
                    callback.onFinished(0, json);
                } else {
                    callback.onFinished(json.optBoolean("bound") ? 35 : 34, json);
                }
            }
        });
    }

    /**
     * 发送短信验证码：22 已发送，23 失败
     */
    public void requestSMSCode(String telNumber, String type, final ICallback callback) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("tel_num", telNumber);
        params.put("type", type);
        // Here the two failure paths differ: 170 for a network error and 240 for an answer that is
        // not JSON. bindTel and unionResetPassword use the same pair.
        post(Constants.User.SMS_CODE, params, 170, 240, callback, new Answer() {
            @Override
            void onAnswer(JSONObject json) {
                callback.onFinished(json.optInt("ret") == 1 ? 22 : 23, json);
            }
        });
    }

    /**
     * 绑定手机：32 成功，33 失败
     */
    public void bindTel(String userName, String telNumber, String smsCode, final ICallback callback) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("user_name", userName);
        params.put("tel_num", telNumber);
        params.put("code", smsCode);
        post(COMMON_URL.BIND_TEL, params, 170, 240, callback, new Answer() {
            @Override
            void onAnswer(JSONObject json) {
                callback.onFinished(json.optInt("ret") == 1 ? 32 : 33, json);
            }
        });
    }

    /**
     * 修改联运账号密码：26 成功，25 失败
     */
    public void unionResetPassword(String userName, String md5Password, String md5NewPassword, final ICallback callback) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("user_name", userName);
        params.put("password", md5Password);
        params.put("new_password", md5NewPassword);
        post(COMMON_URL.UNION_REST_PASSWORD, params, 170, 240, callback, new Answer() {
            @Override
            void onAnswer(JSONObject json) {
                callback.onFinished(json.optInt("ret") == 1 ? 26 : 25, json);
            }
        });
    }

    /**
     * Each request supplies one of these, and post calls onAnswer only after the body has parsed
     * as a JSON object.
     */
    private abstract static class Answer {
        abstract void onAnswer(JSONObject json);
    }

    /**
     * 签名后POST；网络失败回调networkCode，无法解析的应答回调unreadableCode
     */
    private void post(String url, TreeMap<String, String> params, final int networkCode, final int unreadableCode,
                      final ICallback callback, final Answer answer) {
        // These keys are added to the caller's map in place, so they are both sent and signed.
        params.put("jh_app_id", SDKManager.getInstance().getAppKey());
        params.put("jh_channel", SDKManager.getInstance().getChannelId());
        params.put("time", Time.unixTime());
        // sign runs before this put, so the signature never covers the sign key itself.
        params.put("sign", sign(params));
        PostFormBuilder builder = OkHttpUtils.post().url(url);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addParams(entry.getKey(), entry.getValue());
        }
        builder.build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // Errors skip the Answer entirely and report networkCode with an empty JSON
                // object.
                Log.w("UserAction request error: " + e.getMessage());
                callback.onFinished(networkCode, new JSONObject());
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i("UserAction response: " + response);
                JSONObject json;
                try {
                    // A body that is not a JSON object, such as an HTML error page, throws here
                    // and is reported as unreadableCode.
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    callback.onFinished(unreadableCode, new JSONObject());
                    return;
                }
                answer.onAnswer(json);
            }
        });
    }

    /**
     * 参数按名排序，加上jh_sign后拼成 k=v&k=v 取md5
     */
    private static String sign(TreeMap<String, String> params) {
        // Works on a copy, so jh_sign enters only the signed text and is never sent as a form
        // field.
        TreeMap<String, String> signed = new TreeMap<String, String>(params);
        signed.put("jh_sign", SDKManager.getInstance().getPaySign());
        StringBuilder message = new StringBuilder();
        // TreeMap iterates keys in String order, and values are joined as they are, with no URL
        // encoding. Example: user_name=a, password=b, jh_app_id=k, jh_channel=c, time=t and
        // jh_sign=s give jh_app_id=k&jh_channel=c&jh_sign=s&password=b&time=t&user_name=a, whose
        // md5 becomes sign.
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            if (message.length() > 0) {
                message.append('&');
            }
            message.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return Cryptography.md5(message.toString());
    }
}
