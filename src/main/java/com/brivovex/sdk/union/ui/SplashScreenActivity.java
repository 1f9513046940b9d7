/*
 * Shows the app's label in large white text centred on a coloured background, built in code
 * without a layout, then finishes itself after SPLASH_TIME through a Handler on the main thread.
 */
package com.brivovex.sdk.union.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 启动页，片刻后自行关闭
 */
public class SplashScreenActivity extends Activity {
    private static final long SPLASH_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getApplicationInfo().loadLabel(getPackageManager()));
        view.setTextColor(Color.WHITE);
        // setTextSize takes sp units here, so 28 scales with the user's font-size setting.
        view.setTextSize(28);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x5F));
        setContentView(view);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_TIME);
    }
}
