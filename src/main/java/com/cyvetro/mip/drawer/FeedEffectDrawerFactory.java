/*
 * Builds the feed sequence: for each fed type, a can drawer and a label drawer that share a start
 * time, with each pair starting 500 ms after the previous one ends. A background drawer whose
 * duration spans the whole sequence is then added at position 0. setCansList must be called before
 * playFeedSequence, since each type's effect list is read from the cansList entry at
 * type.effectIndex under "Effect".
 */
package com.cyvetro.mip.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.cyvetro.mip.R;
import com.cyvetro.mip.fragments.CansViewFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedEffectDrawerFactory extends AnimationDrawerFactory {
	protected Resources res;
	protected Rect viewRect;
	private Bitmap feedEffectBGBitmap;
	private ArrayList<HashMap<String, Object>> cansList;
	private static final int MAX_CAN_COUNT = 5;
	private final long  TIME_GAP_BETWEEN_EACH_CAN = 500;
	
	public FeedEffectDrawerFactory(long delay, Resources res, Rect viewRect) {
		super(delay, 11);
		this.res = res;
		this.viewRect = viewRect;
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // The background is decoded at half width and half height as 16-bit RGB_565 with no alpha;
        // the background drawer scales it up to the view.
        options.inSampleSize = 2;
        options.inPreferQualityOverSpeed = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
		feedEffectBGBitmap = BitmapFactory.decodeResource(res, R.drawable.img_feed_effect_bg_0, options);
	}

	public void playFeedSequence(CansViewFragment.TYPE[] feedTypes, CansViewFragment fragment, Context context) {
		// The first can starts after one 500 ms gap.
		long startTime = TIME_GAP_BETWEEN_EACH_CAN;
		for (CansViewFragment.TYPE type : feedTypes) {
			Log.d("Cans", FeedEffectDrawerFactory.class.getSimpleName() + " startTime: " + startTime);
			ArrayList<HashMap<String, String>> effectList = (ArrayList<HashMap<String,String>>) cansList.get(type.effectIndex).get("Effect");
			FeedEffectCanTextDrawer textDrawer = new FeedEffectCanTextDrawer(type, startTime, res, viewRect, context);
			FeedEffectCanDrawer canDrawer = new FeedEffectCanDrawer(type, startTime, res, viewRect,effectList, fragment);
			
			// If either drawer can't be added, both are removed and the remaining types are
			// skipped; the background is still added.
			if (addAnimationDrawer(canDrawer)) {
				if (addAnimationDrawer(textDrawer)) {
					// the next can starts after this one has finished, plus a gap
					startTime += Math.max(canDrawer.getDuration(), textDrawer.getDuration()) + TIME_GAP_BETWEEN_EACH_CAN;
				} else {
					removeAnimationDrawer(textDrawer);
					removeAnimationDrawer(canDrawer);
					break;
				}
			} else {
				removeAnimationDrawer(textDrawer);
				removeAnimationDrawer(canDrawer);
				break;
			}
		}
		Log.i(FeedEffectDrawerFactory.class.getSimpleName(), "startTime: " + startTime);
		// The background's duration is the final startTime, which includes the trailing gap.
		FeedEffectBGDrawer bg = new FeedEffectBGDrawer(startTime, feedEffectBGBitmap, viewRect);
		bg.setColor(Color.BLUE);
		addAnimationDrawer(bg, 0);
	}
	
	public void clearFeedSequence() {
		clear();
	}
	
	public void setCansList(ArrayList<HashMap<String, Object>> cansList){
		this.cansList = cansList;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// The bitmap is shared with any background drawer built from it.
		feedEffectBGBitmap.recycle();
		feedEffectBGBitmap = null;
	}

}
