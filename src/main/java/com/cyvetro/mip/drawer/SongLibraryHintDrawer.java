/*
 * Bobs a hint bitmap up and down in a LOOP_PERIOD-millisecond cycle, anchored by its bottom centre
 * at the point set with setStartPosition. runStep wraps progress and runProgess translates the
 * bitmap by an EaseUtil.sin offset of up to a tenth of its height. The matrix only translates, so
 * Settings.scaleRatio affects only the anchor offsets.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.cyvetro.mip.Settings;
import com.cyvetro.mip.utils.EaseUtil;

public class SongLibraryHintDrawer extends AnimationDrawer {
	protected static final long LOOP_PERIOD = 1000;
	/**
	 * Fraction of bitmap height given as the upward offset's end value; a 200-pixel-high bitmap
	 * gives -20.
	 */
	private final float MOVEMENT_RATIO = 0.1f;
	protected BitmapFactory.Options bitmapFactoryOption;
	protected Bitmap bitmap;
	protected Matrix matrix;
	protected float startX, startY;
	
	public SongLibraryHintDrawer(Resources res, int drawableId) {
		super(LOOP_PERIOD);
		
		this.bitmapFactoryOption = new BitmapFactory.Options();
		this.bitmapFactoryOption.inScaled = false;
		this.bitmap = BitmapFactory.decodeResource(res, drawableId, this.bitmapFactoryOption);
		
		this.matrix = new Matrix();
	}

	@Override
	public boolean isEnd() {
		return false;
	}

	@Override
	public void destroy() {
		super.destroy();
		this.bitmap.recycle();
		this.bitmap = null;
	}

	@Override
	public void runStep(long elapsed) {	
		this.progess += elapsed;		
		if(this.progess > this.duration) {
			this.progess -= this.duration;
		}
		this.runProgess((this.progess-this.startTime) / (float)this.duration);
	}
	
	@Override
	public void runProgess(float progess) {
		float y = EaseUtil.sin(progess, 0, -1*this.bitmap.getHeight()*this.MOVEMENT_RATIO);
		this.matrix.reset();
		// Puts the bitmap's scaled bottom centre at the start point, shifted by the bob offset.
		this.matrix.postTranslate(this.startX - this.bitmap.getWidth()*Settings.scaleRatio/2.0f, this.startY - this.bitmap.getHeight() *Settings.scaleRatio + y);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(this.bitmap, this.matrix, null);
	}
	
	/**
	 * Takes effect on the next runProgess.
	 */
	public void setStartPosition(float x, float y) {
		this.startX = x;
		this.startY = y;
	}
}
