/*
 * Exercises the SDK's dialog screens. Each is opened through UnionSDK.invokeAction with an action
 * number and shown in a WebActivityContainer: login 33, sign-up 34, quit 35, bind-phone prompt 38,
 * sign-up prompt 39, bulletin 40 and start switch 41. Answers arrive through callback into codes
 * and answers. The screen a dialog leads to is read by nextAction from the TYPE extra of the next
 * started container. What a test sets up before opening a screen decides which screen follows a
 * login: stored accounts, accounts on the test server and the bind-phone flag.
 */
package com.brivovex.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserAction;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.BindPhoneFragment;
import com.brivovex.sdk.union.ui.SignUpPromptFragment;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewBase;
import com.brivovex.sdk.union.util.Cryptography;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SdkScreensTest extends AppTestBase {
    private final List<Integer> codes = new ArrayList<>();
    private final List<JSONObject> answers = new ArrayList<>();
    private final ICallback callback = new ICallback() {
        public void onFinished(int retCode, JSONObject data) {
            codes.add(retCode);
            answers.add(data);
        }
    };

    /**
     * Idling lets the fragment inside the container lay out before the test looks up its views.
     */
    private WebActivityContainer open(Activity game, int action, Bundle params) {
        UnionSDK.getInstance().invokeAction(game, action, params, callback);
        WebActivityContainer dialog = startNext(game, WebActivityContainer.class);
        idle();
        return dialog;
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so a later call sees the one
     * after; it returns 0 when TYPE is missing.
     */
    private static int nextAction(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(WebActivityContainer.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("TYPE", 0);
    }

    /**
     * count is cumulative over the whole test, so a second answer needs waitForCode(2).
     */
    private void waitForCode(final int count) throws Exception {
        waitFor("callback", new Callable<Boolean>() {
            public Boolean call() {
                return codes.size() >= count;
            }
        });
    }

    @Test
    public void loginDialogLoadsPageAndHandlesItsLoginMessage() throws Exception {
        WebMainActivity game = launchGame();
        UserInfo saved = new UserInfo();
        saved.setUserName("player03");
        saved.setPassword("e3");
        // The locally stored account becomes the historyAccount entry mapping player03 to e3, and
        // saveBindPhone(0) clears the bound-phone flag that readBindPhone returns.
        UserManager.getInstance().storeUserInfo(game, saved, null);
        register("player03", "secret3");
        BindPhoneFragment.saveBindPhone(0);

        WebActivityContainer dialog = open(game, 33, null);
        WebViewBase page = (WebViewBase) dialog.findViewById(id("yw_login_webview"));
        assertEquals(COMMON_URL.LOGIN_WEB, lastUrl(page));
        // The login page is loaded by POST; the body is URL-decoded before checking, and
        // historyAccount follows jh_app_id and jh_channel.
        String body = URLDecoder.decode(recorded(page).postedData, "UTF-8");
        assertTrue(body, body.startsWith("extra_data={"));
        assertTrue(body, body.contains("&jh_app_id=10086&jh_channel=1&historyAccount={\"player03\":\"e3\"}"));

        android(page).quickReg("");
        assertTrue(lastUrl(page).startsWith("javascript:quickReg('"));

        // A login success answers code 0 with user_name and session_id as authorize_code, closes
        // the dialog and shows a popup notice with the name.
        android(page).loginSuccessMessage(json("operationType", "login", "user_name", "player03",
                "enc_pwd", "e3", "session_id", "s3").toString());
        assertEquals(0, (int) codes.get(0));
        assertEquals("player03", answers.get(0).getString("user_name"));
        assertEquals("s3", answers.get(0).getString("authorize_code"));
        assertTrue(dialog.isFinishing());
        PopupWindow notice = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("player03，登录成功", ((TextView) notice.getContentView()).getText().toString());

        // The follow-up screen starts after the dialog begins finishing, so the test waits for it;
        // an account with no bound phone gets the bind prompt.
        waitForStart(dialog);
        assertEquals("not bound: bind prompt", 38, nextAction(dialog));
    }

    @Test
    public void boundPhoneLeadsToBulletin_andBackCancelsLogin() throws Exception {
        WebMainActivity game = launchGame();
        register("player05", "secret5");
        // The phone is bound through the SMS code request followed by bindTel with the code the
        // test server issued, and the second answer must be 32.
        UserAction.getInstance().requestSMSCode("13900000005", "bind", callback);
        waitForCode(1);
        UserAction.getInstance().bindTel("player05", "13900000005", server.smsCode("13900000005"), callback);
        waitForCode(2);
        assertEquals(32, (int) codes.get(1));
        // The local flag is reset to 0 after binding, so the 1 read after login must have been set
        // by the login itself.
        BindPhoneFragment.saveBindPhone(0);

        WebActivityContainer dialog = open(game, 33, null);
        WebViewBase page = (WebViewBase) dialog.findViewById(id("yw_login_webview"));
        android(page).loginSuccessMessage(json("operationType", "login", "user_name", "player05", "enc_pwd", "e5").toString());
        waitForStart(dialog);
        assertEquals("bound: bulletin", 40, nextAction(dialog));
        assertEquals(1, BindPhoneFragment.readBindPhone());

        // After the earlier activities are closed, a new login dialog is cancelled with back,
        // which answers 2 and shows the cancel toast.
        closeActivities();
        dialog = open(game, 33, null);
        dialog.onBackPressed();
        assertEquals(2, (int) codes.get(codes.size() - 1));
        assertEquals("登录取消", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void signUpValidatesRegistersLogsInAndShowsPrompt() throws Exception {
        WebMainActivity game = launchGame();
        Bundle params = new Bundle();
        params.putString("user_name", "player04");
        params.putString("password", "secret4");
        WebActivityContainer dialog = open(game, 34, params);
        EditText name = (EditText) dialog.findViewById(id("jh_sign_up_edit_text_user_name"));
        EditText password = (EditText) dialog.findViewById(id("jh_sign_up_edit_text_password"));
        CheckBox protocol = (CheckBox) dialog.findViewById(id("jh_sign_up_checkbox_game_protocol"));
        View ok = dialog.findViewById(id("jh_sign_up_btn_ok"));
        assertEquals("player04", name.getText().toString());
        assertEquals("secret4", password.getText().toString());

        // Each row sets both fields so only one rule fails. The rows check, in order: empty name,
        // blank password, short name, short password, a name with a hyphen and a password with a
        // space, each against its expected toast.
        String[][] bad = {
                {"", "secret4", "用户名是空滴~"},
                {"player04", " ", "密码还木有填~"},
                {"play", "secret4", "账号长度 必须 6~16位"},
                {"player04", "abc", "密码长度 必须6~20位"},
                {"player-04", "secret4", "用户名包含特殊字符~"},
                {"player04", "secret 4", "密码包含非法字符~"},
        };
        for (String[] input : bad) {
            name.setText(input[0]);
            password.setText(input[1]);
            click(ok);
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
        }
        name.setText("player04");
        password.setText("secret4");
        protocol.setChecked(false);
        // The request count is taken before the click to show that an unchecked protocol box
        // blocks sending anything.
        int requests = server.requests().size();
        click(ok);
        assertEquals("同意服务协议后才可以注册账号哦", ShadowToast.getTextOfLatestToast());
        assertEquals("nothing sent", requests, server.requests().size());

        // A valid sign-up answers 0 and makes the user current. It stores the MD5 of the password
        // under pass in the local database, writes a screenshot and moves on to the sign-up
        // prompt.
        protocol.setChecked(true);
        click(ok);
        waitForCode(1);
        assertEquals(0, (int) codes.get(0));
        assertEquals("player04", UserManager.getInstance().getUserInfo().getUserName());
        Map<String, Object> stored = new PersonService(game).checkUserInfo("user", null, null).get(0);
        assertEquals(Cryptography.md5("secret4"), stored.get("pass"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/player04.png").isFile());
        assertTrue(dialog.isFinishing());
        assertEquals("sign-up prompt", 39, nextAction(dialog));

        // Registering the same name again answers 1 with the duplicate-name toast.
        closeActivities();
        dialog = open(game, 34, params);
        click(dialog.findViewById(id("jh_sign_up_btn_ok")));
        waitForCode(2);
        assertEquals(1, (int) codes.get(1));
        assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpPromptCountsDownThenShowsBulletin() throws Exception {
        WebMainActivity game = launchGame();
        // signUpInfo sets the credentials the prompt shows; its button counts down from 5, so
        // after 4 seconds the dialog is still open and after 5 it closes and starts the bulletin.
        SignUpPromptFragment.signUpInfo("player06", "secret6");
        WebActivityContainer dialog = open(game, 39, null);
        assertEquals("账号：player06", ((TextView) dialog.findViewById(id("yw_sign_up_tv_name"))).getText().toString());
        assertEquals("密码：secret6", ((TextView) dialog.findViewById(id("yw_sign_up_tv_pass"))).getText().toString());
        assertEquals("进入游戏 (5)", ((TextView) dialog.findViewById(id("jh_sign_up_btn_ok"))).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dialog.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isFinishing());
        assertEquals(40, nextAction(dialog));
    }

    @Test
    public void backOnQuitScreenAfterSignUpAloneClosesIt() throws Exception {
        WebMainActivity game = launchGame();
        // With no login dialog recorded, backing out of sign-up and then out of the quit screen
        // only closes each one and sends no answer.
        ReflectionHelpers.setStaticField(WebActivityContainer.class, "loginFragment", null); // no login dialog yet
        WebActivityContainer signUp = open(game, 34, null);
        click(signUp.findViewById(id("jh_sign_up_btn_back")));
        assertTrue(signUp.isFinishing());

        WebActivityContainer quit = open(game, 35, null);
        quit.onBackPressed();
        assertTrue(quit.isFinishing());
        assertTrue("nothing answered: no login to cancel", codes.isEmpty());
    }

    @Test
    public void bindPhonePromptBulletinAndStartSwitch() throws Exception {
        WebMainActivity game = launchGame();
        UserInfo user = new UserInfo();
        user.setUserName("player07");
        user.setAccessToken("token7");
        // The stored user's name appears in the bind-phone URL and the bulletin URL, and the token
        // lets the start-switch test show it being cleared.
        UserManager.getInstance().storeUserInfo(game, user, null);

        WebActivityContainer dialog = open(game, 38, null);
        click(dialog.findViewById(id("jh_bind_phone_btn_bind")));
        Intent bind = shadowOf(dialog).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(COMMON_URL.BIND_PHONE + "&user_name=player07", bind.getStringExtra(WebViewActivity.PARAM_URL));
        assertTrue(dialog.isFinishing());

        dialog = open(game, 40, null);
        WebViewBase bulletin = (WebViewBase) dialog.findViewById(id("yw_bulletin_webview"));
        assertEquals(COMMON_URL.URL_ACTIVITY + "?appid=10086&uid=player07", lastUrl(bulletin));
        click(dialog.findViewById(id("jh_bulletin_btn_close")));
        assertTrue(dialog.isFinishing());

        dialog = open(game, 41, null);
        click(dialog.findViewById(id("jh_start_switch_btn_continue")));
        assertTrue(dialog.isFinishing());
        assertEquals(false, ReflectionHelpers.getStaticField(WebActivityContainer.class, "isStartSwitch"));

        // The float widget is added as the last child of the game's content frame. Choosing switch
        // removes it, sets isStartSwitch and clears the current user's access token, whereas
        // continue leaves isStartSwitch false.
        UnionSDK.getInstance().onShowFloatWidget(game);
        View floatButton = ((android.view.ViewGroup) game.findViewById(android.R.id.content))
                .getChildAt(((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildCount() - 1);
        assertEquals("用户中心", ((TextView) floatButton).getText().toString());
        dialog = open(game, 41, null);
        click(dialog.findViewById(id("jh_start_switch_btn_switch")));
        assertTrue(dialog.isFinishing());
        assertNull(floatButton.getParent());
        assertEquals(true, ReflectionHelpers.getStaticField(WebActivityContainer.class, "isStartSwitch"));
        assertNull(ReflectionHelpers.getField(UserManager.getInstance().getUserInfo(), "accessToken"));
    }
}
