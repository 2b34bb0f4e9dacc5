/*
 * Lets the user draw a path with a finger on a transparent surface and drives the robot along it.
 * Touch events build a Path; on release RobotOnPathDrawer animates a robot sprite along it and its
 * move callback sends drive-distance commands. AnimationDrawerFactory runs the redraw loop, whose
 * listener clears the surface and draws every registered drawer each tick unless an overlay is
 * shown. Showing any overlay (mode, settings, bootloader, info) stops the loop and clears the
 * surface, and hiding it restarts the loop. Bitmaps and the drawer are created in onCreateView and
 * freed in onDestroyView, so that pairing must hold.
 */
package com.cyvetro.mip.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotSound;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.drawer.AnimationDrawerFactory;
import com.cyvetro.mip.drawer.RobotOnPathDrawer;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;

import java.util.ArrayList;

public class PathViewFragment extends MipRobotViewFragment implements View.OnTouchListener {
    private final long ANIMATION_DELAY = 30;
	private final float PATH_STROKE_WIDTH = 30.0f;

    protected boolean canStartDrawPath = false;
	protected SurfaceView touchArea;
	protected Path drawPath;
	protected PathMeasure drawPathMeasure;	
	private AnimationDrawerFactory animationDrawerFactory;
	private RobotOnPathDrawer robotOnPathDrawer;
	private Bitmap robotIdleBitmap;
	private Bitmap robotForwardBitmap;
	private Bitmap robotBackwardBitmap;

