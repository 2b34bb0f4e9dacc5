/*
 * Drives the main menu activity under Robolectric through its launch, background and exit paths,
 * and checks its static device helpers. Each test starts from Host.setUpDevice and ends by
 * clearing the robot registry and the static scale ratio, because both live in static state and
 * would otherwise leak into the next test. Tests that move the activity through its lifecycle
 * build it with startMenu so they hold its controller. The others use Host.start. All of them read
 * results from shared preferences, FragmentHelper and MipRobotFinder.
 */
package com.cyvetro.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.mip.fragments.DriveViewFragment;
import com.cyvetro.mip.fragments.SelectMipViewFragment;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	@Before
	public void setUp() {
		Host.setUpDevice();
	}

	@After
	public void tearDown() {
		MipRobotStandIn.reset();
		// startOpensSelectionScreen and the scale test overwrite this static field, so restoring
		// the default keeps test order from mattering.
		Settings.scaleRatio = Settings.DEFAULT_SCALE_RATIO;
	}

	/** Host.start(), keeping the main menu's controller to send it to the background and back. */
	private static ActivityController<MainMenuActivity> startMenu() {
		// The splash activity is built first. After 1.1 s of looper time it has started the main
		// menu, and MainMenuActivity is then built from that very intent rather than a blank one.
		Robolectric.buildActivity(MiPRobotActivity.class).setup();
		Host.idle(1100);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class, next).setup();
		// Half a second of looper time lets posted work settle before the caller inspects the
		// menu.
		Host.idle(500);
		return controller;
	}

	/** Job 1: splash, main menu with scale ratio, saved language, launch count, selection screen. */
	@Test
	public void startOpensSelectionScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// The language and launch count are stored before launch because the menu reads them while
		// starting. The stored 6 must come back as 7, and the rating dialog is expected to show
		// with it.
		app.getSharedPreferences("RMS", Context.MODE_PRIVATE).edit().putString("LOCALE", "de").commit();
		app.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putInt("launch_count", 6).commit();
		// A ratio of 3 is set first so the assertion below proves the menu recomputed it. On this
		// device the recomputed value is 1.
		Settings.scaleRatio = 3f;
		Host.switchOn("Alpha");

		MainMenuActivity menu = Host.start();

		assertEquals(1f, Settings.scaleRatio, 0f);
		assertEquals(LocaleLoader.Locales.DE, LocaleLoader.getInstance().getLocale());
		// Checks that the German locale reached resource lookup, not only LocaleLoader's own
		// state.
		assertEquals("Verbinde mit", menu.getString(R.string.connecting_to));
		assertEquals(7, app.getSharedPreferences("apprater", Context.MODE_PRIVATE).getInt("launch_count", 0));
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rate.isShowing());
		// The positive button must open the store page for this package as a VIEW intent.
		Host.tap(rate.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.cyvetro.mip", market.getDataString());

		assertTrue(FragmentHelper.getCurrentFragment() instanceof SelectMipViewFragment);
		assertTrue(FragmentHelper.getCurrentFragment().isResumed());
		ListView list = menu.findViewById(R.id.list_id_select_mip);
		// The first row of the selection list names the single robot switched on.
		TextView name = list.getChildAt(0).findViewById(R.id.text_id_mip_avatar_name);
		assertEquals("Alpha", name.getText().toString());
	}

	/** Job 6: 6 s in the background disconnects, coming back shows selection; back leaves. */
	@Test
	public void backgroundDisconnectsAndBackLeaves() {
		MipRobotStandIn robot = Host.switchOn("Alpha").get(0);
		ActivityController<MainMenuActivity> controller = startMenu();
		MainMenuActivity menu = controller.get();
		// Connecting to robot 0 replaces the selection screen with the drive screen.
		Host.connect(menu, 0);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof DriveViewFragment);
		// Pausing and stopping sends the menu to the background, and the disconnect timer runs
		// from here.
		controller.pause().stop();
		// At 5 s of looper time the robot is still connected, and at 6 s it is not. This pins the
		// background timeout between the two.
		Host.idle(5000);
		assertTrue(robot.isConnected());
		Host.idle(1000);
		assertFalse(robot.isConnected());
		assertTrue(MipRobotFinder.getInstance().getMipsConnected().isEmpty());
		// Returning to the foreground after the disconnect brings back the selection screen rather
		// than the drive screen.
		controller.start().resume();
		Host.idle(500);
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof SelectMipViewFragment);

		// Back from the selection screen starts the splash activity with FLAG_ACTIVITY_CLEAR_TOP
		// set.
		menu.onBackPressed();
		Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MiPRobotActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The splash built from that intent must finish itself at once. Even after its usual 1.1 s
		// it must start nothing, so the app leaves instead of returning to the menu.
		MiPRobotActivity splash = Robolectric.buildActivity(MiPRobotActivity.class, exit).create().get();
		assertTrue(splash.isFinishing());
		Host.idle(1100);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The scale ratio snaps to 1.0 within the threshold, else longer side * 0.26755852 / dpi. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
	public void scaleRatioSnapsNearOneElseFollowsScreen() {
		// On 640 by 360 dp at xxhdpi the computed ratio falls within the snap threshold, so it
		// becomes exactly 1.
		Robolectric.buildActivity(MainMenuActivity.class).create();
		assertEquals(1f, Settings.scaleRatio, 0f);
		// On 1280 by 800 dp at xhdpi the longer side is 2560 px and the density is 320 dpi. That
		// gives 2560 * 0.26755852 / 320, about 2.14, which is outside the threshold.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-xhdpi");
		Robolectric.buildActivity(MainMenuActivity.class).create();
		assertEquals(2560 * 0.26755852f / 320, Settings.scaleRatio, 0.0001f);
	}

	/** Amazon by manufacturer (any case), Fire types by exact model; Amazon disconnects at once. */
	@Test
	public void amazonRules() {
		// A lowercase manufacturer still counts as Amazon.
		ShadowBuild.setManufacturer("amazon");
		assertTrue(MainMenuActivity.isAmazonDevice());
		ShadowBuild.setModel("KFSAWA");
		assertEquals(MainMenuActivity.AMAZON_DEVICE.FIRE_8_WAN, MainMenuActivity.getAmazonDeviceType());
		// The model match is case sensitive, and a null model yields no type rather than an
		// exception.
		ShadowBuild.setModel("kfsawa");
		assertNull(MainMenuActivity.getAmazonDeviceType());
		ShadowBuild.setModel(null);
		assertNull(MainMenuActivity.getAmazonDeviceType());

		// On an Amazon device, stopping the menu disconnects within 100 ms of looper time, not
		// after the 6 s background wait.
		Host.switchOn("Alpha");
		ActivityController<MainMenuActivity> controller = startMenu();
		Host.connect(controller.get(), 0);
		controller.pause().stop();
		Host.idle(100);
		assertTrue(MipRobotFinder.getInstance().getMipsConnected().isEmpty());

		// A null manufacturer must be handled and must not count as Amazon.
		ShadowBuild.setManufacturer(null);
		assertFalse(MainMenuActivity.isAmazonDevice());
		ShadowBuild.setManufacturer("Samsung");
		assertFalse(MainMenuActivity.isAmazonDevice());
	}
}
