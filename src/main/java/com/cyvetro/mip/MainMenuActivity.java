/*
 * Hosts every screen as a fragment in R.id.view_id_content and ties the robot connections to the
 * activity lifecycle. onCreate works out a scale ratio from the display metrics into Settings,
 * loads the saved locale, sets up the rating prompt and picks the first fragment. On non-Amazon
 * devices onStop schedules a 6-second disconnect, which onStart cancels if the user returns in
 * time. If it fires, needBackToMain makes the next onStart reset to the robot selection screen.
 */
package com.cyvetro.mip;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.mip.fragments.DanceViewFragment;
import com.cyvetro.mip.fragments.ModeViewFragment;
import com.cyvetro.mip.fragments.SelectMipViewFragment;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import org.codechimp.apprater.AmazonMarket;
import org.codechimp.apprater.AppRater;
import org.codechimp.apprater.GoogleMarket;

/**
 * Main Activity started by splash screen. All fragments are shown on it.
 *
 */
public class MainMenuActivity extends FragmentActivity {

	/**
	 * Read through isActivityVisible; it is set in onStart and cleared in onStop, not in onResume
	 * or onPause as the helper names suggest.
	 */
	private static boolean activityVisible;
	/**
	 * The delayed disconnect runnable sets this, and onStart consumes it by clearing the back
	 * stack and showing the selection screen.
	 */
	private boolean needBackToMain;
	/**
	 * The pending delayed disconnect; onStart cancels it, and onStop replaces it.
	 */
	private Handler quitAppHandler;
	private Runnable quitAppRunnable;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		int densityDpi = metrics.densityDpi;
		float xdpi = metrics.xdpi;
		// The longer screen side in pixels, whatever the current orientation.
		int larger_size_px = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels
				: metrics.heightPixels;
		// For example, 1920 px at 480 dpi gives 1920 × 0.26755852 / 480 ≈ 1.07, which is within
		// 0.1 of 1.0 and is snapped to 1.0 below; 2560 px at 320 dpi gives about 2.14, which is
		// kept.
		Settings.scaleRatio = larger_size_px * 0.26755852f / densityDpi;
		Settings.density = density;
		if (Math.abs(Settings.scaleRatio - 1.0f) < Settings.MIN_AUTO_SCALE_RATIO_THREHOLD) {
			Settings.scaleRatio = Settings.DEFAULT_SCALE_RATIO;
		}
		Log.d("Density", "density = " + density + ", densityDpi = "
				+ densityDpi + ", xdpi = " + xdpi + ", widthPixels = "
				+ larger_size_px + ", scaleRatio = " + Settings.scaleRatio);

		// load locale
		Settings.loadLocale(this);
		LocaleLoader.getInstance().setup(getResources());

		// Only "GooglePlay" and "Amazon" turn on AppRater; any other value of appstoretype skips
		// it.
		final String appStoreType = getResources().getString(R.string.appstoretype);
		if(appStoreType.contentEquals("GooglePlay"))
		{
			AppRater.app_launched(this);
			AppRater.setMarket(new GoogleMarket());
		}
		else if( appStoreType.contentEquals("Amazon"))
		{
			AppRater.app_launched(this);
			AppRater.setMarket(new AmazonMarket());
		}

		// init SimpleAudioPlayer
		SimpleAudioPlayer.getInstance().setActivityContext(this);

		// force it to landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_main_menu);

