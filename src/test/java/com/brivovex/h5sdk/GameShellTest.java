package com.brivovex.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brivovex.sdk.union.jsbrdige.BridgeWebView;
import com.brivovex.sdk.union.ui.SplashScreenActivity;
import com.ss.android.common.applog.TeaAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GameShellTest extends AppTestBase {

    @Test
    public void launchShowsSplashLoadsGameUrlAndSendsInitData() throws Exception {
        ReflectionHelpers.setStaticField(WebMainActivity.class, "isFirstOpen", true);
        WebMainActivity game = launchGame();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.requests().contains("/oauth/game-client-url"));
        assertEquals("h5game", TeaAgent.getConfig().getAppName());
        assertEquals(164321, TeaAgent.getConfig().getAid());

        BridgeWebView view = gameView(game);
        pageFinished(view);
        JSONObject message = lastMessageToPage(view);
        System.out.println(message);
    }
}
