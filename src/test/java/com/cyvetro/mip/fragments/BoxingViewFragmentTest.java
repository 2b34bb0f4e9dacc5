/*
 * Drives the Boxing screen with touch events and checks what the first switched-on robot receives.
 * Each test starts on Drive, opens Boxing from the mode menu and keeps the content view in screen.
 * Stick drags are checked by the last Drive command sent. Pad presses are checked by the commands
 * appended after a count taken just before the press. Teardown resets the robots and then idles
 * for 1000 ms.
 */
package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.fragments.ModeViewFragment.MODE;
import com.cyvetro.mip.utils.FragmentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 13: Boxing, reached through the mode menu from Drive. */
@RunWith(RobolectricTestRunner.class)
public class BoxingViewFragmentTest {
	private View screen;
	private MipRobotStandIn robot;

	@Before
	public void setUp() {
		Host.setUpDevice();
		MainMenuActivity menu = Host.startOnDrive("MiP");
		robot = MipRobotStandIn.switchedOn().get(0);
		Host.openMode(menu, MODE.BOXING);
		screen = menu.findViewById(R.id.view_id_content);
	}

	@After
	public void tearDown() {
		MipRobotStandIn.reset();
		Host.idle(1000);
	}

	@Test
	public void sticksDriveAndPadsPunchWithASound() throws InterruptedException {
		assertTrue(FragmentHelper.getCurrentFragment() instanceof BoxingViewFragment);
		View touchArea = screen.findViewById(R.id.view_id_touch_area);
		// The left half of the touch area steers: a press at (300, 400) dragged 200 px up must
		// leave a last Drive command with data {0, 100}.
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, 300, 400);
		Host.touch(touchArea, MotionEvent.ACTION_MOVE, 300, 200);
		// The sleep gives the screen time to send a Drive command for the held stick before the
		// check.
		Thread.sleep(200);
		assertArrayEquals(new byte[] {0, 100}, last(MipCommandValues.kMipCmd_Drive).getData());
		Host.touch(touchArea, MotionEvent.ACTION_UP, 300, 200);
		// A second press on the right half, dragged 200 px to the right, must give {100, 0}
		// instead.
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, 900, 400);
		Host.touch(touchArea, MotionEvent.ACTION_MOVE, 1100, 400);
		Thread.sleep(200);
		assertArrayEquals(new byte[] {100, 0}, last(MipCommandValues.kMipCmd_Drive).getData());
		Host.touch(touchArea, MotionEvent.ACTION_UP, 1100, 400);

		for (int padId : new int[] {R.id.view_id_punch_left, R.id.view_id_punch_right}) {
			// Counting the received list before the press isolates this pad's own commands:
			// exactly two, the punch with data {10} followed by PlaySound.
			int before = robot.received().size();
			punch(padId);
			List<RobotCommand> sent = robot.received().subList(before, robot.received().size());
			assertEquals(2, sent.size());
			byte punch = padId == R.id.view_id_punch_left ? MipCommandValues.kMipCmd_PunchLeft : MipCommandValues.kMipCmd_PunchRight;
			assertEquals(punch, sent.get(0).getCmd());
			assertArrayEquals(new byte[] {10}, sent.get(0).getData());
			assertEquals(MipCommandValues.kMipCmd_PlaySound, sent.get(1).getCmd());
			// The sound byte must be one of three consecutive values starting at
			// kMipSoundFile_BOXING_PUNCHCONNECT_1.
			int sound = sent.get(1).getData()[0];
			assertTrue("sound " + sound, sound >= MipCommandValues.kMipSoundFile_BOXING_PUNCHCONNECT_1
					&& sound <= MipCommandValues.kMipSoundFile_BOXING_PUNCHCONNECT_1 + 2);
		}
	}

	@Test
	public void onlyPressesPunchAndAtMostSixPunchEffectsRunAtOnce() throws InterruptedException {
		View pad = screen.findViewById(R.id.view_id_punch_left);
		// A move and a release with no press send no punch, so only ACTION_DOWN punches.
		Host.touch(pad, MotionEvent.ACTION_MOVE, 100, 500);
		Host.touch(pad, MotionEvent.ACTION_UP, 100, 500);
		assertEquals(0, punches());

		// Eight quick presses alternating between the pads must yield only six punches, because
		// the seventh and eighth arrive while six effects are still running.
		for (int i = 0; i < 8; i++) {
			punch(i % 2 == 0 ? R.id.view_id_punch_left : R.id.view_id_punch_right);
		}
		assertEquals(6, punches());
		// Each effect lasts half a second; then the pads punch again.
		Thread.sleep(800);
		// Once the earlier effects are over, one more press counts, which brings the total to 7.
		punch(R.id.view_id_punch_right);
		assertEquals(7, punches());
	}

	/**
	 * Sends a press and a release at (100, 500) in the pad's own coordinates.
	 */
	private void punch(int padId) {
		View pad = screen.findViewById(padId);
		Host.touch(pad, MotionEvent.ACTION_DOWN, 100, 500);
		Host.touch(pad, MotionEvent.ACTION_UP, 100, 500);
	}

	/**
	 * Adds up every left and right punch the robot has received in this test.
	 */
	private int punches() {
		return Host.sent(robot, MipCommandValues.kMipCmd_PunchLeft).size() + Host.sent(robot, MipCommandValues.kMipCmd_PunchRight).size();
	}

	/**
	 * Returns the most recent command of that type, or null when none was sent.
	 */
	private RobotCommand last(byte cmd) {
		List<RobotCommand> sent = Host.sent(robot, cmd);
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}
}