		// currentMode is static, so a mode left set earlier in the same process has its fragment
		// shown again instead of the selection screen.
		if(ModeViewFragment.currentMode == null)
		{
			SelectMipViewFragment fragment = new SelectMipViewFragment();
			FragmentHelper.switchFragment(getSupportFragmentManager(),
					fragment,
					R.id.view_id_content, false);
		}
		else
		{
			FragmentHelper.switchFragment(getSupportFragmentManager(),
									ModeViewFragment.currentMode.fragment,
									R.id.view_id_content, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// force it to landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	public void onStart() {
		super.onStart();
		activityResumed();
		
		// Returning within the 6-second window cancels the pending disconnect, so the robots stay
		// connected.
		if(quitAppHandler != null && quitAppRunnable != null)
    {
    	quitAppHandler.removeCallbacks(quitAppRunnable);
    }

		if (needBackToMain) {
			FragmentHelper.clearAllBackStackFragments(getSupportFragmentManager());
			SelectMipViewFragment fragment = new SelectMipViewFragment();
			FragmentHelper.switchFragment(getSupportFragmentManager(),
					fragment,
					R.id.view_id_content, false);
			needBackToMain = false;
		}

		FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		activityPaused();
		boolean doNotPause = false;
		// While DanceViewFragment reports that it is choosing a song, stopping keeps the robots
		// connected and schedules nothing.
		if (FragmentHelper.getCurrentFragment() != null && FragmentHelper.getCurrentFragment().getClass().equals(DanceViewFragment.class))
		{
			doNotPause = ((DanceViewFragment)FragmentHelper.getCurrentFragment()).isChoosingSong();
		}
		if(doNotPause)
			return;
	    
		if(quitAppHandler != null)
	    {
	    	if(quitAppRunnable != null)
	    		quitAppHandler.removeCallbacks(quitAppRunnable);
	    	quitAppHandler = null;
	    }

	    
	    // On Amazon devices the robots are disconnected and the BLE service is unbound at once;
	    // elsewhere the disconnect waits 6000 ms on this thread's Handler.
	    if(isAmazonDevice())
	    {
	    	for(MipRobot mip : MipRobotFinder.getInstance().getMipsConnected())
				{
					mip.disconnect();
				}
				BluetoothRobot.unbindBluetoothLeService(this);

		} else {
		    if ( quitAppRunnable != null )
		    	quitAppRunnable = null;
		    quitAppRunnable = new Runnable() {
			    @Override
			    public void run() {
			        for(MipRobot mip : MipRobotFinder.getInstance().getMipsConnected())
			        {
			                mip.disconnect();
			        }
			        needBackToMain = true;
			    }
			};
			quitAppHandler = new Handler();
			quitAppHandler.postDelayed(quitAppRunnable, 6000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("BluetoothLeService", "MainMenuActivity onDestroy, unbind BLE le service");
		for(MipRobot mip : MipRobotFinder.getInstance().getMipsConnected())
		{
			mip.disconnect();
		}	
		// Amazon devices already unbound in onStop.
		if (!isAmazonDevice()) {
	        BluetoothRobot.unbindBluetoothLeService(this);
	    }
		// Ends the whole process, so no static state, such as currentMode or the Settings values,
		// outlives a destroy.
		System.exit(0);
	}
	
	@Override
	public void onBackPressed() {
		// if on SelectMipView, press back bring out MiPRobotActivity
		if ( FragmentHelper.getCurrentFragment() != null && FragmentHelper.getCurrentFragment().getClass().equals(SelectMipViewFragment.class)) {
			// CLEAR_TOP removes activities above MiPRobotActivity, and the finishapp extra makes
			// its onCreate finish at once. Back on any other fragment does nothing, because
			// super.onBackPressed is never called.
			Intent intent = new Intent(getApplicationContext(), MiPRobotActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("finishapp", true);
			startActivity(intent);
		}
	}

	// Check if the manufacturer is Amazon.
	static public boolean isAmazonDevice() {
		boolean isAmazon = false;
		String manufacture = Build.MANUFACTURER;
		if ( manufacture != null && manufacture.equalsIgnoreCase("Amazon") ) {
			isAmazon = true;
		}

		return isAmazon;
	}

	public enum AMAZON_DEVICE {
		FIRE_6("KFARWI"),
		FIRE_7("KFASWI"),
		FIRE_8_WIFI("KFSAWI"),
		FIRE_8_WAN("KFSAWA");

		private String name;

		AMAZON_DEVICE(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	static public AMAZON_DEVICE getAmazonDeviceType() {
		// An exact, case-sensitive match against each enum code; a null or unlisted model returns
		// null.
		String model = Build.MODEL;
		if ( null != model ) {
			if (model.equals(AMAZON_DEVICE.FIRE_6.getName())) {
				return AMAZON_DEVICE.FIRE_6;
			} else if (model.equals(AMAZON_DEVICE.FIRE_7.getName())) {
				return AMAZON_DEVICE.FIRE_7;
			} else if (model.equals(AMAZON_DEVICE.FIRE_8_WIFI.getName())) {
				return AMAZON_DEVICE.FIRE_8_WIFI;
			} else if (model.equals(AMAZON_DEVICE.FIRE_8_WAN.getName())) {
				return AMAZON_DEVICE.FIRE_8_WAN;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
