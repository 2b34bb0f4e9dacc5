/*
 * Renders a held stick from JoystickData onto a canvas. drawJoystick returns early for a free
 * stick, then limits the knob's offset to the radius from getMaxJoystickValue. drawCentered scales
 * each bitmap by drawRatio into the reused drawRect. Set the ratio before drawing and before
 * reading the max value, because both depend on it.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.cyvetro.mip.data.JoystickData;

/**
 * Draws one joystick while it is held: the outer ring centred on the start point and the knob
 * centred on the drag point, held within the ring. A free stick draws nothing. The bitmaps stay
 * owned by the caller.
 */
public class JoystickDrawer {
	private Bitmap outerRingBitmap;
	private Bitmap knobBitmap;
	/**
	 * Scales both bitmaps and, through getMaxJoystickValue, the knob's travel limit.
	 */
	private float drawRatio = 1.0f;
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmaps when drawRatio scales them.
	 */
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/**
	 * Reused on every draw, so no rectangle is allocated per frame; drawCentered overwrites it
	 * before each use.
	 */
	private RectF drawRect = new RectF();

	public JoystickDrawer(Bitmap outerRing, Bitmap knob) {
		outerRingBitmap = outerRing;
		knobBitmap = knob;
	}

	public void setDrawRatio(float drawRatio) {
		this.drawRatio = drawRatio;
	}

	/**
	 * The knob's travel from the ring's centre: the drawn ring's radius. A 500 px ring at ratio 0.5
	 * gives 125.
	 */
	public float getMaxJoystickValue() {
		return outerRingBitmap.getWidth() / 2.0f * drawRatio;
	}

	public void drawJoystick(Canvas canvas, JoystickData data) {
		if (data.pointerId == -1)
			return;

		float dx = data.dragPoint.x - data.startPoint.x;
		float dy = data.dragPoint.y - data.startPoint.y;
		float distance = (float) Math.hypot(dx, dy);
		float max = getMaxJoystickValue();
		// A drag past the ring's edge keeps the knob on the edge, in the drag's direction.
		if (distance > max) {
			// Scaling both parts by max / distance keeps the drag's direction. For example, max
			// 125 and a drag of (300, 400) give a distance of 500 and an offset of (75, 100).
			// distance is above max here, so it is never zero.
			dx = dx * max / distance;
			dy = dy * max / distance;
		}
		// The ring is drawn first, so the knob is painted on top of it.
		drawCentered(canvas, outerRingBitmap, data.startPoint.x, data.startPoint.y);
		drawCentered(canvas, knobBitmap, data.startPoint.x + dx, data.startPoint.y + dy);
	}

	private void drawCentered(Canvas canvas, Bitmap bitmap, float x, float y) {
		float halfWidth = bitmap.getWidth() * drawRatio / 2.0f;
		float halfHeight = bitmap.getHeight() * drawRatio / 2.0f;
		drawRect.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
		canvas.drawBitmap(bitmap, null, drawRect, paint);
	}
}
