/*
 * Singleton entry point for payments, which runs in two stages. The first invokePay stores the
 * caller's params and callback, passes the params to JavaInterface as JSON, and opens the pay web
 * page. The page later calls the second invokePay with a chosen pay way. That call gets an IPay
 * from PayFactory and runs it with the stored params. The current IPay is kept so that activity
 * results and resume events reach it.
 */
package com.brivovex.sdk.union.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.pay.product.IPay;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.ui.webview.WebViewActivityManager;
import com.brivovex.sdk.union.util.HttpParam;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class PayManager {
	/**
	 * 异步支付回调接口
	 */
	private ICallback payCallback;

	private static PayManager instance = new PayManager();

	private PayManager() {

	}

	public static PayManager getInstance() {
		return instance;
	}
	public void invokePay(Activity context,
			HashMap<String, Object> params, ICallback callback,int type) {
		payCallback = callback;
		// Kept for the second stage: the second invokePay passes these params on and only logs its
		// own JSONObject params.
		basicParams = params;
		setPayParams(params);
		// The type is appended as a query value; for example, type 2 opens URL_PAY + "?type=2".
		WebViewActivityManager.getInstance().startWebViewActivity(context, COMMON_URL.URL_PAY + "?type=" + type, callback);
	}
	private boolean isPay = false;
	private HashMap<String, Object> basicParams;
	private IPay iPay;
	/**
	 * 支付
	 * 
	 * @param context
	 *            调用的Activity对象实例
	 * @param payType
	 *            支付方式标识
	 * @param params
	 *            支付参数
	 */
	public void invokePay(Activity context, int type,String payType, JSONObject params,
			ICallback uiCallback) {
		if(!isPay) {
			Log.i(getClass().getSimpleName() + ", invokePay(context, payType, params), payType: " + payType + ", params: " + params);
			// PayFactory returns null for an unknown pay way. The user then sees a toast and
			// uiCallback receives 33 with a msg object.
			iPay = PayFactory.getInstance().getPay(payType);
			if (iPay != null) {
				iPay.setPayType(type);
				iPay.invokePay(context, basicParams, uiCallback);
			} else {
				Toast.makeText(context, "不支持的支付类型", Toast.LENGTH_SHORT).show();
				Log.e("invalid pay type");
				uiCallback.onFinished(33, new JSONObject(Collections.singletonMap("msg", "不支持的支付类型")));
			}
		}
	}

	public ICallback getPayCallback() {
		return payCallback;
	}

	private void setPayParams(HashMap<String, Object> paraMap) {
		Log.i("pay params: " + paraMap);
		JavaInterface.setPayParams(HttpParam.map2JsonString(paraMap));
	}

	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// iPay stays null until the second invokePay finds a handler, so events that arrive
		// earlier are dropped.
		if(iPay!=null) {
			iPay.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onResume(Context mContext) {
		if(iPay!=null) {
			iPay.onResume(mContext);
		}
	}
}
