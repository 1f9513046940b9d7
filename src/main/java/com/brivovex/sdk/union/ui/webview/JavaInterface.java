/*
 * Bridges a WebView page and the native SDK. Methods marked @JavascriptInterface can be called
 * from page script, and most of them do one of two things. They either hand the call to a
 * host-supplied callback (QuitInterface, WebPayInterface, ILogin), or they build a signed
 * parameter set and push it back into the page by evaluating a JS call through ILogin.loadJs.
 * Signed requests follow one pattern: gather device data, join key=value pairs into a query string
 * in a fixed order, take its MD5 as the sign, then serialize to JSON and escape with
 * escapeJsString. Pay callbacks, the login UI and the recorded pay choice are static fields, so
 * all instances share them and the setters must run before the page calls in.
 */
package com.brivovex.sdk.union.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.brivovex.sdk.union.SDKManager;
import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserAction;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.AndroidOSInfo;
import com.brivovex.sdk.union.common.ApkInfo;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.common.ThirdSdkInfo;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.SignUpPromptFragment;
import com.brivovex.sdk.union.ui.floatbutton.AccountActivity;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtils;
import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.util.Cryptography;
import com.brivovex.sdk.union.util.HttpParam;
import com.brivovex.sdk.union.util.IntenetUtil;
import com.brivovex.sdk.union.util.Time;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java与JavaScript的交互
 */
public class JavaInterface {

    public static final String INTERFACE_NAME = "android";
    private QuitInterface quitInterface;
    private String userInfo;
    private String payInfo;
    /**
     * Static, so the last instance to call setWebPayInterface decides which handler receives pay
     * calls from every instance's page.
     */
    private static WebPayInterface webPayInterface;
    /**
     * type, payType, action and startUrl hold the pay choice the page made last. requestPayOrder
     * and requestPayOrder2 write them, and native code reads them back through the static getters
     * further down.
     */
    private static int type;
    private static String payType;
    private static int action;
    private static String startUrl;
    private static String TIME="time";
    private static String APP_ID="app_id";
    private static String REYUN_SIGN="sign";
    //是否可用
    private int USEABLE=1;
    //是否不可用
    private int UNUSABLE=0;
    /**
     * Static and shared by all instances. Most methods below call it directly, so setILogin must
     * have run before the page triggers them. Only the static loadJs checks it for null.
     */
    private static ILogin loginUi;


    /**
     * transactionId and totalFee are only stored and returned here. Their values come from
     * whichever native code calls the setters.
     */
    private static String transactionId;
    private static float totalFee;


    public static String getTransactionId() {
        return transactionId;
    }

    public static void setTransactionId(String transactionId) {
        JavaInterface.transactionId = transactionId;
    }

    public static float getTotalFee() {
        return totalFee;
    }

    public static void setTotalFee(float totalFee) {
        JavaInterface.totalFee = totalFee;
    }

    public static void setPayType(String payType) {
        JavaInterface.payType = payType;
    }

    /**
     * Native code sets this JSON text through setPayParams, and the page reads it through
     * getPayParams. It stays until the next set.
     */
    private static String payParams;


    @JavascriptInterface
    public String getPayParams(){
       return payParams;
    }

    public static void setPayParams(String jsonString){
        payParams = jsonString;
    }



  //退出webViewActivity的接口
    public interface QuitInterface {

        /**
         * 退出当前Activity的Fragment
         */
        void onQuit();

        /**
         * 结束当前Activity,退到游戏
         */
        void back2Game();

        /**
         * 结束当前Acitivity，退到主用户界面
         */
        void back2LastPage();
    }

    public void setUserInfo(String userInfo){
        this.userInfo=userInfo;
    }

    public void setPayInfo(String payInfo){
        this.payInfo=payInfo;
    }

    //--------------------提供给WebView JS变量------------------------

    @JavascriptInterface
    public String getUserInfo() {
        // 如果userInfo为空,则从UserManager中获取
        if (TextUtils.isEmpty(userInfo)) {
            // Fills the cached value lazily from the current user's name. Once it is non-empty it
            // is never refreshed from UserManager, so after an account switch it keeps the old
            // value until setUserInfo is called again.
            userInfo = UserManager.getInstance().getUserInfo().getUserName();
        }
        return userInfo;
    }

    @JavascriptInterface
    public String getPayInfo() {
        return payInfo;
    }

    //------------------------提供给前端的能力接口-----------------------
    @JavascriptInterface
    public void backPress() {
        // backPress and onQuit both go to QuitInterface.onQuit. setQuitInterface must have been
        // called first, otherwise quitInterface is still null when the page calls in.
        quitInterface.onQuit();
    }


    public void setQuitInterface(QuitInterface quit) {
        quitInterface = quit;
    }

    //退出fragment
    @JavascriptInterface
    public void onQuit() {
        quitInterface.onQuit();
    }

