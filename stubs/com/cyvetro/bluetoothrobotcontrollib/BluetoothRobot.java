package com.cyvetro.bluetoothrobotcontrollib;

import android.content.Context;

/**
 * Replacement for the robot control library, which can't be had here (see MipRobot): the
 * library's Bluetooth service.
 */
public class BluetoothRobot {
	/**
	 * Stops the finder's scanning and drops every connection.
	 */
	public static void unbindBluetoothLeService(Context context) {
		MipRobotFinder.getInstance().stopScanForMips();
		for (MipRobot mip : MipRobotFinder.getInstance().getMipsConnected()) {
			mip.disconnect();
		}
	}
}
