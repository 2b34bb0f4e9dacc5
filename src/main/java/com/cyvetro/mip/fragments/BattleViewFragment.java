/*
 * Runs a laser battle game on top of the drive screen: touches on two laser pads fire infrared
 * game data from the robot, and infrared packets of the same game type from another robot cost hit
 * points. An AnimationDrawerFactory repeatedly calls the run listener set in onResume, which locks
 * either the opening surface or touchArea, draws the joysticks, then draws the laser and robot
 * drawers through extraDrawForOnTouch. onCreateView must run before the play button is pressed,
 * since it builds the bitmaps and drawers that the play handler registers. gotShot sets the death
 * flag and starts the chest light flash and the robot wobble, both guarded by flags so a hit
 * during a running effect does not restart it.
 */
package com.cyvetro.mip.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotSound;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.drawer.AnimationDrawerFactory;
import com.cyvetro.mip.drawer.BattleLaserDrawer;
import com.cyvetro.mip.drawer.BattleOpeningDrawer;
import com.cyvetro.mip.drawer.BattleRobotDrawer;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class BattleViewFragment extends DriveViewFragment implements BattleLaserDrawer.BattleLaserDrawerListener {
	
	private Button mPlayButton;
	private View mBottomView;
	
	/**
	 * Static, so the music on/off choice outlasts this fragment and is shared by every instance;
	 * onCreateView and onResume both reapply it.
	 */
	private static boolean isEnableBgm = true;
	private View mBgmView;
	
	/**
	 * Power passed to mipTransmitIRGameData with every laser shot.
	 */
	private byte kMipPewTransmissionPower = 30;
	/**
	 * Hit points removed from robotDrawer for each received shot.
	 */
	private final float kMipPewDamage = 12; // hp
	
	private final long ANIMATION_DELAY = 66;
	private final int MAX_EFFECT_DRAWER = 5;
	private Random random;

	private SurfaceView mOpeningView;
	
	private AnimationDrawerFactory animationDrawerFactory;
	/**
	 * Set by gotShot when hp reaches 0 and cleared by the play button; while true, laser touches
	 * are ignored and incoming IR commands are dropped.
	 */
	private boolean isDead = false;
	private boolean isFlashingHeadLED = false;
	private boolean isGotHitFlashing = false;
	
	/**
	 * Turns played one every 100 ms by doNextMipVibrate; the sign picks the direction, so these
	 * six entries give three right-left wobbles.
	 */
	private float[] mipVibrateAngles = new float[] { 5.0f, -5.0f, 5.0f, -5.0f, 5.0f, -5.0f };
	private int mipVibrateIndex = 0;
	private boolean isMipVibrating = false;
	
	private BattleRobotDrawer robotDrawer;

	private Vibrator vibrator;
	/**
	 * Holds a color resource id, not a color value; it is resolved through getResources().getColor
	 * each time it is sent to the robot.
	 */
	private int chestLightColor;
	
	private FrameLayout laserLeftTouchArea;
	private FrameLayout laserRightTouchArea;
	
	private BattleLaserDrawer laserLeftDrawer;
	private BattleLaserDrawer laserRightDrawer;
	
	/**
	 * Decoded in onCreateView and recycled in onDestroyView; both laser drawers share this one
	 * map.
	 */
	private HashMap<BattleLaserDrawer.BITMAP, Bitmap> laserBitmaps;//all the laser bitmap using the laser type
	
	public BattleViewFragment() {
		super(R.layout.battle_view);
		
		Log.i(BoxingViewFragment.class.getName(), "constructor");
		this.random = new Random(System.currentTimeMillis());
		this.leftJoystickDrawableId = R.drawable.img_joystick_left;
		this.rightJoystickDrawableId = R.drawable.img_joystick_right;
		this.outerRingDrawableId = R.drawable.img_joystick_outer_ring;
		this.singleJoystickDrawableId = R.drawable.img_joystick_single;
	
		this.animationDrawerFactory = new AnimationDrawerFactory(ANIMATION_DELAY, MAX_EFFECT_DRAWER);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Recycles each bitmap decoded in onCreateView; the loop relies on every BITMAP value
		// having been put into the map there.
		for (BattleLaserDrawer.BITMAP bitmap : BattleLaserDrawer.BITMAP.values()) {
			laserBitmaps.get(bitmap).recycle();
		}
		laserBitmaps.clear();
		this.animationDrawerFactory.destroy();
		SimpleAudioPlayer.getInstance().stopMusic(true);
		System.gc();
		Log.d("Battle", "Battle onDestroyView");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		mOpeningView = (SurfaceView) view.findViewById(R.id.view_id_opening);
        // The opening surface stays beneath other windows and gets a transparent format, so the
        // clear in the draw loop leaves it see-through.
        mOpeningView.setZOrderOnTop(false);
        mOpeningView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Makes the draw loop target mOpeningView instead of touchArea until play is pressed.
        this.isOpening = true;//init opening animation
		
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		mBgmView = view.findViewById(R.id.view_id_bgm);
		autoResizeToChildView((RelativeLayout) mBgmView);
		final Button bgmButton = (Button) view.findViewById(R.id.btn_id_bgm);
		bgmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isEnableBgm = !isEnableBgm;
				bgmButton.setSelected(isEnableBgm);
				if (isEnableBgm) {
					SimpleAudioPlayer.getInstance().playMusic(R.raw.bgm_final_act_long, true);
				} else {
					SimpleAudioPlayer.getInstance().stopMusic(false);
				}
			}
		});
		// Reflects the static setting when the view is rebuilt, so the button state matches the
		// music started or stopped just below.
		bgmButton.setSelected(isEnableBgm);
		if (isEnableBgm) {
			SimpleAudioPlayer.getInstance().playMusic(R.raw.bgm_final_act_long, true);
		} else {
			SimpleAudioPlayer.getInstance().stopMusic(false);
		}
		
		mBottomView = view.findViewById(R.id.view_id_bottom_play);
		mPlayButton = (Button) view.findViewById(R.id.btn_id_bottom);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The restart sound plays only when leaving the death screen, not on the
						// first start.
						if (isDead) {
							SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_lms_restart);
						}
						mBgmView.setVisibility(View.GONE);
						mBottomView.setVisibility(View.GONE);
						
						isDead = false;
						// gotShot removes the two laser drawers on death but leaves robotDrawer
						// registered, so the factory is cleared before all three game drawers are
						// added again.
						animationDrawerFactory.clear();
						
						// This class attaches the laser pad listeners only here, so the lasers
						// cannot be pressed until play is first tapped.
						laserLeftTouchArea.setOnTouchListener(BattleViewFragment.this);
						laserRightTouchArea.setOnTouchListener(BattleViewFragment.this);
						
						animationDrawerFactory.addAnimationDrawer(laserLeftDrawer);
						animationDrawerFactory.addAnimationDrawer(laserRightDrawer);
						animationDrawerFactory.addAnimationDrawer(robotDrawer);
						robotDrawer.reset();
						
						// Switches the draw loop target from the opening surface to touchArea.
						isOpening = false;
						mOpeningView.setVisibility(View.GONE);
						
						//change to green chest light
						chestLightColor = R.color.green_color;
						setToCurrentChestLightColor();
						
						setDriveEnabled(true);
						showRecButton(true);
					}
				});
            }
		});
		
		// Queues the opening animation, which is what the loop draws until play is pressed.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
                animationDrawerFactory.addAnimationDrawer(new BattleOpeningDrawer(getResources(), viewRect));
            }
		});
		
		laserLeftTouchArea = (FrameLayout) view.findViewById(R.id.view_id_laser_left);
		laserRightTouchArea = (FrameLayout) view.findViewById(R.id.view_id_laser_right);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decoding without density scaling keeps the bitmap at its own pixel size, so the width
        // ratio below uses the real image width.
        opts.inScaled = false;
        laserBitmaps = new HashMap<BattleLaserDrawer.BITMAP, Bitmap>();
        // Laser scale: if the view is more than three times as wide as the idle laser image the
        // lasers draw at full size, otherwise at half; e.g. a 1080-pixel view with a 300-pixel
        // image gives 3.6 and factor 1, a 720-pixel view gives 2.4 and factor 0.5.
        float factor = 1;
        for (BattleLaserDrawer.BITMAP bitmap : BattleLaserDrawer.BITMAP.values()) {
	        Bitmap  tempBitmap = BitmapFactory.decodeResource(getResources(), bitmap.drawableId, opts);
	        laserBitmaps.put(bitmap, tempBitmap);
	        if (bitmap.drawableId == R.drawable.btn_battle_laser_idle) {//norml size
		        float radio = (float) viewRect.width() / tempBitmap.getWidth();
		        
		        if (radio > 3) {
					factor = 1f;
				} else {
					factor = 0.5f;
				}
			}
		}		
		laserLeftDrawer = new BattleLaserDrawer(viewRect, BattleLaserDrawer.TYPE.LEFT, laserBitmaps, factor);
		laserRightDrawer = new BattleLaserDrawer(viewRect, BattleLaserDrawer.TYPE.RIGHT, laserBitmaps, factor);
		robotDrawer = new BattleRobotDrawer(getResources(), viewRect);
		laserLeftDrawer.setBattleLaserDrawerListener(this);
		laserRightDrawer.setBattleLaserDrawerListener(this);
		
		//set mip sound
		mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_GRUNT_3));
		
		addViewToAutoResizeMachine(view.findViewById(R.id.view_id_bottom));
		addViewToAutoResizeMachine(view.findViewById(R.id.img_radar_base_id));
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_bottom));
		showRecButton(false);
		
		if (!Settings.isDebug()) {
			// log screen view
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "LastMipStandingViewController");
			FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
		
		return view;
	}
	
	@Override
	public void playGameSound() {
		mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_FIGHT));
	}
	
	/**
	 * Applies one received hit; mipRobotDidReceiveIRCommand posts it to the UI thread.
	 */
	public void gotShot() {
		robotDrawer.setDamage(kMipPewDamage);
		robotDrawer.vibrate();
		vibrator.vibrate(200);
		// At zero hp the play and music panels reappear with a restart icon, the laser drawers
		// stop being drawn, and the robot falls onto its back.
		if (robotDrawer.hp == 0) {
			isDead = true;
			
			mBottomView.setVisibility(View.VISIBLE);
			mBgmView.setVisibility(View.VISIBLE);
			mPlayButton.setBackgroundResource(R.drawable.btn_bottom_refresh);
			
			animationDrawerFactory.removeAnimationDrawer(laserLeftDrawer);
			animationDrawerFactory.removeAnimationDrawer(laserRightDrawer);
			mipFalloverWithStyle(MipCommandValues.kMipPositionOnBack);
			mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_FALL_OVER_1));
			SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_lms_die);
		} else {
			// nextInt can be negative, so % 4 yields -3 to 3 and abs folds that to 0 to 3, one
			// case per sound; e.g. -7 % 4 is -3, giving case 3.
			int i = Math.abs(random.nextInt() % 4);
			switch (i) {
				case 0:
					mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_GRUNT_1));
					break;
				case 1:
					mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_GRUNT_2));
					break;
				case 2:
					mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_GRUNT_3));
					break;
				case 3:
					mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_OUCH_2));
					break;
			}
		}
		
		//change chest light color
		if (robotDrawer.hp <= 0) {
			chestLightColor = R.color.gray_color;
		} else if (robotDrawer.hp <= 10) {
			chestLightColor = R.color.red_color;
		} else if (robotDrawer.hp <= 30) {
			chestLightColor = R.color.red_color;
		} else if (robotDrawer.hp <= 70) {
			chestLightColor = R.color.orange_color;
		} else {
			chestLightColor = R.color.green_color;
		}
		// The flash uses the new color and then settles back to it through
		// setToCurrentChestLightColor.
		flashChestLED();
		
		vibrateMip();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("Battle", "Battle onResume");
		animationDrawerFactory.start();
		animationDrawerFactory.setOnRunListener(new AnimationDrawerFactory.OnRunListener() {
            @Override
            public void onRun() {
            	// Before play, frames go to the opening surface; after play, to touchArea.
            	SurfaceView targetView = touchArea;
            	if (BattleViewFragment.this.isOpening) {
					targetView = mOpeningView;
            	}
            	// Skips this frame while the surface is still being created rather than locking
            	// it.
            	if(targetView.getHolder().isCreating()){
            		return;
				}
                Canvas canvas = targetView.getHolder().lockCanvas();

                // A null canvas means the surface could not be locked, and the frame is skipped.
                if (canvas != null) {
                    // The surface keeps its last content, so each frame is cleared to transparent
                    // first.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    leftJoystickDrawer.drawJoystick(canvas, leftJoystickData);
                    rightJoystickDrawer.drawJoystick(canvas, rightJoystickData);
                    // While an overlay is shown only the joysticks are drawn; otherwise
                    // extraDrawForOnTouch runs with a null view and event, so neither laser branch
                    // fires and only drawAll paints the drawers.
                    if (!isOverlayShown) {
                    	//layer laser
                        extraDrawForOnTouch(canvas, null, null);
                    }
                    try {
                    	targetView.getHolder().unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
        });
		if (isEnableBgm) {
			SimpleAudioPlayer.getInstance().playMusic(R.raw.bgm_final_act_long, true);
		} else {
			SimpleAudioPlayer.getInstance().stopMusic(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loop is stopped and its listener removed so no frame locks a surface while paused.
		animationDrawerFactory.stop();
		animationDrawerFactory.setOnRunListener(null);
		SimpleAudioPlayer.getInstance().stopMusic(false);
	}

	@Override
	public void showModeViewFragment() {
		super.showModeViewFragment();
		//stop move touchArea
		animationDrawerFactory.stop();
		//clear touchArea
		while(touchArea.getHolder().isCreating()){
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Waits in 100 ms steps until the surface is no longer being created, blocking the calling
        // thread, then clears it once so the last frame does not remain under the mode view.
        Canvas canvas = touchArea.getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            touchArea.getHolder().unlockCanvasAndPost(canvas);
        }
	}

	@Override
	public void hideModeViewFragment() {
		super.hideModeViewFragment();
		//resume drawing touchArea
		animationDrawerFactory.start();
	}
	
	@Override
	public void showSettingViewFragment() {
		// The settings view is handled like the mode view: drawing stops and touchArea is cleared.
		super.showSettingViewFragment();
		//perform as show mode is showing
		showModeViewFragment();
	}
	
	@Override
	public void hideSettingViewFragment() {
		super.hideSettingViewFragment();
		
		hideModeViewFragment();
	}
	
	@Override
	protected void extraDrawForOnTouch(Canvas canvas, View v, MotionEvent event) {
		// action stays -1 for frames drawn by the loop, so setPressed receives false for those and
		// for any touch other than ACTION_UP.
		int action = -1;
		if(event != null){
			action = event.getAction();
		}
		
		if (!isDead && v == laserLeftTouchArea) {//left laser
			// setPressed gets true only on finger lift; a true return means a shot fired, which
			// plays the gun sound, sends the IR game packet with this phone's transmit id and
			// flashes the head LEDs for one second.
			if (laserLeftDrawer.setPressed(action == MotionEvent.ACTION_UP)) {//pew pew pew
				mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_SOUND_GUNS));
				
				mipTransmitIRGameData(MipRobotViewFragment.kIRCodeGameType_LastMipStanding, (byte) Settings.getMyIRTransmitId(), (short) 0, kMipPewTransmissionPower);
				flashHeadLED(1000);
			}
			laserLeftDrawer.syncWith(laserRightDrawer);
		}
		
		if (!isDead && v == laserRightTouchArea) {//right laser
			if (laserRightDrawer.setPressed(action == MotionEvent.ACTION_UP)) {//pew pew pew
				mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_SOUND_GUNS));
				
				mipTransmitIRGameData(MipRobotViewFragment.kIRCodeGameType_LastMipStanding, (byte) Settings.getMyIRTransmitId(), (short) 0, kMipPewTransmissionPower);
				flashHeadLED(1000);
			}
			laserRightDrawer.syncWith(laserLeftDrawer);
		}

		animationDrawerFactory.drawAll(canvas);
	}
	
	@Override
	public void mipRobotDidReceiveIRCommand(MipRobot mip, ArrayList<Byte> data, int strength) {
		// Only packets of at least five bytes whose fifth byte equals the game type count as a
		// hit; shorter packets, other game types and anything received while dead are ignored.
		// gotShot changes view visibility, so it runs on the UI thread.
		if (!isDead && data.size() >= 5 && data.get(4).byteValue() == MipRobotViewFragment.kIRCodeGameType_LastMipStanding) {//good game type
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gotShot();
				}
			});
		}
	}
	
	@Override
	public void battleLaserOverheat() {
		SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_lms_overheat);
	}

	@Override
	public void battleLaserRecharged() {
		SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_lms_charged);
	}

	@Override
	public void battleLaserOverheatShoot() {
		SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_lms_blanks);
	}

	private void flashHeadLED(long duration) {
		// Shots within the duration neither extend the flash nor post a second reset; the delayed
		// task turns the head LEDs back to steady and clears the flag.
		if (!isFlashingHeadLED) {
			isFlashingHeadLED = true;
			mipSetHeadLeds(MipCommandValues.kMipHeadLedValue.kMipHeadLed_BlinkFast, 
					MipCommandValues.kMipHeadLedValue.kMipHeadLed_BlinkFast, 
					MipCommandValues.kMipHeadLedValue.kMipHeadLed_BlinkFast, 
					MipCommandValues.kMipHeadLedValue.kMipHeadLed_BlinkFast);//turn on flashing
			// A Handler made with no arguments posts to the calling thread's looper.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isFlashingHeadLED = false;
					mipSetHeadLeds(MipCommandValues.kMipHeadLedValue.kMipHeadLed_On, 
							MipCommandValues.kMipHeadLedValue.kMipHeadLed_On, 
							MipCommandValues.kMipHeadLedValue.kMipHeadLed_On, 
							MipCommandValues.kMipHeadLedValue.kMipHeadLed_On);//turn on normal light
				}
			}, duration);
		}
	}
	
	private void flashChestLED() {
		if (!isGotHitFlashing) {
			isGotHitFlashing = true;
			int chestLightColorValue = getResources().getColor(chestLightColor);
			// Hits within the one-second window do not re-flash, but chestLightColor is still
			// updated, so the reset applies the newest color.
			mipSetChestRBGLedFlashingWithColor((byte) Color.red(chestLightColorValue), (byte) Color.green(chestLightColorValue), (byte) Color.blue(chestLightColorValue), (byte) 5, (byte) 5);//turn on flashing
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isGotHitFlashing = false;
					setToCurrentChestLightColor();//turn on normal light
				}
			}, 1000);
		}
	}
	
	private void setToCurrentChestLightColor() {
		int chestLightColorValue = getResources().getColor(chestLightColor);
		// Each 0 to 255 channel is narrowed to a byte with the same low eight bits, e.g. 200
		// becomes -56.
		mipSetChestRBGLedWithColor((byte) Color.red(chestLightColorValue), (byte) Color.green(chestLightColorValue), (byte) Color.blue(chestLightColorValue));
	}
	
	private void vibrateMip() {
		// A hit during a running wobble is ignored; otherwise the sequence restarts from its first
		// angle.
		if (!isMipVibrating) {
			isMipVibrating = true;
			mipVibrateIndex = 0;//init
			doNextMipVibrate();
		}
	}
	
	private void doNextMipVibrate() {
		if (mipVibrateIndex < mipVibrateAngles.length) {
			// Negative angles are flipped to positive and sent as left turns, positive ones as
			// right turns; the speed 12 * 2 is passed unchanged.
			int angle = (int)mipVibrateAngles[mipVibrateIndex];
			if (angle < 0) {
				angle = angle * -1;
				mipTurnLeftByDegrees(angle, 12 * 2);
			} else {
				mipTurnRightByDegrees(angle, 12 * 2);
			}
			
			mipVibrateIndex++;
			
			// Posts the next step 100 ms later; after the last angle the flag clears so a later
			// hit can start a new wobble, e.g. index 5 runs, becomes 6, equals the length, and
			// isMipVibrating resets.
			if (mipVibrateIndex < mipVibrateAngles.length) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doNextMipVibrate();
					}
				}, 100);
			} else {
				isMipVibrating = false;
			}
		} else {
			isMipVibrating = false;
		}
	}
	
}
