package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectMipViewFragmentTest {

	@Before
	public void setUp() {
		// Each test prepares the device before it switches any robot on.
		Host.setUpDevice();
	}

	@After
	public void tearDown() {
		MipRobotStandIn.reset();
	}

	private static ListView list(MainMenuActivity menu) {
		return menu.findViewById(R.id.list_id_select_mip);
	}

	/** The names the list shows, top to bottom. */
	private static List<String> names(MainMenuActivity menu) {
		List<String> names = new ArrayList<>();
		ListView list = list(menu);
		// Only the child views are read, which are the rows currently laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.text_id_mip_avatar_name)).getText().toString());
		}
		return names;
	}

	private static int icon(MainMenuActivity menu, int row) {
		ImageView icon = list(menu).getChildAt(row).findViewById(R.id.img_id_mip_avatar_icon);
		// The shadow gives the resource id the icon's drawable was created from, which tests
		// compare with R.drawable values.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** Taps the rows and the bottom button, without letting the connection run. */
	private static ProgressDialog pick(MainMenuActivity menu, int... rows) {
		ListView list = list(menu);
		for (int row : rows) {
			// The row's view, position and id are passed as a real tap would pass them.
			list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		}
		// There is no idle after the tap, so the returned dialog is still showing and connecting
		// has not run.
		menu.findViewById(R.id.btn_id_bottom).performClick();
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	private static boolean onSelectionScreen(MainMenuActivity menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof SelectMipViewFragment;
	}

	/** Job 2: robots listed with name and avatar; show MiP / show all; refresh rescans. */
	@Test
	public void scanListsRobots() {
		List<MipRobotStandIn> robots = Host.switchOn("Alpha", "Beta");
		// Alpha shows avatar 3, Beta is left without one, and Gadget is not a MiP.
		robots.get(0).avatar(3);
		MipRobotStandIn.switchOn("Gadget").mip(false);
		MainMenuActivity menu = Host.start();
		// With the default filter the non-MiP Gadget is left out.
		assertEquals(Arrays.asList("Alpha", "Beta"), names(menu));
		assertEquals(R.drawable.img_mip_select_avatar_3, icon(menu, 0));
		// Beta's avatar was never set in this test, and it shows the first avatar.
		assertEquals(R.drawable.img_mip_select_avatar_1, icon(menu, 1));

		Host.tap(menu, R.id.btn_id_show_all);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gadget"), names(menu));
		Host.tap(menu, R.id.btn_id_show_mip);
		assertEquals(Arrays.asList("Alpha", "Beta"), names(menu));

		// Beta goes off and Delta comes on before the rescan.
		robots.get(1).switchOff();
		MipRobotStandIn.switchOn("Delta");
		Host.tap(menu, R.id.btn_id_refresh);
		// The names are compared as sets, so the order after the rescan is not checked.
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Delta")), new HashSet<>(names(menu)));
	}

	/** Avatar numbers out of 1..20, or a device with no broadcast data, show the first avatar. */
	@Test
	public void avatarFallsBackToFirst() {
		MipRobotStandIn.switchOn("Last").avatar(20);
		MipRobotStandIn.switchOn("Over").avatar(21);
		MipRobotStandIn.switchOn("Gadget").mip(false);
		MainMenuActivity menu = Host.start();
		Host.tap(menu, R.id.btn_id_show_all);
		// The rows follow switch-on order: avatar 20 is shown as is, while 21 and the non-MiP
		// device fall back to avatar 1.
		assertEquals(R.drawable.img_mip_select_avatar_20, icon(menu, 0));
		assertEquals(R.drawable.img_mip_select_avatar_1, icon(menu, 1));
		assertEquals(R.drawable.img_mip_select_avatar_1, icon(menu, 2));
	}

	/** Job 3: tap a robot and the bottom button: "Connecting to NAME", then the Drive screen. */
	@Test
	public void connectOpensDrive() {
		MipRobotStandIn robot = Host.switchOn("Alpha").get(0);
		MainMenuActivity menu = Host.start();
		ProgressDialog dialog = pick(menu, 0);
		assertTrue(dialog.isShowing());
		assertEquals("Connecting to Alpha", shadowOf(dialog).getMessage().toString());
		// Idling for 1000 ms lets the connection complete and the dialog close.
		Host.idle(1000);
		assertFalse(dialog.isShowing());
		assertTrue(robot.isConnected());
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof DriveViewFragment);
	}

	/** Job 3: in multi-select mode the picked robots connect one after another. */
	@Test
	public void multiSelectConnectsEach() {
		List<MipRobotStandIn> robots = Host.switchOn("Alpha", "Beta", "Gamma");
		MainMenuActivity menu = Host.start();
		// Multi-select mode lets several rows be picked before connecting.
		Host.tap(menu, R.id.btn_id_pick_mip_mode);
		Host.connect(menu, 0, 2);
		// The finder's connected list keeps the order the rows were picked in.
		assertEquals(Arrays.asList("Alpha", "Gamma"), Arrays.asList(
				MipRobotFinder.getInstance().getMipsConnected().get(0).getName(),
				MipRobotFinder.getInstance().getMipsConnected().get(1).getName()));
		// Beta was not picked and stays unconnected.
		assertFalse(robots.get(1).isConnected());
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof DriveViewFragment);
	}

	/** Job 3: a device that is not a MiP, a cancelled dialog, a robot that drops: the list clears. */
	@Test
	public void failedConnectClosesDialogAndClearsList() {
		MipRobotStandIn robot = Host.switchOn("Alpha").get(0);
		MipRobotStandIn.switchOn("Gadget").mip(false);
		MainMenuActivity menu = Host.start();
		Host.tap(menu, R.id.btn_id_show_all);
		// Under show-all, row 1 is the non-MiP Gadget, so this connect fails.
		ProgressDialog dialog = pick(menu, 1);
		Host.idle(1000);
		assertFalse(dialog.isShowing());
		assertTrue(names(menu).isEmpty());

		Host.tap(menu, R.id.btn_id_refresh);
		dialog = pick(menu, 0);
		// Cancelling the dialog abandons the connect to Alpha.
		dialog.cancel();
		Host.idle(1000);
		assertFalse(dialog.isShowing());
		assertTrue(names(menu).isEmpty());
		assertFalse(robot.isConnected());

		Host.tap(menu, R.id.btn_id_refresh);
		dialog = pick(menu, 0);
		// Alpha drops while the connect is still pending.
		robot.switchOff();
		Host.idle(1000);
		assertFalse(dialog.isShowing());
		assertTrue(names(menu).isEmpty());
		// After a failed connect the selection screen stays in place.
		assertTrue(onSelectionScreen(menu));
	}

	/**
	 * Job 4: bonded robots are offered in the unpair dialog; Unpair removes the picked one's bond,
	 * and the next scan lists it. The next dialog starts from its first entry again.
	 */
	@Test
	public void unpairRemovesBond() {
		// Two bonded robots and one unbonded robot.
		MipRobotStandIn.switchOn("Paired").bonded(true);
		MipRobotStandIn.switchOn("Other").bonded(true);
		Host.switchOn("Alpha");
		MainMenuActivity menu = Host.start();
		// Bonded robots stay out of the list and are offered in the dialog that shows at start.
		assertEquals(Arrays.asList("Alpha"), names(menu));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(Arrays.asList("Paired", "Other"), Arrays.asList(shadowOf(dialog).getItems()[0].toString(),
				shadowOf(dialog).getItems()[1].toString()));
		// The second entry, Other, is picked before Unpair.
		shadowOf(dialog).clickOnItem(1);
		Host.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(dialog.isShowing());

		Host.tap(menu, R.id.btn_id_refresh);
		// Other's bond is gone, so the rescan lists it.
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Other")), new HashSet<>(names(menu)));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only Paired is still bonded.
		assertEquals(1, shadowOf(dialog).getItems().length);
		// No entry is clicked, so Unpair acts on the first entry, Paired.
		Host.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		Host.tap(menu, R.id.btn_id_refresh);
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Other", "Paired")), new HashSet<>(names(menu)));
	}

	/** Job 5: Watch video and Get MiP open the browser on their addresses. */
	@Test
	public void videoAndGetMipOpenBrowser() {
		MainMenuActivity menu = Host.start();
		Host.tap(menu, R.id.btn_id_watch_video);
		// Robolectric records started activities, and this call takes the next one that was
		// recorded.
		Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://www.youtube.com/watch?v=i_zXARfIIcs", video.getDataString());
		Host.tap(menu, R.id.btn_id_get_mip);
		Intent shop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://www.robotmaker.example/mip/?utm_source=app&utm_medium=getmip&utm_campaign=android",
				shop.getDataString());
	}

	/**
	 * Job 16: robots switched off on the Drive screen, first-connected first, bring back the
	 * selection screen once none is left; on Path, with no tutorial left over it.
	 */
	@Test
	public void robotLostBringsBackSelection() {
		List<MipRobotStandIn> robots = Host.switchOn("Alpha", "Beta");
		MainMenuActivity menu = Host.start();
		// Both robots connect in multi-select mode.
		Host.tap(menu, R.id.btn_id_pick_mip_mode);
		Host.connect(menu, 0, 1);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof DriveViewFragment);
		// Switching off the first-connected robot leaves one robot, so Drive stays.
		robots.get(0).switchOff();
		Host.idle(500);
		assertFalse(onSelectionScreen(menu));
		robots.get(1).switchOff();
		Host.idle(500);
		// With no robot left, the selection screen returns.
		assertTrue(onSelectionScreen(menu));
		// FragmentHelper's current fragment follows the change as well.
		assertTrue(FragmentHelper.getCurrentFragment() instanceof SelectMipViewFragment);

		// A new robot is connected from a fresh scan so Path and its tutorial can be opened again.
		MipRobotStandIn robot = MipRobotStandIn.switchOn("Gamma");
		Host.tap(menu, R.id.btn_id_refresh);
		Host.connect(menu, 0);
		Host.openMode(menu, ModeViewFragment.MODE.PATH);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_tutorial) instanceof PathTutorialViewFragment);
		robot.switchOff();
		Host.idle(500);
		assertTrue(onSelectionScreen(menu));
		// Losing the robot on Path also empties the tutorial container.
		assertNull(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_tutorial));
	}
}
