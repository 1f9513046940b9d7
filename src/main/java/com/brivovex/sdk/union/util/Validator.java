/*
 * Checks user names and passwords against whole-string patterns; null or empty input fails, since
 * + needs at least one character.
 */
package com.brivovex.sdk.union.util;

import java.util.regex.Pattern;

public class Validator {
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9_]+"); // 字母、数字与下划线
    private static final Pattern PASSWORD = Pattern.compile("[\\x21-\\x7E]+"); // 可见的ASCII字符，不含空格

    /**
     * "user_01" passes and "user-01" fails, because matches() needs every character to fit the
     * pattern.
     */
    public static boolean validateUserName(String userName) {
        return userName != null && USER_NAME.matcher(userName).matches();
    }

    public static boolean validatePassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
