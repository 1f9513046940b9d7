/*
 * Process-wide singleton that records the uid and user name of a registered account; it has only
 * setters.
 */
package com.brivovex.sdk.union.entity;

/**
 * 注册成功的用户
 */
public class UserInfo {
    private static final UserInfo instance = new UserInfo();

    private String uid;
    private String userName;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        return instance;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
