package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.drawer.RobotOnPathDrawer;
import com.cyvetro.mip.fragments.ModeViewFragment.MODE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Job 14: Path, reached through the mode menu from Drive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathViewFragmentTest {
	/**
	 * setUp sets all three fields again before each test.
	 */
	private MainMenuActivity menu;
	private View screen;
	private MipRobotStandIn robot;

	@Before
	public void setUp() {
		Host.setUpDevice();
		menu = Host.startOnDrive("MiP");
		robot = MipRobotStandIn.switchedOn().get(0);
		Host.openMode(menu, MODE.PATH);
		// draw() and the mode button look up their views inside this content view.
		screen = menu.findViewById(R.id.view_id_content);
	}

	@After
	public void tearDown() {
		MipRobotStandIn.reset();
		Host.idle(1000);
	}

	@Test
	public void aDrawnPathDrivesTheRobotForwardOrBackwardAndTheTutorialPlays() {
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof PathViewFragment);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_tutorial) instanceof PathTutorialViewFragment);
		ImageView tutorial = menu.findViewById(R.id.view_id_tutorial).findViewById(R.id.img_id_tutorial);
		// frame() blocks until the tutorial shows a drawable, so the second call after 300 ms of
		// real time must see a different decoded resource.
		int frame = frame(tutorial);
		Host.waitReal(300);
		assertNotEquals(frame, frame(tutorial));

		// 240 px to the right: about 60 cm straight ahead (a px is 1/4 cm), sent in steps.
		draw(200, 360, 260, 360, 320, 360, 380, 360, 440, 360);
		// A stroke is sent as several DriveDistance commands, not as one.
		List<int[]> steps = steps();
		assertTrue(steps.size() > 1);
		assertEquals(0, degrees(steps));
		int cm = cm(steps);
		// At 1/4 cm per px, 240 px is 60 cm, and the range lets the summed steps fall up to 7 cm
		// short of that.
		assertTrue("cm " + cm, cm >= 53 && cm <= 60);
		for (int[] step : steps) {
			assertTrue(step[0] >= 0);
		}

		View mode = screen.findViewById(R.id.btn_id_path_mode);
		assertTrue(mode.isSelected());
		// Tapping the selected mode button switches the path to backward.
		Host.tap(mode);
		assertFalse(mode.isSelected());
		int before = steps.size();
		draw(200, 360, 260, 360, 320, 360, 380, 360, 440, 360);
		// steps() rebuilds the list from every command sent so far, so the first stroke's steps
		// are cut off by position.
		steps = steps().subList(before, steps().size());
		cm = cm(steps);
		assertTrue("cm " + cm, cm >= -60 && cm <= -53);
		for (int[] step : steps) {
			assertTrue(step[0] <= 0);
		}
	}

	@Test
	public void aClockwiseBendOnScreenIsANegativeTurnAndACounterClockwiseOnePositive() {
		// Down-right, then straight down: the heading turns 45 degrees clockwise on screen.
		draw(200, 200, 300, 300, 300, 400);
		// The first segment heads down-right and the second straight down, so the summed turn must
		// be -45 degrees, or -44 after rounding.
		int clockwise = degrees(steps());
		assertTrue("degrees " + clockwise, clockwise >= -45 && clockwise <= -44);
		int before = steps().size();
		// This stroke mirrors the first, down-left then straight down, and starts at the end of
		// the first stroke's command list.
		draw(700, 200, 600, 300, 600, 400);
		int counterClockwise = degrees(steps().subList(before, steps().size()));
		assertTrue("degrees " + counterClockwise, counterClockwise >= 44 && counterClockwise <= 45);
	}

	@Test
	public void tapsAndShortStrokesDoNotDriveAndANewTouchStopsThePath() {
		View touchArea = screen.findViewById(R.id.view_id_touch_area);
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, 300, 300);
		Host.touch(touchArea, MotionEvent.ACTION_UP, 300, 300);
		// Neither the tap nor the 8 px stroke may produce any DriveDistance command.
		draw(300, 300, 308, 300);
		assertEquals(0, steps().size());

		// A stroke across the screen takes about 15 s; a touch after 1 s ends it.
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, 50, 300);
		Host.touch(touchArea, MotionEvent.ACTION_MOVE, 50, 300);
		Host.touch(touchArea, MotionEvent.ACTION_MOVE, 1150, 300);
		Host.touch(touchArea, MotionEvent.ACTION_UP, 1150, 300);
		Host.waitReal(1000);
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, 300, 300);
		int steps = steps().size();
		// Some steps were already sent during the first second.
		assertTrue(steps > 0);
		Host.waitReal(1000);
		// No step arrives in the next second, so the new touch stopped the path.
		assertEquals(steps, steps().size());
	}

	/** Rules: movement not yet sent keeps its direction across a turn and is dropped when a path stops. */
	@Test
	public void batchedMovementKeepsItsSignAcrossATurnAndEndsWithItsPath() {
		Bitmap robotBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Path line = new Path();
		line.moveTo(0, 0);
		line.lineTo(1000, 0);
		// A 1000 px horizontal line from the origin, with one 10 x 10 bitmap for all three images.
		RobotOnPathDrawer drawer = new RobotOnPathDrawer(robotBitmap, robotBitmap, robotBitmap, line, new PathMeasure(line, false), 5, 0);
		List<Float> moves = new ArrayList<>();
		// Only the distance is recorded, so sum() gives the net signed movement.
		drawer.setOnMoveListener((rotation, distance) -> moves.add(distance));
		Rect view = new Rect(0, 0, 1000, 720);

		// 15 s for the whole line: five steps of 100 ms go 33 px, not yet sent; a new path drops them.
		drawer.start(view);
		// 500 ms of the 15000 ms run covers 1000 * 500 / 15000 = 33.3 px, which the test expects
		// to still be held back.
		for (int i = 0; i < 5; i++) drawer.runStep(100);
		drawer.start(view);
		// 20000 ms is past the full 15 s, so the line finishes; a sum of exactly 1000 shows the 33
		// px from the dropped path were not added.
		drawer.runStep(20000);
		assertEquals(1000, sum(moves), 0.01f);

		// Turned after 33 px: those 33 px are still sent forward, the rest backward.
		moves.clear();
		drawer.start(view);
		for (int i = 0; i < 5; i++) drawer.runStep(100);
		// The turn comes after 33.3 px that have not yet been sent.
		drawer.setForward(false);
		drawer.runStep(3000);
		drawer.runStep(100);
		drawer.runStep(20000);
		float forward = 0;
		// Only the positive distances count as forward movement.
		for (float distance : moves) forward += Math.max(0, distance);
		assertEquals(33.3f, forward, 0.1f);
		// The net is 33.3 px forward minus the remaining 966.7 px backward.
		assertEquals(33.3f - 966.7f, sum(moves), 0.1f);
	}

	private static float sum(List<Float> moves) {
		float sum = 0;
		for (float distance : moves) sum += distance;
		return sum;
	}

	/** Draws a stroke through the points (x, y pairs), then waits for the robot to finish it. */
	private void draw(int... points) {
		View touchArea = screen.findViewById(R.id.view_id_touch_area);
		// The first MOVE repeats the DOWN point, and the length adds up only the segments between
		// points.
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, points[0], points[1]);
		double length = 0;
		for (int i = 0; i < points.length; i += 2) {
			Host.touch(touchArea, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
			if (i > 0) {
				length += Math.hypot(points[i] - points[i - 2], points[i + 1] - points[i - 1]);
			}
		}
		Host.touch(touchArea, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
		// 15 s per screen width (1196 px), and a little more.
		Host.waitReal((long) (length * 15000 / 1196) + 1000);
	}

	/** Each DriveDistance step as {cm, degrees}. */
	private List<int[]> steps() {
		List<int[]> steps = new ArrayList<>();
		for (RobotCommand command : Host.sent(robot, MipCommandValues.kMipCmd_DriveDistance)) {
			byte[] data = command.getData();
			// Each value is a big-endian signed 16-bit number: & 0xFF keeps the low byte unsigned
			// and the short cast restores the sign, so bytes 0xFF, 0xC4 give 0xFFC4 = -60.
			steps.add(new int[] {(short) (data[0] << 8 | data[1] & 0xFF), (short) (data[2] << 8 | data[3] & 0xFF)});
		}
		return steps;
	}

	private static int cm(List<int[]> steps) {
		int cm = 0;
		for (int[] step : steps) {
			cm += step[0];
		}
		return cm;
	}

	private static int degrees(List<int[]> steps) {
		int degrees = 0;
		for (int[] step : steps) {
			degrees += step[1];
		}
		return degrees;
	}

	/** The drawable the tutorial's frame was decoded from, once its timer has shown one. */
	private static int frame(ImageView tutorial) {
		Host.until(() -> tutorial.getDrawable() != null);
		// Robolectric's bitmap shadow records the resource id the bitmap was decoded from, which
		// gives each frame a number that can be compared; the cast expects a BitmapDrawable.
		return shadowOf(((BitmapDrawable) tutorial.getDrawable()).getBitmap()).getCreatedFromResId();
	}
}