	public PathViewFragment() {
		super(R.layout.path_view);
		// The factory is built once per fragment instance and survives view recreation; only its
		// drawers and bitmaps follow the view lifecycle.
		animationDrawerFactory = new AnimationDrawerFactory(ANIMATION_DELAY, 2);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// These bitmaps come from onCreateView, so drawing must not happen again before a new view
		// is created.
		robotIdleBitmap.recycle();
		robotForwardBitmap.recycle();
		robotBackwardBitmap.recycle();
		robotIdleBitmap = null;
		robotForwardBitmap = null;
		robotBackwardBitmap = null;
		robotOnPathDrawer.destroy();
		animationDrawerFactory.destroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		if (container == null) {
			return null;
		}
	        
		LocaleLoader.getInstance().setup(getResources());
        
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
    	
        FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), new PathTutorialViewFragment(), R.id.view_id_tutorial, false);
                
		touchArea = (SurfaceView)rootView.findViewById(R.id.view_id_touch_area);
		// Putting the surface on top with a transparent format lets the drawn path sit over the
		// layout while cleared pixels show the layout beneath.
		touchArea.setZOrderOnTop(true);
		touchArea.getHolder().setFormat(PixelFormat.TRANSPARENT);
		touchArea.setOnTouchListener(this);
		
		drawPath = new Path();
		// The measure is refreshed on every move so the drawer sees the path's current length.
		drawPathMeasure = new PathMeasure(drawPath, false);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes the sprites at their stored pixel size without density scaling.
		options.inScaled = false;
		robotIdleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_path_robot_idle, options);
		robotForwardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_path_robot_forward, options);
		robotBackwardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_path_robot_backward, options);
		robotOnPathDrawer = new RobotOnPathDrawer(robotIdleBitmap, robotForwardBitmap, robotBackwardBitmap, drawPath, drawPathMeasure, PATH_STROKE_WIDTH, getResources().getColor(R.color.color_path));
		robotOnPathDrawer.setOnMoveListener(new RobotOnPathDrawer.OnMoveListener() {			
			@Override
			public void onMove(float sideDistance, float forwardDistance) {
				// Forward distance is divided by 4 and both values truncated toward zero, e.g.
				// forward 130 and side 7.8 become 32 and 7.
				mipDriveDistanceByCm((int)(forwardDistance / 4), (int)sideDistance);
			}
		});		
		
		final Button pathModeButton = (Button) rootView.findViewById(R.id.btn_id_path_mode);
		// The button's selected state mirrors the drawer's forward flag, and each click flips
		// both.
		pathModeButton.setSelected(robotOnPathDrawer.isForward());
		pathModeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				robotOnPathDrawer.setForward(!robotOnPathDrawer.isForward());
				pathModeButton.setSelected(robotOnPathDrawer.isForward());
			}
		});
		
		mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_OH_YEAH));
		
		// Screen views are logged to analytics only outside debug builds.
		if (!Settings.isDebug()) {
        	Bundle params = new Bundle();
			params.putString("screen_name", "PathViewController");
			FirebaseAnalytics.getInstance(getContext()).logEvent("screen_view", params);
        }
		
		autoResizeToChildView((RelativeLayout) rootView.findViewById(R.id.path_view_mode_btn ));
        return rootView;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// A new touch discards the previous path and halts the robot; the flag makes the first
		// move set the path's start point.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			drawPath.reset();
			robotOnPathDrawer.stop();
			canStartDrawPath = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (canStartDrawPath) {
				canStartDrawPath = false;
				// The path starts at the first move position rather than the down position, and
				// the drawer is registered with the factory at that moment.
				drawPath.moveTo(x, y);
				animationDrawerFactory.addAnimationDrawer(robotOnPathDrawer);
			}
			drawPath.lineTo(x, y);
			drawPathMeasure.setPath(drawPath, false);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {			
			canStartDrawPath = false;
			// On release the drawer tries to start along the path within viewRect; if it refuses,
			// it is stopped so no partial run remains.
			if (!robotOnPathDrawer.start(viewRect)) {
				robotOnPathDrawer.stop();
			}
		}
		// Returning true consumes the down event, which is what keeps move and up events arriving
		// for this gesture.
		return true;
	}
	
	/**
	 * Robot callbacks this mode does not react to are left empty.
	 */
	@Override
	public void deviceNotMip() {
	}
	
	@Override
	public void mipRobotFirmwareSent(MipRobot mip, int sent) {
	}
	
	@Override
	public void mipRobotFirmwareToChip(MipRobot mip, int sent) {
	}
	
	@Override
	public void mipRobotNuvotonChipstatus(MipRobot mip, BluetoothRobotConstants.nuvotonBootloaderMode state) {
	}

	@Override
	public void mipRobotFirmwareDataStatus(MipRobot mip, BluetoothRobotConstants.nuvotonFirmwareStatus status) {
	}

	@Override
	public void mipRobotFirmwareCompleteStatus(MipRobot mip, BluetoothRobotConstants.nuvotonFirmwareCompleteStatus status) {
	}
	
	@Override
	public void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot mip, boolean enabled, long time) {
	}
	
	@Override
	public void mipRobotDidReceiveGestureMode(MipRobot mip, byte gestureMode) {
	}
	
	@Override
	public void mipRobotDidReceiveGesture(MipRobot mip, byte gestureCode) {
	}	
	
	@Override
	public void mipRobotDidDetectOtherMip(MipRobot mip, int irData) {
	}
	
	@Override
	public void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot mip, boolean isModeOn) {
	}

	@Override
	public void mipRobotDidReceiveNumberOfClaps(MipRobot mip, int clapCount) {
	}
	
	@Override
	public void mipRobotDidReceiveRadarMode(MipRobot mip, byte radarMode) {
	}
	
	@Override
	public void mipRobotDidReceiveShake(MipRobot mip) {
	}
	
	@Override
	public void mipRobotDidReceiveGameMode(MipRobot mip, byte gameMode) {
	}
	
	@Override
	public void mipRobotDidReceiveRadarResponse(MipRobot mip, byte distance) {
	}
	
	@Override
	public void mipRobotDidReceiveIRRemoteEnabled(MipRobot mip, boolean enableInfraredRemote) {
	}
	
	@Override
	public void mipRobotDidReceiveUserData(MipRobot mip, ArrayList<Byte> data) {
	}
	
	@Override
	public void mipRobotDidReceiveOdometerReading(MipRobot mip, long distanceCm) {
	}
	
	@Override
	public void mipRobotDidReceiveChestRGBLedUpdate(MipRobot mip, int red, int green, int blue, int alphaPercentage) {
	}
	
	@Override
	public void mipRobotDidReceiveHeadLedUpdate(MipRobot mip, MipCommandValues.kMipHeadLedValue left, MipCommandValues.kMipHeadLedValue back, MipCommandValues.kMipHeadLedValue middle, MipCommandValues.kMipHeadLedValue front) {
	}
	
	@Override
	public void mipRobotDidReceiveChestRGBLedFlash(MipRobot mip, int red, int green, int blue, int period, int numCycles) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		animationDrawerFactory.start();
		
		animationDrawerFactory.setOnRunListener(new AnimationDrawerFactory.OnRunListener() {			
			@Override
			public void onRun() {
				// Skips ticks while the surface is still being created, and skips drawing while an
				// overlay is shown so nothing paints over it.
				if (touchArea.getHolder().isCreating()) {
					return;
				}
				if(!isOverlayShown) {
					Canvas canvas = touchArea.getHolder().lockCanvas();
					if (canvas != null) {
						// CLEAR wipes the previous frame to full transparency before all drawers
						// paint again.
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						animationDrawerFactory.drawAll(canvas);
						touchArea.getHolder().unlockCanvasAndPost(canvas);
					}
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Stopping the loop and removing the listener keeps ticks from drawing onto the surface
		// while paused; onResume sets both up again.
		animationDrawerFactory.stop();
		animationDrawerFactory.setOnRunListener(null);
	}
	
	@Override
	public void showModeViewFragment() {
		super.showModeViewFragment();

		animationDrawerFactory.stop();		
		// Blocks the calling thread in 100 ms sleeps until the surface exists, so the clear below
		// can lock a canvas.
		while (touchArea.getHolder().isCreating()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Clears the drawn path and robot so the stopped surface shows nothing under the overlay.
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
		
		// The settings overlay reuses the mode overlay handling to stop and clear drawing, and
		// hiding it restarts the loop.
		showModeViewFragment();
	}
	
	@Override
	public void hideSettingViewFragment() {
		super.hideSettingViewFragment();
		
		hideModeViewFragment();
	}
	
	@Override
	public void showBootloaderViewFragment() {
		// The surface is cleared before the base class shows the bootloader overlay; on hide only
		// the loop is restarted before the base class runs.
		showModeViewFragment();		
		super.showBootloaderViewFragment();
	}
	
	@Override
	public void hideBootloaderViewFragment() {
		animationDrawerFactory.start();
		super.hideBootloaderViewFragment();
	}
	
	@Override
	public void showInfoPopupMenuFragment() {
		// Same ordering as the bootloader overlay: clear before showing, restart the loop before
		// the base class hides it.
		showModeViewFragment();		
		super.showInfoPopupMenuFragment();
	}
	
	@Override
	public void hideInfoPopupMenuFragment() {
		animationDrawerFactory.start();
		super.hideInfoPopupMenuFragment();
	}
}
