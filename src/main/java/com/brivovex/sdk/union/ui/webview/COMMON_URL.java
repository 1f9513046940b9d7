/*
 * Holds the service URLs used by the web pages. The static block runs before the final URLs are
 * built, so it can switch the scheme, domain part and page names first. Every URL except
 * URL_INTERFACE is assembled from http and com; URL_INTERFACE uses urlHost.
 */
package com.brivovex.sdk.union.ui.webview;

public final class COMMON_URL {

    /**
     * These fields are not final so the static block can reassign them. Keep them above the block,
     * because static initializers run in the order they appear.
     */
    public static String http  		  = "https";
    public static String com         = "com";
    public static String userCenter 	    = "userCenter"; // 用户中心
    public static String customerService = "customerService"; // 客服中心
    public static String urlHost = "https://h5.sdkprops.example/";

    static { // 此段为测试代码
        // With isDebug false the block never changes anything, and the defaults apply.
        boolean isDebug = false;
        if(isDebug){
            http = "http";
            com  = "cn";
            userCenter      = "userCenterTest";
            customerService = "customerServiceTest";
            urlHost = "http://apirm.sdkunion.example/";
        }
    }

    /**
     * These are not compile-time constants, because they read non-final fields. They are computed
     * at class load, after the static block, so moving the block below them would freeze the
     * default values.
     */
    public final static String REYUN_ID = http + "://pay.sdkunion." + com + ".example/api/getReyunId";
    public final static String GET_WXPAY   = http + "://union.sdkunion." + com + ".example/api/showStatus"; // 支付结果
    public final static String URL_PAY       = http + "://lianyun.sdkunion." + com + ".example/user/info"; // 支付url
    public final static String LOGIN_WEB     = http + "://oauth.sdkunion." + com + ".example/WebUser/showLoginView"; // 登录的web页面
    public final static String URL_USER_CNTER= http + "://lianyun.sdkunion." + com + ".example/web/" + userCenter;
    public final static String CUSTOMER_SERVICE = http + "://lianyun.sdkunion." + com + ".example/index/" + customerService; // 客服中心地址
    public final static String URL_PAY2       = http + "://lianyun.sdkunion." + com + ".example/index/payTest"; // 测试支付url
    public final static String BIND_TEL       = http + "://oauth.sdkunion." + com + ".example/user/bindTel"; // 绑定手机号
    public final static String CHECK_BOUND_PHONE = http + "://oauth.sdkunion." + com + ".example/user/checkBindTel"; // 检查是否绑定了手机号
    public final static String UNION_REST_PASSWORD = http + "://oauth.sdkunion." + com + ".example/user/userChangePwd"; // 修改联运用户的账号密码
    public final static String USER_CENTER = http + "://lianyun.sdkunion." + com + ".example/index/index"; // 联运用户中心
    public final static String BIND_PHONE = http + "://lianyun.sdkunion." + com + ".example/index/bindTel?bind_type=1"; // 绑定手机号
    public final static String GIFT = http + "://bbs.sdkunion." + com + ".example/"; // 礼包活动界面
    public final static String URL_ACTIVITY     = http + "://bbs.sdkunion." + com + ".example/";
    public final static String HOME_PAGE = http + "://bbs.sdkunion." + com + ".example/";

    /**
     * This depends only on urlHost, so changing http or com does not affect it.
     */
    public final static String URL_INTERFACE    = urlHost + "oauth/game-client-url"; // 渠道接口
}
