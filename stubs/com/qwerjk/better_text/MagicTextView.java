package com.qwerjk.better_text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Small replacement for the MagicTextView library (a TextView with text effects), which can't be
 * had here. It keeps two things the app uses: a vertical gradient from the text colour down to
 * the colour given to setGradientBottomColor, and a static cache of the typefaces it loads for
 * the android:fontFamily of its layout, which clearTypefaceCache empties.
 */
public class MagicTextView extends TextView {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	private boolean hasGradient = false;
	private int gradientBottomColor;

	public MagicTextView(Context context) {
		super(context);
	}

	public MagicTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MagicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		String family = attrs == null ? null : attrs.getAttributeValue(ANDROID_NS, "fontFamily");
		if (family != null) {
			Typeface typeface = typefaceCache.get(family);
			if (typeface == null) {
				typeface = Typeface.create(family, Typeface.NORMAL);
				typefaceCache.put(family, typeface);
			}
			setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
		}
	}

	public static void clearTypefaceCache() {
		typefaceCache.clear();
	}

	public void setGradientBottomColor(int color) {
		gradientBottomColor = color;
		hasGradient = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (hasGradient) {
			// The shader spans the text area, from the text colour at its top to the bottom colour.
			getPaint().setShader(new LinearGradient(0, getTotalPaddingTop(), 0, getHeight() - getTotalPaddingBottom(),
					getCurrentTextColor(), gradientBottomColor, Shader.TileMode.CLAMP));
		}
		super.onDraw(canvas);
		getPaint().setShader(null);
	}
}
