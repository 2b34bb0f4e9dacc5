/*
 * Runs the robot dance screen: the user picks an audio file and plays it, and while it plays a
 * Timer ticks six times per beat and beat() walks the selected routine, sending about one robot
 * move per beat. Tapping the BPM area while playing feeds BPMCounter, which averages the tap
 * intervals, updates the three digit images and the drawer, and restarts the timer at the new
 * tempo. Manual move buttons drive the robot directly and hold the automatic routine for 1500 ms.
 * Two drawers are painted on a translucent SurfaceView through AnimationDrawerFactory, whose draw
 * listener is set in onResume and cleared in onPause, and overlay screens stop it and clear the
 * surface. beat() runs on both the timer thread and the UI thread, so it and configureDanceMove
 * lock the fragment while they share danceMoves and danceMovesIndex.
 */
package com.cyvetro.mip.fragments;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.drawer.AnimationDrawerFactory;
import com.cyvetro.mip.drawer.AnimationDrawerFactory.OnRunListener;
import com.cyvetro.mip.drawer.DanceBpmDrawer;
import com.cyvetro.mip.drawer.SongLibraryHintDrawer;
import com.cyvetro.mip.utils.LocaleLoader;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses the movement helpers and overlay hooks inherited from MipRobotViewFragment, and is itself
 * the OnTouchListener of the touch surface.
 */
public class DanceViewFragment extends MipRobotViewFragment implements OnTouchListener {

	private AnimationDrawerFactory animationDrawerFactory;
	private DanceBpmDrawer danceBpmDrawer;
	private SongLibraryHintDrawer songLibraryHintDrawer;

	protected SurfaceView touchArea;
	/**
	 * Routine whose moves fill danceMoves; starts as TYPE_2 and changes only through the dance
	 * type buttons.
	 */
	protected DANCE_TYPE currentDanceType = DANCE_TYPE.TYPE_2;

	private final long ANIMATION_DELAY = 50;//Checks animations every this many milliseconds
	/**
	 * Digit images ordered hundreds, tens, ones; filled in onCreateView and written by
	 * setBpmValue.
	 */
	public ImageView[] bpmImageViews = new ImageView[3];

	private final int DEFAULT_BPM_VALUE = 0;
	/**
	 * Last value written to the digit images; setBpmValue compares against it to skip redrawing
	 * unchanged digits.
	 */
	private int bpmValue = DEFAULT_BPM_VALUE;
	/**
	 * Runs beat() on its own thread; replaced each time the tempo changes and cancelled in
	 * stopBgm.
	 */
	private Timer beatTimer;
	private BPMCounter bpmCounter = new BPMCounter();

	private final int RESULT_CODE_FOR_SONG_PICKER = 2034;
	/**
	 * Equals the platform's Activity.RESULT_CANCELED value of 0, checked in onActivityResult.
	 */
	private final int RESULT_CANCELED = 0;

	/**
	 * Null until a song is picked; released and replaced on each new pick and released in
	 * onDestroyView.
	 */
	private MediaPlayer bgmPlayer = null;

	private Button playbackButton;

	/**
	 * Move sequence for the current dance type, rebuilt by configureDanceMove and read by beat()
	 * under the fragment's lock.
	 */
	private ArrayList<DANCE_MOVE> danceMoves = new ArrayList<>();
	/**
	 * Position of the next move; not reset when the list is rebuilt, so beat() wraps it when it
	 * runs past the end.
	 */
	private int danceMovesIndex;

	/**
	 * Set by BPMCounter.addCount; while true, beat() sends automatic moves only after 3000 ms
	 * without a tap.
	 */
	private boolean userBeating = false;
	/**
	 * Time of the last tap in milliseconds, or -1 before the first tap and after each
	 * BPMCounter.reset.
	 */
	private long lastBeatTime = -1;
	/**
	 * Time of the last manual move button press or view creation; beat() holds automatic moves
	 * until 1500 ms after it.
	 */
	private long lastSpecialMoveTime = -1;
	/**
	 * Time beat() last took a move from the list, blank moves included; -1 until the first one.
	 */
	private long lastMoveTime = -1;

