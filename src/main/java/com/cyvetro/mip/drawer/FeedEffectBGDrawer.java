/*
 * Draws a background image centred on a target rectangle and slowly rotates it, optionally tinted
 * through a colour filter. The image is scaled so its width equals the rectangle's diagonal, so it
 * can cover the rectangle while it rotates.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

public class FeedEffectBGDrawer extends AnimationDrawer {

	/**
	 * One cycle lasts 20,000 ms. Over a cycle p goes from 0 to 1 and the angle is 360*p/2, which
	 * is a half turn, after which the angle starts again from 0.
	 */
	private static final long SPEED = 20 *1000;
	private Bitmap bgBitmap;
	private Rect targetRect;
	private Matrix bgMatrix;
	private Paint bgPaint;
	private float bgScale;
	
	public FeedEffectBGDrawer(long duration, Bitmap bgBitmap, Rect targetRect) {
		super(duration);
		this.bgBitmap = bgBitmap;
		this.targetRect = targetRect;
		bgPaint = new Paint();
		// For a 300x400 rectangle the diagonal is 500, so a 250 px wide bitmap gets a scale of 2.
		bgScale = (float)Math.sqrt((targetRect.width() * targetRect.width() + targetRect.height() * targetRect.height())) / bgBitmap.getWidth();
		// Builds the first matrix so draw can run before the first step.
		runProgess(0f);
	}
	
	@Override
	public void runStep(long step) {
		progess += step;
		runProgess((progess % SPEED) / (float)SPEED);
	}

	@Override
	public void runProgess(float p) {
		bgMatrix = new Matrix();
		
		bgMatrix.postScale(bgScale, bgScale);
		// Rotates about the centre of the scaled bitmap; the translate that follows places that
		// centre on the rectangle's centre.
		bgMatrix.postRotate(360 * p/2, (bgBitmap.getWidth()/2) * bgScale, (bgBitmap.getHeight()/2) * bgScale);
		bgMatrix.postTranslate(targetRect.centerX() - bgBitmap.getWidth()/2 *bgScale, targetRect.centerY() - bgBitmap.getHeight()/2 *bgScale);
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bgBitmap, bgMatrix, bgPaint);
	}
	
	public void setColor(int color) {
		// LIGHTEN keeps, for each channel, the lighter of the pixel and the given colour.
		bgPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.LIGHTEN));
	}

}