    //退出acitivity
    @JavascriptInterface
    public void back2LastPage() {
        quitInterface.back2LastPage();
    }

    /**
     * JH前端通过此方法获取cp/游戏开发者在后台创建应用的App-ID
     */
    @JavascriptInterface
    public String getAppID() {
        Log.i("JavaInterface, getAppID");
        // Returns SDKManager's app key. This is the value the page uses as its app id.
        return SDKManager.getInstance().getAppKey();
    }

    @JavascriptInterface
    public String getJHSign(){
        // Passes SDKManager's pay sign value straight to the page, with no processing here.
        return SDKManager.getInstance().getPaySign();
    }
    //----------------------以下是支付相关代码--------------------------

    //JH前端支付点击退出时回调
    @JavascriptInterface
    public void showPayQuitDialog() {
        Log.i("webview call showPayQuitDialog");
        // Goes to the static pay handler, so setWebPayInterface must have run on some instance
        // before this is called.
        webPayInterface.showPayQuitDialog();
    }

    /**
     * Implemented by the host screen. invokePay receives the pay type and raw parameter string
     * from requestPayOrder, requestPayOrder2 and invokePay, and onPayResult receives the page's
     * integer result as is.
     */
    public interface WebPayInterface {

        void showPayQuitDialog();

        /**
         * 主动调用支付接口
         */
        void invokePay(int type,String params);

        //前端告知支付的结果
        void onPayResult(int result);
    }

    /**
     * A callback shape for the password change result. None of the methods below call it.
     */
    public interface CallBackInterface {
        void onUnionChangePasswordFinished(int retCode);
    }


    /**
     * Writes the shared static field, so this replaces the handler for all instances, not just
     * this one.
     */
    public void setWebPayInterface(WebPayInterface webPayInterface) {
        JavaInterface.webPayInterface = webPayInterface;
    }

    //游戏支付成功，退回游戏
    @JavascriptInterface
    public void back2Game() {
        // Lets the page close the web screen and return to the game, usually after a successful
        // payment.
        quitInterface.back2Game();
    }


