package com.brivovex.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivovex.sdk.union.account.UserAction;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.jsbrdige.BridgeWebView;
import com.brivovex.sdk.union.jsbrdige.Message;
import com.brivovex.sdk.union.util.Cryptography;
import com.brivovex.sdk.union.ui.WebActivityContainer;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.brivovex.stub.StandInServer;
import com.zhy.http.okhttp.OkHttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs the app under Robolectric against the stand-in server, and plays the pages' side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {
    /**
     * Static, so the server started by the first run is reused by every later run in this JVM.
     */
    protected static StandInServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = StandInServer.start();
        }
        // Reinstalled before each run so the app's requests go to the server even if an earlier
        // run changed the client.
        OkHttpUtils.initClient(server.client());
        // Static flags keep their values from one run to the next, so isPay here, and
        // isLoginUIShowed after each run, are reset by reflection to keep one run from affecting
        // another.
        ReflectionHelpers.setStaticField(WebViewActivity.class, "isPay", false);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> c : controllers) {
            // Activities that already finished themselves are skipped; the rest go through pause,
            // stop and destroy in lifecycle order.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        ReflectionHelpers.setStaticField(WebActivityContainer.class, "isLoginUIShowed", false);
    }

    /** Keeps every URL a web view was given, and the body of a POST. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every URL passed to loadUrl, in order, including the javascript: calls the bridge makes.
         */
        final List<String> loaded = new ArrayList<>();
        String postedData;

        @Implementation
        protected void loadUrl(String url) {
            // super keeps ShadowWebView's last-loaded URL current, which lastUrl and
            // getLastLoadedUrl read.
            super.loadUrl(url);
            loaded.add(url);
        }

        /** Robolectric's WebView has no size of its own; a real one takes the size its parent gives. */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The @Direct method in ViewSize runs View's own unshadowed code, so normal measuring
            // applies.
            reflector(ViewSize.class, realView).onMeasure(widthSpec, heightSpec);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewSize.class, realView).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Uses super.loadUrl, so a POST updates the last-loaded URL but is not added to
            // loaded; the body is decoded with the platform default charset.
            super.loadUrl(url);
            postedData = new String(data);
        }
    }

    @ForType(android.view.View.class)
    interface ViewSize {
        @Direct
        void onMeasure(int widthSpec, int heightSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    protected static RecordingWebView recorded(WebView view) {
        // The cast works because @Config installs RecordingWebView as WebView's shadow.
        return (RecordingWebView) Shadow.extract(view);
    }

    /** Every message that Java handed to the page, in order. */
    protected static List<JSONObject> messagesToPage(WebView view) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        String prefix = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";
        for (String url : recorded(view).loaded) {
            if (url.startsWith(prefix)) {
                // The text between the prefix and the final two characters is a JS string literal.
                // Wrapping it in [ ] lets JSONArray parse it, and the resulting string is parsed
                // again as the message: "{\"handlerName\":\"a\"}" gives {"handlerName":"a"}.
                messages.add(new JSONObject((String) new JSONArray("[" + url.substring(prefix.length(), url.length() - 2) + "]").get(0)));
            }
        }
        return messages;
    }

    /** The last message that Java sent the page for the given handler. */
    protected static JSONObject messageToPage(WebView view, String handlerName) throws Exception {
        JSONObject found = null;
        for (JSONObject m : messagesToPage(view)) {
            // Keeps overwriting, so the last matching message wins.
            found = handlerName.equals(m.optString("handlerName")) ? m : found;
        }
        assertNotNull(handlerName + " not sent", found);
        return found;
    }

    protected static JSONObject lastMessageToPage(WebView view) throws Exception {
        List<JSONObject> messages = messagesToPage(view);
        // With no messages this calls get(-1) and throws IndexOutOfBoundsException.
        return messages.get(messages.size() - 1);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start and resume and makes the activity visible; the controller is
        // kept for closeActivities and comeBackTo.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** The user comes back to an activity (e.g. from the page it started). */
    protected void comeBackTo(Activity activity) {
        for (ActivityController<?> c : controllers) {
            if (c.get() == activity) {
                // Pausing then resuming replays onResume; only activities opened through start are
                // found here.
                c.pause().resume();
            }
        }
    }

    /** Starts the activity that `from` asked for, checking its class. */
    protected <T extends Activity> T startNext(Activity from, Class<T> cls) {
        // Takes and removes the next intent that from started; the same intent is reused so its
        // extras reach the new activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " was not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    protected WebMainActivity launchGame() throws Exception {
        final WebMainActivity game = start(WebMainActivity.class, null);
        // Both conditions must hold: the last URL is the game page on the server, and the startup
        // messages include closeOrderFrame.
        waitFor("game URL loaded, pay frame closed a second after resume", new Callable<Boolean>() {
            public Boolean call() {
                String url = shadowOf(gameView(game)).getLastLoadedUrl();
                boolean payFrameClosed = false;
                for (Message m : gameView(game).getStartupMessage()) {
                    payFrameClosed |= "closeOrderFrame".equals(m.getHandlerName());
                }
                return payFrameClosed && url != null && url.startsWith(server.baseUrl() + "/game/index.html");
            }
        });
        return game;
    }

    protected static BridgeWebView gameView(Activity game) {
        // Looks up yw_webview in the activity's package and casts it, so the layout must use a
        // BridgeWebView under that id.
        return (BridgeWebView) game.findViewById(game.getResources().getIdentifier("yw_webview", "id", game.getPackageName()));
    }

    protected static JavaInterface android(WebView view) {
        // Null when no object was registered under that name.
        return (JavaInterface) shadowOf(view).getJavascriptInterface(JavaInterface.INTERFACE_NAME);
    }

    protected static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The page finishes loading: the client injects the bridge and sends what was queued. */
    protected static void pageFinished(WebView view) {
        // Robolectric does not load pages, so the client's onPageFinished is called by hand with
        // the last URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, lastUrl(view));
    }

    /** The page queues messages, signals with yy://, and returns its queue when Java fetches it. */
    @SuppressWarnings("deprecation")
    protected static void pageSends(WebView view, JSONObject... messages) throws Exception {
        JSONArray queue = new JSONArray();
        for (JSONObject m : messages) {
            queue.put(m);
        }
        // First step: the signal URL must make Java ask for the queue through _fetchQueue, which
        // the assertion checks.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "yy://__QUEUE_MESSAGE__/");
        assertEquals("javascript:WebViewJavascriptBridge._fetchQueue();", lastUrl(view));
        // Second step: the queue comes back URL-encoded inside the return URL, as the page would
        // send it; a single json("handlerName", "login") is sent as the array
        // [{"handlerName":"login"}].
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "yy://return/_fetchQueue/" + URLEncoder.encode(queue.toString(), "UTF-8"));
    }

    /** The JSON argument of the last js call `fn('...')` that Java made on the page. */
    protected static JSONObject jsArg(WebView view, String fn) throws Exception {
        String url = lastUrl(view);
        String prefix = "javascript:" + fn + "('";
        // Comparing a prefix no longer than the URL gives an assertion failure instead of an
        // exception when the URL is short.
        assertEquals(prefix, url.substring(0, Math.min(prefix.length(), url.length())));
        // Drops the prefix and the closing two characters, the quote and the parenthesis.
        String escaped = url.substring(prefix.length(), url.length() - 2);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '\\') {
                c = escaped.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(escaped.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            text.append(c);
        }
        return new JSONObject(text.toString());
    }

    protected static void idle() {
        // Runs every main-looper task that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a second pass first, so that a NoDoubleClickListener takes the click. */
    protected static void click(android.view.View view) {
        // Moving the clock forward one second makes sure the last accepted click is at least 1000
        // ms old.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    /** Runs the main looper until the server's answer has been handled. */
    protected static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls for up to 10 s, running due main-thread tasks on each pass and sleeping 10 ms so
        // network threads can post their results.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected static void waitForStart(final Activity from) throws Exception {
        waitFor("an activity started", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in place so startNext can still take it.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
    }

    /** Registers an account on the server, as a sign-up would. */
    protected static void register(String name, String password) throws Exception {
        final boolean[] done = {false};
        // The password is hashed with Cryptography.md5 before sign-up; any retCode ends the wait,
        // so a failed sign-up is not reported here.
        UserAction.getInstance().signUp(name, Cryptography.md5(password), new ICallback() {
            public void onFinished(int retCode, JSONObject data) {
                done[0] = true;
            }
        });
        waitFor("register", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    protected static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments alternate key then value, so json("a", 1, "b", "x") gives {"a":1,"b":"x"};
            // keys must be strings, and an odd count fails on the missing value.
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    protected int id(String name) {
        // Ids are looked up in package com.brivovex.h5sdk; an unknown name gives 0.
        return org.robolectric.RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", "com.brivovex.h5sdk");
    }
}
