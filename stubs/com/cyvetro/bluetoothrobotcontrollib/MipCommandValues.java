package com.cyvetro.bluetoothrobotcontrollib;

/**
 * Replacement for the robot control library, which can't be had here (see MipRobot): the values
 * the app names, and the command bytes of this replacement (its own numbering).
 */
public class MipCommandValues {
	// Commands (RobotCommand.getCmd()); the data bytes of each are listed in MipRobot.
	public static final byte kMipCmd_Drive = 0x01;
	public static final byte kMipCmd_DriveForwardTime = 0x02;
	public static final byte kMipCmd_DriveBackwardTime = 0x03;
	public static final byte kMipCmd_TurnLeft = 0x04;
	public static final byte kMipCmd_TurnRight = 0x05;
	public static final byte kMipCmd_DriveDistance = 0x06;
	public static final byte kMipCmd_PunchLeft = 0x07;
	public static final byte kMipCmd_PunchRight = 0x08;
	public static final byte kMipCmd_FallOver = 0x09;
	public static final byte kMipCmd_PlaySound = 0x0A;
	public static final byte kMipCmd_SetHeadLeds = 0x0B;
	public static final byte kMipCmd_SetChestLed = 0x0C;
	public static final byte kMipCmd_FlashChestLed = 0x0D;
	public static final byte kMipCmd_TransmitIRGameData = 0x0E;
	public static final byte kMipCmd_SetVolume = 0x0F;
	public static final byte kMipCmd_GetVolume = 0x10;
	public static final byte kMipCmd_GetSoftwareVersion = 0x11;
	public static final byte kMipCmd_GetWeight = 0x12;
	public static final byte kMipCmd_GetBleModuleVersion = 0x13;
	public static final byte kMipCmd_SetName = 0x14;
	public static final byte kMipCmd_SetBroadcastData = 0x15;
	public static final byte kMipCmd_SaveBroadcastDataFlash = 0x16;
	public static final byte kMipCmd_SetActivationProductUploaded = 0x17;
	public static final byte kMipCmd_SetActivationHackerUploaded = 0x18;
	public static final byte kMipCmd_GetChipStatus = 0x19;
	public static final byte kMipCmd_RestartChip = 0x1A;
	public static final byte kMipCmd_FirmwareData = 0x1B;
	public static final byte kMipCmd_FirmwareWrite = 0x1C;

	// Sounds: every id from 1 to 106 is one of the robot's sounds.
	public static final byte kMipSoundFile_MIP_FIGHT = 5;
	public static final byte kMipSoundFile_MIP_FALL_OVER_1 = 8;
	public static final byte kMipSoundFile_MIP_GRUNT_1 = 12;
	public static final byte kMipSoundFile_MIP_GRUNT_2 = 13;
	public static final byte kMipSoundFile_MIP_GRUNT_3 = 14;
	public static final byte kMipSoundFile_MIP_OH_YEAH = 20;
	public static final byte kMipSoundFile_MIP_OUCH_2 = 24;
	public static final byte kMipSoundFile_MIP_WHEEE = 30;
	public static final byte kMipSoundFile_MIP_YUMMY = 33;
	public static final byte kMipSoundFile_SOUND_GUNS = 40;
	// The two ids after it are the other punch sounds.
	public static final byte kMipSoundFile_BOXING_PUNCHCONNECT_1 = 50;

	// Positions (MipRobot.position); a fall-over style is the position the robot falls into.
	public static final byte kMipPositionOnBack = 0x00;
	public static final byte kMipPositionUpright = 0x02;

	// Key of the avatar number (1..20) in the broadcast data.
	public static final byte kMipBroadcastDataAvatarIcon = 0x01;

	public enum kMipHeadLedValue {
		kMipHeadLed_On(1),
		kMipHeadLed_BlinkFast(3);

		private final int value;

		kMipHeadLedValue(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
