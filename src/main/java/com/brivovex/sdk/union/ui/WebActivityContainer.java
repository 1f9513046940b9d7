/*
 * Hosts the SDK's dialog-style screens in one activity. Callers go through invokeAction, which
 * stores any result callback in static state and launches the activity with a TYPE extra; onCreate
 * sizes the window and maps that TYPE to a fragment id for onFragmentChange. onFragmentChange
 * builds a new fragment and replaces the main frame's content with it. Fragment references, the
 * login callback and isLoginUIShowed are static, so they outlive one activity instance and are
 * shared with fragments such as WebLoginFragment, which reads the callback and sets the flag when
 * attached.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserManager;
import com.brivovex.sdk.union.common.Log;
import com.brivovex.sdk.union.common.SdkInfo;
import com.brivovex.sdk.union.iapi.ICallback;
import com.brivovex.sdk.union.ui.iapi.IBackPress;
import com.brivovex.sdk.union.ui.iapi.IFragmentChange;
import com.brivovex.sdk.union.ui.iapi.IShowFloatWidget;
import com.brivovex.sdk.union.ui.res.UIManager;
import com.brivovex.sdk.union.ui.webview.COMMON_URL;

public class WebActivityContainer extends Activity implements
		IFragmentChange,IBackPress,IShowFloatWidget {
	private static Activity mActivity;
	//Fragment管理
	private static FragmentManager fragmentManager;
	private static FragmentTransaction fragmentTransaction;
	private static AutoLoginFragment autoLoginFragment;
	//网页登陆的Fragment
	private static WebLoginFragment loginFragment;
	private static QuitFragment quitFragment;
	private static ForgetPwdFragment forgetFragment;
	// 登陆弹框是否已弹出的标志位
	private static boolean isLoginUIShowed = false;
	private static SignUpFragment signUpFragment;
	private int width;
	private int height;
	private static SignUpPromptFragment screenShotsFragment;
	private static final String ACTION_PARAMS = "ACTION_PARAMS";
	private static ICallback loginCallback;
	private static boolean isFirstTimeShowed = true;
	private static BulletinFragment bulletinFragment;
	private static BindPhoneFragment bindPhoneFragment;
	private static StartSwitchFragment startSwitchFragment;
	/**
	 * Set by StartSwitchFragment through setIsStartSwitch: true when the user starts switching
	 * accounts, false when the user continues the game.
	 */
	private static boolean isStartSwitch = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setGravity(Gravity.CENTER);
		// requestFeature has to run before setContentView, because Android rejects window features
		// once content has been added.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResources().getIdentifier(
				"iyw_activity_web_container", "layout", getPackageName()));
		setRequestedOrientation(SdkInfo.getInstance().getOrientation());
		mActivity = this;
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		int screenWidth = d.getWidth();
		int screenHeight = d.getHeight();
		// The window takes a fraction of the display. Portrait uses height/2.5 and width/1.3; any
		// other orientation uses height/1.3 and width/1.8. For example, a 1920x1080 landscape
		// display gives 830 high and 1066 wide. The same values are kept in the fields for
		// WebLoginFragment.setHAndW.
		if(SdkInfo.getInstance().getOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
			lp.height = (int) (screenHeight / 2.5);
			height = (int) (screenHeight / 2.5);
			lp.width = (int) (screenWidth / 1.3);
			width = (int) (screenWidth / 1.3);
		}else{
			lp.height = (int) (screenHeight / 1.3);
			height = (int) (screenHeight / 1.3);
			lp.width = (int) (screenWidth / 1.8);
			width = (int) (screenWidth / 1.8);
		}
		
		window.setAttributes(lp);
		Bundle action_extras = getIntent().getExtras();
		if (action_extras != null) {
			// A missing TYPE falls back to 48, which matches no case, so no fragment is shown; an
			// intent without extras also shows none.
			int action = action_extras.getInt("TYPE", 48);
			switch (action) {
			case 33:
				if (isFirstTimeShowed) {
					isFirstTimeShowed = false;
				}
				// The stored user bundle becomes the login extra. onFragmentChange adds PARAM_URL
				// to it, or to a new bundle if it is null.
				onFragmentChange(16, getLoginExtra());
				isLoginUIShowed = true;
				break;
			case 34:
				// Sign-up gets the caller's params, which invokeAction put under ACTION_PARAMS; a
				// null bundle is replaced with an empty one later.
				onFragmentChange(17, action_extras.getBundle(ACTION_PARAMS));
				break;
			case 35:
				onFragmentChange(19, null);
				break;
			case 38:
				onFragmentChange(21, null);
				break;
			case 39:
				onFragmentChange(23, null);
				break;
			case 40:
				onFragmentChange(24, null);
				break;
			case 41:
				onFragmentChange(25, null);
				break;
			}
		}
	}
	
	private Bundle getLoginExtra() {
		return UserManager.getInstance().getStoredUSerInfo(this);
	}

	/**
	 * Starts this activity for actionType with params. Only types 33, 34 and 35 keep the callback;
	 * every other type ignores it.
	 */
	public static void invokeAction(Activity activity, int actionType,
			Bundle params, ICallback callback) {
		switch (actionType) {
		case 33:
			// 记录ICallback，为了通知登陆结果
			if (!isLoginUIShowed) {
				loginCallback = callback;
			} else {
				return;
			}

			break;
		case 34:
			// Unlike login, this overwrites loginCallback unconditionally, even while a login
			// screen is showing.
			loginCallback = callback;
			break;
		case 35:
			QuitFragment.setCallback(callback);
			break;
		}

		Intent intent = new Intent();
		intent.setClass(activity, WebActivityContainer.class);
		intent.putExtra("TYPE", actionType);
		intent.putExtra(ACTION_PARAMS, params);
		activity.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onFragmentChange(int toFragment, Bundle extra) {
		// Each call begins a fresh transaction and keeps it in a static field, so show can commit
		// it; show depends on this step having just run.
		fragmentManager = getFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		switch (toFragment) {
		// 跳转到网页登录界面
		case 16:
			Log.d("change to LoginFragment");
			loginFragment = new WebLoginFragment();
			loginFragment.setHAndW(height, width);
			// The callback and extra are handed over statically before the fragment attaches;
			// WebLoginFragment.onCreateView reads the callback back through getLoginCallback.
			WebLoginFragment.setCallback(loginCallback);
			if(extra == null){
				extra = new Bundle();
			}
			extra.putString(WebLoginFragment.PARAM_URL, COMMON_URL.LOGIN_WEB);
			WebLoginFragment.setExtra(extra);
			fragmentTransaction.replace(
					UIManager.getID(this, "jh_container_layout_main_frame"),
					loginFragment);
			// Only the login screen goes on the back stack; the other screens replace the frame
			// through show without it.
			fragmentTransaction.addToBackStack(null);// 以上Id为activity的布局id
			fragmentTransaction.commit();
			break;
		case 17:
			signUpFragment = new SignUpFragment();
			SignUpFragment.setExtra(extra == null ? new Bundle() : extra);
			show(signUpFragment);
			break;
		case 19:
			quitFragment = new QuitFragment();
			show(quitFragment);
			break;
		case 21:
			bindPhoneFragment = new BindPhoneFragment();
			show(bindPhoneFragment);
			break;
		case 23:
			screenShotsFragment = new SignUpPromptFragment();
			show(screenShotsFragment);
			break;
		case 24:
			bulletinFragment = new BulletinFragment();
			show(bulletinFragment);
			break;
		case 25:
			startSwitchFragment = new StartSwitchFragment();
			show(startSwitchFragment);
			break;
		}
	}

	/**
	 * Commits the transaction begun in onFragmentChange. A transaction can be committed only once,
	 * so this must not run outside that switch.
	 */
	private void show(Fragment fragment) {
		fragmentTransaction.replace(
				UIManager.getID(this, "jh_container_layout_main_frame"),
				fragment);
		fragmentTransaction.commit();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int width = getWindow().getDecorView().getWidth();
		int height = getWindow().getDecorView().getHeight();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// A touch outside the decor view's bounds (including exactly on 0 or the full size) is
		// reported as handled, so it never reaches Activity.onTouchEvent.
		if (x > 0 && y > 0 && x < width && y < height) {
			return super.onTouchEvent(event);
		} else {
			return true;
		}
	}

	@SuppressLint("NewApi") @Override
	public void onBackPressed() {
		Log.e("WebActivityContainer onBackPressed.......................");
		isLoginUIShowed = false;//清除登陆弹框标记
		Log.e("loginFragment != null && loginFragment.isVisible() = "+(loginFragment != null && loginFragment.isVisible()));
		Log.e("quitFragment != null && quitFragment.isVisible() = "+(quitFragment != null && quitFragment.isVisible()));
		Log.e("bindPhoneFragment != null && bindPhoneFragment.isVisible() = "+(bindPhoneFragment != null && bindPhoneFragment.isVisible()));
		// When the login, quit, bind-phone or start-switch screen is visible, back closes the
		// whole activity instead of popping the back stack. For the visible login screen, the
		// caller also gets onFinished(2, null) and a login-cancelled toast.
		if ((loginFragment != null && loginFragment.isVisible()) || (quitFragment != null && quitFragment.isVisible()) || (bindPhoneFragment != null && bindPhoneFragment.isVisible()) || (startSwitchFragment != null && startSwitchFragment.isVisible())) {
			Log.e("loginCallback != null = "+(loginCallback != null && loginFragment != null && loginFragment.isVisible()));
			if (loginCallback != null && loginFragment != null && loginFragment.isVisible()) {
				loginCallback.onFinished(2, null);
				Toast.makeText(this, "登录取消", Toast.LENGTH_SHORT).show();
				LoginFragment.setIsShowSwitchingAccounts(false);
			}
			finish();
			return;
		}	
		
		// On the auto-login screen, back is swallowed until AutoLoginFragment.getIsClickSA()
		// returns true.
		if (autoLoginFragment != null && autoLoginFragment.isVisible()) {
			if (!AutoLoginFragment.getIsClickSA()) {
				return;
			}
		}
		
		// Any other screen gets default handling, which pops the fragment back stack or finishes
		// the activity.
		super.onBackPressed();
	}

	@Override
	public void onBackPress() {
		 isLoginUIShowed = false;
		 onBackPressed();
	}
	public static ICallback getLoginCallback() {
		return loginCallback;
	}
	@Override
	public void onShowFloatWidget() {
		UnionSDK.getInstance().onShowFloatWidget(this);
	}
	
	public static boolean isLoginUIShowed() {
		return isLoginUIShowed;
	}

	public static void setLoginUIStatus(boolean isShowed) {
		isLoginUIShowed = isShowed;
	}

	public static void setIsStartSwitch(boolean isSwitch) {
		isStartSwitch = isSwitch;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag here lets the next login request through invokeAction even when the
		// activity closed without a back press.
		isLoginUIShowed = false;
	}
	
}
