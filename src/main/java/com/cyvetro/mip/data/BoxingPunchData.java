/*
 * Holds which punch side a control drives and whether it is held down.
 */
package com.cyvetro.mip.data;

public class BoxingPunchData {
	public enum TYPE {LEFT,RIGHT};

	public boolean isPressed=false;
	public final TYPE type;
	
	public BoxingPunchData(TYPE type) {
		this.type = type;	
	}
	
	public void setPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}
}
