/*
 * A Button that drops to half opacity while pressed or disabled and returns to full opacity
 * otherwise.
 */
package com.cyvetro.mip.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows itself dimmed while it is pressed or disabled, so a plain image background
 * still gives feedback.
 */
public class DimmableButton extends Button {
	private static final float DIMMED_ALPHA = 0.5f;

	public DimmableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		// Runs on every state change Android reports, such as press, release and setEnabled, so
		// the alpha follows the current state.
		super.drawableStateChanged();
		// The alpha is on the view, so it survives setBackgroundResource swaps.
		setAlpha(isPressed() || !isEnabled() ? DIMMED_ALPHA : 1f);
	}
}
