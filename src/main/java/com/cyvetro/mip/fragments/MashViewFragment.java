/*
 * Drives the robot with two on-screen joysticks, one on each half of the screen. onCreateView
 * decodes the ring and knob bitmaps, builds a drawer and a data object per stick, sizes them,
 * starts a 50 ms drive timer and plays a sound. onTouch binds fingers to sticks, writes the left
 * stick's inverted vertical and the right stick's horizontal into movementVector, and redraws both
 * sticks on a transparent surface. The timer thread reads movementVector and moveMip and calls
 * mipDrive while either component is nonzero. The robot event callbacks do nothing here.
 */
package com.cyvetro.mip.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotSound;
import com.cyvetro.mip.R;
import com.cyvetro.mip.data.JoystickData;
import com.cyvetro.mip.drawer.JoystickDrawer;
import com.cyvetro.mip.utils.LocaleLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MashViewFragment extends MipRobotViewFragment implements View.OnTouchListener {
	class JoystickTimerCallback extends TimerTask {
        @Override
        public void run() {
        	// Releasing a stick zeroes its component, so drive commands stop once both components
        	// are zero.
        	if (moveMip && (movementVector[0] != 0 || movementVector[1] != 0))
        		mipDrive(movementVector);
        }
    }	

	protected SurfaceView    touchArea;
	protected JoystickDrawer leftJoystickDrawer;
	protected JoystickDrawer rightJoystickDrawer;
	protected JoystickData   leftJoystickData;
	protected JoystickData   rightJoystickData;
	protected Bitmap 		 outerRingBitmap;
	protected Bitmap     	 leftBitmap;
	protected Bitmap         rightBitmap;
	protected int           leftJoystickDrawableId;
	protected int           rightJoystickDrawableId;
	protected int           outerRingDrawableId;
	/**
	 * Index 0 holds the right stick's horizontal value and index 1 the negated vertical value of
	 * the left stick; it is written on the UI thread and read on the timer thread.
	 */
	protected float[]       movementVector = {0.0f, 0.0f};
	protected boolean       moveMip;
	protected Timer joystickTimer;
	
	public MashViewFragment() {
		super(R.layout.mash_view);
		Log.i(MashViewFragment.class.getName(),"constructor");
		leftJoystickDrawableId = R.drawable.img_joystick_left;
		rightJoystickDrawableId = R.drawable.img_joystick_right;
		outerRingDrawableId = R.drawable.img_joystick_outer_ring; 
	}
	
	/**
	 * For subclasses with another layout; it leaves the three drawable ids for the subclass to set
	 * before onCreateView decodes them.
	 */
	protected MashViewFragment(int layoutId) {
		super(layoutId);
		Log.i(MashViewFragment.class.getName(),"constructor");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each view starts its own drive timer, so this view's timer ends here.
		joystickTimer.cancel();
		// The ring bitmap is shared by both drawers, so it is recycled once, together with each
		// knob.
		outerRingBitmap.recycle();
		leftBitmap.recycle();
		rightBitmap.recycle();
		outerRingBitmap = null;
		leftBitmap = null;
		rightBitmap = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if (container == null)
			return null;
		
        Log.i(MashViewFragment.class.getName(),"onCreateView start");
        
        LocaleLoader.getInstance().setup(getResources());
        View rootView = super.onCreateView(inflater, container, savedInstanceState); 
        
	    touchArea = (SurfaceView) rootView.findViewById(R.id.view_id_touch_area);
	    touchArea.setZOrderOnTop(true);
        touchArea.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        leftJoystickData = new JoystickData(JoystickData.TYPE.LEFT);
        rightJoystickData = new JoystickData(JoystickData.TYPE.RIGHT);
        
        BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inScaled = false;
        outerRingBitmap = BitmapFactory.decodeResource(getResources(), outerRingDrawableId, options);
	    leftBitmap = BitmapFactory.decodeResource(getResources(), leftJoystickDrawableId, options);
        rightBitmap = BitmapFactory.decodeResource(getResources(), rightJoystickDrawableId, options);

	    leftJoystickDrawer = new JoystickDrawer(outerRingBitmap, leftBitmap);
        rightJoystickDrawer = new JoystickDrawer(outerRingBitmap, rightBitmap);
	    // Halves the drawing size when half the view is narrower than the ring, e.g. view width
	    // 800 gives 400 < 512 px ring, so ratio 0.5.
	    float drawRatio = viewRect.width()/2.0F < outerRingBitmap.getWidth() ? 0.5F : 1F;
	    leftJoystickDrawer.setDrawRatio(drawRatio);
	    rightJoystickDrawer.setDrawRatio(drawRatio);
	    // Read after setDrawRatio, so the drawer's maximum is taken with the ratio already
	    // applied.
	    leftJoystickData.setMaxJoystickValue(leftJoystickDrawer.getMaxJoystickValue());
	    rightJoystickData.setMaxJoystickValue(rightJoystickDrawer.getMaxJoystickValue());

	    
	    touchArea.setOnTouchListener(this);
        joystickTimer = new Timer(); 
        // First run after 50 ms and then every 50 ms, at most 20 drive commands per second.
        joystickTimer.schedule(new JoystickTimerCallback(), 50, 50);
	    
        playGameSound();
        
		Log.i(MashViewFragment.class.getName(),"onCreateView end");
		
		return rootView;
	}
	
    public void playGameSound() {
	   	mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_WHEEE));
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		// lock the canvas so that it is steady during updating
		if (touchArea.getHolder().isCreating()) {
			// While the surface is still being created there is no canvas to lock, so the touch is
			// consumed without drawing.
			return true;
		}

		Canvas canvas = touchArea.getHolder().lockCanvas();
		// Clears the whole surface so last frame's knob positions do not linger.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		if (v == touchArea) {
        	int actionIndex = motionEvent.getActionIndex();
        	JoystickData.TYPE type;
			JoystickData targetJoystickData;
        	switch (motionEvent.getActionMasked()) {
        	case MotionEvent.ACTION_DOWN:
        	case MotionEvent.ACTION_POINTER_DOWN:
    			// The touch's x picks the stick, e.g. width 800 and x 300 goes to LEFT, x 500 to
    			// RIGHT.
    			type = motionEvent.getX(actionIndex) < viewRect.width()/2 ? JoystickData.TYPE.LEFT : JoystickData.TYPE.RIGHT;
    			targetJoystickData = type==JoystickData.TYPE.LEFT ? leftJoystickData : rightJoystickData;
    			// pointerId -1 marks a free stick; a second finger on a half whose stick is taken
    			// is ignored.
    			if (targetJoystickData.pointerId == -1) {
    				targetJoystickData.pointerId = motionEvent.getPointerId(actionIndex);
		    		targetJoystickData.setStartPoint((int)motionEvent.getX(actionIndex), (int)motionEvent.getY(actionIndex));
    			}

				break;
			case MotionEvent.ACTION_MOVE:
				for (int i=0;i<motionEvent.getPointerCount();i++) {
					// A pointer not owned by the left stick is tried on the right stick; a finger that
					// holds neither stick moves nothing.
					targetJoystickData = leftJoystickData.pointerId == motionEvent.getPointerId(i) ? leftJoystickData : rightJoystickData;
					if (targetJoystickData.pointerId != motionEvent.getPointerId(i)) continue;
					targetJoystickData.setDragPoint((int)motionEvent.getX(i), (int)motionEvent.getY(i));
					float movement[] = targetJoystickData.getMoveVector();
					// The up/down value comes only from the left stick and the left/right value
					// only from the right stick, so each stick drives one axis.
					moveMip = true;
		    		if (targetJoystickData.type == JoystickData.TYPE.LEFT)
		    			movementVector[1] = movement[1] * -1.0f;
		    		else
		    			movementVector[0] = movement[0];
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				targetJoystickData = leftJoystickData.pointerId == motionEvent.getPointerId(actionIndex) ? leftJoystickData : rightJoystickData;
				// A lifted finger that held neither stick releases nothing.
				if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP && targetJoystickData.pointerId != motionEvent.getPointerId(actionIndex)) break;
		    		// For ACTION_UP and ACTION_CANCEL the ownership check above is skipped, so a
		    		// finger not holding the left stick zeroes index 0 and resets the right stick.
		    		if (leftJoystickData.pointerId == motionEvent.getPointerId(actionIndex))
		    			movementVector[1] = 0;
		    		else
		    			movementVector[0] = 0;
				targetJoystickData.reset();
				break;
			}
		}

    	// Both sticks are redrawn on every event, including ones not from touchArea, because the
    	// surface was just cleared.
    	leftJoystickDrawer.drawJoystick(canvas, leftJoystickData);
    	rightJoystickDrawer.drawJoystick(canvas, rightJoystickData);

    	// Subclass hook that draws onto the same locked canvas before the frame is posted; the
    	// default draws nothing.
    	extraDrawForOnTouch(canvas, v, motionEvent);
    	
        touchArea.getHolder().unlockCanvasAndPost(canvas);
		
		return true;
	}
	
	protected void extraDrawForOnTouch(Canvas canvas, View v, MotionEvent motionEvent) {
		return;
	}
	
	@Override
	public void showBootloaderViewFragment() {
		// Calls showModeViewFragment before the base behaviour, both for the bootloader and for
		// the info popup.
		showModeViewFragment();
		super.showBootloaderViewFragment();
	}
	
	@Override
	public void hideBootloaderViewFragment() {
		super.hideBootloaderViewFragment();
	}
	
	@Override
	public void showInfoPopupMenuFragment() {
		showModeViewFragment();
		super.showInfoPopupMenuFragment();
	}
	
	@Override
	public void hideInfoPopupMenuFragment() {
		super.hideInfoPopupMenuFragment();
	}
	
	
	/**
	 * The robot status callbacks from here to the end are empty, so this screen ignores those
	 * events.
	 */
	@Override
	public void mipRobotDidReceiveGestureMode(MipRobot robot, byte gestureMode) {
	}

	
	@Override
	public void mipRobotDidReceiveNumberOfClaps(MipRobot robot,
			int numberOfClaps) {
	}
	@Override
	public void mipRobotDidReceiveShake(MipRobot robot) {
		
	}
	@Override
	public void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot robot,
			boolean enabled, long timeStamp) {
	
	}

	@Override
	public void deviceNotMip() {
	}


	@Override
	public void mipRobotDidReceiveGameMode(MipRobot robot, byte gameMode) {
	}

	@Override
	public void mipRobotDidReceiveIRRemoteEnabled(MipRobot robot, boolean enabled) {
	}


	@Override
	public void mipRobotDidReceiveRadarMode(MipRobot robot, byte radarMode) {
	}


	@Override
	public void mipRobotDidReceiveRadarResponse(MipRobot robot,
			byte radarResponse) {
	}

	@Override
	public void mipRobotDidReceiveGesture(MipRobot robot, byte gesture) {
	}


	@Override
	public void mipRobotDidReceiveChestRGBLedUpdate(MipRobot robot, int red,
			int green, int blue, int brightness) {
	}


	@Override
	public void mipRobotDidReceiveChestRGBLedFlash(MipRobot robot, int red,
			int green, int blue, int brightness, int duration) {
	}


	@Override
	public void mipRobotDidReceiveHeadLedUpdate(MipRobot robot,
			MipCommandValues.kMipHeadLedValue headLedLeftTop, MipCommandValues.kMipHeadLedValue headLedLeftBack,
			MipCommandValues.kMipHeadLedValue headLedRightTop, MipCommandValues.kMipHeadLedValue headLedRightBack) {
	}

	@Override
	public void mipRobotDidReceiveOdometerReading(MipRobot robot,
			long odometerReading) {
	}

	@Override
	public void mipRobotDidReceiveUserData(MipRobot robot, ArrayList<Byte> data) {
	}

	@Override
	public void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot robot,
			boolean OtherMipDetectionModeOn) {
		
	}

	@Override
	public void mipRobotDidDetectOtherMip(MipRobot robot, int otherMipId) {
		
	}


	@Override
	public void mipRobotNuvotonChipstatus(MipRobot robot,
			BluetoothRobotConstants.nuvotonBootloaderMode mode) {
		
	}


	@Override
	public void mipRobotFirmwareToChip(MipRobot robot, int progress) {
		
	}


	@Override
	public void mipRobotFirmwareDataStatus(MipRobot robot,
			BluetoothRobotConstants.nuvotonFirmwareStatus status) {
		
	}


	@Override
	public void mipRobotFirmwareCompleteStatus(MipRobot robot,
			BluetoothRobotConstants.nuvotonFirmwareCompleteStatus status) {
		
	}


	@Override
	public void mipRobotFirmwareSent(MipRobot robot, int progress) {
		
	}

}
