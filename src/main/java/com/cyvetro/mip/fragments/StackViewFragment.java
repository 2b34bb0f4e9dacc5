/*
 * Runs a weight-stacking game screen for a MiP robot. While the screen is resumed, the robot's
 * weight sensor is polled once per second. In play mode each reading becomes a fill fraction that
 * drives an animated meter, a current score and a saved best score. An AnimationDrawerFactory
 * calls back on each tick to clear a transparent SurfaceView over the background image and draw
 * the drawers registered with it. Position callbacks switch the robot drawer between fallen and
 * ready, and the play button moves the background from READY to PLAY. The background mode and the
 * music flag are static, so all instances share them.
 */
package com.cyvetro.mip.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.drawer.AnimationDrawerFactory;
import com.cyvetro.mip.drawer.StackMeterDrawer;
import com.cyvetro.mip.drawer.StackRobotDrawer;
import com.cyvetro.mip.drawer.StackScoreDrawer;
import com.cyvetro.mip.utils.DimmableButton;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most robot callbacks are left empty. Only weight and position readings change game state.
 */
public class StackViewFragment extends MipRobotViewFragment
{
	protected SurfaceView touchArea;
	private ImageView bgImageView;
	
	private Timer requestWeightTimer;
	private Bitmap bgBitmap;
	private int sfxStackPopId;
	private SoundPool sfxSound;

	private View bgmButtonView;
	private Button bgmButton;
	/**
	 * Static, so the music on/off choice carries over when the fragment is recreated in the same
	 * process.
	 */
	private static boolean isEnableBgm = true;

	private View playButtonView;
	private Button playButton;
	private View restartGameBtnView;
	/**
	 * Static and shared by every instance. setBgMode returns early when the mode is unchanged, so
	 * this field decides whether a background gets decoded at all.
	 */
	private static BG_MODE bgMode = BG_MODE.INIT;
	
	
	private StackRobotDrawer robotDrawer;
	
	private StackScoreDrawer scoreDrawer;
	private StackScoreDrawer bestScoreDrawer;
	private StackMeterDrawer meterDrawer;
	/**
	 * Counter driven by the debug weight button, starting at 20 each time the view is created.
	 */
	int value;
	
	private AnimationDrawerFactory animationDrawerFactory;

