package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

/** Jobs 17-21: the settings overlay and its four tabs, opened with the settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingViewFragmentTest {
	/**
	 * start() sets this; tearDown skips the fragment cleanup while it is still null.
	 */
	private MainMenuActivity menu;

	@Before
	public void setUp() {
		Host.setUpDevice();
		// The static field keeps its value from test to test unless it is cleared here.
		SettingViewFragment.selectedButtonType = null;
	}

	@After
	public void tearDown() {
		// One after another, as robots drop: the last one lost brings back the selection screen once.
		MipRobotStandIn.switchAllOff();
		Host.idle(1000);
		MipRobotStandIn.reset();
		if (menu != null) {
			// The overlay is removed before the content, and a short idle lets both removals run.
			FragmentHelper.removeFragment(menu.getSupportFragmentManager(), R.id.view_id_overlay);
			FragmentHelper.removeFragment(menu.getSupportFragmentManager(), R.id.view_id_content);
			Host.idle(100);
		}
		SettingViewFragment.selectedButtonType = null;
		// The locale is set back to English so a language test cannot change the texts of later
		// tests.
		LocaleLoader.getInstance().setLocale(LocaleLoader.Locales.EN);
	}

	/** Job 17. */
	@Test
	public void myMipArrowsChangeTheAvatarAndTheNameRenamesTheRobot() {
		MipRobotStandIn robot = start("Robo").get(0);
		View tab = openTab(R.id.btn_id_tab_01);
		View left = tab.findViewById(R.id.btn_id_arrow_left);
		// The left arrow starts disabled; one right tap gives avatar 2, so the robot started on
		// the first avatar.
		assertFalse(left.isEnabled());
		Host.tap(tab.findViewById(R.id.btn_id_arrow_right));
		List<RobotCommand> sent = Host.sent(robot, MipCommandValues.kMipCmd_SetBroadcastData);
		// The last SetBroadcastData sent holds the avatar-icon key and the new number, 2.
		assertArrayEquals(new byte[] {MipCommandValues.kMipBroadcastDataAvatarIcon, 2}, sent.get(sent.size() - 1).getData());
		// The change is saved to flash exactly once.
		assertEquals(1, Host.sent(robot, MipCommandValues.kMipCmd_SaveBroadcastDataFlash).size());
		assertEquals(2, robot.savedAvatar());
		assertTrue(left.isEnabled());
		ImageView avatar = tab.findViewById(R.id.img_id_mip_avatar_icon);
		// IMAGE_ID_AVATARS is indexed from zero, so avatar 2 is at index 1.
		assertEquals(SelectMipViewFragment.IMAGE_ID_AVATARS[1], shadowOf(avatar.getDrawable()).getCreatedFromResId());

		EditText name = tab.findViewById(R.id.text_id_mip_avatar_name);
		assertEquals("Robo", name.getText().toString());
		name.setText("Rolly");
		// The DONE action commits the typed name to the robot.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Rolly", robot.name().trim());
		name.setText("");
		// An empty name falls back to the default name, and the field shows that name too.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("CyveTro-MiP", robot.name().trim());
		assertEquals("CyveTro-MiP", name.getText().toString());
	}

	/** Job 18: joystick type saved and used by the Drive screen once the settings close; volume to every robot. */
	@Test
	public void generalSavesTheJoystickTypeAndSetsEveryRobotsVolume() {
		List<MipRobotStandIn> robots = start("One", "Two");
		View tab = openTab(R.id.btn_id_tab_02);
		Host.tap(tab.findViewById(R.id.btn_id_joystick_type01));
		// Tapping type01 saves the single-joystick value under DRIVEMODE.
		assertEquals(DriveViewFragment.kDriveMode.kSingleJoystick.getValue(),
				menu.getSharedPreferences("RMS", Context.MODE_PRIVATE).getInt("DRIVEMODE", -1));

		slide(tab.findViewById(R.id.seek_id_volume), 0);
		for (MipRobotStandIn robot : robots) {
			// Every connected robot gets SetVolume with the single byte 0.
			assertArrayEquals(new byte[] {0}, Host.sent(robot, MipCommandValues.kMipCmd_SetVolume).get(0).getData());
			assertEquals(0, robot.volume());
		}
		assertEquals(menu.getString(R.string.setting_volume_hint_for_mute),
				((TextView) tab.findViewById(R.id.text_id_hint)).getText().toString());

		// Done: the screen under the settings is current again, and one finger both turns and drives.
		Host.tap(overlay().getView().findViewById(R.id.btn_id_confirm));
		assertSame(content(), FragmentHelper.getCurrentFragment());
		View touchArea = content().getView().findViewById(R.id.view_id_touch_area);
		// A diagonal drag is held for 300 ms of real time before release, so the single joystick
		// has time to send a Drive command.
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, 300, 400);
		Host.touch(touchArea, MotionEvent.ACTION_MOVE, 400, 300);
		Host.waitReal(300);
		Host.touch(touchArea, MotionEvent.ACTION_UP, 400, 300);
		assertTrue(Host.sent(robots.get(0), MipCommandValues.kMipCmd_Drive).toString().contains("Drive[50, 50]"));
	}

	/** Job 19: versions shown; a robot with DFU and not newer than the bundled firmware gets the update button. */
	@Test
	public void infoShowsVersionsAndTheUpdateButton() {
		start("Robo");
		View tab = openTab(R.id.btn_id_tab_03);
		assertEquals("2.6", ((TextView) tab.findViewById(R.id.text_id_app_version)).getText().toString());
		// Only the prefix is checked, because the rest of the firmware text is not asserted.
		assertTrue(((TextView) tab.findViewById(R.id.text_id_firmware_version)).getText().toString().startsWith("d160915 v1"));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btn_id_setting_firmware_update).getVisibility());
	}

	/** Job 20: German is saved and the screen comes back with German texts. */
	@Test
	public void languageTapSavesItAndReloadsTheScreenInThatLanguage() {
		start("Robo");
		View tab = openTab(R.id.btn_id_tab_04);
		// LANGUAGE03 is tapped through its grid position.
		tapLanguage(tab, SettingViewFragment.LANGUAGE.LANGUAGE03);
		Host.idle(500);
		assertEquals("de", menu.getSharedPreferences("RMS", Context.MODE_PRIVATE).getString("LOCALE", null));
		// The content is the same Drive fragment instance that MODE.DRIVE holds, with the settings
		// overlay shown again over it.
		assertSame(ModeViewFragment.MODE.DRIVE.fragment, menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content));
		assertTrue(overlay() instanceof SettingViewFragment);

		tab = openTab(R.id.btn_id_tab_02);
		String hint = ((TextView) tab.findViewById(R.id.text_id_hint)).getText().toString();
		// The hint must match the German resource and must differ from the English one.
		assertEquals(text(Locale.GERMAN, R.string.setting_volume_hint), hint);
		assertNotEquals(text(Locale.ENGLISH, R.string.setting_volume_hint), hint);
	}

	/** Job 21. */
	@Test
	public void disconnectGoesBackToTheSelectionScreen() {
		MipRobotStandIn robot = start("Robo").get(0);
		openTab(R.id.btn_id_tab_01);
		// Disconnect is tapped while the settings overlay is open.
		Host.tap(overlay().getView().findViewById(R.id.btn_id_disconnect));
		Host.idle(500);
		assertTrue(content() instanceof SelectMipViewFragment);
		// The overlay is removed together with the connection.
		assertNull(overlay());
		assertFalse(robot.isConnected());
	}

	/** Rules: the arrows stop at the last avatar as at the first. */
	@Test
	public void avatarArrowsStopAtTheLastAvatar() {
		MipRobotStandIn robot = MipRobotStandIn.switchOn("Twenty").avatar(20);
		// With no names, start() connects row 0 only, here the robot on avatar 20.
		start();
		View tab = openTab(R.id.btn_id_tab_01);
		View right = tab.findViewById(R.id.btn_id_arrow_right);
		// At avatar 20 the right arrow is disabled.
		assertFalse(right.isEnabled());
		assertTrue(tab.findViewById(R.id.btn_id_arrow_left).isEnabled());
		Host.tap(tab.findViewById(R.id.btn_id_arrow_left));
		// One left tap saves avatar 19 and enables the right arrow again.
		assertEquals(19, robot.savedAvatar());
		assertTrue(right.isEnabled());
	}

	/** Rules: an avatar number outside 1..20, such as 0, shows the first avatar. */
	@Test
	public void anAvatarOutsideTheListShowsTheFirst() {
		MipRobotStandIn.switchOn("Zero").avatar(0);
		start();
		ImageView avatar = openTab(R.id.btn_id_tab_01).findViewById(R.id.img_id_mip_avatar_icon);
		// Avatar 0 is out of range and shows index 0 of IMAGE_ID_AVATARS.
		assertEquals(SelectMipViewFragment.IMAGE_ID_AVATARS[0], shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	/** Rules: no update button for a robot without DFU, nor for one newer than the bundled firmware. */
	@Test
	public void updateButtonHiddenWithoutDfuOrForNewerFirmware() {
		MipRobotStandIn.switchOn("NoDfu").dfuSupported(false).firmware("20150101");
		MipRobotStandIn newer = MipRobotStandIn.switchOn("Newer").firmware("20160101");
		// Row 0, NoDfu, is connected first.
		start();
		assertEquals(View.INVISIBLE, openTab(R.id.btn_id_tab_03).findViewById(R.id.btn_id_setting_firmware_update).getVisibility());
		Host.tap(overlay().getView().findViewById(R.id.btn_id_disconnect));
		Host.idle(1000);
		// After the disconnect, row 1, Newer, is connected for the second check.
		Host.connect(menu, 1);
		assertTrue(newer.isConnected());
		assertEquals(View.INVISIBLE, openTab(R.id.btn_id_tab_03).findViewById(R.id.btn_id_setting_firmware_update).getVisibility());
	}

	/** Rules: a never saved joystick type is dual; an unchanged volume or language sends and reloads nothing. */
	@Test
	public void unchangedChoicesChangeNothing() {
		MipRobotStandIn robot = start("Robo").get(0);
		Fragment drive = content();
		View tab = openTab(R.id.btn_id_tab_02);
		// With no saved type, type02 has the selected colour.
		assertEquals(menu.getColor(R.color.color_setting_joystick_selected_button),
				((ColorDrawable) tab.findViewById(R.id.btn_id_joystick_type02).getBackground()).getColor());
		// The thumb is released at the robot's current volume, which must send nothing.
		slide(tab.findViewById(R.id.seek_id_volume), robot.volume());
		assertTrue(Host.sent(robot, MipCommandValues.kMipCmd_SetVolume).isEmpty());

		tab = openTab(R.id.btn_id_tab_04);
		tapLanguage(tab, SettingViewFragment.LANGUAGE.ENGLISH);
		Host.idle(500);
		// Tapping the current language saves no LOCALE.
		assertNull(menu.getSharedPreferences("RMS", Context.MODE_PRIVATE).getString("LOCALE", null));
		// The Drive fragment is the same instance, so nothing was reloaded.
		assertSame(drive, content());
	}

	/** Starts with these robots switched on (and any switched on before), connecting them all. */
	private List<MipRobotStandIn> start(String... names) {
		List<MipRobotStandIn> robots = Host.switchOn(names);
		menu = Host.start();
		// With more than one name, multi-select connects only rows 0 and 1, however many names are
		// given; otherwise row 0 alone connects.
		if (names.length > 1) {
			Host.tap(menu, R.id.btn_id_pick_mip_mode);
			Host.connect(menu, 0, 1);
		} else {
			Host.connect(menu, 0);
		}
		return robots;
	}

	/** Opens the settings from the screen if they aren't open, taps the tab, returns its view. */
	private View openTab(int tabId) {
		// The settings button is tapped only when the overlay is not already the settings.
		if (!(overlay() instanceof SettingViewFragment)) {
			Host.tap(content().getView().findViewById(R.id.btn_id_setting));
		}
		Host.tap(overlay().getView().findViewById(tabId));
		// A tab's content sits in its own container inside the overlay.
		return menu.getSupportFragmentManager().findFragmentById(R.id.view_id_setting_content).getView();
	}

	private String text(Locale locale, int id) {
		// A copy of the configuration is changed, so the activity's own resources keep their
		// locale.
		Configuration configuration = new Configuration(menu.getResources().getConfiguration());
		configuration.setLocale(locale);
		return menu.createConfigurationContext(configuration).getString(id);
	}

	private static void tapLanguage(View tab, SettingViewFragment.LANGUAGE language) {
		GridView grid = tab.findViewById(R.id.list_id_language);
		// The grid position is taken to equal the enum's ordinal.
		int position = language.ordinal();
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
	}

	/** Drags the slider's thumb to that level and lets go. */
	private static void slide(SeekBar bar, int level) {
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		// x = left padding + track width * level / max; for example, a 300 px track with max 10
		// puts level 5 at 150 px past the left padding.
		float x = bar.getPaddingLeft() + width * level / (float) bar.getMax();
		Host.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		Host.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
		// The idle lets the change the slider fires run before the test checks it.
		Host.idle(100);
	}

	/**
	 * Returns null when no fragment fills the container.
	 */
	private Fragment content() {
		return menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content);
	}

	/**
	 * Returns null when no overlay is shown, which openTab() and the disconnect test rely on.
	 */
	private Fragment overlay() {
		return menu.getSupportFragmentManager().findFragmentById(R.id.view_id_overlay);
	}
}
