/*
 * Drives the H5 game shell under Robolectric by launching WebMainActivity and acting as its page
 * would: it injects bridge messages into the BridgeWebView or calls JavaInterface methods
 * directly. Results are read back from activity shadows, the local server's recorded requests,
 * TeaAgent, EventUtils and the page-bound messages and javascript: URLs the shell produces. Most
 * tests follow the same order: launchGame, then gameView, then (for bridge tests) pageFinished,
 * then the calls under test. Static fields such as WebMainActivity.isFirstOpen and
 * mAutoLoginWaitingDlg are set or used directly, so a test sets what it depends on before
 * launching.
 */
package com.brivovex.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.jsbrdige.BridgeWebView;
import com.brivovex.sdk.union.ui.SplashScreenActivity;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewBaseChromeClient;
import com.brivovex.sdk.union.util.Cryptography;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.lib.EventUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test relies on the AppTestBase helpers (launchGame, startNext, gameView, messageToPage,
 * pageSends, waitFor, server), so their setup is the precondition for all assertions here.
 */
public class GameShellTest extends AppTestBase {

    @Test
    public void launchShowsSplashLoadsGameUrlAndSendsInitData() throws Exception {
        // Forced to true before launch so the first-open path is taken; the splash screen is
        // expected as the next started activity only on that path.
        ReflectionHelpers.setStaticField(WebMainActivity.class, "isFirstOpen", true);
        WebMainActivity game = launchGame();
        SplashScreenActivity splash = startNext(game, SplashScreenActivity.class);
        // Advancing the main looper by three seconds lets the splash screen's timed close run;
        // without it the splash would not yet be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());

        // By the time the splash is gone, the shell has fetched the game client URL from the
        // server and configured and resumed TeaAgent with the expected app name and aid.
        assertTrue(server.requests().contains("/oauth/game-client-url"));
        assertEquals("h5game", TeaAgent.getConfig().getAppName());
        assertEquals(164321, TeaAgent.getConfig().getAid());
        assertTrue(TeaAgent.isResumed());

        BridgeWebView view = gameView(game);
        // pageFinished simulates the page load completing, which makes the shell send its opening
        // messages; checkOrderState and closeOrderFrame are expected before registJSInitial.
        pageFinished(view);
        messageToPage(view, "checkOrderState");
        messageToPage(view, "closeOrderFrame");
        // The registJSInitial data field is itself a JSON string, hence the second parse to reach
        // jh_app_id, jh_channel and game_version.
        JSONObject init = new JSONObject(messageToPage(view, "registJSInitial").getString("data"));
        assertEquals("10086", init.getString("jh_app_id"));
        assertEquals("1", init.getString("jh_channel"));
        assertEquals("1.0.0", init.getString("game_version"));
        assertEquals("android", init.getJSONObject("attributeReportParams").getString("os"));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, com.brivovex.sdk.union.common.SdkInfo.getInstance().getOrientation());

        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        // onPause and onResume are called directly rather than through a controller: pausing must
        // stop TeaAgent and release the latest wake lock, and resuming must hold it again.
        game.onPause();
        assertFalse(TeaAgent.isResumed());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        game.onResume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Launched again while open: each new instance finishes, and closing it leaves the game open
        for (int i = 0; i < 2; i++) {
            // Only create() is run, so the duplicate must finish itself during onCreate; destroy()
            // then runs its teardown, and the second pass shows a later duplicate behaves the same
            // way.
            ActivityController<WebMainActivity> again = Robolectric.buildActivity(WebMainActivity.class).create();
            assertTrue(again.get().isFinishing());
            again.destroy();
        }
    }

    @Test
    public void networkFailureShowsToast() throws Exception {
        // Every request made through OkHttpUtils now fails with an IOException, so the shell's
        // first server call on launch fails.
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                throw new IOException("offline");
            }
        }).build());
        start(WebMainActivity.class, null);
        // The failure is reported asynchronously, so waitFor polls until the latest toast carries
        // the expected network-error text.
        waitFor("toast", new Callable<Boolean>() {
            public Boolean call() {
                return "网络异常，请检查网络".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void backKeyAsksToQuit_continueKeepsGame_quitEndsIt() throws Exception {
        WebMainActivity game = launchGame();
        // The back key is delivered through onKeyDown; instead of finishing the game it opens a
        // WebActivityContainer holding the quit dialog.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        WebActivityContainer dialog = startNext(game, WebActivityContainer.class);
        // Continue closes only the dialog, leaving the game running; the second round below uses
        // the quit button, which finishes the game itself.
        click(dialog.findViewById(id("jh_quit_btn_continue")));
        assertTrue(dialog.isFinishing());
        assertFalse(game.isFinishing());

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = startNext(game, WebActivityContainer.class);
        click(dialog.findViewById(id("jh_quit_btn_quit")));
        assertTrue(game.isFinishing());
    }

    @Test
    public void bridgeHandlersAnswerThePage() throws Exception {
        WebMainActivity game = launchGame();
        BridgeWebView view = gameView(game);
        pageFinished(view);
        // Keeps the callbackId of the shell's registJSInitial message so the page's reply to it
        // can be sent back at the end of the test.
        String initCallback = messageToPage(view, "registJSInitial").getString("callbackId");

        // A page message carries handlerName, callbackId and a data string holding JSON; the shell
        // answers with responseId equal to callbackId and, here, responseData "true".
        pageSends(view, json("handlerName", "registScreenShotingFunction", "callbackId", "cb_1",
                "data", json("user_name", "player01", "pwd", "secret1").toString()));
        assertEquals("cb_1", lastMessageToPage(view).getString("responseId"));
        assertEquals("true", lastMessageToPage(view).getString("responseData"));
        // Each handler also records an analytics event; lastEvent returns the newest entry,
        // formatted as kind, method and success joined by colons.
        assertEquals("register:account:true", lastEvent());

        // The shared auto-login dialog is shown first so the test can prove that a login verify
        // success dismisses it and sets the TeaAgent user id.
        WebMainActivity.mAutoLoginWaitingDlg.show();
        pageSends(view, json("handlerName", "registLoginVerifySuccessFunction", "callbackId", "cb_2",
                "data", json("user_id", "10001").toString()));
        assertFalse(WebMainActivity.mAutoLoginWaitingDlg.isShowing());
        assertEquals("10001", TeaAgent.getUserUniqueID());
        assertEquals("login:account:true", lastEvent());

        // Messages are counted before the purchase report so only those it caused are inspected:
        // the shell sends checkOrderState and closeOrderFrame again, then answers cb_3.
        int before = messagesToPage(view).size();
        pageSends(view, json("handlerName", "registFunSuccessReportFunction", "callbackId", "cb_3",
                "data", json("product", "元宝", "product_id", "p1", "total_fee", 600).toString()));
        List<JSONObject> after = messagesToPage(view).subList(before, messagesToPage(view).size());
        assertEquals("checkOrderState", after.get(0).getString("handlerName"));
        assertEquals("closeOrderFrame", after.get(1).getString("handlerName"));
        assertEquals("cb_3", after.get(2).getString("responseId"));
        // The purchase event carries the product name and total_fee as sent, e.g. product 元宝 with
        // total_fee 600 gives purchase:元宝:600:true.
        assertEquals("purchase:元宝:600:true", lastEvent());

        // gameOpenDownloads has no callbackId and sends no answer; its only effect is an
        // ACTION_VIEW intent for gameUrl.
        pageSends(view, json("handlerName", "gameOpenDownloads", "data", json("gameUrl", "https://dl.example/g.apk").toString()));
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://dl.example/g.apk", open.getDataString());

        int sent = messagesToPage(view).size();
        // quitRegistJSInitial makes the shell send registJSInitial again, and exactly one new
        // message must appear.
        pageSends(view, json("handlerName", "quitRegistJSInitial", "data", ""));
        assertEquals("registJSInitial", lastMessageToPage(view).getString("handlerName"));
        assertEquals(sent + 1, messagesToPage(view).size());

        // A reply carrying the saved callbackId reaches the shell's registJSInitial callback,
        // which logs responseData under the UnionSDK tag.
        pageSends(view, json("responseId", initCallback, "responseData", "inited"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnionSDK");
        assertEquals("inited", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void pageAccountCallsAnswerThroughLoadJs() throws Exception {
        WebMainActivity game = launchGame();
        BridgeWebView view = gameView(game);
        // android(view) returns the JavaInterface the page calls; its methods answer by loading
        // javascript: URLs, and jsArg reads the JSON argument of the named function from them.
        JavaInterface page = android(view);
        assertEquals("10086", page.getAppID());
        assertEquals("4f2b9c1d7e8a", page.getJHSign());

        // quickReg sends the app id at top level and the channel nested in extra_data.
        page.quickReg("");
        JSONObject quick = jsArg(view, "quickReg");
        assertEquals("10086", quick.getString("jh_app_id"));
        assertEquals("1", quick.getJSONObject("extra_data").getString("jh_channel"));

        // Passwords leave the shell as the MD5 of the plain text, so both registration and
        // password change are checked against Cryptography.md5 of the input.
        page.confirmReg(json("type", "missionStart", "name", "player01", "password", "secret1").toString());
        JSONObject reg = jsArg(view, "confirmReg");
        assertEquals("player01", reg.getString("user_name"));
        assertEquals(Cryptography.md5("secret1"), reg.getString("password"));

        page.sendVerifyCode("13800000000");
        assertEquals("13800000000", jsArg(view, "sendVerifyCode").getString("tel_num"));
        // With type missionStart the call posts the code and hashed new password; with
        // missionSuccess it only shows the success toast.
        page.confirmVerifyPwd(json("type", "missionStart", "tel", "13800000000", "password", "newpass1", "verifyCode", "123456").toString());
        JSONObject verify = jsArg(view, "confirmVerifyPassword");
        assertEquals("123456", verify.getString("code"));
        assertEquals(Cryptography.md5("newpass1"), verify.getString("password"));
        page.confirmVerifyPwd(json("type", "missionSuccess", "tel", "13800000000").toString());
        assertEquals("修改密码成功，请使用新密码登录", ShadowToast.getTextOfLatestToast());

        // A login success stores the user in UserManager; initWithParams then sends historyAccount
        // mapping each user name to its enc_pwd, e.g. player01 to e1.
        page.loginSuccessMessage(json("operationType", "login", "user_name", "player01", "enc_pwd", "e1").toString());
        assertEquals("player01", UserManager.getInstance().getUserInfo().getUserName());
        assertEquals("player01", page.getUserInfo());
        page.initWithParams("");
        assertEquals("e1", jsArg(view, "initWithParams").getJSONObject("historyAccount").getString("player01"));
    }

    @Test
    public void autoLoginSavesScreenshotAndShowsSignUpPrompt() throws Exception {
        WebMainActivity game = launchGame();
        JavaInterface page = android(gameView(game));
        // confirmReg with missionStart keeps the name and plain password. The autoLogin success
        // that follows reports a registration event, writes a screenshot to DCIM/Camera named
        // after the user, and starts the sign-up prompt that shows those same credentials.
        page.confirmReg(json("type", "missionStart", "name", "player02", "password", "secret2").toString());
        page.loginSuccessMessage(json("operationType", "autoLogin", "user_name", "player02", "enc_pwd", "e2", "user_id", "10002").toString());
        assertEquals("register:account:true", lastEvent());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/player02.png").isFile());

        WebActivityContainer prompt = startNext(game, WebActivityContainer.class);
        // Idling lets the prompt's fragment fill its text views before they are read.
        idle();
        assertEquals("账号：player02", text(prompt, "yw_sign_up_tv_name"));
        assertEquals("密码：secret2", text(prompt, "yw_sign_up_tv_pass"));
    }

    @Test
    public void pageOpensUrlsReportsToTTAndSignsOrders() throws Exception {
        WebMainActivity game = launchGame();
        BridgeWebView view = gameView(game);
        JavaInterface page = android(view);

        // payFinish and onPayResult answer by loading the page functions checkOrderState and
        // closeOrderFrame respectively.
        page.payFinish();
        assertEquals("javascript:checkOrderState()", lastUrl(view));
        page.onPayResult(1);
        assertEquals("javascript:closeOrderFrame()", lastUrl(view));
        page.successMessage("欢迎回来");
        assertEquals("欢迎回来", ShadowToast.getTextOfLatestToast());

        // openUrl and startOpenUrl, which reads the shareUrl field, hand the URL to an external
        // activity; openWebUrl instead opens WebViewActivity with the URL in PARAM_URL.
        page.openUrl("https://a.example/");
        assertEquals("https://a.example/", shadowOf(game).getNextStartedActivity().getDataString());
        page.startOpenUrl(json("shareUrl", "https://b.example/").toString());
        assertEquals("https://b.example/", shadowOf(game).getNextStartedActivity().getDataString());
        page.openWebUrl("https://c.example/");
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://c.example/", web.getStringExtra(WebViewActivity.PARAM_URL));

        page.loginSuccessEventReport("10003");
        assertEquals("10003", TeaAgent.getUserUniqueID());
        // funFinishEventReport takes productName and zfAmount for the event, so 3000 appears as
        // the amount.
        page.funFinishEventReport(json("productName", "月卡", "productId", "m1", "productCount", 1, "type", "2", "zfAmount", 3000).toString());
        assertEquals("purchase:月卡:3000:true", lastEvent());

        // submitFunWithParams rewraps the order. role_name is URL-encoded into app_role_name, and
        // sign is the MD5 of order_data, extra_data, jh_app_id, jh_sign and time joined as a query
        // string in that order. The assertion therefore recomputes the sign from the fields
        // actually sent.
        page.submitFunWithParams(json("type", 2, "token", "tok", "order",
                json("cp_trade_no", "cp1", "server_id", "s1", "role_id", "r1", "role_name", "勇者", "total_fee", "600",
                        "rate", "10", "product_desc", "60元宝", "product_name", "元宝", "product_id", "p1", "notify_url", "https://cp.example/n")).toString());
        JSONObject order = jsArg(view, "submitFunWithParams");
        assertEquals("2", order.getString("type"));
        assertEquals("%E5%8B%87%E8%80%85", order.getJSONObject("order_data").getString("app_role_name"));
        assertEquals(Cryptography.md5("order_data=" + order.getJSONObject("order_data") + "&extra_data=" + order.getJSONObject("extra_data")
                + "&jh_app_id=10086&jh_sign=4f2b9c1d7e8a&time=" + order.getString("time")), order.getString("sign"));
    }

    @Test
    public void fileChooserResultAndCancelReachThePage() throws Exception {
        WebMainActivity game = launchGame();
        chooseFile(game, gameView(game));
    }

    /** The page asks for a file: the chooser opens; a picked file, then a cancel, reach its callback. */
    static void chooseFile(Activity activity, android.webkit.WebView view) {
        // The chrome client is taken from the view's shadow so onShowFileChooser can be called as
        // WebView would, with null file chooser params.
        WebViewBaseChromeClient chrome = (WebViewBaseChromeClient) shadowOf(view).getWebChromeClient();
        // Collects every value passed to the page callback, in order, so the picked result and the
        // cancel can be checked by index.
        final List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> pageCallback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                got.add(value);
            }
        };
        chrome.onShowFileChooser(view, pageCallback, null);
        // The chooser is started for result; receiveResult routes the result back through the
        // activity so the chrome client's stored callback fires.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals(Uri.parse("content://media/7"), got.get(0)[0]);

        // A second request reuses the same page callback; RESULT_CANCELED with no data must
        // deliver null rather than an empty array.
        chrome.onShowFileChooser(view, pageCallback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));
    }

    /**
     * Throws IndexOutOfBoundsException when no event has been recorded yet.
     */
    private static String lastEvent() {
        List<String> events = EventUtils.getEvents();
        return events.get(events.size() - 1);
    }

    /**
     * Looks a view up by resource name through id(); a view that is not a TextView fails the cast.
     */
    private String text(Activity activity, String name) {
        return ((android.widget.TextView) activity.findViewById(id(name))).getText().toString();
    }
}
