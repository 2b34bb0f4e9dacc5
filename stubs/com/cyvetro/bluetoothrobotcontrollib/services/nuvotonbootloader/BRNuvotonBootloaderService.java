package com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader;

import android.os.Handler;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;

import java.util.Arrays;

/**
 * Replacement for the robot control library, which can't be had here (see MipRobot): sends a
 * firmware image to the robot's cache in 20-byte packets, one every PACKET_INTERVAL ms on the
 * main thread, with mipRobotFirmwareSent progress; then tells the robot to write it to its chip.
 */
public class BRNuvotonBootloaderService {
	public static final int PACKET_SIZE = 20;
	public static final long PACKET_INTERVAL = 5;
	/**
	 * Packets of the current image sent so far; back to 0 when the image is sent whole.
	 */
	public static int packetIndex = 0;

	private final MipRobot robot;
	private byte[] firmware;

	public BRNuvotonBootloaderService(MipRobot robot) {
		this.robot = robot;
	}

	/**
	 * An empty image is answered with bad firmware data.
	 */
	public void sendFirmwareData(byte[] data) {
		firmware = data;
		packetIndex = 0;
		if (data.length == 0) {
			robot.reportFirmwareComplete(BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_BadFirmwareData);
			return;
		}
		writeNextPackets();
	}

	/**
	 * Goes on from packetIndex.
	 */
	public void writeNextPackets() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				sendNextPacket();
			}
		});
	}

	/**
	 * A robot lost on the way fails the update; packetIndex stays, for writeNextPackets.
	 */
	private void sendNextPacket() {
		if (!robot.isConnected()) {
			robot.reportFirmwareComplete(BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_UpdateFailure);
			return;
		}
		int from = packetIndex * PACKET_SIZE;
		if (from >= firmware.length) {
			packetIndex = 0;
			robot.sendRobotCommand(new RobotCommand(MipCommandValues.kMipCmd_FirmwareWrite));
			return;
		}
		robot.sendRobotCommand(new RobotCommand(MipCommandValues.kMipCmd_FirmwareData,
				Arrays.copyOfRange(firmware, from, Math.min(from + PACKET_SIZE, firmware.length))));
		packetIndex++;
		robot.reportFirmwareSent(Math.min(100, packetIndex * PACKET_SIZE * 100 / firmware.length));
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				sendNextPacket();
			}
		}, PACKET_INTERVAL);
	}
}
