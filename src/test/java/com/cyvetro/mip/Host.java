/*
 * Test fixture for running the app under Robolectric. setUpDevice prepares the device and clears
 * static app state; switchOn and start bring up robots and the app. connect, openMode, tap and
 * touch drive the UI, while idle, waitReal and until move time forward. DrawingSurfaceView gives
 * each SurfaceView a BitmapHolder, so frames the app draws land in bitmaps that posted and
 * screenshot read. Call setUpDevice before switchOn and start, since it calls
 * MipRobotStandIn.reset.
 */
package com.cyvetro.mip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvetro.bluetoothrobotcontrollib.MipRobotStandIn;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.mip.fragments.InfoPopupMenuFragment;
import com.cyvetro.mip.fragments.ModeViewFragment;
import com.cyvetro.mip.fragments.SettingGeneralTabFragment;
import com.cyvetro.mip.utils.LocaleLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric (shared by StartApp and the tests): the
 * device (a back camera, granted permissions, Bluetooth on, playable media), robot stand-ins
 * switched on, the splash opening the main menu, and SurfaceViews whose holders draw on bitmaps.
 * The landscape phone qualifiers and the SurfaceView shadow are set in robolectric.properties.
 */
public final class Host {

	/**
	 * No instances; every member is static.
	 */
	private Host() {
	}

	/** The device's part: back camera, permissions, Bluetooth on, media that plays. */
	public static void setUpDevice() {
		Application app = RuntimeEnvironment.getApplication();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera id 0 as back-facing, so Camera.open finds a camera.
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Tracks an hour long: no track ends within a test. At each end of a looping track the
		// shadow schedules its next end twice, so its pending events double with each loop.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		MipRobotStandIn.reset();
		// The app's static state outlives a test in Robolectric's sandbox; a new start has none.
		ModeViewFragment.currentMode = null;
		InfoPopupMenuFragment.isPoped = false;
		SettingGeneralTabFragment.isUseSingleJoystick = false;
		LocaleLoader.getInstance().setLocale(LocaleLoader.Locales.EN);
	}

	/** Switches on a robot stand-in for each name. */
	public static List<MipRobotStandIn> switchOn(String... names) {
		List<MipRobotStandIn> robots = new ArrayList<>();
		for (String name : names) {
			robots.add(MipRobotStandIn.switchOn(name));
		}
		return robots;
	}

	/** Starts the splash as the launcher does and lets it open the main menu. */
	public static MainMenuActivity start() {
		// setup takes the activity through create, start and resume. Robolectric records started
		// activities without launching them, so the splash's intent is read back and built by hand
		// once its delay has passed.
		Robolectric.buildActivity(MiPRobotActivity.class).setup();
		idle(1100);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
		idle(500);
		return menu;
	}

	/** Taps each listed robot row, then the bottom button, and lets the connection run. */
	public static void connect(Activity activity, int... rows) {
		ListView list = activity.findViewById(R.id.list_id_select_mip);
		for (int row : rows) {
			// getChildAt counts on-screen children, so a row index matches its child only while
			// the list is scrolled to the top.
			list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		}
		tap(activity, R.id.btn_id_bottom);
		// Runs the connection steps that were posted to the main looper.
		idle(1000);
	}

	/** Starts the app with robots of these names switched on and connects the first. */
	public static MainMenuActivity startOnDrive(String... names) {
		switchOn(names);
		MainMenuActivity menu = start();
		connect(menu, 0);
		return menu;
	}

	/** Taps the screen's mode button, that mode in the menu's list, then the menu's bottom button. */
	public static void openMode(Activity activity, ModeViewFragment.MODE mode) {
		// The mode's ordinal is used as its row, so the list must show the modes in enum order
		// from the top.
		tap(activity.findViewById(R.id.view_id_content).findViewById(R.id.btn_id_mode));
		View menu = activity.findViewById(R.id.view_id_overlay);
		AdapterView<?> list = menu.findViewById(R.id.list_id_mode);
		int position = mode.ordinal();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		tap(menu.findViewById(R.id.btn_id_bottom));
		idle(500);
	}

	/** The commands of that kind the robot received, in order. */
	public static List<RobotCommand> sent(MipRobotStandIn robot, byte cmd) {
		List<RobotCommand> found = new ArrayList<>();
		for (RobotCommand command : robot.received()) {
			if (command.getCmd() == cmd) {
				found.add(command);
			}
		}
		return found;
	}