    //绑定手机时 发送验证码请求
    @JavascriptInterface
    public void sendSMSCode(String telNumber) {
        Log.i("javascript interface, sendSMSCode: " + telNumber);
        // Requests a code of type "bind" for the given number. The callback only shows feedback
        // and does not drive any later step: bindTel must be called separately with the code the
        // user enters.
        UserAction.getInstance().requestSMSCode(telNumber, "bind", new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Log.i("bind tel, retCode: " + retCode + ", data: " + data);
                try {
                    switch (retCode) {
                        // A retCode of 22 counts as sent. Every other code shows the failure
                        // toast, preferring the server's "msg" over the built-in text.
                        case 22:
                            Log.i("send sms code success");
                            Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "发送成功"), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "获取验证码失败"), Toast.LENGTH_LONG).show();
                            Log.i("send sms code fail");
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("javascript interface, sendSMSCode error: " + e.getMessage());
                }
            }
        });
    }

    //绑定手机接口
    @JavascriptInterface
    public void bindTel(String telNumber, String smsCode) {
        Log.i("bind tel, telNumber: " + telNumber);
        // Binds the number to the account currently held by UserManager, using getUserName.
        // unionChangePassword uses getRealUserName instead.
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        Log.i("userInfo: " + userInfo);
        UserAction.getInstance().bindTel(userInfo.getUserName(), telNumber, smsCode, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Log.i("bindTel, retCode: " + retCode + ", data: " + data);
                switch (retCode) {
                    // 33 is a failed bind, 32 is a successful one, and 170 and 240 are error
                    // codes. Any other code shows nothing.
                    case 33: {
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "绑定手机失败"), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 32: {
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "绑定手机成功"), Toast.LENGTH_LONG).show();
                        // Only a successful bind closes the page through
                        // QuitInterface.back2LastPage. The failure cases leave the user on the
                        // form.
                        back2LastPage();
                        break;
                    }
                    case 170:
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "网络出错了啊.."), Toast.LENGTH_LONG).show();
                        break;
                    case 240:
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "粗错啦~"), Toast.LENGTH_LONG).show();
                        break;
                    default: {
                        break;
                    }
                }
            }
        });
    }


    @JavascriptInterface
    public void unionChangePassword(String currentPassword, String newPassword) {
        Log.i("unionChangePassword");
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        Log.i("userInfo: " + userInfo);

        // Both passwords go through generatePassword before sending, so the server never receives
        // the plaintext typed into the page.
        String md5Password = UserAction.getInstance().generatePassword(currentPassword);
        final String md5NewPassword = UserAction.getInstance().generatePassword(newPassword);

        // The account is identified by getRealUserName here, unlike bindTel, which uses
        // getUserName.
        UserAction.getInstance().unionResetPassword(userInfo.getRealUserName(), md5Password, md5NewPassword, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Log.i("unionChangePassword, retCode: " + retCode + ", data: " + data);
                switch (retCode) {
                    case 26:
                    {
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "修改密码成功"), Toast.LENGTH_LONG).show();
                        // On success the hashed new password is stored on the current UserInfo.
                        // The plaintext newPassword is passed separately to storeUserInfo, and
                        // then the page closes.
                        final UserInfo newInfo = UserManager.getInstance().getUserInfo();
                        newInfo.setPassword(md5NewPassword);
                        UserManager.getInstance().storeUserInfo(UnionSDK.getInstance().getInitContext(), newInfo, newPassword);
                        back2LastPage();
                        break;
                    }
                    case 25:
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "修改密码失败"), Toast.LENGTH_LONG).show();
                        break;
                    case 170:
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "网络出错了啊.."), Toast.LENGTH_LONG).show();
                        break;
                    // After the toast for 240, control falls through into default, which only
                    // breaks, so the outcome is the same as for the other error codes.
                    case 240:
                        Toast.makeText(UnionSDK.getInstance().getInitContext(), data.optString("msg", "粗错鸟~"), Toast.LENGTH_LONG).show();
                    default:
                        break;
                }
            }
         });
    }

    @JavascriptInterface
    public void changePassword(String newPassword) {
        // Makes no server call: it shows success at once and stores the given string as the
        // password. The caller is expected to have changed it already.
        Toast.makeText(UnionSDK.getInstance().getInitContext(), "修改密码成功", Toast.LENGTH_LONG).show();
        final UserInfo newInfo = UserManager.getInstance().getUserInfo();
        newInfo.setPassword(newPassword);
        UserManager.getInstance().storeUserInfo(UnionSDK.getInstance().getInitContext(), newInfo, newPassword);
        // Also records the new password on AccountActivity, so that screen and UserManager hold
        // the same value.
        AccountActivity.setNewPass(newPassword);
    }


    //---------------------提供给WebView JS支付接口------------------------

    /**
     * 主动调用支付接口
     * @param type
     * @param params
     */
    @JavascriptInterface
    public void invokePay(int type,String params){
        Log.i(getClass().getSimpleName() + ", webview call invokePay( type: " + type + ", params: "+params+")");
        // Calls the shared static pay handler directly. Unlike requestPayOrder, it records nothing
        // in the static type fields.
        this.webPayInterface.invokePay(type,params);
    }

    /**
     * 用户点击前端支付方式时，加载支付web页，回调前端
     * @param type  支付方式
     *
     **/
    @JavascriptInterface
    public void requestPayOrder(int type, String params, String payType) {
        Log.i(this.getClass().getSimpleName() + ", webview call " +
                "requestPayOrder(" +
                "type: " + type + "," +
                "params: " + params + "," +
                "payType: " + payType + "," +
                "action: " + action + ")");

        // These are static fields, so the recorded pay choice is visible to every instance and to
        // the static getters until the next request overwrites it.
        this.type = type;
        this.payType = payType;
        this.action = action;
        webPayInterface.invokePay(type,params);
    }

    /**
     * 用户点击前端支付方式时，加载支付web页，回调前端
     * @param type  支付方式
     *
     **/
    @JavascriptInterface
    public void requestPayOrder2(int type, String params, String payType,String startUrl) {
        Log.i(this.getClass().getSimpleName() + ", webview call " +
                "requestPayOrder(" +
                "type: " + type + "," +
                "params: " + params + "," +
                "payType: " + payType + "," +
                "action: " + action + ")");

        this.type = type;
        this.payType = payType;
        this.action = action;
        // Differs from requestPayOrder only in also recording startUrl, which getStartUrl later
        // returns.
        this.startUrl=startUrl;
        webPayInterface.invokePay(type,params);
    }
    /**
     * 打开应用的某个页面，顺链接跳转
     * @param url    链接
     * */
    @JavascriptInterface
    public void openWebUrl(String url){
        // Opens the link inside this SDK's own WebViewActivity, passing it as the PARAM_URL extra
        // and starting from the SDK's init context.
        Intent intent = new Intent(UnionSDK.getInstance().getInitContext(), WebViewActivity.class);
        intent.putExtra("PARAM_URL", url);
        UnionSDK.getInstance().getInitContext().startActivity(intent);
    }


    /**
     * 打开系统默认的浏览器
     * @param url  域名
     * */
    @JavascriptInterface
    public void openUrl(String url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        // Hands the URL to whatever app handles ACTION_VIEW for it, usually the default browser.
        intent.setData(Uri.parse(url));
        UnionSDK.getInstance().getInitContext().startActivity(intent);
    }


    /**
     * 用系统默认的浏览器打开json中shareUrl的链接
     * @param json  含shareUrl的json
     * */
    @JavascriptInterface
    public void startOpenUrl(String json){
        try {
            // Uses get rather than optString, so a missing "shareUrl" key throws JSONException.
            // That goes to the catch, and nothing is opened.
            String url = new JSONObject(json).get("shareUrl").toString();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(url));
            UnionSDK.getInstance().getInitContext().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static int getType() {
        return type;
    }

    public static String getPayType() {
        return payType;
    }

    public static int getAction() {
        return action;
    }

    public static String getStartUrl(){
        // An empty or unset value is replaced by the four-letter text "null" and stored. For
        // example, after requestPayOrder (not requestPayOrder2), this returns "null" rather than a
        // null reference.
        if(TextUtils.isEmpty(startUrl)){
            startUrl = "null";
        }
        return startUrl;
    }

    @JavascriptInterface
    public void onPayResult(int result) {
        // Passes the page's integer result through unchanged. The shared handler decides what each
        // value means.
        this.webPayInterface.onPayResult(result);
    }

    @JavascriptInterface
    public void payFinish() {
        // Goes directly to the shared login UI, with no null check, unlike loadJs.
        loginUi.payFinish();
    }

    @JavascriptInterface
    public void successMessage(String message) {
        Toast.makeText(UnionSDK.getInstance().getInitContext(), message, Toast.LENGTH_LONG).show();
    }




    // JS方法调用
    public static void loadJs(String js) {
        // The only path to loginUi that tolerates an unset UI: it does nothing when setILogin has
        // never been called.
        if (null != loginUi) {
            loginUi.loadJs(js);
        }
    }

    public void setILogin(ILogin loginUi) {
        // Assigning through this still writes the static field, so every instance's page pushes
        // script into this UI.
        this.loginUi = loginUi;
    }


    /**
     * 切换账号的返回值
     * @param message
     */
    @JavascriptInterface
    public void loginSuccessMessage(String message) {
        //成功后 如果是自动登录 ，发送上报
        try {
            JSONObject jObject = new JSONObject(message);
            String type = jObject.optString("operationType");
            // The extra register report is sent only when operationType is "autoLogin" and the
            // third-party reporting flag is up.
            if ("autoLogin".equals(type)) {
                if(ThirdSdkInfo.TTinfo.isTtUp()){
                    UnionSDK.getInstance().getTTSDK().register("account", true);
                }
            }

            // The full message is forwarded for every operation type. If the message is not valid
            // JSON, the constructor above throws and handleMessage is never reached.
            this.loginUi.handleMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 快速注册方法
     * @param code
     */
    @JavascriptInterface
    public void quickReg(String code) {

        // Builds the signed parameters for the page's quick sign-up request from app id, channel,
        // time and device info.
        String appId = SDKManager.getInstance().getAppKey();
        String channelId = SDKManager.getInstance().getChannelId();
        String time = Time.unixTime();

        JSONObject extra = new JSONObject();
        try {
            extra.put("android_sdk_level", SDKManager.getInstance().getAndroidSDKLevel());
            extra.put("android_version", SDKManager.getInstance().getAndroidVersion());
            extra.put("device_id", SDKManager.getInstance().getDeviceId());
            extra.put("device_name", SDKManager.getInstance().getDeviceName());
            extra.put("imei", SDKManager.getInstance().getIMEI());
            extra.put("ip_addr", SDKManager.getInstance().getLocalIpAddress());
            extra.put("os", "Android");
            extra.put("jh_channel", SDKManager.getInstance().getChannelId());
            extra.put("sdk_version", SDKManager.getInstance().getSdkVersion());
        } catch (JSONException e1) {
            e1.printStackTrace();
            // If the device info cannot be assembled, nothing is sent to the page. The page's
            // quickReg call simply never arrives.
            return;
        }

        String extraData = extra.toString();

        String message = null;
        try {
            // The pairs are signed in alphabetical key order with URL-encoded values, and the
            // jh_sign pair appears only in the hashed text, never in params. UTF-8 is always
            // supported, so the catch below is not expected to run.
            message = "extra_data=" + URLEncoder.encode(extraData,"UTF-8")+ "&" +
                    "jh_app_id=" + URLEncoder.encode(appId,"UTF-8") + "&" +
                    "jh_channel=" + URLEncoder.encode(channelId ,"UTF-8")+ "&" +
                    "jh_sign=YOUR_JH_SIGN" + "&" +
                    "time=" + URLEncoder.encode(time,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The MD5 of that query string becomes the "sign" field. Changing any value, its encoding
        // or the pair order changes the sign.
        String sign =  Cryptography.md5(message);

        JSONObject params = new JSONObject();
        try {
            params.put("jh_app_id", appId);
            params.put("jh_channel", channelId);
            // extra goes in as a nested JSON object, while the signed text carries it as
            // URL-encoded JSON text.
            params.put("extra_data", extra);
            params.put("time", time);
            params.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is escaped so it can sit inside the single-quoted JS string argument without
        // ending the literal early.
        loginUi.loadJs("quickReg('" + escapeJsString(params.toString()) + "')");
    }



    /**
     * 确认注册方法
     * @param params
     */
    @JavascriptInterface
    public void confirmReg(String params) {
        try {
            JSONObject obj = new JSONObject(params);
            String type = obj.optString("type");
            if ("missionStart".equals(type)) {
                // Only "missionStart" messages build registration parameters. Any other type, or
                // unparsable JSON, does nothing.
                h5Reg(params, obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void h5Reg(String params, JSONObject obj) throws JSONException {
        String userName = obj.optString("name");
        String pass = obj.optString("password");

        // The name and plaintext password are handed to SignUpPromptFragment before the password
        // is hashed for the request.
        SignUpPromptFragment.signUpInfo(userName, pass);

        // From here on pass holds the generatePassword output. Both the signed text and the
        // request use that form, never the plaintext.
        pass = UserAction.getInstance().generatePassword(pass);
        String appId = SDKManager.getInstance().getAppKey();
        String channelId = SDKManager.getInstance().getChannelId();

        String time = Time.unixTime();

        HashMap<String, Object> extra = new HashMap<String, Object>();
        extra.put("android_sdk_level", SDKManager.getInstance().getAndroidSDKLevel());
        extra.put("android_version", SDKManager.getInstance().getAndroidVersion());
        extra.put("device_id", SDKManager.getInstance().getDeviceId());
        extra.put("device_name", SDKManager.getInstance().getDeviceName());
        extra.put("imei", SDKManager.getInstance().getIMEI());
        extra.put("ip_addr", SDKManager.getInstance().getLocalIpAddress());
        extra.put("os", "Android");
        extra.put("jh_channel", SDKManager.getInstance().getChannelId());
        extra.put("sdk_version", SDKManager.getInstance().getSdkVersion());

        // The device map is serialized once here, and that text is later parsed back into a
        // JSONObject for regParams. map2JsonString is called again inside the message, so both
        // must give the same output.
        String extraData = HttpParam.map2JsonString(extra);
        Log.d("extra: " + extraData);
        String message = null;
        Log.d(" map2JsonString: " + HttpParam.map2JsonString(extra));
        try {
            // The keys are in alphabetical order. password and user_name are added without URL
            // encoding, unlike the other values, so the signed text contains the name exactly as
            // the user typed it.
            message = "extra_data=" + URLEncoder.encode(HttpParam.map2JsonString(extra),"UTF-8")+ "&" +
                    "jh_app_id=" + URLEncoder.encode(appId,"UTF-8") + "&" +
                    "jh_channel=" + URLEncoder.encode(channelId,"UTF-8") + "&" +
                    "jh_sign=YOUR_JH_SIGN" + "&" +
                    "password=" + pass + "&" +
                    "time=" + URLEncoder.encode(time,"UTF-8") + "&" +
                    "user_name=" + userName;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String sign =  Cryptography.md5(message);

        JSONObject regParams = new JSONObject();
        // JSONException from these puts or from parsing extraData propagates to confirmReg's
        // catch, and then the page is not called back.
        regParams.put("extra_data",new JSONObject(extraData));
        regParams.put("jh_app_id", appId);
        regParams.put("jh_channel", channelId);
        regParams.put("password", pass);
        regParams.put("user_name", userName);
        regParams.put("sign", sign);
        regParams.put("time", time);
        // Returns the signed registration fields to the page's confirmReg function, which sends
        // them.
        loginUi.loadJs("confirmReg('" + escapeJsString(regParams.toString()) + "')");
    }


    /**
     * h5发送验证码
     * @param tel
     */
    @JavascriptInterface
    public void sendVerifyCode(String tel) {
        String time = Time.unixTime();
        // The reset-code request always uses the fixed app id "999" instead of the configured app
        // key.
        String appId = "999";
        String message = null;
        String codeType = "reset";
        String channelId = SDKManager.getInstance().getChannelId();
        try {
            // The signed text holds jh_app_id, tel_num, type, jh_sign and time. jh_channel is sent
            // in jsParams but is not part of the signed text, and tel and time are not
            // URL-encoded.
            message = "jh_app_id=" +URLEncoder.encode(appId,"UTF-8")+ "&" +
                    "tel_num=" + tel+ "&" +
                    "type=" + codeType + "&" +
                    "jh_sign=YOUR_JH_SIGN" + "&" +
                    "time=" + time;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String sign =  Cryptography.md5(message);

        JSONObject jsParams = new JSONObject();
        try {
            jsParams.put("tel_num", tel);
            jsParams.put("jh_app_id", appId);
            jsParams.put("jh_channel", channelId);
            jsParams.put("sign", sign);
            jsParams.put("time", time);
            jsParams.put("type", codeType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The page's sendVerifyCode function receives the signed fields and makes the actual
        // request.
        loginUi.loadJs("sendVerifyCode('" + escapeJsString(jsParams.toString()) + "')");
    }

    /**
     * 确认对验证码
     * @param params
     */
    @JavascriptInterface
    public void confirmVerifyPwd(String params) {
        try {
            JSONObject obj = new JSONObject(params);
            String type = obj.optString("type");
            // "missionStart" builds the signed reset request. "missionSuccess" only shows a toast
            // telling the user to log in with the new password. Other types are ignored.
            if ("missionStart".equals(type)) {
                confirmVerifyPassword(obj);
            } else if ("missionSuccess".equals(type)) {
                String tel = obj.optString("tel");
                Log.i("after resetPassword, autoLogin. telNumber: " + tel);
                Toast.makeText(UnionSDK.getInstance().getInitContext(), "修改密码成功，请使用新密码登录", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void confirmVerifyPassword(JSONObject obj) throws JSONException {
        String tel = obj.optString("tel");
        String password = obj.optString("password");
        // The new password is hashed before signing, matching how sign-up and password change send
        // passwords.
        password = UserAction.getInstance().generatePassword(password);

        String verifyCode = obj.optString("verifyCode");

        String time = Time.unixTime();
        String appId = "999";

        String message = null;
        try {
            // The pairs are not in alphabetical order here: code, jh_app_id, tel_num, password,
            // jh_sign, time. The order is part of what is hashed, so reordering it changes the
            // sign.
            message = "code=" + verifyCode + "&" +
                    "jh_app_id=" + URLEncoder.encode(appId,"UTF-8")+ "&" +
                    "tel_num=" +  tel + "&" +
                    "password=" + password + "&" +
                    "jh_sign=YOUR_JH_SIGN" + "&" +
                    "time=" + URLEncoder.encode(time,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String sign =  Cryptography.md5(message);
        JSONObject jsParams = new JSONObject();
        jsParams.put("tel_num", tel);
        jsParams.put("jh_app_id", appId);
        jsParams.put("password", password);
        jsParams.put("sign", sign);
        jsParams.put("time",time);
        jsParams.put("code", verifyCode);
        // The sent object carries code rather than verifyCode, so the page receives the same key
        // names that were signed.
        loginUi.loadJs("confirmVerifyPassword('" + escapeJsString(jsParams.toString()) + "')");
    }


    @JavascriptInterface
    public void initWithParams(String param){
        // The page's argument is not read. The reply is always rebuilt from initParams and sent to
        // the page's initWithParams.
        JSONObject params = initParams();
        loginUi.loadJs("initWithParams('" + escapeJsString(params.toString()) + "')");
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Angle brackets are written as unicode escapes, so text such as </script> never
                // appears literally in the evaluated script.
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                // U+2028 and U+2029 end a line in older JavaScript string literals, so they are
                // escaped just like \n and \r.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    private JSONObject initParams() {
        JSONObject extra = new JSONObject();
        JSONObject params = new JSONObject();
        try {
            extra.put("android_sdk_level", SDKManager.getInstance().getAndroidSDKLevel());
            extra.put("android_version", SDKManager.getInstance().getAndroidVersion());
            extra.put("device_id", SDKManager.getInstance().getDeviceId());
            extra.put("device_name", SDKManager.getInstance().getDeviceName());
            extra.put("imei", SDKManager.getInstance().getIMEI());
            extra.put("ip_addr", IntenetUtil.getLocalIpAddress());
            extra.put("os", "Android");
            extra.put("jh_channel", SDKManager.getInstance().getChannelId());
            extra.put("sdk_version", SDKManager.getInstance().getSdkVersion());

            // Reads every stored row from the "user" table and turns it into a name-to-password
            // map, which the page receives as historyAccount.
            PersonService personService = new PersonService(UnionSDK.getInstance().getInitContext());
            List<Map<String, Object>> user_list = personService.checkUserInfo("user", null, null);
            String loginData = getJsonString(user_list);

            String appId = SDKManager.getInstance().getAppKey();
            String channelId = SDKManager.getInstance().getChannelId();
            String gameVersion = ApkInfo.getApkVersion(UnionSDK.getInstance().getInitContext());
            String sdkVersion = SDKManager.getInstance().getSdkVersion();

            // device_id in the report block comes from AndroidOSInfo.getIMEI, while device_id in
            // extra comes from SDKManager.getDeviceId. The two may differ.
            String device_id = AndroidOSInfo.getIMEI(UnionSDK.getInstance().getInitContext());
            String inip = IntenetUtil.getLocalIpAddress();
            String istablet = String.valueOf(AndroidOSInfo.isPad(UnionSDK.getInstance().getInitContext()));
            String mac = DeviceInfo.getMACAddress();
            String network = IntenetUtil.getNetwork(UnionSDK.getInstance().getInitContext());
            String op = AndroidOSInfo.getOperator(UnionSDK.getInstance().getInitContext());

            Point resPoi = ScreenUtils.getRealResolution(UnionSDK.getInstance().getInitContext());
            // The real screen size is written as width*height, for example 1080*2340.
            String resolution  = resPoi.x+"*"+resPoi.y;

            String bundleid = UnionSDK.getInstance().getInitContext().getPackageName();
            String devicetype = AndroidOSInfo.getSystemModel();
            String os = "android";
            String osversion = AndroidOSInfo.getAndroidVersion();
            // This timestamp is System.currentTimeMillis text, unlike the Time.unixTime values
            // used for signing elsewhere.
            String time = String.valueOf(System.currentTimeMillis());
            String uuid = SDKManager.getInstance().getDeviceId();
            String idfv = AndroidOSInfo.getAndroidId(UnionSDK.getInstance().getInitContext());

            JSONObject attParams = new JSONObject();
            attParams.put("appid", appId);
            attParams.put("op", op);
            attParams.put("time", time);
            attParams.put("devicetype", devicetype);
            attParams.put("channelid", channelId);
            attParams.put("device_id", device_id);
            attParams.put("uuid", uuid);
            // Several report keys are sent as empty strings, so the page always sees the full key
            // set.
            attParams.put("transactionid", "");
            attParams.put("resolution", resolution);
            attParams.put("os", os);
            attParams.put("zfmenttype", "");
            attParams.put("bundleid", bundleid);
            attParams.put("inip", inip);
            attParams.put("istablet", istablet);
            attParams.put("sdkVersion", sdkVersion);
            attParams.put("idfv", "");
            attParams.put("zftype", "");
            attParams.put("network", network);
            attParams.put("who", "");
            attParams.put("osversion", osversion);
            attParams.put("currencyamount", "");



            params.put("extra_data", extra);
            params.put("jh_app_id", appId);
            params.put("jh_channel", channelId);
            params.put("game_version", gameVersion);
            params.put("sdk_version", sdkVersion);
            // loginData is text built by getJsonString, so it is parsed back to put a nested
            // object rather than a string.
            params.put("historyAccount", new JSONObject(loginData));
            params.put("attributeReportParams",attParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    @NonNull
    private String getJsonString(List<Map<String, Object>> user_list) {
        JSONObject loginData = new JSONObject();
        Iterator<Map<String, Object>> iterator = user_list.iterator();
        while(iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            // String.valueOf turns a missing column into the text "null". A row without a name
            // therefore becomes the key "null".
            String name = String.valueOf(next.get("name"));
            String pass = String.valueOf(next.get("pass"));
            try {
                // put replaces an existing key, so when two rows share a name the later row's
                // password wins. An empty list gives "{}".
                loginData.put(name, pass);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return loginData.toString();
    }

    /**
     * Returns the name of the calling thread. Nothing is looked up through the context.
     */
    public static String getCurProcessName(Context context) {
        return Thread.currentThread().getName();
    }


    /**
     * 提交支付订单参数
     * @param params
     */
    @JavascriptInterface
    public void submitFunWithParams(String params) {
        try {
            JSONObject obj = new JSONObject(params);
            // The page sends {type, token, order:{...}}. Fields are read from "order" and renamed
            // to the server's keys, for example role_id becomes app_role_id and rate becomes
            // exchange_rate.
            JSONObject jsOrderParams = obj.optJSONObject("order");

            // A TreeMap keeps keys sorted, so map2JsonURLEncodeString serializes them in a stable
            // alphabetical order, and the signed text and the sent text match.
            TreeMap<String,Object> orderMap = new TreeMap<>();
            orderMap.put("cp_trade_no", jsOrderParams.optString("cp_trade_no"));
            orderMap.put("server_id", jsOrderParams.optString("server_id"));
            orderMap.put("app_role_id", jsOrderParams.optString("role_id"));
            orderMap.put("app_role_name", jsOrderParams.optString("role_name"));
            orderMap.put("total_fee", jsOrderParams.optString("total_fee"));
            orderMap.put("exchange_rate", jsOrderParams.optString("rate"));
            orderMap.put("body", jsOrderParams.optString("product_desc"));
            orderMap.put("product",jsOrderParams.optString("product_name"));
            orderMap.put("product_id",jsOrderParams.optString("product_id"));
            orderMap.put("notify_url",jsOrderParams.optString("notify_url"));
            // access_token comes from the top-level "token" field, not from the order object.
            orderMap.put("access_token",obj.optString("token"));

            // The device fields come back in a sorted TreeMap, for the same stable serialization
            // as the order fields.
            TreeMap<String, Object> extraData = getExtraParam();
            String time = Time.unixTime();
            String appID  = SdkInfo.getInstance().getAppKey();
            String extraString = HttpParam.map2JsonURLEncodeString(extraData);
            String orderString = HttpParam.map2JsonURLEncodeString(orderMap);
            // Both serialized strings are parsed once to check they are valid JSON. A
            // JSONException here reaches the outer catch, which shows its message in a toast.
            JSONObject orderObject = new JSONObject(orderString);
            JSONObject extraObject = new JSONObject(extraString);
            String message;
            try {
                 // The signed text holds the order and extra JSON, the app id, SdkInfo's jh_sign
                 // and time, in that order. The sign below is the MD5 of exactly this string.
                 message =  "order_data=" + orderString + "&" +
                                 "extra_data" + "=" + extraString + "&" +
                                 "jh_app_id" + "=" + appID+ "&" +
                                 "jh_sign" + "=" + SdkInfo.getInstance().getJhSign()+ "&" +
                                 "time" + "=" + time  ;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("requestOrder error: " + e.getMessage());
                return;
            }

            String sign =  Cryptography.md5(message);

            int pay_type = obj.optInt("type");

            // The reply is assembled by string concatenation, not JSONObject, so orderString and
            // extraString are embedded verbatim as the same text that was signed. type is sent as
            // a string, for example "type":"3".
            String finalParams = "{\"extra_data\":" + extraString + ","
                    + "\"" + "order_data" + "\":" + orderString + ",\"" + "sign" + "\":\"" + sign + "\",\""
                    + "type" + "\":\"" + pay_type + "\",\"" + "jh_app_id" + "\":\"" + appID + "\",\"" + "time"
                    + "\":\"" + time + "\"}";
            // Returns the signed order to the page's submitFunWithParams function, which places
            // the order.
            loginUi.loadJs("submitFunWithParams('" + escapeJsString(finalParams) + "')");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(UnionSDK.getInstance().getInitContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each entry into a JSONObject with its value turned to text, so a number 6 becomes
     * "6". TreeMap order is kept during iteration, but JSONObject does not promise to keep it.
     */
    private JSONObject map2Json(TreeMap<String, Object> orderMap) throws JSONException {
        Iterator<Map.Entry<String, Object>> iterator = orderMap.entrySet().iterator();
        JSONObject androidOrderParams = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object valueStr = next.getValue();
            String value = valueStr.toString();
            androidOrderParams.put(key,value);
        }
        return androidOrderParams;
    }

    /**
     * The keys are stored sorted: android_sdk_level, android_version, device_id, imei, ip_addr,
     * jh_channel, os, sdk_version.
     */
    public TreeMap<String, Object> getExtraParam() throws UnsupportedEncodingException {
         TreeMap<String, Object> extraData = new TreeMap<>();
        extraData.put("jh_channel", SDKManager.getInstance().getChannelId());
        extraData.put("sdk_version", SDKManager.getInstance().getSdkVersion());
        extraData.put("imei", SDKManager.getInstance().getIMEI());
        extraData.put("os", "Android");
        extraData.put("device_id",SDKManager.getInstance().getDeviceId());
        extraData.put("ip_addr", SDKManager.getInstance().getLocalIpAddress());
        extraData.put("android_sdk_level", SDKManager.getInstance().getAndroidSDKLevel());
        extraData.put("android_version", SDKManager.getInstance().getAndroidVersion());
        Log.d("==== IPay getExtraParam: " + extraData);
        return extraData;
    }

    /**
     * 登录成功事件上报
     * @param uid
     */
    @JavascriptInterface
    public void loginSuccessEventReport(String uid) {
        Log.i(uid);
        // With the third-party reporting flag up, the uid is set as that SDK's user id before the
        // login event, so the event is attributed to this user.
        if(ThirdSdkInfo.TTinfo.isTtUp()){
            UnionSDK.getInstance().getTTSDK().setUserUniqueID(uid);
            UnionSDK.getInstance().getTTSDK().login("account", true);
        }
    }

    //订单支付结果上报接口
    @JavascriptInterface
    public void funFinishEventReport(String order) {
        Log.i(order);
        //订单支付结果
        try {
            // The order is parsed only when reporting is on. With it off, even malformed text is
            // accepted silently.
            if(ThirdSdkInfo.TTinfo.isTtUp()){
                JSONObject obj = new JSONObject(order);
                //商品名称
                String contentName = obj.optString("productName");
                String contentId = obj.optString("productId");
                int contentNum = obj.optInt("productCount");
                String paymentChannel = obj.optString("type");
                // The currency is always "RMB" and success is always true. Missing productCount or
                // zfAmount fields are reported as 0, because optInt returns 0 for absent keys.
                String currency = "RMB";
                boolean isSuccess=true;
                int currencyAmount = obj.optInt("zfAmount");

                // contentName is passed as both of the first two arguments.
                UnionSDK.getInstance().getTTSDK().purchase(contentName,contentName, contentId, contentNum, paymentChannel, currency, isSuccess, currencyAmount);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
