/*
 * Web-page payment built on IPay. invokePay asks PayAction for an order. On success it opens
 * LianlianWebviewActivity with the returned url and post params, closes the order frame in the
 * page via JavaScript, and marks a payment as in progress. The next onResume then reports 35 to
 * the caller's callback after one second and clears the mark. Order failure 39 is passed on as 33,
 * and any other result becomes 36.
 */
package com.brivovex.sdk.union.pay.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.webkit.WebView;

import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.ui.webview.LianlianWebviewActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 网页支付
 */
public class WebPay extends IPay {

	private WebView web;
	private Activity mActivity;
	/**
	 * These two fields are static, so they hold the latest order's values across all WebPay
	 * instances.
	 */
	private static String prepay_url;
	private static String post_params;
	private String trade_no;

	private boolean isPaying = false;
	@Override
	public void invokePay(final Activity context,
			final HashMap<String, Object> params, ICallback callback) {
		super.invokePay(context, params,callback);
		payCallback = callback;
		mActivity = context;
		Log.i("ZwxPay params:" + params.toString());
		PayAction.getInstance().requestOrder(context,payType, params,
				new ICallback() {

					@Override
					public void onFinished(int what, JSONObject message) {
						Log.i(WebPay.class.getSimpleName() + ", requestOrder, retCode: " + what + ", data: " + message);
						switch (what) {
							case 38:
								// optString gives an empty string for an absent field, so the
								// activity receives empty extras rather than null.
								prepay_url = message.optString("url");
								post_params = message.optString("post_params");
								trade_no = message.optString("jh_trade_no");
								Intent intent = new Intent(mActivity,
										LianlianWebviewActivity.class);
								intent.putExtra("PARAM_URL", prepay_url);
								intent.putExtra("PARAMS", post_params);
								Log.i("prepay_url:" + prepay_url);
								mActivity.startActivity(intent);
								JavaInterface.loadJs("closeOrderFrame()");
								// Set after the pay page starts, so that returning to the host
								// activity triggers the delayed result in onResume.
								isPaying = true;
								break;
							case 39 :
								payCallback.onFinished(33,message);
								break;
							default :
								payCallback.onFinished(36,null);
								break;
						}
					}
				});
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
                                 int resultCode, Intent data) {
		super.onActivityResult(activity, requestCode, resultCode, data);
	}
	@Override
	public void onResume(Context mContext){
		// Ordinary resumes do nothing; only a resume after a pay page was launched reports back.
		// new Handler() uses the calling thread's looper, so this must run on a looper thread.
		if(isPaying){
			// 从支付页面返回后延迟回调支付结果
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					payCallback.onFinished(35, null);
					// The flag is cleared only when the delayed runnable runs, not when it is
					// posted.
					isPaying = false;
				}
			},1000);
		}
	}
	/**
	 * Builds {"msg": msg}. A failing put is swallowed, so an empty object can come back.
	 */
	private JSONObject getJsonData(String msg) {
		JSONObject jobj = new JSONObject();
		try {

			jobj.put("msg", msg);
		} catch (Exception e) {
		}
		return jobj;
	}
}
