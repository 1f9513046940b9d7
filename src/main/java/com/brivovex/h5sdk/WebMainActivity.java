/*
 * Hosts a web game in a bridged WebView as a full-screen activity that allows one live instance at
 * a time. onCreate checks static flags so that a second instance finishes itself, holds a screen
 * wake lock and initializes the union SDK with a TT analytics adapter. It then posts a signed
 * request; the "content" URL in the reply is loaded into the WebView, after which bridge handlers
 * are registered and device info is pushed to the page. The page reaches native code through
 * JavaInterface (handleMessage, payFinish) and bridge handlers for login, registration, purchase
 * reporting and downloads, while native code calls page handlers such as registJSInitial,
 * checkOrderState and closeOrderFrame. Immersive mode and cutout settings are reapplied on resume,
 * on focus change and after system UI changes.
 */
package com.brivovex.h5sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;
import com.brivovex.h5sdk.utils.DisplayCutoutDemo;
import com.brivovex.sdk.union.SDKManager;
import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.AndroidOSInfo;
import com.brivovex.sdk.union.common.ApkInfo;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.common.ThirdSdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.iapi.TTSDK;
import com.brivovex.sdk.union.jsbrdige.BridgeHandler;
import com.brivovex.sdk.union.jsbrdige.CallBackFunction;
import com.brivovex.sdk.union.jsbrdige.JsWebviewBase;
import com.brivovex.sdk.union.pay.PayManager;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.SignUpPromptFragment;
import com.brivovex.sdk.union.ui.SplashScreenActivity;
import com.brivovex.sdk.union.ui.floatwidget.ScreenUtils;
import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;
import com.brivovex.sdk.union.ui.res.UIManager;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.ui.webview.WebViewBaseChromeClient;
import com.brivovex.sdk.union.util.Cryptography;
import com.brivovex.sdk.union.util.IntenetUtil;
import com.brivovex.sdk.union.util.Time;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the page loader for the WebView, the login receiver and the pay receiver for
 * JavaInterface; onResume re-registers it for both JavaInterface roles.
 */
public class WebMainActivity extends Activity implements IPageLoader, ILogin, JavaInterface.WebPayInterface {
    private ProgressDialog progressDialog;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    private String userId;
    /**
     * Volatile because onResume starts a background thread that reads it one second later; onPause
     * clears it so that delayed check does nothing.
     */
    private volatile boolean isFront = true;
    /**
     * File chooser callbacks are stored through the setters below and handed back in
     * onActivityResult; each is set to null after it gets a value, so it is answered at most once.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * True while an instance has passed the guard in onCreate; only that instance resets it in
     * onDestroy.
     */
    private static boolean isOpen = false;
    /**
     * Static, so the splash screen starts only on the first onCreate in the process, even when a
     * later instance finishes itself at once.
     */
    private static boolean isFirstOpen = true;
    /**
     * Public and static; the login-verify bridge handler dismisses it if it is showing.
     */
    public static ProgressDialog mAutoLoginWaitingDlg;
    /**
     * Static and shared, so loadJs and closePayFrame reach whichever WebView the last passing
     * onCreate assigned.
     */
    private static JsWebviewBase webView;
    private JavaInterface javaInterface;
    /**
     * Set in initBridgeWebview and sent to the page as has_notch.
     */
    private boolean isBangs = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the single-instance check, so the splash starts even if this instance then
        // finishes.
        if (isFirstOpen) {
            isFirstOpen = false;
            //启动启动页
            Intent i = new Intent(this, SplashScreenActivity.class);
            startActivity(i);
        }
        // Returning here skips the wake lock assignment, and onDestroy relies on that null
        // wakeLock to leave isOpen untouched.
        if (isOpen) {
            finish();
            return;
        }
        isOpen = true;

        initFullScreen();

        PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Not reference counted, so the acquire here and the one in onResume count as one hold,
        // and the single release in onPause frees it.
        wakeLock = pManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cn");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        handler = new Handler();
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // After every system UI visibility change, mHideRunnable hides the bars again
                // after 3 seconds.
                handler.postDelayed(mHideRunnable, 3000);
            }
        });

        setContentView(UIManager.getLayout(this, "activity_main"));

        // Initializes the SDK and its TT adapter before the WebView is built, so the bridge
        // handlers can report through getTTSDK.
        initSdk();

        Log.i("Thread A Main:" + JavaInterface.getCurProcessName(this));
        // Layout and view IDs are looked up by name through UIManager, not through R constants.
        webView = findViewById(UIManager.getID(this, "yw_webview"));
        webView.initClient(this);
        webView.setPageLoader(this);
        javaInterface = new JavaInterface();
        // The interface object is registered here, but its ILogin and pay receivers are attached
        // in onResume, which always follows onCreate.
        webView.addJavascriptInterface(javaInterface, JavaInterface.INTERFACE_NAME);
        webView.getSettings().setDomStorageEnabled(true); // 开启 DOM storage API 功能
        webView.getSettings().setDatabaseEnabled(true); //开启 database storage API 功能
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //不允许 https 页面加载 http 资源
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Shown at once and dismissed by onProgressChanged when page progress passes 60.
        progressDialog = new ProgressDialog(this, 0);
        progressDialog.setMessage("努力加载中...");

        mAutoLoginWaitingDlg = new ProgressDialog(this, 0);
        mAutoLoginWaitingDlg.setMessage("自动登录中...");
        mAutoLoginWaitingDlg.setCanceledOnTouchOutside(false);

        //显示进度对话框
        progressDialog.show();
        // Drawing cache must be on so that savePhone can read getDrawingCache.
        webView.setDrawingCacheEnabled(true);
        String appkey = SDKManager.getInstance().getAppKey();
        String appSecret = SdkInfo.getInstance().getJhSign();
        String time = Time.unixTime();
        String sdkVersion = SDKManager.getInstance().getSdkVersion();
        // Sign input is secret, app key, SDK version and time joined with no separators; for
        // example secret "s", key "k", version "1" and time "100" give md5("sk1100").
        String source = appSecret + appkey + sdkVersion + time;
        String sign = Cryptography.md5(source);

        OkHttpUtils.post().url(COMMON_URL.URL_INTERFACE)
                .addParams("jh_app_id", appkey)
                .addParams("sdk_version", sdkVersion)
                .addParams("time_stamp", time)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        e.printStackTrace();
                        // On a network error only a toast appears; no URL is loaded and the
                        // progress dialog stays up.
                        Toast.makeText(WebMainActivity.this, "网络异常，请检查网络", Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onResponse(String s, int i) {
                        try {
                            JSONObject obj = new JSONObject(s);
                            int ret = obj.getInt("ret");
                            // Only ret 1 loads the page; any other ret leaves the WebView empty,
                            // and a missing key ends in the printed JSONException.
                            if (ret == 1) {
                                String content = obj.getString("content");
                                // The load starts first, then bridge handlers are registered and
                                // the init payload is sent on the same call.
                                webView.loadUrl(content);
                                initBridgeWebview();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Hides system bars, and on API 28 and later lets content extend into the short-edge cutout
     * before calling the helper's openFullScreenModel.
     */
    private void initFullScreen() {
        hideBottomUIMenu();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 获取LayoutParams
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            new DisplayCutoutDemo(this).openFullScreenModel();
        }
    }

    private void initBridgeWebview() {
        // True when any of the four checks finds a notch; the page receives it as has_notch.
        isBangs = DisplayCutoutDemo.hasNotchNormal(webView)
                || DisplayCutoutDemo.hasNotchInHuawei(this)
                || DisplayCutoutDemo.hasNotchInOppo(this)
                || DisplayCutoutDemo.hasNotchInVivo(this);
        // Final so the quitRegistJSInitial handler can resend this same payload later.
        final JSONObject initObj = new JSONObject();
        JSONObject attObj = new JSONObject();
        JSONObject extObj = new JSONObject();

        String channel = SDKManager.getInstance().getChannelId();
        String device_id = AndroidOSInfo.getIMEI( this );
        String inip = IntenetUtil.getLocalIpAddress();
        String istablet = String.valueOf(AndroidOSInfo.isPad( this ));
        String network = IntenetUtil.getNetwork( this );
        String op = AndroidOSInfo.getOperator( this );
        Point resPoi = ScreenUtils.getRealResolution(this);
        // Joined with an asterisk, so a 1080 by 2340 screen gives "1080*2340".
        String resolution = resPoi.x+ "*" + resPoi.y;
        String bundleid = this.getPackageName();
        String devicetype = AndroidOSInfo.getSystemModel();
        String os = "android";
        String osversion = AndroidOSInfo.getAndroidVersion();
        // Milliseconds here, while the sign in onCreate uses Time.unixTime.
        String time = String.valueOf( System.currentTimeMillis() );
        String uuid = SDKManager.getInstance().getDeviceId();
        String game_version = ApkInfo.getApkVersion( this );
        String appkey = SDKManager.getInstance().getAppKey();
        String sdkVersion = SDKManager.getInstance().getSdkVersion();
        try {
            attObj.put("appid",appkey);
            attObj.put("bundleid",bundleid);
            attObj.put("channelid",channel);
            attObj.put("currencyamount","NULL");
            attObj.put("device_id",device_id);
            attObj.put("devicetype",devicetype);
            attObj.put("idfv","NULL");
            attObj.put("inip",inip);
            attObj.put("istablet",istablet);
            attObj.put("network",network);
            attObj.put("op",op);
            attObj.put("os",os);
            attObj.put("osversion",osversion);
            attObj.put("resolution",resolution);
            attObj.put("sdkVersion",sdkVersion);
            attObj.put("time",time);
            attObj.put("transactionid","NULL");
            attObj.put("uuid",uuid);
            attObj.put("what","attribute");
            attObj.put("who","NULL");
            attObj.put("zfmenttype","NULL");
            attObj.put("zftype","NULL");
            extObj.put("android_sdk_level",SDKManager.getInstance().getAndroidSDKLevel());
            extObj.put("android_version",SDKManager.getInstance().getAndroidVersion());
            extObj.put("device_id",SDKManager.getInstance().getDeviceId());
            extObj.put("device_name",SDKManager.getInstance().getDeviceName());
            extObj.put("imei", SDKManager.getInstance().getIMEI());
            extObj.put("ip_addr",IntenetUtil.getLocalIpAddress());
            extObj.put("os","Android");
            extObj.put("jh_channel",SDKManager.getInstance().getChannelId());
            extObj.put("sdk_version",SDKManager.getInstance().getSdkVersion());
            initObj.put("attributeReportParams", attObj);
            initObj.put("extra_data", extObj);
            initObj.put("game_version", game_version);
            initObj.put("jh_app_id", appkey);
            initObj.put("jh_channel", channel);
            initObj.put("sdk_version", sdkVersion);
            initObj.put("has_notch",isBangs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sends the payload once now; the page can ask for it again through quitRegistJSInitial.
        initJsInfo(initObj);
        webView.registerHandler("quitRegistJSInitial", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                initJsInfo(initObj);
            }
        });

        // Passes the user name and password from the page to SignUpPromptFragment.signUpInfo,
        // reports a registration when TT upload is on, and always replies "true", even when
        // parsing fails.
        webView.registerHandler("registScreenShotingFunction", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject obj = new JSONObject(data);
                    String userName = obj.optString("user_name");
                    String pwd = obj.optString("pwd");
                    SignUpPromptFragment.signUpInfo(userName, pwd);
                    //TT注册数据上报
                    if (ThirdSdkInfo.TTinfo.isTtUp()) {
                        UnionSDK.getInstance().getTTSDK().register("account", true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (function != null) {
                    function.onCallBack("true");
                }
            }
        });

        // Opens gameUrl with ACTION_VIEW; only a JSONException is caught, and the page gets no
        // reply.
        webView.registerHandler("gameOpenDownloads", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    JSONObject object = new JSONObject(data);
                    String url = object.getString("gameUrl");
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 登录验证成功（含自动登录）
        webView.registerHandler("registLoginVerifySuccessFunction", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    if(mAutoLoginWaitingDlg != null && mAutoLoginWaitingDlg.isShowing()) {
                        mAutoLoginWaitingDlg.dismiss();
                    }
                    JSONObject object = new JSONObject(data);
                    // The user ID is kept in the field and set as the TT unique ID before the
                    // login event is sent.
                    userId = object.getString("user_id");
                    //TT登录数据上报
                    if (ThirdSdkInfo.TTinfo.isTtUp()) {
                        UnionSDK.getInstance().getTTSDK().setUserUniqueID(userId);
                        UnionSDK.getInstance().getTTSDK().login("account",true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (function != null) {
                    function.onCallBack("true");
                }
            }
        });

        // Closes the pay frame before reporting, so it closes even when TT upload is off or
        // parsing fails.
        webView.registerHandler("registFunSuccessReportFunction", new BridgeHandler() {
            @Override
            public void handler(String message, CallBackFunction function) {
                WebMainActivity.this.closePayFrame();
                try {
                    if (ThirdSdkInfo.TTinfo.isTtUp()){
                        JSONObject object = new JSONObject(message);
                        String content_type = object.getString("product");
                        String content_name = content_type;
                        String content_id = object.getString("product_id");
                        int content_num = 1;
                        String payment_channel = "1";
                        String currency = "RMB";
                        boolean is_success = true;
                        // total_fee is read as an int; the product string serves as both content
                        // type and name, with a fixed count of 1, channel "1" and currency "RMB".
                        int currency_amount = object.getInt("total_fee");
                        UnionSDK.getInstance().getTTSDK().purchase(content_type,content_name,content_id,
                                content_num,payment_channel,currency,is_success,currency_amount);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (function != null) {
                    function.onCallBack("true");
                }
            }
        });

    }

    /**
     * Calls the page handler registJSInitial with the JSON text; the page's reply is only logged.
     */
    private void initJsInfo(JSONObject initObj) {
        webView.callHandler("registJSInitial", initObj.toString(), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Log.i(data);
            }
        });
    }

    //关闭支付页面
    private void closePayFrame() {
        WebMainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.callHandler("checkOrderState", "null", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.i(data);
                    }
                });
                webView.callHandler("closeOrderFrame", "null", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.i(data);
                    }
                });
            }
        });
    }

    protected void hideBottomUIMenu() {
        // API 12 to 18 gets hide-navigation and fullscreen, API 19 and later also gets stable
        // layout and immersive flags with a translucent navigation bar, and API 11 or lower gets
        // neither.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { 
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //for new api versions.
            View decorView = this.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * Passes 7 and an init callback that ignores its result, together with a TTSDK adapter that
     * forwards each call to TeaAgent or EventUtils.
     */
    private void initSdk() {
        UnionSDK.getInstance().init(this, 7, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject extra) {

            }
        }, new TTSDK() {
            @Override
            public void init(String appName, String channel, int aid, Activity activity) {
                TeaAgent.init(TeaConfigBuilder.create(activity)
                        .setAppName(appName)
                        .setChannel(channel)
                        .setAid(aid)
                        .createTeaConfig());
            }

            @Override
            public void onPause(Context ctx) {
                TeaAgent.onPause(ctx);
            }

            @Override
            public void onResume(Context ctx) {
                TeaAgent.onResume(ctx);
            }

            @Override
            public void setUserUniqueID(String uuid) {
                TeaAgent.setUserUniqueID(uuid);
            }

            @Override
            public void clearUserUniqueId() {
                // Clears the ID by passing null to TeaAgent.
                TeaAgent.setUserUniqueID(null);
            }

            @Override
            public void login(String loginType, boolean isSuccess) {
                EventUtils.setLogin(loginType, isSuccess);
            }

            @Override
            public void register(String registerType, boolean isSuccess) {
                EventUtils.setRegister(registerType, isSuccess);
            }

            @Override
            public void purchase(String content_type, String content_name, String content_id, int content_num, String payment_channel, String currency, boolean is_success,int currency_amount) {
                EventUtils.setPurchase(content_type,content_name,content_id,content_num,payment_channel,currency,is_success,currency_amount);
            }
        });
    }

    @Override
    public void onProgressChanged(int value) {
        // Dismisses once progress exceeds 60; a page reporting 61 closes the dialog, while one at
        // 60 keeps it.
        if (value > 60) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }

    @Override
    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    @Override
    public void payFinish() {
        // Runs the page function checkOrderState() through a javascript: URL.
        loadJs("checkOrderState()");
    }

    @Override
    public ValueCallback<Uri[]> getUploadMessageAboveL() {
        return uploadMessageAboveL;
    }

    @Override
    public void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessageAboveL) {
        this.uploadMessageAboveL = uploadMessageAboveL;
    }

    /**
     * Handles the multi-file chooser: it ignores other request codes, or returns if no callback is
     * waiting.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != WebViewBaseChromeClient.FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clipData = intent.getClipData();
                }
                if (clipData != null) {
                    // Multiple picks come as ClipData; three selected items give an array of three
                    // URIs.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When a data string is also present, it replaces the ClipData list with a
                // one-element array.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // A cancelled or empty pick delivers null; clearing the field afterwards lets the next
        // chooser start fresh.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // PayManager sees every result before the file chooser logic.
        PayManager.getInstance().onActivityResult(this, requestCode, resultCode, intent);
        if (requestCode == WebViewBaseChromeClient.FILE_CHOOSER_RESULT_CODE && (null != uploadMessage || null != uploadMessageAboveL)) {
            // Null on cancel or missing intent; used only by the single-file callback.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            // When both callbacks are set, the multi-file one takes precedence and the single-file
            // one is left untouched.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }

    }

    @Override
    public void handleMessage(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            String type = obj.optString("operationType");
            String userName = obj.optString("user_name");
            String pass = obj.optString("enc_pwd");
            UserInfo userInfo = new UserInfo();
            userInfo.setUserName(userName);
            userInfo.setPassword(pass);
            UserManager.getInstance().storeUserInfo(this, userInfo,null);

            if ("autoLogin".equals(type)) {
                if (savePhone(userName)) {
                    WebActivityContainer.invokeAction(this, 39, null, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 将 WebView 当前画面截图保存到相册
    private boolean savePhone(String userName) {
        boolean saved = false;
        String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
        Bitmap newb = webView.getDrawingCache();
        Canvas canvas = new Canvas(newb);
        webView.draw(canvas);
        File savePath = new File(path, userName + ".png");
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            String basePath = file.getCanonicalPath() + File.separator;
            // Comparing canonical paths turns away names that resolve outside the folder; for
            // example "../x" resolves above DCIM/Camera, so nothing is written and false is
            // returned.
            if (!savePath.getCanonicalPath().startsWith(basePath)) {
                return saved;
            }
            FileOutputStream out = new FileOutputStream(savePath);
            boolean isSave = newb.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            if (isSave) {
                // The media scan broadcast makes the new image visible in the gallery.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(savePath);
                intent.setData(uri);
                sendBroadcast(intent);
                saved = true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            UnionSDK.getInstance().invokeAction(this, 35, null, quitCallback);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Return code 27 finishes the activity and ends the whole process; any other code leaves the
     * app running.
     */
    private ICallback quitCallback = new ICallback() {
        @Override
        public void onFinished(int retCode, JSONObject extra) {
            if (retCode == 27) {
                WebMainActivity.this.finish();
                int pid=android.os.Process.myPid();
                if(pid!=0)
                    android.os.Process.killProcess(pid);
            }
        }
    };

    @Override
    public void loadJs(final String js) {
        if (webView != null) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + js);
                    }
                });

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Reapplies the immersive flags and cutout mode, using the helper's openFullScreenModelResume
     * instead of the openFullScreenModel call from onCreate.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideBottomUIMenu();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 获取LayoutParams
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
                new DisplayCutoutDemo(WebMainActivity.this).openFullScreenModelResume();
            }
        }
    };

    @Override
    public void invokePay(int channelId, String json) {

    }

    @Override
    public void onPayResult(int retCode) {
        loadJs("closeOrderFrame()");
    }

    @Override
    public void showPayQuitDialog() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideBottomUIMenu();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // 获取LayoutParams
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(lp);
                    new DisplayCutoutDemo(WebMainActivity.this).openFullScreenModelResume();
                }
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideBottomUIMenu();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 获取LayoutParams
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
            new DisplayCutoutDemo(WebMainActivity.this).openFullScreenModelResume();
        }
        isFront = true;
        // 页面的JS接口交回本Activity（SDK网页会换成它们自己的）
        javaInterface.setILogin(this);
        javaInterface.setWebPayInterface(this);
        // Waits one second off the UI thread; if the activity is still in front, the page is told
        // to check the order state and close the order frame, for example after returning from a
        // payment screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(1000);
                if (isFront) {
                    WebMainActivity.this.closePayFrame();
                }
            }
        }).start();
        UnionSDK.getInstance().onResume(this);
        // Takes the wake lock again, since onPause released it.
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
        UnionSDK.getInstance().onPause(this);
        wakeLock.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instance that set isOpen resets it, so a later launch can create a new
        // instance.
        if (wakeLock == null) { // 已有打开的实例，本实例在onCreate中就结束了
            return;
        }
        isOpen = false;
        wakeLock.release();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
