package com.cyvetro.bluetoothrobotcontrollib;

/**
 * Replacement for the robot control library, which can't be had here (see MipRobot): a sound the
 * robot plays. Every id from 1 to 106 names one of the robot's sounds (MipCommandValues).
 */
public class MipRobotSound {
	final byte soundFile;

	private MipRobotSound(byte soundFile) {
		this.soundFile = soundFile;
	}

	public static MipRobotSound create(byte soundFile) {
		return new MipRobotSound(soundFile);
	}
}
