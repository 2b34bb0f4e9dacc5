/*
 * Routes touches on the drive area either to MashViewFragment's two-stick handling or to
 * moveSingleJoystick, which writes the inherited moveMip and movementVector fields itself.
 * driveEnabled gates this input. onCreateView sets it from isDriveScreen, and
 * setDriveEnabled(false) frees both sticks and sends a zero drive. applyJoystickMode rebuilds the
 * left drawer whenever the mode may have changed. The tutorial fragment exists only for the plain
 * screen and is dropped once it reports that it popped itself.
 */
package com.cyvetro.mip.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.drawer.JoystickDrawer;
import com.cyvetro.mip.utils.FragmentHelper;

/**
 * Drive screen. Dual mode is MashViewFragment's two sticks; in single mode one stick, drawn with
 * the single-joystick image, drives both axes (x turns, up drives forward). The mode is
 * SettingGeneralTabFragment.isUseSingleJoystick: loaded from the "DRIVEMODE" preference each time
 * the view is created, and applied again when the settings close. The plain Drive screen drives at once
 * and shows the drive tutorial; subclasses start with driving off and turn it on themselves.
 */
public class DriveViewFragment extends MashViewFragment {
	/**
	 * The values saved under "DRIVEMODE". Dual is 0, so a preference never saved means dual.
	 */
	public enum kDriveMode {
		/**
		 * Each constant's number is its stored preference value, so the order of the constants has
		 * no effect on it.
		 */
		kSingleJoystick(1),
		kDualJoystick(0);

		private final int value;

		kDriveMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for a value that no mode has.
		 */
		public static kDriveMode getParamWithValue(int value) {
			for (kDriveMode mode : values()) {
				if (mode.value == value)
					return mode;
			}
			return null;
		}
	}

	/**
	 * Read only when applyJoystickMode first needs the single bitmap, so it must hold an id before
	 * onCreateView runs.
	 */
	protected int singleJoystickDrawableId;
	/**
	 * True while a subclass plays its opening scene (BattleViewFragment).
	 */
	protected boolean isOpening;

	/**
	 * True for the plain Drive screen, the no-argument constructor.
	 */
	private final boolean isDriveScreen;
	/**
	 * When off, touches on the touch area only trigger a redraw and move no stick.
	 */
	private boolean driveEnabled;
	/**
	 * Decoded on first use of single mode and kept until onDestroyView recycles it, so toggling
	 * modes decodes it at most once per view.
	 */
	private Bitmap singleBitmap;
	/**
	 * Non-null only while the tutorial may still need hiding; cleared once it pops itself or the
	 * view is destroyed.
	 */
	private DriveTutorialViewFragment driveTutorial;

	public DriveViewFragment() {
		super();
		Log.i(DriveViewFragment.class.getName(),"constructor");
		singleJoystickDrawableId = R.drawable.img_joystick_single;
		isDriveScreen = true;
	}

