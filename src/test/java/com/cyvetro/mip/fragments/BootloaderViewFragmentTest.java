/*
 * Walks firmware updates through the bootloader screen against a robot whose firmware, chip mode,
 * battery and power the test sets. The screen opens by itself after a connect when the robot's
 * firmware is older, from the settings info tab, or directly with no robot. Each test then taps
 * update and watches the RestartChip and FirmwareData commands, the status text and the progress
 * bar. The static abnormal_check counter is cleared on both sides of every test, because
 * waitForFirmwarePoll treats a negative value as the poll having ended.
 */
package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootloaderViewFragmentTest {

	@Before
	public void setUp() {
		Host.setUpDevice();
		// A firmware poll that ran out leaves -1, which blocks the next one.
		MipRobotViewFragment.abnormal_check = 0;
	}

	@After
	public void tearDown() {
		MipRobotStandIn.reset();
		MipRobotViewFragment.abnormal_check = 0;
		// Clearing the static settings tab selection keeps it from carrying into the next test.
		SettingViewFragment.selectedButtonType = null;
	}

	private static Fragment overlay(FragmentActivity activity) {
		// The overlay container holds the bootloader, info popup and settings screens above the
		// content.
		return activity.getSupportFragmentManager().findFragmentById(R.id.view_id_overlay);
	}

	/** Every text the status line shows, in order. */
	private static List<String> record(TextView status) {
		final List<String> texts = new ArrayList<>();
		// Only afterTextChanged records, once per change, so the list holds each value set on the
		// view in order.
		status.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	/** The firmware poll thread sleeps 1 s six times in real time; the looper runs meanwhile. */
	private static void waitForFirmwarePoll() throws InterruptedException {
		// 12 s of wall time is twice the poll's six one-second sleeps. Each round lets 100 ms pass
		// both in real time and on the looper, so the poll thread and the UI work it posts both
		// advance.
		long end = System.currentTimeMillis() + 12000;
		while (MipRobotViewFragment.abnormal_check >= 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			Host.idle(100);
		}
		// A last idle runs whatever the poll posted as it ended.
		Host.idle(100);
	}

	/** Lets real time pass, up to 5 s, until the robot has the image's first packet. */
	private static void awaitFirmwareData(MipRobotStandIn robot) {
		// 200 tries of 25 ms each make the 5 s cap.
		for (int i = 0; i < 200 && Host.sent(robot, MipCommandValues.kMipCmd_FirmwareData).isEmpty(); i++) {
			Host.waitReal(25);
		}
	}

	private static byte[] bundledFirmware(MainMenuActivity menu) throws Exception {
		InputStream in = menu.getResources().openRawResource(R.raw.mip_nuvotonaprom_2015091601);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies the raw firmware resource in 1 KiB reads, giving the exact bytes the update is
		// expected to send.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void job22_olderFirmwareOpensUpdateByItselfAndUpdatesBackToSelection() throws Exception {
		// The robot reports an older firmware, so connecting opens the bootloader screen as an
		// overlay by itself.
		MipRobotStandIn robot = MipRobotStandIn.switchOn("MiP").firmware("20150101");
		MainMenuActivity menu = Host.start();
		Host.connect(menu, 0);
		assertTrue(overlay(menu) instanceof BootloaderViewFragment);

		// 86 maps to 1 of 10, the highest level refused.
		robot.setBattery(86);
		Button update = menu.findViewById(R.id.btn_id_firmware_update);
		Host.tap(update);
		assertEquals(menu.getString(R.string.firmware_update_battery_too_low), ShadowToast.getTextOfLatestToast());
		// A refused update leaves the button enabled and sends no restart.
		assertTrue(update.isEnabled());
		assertTrue(Host.sent(robot, MipCommandValues.kMipCmd_RestartChip).isEmpty());

		// 87 maps to 2 of 10: the robot restarts into bootloader mode and gets the image.
		robot.setBattery(87);
		TextView status = menu.findViewById(R.id.text_id_firmware_update_status);
		ProgressBar progress = menu.findViewById(R.id.progressBar);
		List<String> texts = record(status);
		// The wait for bootloader mode and the pause after it run off the UI thread.
		long tapped = System.currentTimeMillis();
		Host.tap(update);
		assertTrue(System.currentTimeMillis() - tapped < 1000);
		assertFalse(update.isEnabled());
		awaitFirmwareData(robot);
		List<RobotCommand> restart = Host.sent(robot, MipCommandValues.kMipCmd_RestartChip);
		assertEquals(1, restart.size());
		// The single RestartChip carries the bootloader mode's ordinal as its first data byte.
		assertEquals(BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonBootloaderMode.ordinal(), restart.get(0).getData()[0]);
		// The first status text already reports 20 of 4096 bytes, and the bar sits strictly
		// between empty and full.
		assertEquals(menu.getString(R.string.update_firmware_masage_4) + " (20 / 4096)", texts.get(0));
		assertTrue(progress.getProgress() > 0 && progress.getProgress() < 100);

		// Two seconds of looper time finish the transfer. All FirmwareData payloads joined in
		// order must equal the bundled image byte for byte, with none lost, repeated or reordered.
		Host.idle(2000);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (RobotCommand command : Host.sent(robot, MipCommandValues.kMipCmd_FirmwareData)) {
			sent.write(command.getData());
		}
		assertArrayEquals(bundledFirmware(menu), sent.toByteArray());
		// The last two texts are the full count and then the finished message.
		int last = texts.size() - 1;
		assertEquals(menu.getString(R.string.update_firmware_masage_5) + " (4096 / 4096)", texts.get(last - 1));
		assertEquals(menu.getString(R.string.update_firmware_masage_6), texts.get(last));
		assertEquals(100, progress.getProgress());
		// After the update the robot reports the current firmware, the overlay is gone and the
		// selection screen is back.
		assertEquals(MipRobotStandIn.CURRENT_FIRMWARE, robot.firmware());
		assertNull(overlay(menu));
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content) instanceof SelectMipViewFragment);
	}

	@Test
	public void job22_fromInfoTabUpdateFailsWhenRobotSwitchedOff() {
		MipRobotStandIn robot = MipRobotStandIn.switchOn("MiP");
		MainMenuActivity menu = Host.start();
		Host.connect(menu, 0);
		// Nothing opens on connect here, so the screen is reached through settings, tab 03 and its
		// update entry.
		assertNull(overlay(menu));

		Host.tap(menu, R.id.btn_id_setting);
		Host.tap(menu, R.id.btn_id_tab_03);
		Host.tap(menu, R.id.btn_id_setting_firmware_update);
		assertTrue(overlay(menu) instanceof BootloaderViewFragment);

		Host.tap(menu, R.id.btn_id_firmware_update);
		awaitFirmwareData(robot);
		int packets = Host.sent(robot, MipCommandValues.kMipCmd_FirmwareData).size();
		assertTrue(packets > 0);
		// Switching the robot off mid-transfer shows the failure message and leaves the update
		// screen open.
		robot.switchOff();
		Host.idle(500);
		TextView status = menu.findViewById(R.id.text_id_firmware_update_status);
		assertEquals(menu.getString(R.string.update_firmware_masage_9), status.getText().toString());
		assertTrue(overlay(menu) instanceof BootloaderViewFragment);
	}

	@Test
	public void job23_robotNotAnsweringGetsInfoPopupThatCloses() throws Exception {
		// A null firmware gives the poll no version answer, so the poll runs out.
		MipRobotStandIn.switchOn("MiP").firmware(null);
		MainMenuActivity menu = Host.start();
		Host.connect(menu, 0);
		assertNull(overlay(menu));

		// The popup appears only once the poll has run out.
		waitForFirmwarePoll();
		assertTrue(overlay(menu) instanceof InfoPopupMenuFragment);

		Host.tap(menu, R.id.btn_popup_close);
		assertNull(overlay(menu));
		// Closing clears the static isPoped flag as well as the overlay.
		assertFalse(InfoPopupMenuFragment.isPoped);
	}

	/** Open settings stay: the popup does not replace them. */
	@Test
	public void robotNotAnsweringGetsNoPopupOverOpenSettings() throws Exception {
		MipRobotStandIn.switchOn("MiP").firmware(null);
		MainMenuActivity menu = Host.start();
		Host.connect(menu, 0);
		Host.tap(menu, R.id.btn_id_setting);

		waitForFirmwarePoll();
		// The settings overlay is still the one shown after the poll runs out.
		assertTrue(overlay(menu) instanceof SettingViewFragment);
	}

	@Test
	public void robotInBootloaderModeGetsUpdateScreenAndIsNotRestarted() throws Exception {
		// The chip already reports bootloader mode, so the poll opens the update screen and the
		// update sends data without a RestartChip.
		MipRobotStandIn robot = MipRobotStandIn.switchOn("MiP")
				.chipMode(BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonBootloaderMode);
		MainMenuActivity menu = Host.start();
		Host.connect(menu, 0);

		waitForFirmwarePoll();
		assertTrue(overlay(menu) instanceof BootloaderViewFragment);

		Host.tap(menu, R.id.btn_id_firmware_update);
		awaitFirmwareData(robot);
		assertTrue(Host.sent(robot, MipCommandValues.kMipCmd_RestartChip).isEmpty());
		assertFalse(Host.sent(robot, MipCommandValues.kMipCmd_FirmwareData).isEmpty());
	}

	/** Opened with no robot connected, the screen shows and its update button sends nothing. */
	@Test
	public void withoutARobotTheScreenOpensAndItsButtonDoesNothing() {
		MainMenuActivity menu = Host.start();
		// Switched straight into the overlay with no robot connected.
		FragmentHelper.switchFragment(menu.getSupportFragmentManager(), new BootloaderViewFragment(), R.id.view_id_overlay, false);
		Host.idle(100);
		assertTrue(overlay(menu) instanceof BootloaderViewFragment);
		Host.tap(menu, R.id.btn_id_firmware_update);
		// The tap disables the button even though no robot gets anything.
		assertFalse(menu.findViewById(R.id.btn_id_firmware_update).isEnabled());
	}

	/** Opening by itself needs DFU and a bundled firmware date strictly later than the robot's. */
	@Test
	public void firmwareDateDecidesOpeningByItself() {
		MipRobotStandIn robot = MipRobotStandIn.switchOn("MiP");
		MainMenuActivity menu = Host.start();
		Host.connect(menu, 0);
		// Each version read below is triggered by hand on this object, and its public
		// isDFUSupported field is set directly.
		MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();

		// The bundled date itself, then a newer one.
		assertNull(overlay(menu));
		robot.firmware("20160101");
		// readMipFirmwareVersion asks the robot again, and 100 ms of looper time lets the answer
		// decide the overlay.
		mip.readMipFirmwareVersion();
		Host.idle(100);
		assertNull(overlay(menu));

		// One day older, without DFU.
		robot.firmware("20150915");
		mip.isDFUSupported = false;
		mip.readMipFirmwareVersion();
		Host.idle(100);
		assertNull(overlay(menu));

		// With DFU back on, the same older firmware opens the bootloader screen, so both
		// conditions are needed.
		mip.isDFUSupported = true;
		mip.readMipFirmwareVersion();
		Host.idle(100);
		assertTrue(overlay(menu) instanceof BootloaderViewFragment);
	}
}
