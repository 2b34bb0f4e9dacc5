/*
 * Feeds the Drive screen single and multi-pointer touch events. It checks the Drive commands, the
 * tutorial overlay, the chest LED, the battery icon and video recording. Most tests call
 * startOnDrive, which opens the screen for the robot named "Robo" and keeps its touch area.
 * pointers builds raw multi-pointer events for the second finger. Drive commands are compared as
 * strings by the last one sent, and assertStopped checks that nothing follows a release.
 */
package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 8: driving by the joysticks, the drive tutorial, the chest LED and the battery icon. */
@RunWith(RobolectricTestRunner.class)
public class DriveViewFragmentTest {
	/**
	 * Pointer index 1 in the action's index bits, ORed with ACTION_POINTER_DOWN or
	 * ACTION_POINTER_UP to mark that the second finger changed.
	 */
	private static final int POINTER_1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	private MainMenuActivity menu;
	private MipRobotStandIn robot;
	private View area;

	@Before
	public void setUp() {
		Host.setUpDevice();
	}

	@After
	public void tearDown() {
		// The robot lost brings back the selection screen: the screen's timers end with its view.
		MipRobotStandIn.reset();
		Host.idle(1000);
	}

	private void startOnDrive() {
		// Must run before any use of menu, robot or area, and after any setting the screen reads
		// at start.
		menu = Host.startOnDrive("Robo");
		robot = MipRobotStandIn.switchedOn().get(0);
		area = menu.findViewById(R.id.view_id_touch_area);
	}

