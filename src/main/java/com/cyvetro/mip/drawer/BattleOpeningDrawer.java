/*
 * Loops an opening scene indefinitely. A background is scaled to cover the frame, a three-frame
 * robot animation advances after each 200 ms, and an overlay flashes at random intervals. The
 * constructor decodes the bitmaps and fixes three matrices. runStep then keeps separate timers for
 * the robot frame, the random wait before the next flash, and the length of that flash. draw
 * layers the background, the overlay and the robot in that order, and destroy recycles the
 * bitmaps.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyvetro.mip.R;

import java.util.Random;

public class BattleOpeningDrawer extends AnimationDrawer {
	private final long OVERLAY_SLEEP_MIN_DURATION = 500;
	private final long OVERLAY_SLEEP_MAX_DURATION = 4000;
	private final long OVERLAY_SHOW_MIN_DURATION = 100;
	private final long OVERLAY_SHOW_MAX_DURATION = 500;
	private long overlayShowDuration;
	/**
	 * -1 means the overlay is hidden; 0 or more counts milliseconds into the current flash.
	 */
	private long overlayShowProgess = -1;
	
	private Bitmap bgBitmap;
	private Bitmap[] robotBitmaps;
	private Bitmap bgOverlayBitmap;

	private int robotBitmapIndex = 0;
	private int robotProgess = 0;
	private final long ROBOT_FRAME_DURATION = 200;
	private final int ROBOT_OFFSET_X = 627;
	private final int ROBOT_OFFSET_Y = 294;
	

	private Matrix bgMatrix;
	private Matrix robotMatrix;
	private Matrix bgOverlayMatrix;
	
	private Random rand;

	public BattleOpeningDrawer(Resources res, Rect frame) {
		super(0);

		rand = new Random();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// inScaled false skips density scaling and inSampleSize 2 decodes at half width and
		// height, so the robot offsets are in those decoded pixels.
		options.inSampleSize = 2;
		bgBitmap = BitmapFactory.decodeResource(res,
				R.drawable.img_battle_opening_bg, options);
		bgOverlayBitmap = BitmapFactory.decodeResource(res,
				R.drawable.img_battle_opening_bg_overlay, options);

		int[] robotResIds = new int[] {
				R.drawable.img_battle_opening_mip01,
				R.drawable.img_battle_opening_mip02,
				R.drawable.img_battle_opening_mip03 };

		BitmapFactory.Options robotBitmapOptions = new BitmapFactory.Options();
		robotBitmapOptions.inScaled = false;
		robotBitmapOptions.inSampleSize = 2;
		robotBitmaps = new Bitmap[robotResIds.length];
		for (int i = 0; i < robotResIds.length; i++) {
			robotBitmaps[i] = BitmapFactory.decodeResource(res, robotResIds[i],
					robotBitmapOptions);
		}

		// scale to cover the frame and center vertically
		float ratioW = (float) frame.width() / bgBitmap.getWidth();
		float ratioH = (float) frame.height() / bgBitmap.getHeight();
		float ratio = 0;
		// With frame 2000×800 and a 1000×500 decoded background, ratioW is 2 and ratioH is 1.6, so
		// ratio is 2 and ty = (800 − 1000) / 2 = −100. There is no horizontal shift, so any extra
		// width overflows the right edge.
		if (ratioW < ratioH) {
			ratio = ratioH;
		} else {
			ratio = ratioW;
		}

		float ty = (frame.height() - (bgBitmap.getHeight()) * ratio) / 2;

		bgMatrix = new Matrix();
		bgMatrix.postScale(ratio, ratio);
		bgMatrix.postTranslate(0, ty);

		bgOverlayMatrix = new Matrix();
		bgOverlayMatrix.postScale(ratio, ratio);
		bgOverlayMatrix.postTranslate(0, ty);

		robotMatrix = new Matrix();
		robotMatrix.postScale(ratio, ratio);
		// The offsets use the same ratio, so the robot stays fixed relative to the background.
		robotMatrix
				.postTranslate(ROBOT_OFFSET_X * ratio, ROBOT_OFFSET_Y * ratio + ty);

		// The first wait is 500 plus the absolute remainder modulo 3500, so 500 to 3999 ms.
		duration = OVERLAY_SLEEP_MIN_DURATION + Math.abs(rand.nextLong() % (OVERLAY_SLEEP_MAX_DURATION - OVERLAY_SLEEP_MIN_DURATION));
	}

	@Override
	public void destroy() {
		super.destroy();

		bgBitmap.recycle();
		bgBitmap = null;

		bgOverlayBitmap.recycle();
		bgOverlayBitmap = null;

		for (Bitmap item : robotBitmaps) {
			item.recycle();
		}
		robotBitmaps = null;
	}

	@Override
	public void runStep(long passTime) {
		robotProgess += passTime;
		// Advances at most one frame per call, keeping the leftover time.
		if (robotProgess > ROBOT_FRAME_DURATION) {
			robotProgess = (int) (robotProgess - ROBOT_FRAME_DURATION);
			robotBitmapIndex = (robotBitmapIndex + 1) % robotBitmaps.length;
		}

		progess += passTime;
		// The wait timer keeps running during a flash, so the gap between flash starts equals the
		// wait; each flash lasts 100 to 499 ms.
		if (progess > duration) {
			progess = progess - duration;
			duration = OVERLAY_SLEEP_MIN_DURATION + Math.abs(rand.nextLong() % (OVERLAY_SLEEP_MAX_DURATION - OVERLAY_SLEEP_MIN_DURATION));
			overlayShowProgess = 0;
			overlayShowDuration =OVERLAY_SHOW_MIN_DURATION + Math.abs(rand.nextLong() % (OVERLAY_SHOW_MAX_DURATION - OVERLAY_SHOW_MIN_DURATION));
		}
		
		// The step that starts a flash already adds its own passTime.
		if(overlayShowProgess >= 0) {
			overlayShowProgess += passTime;
			if(overlayShowProgess > overlayShowDuration) {
				overlayShowProgess = -1;
			}
		}
		
	}

	@Override
	public void runProgess(float progess) {
	}

	@Override
	public void draw(Canvas canvas) {
		// The null checks let draw run after destroy and paint nothing.
		if (bgBitmap != null) {
			canvas.drawBitmap(bgBitmap, bgMatrix, null);
		}
		
		if(overlayShowProgess != -1 && bgOverlayBitmap != null) {
			canvas.drawBitmap(bgOverlayBitmap, bgOverlayMatrix, null);
		}

		if (robotBitmaps != null) {
			canvas.drawBitmap(robotBitmaps[robotBitmapIndex], robotMatrix, null);
		}

	}

	@Override
	public boolean isEnd() {
		return false;
	}
}