	/**
	 * For subclasses. As with MashViewFragment(int), the subclass assigns the drawable ids,
	 * singleJoystickDrawableId included, and calls setDriveEnabled(true) when driving may start.
	 */
	protected DriveViewFragment(int layoutId) {
		super(layoutId);
		Log.i(DriveViewFragment.class.getName(),"constructor");
		isDriveScreen = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;

		Log.i(DriveViewFragment.class.getName(),"onCreateView start");

		// Reset on every view creation: the plain screen starts with driving on, and a subclass
		// starts with it off even if it was on before.
		driveEnabled = isDriveScreen;
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// Like the settings tab, only a value that maps to kDualJoystick means dual.
		SettingGeneralTabFragment.isUseSingleJoystick = kDriveMode.getParamWithValue(Settings.getInteger(getActivity(), Settings.SETTINGS_DRIVEMODE_KEY)) != kDriveMode.kDualJoystick;
		// A stored 1 maps to kSingleJoystick and an unknown 5 maps to null; both give single mode,
		// and only 0 gives dual. applyJoystickMode reads outerRingBitmap, leftBitmap and viewRect,
		// so it runs only after super.onCreateView.
		applyJoystickMode();

		initVideoLayout(rootView);
		showRecButton(true);

		if (isDriveScreen) {
			// On the back stack, because the tutorial pops itself once both sides are hidden.
			driveTutorial = new DriveTutorialViewFragment();
			FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), driveTutorial, R.id.view_id_tutorial, true);
		}

		Log.i(DriveViewFragment.class.getName(),"onCreateView end");

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Runs before the parent's teardown, because setDriveEnabled(false) touches the stick data
		// and sends a zero drive through mipDrive.
		setDriveEnabled(false);
		releaseVideoResource();
		super.onDestroyView();
		// Setting the field back to null makes the next view decode the bitmap again.
		if (singleBitmap != null) {
			singleBitmap.recycle();
			singleBitmap = null;
		}
		driveTutorial = null;
	}

	/**
	 * Turning driving off frees both sticks, zeroes the drive vector and stops the robot; the
	 * sticks then ignore touches until driving is turned on again.
	 */
	public void setDriveEnabled(boolean enabled) {
		// Turning driving on only opens the gate; the sticks stay free until the next finger goes
		// down.
		driveEnabled = enabled;
		if (!enabled) {
			moveMip = false;
			movementVector[0] = 0;
			movementVector[1] = 0;
			leftJoystickData.reset();
			rightJoystickData.reset();
			// A zero drive is sent at once, besides zeroing the vector, so stopping does not wait
			// for further input.
			mipDrive(new float[] {0.0f, 0.0f});
		}
	}

	/**
	 * The single stick takes the left stick's place, so every screen that draws the left stick
	 * draws it. The ring is the same, so the left stick's max value still holds.
	 */
	private void applyJoystickMode() {
		// The null check limits decoding to once per view, and dual mode never decodes.
		if (SettingGeneralTabFragment.isUseSingleJoystick && singleBitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inScaled off the image keeps its pixel size whatever the screen density.
			options.inScaled = false;
			singleBitmap = BitmapFactory.decodeResource(getResources(), singleJoystickDrawableId, options);
		}
		// A new drawer is built each time, so its ratio must be set again; the right drawer stays
		// as the parent built it. For example, a view 1920 wide with a 1000 px ring gives 960 <
		// 1000 and a ratio of 0.5, while an 800 px ring gives 1.
		leftJoystickDrawer = new JoystickDrawer(outerRingBitmap, SettingGeneralTabFragment.isUseSingleJoystick ? singleBitmap : leftBitmap);
		// The same rule as MashViewFragment's.
		leftJoystickDrawer.setDrawRatio(viewRect.width()/2.0F < outerRingBitmap.getWidth() ? 0.5F : 1F);
	}

	/**
	 * The joystick type chosen in the settings drives from the next touch.
	 */
	@Override
	public void hideSettingViewFragment() {
		// applyJoystickMode runs after the parent has closed the settings, so it reads
		// isUseSingleJoystick as the settings tab left it.
		super.hideSettingViewFragment();
		applyJoystickMode();
	}

	/**
	 * Without a back camera initVideoLayout finds no video views and every video path is skipped,
	 * this one included.
	 */
	@Override
	public void showRecButton(boolean isShow) {
		// isEnabledRecording is inherited; when it is false, the button is left as it is.
		if (isEnabledRecording)
			super.showRecButton(isShow);
	}

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		// Views other than the touch area keep the parent's handling unchanged.
		if (v != touchArea)
			return super.onTouch(v, motionEvent);

		// A null view only redraws: MashViewFragment then moves no stick, and it matches no touch
		// area of a subclass, as the touch area itself does not.
		if (!driveEnabled)
			return super.onTouch(null, motionEvent);

		if (SettingGeneralTabFragment.isUseSingleJoystick) {
			moveSingleJoystick(motionEvent);
			// The null view keeps the parent from also moving the left stick as a dual stick after
			// moveSingleJoystick has already updated it; the call then only redraws.
			super.onTouch(null, motionEvent);
		} else {
			super.onTouch(v, motionEvent);
		}
		// Runs on every touch while driving, so the tutorial hides on the first event that finds a
		// stick held.
		hideDriveTutorial();
		return true;
	}

	/**
	 * The first finger down anywhere holds the single stick; its x turns and its negated y drives,
	 * and lifting it stops both.
	 */
	private void moveSingleJoystick(MotionEvent motionEvent) {
		// The action index matters only for down and up actions. ACTION_MOVE can carry every
		// finger at once, so moves scan all pointers instead.
		int actionIndex = motionEvent.getActionIndex();
		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger while the stick is held is ignored, so it cannot take the stick
			// over.
			if (leftJoystickData.pointerId == -1) {
				leftJoystickData.pointerId = motionEvent.getPointerId(actionIndex);
				leftJoystickData.setStartPoint((int)motionEvent.getX(actionIndex), (int)motionEvent.getY(actionIndex));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i=0;i<motionEvent.getPointerCount();i++) {
				if (motionEvent.getPointerId(i) == leftJoystickData.pointerId) {
					leftJoystickData.setDragPoint((int)motionEvent.getX(i), (int)motionEvent.getY(i));
					float movement[] = leftJoystickData.getMoveVector();
					moveMip = true;
					movementVector[0] = movement[0];
					// Screen y grows downward, so it is negated. With a max of 100, a drag 50 px
					// up gives a y of -0.5 and a drive of +0.5 forward.
					movementVector[1] = movement[1] * -1.0f;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger other than the one holding the stick leaves the stick held.
			if (motionEvent.getPointerId(actionIndex) == leftJoystickData.pointerId) {
				movementVector[0] = 0;
				movementVector[1] = 0;
				leftJoystickData.reset();
			}
			break;
		}
	}

	/**
	 * A held stick hides its side of the tutorial; the single stick hides both. Once a hide
	 * reports that the tutorial popped itself, it is not called again.
	 */
	private void hideDriveTutorial() {
		// The tutorial's view exists only once its transaction has run.
		if (driveTutorial == null || driveTutorial.getView() == null)
			return;
		boolean left = leftJoystickData.pointerId != -1;
		boolean right = SettingGeneralTabFragment.isUseSingleJoystick ? left : rightJoystickData.pointerId != -1;
		// The || short-circuits: the right side is hidden only when the left call did not already
		// report the pop, so no call reaches a tutorial that has popped.
		if ((left && driveTutorial.hideLeftDriveTutorial()) || (right && driveTutorial.hideRightDriveTutorial()))
			driveTutorial = null;
	}
}
