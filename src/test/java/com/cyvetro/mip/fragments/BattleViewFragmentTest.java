/*
 * Plays battle mode against one connected robot and checks the commands the app sends it. setUp
 * starts the menu on Drive with robot "MiP", opens battle through the mode menu and keeps the
 * content view. Each test then taps Play, fires lasers with touch events or feeds IR packets
 * through receiveIr. It reads the robot's received commands back with Host.sent. Media players are
 * collected as Robolectric creates them, so music and sound effects can be checked by resource id.
 * The overheat and recharge checks wait with Thread.sleep alongside Host.idle.
 */
package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.drawer.BattleLaserDrawer;
import com.cyvetro.mip.fragments.ModeViewFragment.MODE;
import com.cyvetro.mip.utils.FragmentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 12: Battle, reached through the mode menu from Drive. */
@RunWith(RobolectricTestRunner.class)
public class BattleViewFragmentTest {
	/**
	 * A five-byte IR packet ending in the last-MiP-standing game type. The shorter and wrong-type
	 * packets in the hp test are expected to be ignored.
	 */
	private static final byte[] HIT = {1, 0, 0, 0, MipRobotViewFragment.kIRCodeGameType_LastMipStanding};
	/**
	 * Expected first three data bytes of FlashChestLed for each health band, written as signed
	 * bytes.
	 */
	private static final byte[] GREEN = {0, -1, 0}, ORANGE = {-1, -91, 0}, RED = {-1, 0, 0}, GRAY = {-128, -128, -128};