	public StackViewFragment() {
		super(R.layout.stack_view);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Putting the shared mode back to INIT lets the next onCreateView's setBgMode(READY) pass
		// the equality check and decode a fresh background.
		bgMode = BG_MODE.INIT;
		if (bgBitmap != null) {
			bgBitmap.recycle();
			bgBitmap = null;
		}
		animationDrawerFactory.destroy();
		// Each view makes its own sound pool.
		sfxSound.release();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container to attach to, no view is built and none of the drawers or listeners
		// below are set up.
		if (container == null) return null;
		LocaleLoader.getInstance().setup(getResources());
		
		View view = super.onCreateView(inflater, container, savedInstanceState);

		bgImageView = (ImageView) view.findViewById(R.id.img_id_stack_bg);
		
		// Must run before the meter drawer is built, because that drawer is given whatever
		// bgBitmap holds at that point, which is the READY background.
		setBgMode(BG_MODE.READY);
		// Allows up to five sound effects at once on the music stream. The pop sound's id is
		// handed to the meter drawer below.
		sfxSound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		sfxStackPopId = sfxSound.load(getActivity(), R.raw.sfx_stack_fill_pop, 1);
		bgmButtonView = view.findViewById(R.id.view_id_bgm);
		autoResizeToChildView((RelativeLayout) bgmButtonView);
		bgmButton = (Button)view.findViewById(R.id.btn_id_bgm);
		bgmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isEnableBgm = !isEnableBgm;
				playBGM(isEnableBgm);
			}
		});
		playButtonView = view.findViewById(R.id.view_id_bottom);
		playButton = (Button) view.findViewById(R.id.btn_id_bottom);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With more than one MiP connected, the player must confirm before the game
				// starts. Choosing cancel leaves everything as it was, since only the positive
				// button is acted on.
				if (MipRobotFinder.getInstance().getMipsConnected().size() > 1) {
					DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == AlertDialog.BUTTON_POSITIVE) {
								// Falls back to the first connected MiP when no upright robot has
								// been recorded by mipRobotDidReceivePosition.
								if (currentUprightMip == null) {
									currentUprightMip = MipRobotFinder.getInstance().firstConnectedMip();
								}
								// keep only the upright MiP connected, disconnect the others
								ArrayList<MipRobot> mipArray = new ArrayList<MipRobot>();
								for (MipRobot mip : MipRobotFinder.getInstance().getMipsConnected()) {
									if (!mip.equals(currentUprightMip)) {
										mipArray.add(mip);
									}
								}
								// If no connected MiP matched the current one, every robot would
								// be in the list. Dropping the first entry keeps one connected.
								// For example, with 3 connected and none matching, index 0 is
								// removed and 2 are disconnected.
								if (mipArray.size() == MipRobotFinder.getInstance().getMipsConnected().size() && mipArray.size() > 0) {
									mipArray.remove(0);
								}
								for (MipRobot mip : mipArray) {
									mip.disconnect();
								}
								mipArray.clear();
								setBgMode(BG_MODE.PLAY);
								robotDrawer.setState(StackRobotDrawer.STATE.FADE_OUT, StackRobotDrawer.MODE.READY);
							}
						}
					};
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.settings_tab03_multiple_mip)
							.setMessage(R.string.stack_multi_mip_content)
							.setPositiveButton(R.string.stack_okay, alertListener)
							.setNegativeButton(R.string.stack_cancel, alertListener).show();
				} else {
					setBgMode(BG_MODE.PLAY);
					robotDrawer.setState(StackRobotDrawer.STATE.FADE_OUT, StackRobotDrawer.MODE.READY);
				}
			}
		});
		
		touchArea = (SurfaceView) view.findViewById(R.id.view_id_touch_area);
		// Puts the surface above the background image with a translucent format, so the cleared
		// areas of each frame show the background beneath.
		touchArea.setZOrderOnTop(true);     
		touchArea.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		scoreDrawer = new StackScoreDrawer(getResources(), StackScoreDrawer.TYPE.CURRENT, viewRect);
		animationDrawerFactory.addAnimationDrawer(scoreDrawer);
		
		bestScoreDrawer = new StackScoreDrawer(getResources(), StackScoreDrawer.TYPE.BEST, viewRect);
		animationDrawerFactory.addAnimationDrawer(bestScoreDrawer);
		
		// The meter drawer is not registered here. The robot drawer's state listener adds it when
		// the robot drawer reaches HIDE.
		meterDrawer = new StackMeterDrawer(getResources(), maxProgressBarScoreValue, bgBitmap, viewRect);
		AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		meterDrawer.setSoundPoolSfx(sfxSound, sfxStackPopId, audioManager);
		
		//check if mip is upright?
		MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();
	 	// The starting drawer mode and the play button's enabled state come from the first
	 	// connected MiP's last known position. No connected MiP counts as fallen.
	 	if (mip!=null && mip.position == MipCommandValues.kMipPositionUpright) {
	 		robotDrawer = new StackRobotDrawer(getResources(), StackRobotDrawer.MODE.READY, viewRect, getActivity());
		 	playButton.setEnabled(true);
	 	} else {
	 		robotDrawer = new StackRobotDrawer(getResources(), StackRobotDrawer.MODE.FALLEN, viewRect, getActivity());
		 	playButton.setEnabled(false);
	 	}
	 	robotDrawer.setOnChangeStateListener(new StackRobotDrawer.OnChangeStateListener() {
			@Override
			public void OnChangeState(final StackRobotDrawer.STATE state) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The music and play buttons are visible only while the robot drawer is in
						// SHOW. In every other state they are GONE.
						int visible = state == StackRobotDrawer.STATE.SHOW ? View.VISIBLE : View.GONE;
						bgmButtonView.setVisibility(visible);
						playButtonView.setVisibility(visible);
						if (state == StackRobotDrawer.STATE.HIDE) {
							animationDrawerFactory.addAnimationDrawer(meterDrawer);
						} else {
							animationDrawerFactory.removeAnimationDrawer(meterDrawer);
						}
					}
				});
				// The meter is added on HIDE and removed on every other state. This is applied
				// both on the listener's calling thread and inside the UI-thread runnable above.
				if (state == StackRobotDrawer.STATE.HIDE) {
					animationDrawerFactory.addAnimationDrawer(meterDrawer);
				} else {
					animationDrawerFactory.removeAnimationDrawer(meterDrawer);
				}
			}
		});
		animationDrawerFactory.addAnimationDrawer(robotDrawer);
		
		addViewToAutoResizeMachine(bgmButtonView);
		addViewToAutoResizeMachine(playButtonView);
		addViewToAutoResizeMachine(view.findViewById(R.id.view_id_bottom));
		addViewToAutoResizeMachine(view.findViewById(R.id.img_radar_base_id));
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_bottom));
		
		// The stored best score seeds savedHighscore, which setStackScore compares against.
		savedHighscore = Settings.getInteger(getActivity(), Settings.STACK_HIGHSCORE);
		bestScoreDrawer.setScore(savedHighscore);
		
		value = 20;
		Button btn = (Button)view.findViewById(R.id.test_weight);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				if (bgMode == BG_MODE.PLAY) {
					value += 20;
					value -= 8;
					
					if (value < 0) value = 0;
					float percentFilled = value / maxProgressBarWeightValue;
					float score = percentFilled * weightPointMultiplier;
					meterDrawer.setAnimatedToValue(percentFilled * maxProgressBarScoreValue);
					
					setStackScore((int)score);
					// Unlike the sensor path, this does not check isReachMax. Because it already
					// runs on the UI thread, it sets the restart prompt's visibility directly.
					if (meterDrawer.getMipType().reachValue >= StackMeterDrawer.MIP_TYPE.PROGESS_100.reachValue) {
						restartGameBtnView.setVisibility(View.VISIBLE);
						meterDrawer.reachMax();
					}
				}
			}
		});
		// The test button is shown, and a screen_view analytics event is logged, only in debug
		// builds.
		if (Settings.isDebug()) {
			btn.setVisibility(View.VISIBLE);
			Bundle bundle = new Bundle();
			bundle.putString("screen_name", "StackViewController");
			
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
			firebaseAnalytics.logEvent("screen_view", bundle);
		}
		
		restartGameBtnView = view.findViewById(R.id.view_id_restart_view);
		autoResizeToChildView((RelativeLayout) restartGameBtnView);
		DimmableButton restartBtn = (DimmableButton)view.findViewById(R.id.btn_id_restart);
		restartBtn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) { 
				// Restart resets the meter, brings the robot back into view as ready, and returns
				// the background to READY so a new round needs the play button again.
				meterDrawer.restart();
				robotDrawer.setState(StackRobotDrawer.STATE.SHOW, StackRobotDrawer.MODE.READY);
				playButton.setEnabled(true);
				restartGameBtnView.setVisibility(View.INVISIBLE);
				
				setBgMode(BG_MODE.READY);
			}
		});
		
		DimmableButton cancelRestartBtn = (DimmableButton)view.findViewById(R.id.btn_id_continue);
		cancelRestartBtn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				// Continue only hides the prompt. The mode stays PLAY, so weight readings keep
				// updating the meter.
				restartGameBtnView.setVisibility(View.INVISIBLE);
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("Stack", "Stack mode onResume");

		// Applies the shared music flag each time the fragment resumes, because onPause always
		// stops the music.
		playBGM(isEnableBgm);
		
		animationDrawerFactory.start();
 		animationDrawerFactory.setOnRunListener(new AnimationDrawerFactory.OnRunListener() {
			@Override
			public void onRun() {
				// Skips frames while the surface is still being created. lockCanvas can also
				// return null when the surface is not ready, so that frame is dropped.
				if(touchArea.getHolder().isCreating()) return;	 				
				// While an overlay is shown, nothing is drawn, which leaves whatever
				// showModeViewFragment last put on the surface.
				if (!isOverlayShown) {
					Canvas canvas = touchArea.getHolder().lockCanvas();
					if (canvas != null) {
						// Clearing with CLEAR wipes the previous frame to full transparency before
						// all registered drawers paint this one.
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						animationDrawerFactory.drawAll(canvas);
						touchArea.getHolder().unlockCanvasAndPost(canvas);
					}
				}
			}
 		});

		// poll the weight sensor once per second
		requestWeightTimer = new Timer();
		// Polls from the Timer's own background thread, starting at once and then every 1000 ms,
		// until onPause cancels it.
		requestWeightTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mipReadSensorWeightLevel();
			}
		}, 0, 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.d("Stack", "Stack mode onPause");
		SimpleAudioPlayer.getInstance().stopMusic(false);
		
		animationDrawerFactory.stop();
		animationDrawerFactory.setOnRunListener(null);
		
		if (requestWeightTimer != null) {
			// A cancelled Timer cannot schedule again, so it is dropped here and a new one is made
			// in onResume.
			requestWeightTimer.cancel();
			requestWeightTimer = null;
		}
	}
	
	@Override
	public void showModeViewFragment() {
		super.showModeViewFragment();

		animationDrawerFactory.stop();
		// Blocks the calling thread in 100 ms steps until surface creation ends, so the clear
		// below can lock a canvas. An interrupt is only printed, and waiting continues.
		while (touchArea.getHolder().isCreating()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Clears the surface once after stopping the animation, so no stale frame stays visible
		// under the mode view.
		Canvas canvas = touchArea.getHolder().lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			touchArea.getHolder().unlockCanvasAndPost(canvas);
		}
	}
	
	@Override
	public void hideModeViewFragment() {
		super.hideModeViewFragment();

		animationDrawerFactory.start();
	}
	
	@Override
	public void showSettingViewFragment() {
		super.showSettingViewFragment();
		
		// Settings reuse the mode view's stop-and-clear handling and its restart on hide.
		showModeViewFragment();
	}
	
	@Override
	public void hideSettingViewFragment() {
		super.hideSettingViewFragment();
		
		hideModeViewFragment();
	}
	
	private void setBgMode(BG_MODE mode) {
		// Returning early avoids decoding the same background again. As a result, INIT is only
		// ever set by direct assignment and its drawable id 0 is never decoded.
		if (bgMode == mode) return;
		bgMode = mode;
		if (bgBitmap != null) {
			bgBitmap.recycle();
			bgBitmap = null;
		}
		// The options halve the width and height (a quarter of the pixels) and turn off density
		// scaling, and the old bitmap is recycled first.
		bgBitmap = BitmapFactory.decodeResource(getResources(), bgMode.drawableId, bitmapFactoryOptions);
		bgImageView.setImageBitmap(bgBitmap);
	}
	
	private void playBGM(boolean isEnable) {
		isEnableBgm = isEnable;
		// The button's selected state mirrors the flag, so its look tracks whether music is on.
		bgmButton.setSelected(isEnableBgm);
		if (isEnableBgm) {
			SimpleAudioPlayer.getInstance().playMusic(R.raw.bgm_snowy_hill_long, true);
		} else {
			SimpleAudioPlayer.getInstance().stopMusic(false);
		}
	}
	
	@Override
	public void deviceNotMip() {
		
	}

	@Override
	public void mipRobotDidDetectOtherMip(MipRobot mip, int otherMip) {
		
	}

	@Override
	public void mipRobotDidReceiveChestRGBLedUpdate(MipRobot mip, int red, int green, int blue, int ledIndex) {
		
	}

	@Override
	public void mipRobotDidReceiveChestRGBLedFlash(MipRobot mip, int red, int green, int blue, int on, int off) {
		
	}

	@Override
	public void mipRobotDidReceiveHeadLedUpdate(MipRobot mip, MipCommandValues.kMipHeadLedValue led1, MipCommandValues.kMipHeadLedValue led2, MipCommandValues.kMipHeadLedValue led3, MipCommandValues.kMipHeadLedValue led4) {
		
	}

	@Override
	public void mipRobotDidReceiveRadarMode(MipRobot mip, byte value) {
		
	}

	@Override
	public void mipRobotDidReceiveGestureMode(MipRobot mip, byte value) {
		
	}

	@Override
	public void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot mip, boolean isEnabled, long clapTime) {
		
	}

	@Override
	public void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot mip, boolean on) {
		
	}

	@Override
	public void mipRobotDidReceiveOdometerReading(MipRobot robot, long distance) {
		
	}
	
	@Override
	public void mipRobotDidReceiveGesture(MipRobot robot, byte gesture) {
		
	}
	@Override
	public void mipRobotFirmwareSent(MipRobot robot, int total) {
		
	}
	
	@Override
	public void mipRobotDidReceiveShake(MipRobot robot) {
		
	}
	
	@Override
	public void mipRobotDidReceiveWeightReading(MipRobot robot, byte weight, boolean isAccurate) {
		Log.d("Stack", "Did received weight reading: " + weight);
		if (bgMode == BG_MODE.PLAY) {
			// readings below 8 count as no weight
			byte testWeight = (byte)(weight - 8);
			if (testWeight < 0) testWeight = 0;
			float percentFilled = testWeight / maxProgressBarWeightValue;
			float score = percentFilled * weightPointMultiplier;
			
			meterDrawer.setAnimatedToValue(percentFilled * maxProgressBarScoreValue);
			setStackScore((int)score);
			// The prompt is raised only when the meter is not already flagged as at maximum and
			// its current type has reached the 100 percent level.
			if (!meterDrawer.isReachMax && meterDrawer.getMipType().reachValue >= StackMeterDrawer.MIP_TYPE.PROGESS_100.reachValue) {
				// Readings may arrive off the UI thread, so the prompt is shown on it.
				getActivity().runOnUiThread(new Runnable () {
					public void run() {
						restartGameBtnView.setVisibility(View.VISIBLE);
					}
				});
				meterDrawer.reachMax();
			}
		}
	}
	
	@Override
	public void mipRobotDidReceivePosition(MipRobot mip, byte value) {
		Log.d("Stack", "mipRobotDidReceivePosition: " + value);
		//check if any MIP is fallen?
		if (value != MipCommandValues.kMipPositionUpright) {
			getActivity().runOnUiThread(new Runnable () {
				public void run() {
					if (bgMode != BG_MODE.READY) {
						robotDrawer.setState(StackRobotDrawer.STATE.FADE_IN, StackRobotDrawer.MODE.FALLEN);
						setBgMode(BG_MODE.READY);
						meterDrawer.restart();
					} else {
						robotDrawer.setState(StackRobotDrawer.STATE.SHOW, StackRobotDrawer.MODE.FALLEN);
					}
					playButton.setEnabled(false);
					restartGameBtnView.setVisibility(View.INVISIBLE);

				}
			});
		} else {
			// An upright reading only matters in READY, where it records which MiP is upright for
			// the multi-MiP dialog and enables play. Upright readings during a game change
			// nothing.
			if (bgMode == BG_MODE.READY) {
				//set current focus mip
				currentUprightMip = mip;
				
				getActivity().runOnUiThread(new Runnable () {
					public void run() {
						robotDrawer.setState(StackRobotDrawer.STATE.SHOW, StackRobotDrawer.MODE.READY);
						playButton.setEnabled(true);
					}
				});
			}
		}
	}
	
	private int savedHighscore = 0;
	private void setStackScore(int score) {
		scoreDrawer.setScore(score);
		
		//check if get new highscore?
		if (score > savedHighscore) {
			savedHighscore = score;
			
			Settings.setInteger(getActivity(), Settings.STACK_HIGHSCORE, savedHighscore);
			bestScoreDrawer.setScore(savedHighscore);
			
			//celebrate
			bestScoreDrawer.setIsHighScore(true);
		}
	}
	
	@Override
	public void mipRobotDidReceiveUserData(MipRobot mip, ArrayList<Byte> userdata) {

	}
	
	@Override 
	public void mipRobotDidReceiveRadarResponse(MipRobot mip, byte distance) {

	}
	
	@Override 
	public void showBootloaderViewFragment() {
		// Stops animation and clears the surface before the parent shows the bootloader view.
		showModeViewFragment();
		
		super.showBootloaderViewFragment();
	}
	
	@Override
	public void hideBootloaderViewFragment() {
		// Restarts the animation directly rather than through hideModeViewFragment, so the
		// parent's hideModeViewFragment is not called here.
		animationDrawerFactory.start();
		
		super.hideBootloaderViewFragment();
	}

	@Override
	public void showInfoPopupMenuFragment() {
		showModeViewFragment();
		
		super.showInfoPopupMenuFragment();
	}
	
	@Override
	public void hideInfoPopupMenuFragment() {
		animationDrawerFactory.start();
		
		super.hideInfoPopupMenuFragment();
	}
	
	@Override
	public void mipRobotFirmwareToChip(MipRobot robot, int bytesWritten) {

	}
	
	@Override
	public void mipRobotNuvotonChipstatus(MipRobot robot, BluetoothRobotConstants.nuvotonBootloaderMode status) {
		
	}
	
	@Override
	public void mipRobotFirmwareDataStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareStatus status) {
		
	}
	
	@Override
	public void mipRobotFirmwareCompleteStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareCompleteStatus status) {
		
	}

	@Override
	public void mipRobotDidReceiveGameMode(MipRobot robot, byte gameMode) {

	}

	@Override
	public void mipRobotDidReceiveNumberOfClaps(MipRobot robot, int claps) {

	}

	@Override
	public void mipRobotDidReceiveIRRemoteEnabled(MipRobot robot, boolean enabled) {

	}

	/**
	 * Passed to the animation factory as its first argument when the factory is built.
	 */
	private final long ANIMATION_DELAY = 30;
	private int testValue = 0;
	private BitmapFactory.Options bitmapFactoryOptions;

	private enum BG_MODE
	{
		INIT(0),
		READY(R.drawable.img_stack_bg_1),
		PLAY(R.drawable.img_stack_bg_2);
		
		private final int drawableId;
		BG_MODE(int drawableId)
		{
			this.drawableId = drawableId;
		}
	}
	
	private MipRobot currentUprightMip = null;

	/**
	 * Adjusted weight that maps to a fill of 1.0. Multiplying by maxProgressBarScoreValue turns
	 * that into a meter target of 1000, and by weightPointMultiplier into a score of 1567.
	 */
	private float maxProgressBarWeightValue = 40;
	private float weightPointMultiplier = 1567.8f;
	private float maxProgressBarScoreValue = 1000;
	
	{
		// Instance initializer. It runs before the constructor body, so the options and the
		// animation factory exist before onCreateView uses them.
		bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inScaled = false;
		bitmapFactoryOptions.inPreferQualityOverSpeed = false;
		bitmapFactoryOptions.inSampleSize = 2;

		animationDrawerFactory = new AnimationDrawerFactory(ANIMATION_DELAY, 10);
	}
}
