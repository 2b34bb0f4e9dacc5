/*
 * Animates a robot bitmap along a Path, drawing the stroked path and placing the bitmap at the
 * current distance, turned to the path's tangent. start() sets the duration from the path length
 * relative to the view's right edge and unpauses. runStep then advances either a 180-degree turn,
 * begun by setForward when the direction changes, or progress along the path, and it fades the
 * stroke once the path is done. runProgess turns progress into a distance or a turn angle and
 * reports the deltas to the OnMoveListener, batching path movement. stop() resets this shared
 * state, and isEnd turns true after the move, fade and wait periods.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;

public class RobotOnPathDrawer extends AnimationDrawer {
	/**
	 * Turn steps report a rotation delta with zero distance; path steps report batched,
	 * sign-adjusted rotation and distance.
	 */
	public interface OnMoveListener {
		public void onMove(float deltaRotation, float deltaDistance);
	}
	
	protected Bitmap idleBitmp, forwardBitmap, backwardBitmap;
	/**
	 * Paths no longer than this are neither drawn nor started, and the bitmap is kept at least
	 * this far from either end of the path.
	 */
	private final float MIN_PATH_LENGTH = 10;
	/**
	 * Milliseconds to cover a path as long as viewRect.right; a 540-long path in a view whose
	 * right edge is 1080 takes 7500 ms.
	 */
	private final long MOVE_TIME_FOR_SCREEN_WIDTH = 15000;
	private final long ROTATE_DURATION = 2000;
	/**
	 * Sentinel for rotateProgess meaning no turn is running.
	 */
	private final long WITHOUT_ROTATION = -1;
	private final long FADE_OUT_DURATION = 1000;
	private final long WAIT_END_DURATION = 500;

	protected PathMeasure pathMeasure;
	protected float currentPathDistance = 0;
	protected Path path;
	protected Paint pathPaint;
	protected boolean isPause = true;
	private boolean isForward = true;
	private long rotateProgess = WITHOUT_ROTATION;
	private float currentRotateDegree = 0, originalRotateDegree = 0;
	private OnMoveListener onMoveListener;
	/**
	 * Counts runProgess calls since the last batched report.
	 */
	private int processRunCounter = 0;
	private float accumulatedSpeed = 0, accumulatedRotation = 0;

	public RobotOnPathDrawer(Bitmap idleBitmp, Bitmap forwardBitmap, Bitmap backwardBitmap, Path path, PathMeasure pathMeasure, float strokeWidth, int color) {
		super(0);
		this.idleBitmp = idleBitmp;
		this.forwardBitmap = forwardBitmap;
		this.backwardBitmap = backwardBitmap;
		this.path = path;
		this.pathMeasure = pathMeasure;
		this.pathPaint = new Paint();
		this.pathPaint.setAntiAlias(true);
		this.pathPaint.setStrokeWidth(strokeWidth);
		this.pathPaint.setColor(color);
		this.pathPaint.setStyle(Paint.Style.STROKE);
		this.pathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	public boolean isEnd() {
		// With a duration of 7500, the drawer ends once progess passes 9000.
		return !isPause && this.progess > this.duration + FADE_OUT_DURATION + WAIT_END_DURATION;
	}

	@Override
	public void runStep(long elapsed) {
		if(!isPause) {
			// While a turn runs, path progress is frozen; the turn ends on the first step after
			// its progress passes ROTATE_DURATION, so the last turn call is clamped to 1.
			if(this.rotateProgess != WITHOUT_ROTATION) {
				if(this.rotateProgess > ROTATE_DURATION) this.rotateProgess = WITHOUT_ROTATION;
				else {				
					this.rotateProgess += elapsed;
					this.runProgess(Math.min(1f, this.rotateProgess/(float)ROTATE_DURATION));
				}
			}
			else {
				this.progess += elapsed;  
				this.runProgess(Math.min(1f, this.progess/(float)this.duration));
				if(this.progess > this.duration) {				
					// Alpha falls from 255 toward 0 over FADE_OUT_DURATION after the path ends;
					// 500 ms past the end gives 255 - 127 = 128.
					int alpha = 255 - (int)Math.min(255f, (this.progess-this.duration)*255/(float)FADE_OUT_DURATION);
					this.pathPaint.setAlpha(alpha);
				}
			}
		}
	}

	@Override
	public void runProgess(float progess) {
		if(this.rotateProgess != WITHOUT_ROTATION) {
			// The turn goes from originalRotateDegree by up to 180 degrees; from 0 at progress 0.5
			// it is 90, and the listener gets the difference from the previous angle.
			float rotateDegree = this.originalRotateDegree + 180f * progess;
			if(rotateDegree != this.currentRotateDegree) {
				if(this.onMoveListener != null) {
					this.onMoveListener.onMove(rotateDegree-this.currentRotateDegree, 0);
				}
				this.currentRotateDegree = rotateDegree;
			}
		}
		else {
			float pathDistance = this.pathMeasure.getLength() * progess;	
			if(pathDistance != 	this.currentPathDistance) {
				if(this.onMoveListener != null) {
					float pos[] = new float[2];
					float oldTan[] = new float[2];
					float newTan[] = new float[2];
					this.pathMeasure.getPosTan(this.currentPathDistance, pos, oldTan);
					this.pathMeasure.getPosTan(pathDistance, pos, newTan);
					float newAngel = (float)Math.toDegrees((float)Math.atan2(newTan[1], newTan[0]));
					float oldAngel = (float)Math.toDegrees((float)Math.atan2(oldTan[1], oldTan[0]));
					float deltaDegree = 0;
					// A rotation delta counts only when both tangent angles have the same sign, so
					// crossing 0 or ±180 adds nothing rather than a jump of nearly 360.
					if((newAngel > 0 && oldAngel > 0) || (newAngel < 0 && oldAngel < 0)) {
						deltaDegree = newAngel-oldAngel;					
					}		
					this.accumulatedRotation += deltaDegree;
					this.accumulatedSpeed += pathDistance - this.currentPathDistance;
					// The counter runs from 0 to 15, so one report goes out per 16 calls, and
					// progress 1 flushes the remainder at the end of the path.
					if(this.processRunCounter >= 15 || progess == 1) {
						sendBatchedMove();
					}
					else {
						this.processRunCounter++;
					}
				}				
				// Updated even without a listener, since draw places the bitmap by this distance.
				this.currentPathDistance = pathDistance;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (this.pathMeasure.getLength() > MIN_PATH_LENGTH) {
			canvas.drawPath(path, this.pathPaint);
			float xCord = 0, yCord = 0;
			float[] pos = new float[2];
			float[] tan = new float[2];
			Bitmap drawBitmap;
			// Until the robot passes MIN_PATH_LENGTH, the idle bitmap sits at that distance.
			if (currentPathDistance < MIN_PATH_LENGTH) {
				pathMeasure.getPosTan(MIN_PATH_LENGTH, pos, tan);
				xCord = pos[0];
				yCord = pos[1];
				drawBitmap = idleBitmp;
			} 
			else {
				float maxDistance = pathMeasure.getLength() - MIN_PATH_LENGTH;
				pathMeasure.getPosTan(Math.min(maxDistance, currentPathDistance), pos, tan);
				xCord = pos[0];
				yCord = pos[1];
				if(this.rotateProgess != WITHOUT_ROTATION) {
					drawBitmap = idleBitmp;
				}
				else {
					drawBitmap = this.isForward ? this.forwardBitmap:this.backwardBitmap;
				}
			}

			Matrix mat = new Matrix();
			// Rotates about the bitmap centre by tangent angle + 90 + turn angle, then moves the
			// centre onto the path point; a tangent pointing along +x gives 90 plus the turn.
			mat.postRotate((float)Math.toDegrees(Math.atan2(tan[1], tan[0])) + 90 + this.currentRotateDegree, 
					drawBitmap.getWidth() / 2, drawBitmap.getHeight() / 2);
			mat.postTranslate(xCord - drawBitmap.getWidth() / 2, yCord
					- drawBitmap.getHeight() / 2);
			canvas.drawBitmap(drawBitmap, mat, null);
		}
	}
	
	public boolean start(Rect viewRect) {
		if (this.pathMeasure.getLength() > MIN_PATH_LENGTH) {
			// stop() first, so every start begins at distance 0 with full stroke alpha.
			stop();
			this.isPause = false;
			
			this.duration = (long)(this.pathMeasure.getLength() / viewRect.right * MOVE_TIME_FOR_SCREEN_WIDTH);
			return true;
		}
		return false;
	}
	
	public void stop() {
		this.isPause = true;
		this.progess = 0;
		this.currentPathDistance = 0;
		this.processRunCounter = 0;
		this.accumulatedSpeed = 0;
		this.accumulatedRotation = 0;
		this.rotateProgess = WITHOUT_ROTATION;
		// A robot that ends facing backward keeps its 180-degree turn.
		this.currentRotateDegree = this.isForward ? 0:180;
		this.pathPaint.setAlpha(255);
	}
	
	/**
	 * Reports the batched movement with the current direction's sign and starts a new batch.
	 */
	private void sendBatchedMove() {
		this.processRunCounter = 0;
		this.onMoveListener.onMove(-1f*this.accumulatedRotation, this.accumulatedSpeed*(isForward?1:-1));
		this.accumulatedRotation = 0;
		this.accumulatedSpeed = 0;
	}

	public void setForward(boolean isForward) {
		if(this.isForward != isForward) {
			// Movement still batched is reported with the old direction's sign before the turn.
			if(this.onMoveListener != null && this.processRunCounter > 0) sendBatchedMove();
			// Starts a turn taken from the old direction's angle, so it sweeps 0 to 180 or 180 to
			// 360.
			this.rotateProgess = 0;
			this.originalRotateDegree = this.isForward ? 0:180;
			this.isForward = isForward;
		}
	}		
	
	public boolean isForward() {
		return this.isForward;
	}
	
	public boolean isPathPlaying() {
		return !this.isPause;
	}
	
	public boolean isRotating() {
		return this.rotateProgess != WITHOUT_ROTATION;
	}

	public void setOnMoveListener(OnMoveListener onMoveListener) {
		this.onMoveListener = onMoveListener;
	}
}
