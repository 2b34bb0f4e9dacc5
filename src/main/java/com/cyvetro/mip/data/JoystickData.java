/*
 * Turns one stick's touch into a move vector. A touch handler sets pointerId and calls
 * setStartPoint when a finger goes down, setDragPoint on each move and reset when the finger
 * lifts. getMoveVector then divides the drag by the max value passed to setMaxJoystickValue, for
 * example JoystickDrawer.getMaxJoystickValue.
 */
package com.cyvetro.mip.data;

import android.graphics.Point;

/**
 * State of one on-screen joystick: the finger that holds it, where that finger went down (the
 * ring's centre) and where it is now (the knob).
 */
public class JoystickData {
	public enum TYPE {LEFT,RIGHT};

	/**
	 * Fixed for the object's life; it tells the left stick from the right.
	 */
	public final TYPE type;
	/**
	 * The pointer that holds this stick, -1 while it is free.
	 */
	public int pointerId = -1;
	/**
	 * The Point objects are final and are changed in place, so anyone holding them sees each
	 * update; reset puts both back at (0, 0).
	 */
	public final Point startPoint = new Point();
	public final Point dragPoint = new Point();
	/**
	 * The drag distance in pixels that gives a full move of 1.
	 */
	private float maxJoystickValue = 1;

	public JoystickData(TYPE type) {
		this.type = type;
	}

	/**
	 * The knob starts on the ring's centre, so a new stick gives no move.
	 */
	public void setStartPoint(int x, int y) {
		startPoint.set(x, y);
		dragPoint.set(x, y);
	}

	public void setDragPoint(int x, int y) {
		dragPoint.set(x, y);
	}

	public void setMaxJoystickValue(float maxJoystickValue) {
		this.maxJoystickValue = maxJoystickValue;
	}

	/**
	 * Index 0 is x and index 1 is y, in screen directions (y grows downward). Each is the drag from
	 * the start point divided by the max value, held within -1..1: with a max of 100, a drag of
	 * (50, -250) gives {0.5, -1}.
	 */
	public float[] getMoveVector() {
		return new float[] {
				clamp((dragPoint.x - startPoint.x) / maxJoystickValue),
				clamp((dragPoint.y - startPoint.y) / maxJoystickValue)
		};
	}

	/**
	 * Caps the ratio so a drag past the ring gives a full move and no more: 2.5 becomes 1 and -3
	 * becomes -1.
	 */
	private static float clamp(float value) {
		return Math.max(-1.0f, Math.min(1.0f, value));
	}

	/**
	 * Frees the stick; its points go back to the origin.
	 */
	public void reset() {
		pointerId = -1;
		startPoint.set(0, 0);
		dragPoint.set(0, 0);
	}
}
