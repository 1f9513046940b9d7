/*
 * Base payment handler plus its order-request helper. Subclasses override invokePay, onResume and
 * onActivityResult, which do nothing here. PayManager calls setPayType before invokePay.
 * PayAction.requestOrder signs an order built from the web params and device data, then posts it
 * to the pay URL for that type. On success it stores the trade number, pay way and amount in
 * JavaInterface, then reports back through the callback.
 */
package com.brivovex.sdk.union.pay.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brivovex.sdk.union.SDKManager;
import com.brivovex.sdk.union.common.Constants;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.pay.PayFactory;
import com.brivovex.sdk.union.ui.webview.JavaInterface;
import com.brivovex.sdk.union.util.Cryptography;
import com.brivovex.sdk.union.util.HttpParam;
import com.brivovex.sdk.union.util.Time;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class IPay {
	public static final String TAG = "YOUYUN";
	/**
	 * 异步支付回调接口
	 */
	protected ICallback payCallback = null;
	/**
	 * Set by setPayType before invokePay; requestOrder uses it both as the type field and as the
	 * pay URL suffix.
	 */
	protected int payType;

	public void setPayType(int payType) {
		this.payType = payType;
	}

	/**
	 * 支付
	 */
	public void invokePay(Activity context,
			HashMap<String, Object> params, ICallback callback) {

	}

	public void onResume(Context mContext) {
		
	}

	/**
	 * 支付向易玩申请订单
	 * 
	 */
	public static class PayAction {

		/**
		 * Eagerly created singleton that holds no state between requests.
		 */
		private static PayAction instance = new PayAction();

		private PayAction() {
		}

		public static PayAction getInstance() {
			return instance;
		}

		/**
		 * 向服务器申请订单，结果通过callback返回
		 */
		public void requestOrder(final Activity context, int payType,
								 final HashMap<String, Object> params,
								 final ICallback callback) {
			Log.i("IPay, requestOrder, params from web: " + params);
			// If building the message fails, requestOrder returns without ever calling the
			// callback.
			String message = "";
			String sign = "";
			// This single time read goes into both the signed text and the posted fields, so the
			// two always agree.
			String time = Time.unixTime();
			String appID = SdkInfo.getInstance().getAppKey();
			HashMap<String, Object> extraParams = getExtraParam();
			// Both values are URL-encoded JSON strings, and the same encoded strings are both
			// signed and posted.
			String extraParamStr = HttpParam.map2JsonURLEncodeString(extraParams);
			String orderParamStr = HttpParam.map2JsonURLEncodeString(params);
			try {
				// The signed text has a fixed field order: order_data, extra_data, jh_app_id,
				// jh_sign, time. jh_sign is hashed in but is never posted as a field.
				message = "order_data=" + orderParamStr + "&extra_data="
						+ extraParamStr + "&jh_app_id=" + appID + "&jh_sign="
						+ SdkInfo.getInstance().getJhSign() + "&time="+time;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("requestOrder error: " + e.getMessage());
				return;
			}

			sign = Cryptography.md5(message);
			Log.i("aaaaaarequestOrder, sign: " + sign);
			Log.i("orderParams: " + params);
			Log.i("extraParams: " + extraParams);
			Log.i("sign: " + sign);
			// payType is appended directly, so type 3 posts to PAY_URL + "3".
			String payUrl = Constants.Pay.PAY_URL + payType;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("extra_data", extraParamStr);
				jsonObject.put("order_data", orderParamStr);
				jsonObject.put("sign", sign);
				jsonObject.put("type", String.valueOf(payType));
				jsonObject.put("jh_app_id", appID);
				jsonObject.put("time", time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("aaaaaarequestOrder Ipayurl:" + payUrl);
			Log.i("aaaaaarequestOrder params:" + jsonObject.toString());
			String geturl = payUrl + "?extra_data=" + extraParamStr + "&order_data=" + orderParamStr + "&sign=" + sign + "&type=" + String.valueOf(payType) + "&jh_app_id=" + appID+ "&time="+time;
			Log.i("aaaaaarequestOrder geturl:" + geturl);
			// A form POST carrying the six fields; sign is the MD5 of the message built above.
			OkHttpUtils.post()
					.url(payUrl)
					.addParams("extra_data", extraParamStr)
					.addParams("order_data", orderParamStr)
					.addParams("sign", sign)
					.addParams("type", String.valueOf(payType))
					.addParams("jh_app_id", appID)
					.addParams("time", time)
					.build()
					.execute(new StringCallback() {
						@Override
						public void onError(Call call, Exception e, int id) {
							e.printStackTrace();
							// A network failure reports 36 with null data, then shows a toast with
							// the exception message.
							callback.onFinished(36, null);
							Toast.makeText(context, "信息:" + e.getMessage(), Toast.LENGTH_LONG).show();
						}
						@Override
						public void onResponse(String response, int id) {
							Log.i("aaaaaarequestOrder, server response: " + response);
							try {
								JSONObject jsonObj = new JSONObject(response);
								// A response without ret counts as 0 and takes the failure branch.
								int ret = jsonObj.optInt("ret", 0);
								if (ret == 1) {
									String transactionId = jsonObj.optString("jh_trade_no");
									JavaInterface.setTransactionId(transactionId);
									String payWay = mapPayType(payType);
									JavaInterface.setPayType(payWay);
									// total_fee is read in hundredths and divided by 100, so
									// "1250" becomes 12.5. A missing or non-numeric total_fee
									// throws, and the catch reports 39 with null data.
									float totalFee = Float.valueOf(params.get("total_fee").toString()) / 100;
									JavaInterface.setTotalFee(totalFee);
									Log.i("askOrder transactionId:" + transactionId + "   payWay:" + payWay + "   totalFee:" + totalFee);
									// The JavaInterface values are set before 38 is reported, so
									// the callback can rely on them.
									callback.onFinished(38,jsonObj);
								} else {
									JSONObject data = new JSONObject();
									// If msg is absent, getString throws, and the catch reports 39
									// with null data instead of this object.
									String msg = jsonObj.getString("msg");
									data.put("msg", msg);
									callback.onFinished(39,data);
								}
							} catch (Exception e) {
								callback.onFinished(39,null);
							}
						}
					});
		}
		private String mapPayType(int payType) {
			return PayFactory.getInstance().getPayWay(payType);
		}


		/**
		 * These are the device and channel fields sent as extra_data. They are read from
		 * SDKManager on each call, not cached.
		 */
		public HashMap<String, Object> getExtraParam() {
			HashMap<String, Object> extraParams = new HashMap<String, Object>();
			extraParams.put("jh_channel", SDKManager.getInstance().getChannelId());
			extraParams.put("sdk_version", SDKManager.getInstance().getSdkVersion());
			extraParams.put("imei", SDKManager.getInstance().getIMEI());
			extraParams.put("os", "Android");
			extraParams.put("device_id", SDKManager.getInstance().getDeviceId());
			extraParams.put("ip_addr",SDKManager.getInstance().getLocalIpAddress());
			extraParams.put("android_sdk_level",SDKManager.getInstance().getAndroidSDKLevel());
			extraParams.put("android_version",SDKManager.getInstance().getAndroidVersion());
			Log.d("==== IPay getExtraParam: " + extraParams);
			return extraParams;
		}

		/**
		 * Returns the given bundle unchanged.
		 */
		public Bundle getOrderParam(Activity context, Bundle orderParam) {
			return orderParam;
		}
	}

	@SuppressWarnings("unchecked")
	public void onActivityResult(Activity activity, int requestCode,
                                 int resultCode, Intent data) {
		
	}

}
