/*
 * Holds one account's name, password, status and access token for UserManager, and builds the JSON
 * object the game receives after a login. Only the name and password can be read back, and status
 * appears only in toString.
 */
package com.brivovex.sdk.union.account;

import com.brivovex.sdk.union.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号信息
 */
public class UserInfo {
    private String userName;
    private String password;
    private int status;
    private String accessToken;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the same field as getUserName.
     */
    public String getRealUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * 登录结果，回调给游戏
     */
    public static JSONObject makeLoginResponse(String userName, String authorizeCode) {
        // Uses the keys user_name and authorize_code. If a put throws, the error is logged and the
        // object is returned with whatever was put before it.
        JSONObject response = new JSONObject();
        try {
            response.put("user_name", userName);
            response.put("authorize_code", authorizeCode);
        } catch (JSONException e) {
            Log.e("makeLoginResponse error: " + e.getMessage());
        }
        return response;
    }

    @Override
    public String toString() {
        // Leaves out the password and the access token.
        return "UserInfo{userName=" + userName + ", status=" + status + "}";
    }
}
