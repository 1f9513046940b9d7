/*
 * Singleton that builds SDK page URLs and opens them in WebViewActivity. Both public entry points
 * store the given context in a static field first, because the private launcher reads it from
 * there.
 */
package com.brivovex.sdk.union.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.DeviceInfo;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;

/**
 * activity管理类
 *
 */
public class WebViewActivityManager {

	private static Context context;
	private static ICallback payCallback;
	private static ICallback accountCallback;
	private static ICallback activityCallback;
	private static ICallback giftCallback;
	private static ICallback homePageCallback;

	private static final WebViewActivityManager instance = new WebViewActivityManager();

	private WebViewActivityManager(){
	}
	public static WebViewActivityManager getInstance(){
		return instance;
	}

	/**
	 * Action codes 65 to 69 pick the page. commonParams joins the app key with the URL-encoded
	 * user name; for example, user "a b" becomes uid=a%20b. If the user lookup throws, the literal
	 * "unknow" is sent instead.
	 */
	public void startWebViewActivity(Context context, int action, Bundle bundle, ICallback callback){ // 启动webview
		WebViewActivityManager.context = context;
		String commonParams = "unknow";

		try {
			UserInfo userInfo = UserManager.getInstance().getUserInfo();
			commonParams = "appid=" + SdkInfo.getInstance().getAppKey() + "&uid="
					+ Uri.encode(userInfo.getUserName());
		}
		catch (Exception e){
			e.printStackTrace();
			Log.w("startWebViewActivity exception: " + e.getMessage());
		}

		String uuidParam = "uuid=" + DeviceInfo.getInstance(context).getDeviceUUID();
		switch (action){
			case 65: // 用户中心
				Log.i("user center url: " + COMMON_URL.USER_CENTER + "?" + commonParams + "&" + uuidParam);
				startWebViewActivity(COMMON_URL.USER_CENTER + "?" + commonParams + "&" + uuidParam);
				break;
			case 66: // 绑定手机号
				// BIND_PHONE already has a query string, so this appends with "&". The bundle must
				// carry user_name.
				startWebViewActivity(COMMON_URL.BIND_PHONE + "&user_name=" + Uri.encode(bundle.getString("user_name")) );
				break;
			case 67: // 活动
				startWebViewActivity(COMMON_URL.URL_ACTIVITY + "?" + commonParams);
				break;
			case 68: // 主页
				startWebViewActivity(COMMON_URL.HOME_PAGE + "?" + commonParams);
				break;
			case 69: // 礼包
				startWebViewActivity(COMMON_URL.GIFT + "?" + commonParams+"&"+ uuidParam);
				break;
			// An unknown action opens nothing.
			default:
				break;
		}
	}

	public void startWebViewActivity(Context context, String url, final ICallback callback){
		WebViewActivityManager.context = context;

		startWebViewActivity(url);

	}


	private void startWebViewActivity(String url){ // 启动指定地址的web层
		Intent intent = new Intent(context,
				WebViewActivity.class);
		// The stored context need not be an Activity, and starting from any other context requires
		// NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(WebViewActivity.PARAM_URL, url);

		context.startActivity(intent);
	}

}
