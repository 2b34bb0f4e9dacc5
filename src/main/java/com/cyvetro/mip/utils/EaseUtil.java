/*
 * Pure functions that map a progress p to a value between from and to. Nothing is clamped, so p
 * outside 0..1 extrapolates past the ends.
 */
package com.cyvetro.mip.utils;

/**
 * Easing curves for the drawers. p runs from 0 to 1; each returns the value between from and to.
 */
public class EaseUtil {
	// Penner's usual overshoot amount, about 10% past the target.
	private static final float BACK_OVERSHOOT = 1.70158f;

	public static float linear(float p, float from, float to) {
		// For example, p = 0.25 between 10 and 30 gives 15.
		return from + (to - from) * p;
	}

	/**
	 * One full sine wave: from at p = 0, to at p = 0.25, from at 0.5, the mirror of to at 0.75.
	 * With p / 2 it is a single hop from from to to and back.
	 */
	public static float sin(float p, float from, float to) {
		return from + (to - from) * (float)Math.sin(2 * Math.PI * p);
	}

	/**
	 * Goes a little past to, then settles on it at p = 1.
	 */
	public static float easeOutBack(float p, float from, float to) {
		float t = p - 1;
		// At p = 0, t = -1 gives 1 × (-2.70158 + 1.70158) + 1 = 0, so the result is from. At p =
		// 1, t = 0 gives 1, so the result is to.
		return from + (to - from) * (t * t * ((BACK_OVERSHOOT + 1) * t + BACK_OVERSHOOT) + 1);
	}
}
