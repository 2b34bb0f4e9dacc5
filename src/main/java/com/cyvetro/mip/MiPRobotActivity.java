/*
 * Splash screen that shows its layout for 1000 ms and then starts MainMenuActivity without
 * finishing itself, so it stays below that activity in the task. When it is relaunched with the
 * finishapp extra, it finishes at once; Back on the selection screen uses this to close the app.
 */
package com.cyvetro.mip;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

public class MiPRobotActivity extends FragmentActivity implements Runnable {
	private final int SHOW_SPLASH_PAGE_TIME = 1000;
	private boolean startedHandler = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
	    if (intent.getBooleanExtra("finishapp", false)) {
	     finish();
	     return;
	    }

		// force it to landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.activity_mip_robot);

		// Stops one instance from posting twice; the posted run() is this activity's own.
		if (!startedHandler) {
			startedHandler = true;
			new Handler().postDelayed(this, SHOW_SPLASH_PAGE_TIME);
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void run() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
	}
}
