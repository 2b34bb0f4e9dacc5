/*
 * Animates a stack of angels that fly in from the left or right edge, play a horn, and fly back
 * out. runStep drives a state machine: FADE_IN moves in over 300 ms, then HORN holds at the
 * destination and plays a fanfare, then FADE_OUT moves back, then IDLE holds off-screen.
 * Separately, every FRAME_DURATION ms it cycles through the current state's drawables. setState
 * starts the cycle, and draw repeats the bitmap numOfAngel times, stacked upward.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

public class StackAngelDrawer extends BitmapAnimationDrawer {
	/**
	 * Each state's length in milliseconds and the drawables it cycles through.
	 */
	public enum STATE {
		IDLE (0, new int[]{R.drawable.img_stack_angel_fly_1}),
		FADE_IN (300, new int[]{R.drawable.img_stack_angel_fly_1, R.drawable.img_stack_angel_fly_2}),
		HORN (1000, new int[]{R.drawable.img_stack_angel_horn_1,
				R.drawable.img_stack_angel_horn_2,
				R.drawable.img_stack_angel_horn_3,
				R.drawable.img_stack_angel_horn_4}),
		FADE_OUT (300, new int[]{R.drawable.img_stack_angel_fly_1, R.drawable.img_stack_angel_fly_2});
		
		public final long duration;
		public final int[] drawableIds; 
		private STATE(long duration, int[] drawableIds) {
			this.duration = duration;
			this.drawableIds = drawableIds;
		}
	};
	
	public enum TYPE {
		LEFT, RIGHT
	};
	
	private final long FRAME_DURATION = 100;
	private int frameIndex = 0;
	private long stateProgess = 0;
	private final float DEST_POS_X = 0.3f;
	private final float POS_Y = 0.5f;
	
	private STATE state = STATE.IDLE;
	private TYPE type;
	private Rect viewRect;
	private final float EXTRA_ANGEL_OFFSET_Y = 0.1f;
	
	private int numOfAngel = 1;
	
	public StackAngelDrawer(Resources res, TYPE type, Rect rect) {
		super(res, STATE.IDLE.drawableIds[0]);
		this.type = type;
		this.viewRect = rect;
		
		this.runProgess(0);
	}
	
	@Override
	public void runStep(long elapsed) {
		this.progess += elapsed;
		if(this.progess > this.FRAME_DURATION) {
			this.progess -= this.FRAME_DURATION;
			// Single-frame states keep the current bitmap; frameIndex carries across states, and
			// the modulo keeps it in range, so index 3 from HORN becomes 0 in a two-frame state.
			if(this.state.drawableIds.length > 1) {
				if(this.bitmap != null) {
					this.bitmap.recycle();
					this.bitmap = null;
				}
				this.frameIndex = (this.frameIndex+1) % this.state.drawableIds.length;
				this.bitmap = BitmapFactory.decodeResource(this.res, this.state.drawableIds[this.frameIndex], bitmapFactoryOption);
			}			
		}
		if(this.state == STATE.IDLE) this.runProgess(0);
		else {
			this.stateProgess += elapsed;
			// Fraction of the current state elapsed.
			float progess = (float)this.stateProgess/this.state.duration;
			if(this.state == STATE.FADE_IN) {		
				if(this.stateProgess > this.state.duration) {
					this.stateProgess = 0;
					this.state = STATE.HORN;
					
					// The fanfare is chosen when the horn starts: fanfare2 for exactly three
					// angels, fanfare1 otherwise.
					if(this.numOfAngel == 3) {
						SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_fanfare2);
					}
					else {
						SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_fanfare1);
					}
				}
				else this.runProgess(progess);
			}
			else if(this.state == STATE.HORN) {
				if(this.stateProgess > this.state.duration) {
					this.stateProgess = 0;
					this.state = STATE.FADE_OUT;
				}
				else this.runProgess(1f);
			}
			else if(this.state == STATE.FADE_OUT) {
				if(this.stateProgess > this.state.duration) {
					this.stateProgess = 0;
					this.state = STATE.IDLE;
				}
				else this.runProgess(1f-progess);
			}
		}
	}

	@Override
	public void runProgess(float progess) {
		// x runs from half a bitmap off the edge to 30% of the view width in; with width 1000 and
		// bitmap 200, LEFT goes from -100 at progress 0 to 200 at 1.
		if(this.type == TYPE.LEFT) this.setPosition(-this.bitmap.getWidth()/2 + progess * this.viewRect.width() * DEST_POS_X, this.viewRect.height() * POS_Y);
		else this.setPosition(this.viewRect.width() + this.bitmap.getWidth()/2 - progess * this.viewRect.width() * DEST_POS_X, this.viewRect.height() * POS_Y);
	}
	
	@Override
	public void setPosition(float x, float y) {
		this.matrix.reset();
		if(this.type == TYPE.LEFT) this.matrix.postTranslate(x - this.bitmap.getWidth()/2, y - this.bitmap.getHeight()/2);
		else {
			// Mirroring maps the image onto negative x, and translating by x plus half its width
			// centres it on x.
			this.matrix.postScale(-1f, 1f);
			this.matrix.postTranslate(x + this.bitmap.getWidth()/2, y - this.bitmap.getHeight()/2);
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		for(int i = 0; i < this.numOfAngel; i++) {
			Matrix matrix = new Matrix(this.matrix);
			// Each angel gets its own copy of the matrix, raised by a tenth of the view height per
			// remaining angel; with three angels the offsets are 0.2, 0.1 and 0 of the height.
			matrix.postTranslate(0, -this.viewRect.height() * this.EXTRA_ANGEL_OFFSET_Y * (this.numOfAngel-i-1));
			canvas.drawBitmap(this.bitmap, matrix, null);
		}
	}
	
	public STATE getState() {
		return this.state;
	}
	
	public void setState(STATE state) {
		// Setting the current state again leaves its timer running.
		if(this.state != state) {
			this.state = state;	
			this.stateProgess = 0;
		}
	}
	
	public void SetNumOfAngle(int num) {
		this.numOfAngel = num;
	}
	
	public void restart() {
		this.numOfAngel = 0;
		this.state = STATE.IDLE;
		this.progess = 0;
	}
}
