/*
 * Runs the pay flow end to end. PayManager.invokePay from the game opens a WebViewActivity pay
 * page, whose JavaInterface.invokePay picks a pay type; for type 2 a LianlianWebviewActivity then
 * posts the order to the server's gateway. Coming back to the pay page triggers an order check,
 * and the result reaches gameCallback. gameCallback appends each return code and data to codes and
 * answers in call order, so index 0 is always the first answer within a test.
 */
package com.brivovex.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.pay.PayManager;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.ui.webview.LianlianWebviewActivity;
import com.brivovex.sdk.union.ui.webview.WebViewActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestBase {
    /**
     * codes and answers grow together, so the same index pairs a return code with its data.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<JSONObject> answers = new ArrayList<>();
    private WebMainActivity game;
    private WebViewActivity payPage;

    private final ICallback gameCallback = new ICallback() {
        public void onFinished(int retCode, JSONObject data) {
            codes.add(retCode);
            answers.add(data);
        }
    };

    /**
     * cp_trade_no uses System.nanoTime so each order is distinct; a null totalFee leaves total_fee
     * out entirely, which refusedOrderShowsServerMessage uses to get a refused order.
     */
    private static HashMap<String, Object> order(String totalFee) {
        HashMap<String, Object> order = new HashMap<>();
        order.put("cp_trade_no", "cp-" + System.nanoTime());
        order.put("product", "元宝");
        if (totalFee != null) {
            order.put("total_fee", totalFee);
        }
        return order;
    }

    /**
     * The pay page's WebView is taken as the first child of the content frame.
     */
    private WebView payView() {
        return (WebView) ((ViewGroup) payPage.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The game pays; the pay page opens; the user picks way 2 there. */
    private void openPayPageAndChoose(HashMap<String, Object> order, int type) throws Exception {
        game = launchGame();
        PayManager.getInstance().invokePay(game, order, gameCallback, 2);
        payPage = startNext(game, WebViewActivity.class);
        // The JSON argument is empty; the order data comes from the map given to invokePay, as the
        // getPayParams check shows.
        android(payView()).invokePay(type, "{}");
    }

    /** ... and the server's pay URL opens by POST. */
    private LianlianWebviewActivity payUrlPage(HashMap<String, Object> order) throws Exception {
        openPayPageAndChoose(order, 2);
        // The pay URL page is started after a server round trip, so the test waits for the pay
        // page to start it before fetching it with startNext.
        waitForStart(payPage);
        return startNext(payPage, LianlianWebviewActivity.class);
    }

    /** Back from the pay URL page: the order's state is asked. */
    private void backFromPayUrl() throws Exception {
        // Bringing the pay page back to front starts the order check. The one-second idle lets any
        // delayed step run, and waitFor then polls until gameCallback has answered.
        comeBackTo(payPage);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("pay result", new Callable<Boolean>() {
            public Boolean call() {
                return !codes.isEmpty();
            }
        });
    }

    @Test
    public void payPageGetsOrder_paidOrderAnswers32() throws Exception {
        LianlianWebviewActivity payUrl = payUrlPage(order("600"));
        assertEquals(COMMON_URL.URL_PAY + "?type=2", lastUrl(payView()));
        assertEquals("600", new JSONObject(android(payView()).getPayParams()).getString("total_fee"));

        // Static JavaInterface fields hold the created order: a JH-prefixed number, pay type wxpay
        // and total fee 6.0, which comes from total_fee 600 divided by 100.
        String orderNo = JavaInterface.getTransactionId();
        assertTrue(orderNo.startsWith("JH"));
        assertEquals("wxpay", JavaInterface.getPayType());
        assertEquals(6.0f, JavaInterface.getTotalFee(), 0.001);
        WebView payUrlView = (WebView) ((ViewGroup) payUrl.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.baseUrl() + "/pay/gateway", lastUrl(payUrlView));
        // The gateway is loaded by POST with the trade number, total fee and type as a form body.
        assertEquals("jh_trade_no=" + orderNo + "&total_fee=600&type=2", recorded(payUrlView).postedData);
        assertEquals("game page closes its order frame", "javascript:closeOrderFrame()", lastUrl(gameView(game)));

        // Once the server marks the order paid, the check answers 32 with the success message,
        // closes the pay page and queries /api/checkOrder with the order number.
        server.markPaid(orderNo);
        backFromPayUrl();
        assertEquals(32, (int) codes.get(0));
        assertEquals("支付成功", answers.get(0).getString("msg"));
        assertTrue(payPage.isFinishing());
        assertTrue(server.requests().contains("/api/checkOrder?order_sn=" + orderNo));
    }

    @Test
    public void unpaidOrderAnswers33() throws Exception {
        payUrlPage(order("100"));
        // Without markPaid the order is unpaid, so the answer is 33 with the cancel toast and the
        // pay page stays open.
        backFromPayUrl();
        assertEquals(33, (int) codes.get(0));
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        assertFalse(payPage.isFinishing());
    }

    @Test
    public void networkFailureOnCheckAnswers33() throws Exception {
        payUrlPage(order("100"));
        // The client is replaced only after the pay URL page opened, so only the order check
        // fails; the answer is still 33, but the pay page closes with the result-unknown toast.
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            public Response intercept(Chain chain) throws IOException {
                throw new IOException("offline");
            }
        }).build());
        backFromPayUrl();
        assertEquals(33, (int) codes.get(0));
        assertEquals("网络请求失败 订单结果未知\n具体结果以游戏币到账为准", ShadowToast.getTextOfLatestToast());
        assertTrue(payPage.isFinishing());
    }

    @Test
    public void refusedOrderShowsServerMessage() throws Exception {
        // The server refuses an order without total_fee; its message is passed on both in the
        // callback data and as a toast, and the refusal arrives asynchronously.
        openPayPageAndChoose(order(null), 2);
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return !codes.isEmpty();
            }
        });
        assertEquals(33, (int) codes.get(0));
        assertEquals("订单参数错误", answers.get(0).getString("msg"));
        assertEquals("订单参数错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownTypeAnswers33AndPageStaysUsable_payQuitDialog() throws Exception {
        // An unsupported type 9 answers 33 with a toast at once and must also close the progress
        // dialog.
        openPayPageAndChoose(order("100"), 9);
        assertEquals("不支持的支付类型", ShadowToast.getTextOfLatestToast());
        assertEquals(33, (int) codes.get(0));
        assertEquals("不支持的支付类型", answers.get(0).getString("msg"));
        assertFalse("progress dialog closed", ShadowDialog.getLatestDialog().isShowing());

        // Back opens the quit dialog, and continue closes it while keeping the pay page.
        payPage.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        click(quit.findViewById(id("jh_dialog_pay_quit_btn_continue")));
        assertFalse(quit.isShowing());
        assertFalse(payPage.isFinishing());

        // The page is still usable afterwards: choosing type 2 reaches the pay URL page as in the
        // other tests.
        android(payView()).invokePay(2, "{}");
        waitForStart(payPage);
        startNext(payPage, LianlianWebviewActivity.class);

        // Closing through the quit dialog answers 34 at index 1, after the earlier 33, and
        // finishes the pay page.
        android(payView()).showPayQuitDialog();
        quit = ShadowDialog.getLatestDialog();
        click(quit.findViewById(id("jh_dialog_pay_quit_btn_close")));
        assertEquals(34, (int) codes.get(1));
        assertTrue(payPage.isFinishing());
    }
}
