/*
 * Shows a robot bitmap at the left or right edge of the view, mirrored for RIGHT, and plays a
 * five-frame animation when a ball flight heads toward its side. arrive() starts the animation
 * only while it is idle. runStep then loads the next frame every FRAME_DURATION ms and goes back
 * to frame 0 and idle after the last. Each load recycles the previous bitmap.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyvetro.mip.R;

public class SelectMipRobotDrawer extends AnimationDrawer implements SelectMipBallDrawer.ArrivedListener {
	public enum MODE {
		LEFT, RIGHT
	};

	private Bitmap bitmap;
	private Matrix matrix;
	private BitmapFactory.Options bitmapOption;
	private MODE mode;
	private float scaleRatio;
	private Resources res;
	private final int[] DRAWABLE_IDS = {
			R.drawable.img_select_mip_animate_1,
			R.drawable.img_select_mip_animate_2,
			R.drawable.img_select_mip_animate_3,
			R.drawable.img_select_mip_animate_4,
			R.drawable.img_select_mip_animate_5};
	private final long FRAME_DURATION = 100;
	/**
	 * -1 while idle, otherwise the index of the frame shown.
	 */
	private int frameIndex = -1;

	public SelectMipRobotDrawer(Resources res, MODE mode, Rect viewRect, float scaleRatio) {
		super(0);
		this.res = res;
		this.mode = mode;
		this.scaleRatio = scaleRatio;
		this.bitmapOption = new BitmapFactory.Options();
		this.bitmapOption.inScaled = false;
		this.loadBitmap(0);
		this.matrix = new Matrix();

		if (mode == MODE.LEFT) {
			this.matrix.postScale(scaleRatio, scaleRatio);
			// Centred vertically using the scaled height.
			this.matrix.postTranslate(0 , viewRect.centerY() - this.getBitmapHeight()/2);
		} 
		else if (mode == MODE.RIGHT) {
			// A negative x scale mirrors the image onto negative x, so translating by the view
			// width puts its right edge on the view's right edge.
			this.matrix.postScale(-1*scaleRatio, scaleRatio);
			this.matrix.postTranslate(viewRect.width() , viewRect.centerY() - this.getBitmapHeight()/2);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		this.bitmap.recycle();
		this.bitmap = null;
	}
	
	@Override
	public boolean isEnd() {
		return false;
	}

	@Override
	public void runStep(long elapsed) {
		// frameIndex of -1 means idle; the first frame stays shown.
		if(this.frameIndex > -1) {
			this.progess += elapsed;
			// Subtracting keeps leftover time; five frames of 100 ms run before the robot goes
			// back to frame 0.
			if(this.progess > this.FRAME_DURATION) {
				this.progess -= this.FRAME_DURATION;
				if(this.frameIndex < this.DRAWABLE_IDS.length-1) {
					this.loadBitmap(++this.frameIndex);
				}
				else {
					this.frameIndex = -1;
					this.loadBitmap(0);
				}
			}
		}
	}

	@Override
	public void runProgess(float progess) {

	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(this.bitmap, this.matrix, null);
	}

	private void startAnimation() {
		this.frameIndex = 0;
	}

	public int getBitmapWidth() {
		// Scaled size, truncated to whole pixels.
		return (int) (this.bitmap.getWidth() * this.scaleRatio);
	}

	public int getBitmapHeight() {
		return (int) (this.bitmap.getHeight() * this.scaleRatio);
	}
	
	private void loadBitmap(int index) {
		if(bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
		this.bitmap = BitmapFactory.decodeResource(this.res, this.DRAWABLE_IDS[index], this.bitmapOption);
	}

	@Override
	public void arrive(boolean isLeftToRight) {
		if(this.frameIndex == -1) {
			// The LEFT robot reacts to right-to-left flights and the RIGHT robot to left-to-right
			// ones; calls made mid-animation are ignored.
			if(isLeftToRight && this.mode == MODE.RIGHT) this.startAnimation();
			else if(!isLeftToRight && this.mode == MODE.LEFT) this.startAnimation();
		}
	}
}
