/*
 * Mutable record of a robot's display name, icon index and selection flag.
 */
package com.cyvetro.mip.data;

public class MipRobotData {
	public String displayName="";
	public boolean isSelected=false;
	public int iconIndex=0;
	
	public MipRobotData(String displayName, int iconIndex) {
		this.displayName = displayName;
		this.iconIndex = iconIndex;
	}

}
