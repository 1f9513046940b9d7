/*
 * Shows a two-button screen inside WebActivityContainer that lets the user either go back to the
 * game or start switching accounts. onCreateView inflates the layout by resource name and wires
 * both buttons to one shared listener, which tells them apart by view id. Either choice records
 * the outcome with WebActivityContainer.setIsStartSwitch and then finishes the hosting activity.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivovex.sdk.union.UnionSDK;
import com.brivovex.sdk.union.account.UserManager;

public class StartSwitchFragment extends BaseFragment {
	/**
	 * Static, so the listener compares ids against the buttons of the most recently inflated view;
	 * onCreateView must have run before any click arrives.
	 */
	private static Button btnContinueGame;
	private static Button btnStartSwitch;
	@SuppressLint("NewApi") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(getResources().getIdentifier(
				"iyw_fragment_start_switch", "layout", activity.getPackageName()), container, false);
		btnContinueGame = v.findViewById(getResources().getIdentifier(
				"jh_start_switch_btn_continue", "id", activity.getPackageName()));
		btnStartSwitch = v.findViewById(getResources().getIdentifier(
				"jh_start_switch_btn_switch", "id", activity.getPackageName()));

		btnContinueGame.setOnClickListener(noDoubleClickListener);
		btnStartSwitch.setOnClickListener(noDoubleClickListener);
		
		return v;
	}
	private NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener() {
		@Override
		public void onNoDoubleClick(View v) {
			int clickId = v.getId();
			// Both buttons share this listener, so the view id is the only way to know which one
			// was pressed.
			if (clickId == btnContinueGame.getId()) {
				//继续游戏
				WebActivityContainer.setIsStartSwitch(false);
				activity.finish();
			} else if (clickId == btnStartSwitch.getId()) {
				// 点击开始切换账号按钮
				UnionSDK.getInstance().onCloseFloatWidget();
				// 清空用户信息
				if (UserManager.getInstance().getUserInfo() != null) {
					// Only the access token is cleared, so the stored user object and its name
					// stay in place while its session is dropped; this is skipped when no user
					// info exists.
					UserManager.getInstance().getUserInfo().setAccessToken(null);
				}
				WebActivityContainer.setIsStartSwitch(true);
				activity.finish();
			} 
		}
	};
}
