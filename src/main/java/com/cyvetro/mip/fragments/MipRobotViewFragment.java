/*
 * Base screen for driving a connected robot, with optional camera preview and video recording.
 * When its view is created it makes itself the callback target of every connected robot, asks for
 * the firmware version, shows the cached battery image, wires the mode and settings buttons to
 * overlay fragments, and starts a background firmware check. Command helpers send each drive, LED,
 * sound and IR call to every connected robot. Robot callbacks update the battery image, open the
 * bootloader when the bundled firmware is newer, and go back to robot selection on disconnect. The
 * shared isOverlayShown flag blocks a second overlay until a hide callback clears it. The video
 * fields are set only in initVideoLayout, and the preview, record and release paths run only when
 * isEnabledRecording is true.
 */
package com.cyvetro.mip.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotSound;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.utils.CameraHelper;
import com.cyvetro.mip.utils.DimmableButton;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MipRobotViewFragment extends BaseViewFragment implements ModeViewFragment.ModeViewFragmentListener, MipRobot.MipRobotInterface, SettingViewFragment.SettingViewFragmentListener, BootloaderViewFragment.BootloaderViewFragmentListener, InfoPopupMenuFragment.InfoPopupMenuFragmentListener {
	/**
	 * Log tag for the camera and recorder messages.
	 */
	private static final String TAG = "Recorder";
	/**
	 * Countdown of one-second firmware retries, shared between checkAbnormalcase and its worker
	 * thread; it starts at 0, so the first check passes the >= 0 test.
	 */
	public static int abnormal_check ;
	private static boolean isPressedSetting;
	private Logger logger = Logger.getLogger(MipRobotViewFragment.class.toString());
	/**
	 * True while an overlay (mode, settings, bootloader or info popup) is open; the button
	 * handlers test it and the hide callbacks clear it.
	 */
	public boolean isOverlayShown = false;

	//variables for camera
	boolean recording = false;
	/**
	 * True from a record tap until stopRecording; it is set even when the recorder could not be
	 * prepared.
	 */
	public boolean isRecording = false;
	/**
	 * Set only by initVideoLayout after a camera and a back-facing camera are found; every video
	 * path in the lifecycle and button code checks it first.
	 */
	public boolean isEnabledRecording;
	/**
	 * Holds the last value given to showRecButton; releaseVideoResource clears it.
	 */
	public boolean isShowRecButton;
	private Camera mCamera;
	private SurfaceView videoArea;
	/**
	 * Rebuilt by each prepareCamera call from QUALITY_HIGH with the preview size, then handed to
	 * the recorder when recording starts.
	 */
	private CamcorderProfile profile;
	/**
	 * Created lazily by prepareCamera and set back to null by releaseMediaRecorder, so null means
	 * there is no usable recorder.
	 */
	private MediaRecorder mMediaRecorder;
	SurfaceHolder holder;
	/**
	 * Tracks whether the preview is shown; onPause hides the view but sets this back to true so
	 * onResume knows to restore it.
	 */
	private boolean isShowVideoView = false;
	private LinearLayout videoBtnsLayout;
	private RelativeLayout recLayout;
	private DimmableButton btnStartVideoRec;
	private Button btnShowVideo;
	private View view;
	/**
	 * Flipped on each blink tick to choose between the two record-button images.
	 */
	private boolean isRedBtn;
	/**
	 * Non-null only while recording blinks; the null test in the record handler stops a second
	 * blink loop from starting.
	 */
	private Handler blinkRecBtnHandler;
	private Runnable blinkRecBtnRunnable;
	/**
	 * Largest supported video size found by prepareCamera; these only grow, because nothing resets
	 * them.
	 */
	int maxW = 0, maxH = 0;


	protected ImageView imageBatteryLevel;
	/**
	 * Static, so a new screen shows the last reading at once; it holds an index from 0 to 10 into
	 * BATTERY_IMAGE_LIST and starts at full.
	 */
	private static int batteryLevel = 10;

    /**
     * Eleven images, indexed by the level 0..10 that updateBatteryLevel computes.
     */
    protected final int[] BATTERY_IMAGE_LIST = {
            R.drawable.img_batterylevel_0,
            R.drawable.img_batterylevel_1,
            R.drawable.img_batterylevel_2,
            R.drawable.img_batterylevel_3,
            R.drawable.img_batterylevel_4,
            R.drawable.img_batterylevel_5,
            R.drawable.img_batterylevel_6,
            R.drawable.img_batterylevel_7,
            R.drawable.img_batterylevel_8,
            R.drawable.img_batterylevel_9,
            R.drawable.img_batterylevel_10
    };

	public MipRobotViewFragment(int layoutResourceID) {
		super(layoutResourceID);
	}

	public static byte kIRCodeGameType_LastMipStanding = (byte) 0x08;
	public static int checkAbnormal=5;
	/**
	 * The most recently created instance, set in onCreateView; the static worker thread passes it
	 * as the info popup's listener because it has no instance of its own.
	 */
	static MipRobotViewFragment currentMipRobotViewFragment;
		/**
		 * Starts a worker only when the first connected robot has no firmware date yet, supports
		 * DFU and the counter is not negative. The worker resets the counter to 5, then on each
		 * pass requests the version again, sleeps one second and counts down. With no reply,
		 * passes at 5, 4, 3, 2 and 1 only retry, and the pass at 0 decides between the info popup
		 * and the bootloader. The counter then drops to -1 and the loop ends.
		 */
		static void checkAbnormalcase() {
		MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();
			if (mip == null) {
				return;
			}

			Log.i("MipRobitViewFragment", " Check Abnormal " + mip.isDFUSupported);

			if(mip.mipFirmwareVersionDate == null & mip.isDFUSupported & abnormal_check >= 0) {
				mip.readMipFirmwareVersion();
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Checked again on the worker thread because the robot may disconnect before
					// the thread runs.
					if(MipRobotFinder.getInstance().firstConnectedMip() != null) {
						// Each started check gets a fresh five retries, whatever value an earlier
						// run left behind.
						abnormal_check = 5;

						// The loop ends early as soon as a firmware date arrives, leaving the
						// counter at whatever positive value it had reached.
						// The robot is looked up again on each pass; the loop ends once none is connected.
						MipRobot robot;
						while ((robot = MipRobotFinder.getInstance().firstConnectedMip()) != null && robot.mipFirmwareVersionDate == null & MipRobotViewFragment.abnormal_check >= 0) {
							//keep requesting the firmware version, then show popup dialog or go to boot loader
							Log.i("MipRobitViewFragment", "MipRobotFinder.getInstance().firstConnectedMip().mipFirmwareVersionDate == null & MipRobotViewFragment.abnormal_check >= 0");

							// Reached after five unanswered requests, about five seconds.
							if (MipRobotViewFragment.abnormal_check == 0) {
								Log.d("MipRobotViewFragment", "FragmentHelper.getCurrentFragment().getClass() " + FragmentHelper.getCurrentFragment().getClass().getName().contains("SettingViewFragment") + " (SettingViewFragment.class.equals(FragmentHelper.getCurrentFragment())) " + SettingViewFragment.class.equals(FragmentHelper.getCurrentFragment()));

								// When readNuvotonChipStatus_im returns kNuvotonAppMode, the info
								// popup is shown, unless one is already up or a settings screen is
								// current; any other status opens BootloaderViewFragment in the
								// overlay container.
								if (robot.readNuvotonChipStatus_im() == BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonAppMode) {
									if (!InfoPopupMenuFragment.isPoped & !FragmentHelper.getCurrentFragment().getClass().getName().contains("SettingViewFragment")) {
										InfoPopupMenuFragment infoPopupMenuFragment = new InfoPopupMenuFragment();
										infoPopupMenuFragment.setInfoPopupMenuFragmentListener(currentMipRobotViewFragment);
										FragmentHelper.switchFragment(FragmentHelper.getCurrentFragment().getActivity().getSupportFragmentManager(), infoPopupMenuFragment, R.id.view_id_overlay, false);
									}
								} else {
									final BootloaderViewFragment bootloaderViewFragment = new BootloaderViewFragment();
									FragmentHelper.switchFragment(FragmentHelper.getCurrentFragment().getActivity().getSupportFragmentManager(), bootloaderViewFragment, R.id.view_id_overlay, true);
								}
							}

							// The pause gives the robot time to answer before the next request; it
							// runs on the worker thread, so the UI is not blocked, and an
							// interrupt only logs and keeps the loop going.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							robot.readMipFirmwareVersion();
							// At 0 the decision above has run, so this moves the counter to -1 and
							// ends the loop.
							MipRobotViewFragment.abnormal_check--;
						}
					}
				}
			}).start();
			}

	}


	/**
	 * A null container means there is nowhere to attach a view, so none of the setup below runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(container == null) {
			return null;
		}

		// Registration comes first so that the firmware reply requested just below reaches this
		// fragment.
		for (MipRobot connected : MipRobotFinder.getInstance().getMipsConnected()) {
			connected.setCallbackInterface(this);
		}
		MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();
		if(mip!=null) {
			mip.readMipFirmwareVersion();
		}

		LocaleLoader.getInstance().setup(this.getResources());
		// Read by the worker in checkAbnormalcase.
		currentMipRobotViewFragment = this;
		view = super.onCreateView(inflater, container, savedInstanceState);

		imageBatteryLevel = (ImageView) view.findViewById(R.id.img_id_battery_level);
        // Shows the cached level until a fresh battery reading arrives.
        setBatteryLevel(batteryLevel);

		// A newly created view has no overlay over it yet.
		isOverlayShown = false;

		Button button = (Button) view.findViewById(R.id.btn_id_mode);
		if(button != null) button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated taps are ignored until a hide callback clears the flag, so overlays
				// don't stack.
				if(!isOverlayShown) {
					isOverlayShown = true;

					MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();
					if(mip != null) mip.getBluetoothModuleSoftwareVersion();

					// The tutorial is removed so it doesn't stay over the mode menu.
					FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_tutorial);
					ModeViewFragment modeViewFragment = new ModeViewFragment();
					modeViewFragment.setModeViewFragmentListener(MipRobotViewFragment.this);
					FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(),

							modeViewFragment, R.id.view_id_overlay, false);
					SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
					// Passing false stops the recording without restarting the preview behind the
					// overlay.
					if(isEnabledRecording && isRecording){
						stopRecording(false);
					}
				}
			}
		});

		Button settingButton = (Button) view.findViewById(R.id.btn_id_setting);
		if(settingButton != null)settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isOverlayShown) {
					isOverlayShown = true;

					pressSettingButton();
				}
			}
		});

		// Color.red, green and blue return 0..255; the byte cast keeps the bit pattern, so a
		// component of 200 is sent as -56.
		int color = getResources().getColor(R.color.green_color);
		mipSetChestRBGLedWithColor((byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));

		// The settings flag is used once: it is cleared here, then the settings overlay reopens on
		// this new screen.
		if (SettingViewFragment.isPressedSetting) {
			SettingViewFragment.isPressedSetting = false;
			pressSettingButton();
		}

		// Runs after the callbacks are registered so the firmware replies come here.
		checkAbnormalcase();

		return view;
	}

	/**
	 * True between onPause and onResume.
	 */
	protected boolean isPaused;
	
	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;

		// showVideoView(false) turns the preview flag off, so it is set back to true afterwards to
		// mark the preview for restoring in onResume; runOnUiThread runs at once when already on
		// the UI thread.
		if(isEnabledRecording && isShowVideoView){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showVideoView(false);
					isShowVideoView = true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// With no robot connected, a release build whose activity is visible drops the overlay and
		// returns to robot selection.
		MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();
		if(mip==null) {
			if(!Settings.isDebug() && MainMenuActivity.isActivityVisible()) {
				FragmentHelper.removeFragment(this.getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
				FragmentHelper.switchFragment(this.getActivity().getSupportFragmentManager(), new SelectMipViewFragment(), R.id.view_id_content, false);
			}
		}else{
			// Takes the callback back from any overlay that held it and asks for the firmware
			// version again.
			mip.setCallbackInterface(this);
			mip.readMipFirmwareVersion();

		}

		if(isEnabledRecording){
			// The flag is cleared because showVideoView toggles it, so the call below turns the
			// preview back on after the surface callback is re-added and the camera prepared.
			if(isShowVideoView) {
				isShowVideoView = false;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.addCallback(surfaceCallback);
						videoArea.setVisibility(View.INVISIBLE);

						prepareCamera();
						showVideoView(false);
					}
				});
			}

			//move the video view to the first position of its layout
			ViewGroup parentLayout = (ViewGroup) view.getParent();
			// indexOfChild returns -1 when the video view is not in a sub-layout, and
			// getChildAt(-1) returns null, so only the layout that holds it is changed. Moving it
			// to index 0 draws it before, and so beneath, its siblings; the inner loop just
			// reaches that index once.
			for (int h = 0; h < parentLayout.getChildCount(); h++) {
				ViewGroup subLayout = (ViewGroup) parentLayout.getChildAt(h);
				int index = subLayout.indexOfChild(videoArea);
				View el = subLayout.getChildAt(index);
				if (el != null) {
					for (int k = 0; k < subLayout.getChildCount(); k++) {
						if (k == index) {
							subLayout.removeView(el);
							subLayout.addView(el, 0);
							break;
						}
					}
				}
			}
		}  
	}

	/**
	 * Reads the first connected robot's cached batteryLevel rather than any callback argument.
	 */
	protected void updateBatteryLevel() {
		MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();
		if(mip != null) {
			// A zero reading is ignored, so the last image stays.
			if(mip.batteryLevel > 0) {
				int maximum_charge_level = 124;
                int minimum_charge_level = 77;
				// Maps the raw reading linearly from 77..124 onto 0..10, truncating toward zero.
				// For example, 100 gives (100 - 77) / 47 * 10 = 4.89, so image 4; 124 gives 10.
				// Readings below 77 give negative values, which setBatteryLevel turns into image 0;
				// readings above 124 (full or charging) show image 10.
				batteryLevel = Math.min(10, (int) (((float)mip.batteryLevel - minimum_charge_level) / (double) (maximum_charge_level - minimum_charge_level) * 10d));
				setBatteryLevel(batteryLevel);
			}
		}
	}

	/**
	 * An index outside 0..10 is logged and shown as image 0. The image change is posted to the UI
	 * thread so this can be called from any thread.
	 */
	protected void setBatteryLevel(int idx){
		if (idx < 0 || idx >= BATTERY_IMAGE_LIST.length) {
            logger.log(Level.SEVERE, "assign invalid value on setBatteryLevel: " + idx);
            idx = 0;
        }

		// A separate final copy is needed because the parameter may have been reassigned, and the
		// anonymous Runnable can capture only effectively final values.
		final int batteryLevel = idx;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (imageBatteryLevel != null){
					imageBatteryLevel.setImageResource(BATTERY_IMAGE_LIST[batteryLevel]);
				}
			}
		});
	}

	/**
	 * Each helper from here on sends its command to every connected robot in turn; with none
	 * connected it does nothing.
	 */
	public void mipDrive(float[] vector){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipDrive(vector);
		}
	}
	public void mipDriveForwardForMilliseconds(int milliseconds,int speed){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipDriveForwardForMilliseconds(milliseconds,speed);
		}
	}
	public void mipDriveBackwardForMilliseconds(int milliseconds,int speed){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipDriveBackwardForMilliseconds(milliseconds,speed);
		}
	}
	public void mipTurnLeftByDegrees(int degrees , int speed){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipTurnLeftByDegrees(degrees, speed);
		}
	}
	public void mipPunchLeftWithSpeed(int speed){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipPunchLeftWithSpeed(speed);
		}
	}
	public void mipPunchRightWithSpeed(int speed){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipPunchRightWithSpeed(speed);
		}
	}
	public void mipTurnRightByDegrees(int degrees, int speed){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipTurnRightByDegrees(degrees, speed);
		}
	}
	public void mipDriveDistanceByCm(int millimeter, int speed){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipDriveDistanceByCm(millimeter, speed);
		}
	}
	public void mipFalloverWithStyle(byte value){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipFalloverWithStyle(value);
		}
	}
	public void mipPlaySound(MipRobotSound mipRobotSound){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipPlaySound(mipRobotSound);
		}
	}
	public void mipSetHeadLeds(MipCommandValues.kMipHeadLedValue leftEye,
							   MipCommandValues.kMipHeadLedValue rightEye,
							   MipCommandValues.kMipHeadLedValue leftLed,
							   MipCommandValues.kMipHeadLedValue rightLed) {
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.setMipHeadLeds(leftEye,rightEye,leftLed,rightLed);
		}
	}
	public void mipSetChestRBGLedWithColor(byte red, byte green, byte blue){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.setMipChestRGBLedWithColor(red, green, blue, (byte) 1);
		}
	}
	public void mipSetChestRBGLedFlashingWithColor(byte red, byte green, byte blue, byte onTime, byte offTime)
	{
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.setMipChestRGBLedFlashingWithColor(red,green,blue,onTime,offTime);
		}
	}
	public void mipTransmitIRGameData(byte oneByteAuthToken, byte messageId, short twoByteAuthToken, byte gameAction){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.mipTransmitIRGameDataWithGameType(oneByteAuthToken, messageId, twoByteAuthToken, gameAction);
		}
	}
	public void mipReadSensorWeightLevel(){
		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.readMipSensorWeightLevel();
		}
	}

	//Bootloader view delegate methods
	@Override
	public void showBootloaderViewFragment() {
		// The overlay callbacks follow one pattern: a show sets isOverlayShown, and a hide clears
		// it and registers this fragment again on every connected robot, since the overlay may
		// have taken the callback while open.
		isOverlayShown = true;

	}

	//Bootloader view delegate methods
	@Override
	public void hideBootloaderViewFragment() {
		isOverlayShown = false;

		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.setCallbackInterface(this);
		}
	}

	//InfoPopupMenuFragment delegate methods
	@Override
	public void showInfoPopupMenuFragment() {
		isOverlayShown = true;
	}

	//InfoPopupMenuFragment delegate methods
	@Override
	public void hideInfoPopupMenuFragment() {
		isOverlayShown = false;

		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.setCallbackInterface(this);
		}
	}

	//ModeViewFragment delegate methods

	@Override
	public void showModeViewFragment() {
		isOverlayShown = true;
	}

	@Override
	public void hideModeViewFragment() {
		isOverlayShown = false;

		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.setCallbackInterface(this);
		}
	}


	//SettingViewFragment delegate methods

	@Override
	public void showSettingViewFragment() {
		// Settings show and hide reuse the mode variants, which set the same flag;
		// hideModeViewFragment already registers again, so the loop below repeats that.
		isOverlayShown = true;

		showModeViewFragment();
	}

	@Override
	public void hideSettingViewFragment() {
		isOverlayShown = false;

		hideModeViewFragment();

		for (MipRobot mip: MipRobotFinder.getInstance().getMipsConnected()) {
			mip.setCallbackInterface(this);
		}
	}

	//mip delegate methods

	@Override
	public void mipDeviceReady(MipRobot mip) {
		// Seconds since the epoch; mipDeviceDisconnected subtracts this to get the session length,
		// and debug builds leave it unchanged.
		if(!Settings.isDebug())
			connectedTime = System.currentTimeMillis() / 1000;
	}

	@Override
	public void mipDeviceDisconnected(MipRobot mip) {
		Bundle flurryParams = new Bundle();
		// Session length in seconds, for example 1300 - 1000 = 300 when the robot connected at
		// 1000.
		flurryParams.putLong("Time", System.currentTimeMillis() / 1000 - connectedTime);

		FirebaseAnalytics.getInstance(getContext()).logEvent("MipConnected", flurryParams);
		// Detached so the disconnected robot no longer calls back into this fragment.
		mip.setCallbackInterface(null);

		// Navigation happens only when the activity is visible, no robots remain and the selection
		// screen is not already current. The back stack, overlay and tutorial are cleared first, so
		// going back cannot return to a robot screen.
		if(MainMenuActivity.isActivityVisible() && MipRobotFinder.getInstance().getMipsConnected().size() == 0) {
			Fragment fragment = FragmentHelper.getCurrentFragment();
			Class currentFragment = null;

			if (fragment != null)
				currentFragment = fragment.getClass();

			if (currentFragment != null && !currentFragment.equals(SelectMipViewFragment.class) &&
					this.getActivity().getSupportFragmentManager() != null) {
				FragmentHelper.clearAllBackStackFragments(this.getActivity().getSupportFragmentManager());
				FragmentHelper.removeFragment(this.getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
				FragmentHelper.removeFragment(this.getActivity().getSupportFragmentManager(), R.id.view_id_tutorial);
				FragmentHelper.switchFragment(this.getActivity().getSupportFragmentManager(), new SelectMipViewFragment(), R.id.view_id_content, false);

			}
		}
	}


	@Override
	public void mipRobotDidReceiveBatteryLevelReading(MipRobot mip, int percentage) {
		Log.d("MipRobotViewFragment", "mipRobotDidReceiveBatteryLevelReading: " + percentage);
		// The percentage argument is only logged; the image is computed from the robot's
		// batteryLevel field.
		updateBatteryLevel();
	}

	@Override
	public void mipRobotDidReceivePosition(MipRobot mip, byte position) {
		Log.d("MipRobotViewFragment", "mipRobotDidReceivePosition: " + position);
	}

	@Override
	public void mipRobotDidReceiveHardwareVersion(MipRobot mip, int mipVersion, int mipVoiceFirmwareVersion) {
		Log.d("MipRobotViewFragment", "mipRobotDidReceiveHardwareVersion: " + mipVersion + " mipVoiceFirmwareVersion: " + mipVoiceFirmwareVersion);
	}

	@Override
	public void mipRobotDidReceiveSoftwareVersion(MipRobot mip, Date mipSoftwareVersionDate, int mipFirmwareVersionId) {
		Log.d("MipRobotViewFragment", "mipRobotDidReceiveSoftwareVersionDate: " + mipSoftwareVersionDate.toString() + " mipFirmwareVersionId: "
				+ mipFirmwareVersionId);

		// Fixed pattern and locale so the bundled firmware date string parses the same on any
		// device locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		Log.d("SettingViewFragment", " SimpleDateFormat(yyyyMMdd, Locale.US) "+simpleDateFormat.format(MipRobotFinder.getInstance().firstConnectedMip().mipFirmwareVersionDate));

		Date latestFirmwareVersionDate = null;

		Log.d("SettingViewFragment", "mip.isDFUSupported) "+mip.isDFUSupported);

		try {
			latestFirmwareVersionDate = simpleDateFormat.parse(BootloaderViewFragment.MIP_FIRMWARE_DATE_STRING); // date of the firmware bundled with the app

		} catch (ParseException e) {
			e.printStackTrace();
		}
		if(mip.isDFUSupported & latestFirmwareVersionDate.after(MipRobotFinder.getInstance().firstConnectedMip().mipFirmwareVersionDate))//show the bootloader when the bundled firmware is newer than the robot's
		{
			// A listener is set so the bootloader's hide callback clears the overlay flag and
			// restores the robot callbacks.
			BootloaderViewFragment bootloader = new BootloaderViewFragment();
			bootloader.setBootloaderViewFragmentListener(this);
			FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), bootloader, R.id.view_id_overlay, true);


		}
	}

	@Override
	public void mipRobotDidReceiveVolumeLevel(MipRobot mip, int volumeLevel) {
		Log.d("MipRobotViewFragment", "mipRobotDidReceiveVolumeLevel: " + volumeLevel);
	}

	@Override
	public void mipRobotDidReceiveWeightReading(MipRobot mip, byte weightLevel, boolean chargePortIsFull) {
	}

	@Override
	public void mipRobotDidReceiveIRCommand(MipRobot mip, ArrayList<Byte> irCommand, int message) {
		Log.d("MipRobotViewFragment", "mipRobotDidReceiveIRCommand: " + irCommand.toString());
	}

	/**
	 * Returns false for every command; subclasses can override this.
	 */
	@Override
	public boolean mipRobotBluetoothDidProcessedReceiveRobotCommand(MipRobot mip, RobotCommand rc) {
		return false;
	}

	@Override
	public void mipRobotDidReceiveToyActivationStatus(MipRobot mip, boolean hasEverBeenActivated, boolean isBeingActivated, boolean isHackerRobot, boolean isHackerRobotBeingActivated) {
		// Runs only for a robot that was activated before and is not activating now; the Settings
		// flag stops the block from repeating once set.
		if(hasEverBeenActivated && !isBeingActivated){
			if(!Settings.isSetFlurryActivated){

				if(!Settings.isDebug())
				{
					// Upload is marked on the robot before the matching analytics event is logged,
					// the event name depending on whether the robot type is MipType_CoderMip.
					mip.setMipActivationProductUploaded();
					if(mip.mipRobotType==MipRobot.MipType_CoderMip) {
						Bundle flurryParams = new Bundle();
						FirebaseAnalytics.getInstance(getContext()).logEvent(Settings.FlurryCoderMipProductActivation, flurryParams);

					}
					else
					{
						Bundle flurryParams = new Bundle();
						FirebaseAnalytics.getInstance(getContext()).logEvent(Settings.FlurryProductActivation, flurryParams);
					}
				}


				Log.d("MipRobotViewFragment", "Hooray first time playing with Mip!");
				Settings.isSetFlurryActivated = true;
			}
		}
		// This branch has no once-only flag, so it runs every time a status with these values
		// arrives.
		if(isHackerRobot && !isHackerRobotBeingActivated){
			if(!Settings.isDebug())
			{
				mip.setMipActivationHackerUploaded();

				if(mip.mipRobotType==MipRobot.MipType_CoderMip) {
					Bundle flurryParams = new Bundle();
					FirebaseAnalytics.getInstance(getContext()).logEvent(Settings.FlurryCoderMipProductActivation, flurryParams);

				}else
				{
					Bundle flurryParams = new Bundle();
					FirebaseAnalytics.getInstance(getContext()).logEvent(Settings.FlurryUARTActivation, flurryParams);
				}
			}


			Log.d("MipRobotViewFragment", "Hooray Hacker UART has been used for the first time"); 
		}
	}

	@Override
	public void mipRobotIsCurrentlyInBootloader(MipRobot mip, boolean isInBootloader) {
		
	}

	//local methods

	protected void pressSettingButton() {
		// Used by the settings button and by onCreateView; the button sets isOverlayShown itself
		// before calling. The tutorial is removed, a sound played, settings opened, and any
		// recording stopped without preview.
		FragmentHelper.removeFragment(this.getActivity().getSupportFragmentManager(), R.id.view_id_tutorial);
		SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);

		SettingViewFragment settingViewFragment = new SettingViewFragment();
		settingViewFragment.setSettingViewFragmentListener(MipRobotViewFragment.this);
		FragmentHelper.switchFragment(this.getActivity().getSupportFragmentManager(), settingViewFragment, R.id.view_id_overlay, false);

		if(isEnabledRecording && isRecording){
			stopRecording(false);
		}
	}
	//check whether the device has a camera with the given facing
	private boolean checkCameraFacing(final int facing) {
		// Returns true at the first camera with the requested facing; with no cameras the loop is
		// skipped and false is returned.
		final int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}

	public boolean hasBackFacingCamera() {
		// 0 and 1 are the values of Camera.CameraInfo.CAMERA_FACING_BACK and CAMERA_FACING_FRONT.
		final int CAMERA_FACING_BACK = 0;
		return checkCameraFacing(CAMERA_FACING_BACK);
	}

	public boolean hasFrontFacingCamera() {
		final int CAMERA_FACING_FRONT = 1;
		return checkCameraFacing(CAMERA_FACING_FRONT);
	}

	/**
	 * Without a camera feature or a back camera it returns before setting isEnabledRecording, and
	 * every video path stays off. Otherwise it finds the video views, hides the preview, and wires
	 * the show-video and record buttons.
	 */
	public void initVideoLayout(View v) {
		PackageManager mPackageManager = this.getActivity().getPackageManager();
		if (!mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			return;
		}
		if(hasBackFacingCamera() == false) {
			return;
		}

		isEnabledRecording = true;

		//video view
		videoArea = (SurfaceView) v.findViewById(R.id.view_id_video_area);
		holder = videoArea.getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);

		// Hidden until showVideoView makes it visible.
		videoArea.setVisibility(View.INVISIBLE);

		btnShowVideo = (Button) v.findViewById(R.id.btn_id_show_video);

		btnShowVideo.setBackgroundResource(R.drawable.btn_video_start);
		btnShowVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.btn_id_show_video){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showVideoView(true);
						}
					});
				}
			}
		});

		btnStartVideoRec = (DimmableButton)v.findViewById(R.id.btn_id_rec_video);
		btnStartVideoRec.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.btn_id_rec_video){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each check returns 0 when granted and -1 when denied, so the sum
							// equals PERMISSION_GRANTED only when all three are granted; otherwise
							// all three are requested together.
							if(ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.WRITE_EXTERNAL_STORAGE)
									+ ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.CAMERA)
									+ ContextCompat.checkSelfPermission(getActivity(),
									Manifest.permission.RECORD_AUDIO)
									== PackageManager.PERMISSION_GRANTED) {
								if(isRecording)
								{
									SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button2);
									stopRecording(true);
								}
								else{
									SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
									// The camera must be unlocked before MediaRecorder can take it
									// with setCamera.
									mCamera.unlock();
									if(mMediaRecorder != null){
										mMediaRecorder.reset();
										mMediaRecorder.setCamera(mCamera);
										// Sources are set before setProfile, which needs them to
										// be set first.
										mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
										mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
										// Kept so stopRecording can hand the finished file to the
										// media scanner.
										videoFilePath = CameraHelper.getOutputMediaFile(2).toString();
										mMediaRecorder.setOutputFile(videoFilePath);

										// The default size is the largest supported video size
										// from prepareCamera; it is 0x0 when that list was null,
										// and then setVideoSize below is skipped.
										int outputWidth = maxW;
										int outputHeight = maxH;
										//On Amazon devices other than Fire 6 and Fire 7, record at the preview frame size.
										if(MainMenuActivity.isAmazonDevice() &&
												MainMenuActivity.getAmazonDeviceType() != null &&
                                                MainMenuActivity.getAmazonDeviceType() != MainMenuActivity.AMAZON_DEVICE.FIRE_6 &&
												MainMenuActivity.getAmazonDeviceType() != MainMenuActivity.AMAZON_DEVICE.FIRE_7) {
											outputWidth = profile.videoFrameWidth;
											outputHeight = profile.videoFrameHeight;
										}

										// A setVideoSize call after setProfile replaces the
										// profile's frame size.
										mMediaRecorder.setProfile(profile);

										if(outputWidth > 0 && outputHeight > 0){
											mMediaRecorder.setVideoSize(outputWidth, outputHeight);
										}

										int rotation = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
										// Same mapping as prepareCamera's display orientation, so
										// the file plays the way the preview looked; ROTATION_270,
										// for example, gives a hint of 180.
										switch (rotation)
										{
											case Surface.ROTATION_0: mMediaRecorder.setOrientationHint(0); break;
											case Surface.ROTATION_90: mMediaRecorder.setOrientationHint(0); break;
											case Surface.ROTATION_180: mMediaRecorder.setOrientationHint(270); break;
											case Surface.ROTATION_270: mMediaRecorder.setOrientationHint(180); break;
										}

										try {
											if(mMediaRecorder != null) {
												mMediaRecorder.prepare();
											}
										} catch (IllegalStateException e) {
											Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
											releaseMediaRecorder();
										} catch (IOException e) {
											Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
											releaseMediaRecorder();
										}
										// A failed prepare has released the recorder and set it to
										// null, so start is tried only after a successful prepare.
										if(mMediaRecorder != null) {
											try {
												mMediaRecorder.start();
												// stopRecording uses this to make recordings at
												// least one second long.
												startRecordTime = System.currentTimeMillis();
											}catch (Exception ex){
												Log.d(TAG, "Exception starting MediaRecorder: " + ex.getMessage());
												// As when prepare fails: no recorder, so stop has nothing to stop.
												releaseMediaRecorder();
											}
										}
									}
									// Set even when the recorder is missing; stopRecording then
									// skips stop and only resets the state.
									isRecording=true;
									btnStartVideoRec.setBackgroundResource(R.drawable.btn_video_rec_02);

									// The handler belongs to the UI thread this runs on; the
									// runnable swaps the button image every 1000 ms.
									if(blinkRecBtnHandler == null){
										blinkRecBtnHandler = new Handler();
										blinkRecBtnRunnable = new Runnable(){
											@Override
											public void run() {
												isRedBtn = !isRedBtn;
												if(isRedBtn){
													btnStartVideoRec.setBackgroundResource(R.drawable.btn_video_rec_02);
												}else{
													btnStartVideoRec.setBackgroundResource(R.drawable.btn_video_rec_01);
												}

												// Reposts itself, so it keeps blinking until
												// stopRecording removes it.
												blinkRecBtnHandler.postDelayed(blinkRecBtnRunnable, 1000);
											}
										};
										blinkRecBtnHandler.postDelayed(blinkRecBtnRunnable, 1000);
									}
								}
							} else {
								// Request code 10000 is the same one showVideoView uses.
								ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
														Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
												10000);
							}
						}
					});

				}
			}
		});
		recLayout = (RelativeLayout)v.findViewById(R.id.rec_btn_layout);
		recLayout.setVisibility(View.INVISIBLE);

		videoBtnsLayout = (LinearLayout) v.findViewById(R.id.video_btns_layout);
		videoBtnsLayout.setBackgroundColor(Color.TRANSPARENT);

		// The surface callback prepares the camera once the surface has a size.
		holder.addCallback(surfaceCallback);
	}

	/**
	 * When shown, the record controls appear only if the preview is visible; when hidden, both
	 * layouts are hidden.
	 */
	public void showRecButton(boolean isShow){
		isShowRecButton = isShow;
		if(isShow){
			videoBtnsLayout.setVisibility(View.VISIBLE);
			recLayout.setVisibility(View.INVISIBLE);

			if(isShowVideoView){
				recLayout.setVisibility(View.VISIBLE);
				btnStartVideoRec.setVisibility(View.VISIBLE);
			}
		}else{
			videoBtnsLayout.setVisibility(View.INVISIBLE);
			recLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only surfaceChanged acts: each size or format change runs prepareCamera again. Created and
	 * destroyed do nothing.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			prepareCamera();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Reset then release frees the recorder; locking gives the camera back to this app after the
	 * unlock done for recording.
	 */
	private void releaseMediaRecorder() {
		if(mMediaRecorder != null){
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			mCamera.lock();
		}
	}

	/**
	 * Lock, stop preview, then release; the null lets the next prepareCamera open a fresh camera.
	 */
	private void releaseCamera() {
		if (mCamera != null){
			mCamera.lock();
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Opens the default camera if needed, picks the preview size that suits the surface, records
	 * the largest video size, and sizes the profile to the preview. It then sets the orientation,
	 * attaches the surface and leaves an idle recorder. It returns false when the surface cannot
	 * be attached, and the recorder is then left as it was.
	 */
	private boolean prepareCamera() {
		if(mCamera == null) mCamera = CameraHelper.getDefaultCameraInstance();

		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setRecordingHint(true);

		Camera.Size previewSize = CameraHelper.getOptimalPreviewSize(
				parameters.getSupportedPreviewSizes(), videoArea.getWidth(), videoArea.getHeight());

		List<Camera.Size> videoSizeList = mCamera.getParameters().getSupportedVideoSizes();
		if(videoSizeList != null){
			
			for (Camera.Size size : videoSizeList){
				// Both width and height must be larger: 1920x1080 then 1280x720 keeps 1920x1080,
				// while 1280x720 then 1920x1080 moves up to 1920x1080.
				if(size.width > maxW && size.height > maxH){
					maxW = size.width;
					maxH = size.height;
				}
			}
		}

		// Fetched fresh on each call, then given the preview frame size chosen above.
		profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		profile.videoFrameWidth = previewSize.width;
		profile.videoFrameHeight = previewSize.height;
		parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);

		int rotation = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		switch (rotation)
		{
			case Surface.ROTATION_0: mCamera.setDisplayOrientation(0); break;
			case Surface.ROTATION_90: mCamera.setDisplayOrientation(0); break;
			case Surface.ROTATION_180: mCamera.setDisplayOrientation(270); break;
			case Surface.ROTATION_270: mCamera.setDisplayOrientation(180); break;
		}
		mCamera.setParameters(parameters);

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
			return false;
		}

		if(mMediaRecorder == null) mMediaRecorder = new MediaRecorder();
		// Reset puts the recorder in its idle state, so the record handler can configure it from
		// scratch.
		mMediaRecorder.reset();
		return true;
	}

	/**
	 * isPreview chooses whether the preview restarts afterwards: the record and hide buttons pass
	 * true, while the mode and settings paths pass false.
	 */
	private void stopRecording(boolean isPreview) {
		if(isRecording) {
			btnStartVideoRec.setBackgroundResource(R.drawable.btn_video_rec_01);
			blinkRecBtnHandler.removeCallbacks(blinkRecBtnRunnable);
			blinkRecBtnRunnable = null;
			blinkRecBtnHandler = null;
			if(mMediaRecorder != null) {
				// MediaRecorder.stop throws when no data has been received yet. A stop 300 ms
				// after start sleeps a full 1000 ms, not the remaining 700, and blocks the calling
				// thread.
				if(System.currentTimeMillis() - startRecordTime < 1000){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mMediaRecorder.stop();
				// The scan makes the new file visible to media apps.
				reloadMediaFile(getActivity(), videoFilePath);
			}

			// prepareCamera attaches the surface again and resets the recorder, and the lock takes
			// the camera back for the app.
			prepareCamera();
			mCamera.lock();
			isRecording = false;

			Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.saved_video_title),Toast.LENGTH_SHORT).show();

			if(isPreview){
				mCamera.startPreview();
			}
		}
	}

	/**
	 * Set when MediaRecorder.start succeeds.
	 */
	private long startRecordTime;

	/**
	 * Toggles the preview when camera and audio permissions are both granted; otherwise the state
	 * is left alone and the permissions are requested. isBtnClicked only decides whether a sound
	 * plays.
	 */
	private void showVideoView(boolean isBtnClicked) {

		if(ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) +
                ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {

			isShowVideoView = !isShowVideoView;
			if (isShowVideoView) {

				if (isBtnClicked) SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
				videoArea.setVisibility(View.VISIBLE);
				videoArea.setZOrderOnTop(false);
				if (mCamera != null) {
					mCamera.unlock();
					mCamera.lock();
					mCamera.startPreview();
				}

				recLayout.setVisibility(View.VISIBLE);
				btnStartVideoRec.setVisibility(View.VISIBLE);
				btnStartVideoRec.setBackgroundResource(R.drawable.btn_video_rec_01);
				btnShowVideo.setBackgroundResource(R.drawable.btn_video_start_off);
				view.invalidate();
			} else {
				if (isBtnClicked) SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button2);
				if (isRecording) {
					stopRecording(true);
					// The recorder is reset after stopRecording so no stopped session stays
					// configured.
					mMediaRecorder.reset();
				}
				if (mCamera != null) {

					mCamera.lock();
					mCamera.stopPreview();
				}
				recLayout.setVisibility(View.INVISIBLE);

				videoArea.setVisibility(View.INVISIBLE);
				btnShowVideo.setBackgroundResource(R.drawable.btn_video_start);
			}
		}
		else {

			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA,  Manifest.permission.RECORD_AUDIO},
					10000);
		}
    }

	/**
	 * The recorder is released before the camera because releaseMediaRecorder locks mCamera, which
	 * releaseCamera sets to null. The flags are cleared so onResume won't restore the preview.
	 */
	public void releaseVideoResource() {
		if(isEnabledRecording){
			releaseMediaRecorder();
			releaseCamera();
			isShowVideoView = false;
			isRecording = false;
			isShowRecButton = false;
		}
	}

	/**
	 * Path of the last started recording; stopRecording passes it to reloadMediaFile.
	 */
	private String videoFilePath;
	/**
	 * Scans one path with no MIME types given; the completion listener does nothing.
	 */
	public void reloadMediaFile(Context context, String filePath){
		MediaScannerConnection.scanFile(context, new String[] { filePath },
		null,
		new MediaScannerConnection.OnScanCompletedListener() {
		public void onScanCompleted(String path, Uri uri) 
		{
		}
		});
	}
}