	@Test
	public void dualSticksDriveWhileHeldAndHideTheTutorialSideBySide() {
		startOnDrive();
		Host.touch(area, MotionEvent.ACTION_DOWN, 300, 400);
		// A 100 px upward drag of the left stick gives half speed, [0, 50], and hides only the
		// left tutorial image.
		Host.touch(area, MotionEvent.ACTION_MOVE, 300, 300);
		Host.waitReal(300);
		assertEquals("Drive[0, 50]", lastDrive());
		assertEquals(View.INVISIBLE, tutorialImage(R.id.img_id_tutorial_left).getVisibility());
		assertEquals(View.VISIBLE, tutorialImage(R.id.img_id_tutorial_right).getVisibility());

		// A second finger at (900, 400) moved 100 px right adds half a turn, [50, 50], and the
		// whole tutorial fragment is gone.
		pointers(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 300, 300, 900, 400);
		pointers(MotionEvent.ACTION_MOVE, 300, 300, 1000, 400);
		Host.waitReal(300);
		assertEquals("Drive[50, 50]", lastDrive());
		assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_tutorial));

		// Lifting the second finger leaves the left stick's [0, 50] alone.
		pointers(MotionEvent.ACTION_POINTER_UP | POINTER_1, 300, 300, 1000, 400);
		Host.waitReal(300);
		assertEquals("Drive[0, 50]", lastDrive());
		Host.touch(area, MotionEvent.ACTION_UP, 300, 300);
		assertStopped();
	}

	@Test
	public void singleStickTurnsAndDrivesAndHidesTheWholeTutorial() {
		// Written before the start, so the screen opens in single-stick mode.
		Settings.setInteger(RuntimeEnvironment.getApplication(), "DRIVEMODE",
				DriveViewFragment.kDriveMode.kSingleJoystick.getValue());
		startOnDrive();
		Host.touch(area, MotionEvent.ACTION_DOWN, 900, 400);
		// With the single stick, 100 px right and 100 px up gives [50, 50].
		Host.touch(area, MotionEvent.ACTION_MOVE, 1000, 300);
		Host.waitReal(300);
		assertEquals("Drive[50, 50]", lastDrive());
		assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_tutorial));
		Host.touch(area, MotionEvent.ACTION_UP, 1000, 300);
		assertStopped();
	}

	/** The battery icon shows a robot switched on low once it reports, and then follows its readings. */
	@Test
	public void entryTurnsTheChestGreenAndTheBatteryIconFollowsTheReading() {
		// Switched on with a battery reading of 86 before the app starts; connecting must send a
		// SetChestLed command.
		robot = MipRobotStandIn.switchOn("Low").setBattery(86);
		menu = Host.start();
		Host.connect(menu, 0);
		assertTrue(robot.received().toString().contains("SetChestLed[0, -1, 0, 1]"));
		// One report interval lets the first reading arrive; 86 shows level 1, and 100 then shows
		// level 4.
		Host.idle(MipRobotStandIn.BATTERY_REPORT_INTERVAL);
		assertEquals(R.drawable.img_batterylevel_1, batteryIcon());
		robot.setBattery(100);
		Host.idle(100);
		assertEquals(R.drawable.img_batterylevel_4, batteryIcon());
	}

	/** Battery: the top of the range is full, a reading below it empty, no reading keeps the icon. */
	@Test
	public void batteryLevelMapping() {
		startOnDrive();
		// 124 shows level 10 and 60 shows level 0; 110 gives level 7, and a following reading of 0
		// keeps that icon.
		robot.setBattery(124);
		Host.idle(100);
		assertEquals(R.drawable.img_batterylevel_10, batteryIcon());
		robot.setBattery(60);
		Host.idle(100);
		assertEquals(R.drawable.img_batterylevel_0, batteryIcon());
		robot.setBattery(110);
		Host.idle(100);
		robot.setBattery(0);
		Host.idle(100);
		assertEquals(R.drawable.img_batterylevel_7, batteryIcon());
	}

	/** A stick dragged past its ring drives at full speed, no more, on each axis and side. */
	@Test
	public void sticksAreHeldWithinFullDeflection() {
		startOnDrive();
		Host.touch(area, MotionEvent.ACTION_DOWN, 300, 700);
		pointers(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 300, 700, 1100, 400);
		// The left finger climbs 700 px and the right one moves 450 px left, both beyond their
		// rings, so they clamp to 100 forward and -100 turn.
		pointers(MotionEvent.ACTION_MOVE, 300, 0, 650, 400);
		Host.waitReal(200);
		assertEquals("Drive[-100, 100]", lastDrive());
	}

	/** Rules: a second finger on a held side moves neither stick. */
	@Test
	public void aSecondFingerOnAHeldSideMovesNothing() {
		startOnDrive();
		Host.touch(area, MotionEvent.ACTION_DOWN, 300, 400);
		Host.touch(area, MotionEvent.ACTION_MOVE, 300, 300);
		// x 500 is still on the left side, which the first finger holds, so this finger's move to
		// (550, 300) changes nothing.
		pointers(MotionEvent.ACTION_POINTER_DOWN | POINTER_1, 300, 300, 500, 400);
		pointers(MotionEvent.ACTION_MOVE, 300, 300, 550, 300);
		Host.waitReal(300);
		assertEquals("Drive[0, 50]", lastDrive());
	}

	/** The tutorial's frames stop when the mode menu takes it away. */
	@Test
	public void theTutorialStopsWithItsView() {
		startOnDrive();
		Fragment tutorial = menu.getSupportFragmentManager().findFragmentById(R.id.view_id_tutorial);
		ImageView left = tutorialImage(R.id.img_id_tutorial_left);
		// The mode button takes the tutorial away, and the back stack keeps the fragment without
		// its view.
		Host.tap(menu.findViewById(R.id.view_id_content).findViewById(R.id.btn_id_mode));
		// Kept by the back stack, without its view.
		assertNull(tutorial.getView());
		// left belongs to the tutorial's old view, captured before the tap.
		Drawable frame = left.getDrawable();
		// A frame every 800 ms.
		Host.waitReal(2000);
		assertSame(frame, left.getDrawable());
	}

	/** Job 9: the video button shows the preview; the record button records to a file. */
	@Test
	public void videoButtonShowsThePreviewAndRecordingSavesAFile() {
		// Gives camera 0 a high-quality MPEG-4 / H.264 profile at 640x480 and 30 fps.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				0, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
		startOnDrive();
		SurfaceView video = menu.findViewById(R.id.view_id_video_area);
		assertEquals(View.INVISIBLE, video.getVisibility());
		Host.tap(menu, R.id.btn_id_show_video);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rec_btn_layout).getVisibility());
		Host.surfaceChanged(video);

		// The first tap starts recording and saves nothing. The second tap stops it: the file
		// lands in the public Movies directory and a toast confirms it.
		Host.tap(menu, R.id.btn_id_rec_video);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		Host.tap(menu, R.id.btn_id_rec_video);
		String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(),
				new File(saved).getParent());
		assertEquals(menu.getString(R.string.saved_video_title), ShadowToast.getTextOfLatestToast());
	}

	private void pointers(int action, float... xy) {
		// xy holds one x, y pair per pointer; pointer ids run 0..count-1 in that order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event times are both now; precisions are 1, and meta, button, device, edge
		// flags, source and flags are 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		area.dispatchTouchEvent(event);
		// Recycled after dispatch, since obtain takes events from a shared pool.
		event.recycle();
	}

	private List<String> drives() {
		List<String> drives = new ArrayList<>();
		for (RobotCommand command : Host.sent(robot, MipCommandValues.kMipCmd_Drive)) {
			drives.add(command.toString());
		}
		return drives;
	}

	private String lastDrive() {
		List<String> drives = drives();
		// Fails with a clear message when no Drive was sent, instead of an index error.
		assertFalse("no drive sent", drives.isEmpty());
		return drives.get(drives.size() - 1);
	}

	/** After a release nothing more is sent. */
	private void assertStopped() {
		// The first 100 ms lets a final command after the release be counted; the next 300 ms must
		// add no Drive.
		Host.waitReal(100);
		int sent = drives().size();
		Host.waitReal(300);
		assertEquals(sent, drives().size());
	}

	private ImageView tutorialImage(int id) {
		Fragment tutorial = menu.getSupportFragmentManager().findFragmentById(R.id.view_id_tutorial);
		// Also asserts that the tutorial is still shown.
		assertNotNull(tutorial);
		return tutorial.getView().findViewById(id);
	}

	private int batteryIcon() {
		ImageView icon = menu.findViewById(R.id.img_id_battery_level);
		// The resource the icon's drawable was created from, read through its Robolectric shadow.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
