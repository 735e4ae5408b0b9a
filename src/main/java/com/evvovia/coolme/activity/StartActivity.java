package com.evvovia.coolme.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evvovia.coolme.R;
import com.evvovia.coolme.common.AppNotificationHelper;
import com.evvovia.coolme.utils.SPHelper;

public class StartActivity extends BaseActivity {

	private boolean mIsFirst;
	private static final String KEY_FIRST_LAUNCH = "is_first";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getPreferences is private to this activity. A missing key means a first launch.
		mIsFirst = getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_FIRST_LAUNCH, true);
		setContentView(R.layout.activity_start);
	}

	@Override
	protected void onResume() {
		super.onResume();
        //如果是第一次启动
		if (mIsFirst) {
			// The flag is cleared before the 2 s delay, so a relaunch during the splash goes
			// straight to home.
			getPreferences(Context.MODE_PRIVATE).edit().putBoolean(KEY_FIRST_LAUNCH, false).commit();
			SPHelper.putLong(this, "install_time", System.currentTimeMillis());

            //开启通知栏
			AppNotificationHelper.getInstance().enableAppNotification(mContext);
			// A first launch keeps the splash for 2 s. Later launches switch at once. A resume
			// within the 2 s posts a second switch, which finds the splash finishing and stops.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						switch2Home();
					}
				}
			}, 2000);
		} else {
			switch2Home();
		}
	}

    private void switch2Home(){
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

}
