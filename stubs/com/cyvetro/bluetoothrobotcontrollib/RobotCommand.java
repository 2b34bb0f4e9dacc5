package com.cyvetro.bluetoothrobotcontrollib;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Replacement for the robot control library, which can't be had here (see MipRobot): one command
 * sent to a robot, a command byte (MipCommandValues.kMipCmd_*) and its data bytes.
 */
public class RobotCommand {
	private final byte cmd;
	private final byte[] data;

	public RobotCommand(byte cmd, byte... data) {
		this.cmd = cmd;
		this.data = data;
	}

	public byte getCmd() {
		return cmd;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * The command's name without its kMipCmd_ prefix, then its data bytes, e.g. "Drive[0, 100]".
	 */
	@Override
	public String toString() {
		String name = String.format("0x%02X", cmd);
		for (Field field : MipCommandValues.class.getFields()) {
			try {
				if (field.getName().startsWith("kMipCmd_") && field.getByte(null) == cmd) {
					name = field.getName().substring(8);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return name + Arrays.toString(data);
	}
}
