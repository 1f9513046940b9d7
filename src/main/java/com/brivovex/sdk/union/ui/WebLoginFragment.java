/*
 * Runs the web-based login. onCreateView loads a WebViewBase and POSTs device details, SDK ids and
 * the locally stored accounts to the URL from the static extra, with page messages routed to
 * handleMessage through an ILogin adapter. handleMessage stores the user, reports success to the
 * callback taken from WebActivityContainer and finishes the host activity, after either saving a
 * screenshot or checking phone binding and showing a success popup. The WebView and activity are
 * static so that the static loadJs can reach the current page; onDestroy clears cookies and cache
 * and detaches the WebView clients.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brivovex.sdk.union.SDKManager;
import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserAction;
import com.brivovex.sdk.union.account.UserInfo;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.database.PersonService;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.floatwidget.LoginSuccessWindow;
import com.brivovex.sdk.union.ui.iapi.ILogin;
import com.brivovex.sdk.union.ui.iapi.IPageLoader;
import com.brivovex.sdk.union.ui.res.UIManager;
import com.brivovex.sdk.union.ui.webview.WebViewBase;
import com.brivovex.sdk.union.util.IntenetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLoginFragment extends BaseFragment implements IPageLoader {
	private static WebViewBase webView;

	ProgressDialog progressDialog;
	private String url;
	public static final String PARAM_URL = "PARAM_URL";
	private static Activity mActivity;
	private static PersonService personService;
	private static List<Map<String, Object>> user_list;

	private int width;
	private int height;

	/**
	 * Called by WebActivityContainer before the fragment is shown. The values go to
	 * webView.setRadius in onCreateView, so both stay 0 if this call is skipped.
	 */
	public void setHAndW(int height, int width) {
		this.height = height;
		this.width = width;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Marks the login UI as shown as soon as the fragment attaches, so
		// WebActivityContainer.invokeAction drops further login requests.
		WebActivityContainer.setLoginUIStatus(true);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("onCreateView, " + this.getClass().getSimpleName());
		Log.i("savedInstanceState: " + savedInstanceState);
		// Taken from the container so that handleMessage reports to the same callback that
		// invokeAction stored for this login.
		callback = WebActivityContainer.getLoginCallback();
		View v = inflater.inflate(getResources().getIdentifier(
				"iyw_fragment_web_login", "layout", packageName), container,
				false);
		webView = v.findViewById(getResources().getIdentifier(
				"yw_login_webview", "id", activity.getPackageName()));
		webView.setRadius(width, height, 20.0F);
		webView.setPageLoader(this);
		// 登录页的消息及JS回调交给本界面
		webView.setILogin(new ILogin() {
			@Override
			public ValueCallback<Uri> getUploadMessage() {
				return null;
			}

			@Override
			public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
			}

			@Override
			public ValueCallback<Uri[]> getUploadMessageAboveL() {
				return null;
			}

			@Override
			public void setUploadMessageAboveL(ValueCallback<Uri[]> uploadMessageAboveL) {
			}

			@Override
			public void payFinish() {
			}

			@Override
			public void loadJs(String js) {
				WebLoginFragment.loadJs(js);
			}

			@Override
			public void handleMessage(String message) {
				WebLoginFragment.this.handleMessage(message);
			}
		});
		// On API levels 11 through 16, these built-in JavaScript interfaces are removed from the
		// WebView; a failure is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			 try {
                 webView.removeJavascriptInterface("searchBoxJavaBridge_");
                 webView.removeJavascriptInterface("accessibility");
                 webView.removeJavascriptInterface("accessibilityTraversal");
             } catch (Exception e) {
                 e.printStackTrace();
             }
		}
		 webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		 webView.getSettings().setDomStorageEnabled(true);

		// The URL comes from the extra that WebActivityContainer filled with PARAM_URL before
		// showing this fragment.
		url = getExtra().getString(PARAM_URL);
		progressDialog = new ProgressDialog(mActivity,
				ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("努力加载中...");
		// The spinner stays up until onProgressChanged reports more than 60 percent.
		progressDialog.show();
		JSONObject extra_data = new JSONObject();
		try {
			extra_data.put("android_sdk_level", SDKManager.getInstance()
					.getAndroidSDKLevel());
			extra_data.put("android_version", SDKManager.getInstance()
					.getAndroidVersion());
			extra_data.put("device_id", SDKManager.getInstance().getDeviceId());
			extra_data.put("device_name", SDKManager.getInstance()
					.getDeviceName());
			extra_data.put("imei", SDKManager.getInstance().getIMEI());
			extra_data.put("ip_addr", IntenetUtil.getLocalIpAddress());
			extra_data.put("os", "Android");
			extra_data.put("jh_channel", SDKManager.getInstance()
					.getChannelId());
			extra_data.put("sdk_version", SDKManager.getInstance()
					.getSdkVersion());
			personService = new PersonService(mActivity);
			// Every stored user row becomes one entry of the historyAccount parameter.
			user_list = personService.checkUserInfo("user", null, null);
			Iterator<Map<String, Object>> iter = user_list.iterator();
			// Builds JSON text by hand that maps each stored name to its stored pass, then swaps
			// the trailing comma for a closing brace. Rows (a, x) and (b, y) give
			// {"a":"x","b":"y"}, and no rows give {}. String.valueOf turns a missing value into
			// the text null.
			String his_acc = "{";
			while (iter.hasNext()) {
				Map<String, Object> map = iter.next();
				String name = String.valueOf(map.get("name"));
				String pass = String.valueOf(map.get("pass"));
				his_acc = his_acc + "\"" + name + "\":\"" + pass + "\",";
			}
			if (!"{".equals(his_acc)) {
				his_acc = his_acc.substring(0, his_acc.length()-1)+"}";
			}
			else{
			    his_acc += "}";
			}
			
			String app_key = SDKManager.getInstance().getAppKey();
			String channelId = SDKManager.getInstance().getChannelId();
			// Every value is URL-encoded in UTF-8, so the body can be sent as key=value form data
			// through postUrl.
			String jsons = "extra_data=" + URLEncoder.encode(extra_data.toString(), "UTF-8")+
			            "&jh_app_id="+ URLEncoder.encode(app_key, "UTF-8") +
					    "&jh_channel="+ URLEncoder.encode(channelId, "UTF-8") +
					    "&historyAccount=" + URLEncoder.encode(his_acc, "UTF-8");	

			
			webView.postUrl(url, jsons.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}


	@Override
	public void onProgressChanged(int newProgress) {
		// The dialog is dismissed once the page passes 60 percent rather than waiting for
		// onPageFinished, which does nothing here.
		if (newProgress > 60) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onPageFinished() {
	}
	/**
	 * Static so that ILogin and other callers can run script on the current login page. The script
	 * is posted to the UI thread because the WebView must be used there. Nothing happens before
	 * onCreateView has set webView, and onAttach has always set mActivity by then.
	 */
	public static void loadJs(final String js) {
		if (webView != null) {
			try {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:" + js);
						
					}
				});

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
	/**
	 * Draws the current decor view into a bitmap the size of that view and writes it as
	 * userName.png under the external DCIM/Camera folder, then asks the media scanner to index it.
	 * Returns true only when the PNG was written.
	 */
	private boolean savePhone(String userName){
		String path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";

		View rootView = activity.getWindow().getDecorView();

		Bitmap newBitmap = Bitmap.createBitmap(rootView.getWidth(),rootView.getHeight(),Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(newBitmap); 

		rootView.draw(canvas); 
		File savePath = new File(path,userName+".png");
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		try {
			String basePath = file.getCanonicalPath() + File.separator;
			// Comparing canonical paths rejects a name that resolves outside the Camera folder.
			// For example, "../x" lands in DCIM/x.png, which does not start with the Camera base
			// path.
			if (!savePath.getCanonicalPath().startsWith(basePath)) {
				return false;
			}
			FileOutputStream out = new FileOutputStream(savePath);
			// Bitmap.compress ignores the quality value for PNG, which is lossless.
			boolean isSave= newBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
			out.close();
			if(isSave){
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(savePath);
				intent.setData(uri);
				activity.sendBroadcast(intent);
				return true;
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;

	}

	/**
	 * Parses the page's JSON message with optString, so missing fields do not throw. The user name
	 * and enc_pwd are stored locally before the branch on operationType.
	 */
	public void handleMessage(String message) {
		try {
			JSONObject json = new JSONObject(message);
			String type = json.optString("operationType");
			String authorizeCode = json.optString("session_id");
			String userName = json.optString("user_name");
			String pass = json.optString("enc_pwd");
			UserInfo user = new UserInfo();
			user.setUserName(userName);
			user.setPassword(pass);
			UserManager.getInstance().storeUserInfo(activity, user, null);
			// For autoLogin, a screenshot is saved. If that succeeds, the container is opened
			// again with TYPE 39, which shows SignUpPromptFragment, before success is reported.
			if ("autoLogin".equals(type)) {
				if(savePhone(userName)){
					WebActivityContainer.invokeAction(activity, 39, null, null);
				}
				callback.onFinished(0,
						UserInfo.makeLoginResponse(userName, authorizeCode));
				activity.finish();
			} else {
				callback.onFinished(0,
						UserInfo.makeLoginResponse(userName, authorizeCode));
				bindPhone(userName);
				loginSuccessWindow();
				activity.finish();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends d's msg after a comma when it is non-empty. If d has no msg, the exception is logged
	 * and msg is shown alone.
	 */
	public void myToast(String msg, JSONObject d) {

		String detail = "";
		try {
			detail = d.getString("msg");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (!TextUtils.isEmpty(detail)) {
			Toast.makeText(mActivity, msg + "," + detail, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shows LoginSuccessWindow in a transparent popup at the top center of the game's window and
	 * dismisses it after 4000 ms. A login-success toast is shown instead when no root view is
	 * found or the popup fails to show.
	 */
	public void loginSuccessWindow() {

		final View contentView = new LoginSuccessWindow(
				UnionSDK.getInstance().getInitContext());
		// 第一个参数：显示的内容
		// 第二个参数和第三个参数：是窗口的宽度和高度
		final PopupWindow hideWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hideWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		hideWindow.update();
		hideWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		hideWindow.setTouchable(true);

		View rootview = UnionSDK
				.getInstance()
				.getInitContext()
				.getWindow()
				.getDecorView()
				.findViewById(
						android.R.id.content);
		// Root lookups try the init context's content view, then its decor root, then the same two
		// on the login context, stopping at the first that is non-null.
		if (rootview == null) {
			Log.i("Login RootView one is NULL");
			rootview = UnionSDK
			.getInstance()
			.getInitContext()
			.getWindow()
			.getDecorView()
			.getRootView();
		}

		if (rootview == null) {
			Log.i("Login RootView two is NULL");
			rootview = UnionSDK
					.getInstance()
					.getLoginContext()
					.getWindow()
					.getDecorView()
					.findViewById(
							android.R.id.content);
		}

		if (rootview == null) {
			Log.i("Login RootView three is NULL");
			rootview = UnionSDK.getInstance().getLoginContext().getWindow()
					.getDecorView().getRootView();
		}

		if (rootview == null) {
			Toast.makeText(mActivity, "登录成功", Toast.LENGTH_SHORT).show();
		} else {
			try {
				hideWindow.setAnimationStyle(UIManager.getStyle(UnionSDK
						.getInstance().getInitContext(), "yw_login_popwin_anim_style"));
				hideWindow.showAtLocation(rootview, Gravity.CENTER
						| Gravity.TOP, 0, 0);
				// 延时几秒后隐藏PopupWindow
				new Handler().postDelayed(new Runnable() {
					public void run() {
						hideWindow.dismiss();
					}
				}, 4000);
			} catch (Exception e) {
				Toast.makeText(mActivity, "登录成功", Toast.LENGTH_SHORT).show();
				Log.w("LoginFragment.java LoginSuccessWindow Load Fail\n"
						+ e.getMessage());
			}
		}
	}

	private void bindPhone(String userName) {
		// The value 1 is what the code 35 branch saves. When it is stored, the network check is
		// skipped and the bulletin is shown directly.
		int bindPhoneState = BindPhoneFragment.readBindPhone();
		if (bindPhoneState == 1) {
			BulletinFragment.showBulletin(mActivity);
		} else {
			UserAction.getInstance().checkBoundPhone(userName,
					new ICallback() {
						@Override
						public void onFinished(int code, JSONObject data) {
							// Code 34 opens the bind-phone screen through TYPE 38 and saves 0.
							// Code 35 saves 1 and shows the bulletin. Code 0 toasts the server's
							// msg and then shows the bulletin. Any other code does nothing.
							if (code == 34) {
								// 需要绑定手机
								WebActivityContainer.invokeAction(
										mActivity,
										38,
										null, null);
								Log.i("需要绑定手机");
								BindPhoneFragment.saveBindPhone(0);
							} else if (code == 35) {
								// 已绑定手机
								Log.i("已绑定了手机");
								BindPhoneFragment.saveBindPhone(1);
								BulletinFragment
										.showBulletin(mActivity);
							} else if (code == 0) {
								try {
									Toast.makeText(
											mActivity,
											data.getString("msg"),
											Toast.LENGTH_SHORT)
											.show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								BulletinFragment
										.showBulletin(mActivity);
							}
						}
					});

		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes every WebView cookie, so the next login page starts without a session.
		// createInstance runs first because CookieSyncManager.getInstance requires it.
		CookieSyncManager.createInstance(mActivity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		// Detaching the clients and turning off JavaScript stop the static webView from calling
		// into this destroyed fragment; the field keeps its reference until the next onCreateView
		// replaces it.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.getSettings().setJavaScriptEnabled(false);
		webView.clearCache(true);
	}
}
