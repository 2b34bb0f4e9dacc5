/*
 * Draws a draggable can that can be selected, and in the selected state also shows a background
 * card and a hint label behind it. The constructor scales everything by ratio * 4/3, sizes the
 * hint text and builds a hit rectangle the size of the scaled background. setPosition records a
 * home position and moves the can, background and hit rectangle there. setDragPosition moves them
 * without changing home, and backToOriginalPosition returns them. draw paints the background and
 * hint only while selected, then the can through the superclass.
 */
package com.cyvetro.mip.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.fragments.BaseViewFragment;
import com.cyvetro.mip.fragments.CansViewFragment;

public class FeedCanDrawer extends BitmapAnimationDrawer {
	private enum STATE {
		IDLE,
		SELECTED,
		DRAGGING
	}
	
	private static final float HINT_POS  = 0.1f;
	/**
	 * The can's centre sits 60% of the way down the scaled background: the y offset y -
	 * bgH*ratio*(0.5 - 0.6) puts it 10% of the background height below the background centre.
	 */
	private static final float CAN_POS = 0.6f;
	private CansViewFragment.TYPE type;
	private Bitmap bgBitmap;
	private Matrix bgMatrix;
	private STATE state = STATE.IDLE;
	private Rect rect;
	private float originalX;
	private float originalY;
	private MagicTextView hintTextView;
	private LinearLayout hintTextLayout;
	private float drawRatio = 1f;
	
	public FeedCanDrawer(Resources res, CansViewFragment.TYPE type, Bitmap bgBitmap, Context context, float ratio, BaseViewFragment fragment) {
		super(res, type.canDrawableId);
		this.type = type;
		this.bgBitmap = bgBitmap;
		this.bitmapFactoryOption = new BitmapFactory.Options();
        this.bitmapFactoryOption.inScaled = false;
        // For example, a ratio of 0.75 gives a drawRatio of 1.0.
        this.drawRatio = ratio * 4f / 3;
        bgMatrix = new Matrix();
        
        hintTextView = (MagicTextView) View.inflate(context, R.layout.cans_hints_text, null);
        hintTextView.setText(type.hintStringId);
        hintTextLayout = new LinearLayout(context);
        hintTextLayout.addView(hintTextView);
        // The hit rectangle starts centred on (0,0) with the scaled background's size;
        // _setPosition later moves it with offsetTo, which keeps that size.
        rect = new Rect(
			(int)(-bgBitmap.getWidth() * drawRatio/2),
			(int)(-bgBitmap.getHeight() * drawRatio/2), 
			(int)(bgBitmap.getWidth() * drawRatio/2), 
			(int)(bgBitmap.getHeight() * drawRatio/2));
		calculateTextSize();
	}
	
	/**
	 * Measures the hint and makes it 2 units smaller when it is wider than half the scaled
	 * background minus 20 px; with a 200 px background at drawRatio 1, the limit is 80 px.
	 */
	private void calculateTextSize() {
		int width = (int) (bgBitmap.getWidth() * drawRatio);
		// getTextSize returns pixels; the result is converted here because setTextSize(float)
		// below takes scaled-pixel units.
		int defaultTextSize = (int) (hintTextView.getTextSize() * Settings.scaleRatio / Settings.density);

		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		
        int widthSpec;
        int heightSpec;
        // Once the view has a real size it is measured exactly at that size; before layout its
        // size is 0, so an AT_MOST spec is used instead.
        if (hintTextView.getWidth() > 0) {
        	widthSpec = View.MeasureSpec.makeMeasureSpec(hintTextView.getWidth(), View.MeasureSpec.EXACTLY);
        } else {
        	widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST);
        }
        if (hintTextView.getHeight() > 0) {
        	heightSpec = View.MeasureSpec.makeMeasureSpec(hintTextView.getHeight(), View.MeasureSpec.EXACTLY);
        } else {
        	heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST);
        }
        
        // A view inflated with a null parent can lack layout params, so on a NullPointerException
        // WRAP_CONTENT params are set and the measure is retried.
        try {
        	hintTextView.measure(widthSpec, heightSpec);
        } catch (NullPointerException e) {
        	hintTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));  
            hintTextView.measure(widthSpec, heightSpec);  
        }
        
        // shrink the text a little when it is too wide for the can background
        int finalTextSize = defaultTextSize;
		if (hintTextView.getMeasuredWidth() > width/2 - 20) {
			finalTextSize = defaultTextSize - 2;
		}
		hintTextView.setTextSize(finalTextSize);
		
		// The wrapper gets the scaled background width but the unscaled background height.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width,bgBitmap.getHeight());
		hintTextLayout.setLayoutParams(param);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		hintTextView = null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// IDLE and DRAGGING show only the can; the background and hint appear only in SELECTED.
		if (this.state == STATE.SELECTED) {
			canvas.drawBitmap(bgBitmap, bgMatrix, null);
			canvas.save();
			// The hint is centred on the home x and sits 10 px below the top of the scaled
			// background, using the home position rather than any drag position.
			canvas.translate(this.originalX - hintTextView.getWidth()/2, this.originalY - bgBitmap.getHeight() * drawRatio/2 + 10);
			// The layout is not attached to a window, so it is measured and laid out against the
			// canvas size before every draw.
			hintTextLayout.measure(canvas.getWidth(), canvas.getHeight());
			hintTextLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
			hintTextLayout.draw(canvas);
			canvas.restore();
		}
		// The can is drawn last, on top of the background and hint.
		super.draw(canvas);
	}
	
	@Override
	public void setPosition(float x, float y) {
		this.originalX = x;
		this.originalY = y;
		_setPosition(x,y);
	}
	
	public CansViewFragment.TYPE getType() {
		return this.type;
	}
	
	/**
	 * Sets all three positions from one centre point: the can matrix, the background matrix and
	 * the hit rectangle, each scaled by drawRatio.
	 */
	private void _setPosition(float x, float y) {
		matrix.reset();
		matrix.postScale(drawRatio, drawRatio);
		matrix.postTranslate(
			x - bitmap.getWidth() * drawRatio/2, 
			y - bgBitmap.getHeight() * drawRatio * (0.5f - CAN_POS) - bitmap.getHeight() * drawRatio/2);
		
		bgMatrix.reset();
		bgMatrix.postScale(drawRatio, drawRatio);
		bgMatrix.postTranslate(
			x - bgBitmap.getWidth() * drawRatio/2,
			y - bgBitmap.getHeight() * drawRatio/2);
		rect.offsetTo(
			(int)(x - bgBitmap.getWidth() * drawRatio/2), 
			(int)(y - bgBitmap.getHeight() * drawRatio/2));
	}
	
	public void setSelected(boolean selected) {
		state = selected ? STATE.SELECTED : STATE.IDLE;
	}
	
	public boolean isSelected() {
		return state == STATE.SELECTED;
	}

	/**
	 * Coordinates are truncated to int before the containment test.
	 */
	public boolean isTouched(float x, float y) {
		return rect.contains((int)x, (int)y);
	}
	
	/**
	 * Moves the pictures and the hit rectangle but keeps originalX/Y, so backToOriginalPosition
	 * can return to home.
	 */
	public void setDragPosition(float x, float y) {
		_setPosition(x, y);
		state = STATE.DRAGGING;
	}
	
	/**
	 * Only the position is restored; the state stays whatever it was, for example DRAGGING.
	 */
	public void backToOriginalPosition() {
		_setPosition(originalX, originalY);
	}
}
