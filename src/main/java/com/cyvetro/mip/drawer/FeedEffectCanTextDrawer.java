/*
 * Draws the label that goes with a fed can: an inflated layout with the can's hint text, tinted
 * with the type's label colour, between two copies of its icon. It uses the same phase machine as
 * the can animation: the label pops up to full size, holds, then grows while fading out. runStep
 * sets the phase and fraction, runProgess turns them into a scale and alpha, and draw lays out and
 * paints the layout each frame.
 */
package com.cyvetro.mip.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.fragments.CansViewFragment;
import com.cyvetro.mip.utils.EaseUtil;

public class FeedEffectCanTextDrawer extends AnimationDrawer {
	private static final long FADE_IN_DURATION = 500;
	private static final long FADE_OUT_DURATION = 200;
	private static final long IDLE_DURATION = FADE_IN_DURATION * 7;
	/**
	 * 500 + 3500 + 200 = 4200 ms.
	 */
	private static final long TOTAL_DURATION = (FADE_IN_DURATION + IDLE_DURATION + FADE_OUT_DURATION);
	private static final float TEXT_IDLE_SCALE = 1f;
	/**
	 * The layout's top sits 1.5 measured heights above the bottom of viewRect.
	 */
	private static final float TEXT_OFFSET_Y = 1.5f;
	
	private enum STATE {
		FADE_IN(FADE_IN_DURATION),
		IDLE(IDLE_DURATION),
		FADE_OUT(FADE_OUT_DURATION),
		END(0);
		
		private STATE(long time) {
			duration  = time;
		}
		
		public final long duration;
		/**
		 * Works the same way as in the can drawer: cumulative durations, and END once time reaches
		 * 4200.
		 */
		public static STATE getStateByTime(long time) { 
			STATE[] states = STATE.values();
			long t = 0;
			for (STATE state : states) {
				t += state.duration;
				if (t > time) {
					return state;
				}
			}
			return END;
		}
		
		public static float getTimePercentageOnState(long time, STATE s) {
			STATE[] states = STATE.values();
			for (STATE state : states) {
				if (state == s) {
					break;
				}
				time -= state.duration;
			}
			return time / (float)s.duration;
		}

	}
	
	private STATE state = STATE.FADE_IN;
	private Paint paint;
	private Rect viewRect;
	private float scale;
	private LinearLayout feedTextLayout;
	private MagicTextView feedTextView;

	public FeedEffectCanTextDrawer(CansViewFragment.TYPE type, long startTime, Resources res , Rect viewRect, Context context) {
		super(TOTAL_DURATION, startTime);
		this.viewRect = viewRect;
		paint = new Paint();
		
		feedTextLayout = (LinearLayout) View.inflate(context, R.layout.cans_feed_text, null);
    	feedTextView = (MagicTextView) feedTextLayout.findViewById(R.id.cans_feed_text_view);
    	feedTextView.setGradientBottomColor(type.labelColor);
    	feedTextView.setText(type.hintStringId);
    	
    	ImageView iconLeft = (ImageView) feedTextLayout.findViewById(R.id.cans_feed_text_icon_left);
    	iconLeft.setImageResource(type.labelIconId);
    	ImageView iconRight = (ImageView) feedTextLayout.findViewById(R.id.cans_feed_text_icon_right);
    	iconRight.setImageResource(type.labelIconId);
	}
	
	@Override
	public void destroy() {
		feedTextLayout = null;
	}
	
	@Override
	public void runStep(long step) {
		progess += step;
		if (progess > startTime) {
			STATE s = STATE.getStateByTime(progess - startTime);
			state = s;
			runProgess(STATE.getTimePercentageOnState(progess - startTime ,s));
		}
	}
	
	/**
	 * Fade in pops the text up to its idle scale, fade out grows it while it fades away.
	 */
	@Override
	public void runProgess(float p) {
		int alpha = 255;
		// Scale 1 and full alpha are used during IDLE.
		scale = TEXT_IDLE_SCALE;
		if (state == STATE.FADE_IN) {
			scale =  EaseUtil.easeOutBack(p, 0, TEXT_IDLE_SCALE);
		} else if (state == STATE.FADE_OUT) {
			// During fade out the scale grows from 1 to 2 while the alpha falls from 255 to 0.
			scale += p;
			alpha = (int)EaseUtil.linear(p, 255, 0);

		}
		paint.setAlpha(alpha);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (progess > startTime) {
			switch (state) {
				case FADE_IN:
				case IDLE:
				case FADE_OUT:
					// The layer applies the alpha to the whole layout, icons included; restore
					// then also undoes the translate and scale.
					canvas.saveLayerAlpha(null, paint.getAlpha());
					// The measured sizes used for placement come from the measure call of the
					// previous draw.
					canvas.translate(viewRect.centerX() - feedTextLayout.getMeasuredWidth()/2, viewRect.bottom - feedTextLayout.getMeasuredHeight() * TEXT_OFFSET_Y);
					// The scale is centred on the layout's middle and multiplied by
					// Settings.scaleRatio.
					canvas.scale(scale * Settings.scaleRatio,scale * Settings.scaleRatio , feedTextLayout.getMeasuredWidth()/2, feedTextLayout.getMeasuredHeight()/2);
					feedTextLayout.measure(canvas.getWidth(), canvas.getHeight());
					feedTextLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
					feedTextLayout.draw(canvas);
					canvas.restore();
			}
		}
	}
	
}
