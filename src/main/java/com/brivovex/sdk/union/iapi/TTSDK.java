/*
 * Abstract bridge to a third-party event-reporting SDK. Subclasses implement init, the pause and
 * resume hooks, register, login and purchase reports, and user-id handling. initToutiao is the
 * concrete entry that ThirdSdkInfo.TTinfo.setInit calls. It adds the channel id from SDKManager,
 * so callers only supply the id and name.
 */
package com.brivovex.sdk.union.iapi;

import android.app.Activity;
import android.content.Context;

import com.brivovex.sdk.union.SDKManager;

public abstract class TTSDK {
	
	public abstract void init(String ttName, String channel, int ttId, Activity activity);

	/**
	 * The argument order differs from init, which takes name, channel, id, activity; initToutiao
	 * reorders them.
	 */
	public void initToutiao(Activity context,int ttId, String ttName){
		String channel = SDKManager.getInstance().getChannelId();
		init(ttName, channel, ttId, context);
	}

	public abstract void onPause(Context mContext);

	public abstract void onResume(Context mContext);

	public abstract void register(String openId, boolean success);

	public abstract void login(String openId, boolean success);

	public abstract void purchase(String contentType, String contentName, String contentId, int contentNumber,
			String paymentChannel, String currency, boolean success, int currencyAmount);
	public abstract void setUserUniqueID(String userID);
	public abstract void clearUserUniqueId();

}
