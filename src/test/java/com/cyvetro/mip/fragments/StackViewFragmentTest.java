/*
 * Drives the Stack mode end to end under Robolectric. Each test switches on MipRobotStandIn
 * robots, and openStack starts the main menu, connects them and picks Stack from the mode list.
 * The test then feeds weight readings, falls or dialog answers and checks the screen's views, the
 * "RMS" saved best, and private drawer fields read by reflection through the fragment held in
 * ModeViewFragment.MODE.STACK. Host.idle and Host.until sit between each action and its checks.
 * tearDown resets the robots and removes the fragment, so each test starts from an empty content
 * view. Renaming a drawer or one of its fields breaks these tests only at run time, through
 * NoSuchFieldException.
 */
package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.drawer.StackMeterDrawer;
import com.cyvetro.mip.drawer.StackRobotDrawer;
import com.cyvetro.mip.utils.FragmentHelper;
import com.devsmart.android.ui.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/** Job 15: Stack. The weight poll and the drawers run on real timers. */
@RunWith(RobolectricTestRunner.class)
public class StackViewFragmentTest {
	private MainMenuActivity menu;

	@Before
	public void setUp() {
		Host.setUpDevice();
	}

	@After
	public void tearDown() {
		// The robot lost brings back the selection screen, so the mode's fragment leaves the screen.
		MipRobotStandIn.reset();
		// Gives the lost-robot handling time to run before the fragment is removed.
		Host.idle(1000);
		// menu stays null when a test fails before openStack starts the menu, so removal is
		// skipped then.
		if (menu != null) {
			FragmentHelper.removeFragment(menu.getSupportFragmentManager(), R.id.view_id_content);
			Host.idle(100);
		}
	}

