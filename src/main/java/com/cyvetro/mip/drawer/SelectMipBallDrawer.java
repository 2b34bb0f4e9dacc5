/*
 * Flies a ball bitmap back and forth between two points without end. Each DURATION ms, runStep
 * flips the direction, copies the endpoints into the working fields in that order, and picks a new
 * random arc height. runProgess places the ball linearly in x and through EaseUtil.sin in y. From
 * TRAGGER_TIME into each flight, every registered ArrivedListener is told the current direction on
 * each step; SelectMipRobotDrawer implements that listener.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.EaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SelectMipBallDrawer extends AnimationDrawer {
	public interface ArrivedListener {
		public void arrive(boolean isLeftToRight);
	}

	/**
	 * From this point to the end of each flight, listeners are called on every step, not once.
	 */
	private final long TRAGGER_TIME = 700;
	private final long DURATION = 1000;
	/**
	 * Arc height as a fraction of view height, drawn at random from 0.3 up to 0.6.
	 */
	private final float[] HEIGHT_RANGE = {0.3f, 0.6f};
	private Bitmap bitmap;
	private Matrix matrix;
	private float scaleRatio;
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	/**
	 * Working endpoints of the current flight; startX to endY hold the endpoints from the
	 * constructor or setPos.
	 */
	private float _startX;
	private float _startY;
	private float _endX;
	private float _endY;
	private float ballHeight = 0;
	private Rect viewRect;
	private Random rand = new Random();
	private boolean isLeftToRight = true;	
	private List<ArrivedListener> arrivedListeners = new ArrayList<ArrivedListener>();

	public SelectMipBallDrawer(Resources res, Rect viewRect, float startX,
			float startY, float endX, float endY, float scaleRatio) {
		super(0);
		this.viewRect = viewRect;
		BitmapFactory.Options bitmapFactoryOption = new BitmapFactory.Options();
		bitmapFactoryOption.inScaled = false;
		bitmap = BitmapFactory.decodeResource(res, R.drawable.img_select_mip_ball, bitmapFactoryOption);
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this._startX = startX;
		this._startY = startY;
		this._endX = endX;
		this._endY = endY;
		
		this.scaleRatio = scaleRatio;
		matrix = new Matrix();
		matrix.postTranslate(startX - bitmap.getWidth()*scaleRatio/2.0f, startY - bitmap.getHeight() *scaleRatio/2.0f);
		this.ballHeight = this.getBallHeight();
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
		this.progess += elapsed;		
		if(this.progess > TRAGGER_TIME) {
			for(ArrivedListener listener : this.arrivedListeners) listener.arrive(this.isLeftToRight);
		}
		if(this.progess > this.DURATION) {
			// Subtracting keeps the remainder, so 1030 ms becomes 30 into the next flight.
			this.progess -= this.DURATION;
			this.isLeftToRight = !this.isLeftToRight;
			if(this.isLeftToRight) {
				this._startX = this.startX;
				this._startY = this.startY;
				this._endX = this.endX;
				this._endY = this.endY;
			}
			else {
				this._startX = this.endX;
				this._startY = this.endY;
				this._endX = this.startX;
				this._endY = this.startY;
			}
			this.matrix.reset();
			this.matrix.postTranslate(startX - bitmap.getWidth()*scaleRatio/2.0f, startY - bitmap.getHeight() *scaleRatio/2.0f);
			this.ballHeight = this.getBallHeight();
		}
		this.runProgess(this.progess / (float)this.DURATION);
	}
	
	@Override
	public void runProgess(float progess) {
		this.matrix.reset();
		float x = EaseUtil.linear(progess, this._startX, this._endX);
		// Half the progress goes to EaseUtil.sin, with the arc's target set ballHeight above
		// _endY.
		float y = EaseUtil.sin(progess/2f, this._startY, this._endY - this.ballHeight);
		this.matrix.postTranslate(x - this.bitmap.getWidth()*scaleRatio/2.0f, y - this.bitmap.getHeight() *scaleRatio/2.0f);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(this.bitmap, this.matrix, null);
	}
	
	private float getBallHeight() {
		// Scales a random fraction to the view; nextFloat 0.5 gives 0.45, or 360 for a view 800
		// high.
		return ((HEIGHT_RANGE[1] - HEIGHT_RANGE[0]) * this.rand.nextFloat() + HEIGHT_RANGE[0]) * this.viewRect.height();
	}
	
	/**
	 * The new endpoints and view only apply when the next flight starts, since only then are they
	 * copied into the working fields and a new height picked.
	 */
	public void setPos(Rect viewRect, float startX, float startY, float endX, float endY) {
		this.viewRect = viewRect;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}
	
	public void addArrivedListener(ArrivedListener listener) {
		this.arrivedListeners.add(listener);
	}
}
