/*
 * Shows a feeding screen where the user drags can images onto a drawn robot, paging through the
 * seventeen can kinds five at a time. onCreateView loads a can list from a plist asset, builds a
 * FeedRobotDrawer and one FeedCanDrawer per TYPE value inside an AnimationDrawerFactory, and hands
 * the plist data to a FeedEffectDrawerFactory. Touches on a translucent SurfaceView select and
 * drag cans, and when the robot drawer reports a feed, its listener starts a feed sequence on the
 * effect factory. onResume installs a per-frame callback that clears the surface and draws both
 * factories, while the overlay show and hide overrides stop and restart them. onDestroyView nulls
 * both factory fields under their own locks, and the draw callback takes the same locks.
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
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotSound;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.drawer.AnimationDrawerFactory;
import com.cyvetro.mip.drawer.FeedCanDrawer;
import com.cyvetro.mip.drawer.FeedEffectDrawerFactory;
import com.cyvetro.mip.drawer.FeedRobotDrawer;
import com.cyvetro.mip.utils.LocaleLoader;
import com.xmlwise.Plist;
import com.xmlwise.XmlParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class CansViewFragment extends MipRobotViewFragment implements View.OnTouchListener {

	private final long ANIMATION_DELAY = 25; // 40 fps
	/**
	 * Passed to the robot drawer; the can drawers take their scale from feedRobotDrawer.getScale()
	 * rather than from this constant.
	 */
	private static final float ROBOT_DRAW_SCALE = 0.6125f;

	/**
	 * Each can kind with its can image, hint text, label colour and icon; every effectIndex equals
	 * the value's ordinal, 0 to 16, so reordering the constants without renumbering would make the
	 * two differ.
	 */
	public enum TYPE {
		HAPPY(R.drawable.img_feed_can_happy, R.string.cans_happy, Color.parseColor("#ff9f1e"), R.drawable.img_feed_can_icon_happy, 0),
		GUILTY(R.drawable.img_feed_can_guilty, R.string.cans_guilty, Color.parseColor("#3dc804"), R.drawable.img_feed_can_icon_guilty, 1),
		GRUMPY(R.drawable.img_feed_can_grumpy, R.string.cans_grumpy, Color.parseColor("#3b55e9"), R.drawable.img_feed_can_icon_grumpy, 2 ),
		ANGRY(R.drawable.img_feed_can_angry, R.string.cans_angry , Color.parseColor("#e83434"), R.drawable.img_feed_can_icon_angry, 3),
		SAD(R.drawable.img_feed_can_sad, R.string.cans_sad, Color.parseColor("#828282"), R.drawable.img_feed_can_icon_sad, 4),
		SNEEZY(R.drawable.img_feed_can_sneezy, R.string.cans_sneezy, Color.parseColor("#d23365"), R.drawable.img_feed_can_icon_sneezy, 5),
		DIZZY(R.drawable.img_feed_can_dizzy, R.string.cans_dizzy, Color.parseColor("#24b83a"), R.drawable.img_feed_can_icon_dizzy, 6),
		FARTY(R.drawable.img_feed_can_farty, R.string.cans_farty, Color.parseColor("#30b866"), R.drawable.img_feed_can_icon_farty, 7),
		SLEEPY(R.drawable.img_feed_can_sleepy, R.string.cans_sleepy, Color.parseColor("#22bcad"), R.drawable.img_feed_can_icon_sleepy, 8),
		CHATTY(R.drawable.img_feed_can_chatty, R.string.cans_chatty, Color.parseColor("#3955e9"), R.drawable.img_feed_can_icon_chatty, 9),
		SUAVE(R.drawable.img_feed_can_suave, R.string.cans_suave, Color.parseColor("#ff90f1"), R.drawable.img_feed_can_icon_suave, 10),
		PEWPEW(R.drawable.img_feed_can_pewpew, R.string.cans_pewpew, Color.parseColor("#1782ff"), R.drawable.img_feed_can_icon_pewpew, 11 ),
		PARTY(R.drawable.img_feed_can_party, R.string.cans_party, Color.parseColor("#ffa020"), R.drawable.img_feed_can_icon_party, 12),
		STOMPY(R.drawable.img_feed_can_stompy, R.string.cans_stompy, Color.parseColor("#383838"), R.drawable.img_feed_can_icon_stompy, 13 ),
		FUNKY(R.drawable.img_feed_can_funky, R.string.cans_funky, Color.parseColor("#d046ff"), R.drawable.img_feed_can_icon_funky, 14),
		PUNCHY(R.drawable.img_feed_can_punchy, R.string.cans_punchy, Color.parseColor("#34b4c4"), R.drawable.img_feed_can_icon_punchy, 15),
		VICTORY(R.drawable.img_feed_can_victory, R.string.cans_victory, Color.parseColor("#e94c3f"), R.drawable.img_feed_can_icon_victory, 16);

		public final int canDrawableId;
		public final int hintStringId;
		public final int labelColor;
		public final int labelIconId;
		public final int effectIndex;

		TYPE(int canDrawableId, int hintStringId, int labelColor, int labelIconId, int effectIndex) {
			this.canDrawableId = canDrawableId;
			this.hintStringId = hintStringId;
			this.labelColor = labelColor;
			this.labelIconId = labelIconId;
			this.effectIndex = effectIndex;
		}

		/**
		 * Draws count values uniformly with replacement, so duplicates can occur; a count of 0
		 * gives an empty array and a negative count throws NegativeArraySizeException.
		 */
		public static TYPE[] randomPicks(int count) {
			TYPE[] values = TYPE.values();
			Random rand = new Random();

			TYPE[] results = new TYPE[count];
			for(int i = 0; i < count; i++) {
				results[i] = values[rand.nextInt(values.length)];
			}

			return results;
		}
	}

	/**
	 * Highlight image decoded once and shared by every can drawer; it is recycled in
	 * onDestroyView.
	 */
	private Bitmap feedCanBgBitmap;

	private AnimationDrawerFactory uiAnimationDrawerFactory;
	private FeedRobotDrawer feedRobotDrawer;
	/**
	 * One drawer per TYPE value in declaration order, so an index here is also the ordinal of that
	 * can's type.
	 */
	private FeedCanDrawer feedCanDrawers[];
	private FeedEffectDrawerFactory feedEffectDrawerFactory;

	private Button backSlideButton;
	private Button nextSlideButton;

	protected SurfaceView touchArea;

	/**
	 * Fraction of viewRect height at which every can is placed; a height of 600 puts the cans at
	 * 480.
	 */
	private static final float CANS_POS_Y = 0.80f;
	/**
	 * Fraction of viewRect width kept as margin on each side of a page of cans.
	 */
	private static final float CANS_MARGIN_LEFT = 0.10f;

	/**
	 * Cans per page; the page count, the layout gaps and the selection range all derive from it.
	 */
	private static final int SHOW_MAX_CAN_ON_SCREEN = 5;

	/**
	 * Starts at -1; slideCanPage clamps it into the current page's range, and a touch down on a
	 * can sets it to that can.
	 */
	private int selectedCanIndex = -1;
	/**
	 * Zero-based page of five cans, moved by one through the back and next buttons.
	 */
	private int canPageIndex = 0;
	/**
	 * Parsed plist as a list of string-keyed maps, handed to the effect factory; it stays null if
	 * parsing fails.
	 */
	private ArrayList<HashMap<String, Object>> cansList;

	public CansViewFragment() {
		super(R.layout.cans_view);
	}

	/**
	 * Joins the file's lines with no separator, so line breaks are dropped before the text reaches
	 * the plist parser. On IOException it prints the stack trace and returns whatever was read,
	 * possibly an empty string.
	 */
	private String readFileFromAssets(String filename) {
		StringBuilder fileContent = new StringBuilder();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(this.getActivity().getAssets().open(filename), "UTF-8"));

			// do reading, usually loop until end of file reading
			String mLine = reader.readLine();
			while (mLine != null) {
				fileContent.append(mLine); // process line
				mLine = reader.readLine();
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileContent.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container no view is built and none of the fields below are set up.
		if(container == null) {
			return null;
		}

		LocaleLoader.getInstance().setup( getResources() );

		View view = super.onCreateView(inflater, container, savedInstanceState);


		String cansListString = readFileFromAssets("canlist.plist");
		cansList = null;
		try {
			// Only the ArrayList part of the cast is checked at runtime; the map element types are
			// not, hence the suppressed warning.
			cansList = (ArrayList<HashMap<String, Object>>) Plist.objectFromXml(cansListString);
		} catch (XmlParseException e) {
			Log.e("Cans", "CansList XmlParseException");
			e.printStackTrace();
		}


		touchArea = (SurfaceView) view.findViewById(R.id.view_id_touch_area);
		// Puts the surface above the window and makes it translucent, so pixels cleared to
		// transparent show the layout underneath.
		touchArea.setZOrderOnTop(true);
		touchArea.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		touchArea.setOnTouchListener(this);

		backSlideButton = (Button) view.findViewById(R.id.btn_id_back);
		backSlideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideCanPage(false, true);
			}
		});

		nextSlideButton = (Button) view.findViewById(R.id.btn_id_next);
		nextSlideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideCanPage(true, true);
			}
		});


		final CansViewFragment cansViewFragment = this;
		uiAnimationDrawerFactory = new AnimationDrawerFactory(ANIMATION_DELAY, 20);
		feedRobotDrawer = new FeedRobotDrawer(this.getResources(), viewRect, ROBOT_DRAW_SCALE, this.getActivity());
		// The listener reads feedEffectDrawerFactory when it fires, not when it is created, so it
		// sees the factory assigned further down.
		feedRobotDrawer.setFeedCansListener(new FeedRobotDrawer.FeedCansListener() {
			@Override
			public void feedCans(TYPE[] types) {
				Log.d("Cans", "feedCans: " + types.length);
				feedEffectDrawerFactory.playFeedSequence(types, cansViewFragment, cansViewFragment.getActivity());
			}
		});

		uiAnimationDrawerFactory.addAnimationDrawer(feedRobotDrawer);


		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// inScaled = false decodes the image at its stored pixel size instead of scaling it to
		// screen density.
		bitmapOptions.inScaled = false;
		feedCanBgBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_feed_can_highlight, bitmapOptions);

		TYPE[] canTypes = TYPE.values();

		feedCanDrawers = new FeedCanDrawer[canTypes.length];
		// Each can drawer gets the shared highlight bitmap and the robot's scale, and is
		// registered in the same factory after the robot drawer.
		for(int i = 0; i < feedCanDrawers.length; i++) {
			feedCanDrawers[i] = new FeedCanDrawer(this.getResources(), canTypes[i], feedCanBgBitmap, this.getActivity(), feedRobotDrawer.getScale(), this);
			uiAnimationDrawerFactory.addAnimationDrawer(feedCanDrawers[i]);
		}
		// Places the cans for page 0 without animation and selects the first can, since -1 is
		// clamped up to 0. Both slide buttons and every can drawer must exist before this call.
		slideCanPage(0, false);



		feedEffectDrawerFactory = new FeedEffectDrawerFactory(ANIMATION_DELAY, this.getResources(), viewRect);
		feedEffectDrawerFactory.setCansList(cansList);

		// Plays the robot's yummy sound each time this view is created.
		mipPlaySound(MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_YUMMY));

        // Obtain the FirebaseAnalytics instance.
        if(!Settings.isDebug()) {
            // The screen-view event is logged only when Settings.isDebug() is false.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
            Bundle bundle = new Bundle();
            String name = "CansViewController";
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

        // These locks match the ones taken by the draw callback, so a frame in progress finishes
        // before the factory is destroyed and nulled.
        synchronized (uiAnimationDrawerFactory) {
            uiAnimationDrawerFactory.destroy();
            uiAnimationDrawerFactory = null;
        }

		synchronized (feedEffectDrawerFactory) {
			feedEffectDrawerFactory.destroy();
			feedEffectDrawerFactory = null;
		}

		// The shared highlight bitmap is freed only after both factories have been destroyed.
		feedCanBgBitmap.recycle();
		feedCanBgBitmap = null;

		System.gc();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		// On touch down the first can under the finger becomes the only selected one; a touch on
		// no can cancels any feed in progress and clears queued feed effects, keeping the previous
		// selection index.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			for(int i = 0; i < feedCanDrawers.length; i++) {        // checking with can drawer first
				if(feedCanDrawers[i].isTouched(x, y)) {
					selectedCanIndex = i;

					for(FeedCanDrawer drawer : feedCanDrawers) {
						drawer.setSelected(drawer == feedCanDrawers[i]);
					}

					return true;
				}
			}

			feedRobotDrawer.cancelFeed();
			feedEffectDrawerFactory.clearFeedSequence();

			return true;
		}

		// On release the selected can goes back to its place and stays highlighted; the drop point
		// goes to the robot drawer, and if it does not take the can the robot is set to close. If
		// the press began off every can, this acts on the can selected earlier.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			feedCanDrawers[selectedCanIndex].backToOriginalPosition();
			feedCanDrawers[selectedCanIndex].setSelected(true);

			if(!feedRobotDrawer.feedCan(x, y, feedCanDrawers[selectedCanIndex].getType())) {
				feedRobotDrawer.setState(FeedRobotDrawer.ROBOT_STATE.CLOSING);
			};

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A can is dragged only while the new point still hits it, so a move that leaves its
			// bounds stops the drag; each accepted move keeps the robot opening and resets its
			// bubble timer.
			if (feedCanDrawers[selectedCanIndex].isTouched(x, y)) {
				feedCanDrawers[selectedCanIndex].setDragPosition(x, y);
				feedRobotDrawer.setState(FeedRobotDrawer.ROBOT_STATE.OPENING);
				feedRobotDrawer.resetBubbleWaitTime();
			}
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		uiAnimationDrawerFactory.start();
		feedEffectDrawerFactory.start();
		// Installed after start here and removed in onPause before stop.
		uiAnimationDrawerFactory.setOnRunListener(new AnimationDrawerFactory.OnRunListener() {
			@Override
			public void onRun() {

				// Polls every 100 ms, blocking the calling thread, until the surface has finished
				// being created.
				while(touchArea.getHolder().isCreating()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// No frame is drawn while isOverlayShown is true.
				if(isOverlayShown) return;
				
				Canvas canvas = touchArea.getHolder().lockCanvas();
				// lockCanvas returns null when the surface is not available, and that frame is
				// skipped.
				if(canvas != null) {
					// CLEAR wipes the previous frame to full transparency rather than blending
					// over it.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// The null checks cover frames that run after onDestroyView, which nulls these
					// fields under the same locks.
					if(uiAnimationDrawerFactory != null) {
						synchronized (uiAnimationDrawerFactory) {
							uiAnimationDrawerFactory.drawAll(canvas);
						}
					}
					if(feedEffectDrawerFactory != null) {
						synchronized (feedEffectDrawerFactory) {
							// Effects are drawn after the robot and cans, so they appear on top.
							feedEffectDrawerFactory.drawAll(canvas);
						}
					}
					touchArea.getHolder().unlockCanvasAndPost(canvas);
				}

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		uiAnimationDrawerFactory.setOnRunListener(null);
		uiAnimationDrawerFactory.stop();
		feedEffectDrawerFactory.stop();
	}

	/**
	 * This screen does not react to robot status callbacks; each handler from here to deviceNotMip
	 * is empty.
	 */
	@Override
	public void mipRobotDidDetectOtherMip(MipRobot theMipBle, int otherMipId) {

	}

	@Override
	public void mipRobotDidReceiveChestRGBLedUpdate(MipRobot theMipBle, int red, int green, int blue, int blend) {

	}

	@Override
	public void mipRobotDidReceiveChestRGBLedFlash(MipRobot theMipBle, int red, int green, int blue, int freq, int duration) {

	}

	@Override
	public void mipRobotDidReceiveHeadLedUpdate(MipRobot theMipBle, MipCommandValues.kMipHeadLedValue topLeft, MipCommandValues.kMipHeadLedValue midLeft, MipCommandValues.kMipHeadLedValue midRight, MipCommandValues.kMipHeadLedValue topRight) {

	}

	@Override
	public void mipRobotDidReceiveUserData(MipRobot theMipBle, ArrayList<Byte> theUserData) {

	}

	@Override
	public void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot theMipBle, boolean clapOnOff, long time) {

	}

	@Override
	public void mipRobotDidReceiveNumberOfClaps(MipRobot theMipBle, int numOfClaps) {

	}

	@Override
	public void mipRobotDidReceiveGesture(MipRobot theMipBle, byte theGestureID) {

	}

	@Override
	public void mipRobotDidReceiveIRRemoteEnabled(MipRobot theMipBle, boolean isEnabled) {

	}

	@Override
	public void mipRobotDidReceiveOdometerReading(MipRobot theMipBle, long odometerReading) {

	}

	@Override
	public void mipRobotFirmwareToChip(MipRobot theMipBle, int sent) {

	}

	@Override
	public void mipRobotNuvotonChipstatus(MipRobot theMipBle, BluetoothRobotConstants.nuvotonBootloaderMode theStatus) {

	}

	@Override
	public void mipRobotFirmwareDataStatus(MipRobot theMipBle, BluetoothRobotConstants.nuvotonFirmwareStatus sentStatus) {

	}

	@Override
	public void mipRobotFirmwareCompleteStatus(MipRobot theMipBle, BluetoothRobotConstants.nuvotonFirmwareCompleteStatus resultStatus) {

	}

	@Override
	public void mipRobotFirmwareSent(MipRobot theMipBle, int totalSent) {

	}

	@Override
	public void mipRobotDidReceiveGestureMode(MipRobot theMipBle, byte theMode) {

	}
	@Override
	public void mipRobotDidReceiveGameMode(MipRobot theMipBle, byte theGameMode) {

	}

	@Override
	public void mipRobotDidReceiveRadarMode(MipRobot theMipBle, byte radarDetectionValue) {

	}

	@Override
	public void mipRobotDidReceiveRadarResponse(MipRobot theMipBle, byte response) {

	}

	@Override
	public void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot theMipBle, boolean modeOn) {

	}

	@Override
	public void mipRobotDidReceiveShake(MipRobot theMipBle) {

	}

	@Override
	public void deviceNotMip() {

	}


	/**
	 * Moves one page forward or back without bounds checks; the button enable states set in
	 * slideCanPage keep the page within 0 to 3.
	 */
	private void slideCanPage(boolean next, boolean needAnimation) {
		slideCanPage(canPageIndex + ((next) ? 1 : -1), needAnimation);
	}


	/**
	 * Lays all cans out on one horizontal strip and shifts it by whole view widths per page. For
	 * width 1000: margin 100, canSpacing (1000 - 200) / 6 = 133, groupSpacing 233; page 0 puts
	 * cans 0 to 4 at x 233, 366, 499, 632, 765, and the double gap after the fifth can puts can 5
	 * at 1231, which page 1 shifts to 231.
	 */
	private void slideCanPage(int newPage, boolean needAnimation) {
		canPageIndex = newPage;

		int groupMarginX = (int) (viewRect.width() * CANS_MARGIN_LEFT);

		int canSpacing = (viewRect.width() - groupMarginX * 2) / (SHOW_MAX_CAN_ON_SCREEN + 1);
		int groupSpacing = groupMarginX + canSpacing;
		int startPointX = groupSpacing - canPageIndex * viewRect.width();
		for(int i = 0; i < feedCanDrawers.length; i++) {
			if(needAnimation) {
				feedCanDrawers[i].setPosition(startPointX, viewRect.height() * CANS_POS_Y);
			} else {
				feedCanDrawers[i].setPosition(startPointX, viewRect.height() * CANS_POS_Y);
			}

			// After every fifth can (i = 4, 9, 14) a double group gap replaces the can spacing, so
			// each group of five advances 4 * 133 + 466 = 998 in the example, close to one view
			// width.
			if(i == 0 || ((i + 1) % SHOW_MAX_CAN_ON_SCREEN != 0)) {
				startPointX += canSpacing;
			} else {
				startPointX += groupSpacing * 2;
			}
		}

		// The old can is unhighlighted before clamping into the new page; the range check skips
		// the starting value of -1.
		if(selectedCanIndex >= 0 && selectedCanIndex < feedCanDrawers.length) feedCanDrawers[selectedCanIndex].setSelected(false);
		// Clamps into this page's index range: moving from can 2 to page 1 gives max(5, 2) = 5,
		// and from can 5 back to page 0 gives min(4, 5) = 4. On page 3 the range is 15 to 19, and
		// since the index is at most 16 beforehand, it lands on 15 or 16.
		selectedCanIndex = Math.max(canPageIndex * SHOW_MAX_CAN_ON_SCREEN, selectedCanIndex);
		selectedCanIndex = Math.min((canPageIndex + 1) * SHOW_MAX_CAN_ON_SCREEN - 1, selectedCanIndex);
		feedCanDrawers[selectedCanIndex].setSelected(true);


		backSlideButton.setEnabled((canPageIndex > 0));
		// With 17 types, (17 - 1) / 5 = 3, so next is enabled on pages 0 to 2 and the last page
		// holds only cans 15 and 16.
		nextSlideButton.setEnabled((canPageIndex < (TYPE.values().length - 1) / SHOW_MAX_CAN_ON_SCREEN));
		// Both buttons are handed to the superclass resize helper on every page change.
		addViewToAutoResizeMachine(backSlideButton);
		addViewToAutoResizeMachine(nextSlideButton);
	}


	@Override
	public void showModeViewFragment() {
		super.showModeViewFragment();
		// Stops both factories, waits for the surface, then clears it once so no stale frame stays
		// visible behind the overlay.
		uiAnimationDrawerFactory.stop();
		feedEffectDrawerFactory.stop();

        while(touchArea.getHolder().isCreating()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Canvas canvas = touchArea.getHolder().lockCanvas();
		if(canvas != null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			touchArea.getHolder().unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void hideModeViewFragment() {
		super.hideModeViewFragment();
		// Restarts both factories but does not reinstall the draw callback; it relies on the one
		// set in onResume.
		uiAnimationDrawerFactory.start();
		feedEffectDrawerFactory.start();
	}

	@Override
	public void showSettingViewFragment() {
		super.showSettingViewFragment();
		// Stops and clears the surface through showModeViewFragment, which also calls the
		// superclass showModeViewFragment.
		showModeViewFragment();
	}

	@Override
	public void hideSettingViewFragment() {
		super.hideSettingViewFragment();
		hideModeViewFragment();
	}

	@Override
	public void showBootloaderViewFragment() {
		// Here the animations stop before the superclass shows the bootloader view, whereas the
		// settings case runs super first.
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
		// Restarts the factories directly instead of through hideModeViewFragment, so the
		// superclass hideModeViewFragment is not called.
		uiAnimationDrawerFactory.start();
		feedEffectDrawerFactory.start();
	}


}