	@Test
	public void playScoresTheWeightSavesTheBestAndAFallResets() throws Exception {
		MipRobotStandIn robot = openStack("Stacky").get(0);
		// Counts the weight requests already sent, so the wait needs two new ones; a single
		// request would not show that the poll repeats.
		int polls = Host.sent(robot, MipCommandValues.kMipCmd_GetWeight).size();
		Host.until(() -> Host.sent(robot, MipCommandValues.kMipCmd_GetWeight).size() >= polls + 2);
		assertTrue(Host.sent(robot, MipCommandValues.kMipCmd_GetWeight).size() >= polls + 2);

		View play = screen().findViewById(R.id.btn_id_bottom);
		assertTrue(play.isEnabled());
		Host.tap(play);
		View bottom = screen().findViewById(R.id.view_id_bottom);
		Host.until(() -> bottom.getVisibility() == View.GONE);
		// The assertion after each wait repeats its condition, so a state that never comes fails
		// here.
		assertEquals(View.GONE, bottom.getVisibility());

		// (weight - 8) / 40 of 1567.8 points.
		robot.putWeight(28);
		Host.idle(100);
		// Weight 28 gives (28 - 8) / 40 = 0.5 of 1567.8, which is 783.9, expected as 783, so the
		// score is cut rather than rounded; as the first score it is also the best and is saved at
		// once.
		assertEquals(783, score("scoreDrawer"));
		assertEquals(783, score("bestScoreDrawer"));
		assertEquals(783, savedBest());
		robot.putWeight(18);
		Host.idle(100);
		// Weight 18 gives 10 / 40 = 0.25, which is 391.95, expected as 391; the lower score
		// replaces the current one while the best stays 783.
		assertEquals(391, score("scoreDrawer"));
		assertEquals(783, score("bestScoreDrawer"));

		// A full tray fills the meter; the next reading offers restart/continue.
		robot.putWeight(48);
		View prompt = screen().findViewById(R.id.view_id_restart_view);
		Host.until(() -> prompt.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		// Weight 48 gives 40 / 40, the whole 1567.8, so 1567 is already saved as the best while
		// the prompt shows.
		assertEquals(1567, savedBest());
		Host.tap(screen().findViewById(R.id.btn_id_restart));
		// Checked with no wait: the prompt must hide within the tap itself.
		assertEquals(View.INVISIBLE, prompt.getVisibility());
		Host.until(() -> bottom.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// The restarted meter stays empty: it no longer animates toward the full tray.
		StackMeterDrawer meter = (StackMeterDrawer) field(ModeViewFragment.MODE.STACK.fragment, "meterDrawer");
		// runStep is driven by hand, so the check does not depend on the drawer's timer; a value
		// still at 0 shows no target is left over from the full tray.
		meter.runStep(100);
		assertEquals(0f, (Float) field(meter, "value"), 0f);

		// Play again: the still full tray fills the meter and offers it again. Continue goes on,
		// and a new reading of the tray, still full, leaves the prompt hidden.
		Host.tap(screen().findViewById(R.id.btn_id_bottom));
		Host.until(() -> bottom.getVisibility() == View.GONE);
		Host.until(() -> prompt.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		Host.tap(screen().findViewById(R.id.btn_id_continue));
		assertEquals(View.INVISIBLE, prompt.getVisibility());
		robot.putWeight(48);
		Host.idle(100);
		assertEquals(View.INVISIBLE, prompt.getVisibility());

		// Then a fall: back to ready with Play off.
		robot.pushOver();
		Host.idle(100);
		// Play is off at once after the fall, while the bar's return is waited for below.
		assertFalse(screen().findViewById(R.id.btn_id_bottom).isEnabled());
		Host.until(() -> bottom.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, bottom.getVisibility());
	}

	/** A robot pushed over before Play is drawn fallen at the fallen image's own scale. */
	@Test
	public void aRobotFallenBeforePlayIsDrawnAFifthOfTheViewWide() throws Exception {
		MipRobotStandIn robot = openStack("Stacky").get(0);
		robot.pushOver();
		Host.idle(100);
		StackRobotDrawer drawer = (StackRobotDrawer) field(ModeViewFragment.MODE.STACK.fragment, "robotDrawer");
		Bitmap fallen = (Bitmap) field(drawer, "bitmap");
		RectF drawn = new RectF(0, 0, fallen.getWidth(), fallen.getHeight());
		((Matrix) field(drawer, "matrix")).mapRect(drawn);
		// The mapped bitmap width must be a fifth of the view width within half a pixel; a 1000 px
		// wide view, for example, needs 199.5 to 200.5 px.
		assertEquals(((Rect) field(drawer, "viewRect")).width() * 0.2f, drawn.width(), 0.5f);
	}

	@Test
	public void playWithTwoRobotsAsksToKeepOne() {
		List<MipRobotStandIn> robots = openStack("One", "Two");
		Host.tap(screen().findViewById(R.id.btn_id_bottom));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.stack_multi_mip_content), shadowOf(ask).getMessage().toString());

		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle(100);
		// Negative keeps both robots connected and no game starts, so the bottom bar stays shown.
		assertTrue(robots.get(0).isConnected() && robots.get(1).isConnected());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.view_id_bottom).getVisibility());

