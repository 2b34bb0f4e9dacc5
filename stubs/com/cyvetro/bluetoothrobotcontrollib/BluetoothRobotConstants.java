package com.cyvetro.bluetoothrobotcontrollib;

/**
 * Replacement for the robot control library, which can't be had here (see MipRobot): the states
 * of the robot's chip and of a firmware update.
 */
public class BluetoothRobotConstants {
	public enum nuvotonBootloaderMode {
		kNuvotonAppMode,
		kNuvotonBootloaderMode
	}

	public enum nuvotonFirmwareCompleteStatus {
		kNuvotonFirmwareCompleteStatus_Success,
		kNuvotonFirmwareCompleteStatus_UpdateFailure,
		kNuvotonFirmwareCompleteStatus_BadFirmwareData
	}

	public enum nuvotonFirmwareStatus {
		kNuvotonFirmwareFileStartAddress_Error,
		kNuvotonFirmwareFileToBigging_Error
	}
}
