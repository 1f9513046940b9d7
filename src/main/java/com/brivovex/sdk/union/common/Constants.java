/*
 * Groups the server endpoints for pay and account requests. Each one is built by joining
 * COMMON_URL's http and com fields into a fixed host pattern. UserAction.post sends to the user
 * URLs as they are.
 */
package com.brivovex.sdk.union.common;

import com.brivovex.sdk.union.ui.webview.COMMON_URL;

public final class Constants {

    public static final class Pay {
        /**
         * The trailing slash lets the caller append the payment method directly.
         */
        public final static String PAY_URL = COMMON_URL.http + "://pay.sdkunion." + COMMON_URL.com + ".example/api/createOrder/"; // 申请订单，后接支付方式
        public final static String CHECKING_ORDER_URL = COMMON_URL.http + "://pay.sdkunion." + COMMON_URL.com + ".example/api/checkOrder"; // 查询订单状态
    }

    public static final class User {
        public final static String SIGN_UP = COMMON_URL.http + "://oauth.sdkunion." + COMMON_URL.com + ".example/user/register"; // 注册
        public final static String LOGIN = COMMON_URL.http + "://oauth.sdkunion." + COMMON_URL.com + ".example/user/login"; // 登录
        public final static String SMS_CODE = COMMON_URL.http + "://oauth.sdkunion." + COMMON_URL.com + ".example/user/sendSmsCode"; // 发送验证码
    }
}