	private MainMenuActivity menu;
	private View screen;
	private MipRobotStandIn robot;
	/**
	 * Copy-on-write, so a player created while musicPlays or played is iterating does not break
	 * the loop.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		Host.setUpDevice();
		// Registered before the battle fragment opens so that its background music player is
		// captured too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		menu = Host.startOnDrive("MiP");
		// Only one robot is switched on here, so the first entry is the one the menu drives.
		robot = MipRobotStandIn.switchedOn().get(0);
		Host.openMode(menu, MODE.BATTLE);
		screen = menu.findViewById(R.id.view_id_content);
	}

	@After
	public void tearDown() {
		// The mode's fragment outlives the test: its LED and shake steps end before the robot goes.
		Host.idle(2000);
		MipRobotStandIn.reset();
		// A further second of looper time lets work posted by the reset run inside this test
		// rather than the next.
		Host.idle(1000);
	}

	@Test
	public void playFiresLasersAndAHitFlashesAndShakesTheRobot() throws InterruptedException {
		assertTrue(FragmentHelper.getCurrentFragment() instanceof BattleViewFragment);
		SurfaceView opening = screen.findViewById(R.id.view_id_opening);
		// Real time passes before the opening surface is checked for a posted frame.
		Thread.sleep(300);
		assertEquals(View.VISIBLE, opening.getVisibility());
		assertNotNull("opening scene drawn", Host.posted(opening));
		View bgm = screen.findViewById(R.id.btn_id_bgm);
		assertTrue(bgm.isSelected());
		assertTrue(musicPlays());
		// The BGM button toggles, and its selected state and the music player's STARTED state
		// change together.
		Host.tap(bgm);
		assertFalse(bgm.isSelected());
		assertFalse(musicPlays());
		Host.tap(bgm);
		assertTrue(bgm.isSelected());
		assertTrue(musicPlays());

		// Play hides the opening scene and the bottom bar, and sets the chest LED to the data
		// checked below.
		play();
		assertEquals(View.GONE, opening.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.view_id_bottom_play).getVisibility());
		assertArrayEquals(new byte[] {0, -1, 0, 1}, last(MipCommandValues.kMipCmd_SetChestLed).getData());

		// Commands are sliced from this index so only those caused by the shot are compared.
		int before = robot.received().size();
		fire(R.id.view_id_laser_left);
		List<String> shot = names(robot.received().subList(before, robot.received().size()));
		// The shot carries this device's IR transmit id, cast to byte to match how command data
		// prints.
		assertEquals("[PlaySound[40], TransmitIRGameData[8, " + (byte) Settings.getMyIRTransmitId()
				+ ", 0, 0, 30], SetHeadLeds[3, 3, 3, 3]]", shot.toString());
		// After a second of looper time, the head LEDs return to the data checked below.
		Host.idle(1000);
		assertArrayEquals(new byte[] {1, 1, 1, 1}, last(MipCommandValues.kMipCmd_SetHeadLeds).getData());

		before = robot.received().size();
		robot.receiveIr(HIT);
		Host.idle(700);
		List<String> hit = new ArrayList<>();
		// Sound commands are dropped so the check does not depend on which hit sound plays.
		for (String command : names(robot.received().subList(before, robot.received().size()))) {
			if (!command.startsWith("PlaySound")) {
				hit.add(command);
			}
		}
		// A hit flashes the chest once and then alternates six turns to shake the robot. After 400
		// ms more, the chest is back to its play data.
		assertEquals("[FlashChestLed[0, -1, 0, 5, 5], TurnRight[24, 0, 5], TurnLeft[24, 0, 5], TurnRight[24, 0, 5],"
				+ " TurnLeft[24, 0, 5], TurnRight[24, 0, 5], TurnLeft[24, 0, 5]]", hit.toString());
		Host.idle(400);
		assertArrayEquals(new byte[] {0, -1, 0, 1}, last(MipCommandValues.kMipCmd_SetChestLed).getData());
	}

	@Test
	public void eachHitCostsTwelveHpTheChestFollowsHpAndTheNinthKillsUntilPlay() {
		play();
		// Packets too short or of another game type cost nothing.
		robot.receiveIr(new byte[] {1, 0, 0, MipRobotViewFragment.kIRCodeGameType_LastMipStanding});
		robot.receiveIr(new byte[] {1, 0, 0, 0, 9});
		Host.idle(1100);
		assertEquals(0, count(MipCommandValues.kMipCmd_FlashChestLed));

		// The colour expected after each of the nine hits. FallOver must not be sent before the
		// ninth.
		byte[][] colours = {GREEN, GREEN, ORANGE, ORANGE, ORANGE, RED, RED, RED, GRAY};
		for (int i = 0; i < colours.length; i++) {
			assertEquals("fallen before hit " + (i + 1), 0, count(MipCommandValues.kMipCmd_FallOver));
			robot.receiveIr(HIT);
			// 1.1 s of looper time lets each hit's flash and shake finish before the next packet.
			Host.idle(1100);
			byte[] flash = last(MipCommandValues.kMipCmd_FlashChestLed).getData();
			assertArrayEquals("colour after hit " + (i + 1), colours[i], new byte[] {flash[0], flash[1], flash[2]});
		}
		// The ninth hit lays the robot on its back and brings the Play bar back.
		assertArrayEquals(new byte[] {MipCommandValues.kMipPositionOnBack}, last(MipCommandValues.kMipCmd_FallOver).getData());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.view_id_bottom_play).getVisibility());

		// Dead: hits and lasers do nothing until Play restarts the round with full hp.
		robot.receiveIr(HIT);
		fire(R.id.view_id_laser_left);
		Host.idle(1100);
		// Still nine flashes and no IR shot, so the dead round ignored both the hit and the press.
		assertEquals(9, count(MipCommandValues.kMipCmd_FlashChestLed));
		assertEquals(0, count(MipCommandValues.kMipCmd_TransmitIRGameData));
		play();
		fire(R.id.view_id_laser_right);
		assertEquals(1, count(MipCommandValues.kMipCmd_TransmitIRGameData));
		robot.receiveIr(HIT);
		Host.idle(1100);
		byte[] flash = last(MipCommandValues.kMipCmd_FlashChestLed).getData();
		// The first hit after Play gives the first band's colour again, which shows hp was
		// restored.
		assertArrayEquals(GREEN, new byte[] {flash[0], flash[1], flash[2]});
	}

	@Test
	public void rapidFireOverheatsBothLasersUntilRecharged() throws InterruptedException {
		play();
		// Ten shots within two seconds: the press after them overheats instead of firing.
		for (int i = 0; i < 20 && !played(R.raw.sfx_lms_overheat); i++) {
			Thread.sleep(150);
			fire(R.id.view_id_laser_left);
		}
		// Exactly ten shots went out, and the overheating press sent none.
		assertEquals(10, count(MipCommandValues.kMipCmd_TransmitIRGameData));
		// Both lasers are locked out; presses fire blanks.
		fire(R.id.view_id_laser_right);
		fire(R.id.view_id_laser_left);
		assertEquals(10, count(MipCommandValues.kMipCmd_TransmitIRGameData));
		assertTrue(played(R.raw.sfx_lms_blanks));

		// Four seconds later they are recharged and fire again.
		Thread.sleep(3500);
		// At 3.5 s the charged sound has not appeared, which bounds recharge from below. The loop
		// then waits up to 2 s more for it.
		assertFalse(played(R.raw.sfx_lms_charged));
		for (int i = 0; i < 20 && !played(R.raw.sfx_lms_charged); i++) {
			Thread.sleep(100);
		}
		fire(R.id.view_id_laser_right);
		assertEquals(11, count(MipCommandValues.kMipCmd_TransmitIRGameData));
	}

	/** A laser with no listener overheats too, and refuses a press while overheated. */
	@Test
	public void aLaserWithoutAListenerRefusesPressesWhileOverheated() {
		// Built with an empty sound map and no listener. setPressed reports whether a press fired:
		// the first ten pass, the eleventh is refused, and so is the next.
		BattleLaserDrawer laser = new BattleLaserDrawer(new Rect(0, 0, 1196, 720), BattleLaserDrawer.TYPE.LEFT, new HashMap<>(), 1);
		for (int i = 0; i < 11; i++) {
			laser.runStep(150);
			assertEquals(i < 10, laser.setPressed(true));
		}
		assertFalse(laser.setPressed(true));
	}

