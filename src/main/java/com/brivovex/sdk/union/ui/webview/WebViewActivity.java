/*
 * Hosts the SDK web pages and carries out their payment and file-upload requests. onCreate builds
 * a WebViewBase and registers this activity as its page loader and its quit and pay handler, then
 * loads the URL from PARAM_URL. Page-side calls to invokePay hand the order to PayManager. The
 * result codes it returns are turned into toasts, the SDK pay callback, an order-status query or a
 * new page load. isPay, pay_dialog, mContext and webViewBase are static, so they are shared by all
 * instances, and the latest onCreate wins. File uploads go through WebViewBaseChromeClient, which
 * stores a callback with the setters here; onActivityResult answers that callback once and then
 * clears it.
 */
package com.brivovex.sdk.union.ui.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.Toast;

import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.pay.PayFactory;
import com.brivovex.sdk.union.pay.PayManager;
import com.brivovex.sdk.union.ui.NoDoubleClickListener;
import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity implements JavaInterface.QuitInterface, IPageLoader, JavaInterface.WebPayInterface, ILogin {
	public static final String PARAM_URL = "PARAM_URL";
	private static WebViewBase webViewBase;
	private String url;
	private String transactionId;
	ProgressDialog progressDialog;
	private Dialog dialog;
	/**
	 * isPay is set as soon as invokePay runs. It is cleared only in closeDialog, and only while
	 * pay_dialog is showing.
	 */
	private static boolean isPay = false; // 防重复支付
	/**
	 * mContext is assigned at the end of onCreate. It is null before the first instance is created
	 * and afterwards points at the latest instance.
	 */
	private static Context mContext; // Activity的Context

	public ValueCallback<Uri> getUploadMessage() {
		return uploadMessage;
	}

	public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	public ValueCallback<Uri[]> getUploadMessageAboveL() {
		return uploadMessageAboveL;
	}

	public void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessageAboveL) {
		this.uploadMessageAboveL = uploadMessageAboveL;
	}

	/**
	 * The pre-Lollipop chooser callback is set by the chrome client. onActivityResult answers it
	 * at most once and then sets it to null.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;

	@Override
	public void payFinish() {
		// This asks the loaded page to run its own checkOrderState() function; nothing happens on
		// the Java side.
		loadJs("checkOrderState()");
	}

	@Override
	public void loadJs(final String js) {
		// Callers may be off the UI thread, and WebView methods must run on it, so the load is
		// posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webViewBase.loadUrl("javascript:" + js);
			}
		});
	}

	@Override
	public void handleMessage(String message) {
		Log.i("WebViewActivity, message: " + message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The orientation comes from SdkInfo and is applied before any view is attached.
		this.setRequestedOrientation(SdkInfo.getInstance().getOrientation());

		webViewBase=new WebViewBase(this);
		// The page loader is registered before the first loadUrl, so progress reports from that
		// load can reach onProgressChanged.
		webViewBase.setPageLoader(this);


		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
            /*
                  Remove the interfaces the system adds on these API levels
            */
			try {
				webViewBase.removeJavascriptInterface("searchBoxJavaBridge_");
				webViewBase.removeJavascriptInterface("accessibility");
				webViewBase.removeJavascriptInterface("accessibilityTraversal");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The launch URL is kept because onBackPressed checks it, not the current page, for the
		// pay prefix.
		url = getIntent().getExtras().getString(
                PARAM_URL);


		webViewBase.loadUrl(url);
		Log.i("webview:"+url);
		setContentView(webViewBase);
		webViewBase.setQuitInterface(this);
		webViewBase.setWebPayInterface(this);

		CookieManager cookieManager = CookieManager.getInstance();
		// This allows third-party cookies for this WebView only, on top of the global cookie
		// settings.
		cookieManager.setAcceptThirdPartyCookies(webViewBase, true);
		webViewBase.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mContext = this;
	}

	/**
	 * 返回键事件
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		Log.i(getClass().getSimpleName() + ", onBackPressed");

		// There are three outcomes. The first walks the web history, except on the user-center
		// page. The second shows the quit dialog if the launch URL is a pay page. Otherwise the
		// activity closes. For example, URL_PAY + "?id=1" is longer than URL_PAY and starts with
		// it, so it gets the dialog. A launch URL exactly equal to URL_PAY falls through to super.
		int payUrlLength = COMMON_URL.URL_PAY.length();

		// 返回上一页
		if(webViewBase.canGoBack() && !webViewBase.getUrl().startsWith(COMMON_URL.URL_USER_CNTER)){
			webViewBase.goBack();
		}
		else if (url != null &&  url.length() > payUrlLength && url.substring(0, payUrlLength).equals(COMMON_URL.URL_PAY)) {
			Log.i(getClass().getSimpleName() + ", on pay webview, back press");
			showPayQuitDialog();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onQuit() {
		finish();
	}

	@Override
	public void back2Game() {
		Log.i("back2Game");
		finish();
	}

	@Override
	public void back2LastPage() {
		// This is posted to the UI thread before touching the WebView. When there is no history it
		// does nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("back2LastPage");
				if (webViewBase.canGoBack()) {
					webViewBase.goBack();
				}

			}
		});

	}

	@Override
	public void onProgressChanged(int progress) {
		// The loading dialog is dismissed once progress passes 60 percent; the null check covers a
		// dialog that was never shown.
		if(progress > 60 && progressDialog != null){
			progressDialog.dismiss();
		}
	}

	@Override
	public void onPageFinished() {
		Log.i("onPageFinished");
	}

	/**
	 * This returns the latest created instance, or null if none has been created yet.
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * 调起支付
	 */
	@Override
	public void invokePay(final int type, final String params) { // 调起支付
		// The flag is set on the calling thread before the UI post, so a second call arriving
		// during that gap is already dropped silently.
		if(isPay){ // 防重复支付
			return;
		}

		isPay = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("WebViewActivity, invokePay");
				try{
					// The dialog is indeterminate and cannot be cancelled; only closeDialog
					// removes it.
					pay_dialog = ProgressDialog.show(mContext, null,
							"努力加载中，请稍候……", true, false);

					String payType = mapPayType(type);
					// params must be JSON object text. A parse error, or any other exception here,
					// lands in the outer catch, which shows a toast and calls closeDialog.
					final JSONObject jsonParam = new JSONObject(params);

					PayManager.getInstance().invokePay(WebViewActivity.this, type, payType, jsonParam, new ICallback(){
						@Override
						public void onFinished(int retCode, JSONObject data) {
							Log.i("WebViewActivity, pay finished. retCode: " + retCode  + ", data: " + data);
							// 32 reports success and closes the activity. 33 reports the failure
							// data. 36 is reported as 33. 35 queries the order and calls
							// onFinished again. 38 loads an order page here. 37 finishes and, with
							// no break, falls into default, which also reports 33. closeDialog
							// runs after every code, including 35 before its query answers.
							switch (retCode) {
								case 32: // 支付成功
									Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
									// These values are only logged.
									String typeWay=JavaInterface.getPayType();
									transactionId = JavaInterface.getTransactionId();
									float totalFee=JavaInterface.getTotalFee();
									Log.i("orderFinish transactionId:"+transactionId+"   payWay:"+typeWay+"   totalFee:"+totalFee);

									PayManager.getInstance().getPayCallback().onFinished(32, jsonData("支付成功"));
									finish();
									break;
								case 33: // 支付失败
									if(data != null){
										try {
											// If data has no "msg", the exception is printed and
											// no toast appears, but data is still forwarded below.
											Toast.makeText(WebViewActivity.this, data.getString("msg"), Toast.LENGTH_SHORT).show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									else{
										Toast.makeText(WebViewActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
									}
									PayManager.getInstance().getPayCallback().onFinished(33, data == null ? jsonData("支付失败") : data);
									break;

								case 36:
									Toast.makeText(WebViewActivity.this,"网络异常~",  Toast.LENGTH_LONG).show();
									PayManager.getInstance().getPayCallback().onFinished(33, jsonData("网络异常~"));
									break;
								case 35: // 支付中，查询订单状态
									Toast.makeText(WebViewActivity.this, "支付中..", Toast.LENGTH_SHORT).show();
									// The order is looked up by JavaInterface's transaction ID.
									// Content "1" maps to 32; any other content maps to 33 with a
									// cancel message. A network error or bad JSON maps to 37.
									OkHttpUtils.get().url(Constants.Pay.CHECKING_ORDER_URL)
											.addParams("order_sn", JavaInterface.getTransactionId())
											.build()
											.execute(new StringCallback() {
												@Override
												public void onError(Call call, Exception e, int id) {
													onFinished(37, null);
												}

												@Override
												public void onResponse(String jsonData, int id) {
													try {
														Log.i("WXPay jsonData:" + jsonData);
														JSONObject json = new JSONObject(jsonData);
														// The value is discarded, but get throws when "ret"
														// is missing, so such a response is treated as 37.
														json.get("ret").toString();
														String content = json.get("content").toString();
														if (content.equals("1")){
															onFinished(32, null);
														}
														else{
															JSONObject object = jsonData("支付取消");
															onFinished(33, object);
														}
													} catch (JSONException e) {
														e.printStackTrace();
														onFinished(37, null);
													}
												}
											});

									break;

								case 38: // 开启订单支付界面
									try {
										String order = data.getString("order");
										// The order URL replaces the current page in this same
										// WebView.
										webViewBase.loadUrl(order);
									}
									catch (JSONException e){
										e.printStackTrace();
									}
									break;
								case 37: // 网络请求失败，继续按失败处理
									Toast.makeText(mContext, "网络请求失败 订单结果未知\n" +
											"具体结果以游戏币到账为准", Toast.LENGTH_LONG).show();
									finish();
								default:
									PayManager.getInstance().getPayCallback().onFinished(33, jsonData("支付失败"));
									break;
							}
							closeDialog();
						}
					});
				}
				catch (Exception e){
					Toast.makeText(WebViewActivity.this, "获取订单参数出错", Toast.LENGTH_LONG).show();
					e.printStackTrace();
					Log.e("WebViewActivity, invokePay error: " + e.getMessage());
					closeDialog();
				}
			}
		});
	}

	/**
	 * @param state 支付结果 1: 成功, 其他: 失败
	 */
	@Override
	public void onPayResult(final int state) {
		// State 1 reports 32, and anything else reports 33, in both cases with null data. The
		// activity always finishes afterwards.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(state == 1){
					Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_LONG).show();
					PayManager.getInstance().getPayCallback().onFinished(32, null);
				}
				else{
					Toast.makeText(WebViewActivity.this, "支付失败", Toast.LENGTH_LONG).show();
					PayManager.getInstance().getPayCallback().onFinished(33, null);
				}
				finish();
			}
		});
	}

	// 支付方式转码
	private String mapPayType(int type){
		// PayFactory turns the numeric type into the pay-way string that PayManager expects.
		return PayFactory.getInstance().getPayWay(type);
	}

	@Override
	public void showPayQuitDialog(){
		Log.i(getClass().getSimpleName() + ", pay quit dialog call");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// One Dialog is reused across calls, but its layout is inflated again each time.
				// The layout and button ids are resolved by name, so the host package must contain
				// those resources.
				if(dialog == null){
					dialog = new Dialog(WebViewActivity.this,
							android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);

				}

				View sdkView = LayoutInflater.from(WebViewActivity.this).inflate(
						getResources().getIdentifier("iyw_dialog_pay_quit", "layout", WebViewActivity.this.getPackageName()), null);
				dialog.setContentView(sdkView);
				dialog.getWindow().setGravity(Gravity.CENTER);  //弹性窗口居中
				dialog.setCancelable(true);
				Button payText = sdkView.findViewById(getResources()
						.getIdentifier("jh_dialog_pay_quit_btn_continue", "id", WebViewActivity.this.getPackageName()));
				Button quitToGame = sdkView.findViewById(getResources()
						.getIdentifier("jh_dialog_pay_quit_btn_close", "id", WebViewActivity.this.getPackageName()));
				// Continue only hides the dialog and leaves the pay page open.
				payText.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						dialog.dismiss();
					}
				});
				quitToGame.setOnClickListener(new NoDoubleClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						// Quitting reports 34 and drops the dialog so the next call builds a fresh
						// one.
						Toast.makeText(WebViewActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						dialog = null;
						PayManager.getInstance().getPayCallback().onFinished(34, null);
						finish();
					}
				});
				dialog.show();
			}
		});
	}


	@Override
	protected void onResume() {
		Log.i("WebViewActivity onResume......");
		super.onResume();

		// The static mContext is passed here, which is the most recently created instance.
		PayManager.getInstance().onResume(mContext);
	}

	@Override
	protected void onDestroy() {
		Log.i("WebViewActivity onDestroy......");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i("WebViewActivity onPause......");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("WebViewActivity onStop......");
		super.onStop();
	}

	@Override
	protected void onStart() {
		Log.i("WebViewActivity onStart......");
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to PayManager first. The upload handling below only reacts to
		// FILE_CHOOSER_RESULT_CODE.
		PayManager.getInstance().onActivityResult(this, requestCode, resultCode, data);

		Uri result = null;
		if (requestCode != WebViewBaseChromeClient.FILE_CHOOSER_RESULT_CODE) {
			return;
		}
		if (uploadMessage == null && uploadMessageAboveL == null) {
			return;
		}
		if (data != null && resultCode == Activity.RESULT_OK) {
			//upload happened
			result = data.getData();
		}
		// When both callbacks are set, the Lollipop one takes precedence. A cancelled or empty
		// result still answers the callback with null.
		if (uploadMessageAboveL != null) {
			onActivityResultAboveL(requestCode, resultCode, data);
		} else if (uploadMessage != null) {
			uploadMessage.onReceiveValue(result);
			uploadMessage = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {

		if (requestCode != WebViewBaseChromeClient.FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) {
			return;
		}
		// A multi-select ClipData fills the array, but a data string, when present, replaces it
		// with that single URI. For example, three clip items plus a data string deliver one URI.
		// A cancelled chooser delivers null.
		Uri[] results = null;
		if (resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null)
					results = new Uri[]{Uri.parse(dataString)};
			}
		}

		uploadMessageAboveL.onReceiveValue(results);
		uploadMessageAboveL = null;
	}

	private static ProgressDialog pay_dialog;
	/**
	 * isPay is cleared only if the dialog is still showing, so a call after it was dismissed
	 * leaves the flag set.
	 */
	public void closeDialog(){
		if(pay_dialog != null && pay_dialog.isShowing()){
			pay_dialog.dismiss();
			isPay = false;
		}
	}
	/**
	 * This builds {"msg": text} and falls back to an empty msg, so jsonData(null) gives
	 * {"msg":""}.
	 */
	public JSONObject jsonData(String text){
		JSONObject object = new JSONObject();
		try {
			object.put("msg","");
			if(!TextUtils.isEmpty(text)){
				object.put("msg",text);
			}
		}
		catch (Exception e){

		}

		return object;
	}
}
