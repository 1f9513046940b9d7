/*
 * Drives the SDK's web pages under Robolectric. It opens each page through the UnionSDK action
 * numbers 65 to 69 and checks the URL it loads. It then checks back navigation and the page's quit
 * calls, and runs the file-chooser flow. The account test calls the JavaInterface methods the way
 * page script would, waiting for the toast that each server answer produces, so each step sees the
 * state the step before it left on the server. Finally it swaps the HTTP client for one that fails
 * or returns HTML, which reaches the error toasts.
 */
package com.brivovex.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.ui.webview.TestActivity;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.sdk.union.util.Cryptography;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WebPagesTest extends AppTestBase {

    /**
     * Fires an SDK action from the game activity and hands back the WebViewActivity that action
     * starts, so callers get the live page for an action number.
     */
    private WebViewActivity openPage(Activity from, int action, Bundle bundle) {
        UnionSDK.getInstance().invokeAction(from, action, bundle, null);
        return startNext(from, WebViewActivity.class);
    }

    /**
     * Relies on the page's WebView being the first child of the activity's content frame; a page
     * that adds another view first would make this cast or return the wrong view.
     */
    private static WebView pageView(Activity page) {
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Registers the account, then stores a UserInfo holding the MD5 of the password while the
     * plain password is passed alongside, so pages opened afterwards are built for this user.
     */
    private UserInfo loginAs(Activity game, String name, String password) throws Exception {
        register(name, password);
        UserInfo user = new UserInfo();
        user.setUserName(name);
        user.setPassword(Cryptography.md5(password));
        UserManager.getInstance().storeUserInfo(game, user, password);
        return user;
    }

    /** The page calls an account action; waits for the toast of its answer. */
    private void expectToast(String toast, Runnable pageCall) throws Exception {
        // Reset first so that a toast left by an earlier call cannot satisfy the wait; the
        // condition only ever looks at the latest toast.
        ShadowToast.reset();
        pageCall.run();
        // A final copy, so the anonymous Callable below can read it.
        final String expected = toast;
        waitFor(toast, new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void sdkPagesOpenWithTheirParameters() throws Exception {
        WebMainActivity game = launchGame();
        loginAs(game, "player10", "secret10");
        // The expected URLs carry uid=player10, which is why loginAs runs first; uuid is appended
        // only to the user centre and gift URLs, and bind phone takes user_name from the bundle
        // instead.
        String common = "?appid=10086&uid=player10";
        String uuid = "&uuid=" + DeviceInfo.getInstance(game).getDeviceUUID();
        Bundle bundle = new Bundle();
        bundle.putString("user_name", "player10");
        String[] expected = {
                COMMON_URL.USER_CENTER + common + uuid,
                COMMON_URL.BIND_PHONE + "&user_name=player10",
                COMMON_URL.URL_ACTIVITY + common,
                COMMON_URL.HOME_PAGE + common,
                COMMON_URL.GIFT + common + uuid,
        };
        // Action numbers map in order onto expected, e.g. action 67 is checked against
        // expected[2], the activity URL plus common.
        for (int action = 65; action <= 69; action++) {
            WebViewActivity page = openPage(game, action, bundle);
            assertEquals(expected[action - 65], lastUrl(pageView(page)));
            assertTrue(android(pageView(page)) != null);
        }

        // TestActivity loads the URL it is given in PARAM_URL as is, with no SDK parameters added.
        TestActivity test = start(TestActivity.class, new Intent().putExtra(TestActivity.PARAM_URL, "https://t.example/"));
        assertEquals("https://t.example/", lastUrl(pageView(test)));

        UnionSDK.getInstance().onShowFloatWidget(game);
        // The float widget is taken as the last child added to the game's content frame; clicking
        // it must start the user centre with the same URL as action 65.
        ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick();
        Intent userCenter = shadowOf(game).getNextStartedActivity();
        assertEquals(expected[0], userCenter.getStringExtra(WebViewActivity.PARAM_URL));
        UnionSDK.getInstance().onCloseFloatWidget();
    }

    @Test
    public void backAndThePageQuitCalls() throws Exception {
        WebMainActivity game = launchGame();
        WebViewActivity page = openPage(game, 67, null);
        WebView view = pageView(page);
        // Two history entries let the first back press go back inside the WebView instead of
        // closing the page.
        shadowOf(view).pushEntryToHistory(COMMON_URL.URL_ACTIVITY);
        shadowOf(view).pushEntryToHistory(COMMON_URL.URL_ACTIVITY + "news/1");
        page.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(page.isFinishing());
        android(view).back2LastPage();
        // Lets any work posted by the call run before the goBack count is read.
        idle();
        assertEquals("back2LastPage goes back only while there is history", 1, shadowOf(view).getGoBackInvocations());
        // After the single goBack there is no history left, so this press finishes the page.
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // Each quit call gets a fresh action 68 page and is invoked by reflection; the call name
        // doubles as the assertion message, so a failure names the call.
        String[] quitCalls = {"backPress", "onQuit", "back2Game"};
        for (String call : quitCalls) {
            page = openPage(game, 68, null);
            JavaInterface.class.getMethod(call).invoke(android(pageView(page)));
            assertTrue(call, page.isFinishing());
        }
    }

    @Test
    public void fileChooserResultAndCancelReachThePage() throws Exception {
        WebMainActivity game = launchGame();
        // The steps live in GameShellTest.chooseFile, so this page and the game shell share one
        // file-chooser check.
        WebViewActivity page = openPage(game, 69, null);
        GameShellTest.chooseFile(page, pageView(page));
    }

    @Test
    public void accountActionsGoThroughTheServer() throws Exception {
        WebMainActivity game = launchGame();
        loginAs(game, "player11", "secret11");
        // Action 65 opens the user centre; its JavaInterface is what the tests call, as page
        // script would.
        final JavaInterface page = android(pageView(openPage(game, 65, null)));
        final String tel = "13900000011";

        // Each step waits for its own toast before the next starts, so order matters: the code
        // must be sent to tel before bindTel, and smsCode(tel) is read only after sending.
        expectToast("手机号格式错误", new Runnable() {
            public void run() {
                page.sendSMSCode("139");
            }
        });
        expectToast("发送成功", new Runnable() {
            public void run() {
                page.sendSMSCode(tel);
            }
        });
        // Prefixing x makes the code differ from the kept one, which gives the wrong-code toast
        // without replacing the kept code.
        expectToast("验证码错误", new Runnable() {
            public void run() {
                page.bindTel(tel, "x" + server.smsCode(tel));
            }
        });
        expectToast("绑定成功", new Runnable() {
            public void run() {
                page.bindTel(tel, server.smsCode(tel));
            }
        });
        // The wrong old password is tried first, so the password is still secret11 when the real
        // change is made.
        expectToast("原密码错误", new Runnable() {
            public void run() {
                page.unionChangePassword("wrong11", "newpass11");
            }
        });
        expectToast("修改成功", new Runnable() {
            public void run() {
                page.unionChangePassword("secret11", "newpass11");
            }
        });
        // The local record now holds the MD5 of newpass11, read from the first row PersonService
        // returns.
        assertEquals(Cryptography.md5("newpass11"), new PersonService(game).checkUserInfo("user", null, null).get(0).get("pass"));

        // The toast and the stored password are checked right away, with no wait, so this call
        // must finish without a server round trip.
        page.changePassword("newpass12");
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass12", UserManager.getInstance().getUserInfo().getPassword());

        // From here on every request throws an IOException, which leads to the network-error
        // toast.
        OkHttpUtils.initClient(answering(null));
        expectToast("网络出错了啊..", new Runnable() {
            public void run() {
                page.bindTel(tel, "123456");
            }
        });
        // A 200 answer whose body is not JSON leads to a different toast than the network failure
        // above.
        OkHttpUtils.initClient(answering("<html>busy</html>"));
        expectToast("粗错鸟~", new Runnable() {
            public void run() {
                page.unionChangePassword("newpass12", "newpass13");
            }
        });
    }

    /** A client whose every request fails (body null) or gets the given unreadable page. */
    private static OkHttpClient answering(final String body) {
        // The interceptor never calls chain.proceed, so no request leaves the process, and the 200
        // answer means any failure comes from reading its body.
        return new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                if (body == null) {
                    throw new IOException("offline");
                }
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.get("text/html"), body)).build();
            }
        }).build();
    }
}
