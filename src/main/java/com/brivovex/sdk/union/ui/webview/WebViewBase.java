/*
 * WebView set up the same way by both constructors: JavaScript on, a JavaInterface registered for
 * page scripts, a chrome client and a plain WebViewClient. The set methods keep no state here.
 * They pass listeners on to the JavaInterface or to the chrome client created in init, so they may
 * be called at any time after construction.
 */
package com.brivovex.sdk.union.ui.webview;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;

/**
 * SDK网页：开启JavaScript，以 JavaInterface.INTERFACE_NAME 注入JavaInterface
 */
public class WebViewBase extends WebView {
    /**
     * Field initializers run after super() returns and before init, so this object already exists
     * when init registers it.
     */
    private final JavaInterface javaInterface = new JavaInterface();
    private WebViewBaseChromeClient chromeClient;

    public WebViewBase(Context context) {
        super(context);
        init(context);
    }

    public WebViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(javaInterface, JavaInterface.INTERFACE_NAME);
        // 上传文件的回调交给实现了ILogin的Activity
        chromeClient = context instanceof ILogin ? new WebViewBaseChromeClient((ILogin) context) : new WebViewBaseChromeClient();
        setWebChromeClient(chromeClient);
        setWebViewClient(new WebViewClient());
    }

    public void setPageLoader(IPageLoader pageLoader) {
        chromeClient.setPageLoader(pageLoader);
    }

    public void setQuitInterface(JavaInterface.QuitInterface quit) {
        javaInterface.setQuitInterface(quit);
    }

    public void setWebPayInterface(JavaInterface.WebPayInterface webPayInterface) {
        javaInterface.setWebPayInterface(webPayInterface);
    }

    public void setILogin(ILogin login) {
        javaInterface.setILogin(login);
    }

    /**
     * 圆角显示
     */
    public void setRadius(final int width, final int height, final float radius) {
        // The outline uses the given width and height, not the view's own size, so a call with
        // 600, 400 and 24 clips to a 600 x 400 box with 24 px corners even if the view is larger.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, width, height, radius);
            }
        });
        // Without clipping, the outline only shapes the shadow; with it, content outside the
        // rounded shape is not drawn.
        setClipToOutline(true);
    }
}
