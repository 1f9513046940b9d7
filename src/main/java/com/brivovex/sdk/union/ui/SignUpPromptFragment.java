/*
 * Shows the just-registered account name and password, set earlier through the static signUpInfo,
 * and counts down from 5 once per second on the button. A tap on the button or the countdown
 * reaching 0 finishes the activity and shows the bulletin, and isFinish keeps that from happening
 * twice.
 */
package com.brivovex.sdk.union.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivovex.sdk.union.ui.res.UIManager;

public class SignUpPromptFragment extends BaseFragment {

	private Button btn_ok;
	/**
	 * Static so signUpInfo can fill them before this fragment exists; if it was never called, the
	 * labels show null.
	 */
	private static String my_name;
	private static String my_pass;
	private TextView tv_name;
	private TextView tv_pass;
	private boolean isFinish = false;
	/**
	 * Seconds left before the countdown finishes the activity on its own.
	 */
	private int number = 5;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(this.getResources()
				.getIdentifier("yw_fragment_sign_up_prompt", "layout",
						activity.getPackageName()), container, false);

		btn_ok = view.findViewById(this.getResources().getIdentifier(
				"jh_sign_up_btn_ok", "id", activity.getPackageName()));

		btn_ok.setOnClickListener(noDoubleClickListener);

		tv_name = view.findViewById(UIManager.getID(activity, "yw_sign_up_tv_name"));
		tv_pass = view.findViewById(UIManager.getID(activity, "yw_sign_up_tv_pass"));

		tv_name.setText("账号：" + my_name);
		tv_pass.setText("密码：" + my_pass);

		btn_ok.setText("进入游戏 (" + number + ")");

		update();

		return view;
	}

	private NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener() {

		@Override
		public void onNoDoubleClick(View v) {
			int id = v.getId();

			if (id == btn_ok.getId()) {
				if (!isFinish) {
					isFinish = true;
					activity.finish();
					BulletinFragment.showBulletin(activity);
				}
			}
		}
	};

	public static void signUpInfo(String name, String pass){
		my_name = name;
		my_pass = pass;
	}

	/**
	 * 每秒更新倒计时，结束后进入游戏
	 */
	private void update() {
		// Each run schedules the next only while number is above 0: from 5 the button shows 4, 3,
		// 2, 1, 0, and at 0 the activity finishes about five seconds after creation unless a tap
		// did so first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				number--;
				btn_ok.setText("进入游戏(" + number + ")");
				if (number <= 0) {
					if (!isFinish) {
						isFinish = true;
						activity.finish();
						BulletinFragment.showBulletin(activity);
					}
				} else {
					update();
				}

			}
		}, 1000);
	}
}
