/*
 * Boots the app's launcher activity under Robolectric, with the HTTP client pointed at the
 * StandInServer by AppTestBase, then prints what happened. It waits for the game view to load a
 * URL and reports the started activity, the server requests, the JS interface and the analytics
 * state. It then advances the clock two seconds, plays the page finishing, and prints the bridge
 * traffic, toasts and UnionSDK logs.
 */
package com.brivovex.h5sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.ss.android.common.applog.TeaAgent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the stand-in server, points the app's HTTP client at it, launches the manifest's
 * launcher activity under Robolectric and prints what the app did. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the manifest's launch intent, so this follows whatever launcher
        // activity the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        say("launcher activity: " + launcher.getName() + ", stand-in server: " + server.baseUrl());

        // Built directly rather than through start(), so closeActivities does not tear this
        // activity down.
        final Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        final WebView view = gameView(game);
        // 10_000_000_000 ns is 10 s; each pass runs due main-looper tasks, then sleeps 10 ms so
        // answers from the server can arrive on other threads.
        long end = System.nanoTime() + 10_000_000_000L;
        while (shadowOf(view).getLastLoadedUrl() == null && System.nanoTime() < end) {
            idle();
            Thread.sleep(10);
        }
        // getNextStartedActivity removes the intent it returns, so a later call sees the next one.
        Intent splash = shadowOf(game).getNextStartedActivity();
        say("started: " + (splash == null ? "-" : splash.getComponent().getShortClassName()));
        say("server requests: " + server.requests());
        say("game view loaded: " + lastUrl(view));
        say("JS interface '" + JavaInterface.INTERFACE_NAME + "' registered: " + (android(view) != null));
        say("analytics: " + TeaAgent.getConfig() + ", resumed: " + TeaAgent.isResumed());

        // Moves the main looper clock forward two seconds, running every task posted with a delay
        // up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Calling onPageFinished makes the bridge client inject its script and send queued
        // messages, which then appear among the recorded URLs read below.
        pageFinished(view);
        for (String url : recorded(view).loaded) {
            if (url.startsWith("javascript:(function")) {
                say("bridge script injected: " + url.length() + " characters");
            }
        }
        for (JSONObject m : messagesToPage(view)) {
            say("bridge -> page: " + m.getString("handlerName") + " " + m.optString("data"));
        }
        say("toasts: " + (ShadowToast.shownToastCount() == 0 ? "none" : ShadowToast.getTextOfLatestToast()));
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("UnionSDK")) {
            say("log: " + log.msg);
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