	/**
	 * True only between playBgm and stopBgm; setBpmValue hands the drawer the real tempo only
	 * while it is set.
	 */
	private boolean isBgmPlaying = false;

	/**
	 * True from launching the song chooser until its result comes back, cancelled or not; exposed
	 * through isChoosingSong and setChoosingSong.
	 */
	private boolean isChoosingSong;

	public DanceViewFragment()
	{
		super(R.layout.dance_view);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Stops the animation drawers and frees the player; bgmPlayer is nulled so later stopBgm
		// calls skip it.
		animationDrawerFactory.destroy();

		if(bgmPlayer != null)
		{
			bgmPlayer.release();
			bgmPlayer = null;
		}

	}

	// Called to create the content view for this Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		// Without a parent container no view is built and all the setup below is skipped.
		if(container == null)
		{
			return null;
		}

		LocaleLoader.getInstance().setup(this.getResources());

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Counting from creation means beat() sends no automatic move in the first 1500 ms.
		lastSpecialMoveTime = System.currentTimeMillis();

		// Builds the routine for the current type before any timer can call beat().
		configureDanceMove(currentDanceType);

		playbackButton = (Button)v.findViewById(R.id.btn_id_bottom);

		// Disabled until onActivityResult has created a player for a picked song.
		playbackButton.setEnabled(false);
		playbackButton.setSelected(false);
		playbackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(bgmPlayer != null)
				{
					// Toggles selection first so the new state decides the action: selected plays,
					// unselected stops and rewinds.
					view.setSelected(!view.isSelected());

					if(view.isSelected())
					{
						playBgm();
					}
					else
					{
						stopBgm();
					}
				}
			}
		});

		autoResizeToChildView((RelativeLayout)v.findViewById(R.id.relativeLayout1));
		autoResizeToChildView((RelativeLayout)v.findViewById(R.id.dance_song_btn));
		autoResizeToChildView((RelativeLayout)v.findViewById(R.id.dance_bpm_layout));


        final Button libraryButton = (Button)v.findViewById(R.id.btn_id_dance_song_library);
		libraryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Marks the chooser as open; onActivityResult clears it whatever the result.
				isChoosingSong = true;
				Intent intent = new Intent();
				intent.setType("audio/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				Intent chooser = Intent.createChooser(intent,"Choose the Music");
				startActivityForResult(chooser, RESULT_CODE_FOR_SONG_PICKER);
			}
		});

		OnClickListener moveClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {

				// Maps the clicked view's id back to its move; ids not listed in MOVE_TYPE give
				// null and are ignored.
				MOVE_TYPE moveType = MOVE_TYPE.getType(view.getId());

				if(moveType != null)
				{
					// beat() sends no automatic move within 1500 ms of this time.
					lastSpecialMoveTime = System.currentTimeMillis();
					switch (moveType) {
						case LEFT:
							// Analytics events are sent only when Settings.isDebug() is false;
							// each case logs SpecialDanceMove with its own type string.
							if(!Settings.isDebug())
							{
								Bundle params = new Bundle();
								params.putString("type", "SpinLeft");
								FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
							}
							mipTurnLeftByDegrees(360, 24);
							break;
						case RIGHT:
							if(!Settings.isDebug())
							{
								Bundle params = new Bundle();
								params.putString("type", "SpinRight");
								FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
							}
							mipTurnRightByDegrees(360, 24);
							break;
						case FORWARD:
							mipDriveForwardForMilliseconds(500, 30);
							if(!Settings.isDebug())
							{
								Bundle params = new Bundle();
								params.putString("type", "MoveForward");
								FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
							}
							break;
						case BACKWARD:
							if(!Settings.isDebug())
							{
								Bundle params = new Bundle();
								params.putString("type", "MoveBackward");
								FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
							}
							mipDriveBackwardForMilliseconds(500, 30);
							break;
					}
				}
			}
		};

		// Every MOVE_TYPE id must exist in the layout, because the result of findViewById is used
		// without a null check.
		for(MOVE_TYPE moveType : MOVE_TYPE.values())
		{
			View moveButton = v.findViewById(moveType.id);
			moveButton.setOnClickListener(moveClickListener);
			addViewToAutoResizeMachine(moveButton);
		}

		OnClickListener danceTypeClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {

				DANCE_TYPE danceType = DANCE_TYPE.getType(view.getId());

				if(danceType != null)
				{
					// Selects the clicked button and clears the other three, so exactly one type
					// stays selected.
					for(DANCE_TYPE dType : DANCE_TYPE.values())
					{
						if(dType == danceType)
						{
							view.setSelected(true);
						}
						else
						{
							v.findViewById(dType.viewId).setSelected(false);
						}
					}

					currentDanceType = danceType;

					// The drawer and the move list both switch to the new type; beat() reads the
					// new list on its next tick, wrapping danceMovesIndex if it now lies past the
					// end.
					danceBpmDrawer.setType(currentDanceType);

					configureDanceMove(currentDanceType);
				}
			}
		};

		for(DANCE_TYPE danceType : DANCE_TYPE.values())
		{
			View danceTypeView = v.findViewById(danceType.viewId);
			danceTypeView.setOnClickListener(danceTypeClickListener);

			// Only the starting type is marked selected here.
			if(danceType == currentDanceType)
			{
				danceTypeView.setSelected(true);
			}
			addViewToAutoResizeMachine(danceTypeView);
		}


		touchArea = (SurfaceView)v.findViewById(R.id.view_id_touch_area);
		// Placed above the window and made translucent, so a cleared surface shows the views
		// beneath and only drawn frames cover them.
		touchArea.setZOrderOnTop(true);
		touchArea.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Touches on the surface go to onTouch below.
		touchArea.setOnTouchListener(this);

		// The factory's draw pass is connected to the surface in onResume, not here.
		animationDrawerFactory = new AnimationDrawerFactory(ANIMATION_DELAY,20 );

		songLibraryHintDrawer = new SongLibraryHintDrawer(getResources(), R.drawable.img_dance_arrow);
		animationDrawerFactory.addAnimationDrawer(songLibraryHintDrawer);

		danceBpmDrawer = new DanceBpmDrawer(getResources(), viewRect, currentDanceType);
		animationDrawerFactory.addAnimationDrawer(danceBpmDrawer);

		// Posted so it runs after layout, when the library button has its screen position and
		// width; the hint arrow starts at the button's horizontal centre and top edge.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				int location[] = new int[2];
				libraryButton.getLocationOnScreen(location);
				songLibraryHintDrawer.setStartPosition(location[0] + libraryButton.getWidth()/2, location[1]);
			}
		});

		bpmImageViews[0] = (ImageView)v.findViewById(R.id.img_dance_bpm_num1);
		bpmImageViews[1] = (ImageView)v.findViewById(R.id.img_dance_bpm_num2);
		bpmImageViews[2] = (ImageView)v.findViewById(R.id.img_dance_bpm_num3);

		// reset() sets 120 and bpmValue goes back to 0 (the mode menu reuses this fragment for
		// each new view), so the digit images are always drawn once here.
		bpmValue = DEFAULT_BPM_VALUE;
		bpmCounter.reset();
		// Shows reset's 120 as the digits 1, 2, 0, and while no song plays hands the drawer 0.
		setBpmValue(bpmCounter.getBPM());

		if(!Settings.isDebug())
		{
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "DanceViewController");
			FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
		}

		return v;
	}

	/**
	 * Tick period is a sixth of a beat: at 120 BPM it is 1000 * 0.5 / 6 = 83.3, truncated to 83
	 * ms. The old timer is cancelled first so only one timer calls beat(), and the zero delay
	 * makes the first tick immediate.
	 */
	private void startTimerBasedOnCurrentBpm()
	{
		if(beatTimer != null)
		{
			beatTimer.cancel();
			beatTimer = null;
		}
		beatTimer = new Timer();
		beatTimer.schedule(new TimerTask()
		{
			@Override
			public void run() {
				beat();
			}}, 0, (long)(1000f * (60f / bpmCounter.getBPM()) / 6f));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// A tap counts only inside the BPM drawer and only while the playback button is
				// selected, that is, while music plays.
				if(danceBpmDrawer.isTouched(x, y))
				{
					if(playbackButton.isSelected())
					{
						bpmCounter.addCount();
						setBpmValue(bpmCounter.getBPM());
					}
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				break;
			}

		}
		// Returning true for every action keeps the surface receiving the rest of each gesture.
		return true;
	}

	// Called by the Android activity to resume the fragment
	@Override
	public void onResume()
	{
		// Use the parent implementation
		super.onResume();

		// The listener runs on each animation tick and is removed again in onPause.
		animationDrawerFactory.start();
		animationDrawerFactory.setOnRunListener(new OnRunListener() {

			@Override
			public void onRun() {
				// Skips frames while the surface is still being created and while the parent's
				// isOverlayShown flag is set.
				if(touchArea.getHolder().isCreating())
				{
					return;
				}
				if(!isOverlayShown)
				{
					// A null canvas means the surface is not available and the frame is skipped;
					// each frame clears the whole canvas to transparent before the drawers paint,
					// so no earlier frame shows through.
					Canvas canvas = touchArea.getHolder().lockCanvas();
					if(canvas != null)
					{
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						animationDrawerFactory.drawAll(canvas);
						touchArea.getHolder().unlockCanvasAndPost(canvas);
					}
				}
			}
		});
	}

	// Called by the Android activity to pause the fragment
	@Override
	public void onPause()
	{
		// Use the parent implementation
		super.onPause();

		// Drawing stops here and resumes in onResume; stopBgm also cancels the beat timer.
		animationDrawerFactory.stop();
		animationDrawerFactory.setOnRunListener(null);
		stopBgm();
	}

	@Override
	public void showModeViewFragment() {
		super.showModeViewFragment();

		// Stops drawing and music before the mode menu shows, then clears the surface once so the
		// last frame is not left on top of the menu.
		animationDrawerFactory.stop();
		stopBgm();

		// Blocks the calling thread in 100 ms steps until surface creation ends, so the canvas can
		// be locked below.
		while(touchArea.getHolder().isCreating())
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Canvas canvas = touchArea.getHolder().lockCanvas();
		if(canvas != null)
		{
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			touchArea.getHolder().unlockCanvasAndPost(canvas);
		}

	}

	@Override
	public void hideModeViewFragment() {
		super.hideModeViewFragment();
		// Resumes drawing only; music stays stopped until the user presses play again.
		animationDrawerFactory.start();
	}

	public boolean isChoosingSong()
	{
		return isChoosingSong;
	}

	public void setChoosingSong(boolean isChoosingSong) {
		this.isChoosingSong = isChoosingSong;
	}

	@Override
	public void showSettingViewFragment() {
		super.showSettingViewFragment();
		// Settings reuse the mode menu's handling: drawing and music stop and the surface is
		// cleared.
		showModeViewFragment();
	}

	@Override
	public void hideSettingViewFragment() {
		super.hideSettingViewFragment();
		hideModeViewFragment();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled results only clear isChoosingSong; any other result reaches the parent and the
		// request switch.
		if(resultCode != RESULT_CANCELED)
		{
			super.onActivityResult(requestCode, resultCode, data);

			Log.i(DanceViewFragment.class.getSimpleName(),requestCode +" "+ resultCode + " " + data);

			switch(requestCode)
			{
				case RESULT_CODE_FOR_SONG_PICKER:
				{
					isChoosingSong = false;
					Uri songFileUri = data.getData();

					// The previous player is released before a new one replaces it.
					if(bgmPlayer != null)
					{
						bgmPlayer.release();
						bgmPlayer = null;
					}

					// MediaPlayer.create returns null if the song cannot be opened; the button is
					// still enabled, but its click handler and playBgm do nothing while bgmPlayer
					// is null.
					bgmPlayer = MediaPlayer.create(getActivity(), songFileUri);
					playbackButton.setEnabled(true);
					// Left unselected so the first click selects it and starts playback.
					playbackButton.setSelected(false);
				}
			}
		}
		else
		{
			isChoosingSong = false;
		}
	}

	/**
	 * Synchronized with beat() because the timer thread may read danceMoves while a dance type
	 * click rebuilds it. Lists hold 8 entries for TYPE_1, 24 for TYPE_2, 16 for TYPE_3 and 42 for
	 * TYPE_4, and kDanceMove_blank entries spend a beat without moving. Outside debug builds each
	 * call also logs a SpecialDanceMove event naming the routine.
	 */
	private synchronized void configureDanceMove(DANCE_TYPE danceType)
	{
		danceMoves.clear();

		if(danceType == DANCE_TYPE.TYPE_1)
		{
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);

			if(!Settings.isDebug())
			{
				Bundle params = new Bundle();
				params.putString("type", "Jlive");
				FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
			}
		}
		else if(danceType == DANCE_TYPE.TYPE_2)
		{
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);

			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);

			if(!Settings.isDebug())
			{
				Bundle params = new Bundle();
				params.putString("type", "Swing");
				FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
			}
		}
		else if(danceType == DANCE_TYPE.TYPE_3)
		{
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);

			if(!Settings.isDebug())
			{
				Bundle params = new Bundle();
				params.putString("type", "Rock");
				FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
			}
		}
		else if(danceType == DANCE_TYPE.TYPE_4)
		{
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);

			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_forward);
			danceMoves.add(DANCE_MOVE.kDanceMove_backward);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_left);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);
			danceMoves.add(DANCE_MOVE.kDanceMove_spin_right);
			danceMoves.add(DANCE_MOVE.kDanceMove_blank);

			if(!Settings.isDebug())
			{
				Bundle params = new Bundle();
				params.putString("type", "SuperStar");
				FirebaseAnalytics.getInstance(DanceViewFragment.this.getContext()).logEvent("SpecialDanceMove", params);
			}

		}

	}

	/**
	 * Starts the song and the tempo loop: the counter starts at 120 if not already started, the
	 * press itself counts as a first tap so beat() runs at once, and the timer then ticks at the
	 * current tempo.
	 */
	private void playBgm()
	{
		if(bgmPlayer != null)
		{
			bgmPlayer.start();
			// Set before setBpmValue so the drawer receives the tempo rather than 0.
			isBgmPlaying = true;
			playbackButton.setSelected(true);
			bpmCounter.start();
			bpmCounter.addCount();
			setBpmValue(bpmCounter.getBPM());

			startTimerBasedOnCurrentBpm();
		}

	}

	/**
	 * Does nothing when no song was picked. Otherwise it pauses and rewinds so the next play
	 * starts from the beginning, resets the tempo to 120 with the drawer shown 0, and cancels the
	 * beat timer.
	 */
	private void stopBgm()
	{
		if(bgmPlayer != null)
		{
			if(bgmPlayer.isPlaying())
			{
				bgmPlayer.pause();
				bgmPlayer.seekTo(0);
			}

			isBgmPlaying = false;

			playbackButton.setSelected(false);
			bpmCounter.reset();

			setBpmValue(bpmCounter.getBPM());

			if(beatTimer != null)
			{
				beatTimer.cancel();
				beatTimer = null;
			}
		}
	}

	/**
	 * Splits the value into decimal digits: 128 gives ones 8, tens 2, hundreds 1. NUM.get takes
	 * its argument modulo 10, so a hundreds digit of 10 or more, from 1000 up, shows only its last
	 * digit.
	 */
	private void setBpmValue(int newBpmValue)
	{
		if(bpmValue != newBpmValue)
		{
			bpmValue = newBpmValue;
			int newBpmDigit1Value = newBpmValue % 10;
			bpmImageViews[2].setImageResource(NUM.get(newBpmDigit1Value).drawableId);

			int newBpmDigit2Value = (newBpmValue / 10) % 10;
			bpmImageViews[1].setImageResource(NUM.get(newBpmDigit2Value).drawableId);

			int newBpmDigit3Value = (newBpmValue / 100);
			bpmImageViews[0].setImageResource(NUM.get(newBpmDigit3Value).drawableId);
		}

		// The drawer receives the tempo only while music plays; otherwise it gets 0.
		if(isBgmPlaying)
		{
			Log.d("Dance", "isBgmPlaying Set drawer bpm value "+bpmValue);
			danceBpmDrawer.setBpmValue(bpmValue);
		}
		else
		{
			Log.d("Dance", "!isBgmPlaying Set drawer bpm value "+bpmValue);
			danceBpmDrawer.setBpmValue(0);
		}
	}

	/**
	 * Called on every timer tick and once per tap from BPMCounter.addCount. A move is taken only
	 * when the user is not tapping or has been quiet over 3000 ms, more than (60000 - 5000) / BPM
	 * ms have passed since the last move (458 at 120 BPM, so every sixth 83 ms tick), and over
	 * 1500 ms have passed since a manual move.
	 */
	private synchronized void beat()
	{
		// Wraps to the start, which also covers a list that became shorter after a dance type
		// change.
		if(danceMovesIndex >= danceMoves.size())
		{
			danceMovesIndex = 0;
		}

		// Automatic moves only run when the user is not tapping, or has stopped tapping for a while
		if(!userBeating || (lastBeatTime != -1 && (System.currentTimeMillis() - lastBeatTime) > 3000))
		{
			// Half a tick (a twelfth of a beat) of slack: the timer's period is truncated, so the
			// sixth tick of a beat comes a little before a whole beat has passed.
			if(lastMoveTime == -1 || (System.currentTimeMillis() - lastMoveTime) > ((60000 - 5000) / bpmCounter.getBPM()))
			{
				if(lastSpecialMoveTime == -1 || (System.currentTimeMillis() - lastSpecialMoveTime) > 1500)
				{
					// Stamped before sending, so a blank move also uses up its beat.
					lastMoveTime = System.currentTimeMillis();

					if(danceMoves.get(danceMovesIndex) == DANCE_MOVE.kDanceMove_forward)
					{
						mipDriveForwardForMilliseconds(300, 20);
					}
					else if(danceMoves.get(danceMovesIndex) == DANCE_MOVE.kDanceMove_backward)
					{
						mipDriveBackwardForMilliseconds(300, 20);
					}
					else if(danceMoves.get(danceMovesIndex) == DANCE_MOVE.kDanceMove_left)
					{
						mipTurnLeftByDegrees(40, 12);
					}
					else if(danceMoves.get(danceMovesIndex) == DANCE_MOVE.kDanceMove_right)
					{
						mipTurnRightByDegrees(40, 12);
					}
					else if(danceMoves.get(danceMovesIndex) == DANCE_MOVE.kDanceMove_spin_left)
					{
						mipTurnLeftByDegrees(360, 24);
					}
					else if(danceMoves.get(danceMovesIndex) == DANCE_MOVE.kDanceMove_spin_right)
					{
						mipTurnRightByDegrees(360, 24);
					}
					// Advances for every move, blank included; the wrap happens on the next call.
					danceMovesIndex++;
				}
			}
		}
	}



	/**
	 * These robot callbacks take no action on this screen.
	 */
	@Override
	public void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot robot, boolean isEnabled, long timestamp) {
		
	}

	@Override
	public void mipRobotDidReceiveShake(MipRobot robot) {

	}

	@Override
	public void mipRobotDidReceiveHeadLedUpdate(MipRobot robot, MipCommandValues.kMipHeadLedValue led1, MipCommandValues.kMipHeadLedValue led2, MipCommandValues.kMipHeadLedValue led3, MipCommandValues.kMipHeadLedValue led4) {
		
	}

	@Override
	public void mipRobotDidReceiveRadarMode(MipRobot robot, byte radarMode) {
		
	}

	@Override
	public void mipRobotDidReceiveIRRemoteEnabled(MipRobot robot, boolean isEnabled) {
		
	}

	@Override
	public void showBootloaderViewFragment() {
		// Runs the mode menu's handling first, so drawing and music stop and the surface is
		// cleared before the bootloader screen shows.
		showModeViewFragment();
		super.showBootloaderViewFragment();
	}

	@Override
	public void hideBootloaderViewFragment() {
		// Drawing restarts directly rather than through hideModeViewFragment.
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
    public void mipRobotDidReceiveChestRGBLedFlash(MipRobot robot, int red, int green, int blue, int flashRate, int numberOfFlashes) {

    }

    @Override
    public void mipRobotDidReceiveGesture(MipRobot robot, byte gesture) {

    }

    @Override
    public void mipRobotDidDetectOtherMip(MipRobot robot, int mipId) {

    }

    @Override
    public void mipRobotFirmwareDataStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareStatus nuvotonFirmwareStatus) {

    }

    @Override
    public void mipRobotFirmwareCompleteStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareCompleteStatus nuvotonFirmwareCompleteStatus) {

    }

    @Override
    public void mipRobotFirmwareToChip(MipRobot robot, int numBytes) {

    }

    @Override
    public void mipRobotDidReceiveUserData(MipRobot robot, ArrayList<Byte> data) {

    }

    @Override
    public void deviceNotMip() {

    }

    @Override
    public void mipRobotFirmwareSent(MipRobot robot, int numBytes) {

    }

    @Override
    public void mipRobotNuvotonChipstatus(MipRobot robot, BluetoothRobotConstants.nuvotonBootloaderMode nuvotonBootloaderMode) {

    }

    @Override
    public void mipRobotDidReceiveGestureMode(MipRobot robot, byte gestureMode) {

    }

    @Override
    public void mipRobotDidReceiveOdometerReading(MipRobot robot, long odometerReading) {

    }

    @Override
    public void mipRobotDidReceiveRadarResponse(MipRobot robot, byte radarReading) {

    }

    @Override
    public void mipRobotDidReceiveChestRGBLedUpdate(MipRobot robot, int red, int green, int blue, int brightness) {

    }

    @Override
    public void mipRobotDidReceiveGameMode(MipRobot robot, byte gameMode) {

    }

    @Override
    public void mipRobotDidReceiveNumberOfClaps(MipRobot robot, int numberOfClaps) {

    }

    @Override
    public void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot robot, boolean isOn) {

    }


    /**
     * Digit images 0 to 9 in ordinal order, so values()[n] is the image for digit n.
     */
    private enum NUM{
		NUM_0(R.drawable.img_dance_bpm_no0),
		NUM_1(R.drawable.img_dance_bpm_no1),
		NUM_2(R.drawable.img_dance_bpm_no2),
		NUM_3(R.drawable.img_dance_bpm_no3),
		NUM_4(R.drawable.img_dance_bpm_no4),
		NUM_5(R.drawable.img_dance_bpm_no5),
		NUM_6(R.drawable.img_dance_bpm_no6),
		NUM_7(R.drawable.img_dance_bpm_no7),
		NUM_8(R.drawable.img_dance_bpm_no8),
		NUM_9(R.drawable.img_dance_bpm_no9);

		public final int drawableId;

		private NUM(int drawableId)
		{
			this.drawableId = drawableId;
		}

		/**
		 * Takes num modulo 10, so 12 maps to NUM_2.
		 */
		public static NUM get(int num)
		{
			return NUM.values()[num % 10];
		}
	}

	/**
	 * Routines the user can select; each carries the id of its button in the layout, and the
	 * current one is also handed to DanceBpmDrawer.
	 */
	public enum DANCE_TYPE {
		TYPE_1(R.id.btn_id_dance_type_1, R.drawable.img_dance_mip_type_1),
		TYPE_2(R.id.btn_id_dance_type_2, R.drawable.img_dance_mip_type_2),
		TYPE_3(R.id.btn_id_dance_type_3, R.drawable.img_dance_mip_type_3),
		TYPE_4(R.id.btn_id_dance_type_4, R.drawable.img_dance_mip_type_4);

		public final int viewId;
		public final int drawableId;

		private DANCE_TYPE(int viewId, int drawableId)
		{
			this.viewId = viewId;
			this.drawableId = drawableId;
		}

		/**
		 * Linear search over the four routines; returns null for an id that matches none.
		 */
		public static DANCE_TYPE getType(int viewId)
		{
			for(DANCE_TYPE danceType : DANCE_TYPE.values())
			{
				if(danceType.viewId == viewId)
				{
					return danceType;
				}
			}

			return null;
		}
	}

	/**
	 * Manual move buttons; each value's id is looked up in the layout, and getType maps a clicked
	 * id back or returns null for any other id.
	 */
	private enum MOVE_TYPE {
		FORWARD(R.id.btn_id_dance_move_forward),
		BACKWARD(R.id.btn_id_dance_move_backward),
		LEFT(R.id.btn_id_dance_move_left),
		RIGHT(R.id.btn_id_dance_move_right);

		public final int id;

		private MOVE_TYPE(int id)
		{
			this.id = id;
		}

		public static MOVE_TYPE getType(int viewId)
		{
			for(MOVE_TYPE moveType : MOVE_TYPE.values())
			{
				if(moveType.id == viewId)
				{
					return moveType;
				}
			}

			return null;
		}
	}

	/**
	 * Steps of a routine; beat() sends a drive or turn for each one except kDanceMove_blank, which
	 * only uses up a beat.
	 */
	private enum DANCE_MOVE {
		kDanceMove_forward,
		kDanceMove_backward,
		kDanceMove_left,
		kDanceMove_right,
		kDanceMove_spin_left,
		kDanceMove_spin_right,
		kDanceMove_blank
	}

	/**
	 * Tracks tapped tempo: up to ten per-interval BPM readings in a ring, averaged over the slots
	 * holding a value. It writes the fragment's userBeating and lastBeatTime, which beat() reads.
	 */
	private class BPMCounter
	{
		/**
		 * -1 until start(); start() sets the 120 default only on its first call after a reset.
		 */
		private long startTime = -1;
		private float[] bpmValues = new float[10];
		private int bpmValueIndex = 0;
		/**
		 * 0 until the first reset or start, both of which set 120.
		 */
		private int averagedBpm = 0;

		public void start()
		{
			if(startTime == -1)
			{
				startTime = System.currentTimeMillis();

				averagedBpm = 120;
			}
		}

		public void reset()
		{
			startTime = -1;
			bpmValueIndex = 0;
			averagedBpm = 120;
			// The next tap (the play press) is a first tap again.
			lastBeatTime = -1;

			for(int i = 0; i < bpmValues.length; i++)
			{
				bpmValues[i] = 0;
			}
		}

		public void addCount()
		{
			// userBeating follows the ring slot before this tap is stored: slots 0 to 3 set it, 4
			// to 9 clear it, and once the index wraps to 0 after the tenth reading it is set
			// again.
			if(bpmValueIndex < 4)
			{
				userBeating = true;
			}
			else
			{
				userBeating = false;
			}



			// A first tap, or one at least 5000 ms after the last, starts a fresh measurement: no
			// interval is stored, the average stays as it was, beat() runs once and the timer is
			// not restarted.
			if(lastBeatTime == -1 || (System.currentTimeMillis() - lastBeatTime) >= 5000)
			{
				//Reset if first time or modest break between beats

				for(int i = 0; i < bpmValues.length; i++)
				{
					bpmValues[i] = 0;
				}
				bpmValueIndex = 0;

				beat();
			}
			else
			{
				// Interval to tempo: a 500 ms gap gives 60 / 0.5 = 120 BPM; any gap under 5000 ms
				// gives more than 12, so the stored reading is nonzero.
				float calculatedBpm = 60f / ((System.currentTimeMillis() - lastBeatTime) / 1000f);

				bpmValues[bpmValueIndex] = calculatedBpm;
				if(++bpmValueIndex >= bpmValues.length)
				{
					bpmValueIndex = 0;
				}

				float bpmSum = 0;
				int bpmCount = 0;
				for(int i = 0; i < bpmValues.length; i++)
				{
					if(bpmValues[i] != 0)
					{
						bpmCount++;
						bpmSum += bpmValues[i];
					}
				}
				// Averages only filled slots, and the reading just stored is nonzero, so bpmCount
				// is at least 1. Readings of 120 and 150 average to 135; the cast truncates.
				averagedBpm = (int)(bpmSum / bpmCount);

				// Runs a beat on the tap itself, then restarts the timer so its ticks count from
				// this tap at the new tempo.
				beat();
				startTimerBasedOnCurrentBpm();
			}

			// Recorded after either branch, so the next tap measures its interval from this one.
			lastBeatTime = System.currentTimeMillis();
		}

		public int getBPM()
		{
			return averagedBpm;
		}


	}

}
