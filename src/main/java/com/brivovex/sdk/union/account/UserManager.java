/*
 * Keeps the current account in memory and keeps saved accounts on the device through
 * PersonService. storeUserInfo makes an account current and writes the name and password held in
 * its UserInfo. getStoredUSerInfo reads back the most recently saved row. Each call opens a new
 * PersonService.
 */
package com.brivovex.sdk.union.account;

import android.content.Context;
import android.os.Bundle;

import com.brivovex.sdk.union.database.PersonService;

import java.util.List;
import java.util.Map;

/**
 * 当前账号与本机保存的账号
 */
public class UserManager {
    private static final UserManager instance = new UserManager();

    private UserInfo userInfo;

    private UserManager() {
    }

    public static UserManager getInstance() {
        return instance;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * 设为当前账号，并把账号和密码保存到本机
     */
    public void storeUserInfo(Context context, UserInfo info, String plainPassword) {
        // Set before the database write, so getUserInfo already returns this account if the write
        // throws.
        userInfo = info;
        new PersonService(context).saveUserInfo(info.getUserName(), info.getPassword());
    }

    /**
     * 最近一次保存的账号，没有时为null
     */
    public Bundle getStoredUSerInfo(Context context) {
        List<Map<String, Object>> users = new PersonService(context).checkUserInfo("user", null, null);
        if (users.isEmpty()) {
            return null;
        }
        // Rows come back in rowid order, and saveUserInfo reinserts an account on every save, so
        // the last row is the latest one saved. Example: saving a, then b, then a again leaves b,
        // a, and this returns a.
        Map<String, Object> last = users.get(users.size() - 1);
        Bundle bundle = new Bundle();
        bundle.putString("user_name", String.valueOf(last.get("name")));
        bundle.putString("password", String.valueOf(last.get("pass")));
        return bundle;
    }
}
