/*
 * Checks the mode menu overlay. Picking a mode colours only its row and shows its description.
 * Closing keeps the current screen and mode, while the bottom button switches to the picked mode's
 * fragment. It also checks that a menu closed at once is removed, and that the resize pass scales
 * queued views exactly once. pick clicks a row by the mode's ordinal, so the list order must
 * follow MODE.values().
 */
package com.cyvetro.mip.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.mip.Host;
import com.cyvetro.mip.MainMenuActivity;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.fragments.ModeViewFragment.MODE;
import com.devsmart.android.ui.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the mode menu. */
@RunWith(RobolectricTestRunner.class)
public class ModeViewFragmentTest {

	@Before
	public void setUp() {
		Host.setUpDevice();
	}

	@After
	public void tearDown() {
		// The robot lost brings back the selection screen: the screen's timers end with its view.
		MipRobotStandIn.reset();
		Host.idle(1000);
	}

	@Test
	public void menuShowsTheTappedModeClosingKeepsItAndTheBottomButtonSwitches() {
		MainMenuActivity menu = Host.startOnDrive("Robo");
		FragmentManager fm = menu.getSupportFragmentManager();
		Fragment drive = fm.findFragmentById(R.id.view_id_content);
		assertTrue(drive instanceof DriveViewFragment);

		View modeView = openMenu(menu);
		pick(modeView, MODE.CANS);
		HorizontalListView list = modeView.findViewById(R.id.list_id_mode);
		// Only the picked row is in full colour (saturation 1); every other row is grey (0).
		for (int i = 0; i < list.getChildCount(); i++) {
			assertEquals("saturation of " + MODE.values()[i], i == MODE.CANS.ordinal() ? 1f : 0f,
					saturation(list.getChildAt(i)), 0f);
		}
		assertEquals(menu.getString(R.string.mode_desc_cans),
				((TextView) modeView.findViewById(R.id.text_id_mode_desc)).getText().toString());

		// Close removes the overlay but leaves Drive's fragment and currentMode as they were.
		Host.tap(modeView.findViewById(R.id.btn_id_close));
		assertNull(fm.findFragmentById(R.id.view_id_overlay));
		assertSame(drive, fm.findFragmentById(R.id.view_id_content));
		assertSame(MODE.DRIVE, ModeViewFragment.currentMode);

		modeView = openMenu(menu);
		pick(modeView, MODE.CANS);
		// The bottom button commits the pick: the shared Cans fragment becomes the content and
		// currentMode changes.
		Host.tap(modeView.findViewById(R.id.btn_id_bottom));
		assertNull(fm.findFragmentById(R.id.view_id_overlay));
		assertSame(MODE.CANS.fragment, fm.findFragmentById(R.id.view_id_content));
		assertSame(MODE.CANS, ModeViewFragment.currentMode);
	}

	/** The menu closed before its list is filled is simply gone. */
	@Test
	public void menuClosedBeforeItsListIsFilledIsGone() {
		MainMenuActivity menu = Host.startOnDrive("Robo");
		FragmentManager fm = menu.getSupportFragmentManager();
		// Clicks directly and runs pending transactions, with no idling between opening and
		// closing.
		fm.findFragmentById(R.id.view_id_content).getView().findViewById(R.id.btn_id_mode).performClick();
		fm.executePendingTransactions();
		fm.findFragmentById(R.id.view_id_overlay).getView().findViewById(R.id.btn_id_close).performClick();
		fm.executePendingTransactions();
		Host.idle(100);
		assertNull(fm.findFragmentById(R.id.view_id_overlay));
	}

	/**
	 * Rules of the screens' resize (a screen of another size, ratio 2): a queued text's margins are
	 * doubled once, and a text whose parent takes other params keeps them and still gets its size
	 * doubled.
	 */
	@Test
	public void queuedViewsAreScaledOnce() {
		MainMenuActivity menu = Host.startOnDrive("Robo");
		openMenu(menu);
		ModeViewFragment fragment = (ModeViewFragment) menu.getSupportFragmentManager().findFragmentById(R.id.view_id_overlay);
		// One text sits in a RelativeLayout with a left margin of 10; the other has plain
		// MarginLayoutParams and no parent.
		RelativeLayout parent = new RelativeLayout(menu);
		TextView inRelative = new TextView(menu);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 50);
		params.leftMargin = 10;
		parent.addView(inRelative, params);
		TextView inOther = new TextView(menu);
		inOther.setLayoutParams(new ViewGroup.MarginLayoutParams(100, 50));
		float size = inOther.getTextSize();
		// scaleRatio is shared static state, restored in finally so a failing resize does not
		// leave a ratio of 2 for later tests.
		float ratio = Settings.scaleRatio;
		Settings.scaleRatio = 2;
		try {
			fragment.addViewToAutoResizeMachine(inRelative);
			fragment.addViewToAutoResizeMachine(inOther);
			fragment.resizeAction();
		} finally {
			Settings.scaleRatio = ratio;
		}
		// A margin of 10 doubled once gives 20; doubled twice it would be 40.
		assertEquals(20, params.leftMargin);
		// The text size must double too, within 0.5 px.
		assertEquals(size * 2, inOther.getTextSize(), 0.5f);
	}

	/** Taps the mode button of the screen and returns the menu's view in the overlay. */
	private static View openMenu(MainMenuActivity menu) {
		Host.tap(menu.getSupportFragmentManager().findFragmentById(R.id.view_id_content).getView()
				.findViewById(R.id.btn_id_mode));
		Fragment overlay = menu.getSupportFragmentManager().findFragmentById(R.id.view_id_overlay);
		assertTrue(overlay instanceof ModeViewFragment);
		return overlay.getView();
	}

	private static void pick(View modeView, MODE mode) {
		HorizontalListView list = modeView.findViewById(R.id.list_id_mode);
		int position = mode.ordinal();
		// Passes the row's view, position and id as a real click would, then idles 100 ms for the
		// menu to update.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Host.idle(100);
	}

	/** The saturation of the row's icon filter: 1 in colour, 0 grey. */
	private static float saturation(View row) {
		// Expects the icon's filter to be a ColorMatrixColorFilter; any other filter makes the
		// cast fail.
		ColorMatrixColorFilter filter = (ColorMatrixColorFilter)
				((ImageView) row.findViewById(R.id.btn_id_mode)).getDrawable().getColorFilter();
		ColorMatrix matrix = new ColorMatrix();
		filter.getColorMatrix(matrix);
		// Compares the filter exactly with matrices from setSaturation(0) and setSaturation(1);
		// any other matrix returns -1, so the caller's assert fails.
		for (float s : new float[] {0f, 1f}) {
			ColorMatrix expected = new ColorMatrix();
			expected.setSaturation(s);
			if (java.util.Arrays.equals(expected.getArray(), matrix.getArray())) {
				return s;
			}
		}
		return -1f;
	}
}
