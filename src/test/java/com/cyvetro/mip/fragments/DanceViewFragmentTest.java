/*
 * Exercises the Dance screen: loading a song through the audio picker, the BPM shown by three
 * digit images, tapped tempo, the dance type, and the automatic and manual steps sent to the
 * robot. Each test releases the Dance and Drive fragments, starts on Drive, opens Dance and keeps
 * its view in screen. tearDown resets the robots and releases Dance again. Steps are read back by
 * matching the robot's received commands against STEPS. The BPM is read by mapping each digit's
 * drawable resource to its index in DIGITS.
 */
package com.cyvetro.mip.fragments;

import static com.cyvetro.mip.fragments.CansViewFragmentTest.release;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 11: Dance, reached through the mode menu from Drive. The beat area is the middle of the
 * screen (x 418..777, y 180..539 on 1196x720). The beat timer runs in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class DanceViewFragmentTest {
	/**
	 * A drawable's position in this list is the digit it shows, so indexOf turns a resource id
	 * into 0..9.
	 */
	private static final List<Integer> DIGITS = Arrays.asList(R.drawable.img_dance_bpm_no0, R.drawable.img_dance_bpm_no1,
			R.drawable.img_dance_bpm_no2, R.drawable.img_dance_bpm_no3, R.drawable.img_dance_bpm_no4,
			R.drawable.img_dance_bpm_no5, R.drawable.img_dance_bpm_no6, R.drawable.img_dance_bpm_no7,
			R.drawable.img_dance_bpm_no8, R.drawable.img_dance_bpm_no9);
	/** The automatic steps: F(orward), B(ackward), L(eft), R(ight). */
	private static final Map<String, String> STEPS = new HashMap<>();

	static {
		// The exact command strings of the automatic steps; the manual moves send different data
		// and so do not appear here.
		STEPS.put("DriveForwardTime[20, 1, 44]", "F");
		STEPS.put("DriveBackwardTime[20, 1, 44]", "B");
		STEPS.put("TurnLeft[12, 0, 40]", "L");
		STEPS.put("TurnRight[12, 0, 40]", "R");
	}

	private MainMenuActivity menu;
	private MipRobotStandIn robot;
	private View screen;

	@Before
	public void setUp() {
		Host.setUpDevice();
		release(MODE.DANCE.fragment);
		// Drive is released as well, because every test starts on Drive.
		release(MODE.DRIVE.fragment);
		menu = Host.startOnDrive("MiP");
		robot = MipRobotStandIn.switchedOn().get(0);
		Host.openMode(menu, MODE.DANCE);
		assertSame(MODE.DANCE.fragment, FragmentHelper.getCurrentFragment());
		screen = MODE.DANCE.fragment.getView();
	}

	@After
	public void tearDown() {
		MipRobotStandIn.reset();
		Host.idle(1000);
		release(MODE.DANCE.fragment);
	}

	@Test
	public void songBeatTapsDanceTypeAndMovesDriveTheRobot() throws IOException, InterruptedException {
		View play = screen.findViewById(R.id.btn_id_bottom);
		// Play stays disabled until a song is loaded, and the screen starts at 120 BPM.
		assertFalse(play.isEnabled());
		assertEquals(120, shownBpm());
		pickSong(Activity.RESULT_OK);
		assertTrue(play.isEnabled());

		Host.tap(screen.findViewById(R.id.btn_id_dance_type_1));
		// Choosing type 1 selects only its own button.
		assertTrue(screen.findViewById(R.id.btn_id_dance_type_1).isSelected());
		assertFalse(screen.findViewById(R.id.btn_id_dance_type_2).isSelected());

		// Play counts as a tap; steps follow 3 s later, one a beat at 120 BPM (500 ms of real time).
		Host.tap(play);
		assertTrue(play.isSelected());
		// 3.3 s passes the 3 s lead-in, so counting starts once steps are flowing.
		Host.waitReal(3300);
		int from = robot.received().size();
		long start = System.currentTimeMillis();
		Host.waitReal(8000);
		String steps = steps(from);
		// At 500 ms a beat, 8 s gives about 16 beats; the step count may differ by one to absorb
		// timing at both ends.
		long beats = (System.currentTimeMillis() - start) / 500;
		assertTrue(steps + " in " + beats + " beats", Math.abs(steps.length() - beats) <= 1);
		// Repeating the pattern four times lets any run of it pass, wherever it starts and however
		// often it wraps.
		assertTrue(steps, "FBFBLRLR".repeat(4).contains(steps));

		// A tap after a long pause starts a new count; taps 300 ms apart then make 200 BPM. The
		// wall clock paces them, as the app times taps by it.
		for (int i = 0; i < 4; i++) {
			// 60000 / 300 ms = 200 BPM. A sleep that overruns lowers the figure, hence the allowed
			// range down to 160.
			Thread.sleep(300);
			Host.touch(screen.findViewById(R.id.view_id_touch_area), MotionEvent.ACTION_DOWN, 598, 360);
		}
		int bpm = shownBpm();
		assertTrue("BPM " + bpm, bpm >= 160 && bpm <= 200);

		// Stopping resets the display to 120 and halts the steps, so the next second brings none.
		Host.tap(play);
		assertFalse(play.isSelected());
		assertEquals(120, shownBpm());
		from = robot.received().size();
		Host.waitReal(1000);
		assertEquals("", steps(from));

		// Each manual button sends its move at once, checked as the last command the robot
		// received.
		String[] moves = {"DriveForwardTime[30, 1, -12]", "DriveBackwardTime[30, 1, -12]", "TurnLeft[24, 1, 104]",
				"TurnRight[24, 1, 104]"};
		int[] buttons = {R.id.btn_id_dance_move_forward, R.id.btn_id_dance_move_backward, R.id.btn_id_dance_move_left,
				R.id.btn_id_dance_move_right};
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			List<RobotCommand> received = robot.received();
			assertEquals(moves[i], received.get(received.size() - 1).toString());
		}
	}

	@Test
	public void tapsCountOnlyInTheBeatAreaWhilePlayingAndACancelledPickerLoadsNoSong() throws IOException {
		View area = screen.findViewById(R.id.view_id_touch_area);
		View play = screen.findViewById(R.id.btn_id_bottom);
		// A cancelled picker must leave play disabled and the fragment no longer choosing a song.
		pickSong(Activity.RESULT_CANCELED);
		assertFalse(play.isEnabled());
		assertFalse(((DanceViewFragment) MODE.DANCE.fragment).isChoosingSong());
		// Taps in the beat area while not playing leave the BPM at 120, even 300 ms apart.
		for (int i = 0; i < 3; i++) {
			Host.waitReal(300);
			Host.touch(area, MotionEvent.ACTION_DOWN, 598, 360);
		}
		assertEquals(120, shownBpm());

		pickSong(Activity.RESULT_OK);
		Host.tap(play);
		for (int i = 0; i < 3; i++) {
			Host.waitReal(300);
			// x 300 is left of the beat area (418..777), so these taps change nothing even while
			// playing.
			Host.touch(area, MotionEvent.ACTION_DOWN, 300, 360);
		}
		assertEquals(120, shownBpm());
		// Stop and play again: the play press is a first tap again, not one a second after the last.
		Host.tap(play);
		Host.tap(play);
		assertEquals(120, shownBpm());

		// Back on Drive and into Dance again: the digits show the BPM on the new screen too.
		Host.openMode(menu, MODE.DRIVE);
		Host.openMode(menu, MODE.DANCE);
		screen = MODE.DANCE.fragment.getView();
		assertEquals(120, shownBpm());
	}

	/** Taps the song library button and answers the audio picker with a wav file, or cancels it. */
	private void pickSong(int result) throws IOException {
		Host.tap(screen.findViewById(R.id.btn_id_dance_song_library));
		// The library button starts a chooser; the actual picker is its EXTRA_INTENT and must ask
		// for audio content.
		Intent chooser = shadowOf(menu).getNextStartedActivityForResult().intent;
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("audio/*", picker.getType());
		// A temporary wav file copied from a raw resource serves as the picked song, and is
		// deleted when the JVM exits.
		File song = File.createTempFile("song", ".wav");
		song.deleteOnExit();
		try (InputStream in = menu.getResources().openRawResource(R.raw.bgm_snowy_hill_long)) {
			Files.copy(in, song.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The result goes to the chooser intent. With RESULT_CANCELED the data is still attached,
		// and the screen must not load it.
		shadowOf(menu).receiveResult(chooser, result, new Intent().setData(Uri.fromFile(song)));
		Host.idle(100);
	}

	/** The BPM the three digit images show. */
	private int shownBpm() {
		// Builds hundreds, tens and units: digits 1, 2, 0 give ((0 × 10 + 1) × 10 + 2) × 10 + 0 =
		// 120. An image not in DIGITS adds -1.
		int bpm = 0;
		for (int id : new int[] {R.id.img_dance_bpm_num1, R.id.img_dance_bpm_num2, R.id.img_dance_bpm_num3}) {
			ImageView digit = screen.findViewById(id);
			assertNotNull("a digit shown", digit.getDrawable());
			bpm = bpm * 10 + DIGITS.indexOf(shadowOf(digit.getDrawable()).getCreatedFromResId());
		}
		return bpm;
	}

	/** The automatic dance steps the robot received since from, as letters. */
	private String steps(int from) {
		List<RobotCommand> all = robot.received();
		StringBuilder steps = new StringBuilder();
		for (RobotCommand command : all.subList(from, all.size())) {
			String step = STEPS.get(command.toString());
			// A Drive or Turn command not in STEPS appends "?", which breaks the pattern check;
			// any other command adds nothing.
			steps.append(step != null ? step : command.toString().startsWith("Drive") || command.toString().startsWith("Turn") ? "?" : "");
		}
		return steps.toString();
	}
}