	/** Runs the main looper for that many milliseconds of the clock. */
	public static void idle(long millis) {
		// Advances Robolectric's clock and runs what falls due on the main looper. No real time
		// passes, so real timers and other threads do not move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets real time pass for the app's timers and threads while the main looper runs. */
	public static void waitReal(long millis) {
		// Works in 25 ms steps: each sleep lets real threads run, and each idle runs what they
		// posted. For example, waitReal(60) takes three steps, 75 ms in all.
		for (long waited = 0; waited < millis; waited += 25) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle(25);
		}
	}

	/** Lets real time pass, up to 10 s, until the condition holds. */
	public static void until(BooleanSupplier condition) {
		// Up to 200 rounds of 50 ms, about 10 s. The condition is checked before each round, and
		// nothing fails when it never holds, so the caller must assert it afterward.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			waitReal(50);
		}
	}

	public static void tap(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	public static void tap(View view) {
		view.performClick();
		// Runs whatever the click posted.
		idle(100);
	}

	/** A touch event on the view, in window coordinates (the touch areas are full screen). */
	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Dispatches synchronously, so the handlers have run by the time this returns. The event
		// is recycled right after, so handlers must not keep it.
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The bitmap the SurfaceView's holder last posted (a new one per frame; null before any). */
	public static Bitmap posted(SurfaceView view) {
		// The holder belongs to the shadow, not to the view.
		return ((DrawingSurfaceView) Shadow.extract(view)).holder.posted;
	}

	/** The device's part when the SurfaceView's surface comes up (Robolectric never makes one): its callbacks are told. */
	public static void surfaceChanged(SurfaceView view) {
		BitmapHolder holder = ((DrawingSurfaceView) Shadow.extract(view)).holder;
		// Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
		// loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.callbacks)) {
			callback.surfaceCreated(holder);
			// The view's laid-out size is passed, so call this after layout.
			callback.surfaceChanged(holder, android.graphics.PixelFormat.TRANSLUCENT, view.getWidth(), view.getHeight());
		}
	}

	/** The window drawn, with what each SurfaceView last posted drawn in where it lies. */
	public static Bitmap screenshot(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// root.draw does not include what the holders posted, so those bitmaps are drawn over it
		// afterward.
		drawSurfaces(root, canvas);
		return bitmap;
	}

	private static void drawSurfaces(View view, Canvas canvas) {
		// isShown skips hidden surfaces and those under hidden parents, but the walk still
		// descends into every group.
		if (view instanceof SurfaceView && view.isShown()) {
			Bitmap posted = ((DrawingSurfaceView) Shadow.extract(view)).holder.posted;
			if (posted != null) {
				int[] at = new int[2];
				view.getLocationInWindow(at);
				// The location is relative to the window, which the decor view fills, so it
				// matches the screenshot's coordinates.
				canvas.drawBitmap(posted, at[0], at[1], null);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				drawSurfaces(group.getChildAt(i), canvas);
			}
		}
	}

	/** A SurfaceView whose holder locks a canvas on a bitmap of the view's size. */
	@Implements(SurfaceView.class)
	public static class DrawingSurfaceView extends ShadowSurfaceView {
		@RealObject
		SurfaceView view;
		/**
		 * One holder per shadow, so every getHolder call on a view returns the same holder with
		 * the same callbacks.
		 */
		final BitmapHolder holder = new BitmapHolder(this);

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class BitmapHolder implements SurfaceHolder {
		private final DrawingSurfaceView owner;
		private final List<Callback> callbacks = new ArrayList<>();
		/**
		 * volatile because the app's drawing thread writes it and the test thread reads it.
		 */
		volatile Bitmap posted;
		/**
		 * The bitmap behind the canvas locked last; it becomes posted on unlock.
		 */
		private Bitmap locked;

		BitmapHolder(DrawingSurfaceView owner) {
			this.owner = owner;
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public synchronized Canvas lockCanvas() {
			// At least 1x1, because createBitmap rejects zero sizes, which a view that is not yet
			// laid out has.
			int width = Math.max(1, owner.view.getWidth());
			int height = Math.max(1, owner.view.getHeight());
			// A new bitmap on each lock, so a frame already posted is never drawn over by the
			// next. The canvas passed to unlock is not checked.
			locked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(locked);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored; every lock gives a whole new frame.
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			posted = locked;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, owner.view.getWidth(), owner.view.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
