/*
 * Checks the Cans screen and its drawers: paging, selecting and dragging a can onto the robot, the
 * effect commands a fed can sends, the label fade, and that drawing resumes after the info popup
 * closes. The mode fragment lives in MODE.CANS and outlives a test, so setUp and tearDown both
 * take it off any screen with release. Drawn output is read from the surface's last posted bitmap.
 * Commands are read from the robot's received list, filtered to EFFECTS and compared as strings.
 * Feeding runs in real time, so the checks poll with awaitEffects instead of relying on one fixed
 * wait.
 */
package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.drawer.FeedEffectCanDrawer;
import com.cyvetro.mip.drawer.FeedEffectCanTextDrawer;
import com.cyvetro.mip.fragments.ModeViewFragment.MODE;
import com.cyvetro.mip.utils.FragmentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Job 10: Cans, reached through the mode menu from Drive. Screen 1196x720: cans (cards 149x240)
 * sit 80 % down, five a page at x 278, 437, 596, 755, 914; the robot takes a can dropped in its
 * top middle (x 418..777, y above 435) once it has opened. The feed runs in real time. Drawn
 * with native graphics, so the surface shows the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CansViewFragmentTest {
	/**
	 * These are the commands counted as a can's effects; effects() skips every other command the
	 * robot receives.
	 */
	private static final List<Byte> EFFECTS = Arrays.asList(MipCommandValues.kMipCmd_PlaySound,
			MipCommandValues.kMipCmd_TurnLeft, MipCommandValues.kMipCmd_TurnRight, MipCommandValues.kMipCmd_DriveForwardTime,
			MipCommandValues.kMipCmd_DriveBackwardTime, MipCommandValues.kMipCmd_FallOver);

	private MainMenuActivity menu;
	private MipRobotStandIn robot;

	@Before
	public void setUp() {
		Host.setUpDevice();
		// Released before the activity starts, because an earlier test may have left this shared
		// fragment added.
		release(MODE.CANS.fragment);
		menu = Host.startOnDrive("MiP");
		robot = MipRobotStandIn.switchedOn().get(0);
	}

	@After
	public void tearDown() {
		MipRobotStandIn.reset();
		Host.idle(1000);
		release(MODE.CANS.fragment);
	}

	@Test
	public void pagesAndAFedCanPlaysItsEffectsOnTheRobot() {
		View screen = openCans().getView();
		View back = screen.findViewById(R.id.btn_id_back), next = screen.findViewById(R.id.btn_id_next);
		assertFalse(back.isEnabled());
		// There are four pages: back is enabled from the second page on, and next stays enabled
		// only until the third tap.
		for (int page = 1; page <= 3; page++) {
			Host.tap(next);
			assertTrue(back.isEnabled());
			assertEquals(page < 3, next.isEnabled());
		}
		// Two back taps leave a middle page, where next is enabled again.
		Host.tap(back);
		Host.tap(back);
		assertTrue(next.isEnabled());

		// Page 1 starts with SNEEZY at x 274: selected, its name shows over its card.
		SurfaceView area = screen.findViewById(R.id.view_id_touch_area);
		// A press and release at y 576, which is 80 % of 720, selects the can under x 274.
		Host.touch(area, MotionEvent.ACTION_DOWN, 274, 576);
		Host.touch(area, MotionEvent.ACTION_UP, 274, 576);
		Host.waitReal(200);
		// More than 50 pixels in the band above the card that differ from the band's top-left
		// pixel mean the name was drawn there.
		assertTrue(drawnPixels(area, 230, 466, 326, 502) > 50);

		// Fed: pause 0.5, sound 55, drive -0.3 s (backwards), with its label at the bottom.
		int from = robot.received().size();
		feed(area, 274);
		// Allows up to 12 s, since the drop-in, the pause and the effects all run in real time.
		List<String> effects = awaitEffects(from, 2, 12000);
		assertEquals(Arrays.asList("PlaySound[55]", "DriveBackwardTime[20, 1, 44]"), effects);
		// The label is looked for in the lower middle box from x 470 to 730 and y 590 to 665.
		assertTrue(drawnPixels(area, 470, 590, 730, 665) > 50);
	}

	/** The fed can's label fades out over its last 200 ms instead of vanishing at once. */
	@Test
	public void theFedCansLabelFadesOut() {
		// Built directly, apart from the screen, so its steps can be driven by explicit elapsed
		// times.
		FeedEffectCanTextDrawer label = new FeedEffectCanTextDrawer(CansViewFragment.TYPE.HAPPY, 0, menu.getResources(), new Rect(0, 0, 1196, 720), menu);
		// After 2000 ms the label must be fully drawn, with an alpha above 250.
		label.runStep(2000);
		assertTrue(maxAlpha(label) > 250);
		// 4100 ms: halfway through the fade.
		label.runStep(2100);
		int alpha = maxAlpha(label);
		// Halfway through a 200 ms fade from 255 the alpha is about 127, so the bounds 100..150
		// allow for rounding.
		assertTrue("alpha " + alpha, alpha > 100 && alpha < 150);
	}

	/** The highest alpha in a frame of the label (drawn once before, as it places itself by its last measure). */
	private static int maxAlpha(FeedEffectCanTextDrawer label) {
		// This first frame is discarded; only the second draw, into a fresh bitmap, is read.
		label.draw(new Canvas(Bitmap.createBitmap(1196, 720, Bitmap.Config.ARGB_8888)));
		Bitmap frame = Bitmap.createBitmap(1196, 720, Bitmap.Config.ARGB_8888);
		label.draw(new Canvas(frame));
		// Starts at 0, so a frame with nothing drawn returns 0.
		int max = 0;
		for (int x = 0; x < frame.getWidth(); x++) {
			for (int y = 0; y < frame.getHeight(); y++) {
				max = Math.max(max, Color.alpha(frame.getPixel(x, y)));
			}
		}
		return max;
	}

	/** The pixels of the surface's last frame within the box that differ from its top-left one (the plain ground). */
	private static int drawnPixels(SurfaceView area, int left, int top, int right, int bottom) {
		Bitmap frame = Host.posted(area);
		int count = 0;
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				// Each pixel is compared with the box's top-left one, so a box has to start on
				// plain ground for the count to mean anything.
				if (frame.getPixel(x, y) != frame.getPixel(left, top)) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void effectTypesReachTheRobotAndFallOverOnlyAsTheLastEntry() {
		// Builds the effect list as maps with "Type" and "Data" keys, pairing the entries two by
		// two, so the array must keep an even length.
		ArrayList<HashMap<String, String>> list = new ArrayList<>();
		String[] entries = {"mipfallover", "1", "turn", "-90", "turn", "45", "drive", "1.5", "appsound", "2",
				"pause", "0.4", "mipsound", "10", "mipfallover", "0"};
		for (int i = 0; i < entries.length; i += 2) {
			HashMap<String, String> effect = new HashMap<>();
			effect.put("Type", entries[i]);
			effect.put("Data", entries[i + 1]);
			list.add(effect);
		}
		FeedEffectCanDrawer drawer = new FeedEffectCanDrawer(CansViewFragment.TYPE.DIZZY, 0, menu.getResources(),
				new Rect(0, 0, 1196, 720), list, new CansViewFragment());
		int from = robot.received().size();
		drawer.runStep(600); // past the 500 ms drop-in: the commands start
		// First waits for the two turns and the drive; after them comes the 0.4 s pause, which
		// must hold the remaining effects back by at least 300 ms.
		awaitEffects(from, 3, 2000);
		long driven = System.currentTimeMillis();
		List<String> effects = awaitEffects(from, 5, 3000);
		assertTrue("pause held", System.currentTimeMillis() - driven >= 300);
		// The leading mipfallover is dropped because only the last entry may fall over. A turn of
		// -90 goes out as TurnLeft and one of 45 as TurnRight. The appsound and pause entries add
		// no robot command.
		assertEquals(Arrays.asList("TurnLeft[24, 0, 90]", "TurnRight[24, 0, 45]", "DriveForwardTime[20, 5, -36]",
				"PlaySound[10]", "FallOver[0]"), effects);
	}

	@Test
	public void aCanDroppedBesideTheRobotOrAFeedCancelledByATouchSendsNothing() {
		SurfaceView area = openCans().getView().findViewById(R.id.view_id_touch_area);
		int from = robot.received().size();
		// The drag from (278, 576) to (330, 530) stays left of the robot's opening (x 418..777),
		// so releasing after 1.2 s drops the can beside it.
		Host.touch(area, MotionEvent.ACTION_DOWN, 278, 576);
		Host.touch(area, MotionEvent.ACTION_MOVE, 330, 530);
		Host.waitReal(1200);
		Host.touch(area, MotionEvent.ACTION_UP, 330, 530);
		feed(area, 596);
		Host.waitReal(2500); // the bubble shows the can for 2 s after it went in
		// This touch comes after the bubble and before any effect. The following 4.5 s wait covers
		// the time a fed can would need, and the list must still be empty.
		Host.touch(area, MotionEvent.ACTION_DOWN, 100, 100);
		Host.touch(area, MotionEvent.ACTION_UP, 100, 100);
		Host.waitReal(4500);
		assertEquals(new ArrayList<String>(), effects(from));
	}

	@Test
	public void closingTheInfoPopupDrawsTheCansAgain() {
		CansViewFragment cans = openCans();
		SurfaceView area = cans.getView().findViewById(R.id.view_id_touch_area);
		Host.waitReal(200);
		// A posted frame shows the surface was drawing before the popup appears.
		assertNotNull(Host.posted(area));
		// As the firmware check shows it for a robot that does not answer.
		InfoPopupMenuFragment popup = new InfoPopupMenuFragment();
		popup.setInfoPopupMenuFragmentListener(cans);
		// The popup goes into the overlay with the Cans fragment as its listener.
		FragmentHelper.switchFragment(menu.getSupportFragmentManager(), popup, R.id.view_id_overlay, false);
		Host.waitReal(200);
		Bitmap still = Host.posted(area);
		Host.waitReal(300);
		// The same bitmap 300 ms later shows that drawing stopped while the popup is up; a
		// different one after close shows it resumed.
		assertSame(still, Host.posted(area));
		Host.tap(popup.getView().findViewById(R.id.btn_popup_close));
		Host.waitReal(300);
		assertNotSame(still, Host.posted(area));
	}

	private CansViewFragment openCans() {
		Host.openMode(menu, MODE.CANS);
		// Also confirms that the shown fragment is the MODE.CANS instance, the same one that
		// release clears.
		assertSame(MODE.CANS.fragment, FragmentHelper.getCurrentFragment());
		return (CansViewFragment) MODE.CANS.fragment;
	}

	/** Drags the can at x of the shown page up onto the robot, waits for it to open and drops it. */
	private static void feed(View area, float x) {
		float y = 576;
		Host.touch(area, MotionEvent.ACTION_DOWN, x, y);
		// Six equal steps bring x to 598, the middle of 1196, while y rises 46 each time: 576 - 6
		// × 46 = 300, inside the robot's top middle above 435.
		float stepX = (598 - x) / 6;
		for (int i = 0; i < 6; i++) {
			Host.touch(area, MotionEvent.ACTION_MOVE, x += stepX, y -= 46);
		}
		Host.waitReal(1200);
		Host.touch(area, MotionEvent.ACTION_UP, x, y);
	}

	/** Waits (at most ms) until count effect commands arrived since from. */
	private List<String> awaitEffects(int from, int count, long ms) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms. On timeout it returns whatever arrived, and the caller's equality
		// check then shows the shortfall.
		while (effects(from).size() < count && System.currentTimeMillis() < end) {
			Host.waitReal(20);
		}
		return effects(from);
	}

	private List<String> effects(int from) {
		List<RobotCommand> all = robot.received();
		List<String> effects = new ArrayList<>();
		// from must not exceed the current size, or subList throws.
		for (RobotCommand command : all.subList(from, all.size())) {
			if (EFFECTS.contains(command.getCmd())) {
				effects.add(command.toString());
			}
		}
		return effects;
	}

	/** A mode's fragment outlives a test: take it off an earlier test's screen. */
	static void release(Fragment fragment) {
		if (fragment.isAdded()) {
			// commitNowAllowingStateLoss removes the fragment at once, even when the activity has
			// already saved its state.
			fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
		}
	}
}