	@Test
	public void sticksAndLasersWaitForPlay() throws InterruptedException {
		View touchArea = screen.findViewById(R.id.view_id_touch_area);
		// Before Play, a full drag and a laser press send no moving Drive command and no IR shot.
		drag(touchArea);
		fire(R.id.view_id_laser_left);
		assertEquals(0, moves());
		assertEquals(0, count(MipCommandValues.kMipCmd_TransmitIRGameData));

		play();
		drag(touchArea);
		assertTrue(moves() > 0);
		// Holding the left stick full forward leaves this as the last Drive data.
		assertArrayEquals(new byte[] {0, 100}, last(MipCommandValues.kMipCmd_Drive).getData());
	}

	private void play() {
		Host.tap(screen.findViewById(R.id.btn_id_bottom));
	}

	private void fire(int laserId) {
		View laser = screen.findViewById(laserId);
		// A down and an up at the same point make one press.
		Host.touch(laser, MotionEvent.ACTION_DOWN, 100, 600);
		Host.touch(laser, MotionEvent.ACTION_UP, 100, 600);
	}

	/** Holds the left stick full forward for a while, then lets go. */
	private static void drag(View touchArea) throws InterruptedException {
		// The finger moves 200 px up from the press point. The real sleep and looper idle give
		// Drive commands time to go out while it is held.
		Host.touch(touchArea, MotionEvent.ACTION_DOWN, 300, 400);
		Host.touch(touchArea, MotionEvent.ACTION_MOVE, 300, 200);
		Thread.sleep(300);
		Host.idle(100);
		Host.touch(touchArea, MotionEvent.ACTION_UP, 300, 200);
	}

	/** Drive commands that move the robot. */
	private int moves() {
		int moves = 0;
		for (RobotCommand command : Host.sent(robot, MipCommandValues.kMipCmd_Drive)) {
			// Drive data of two zeros moves nothing, so it is not counted.
			if (command.getData()[0] != 0 || command.getData()[1] != 0) {
				moves++;
			}
		}
		return moves;
	}

	private int count(byte cmd) {
		return Host.sent(robot, cmd).size();
	}

	private RobotCommand last(byte cmd) {
		List<RobotCommand> sent = Host.sent(robot, cmd);
		// Returns null when nothing of that kind was sent. Callers that read getData then fail
		// with a NullPointerException rather than an assertion.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	private static List<String> names(List<RobotCommand> commands) {
		List<String> names = new ArrayList<>();
		for (RobotCommand command : commands) {
			names.add(command.toString());
		}
		return names;
	}

	/** Whether the last music player made plays. */
	private boolean musicPlays() {
		ShadowMediaPlayer music = null;
		// The last matching player is kept. If none matched, music stays null and getState throws.
		for (ShadowMediaPlayer player : players) {
			if (player.getSourceResId() == R.raw.bgm_final_act_long) {
				music = player;
			}
		}
		return music.getState() == ShadowMediaPlayer.State.STARTED;
	}

	private boolean played(int rawId) {
		for (ShadowMediaPlayer player : players) {
			// True once any player for that resource was created, whether or not it reached
			// STARTED.
			if (player.getSourceResId() == rawId) {
				return true;
			}
		}
		return false;
	}
}