		Host.tap(screen().findViewById(R.id.btn_id_bottom));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View bottom = screen().findViewById(R.id.view_id_bottom);
		Host.until(() -> bottom.getVisibility() == View.GONE);
		// Positive leaves exactly one robot connected: the two flags differ, whichever robot is
		// kept.
		assertNotEquals(robots.get(0).isConnected(), robots.get(1).isConnected());
		assertEquals(View.GONE, bottom.getVisibility());
	}

	/** Rules: the saved best is read on entry and only a higher score replaces it; light loads score 0. */
	@Test
	public void savedBestIsShownAndOnlyBeatenScoresReplaceIt() throws Exception {
		// commit writes synchronously before openStack, so the fragment can read 1000 on entry.
		RuntimeEnvironment.getApplication().getSharedPreferences("RMS", Context.MODE_PRIVATE).edit()
				.putInt("STACK_HIGHSCORE", 1000).commit();
		MipRobotStandIn robot = openStack("Stacky").get(0);
		assertEquals(1000, score("bestScoreDrawer"));
		Host.tap(screen().findViewById(R.id.btn_id_bottom));
		robot.putWeight(5);
		Host.idle(100);
		// Weight 5 is under 8, so (5 - 8) / 40 is below zero and the score is expected as 0.
		assertEquals(0, score("scoreDrawer"));
		robot.putWeight(28);
		Host.idle(100);
		assertEquals(783, score("scoreDrawer"));
		// 783 is under the saved 1000, so neither the shown best nor the saved one changes.
		assertEquals(1000, score("bestScoreDrawer"));
		assertEquals(1000, savedBest());
	}

	/** Rules: a robot lying down at entry leaves Play off, and weight before Play scores nothing. */
	@Test
	public void fallenRobotKeepsPlayOffAndReadyIgnoresWeight() throws Exception {
		// The robot is switched on and pushed over before openStack, so it is lying at entry;
		// openStack with no names then connects it as the only robot.
		MipRobotStandIn robot = MipRobotStandIn.switchOn("Lying");
		robot.pushOver();
		openStack();
		assertFalse(screen().findViewById(R.id.btn_id_bottom).isEnabled());
		robot.putWeight(28);
		Host.idle(100);
		assertEquals(0, score("scoreDrawer"));
		// 0 is getInt's default, so nothing was saved from the weight given before Play.
		assertEquals(0, savedBest());
		robot.standUp();
		Host.idle(100);
		assertTrue(screen().findViewById(R.id.btn_id_bottom).isEnabled());
	}

	/** Starts with these robots (all connected, by multi-select for several) and opens Stack. */
	private List<MipRobotStandIn> openStack(String... names) {
		List<MipRobotStandIn> robots = Host.switchOn(names);
		openStack();
		return robots;
	}

	private void openStack() {
		menu = Host.start();
		// Counts every robot switched on, including ones switched on outside openStack(names); the
		// multi-select button is tapped only when there are several.
		int count = MipRobotStandIn.switchedOn().size();
		if (count > 1) {
			Host.tap(menu, R.id.btn_id_pick_mip_mode);
		}
		// Rows 0 to count - 1, so every listed robot is connected.
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = i;
		}
		Host.connect(menu, rows);
		Host.tap(screen().findViewById(R.id.btn_id_mode));
		View modeView = menu.findViewById(R.id.view_id_overlay);
		HorizontalListView list = modeView.findViewById(R.id.list_id_mode);
		int stack = ModeViewFragment.MODE.STACK.ordinal();
		// Picks by the enum's ordinal, so this relies on the mode list showing MODE in declaration
		// order with that child already laid out.
		list.performItemClick(list.getChildAt(stack), stack, list.getItemIdAtPosition(stack));
		Host.tap(modeView.findViewById(R.id.btn_id_bottom));
		Host.idle(500);
		assertTrue(FragmentHelper.getCurrentFragment() instanceof StackViewFragment);
	}

	private View screen() {
		// Gives the view of whatever fragment holds the content container; with none there, this
		// throws NullPointerException.
		return menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content).getView();
	}

	private int savedBest() {
		// Same preferences file and key that the saved-best test seeds; 0 when nothing is saved.
		return menu.getSharedPreferences("RMS", Context.MODE_PRIVATE).getInt("STACK_HIGHSCORE", 0);
	}

	/** The score a score drawer of the screen draws. */
	private static int score(String drawer) throws Exception {
		// Reads from the fragment held in MODE.STACK, not from the one found on screen, so these
		// checks assume both are the same object.
		return (Integer) field(field(ModeViewFragment.MODE.STACK.fragment, drawer), "score");
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		// Lets the private fields of the app's classes be read.
		field.setAccessible(true);
		return field.get(owner);
	}
}
