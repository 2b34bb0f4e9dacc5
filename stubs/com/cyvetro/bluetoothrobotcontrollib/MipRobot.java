package com.cyvetro.bluetoothrobotcontrollib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader.BRNuvotonBootloaderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Replacement for the robot control library (this package), which can't be had here; written
 * from the app's calls. A MipRobot is the app's side of one robot that MipRobotFinder found. Its
 * commands become RobotCommands delivered to the robot (MipRobotStandIn, the device); the
 * robot's answers update the public fields at once and reach the MipRobotInterface set last,
 * always posted to the main thread.
 *
 * Data bytes of the commands (16-bit values big-endian, signed): Drive: turn, forward (the
 * vector's values times 100); DriveForwardTime, DriveBackwardTime: speed, ms (16 bit); TurnLeft,
 * TurnRight: speed, degrees (16 bit); DriveDistance: cm (16 bit), speed (16 bit); PunchLeft,
 * PunchRight: speed; FallOver: style; PlaySound: sound id; SetHeadLeds: the four head LED values;
 * SetChestLed: red, green, blue, fade; FlashChestLed: red, green, blue, on time, off time;
 * TransmitIRGameData: game type, message id, auth token (16 bit), game action; SetVolume: level;
 * SetName: the name's bytes; SetBroadcastData: key, value pairs; RestartChip: the mode's ordinal;
 * FirmwareData: up to 20 bytes of the image. The requests and the other commands have no data.
 */
public class MipRobot {
	public static final int MipType_Mip = 0;
	public static final int MipType_CoderMip = 1;
	/**
	 * Time a connection takes, in ms.
	 */
	static final long CONNECT_TIME = 100;

	public int batteryLevel;
	public int mipVolume;
	public byte position;
	public HashMap<Byte, Byte> customBroadcastData;
	public Date mipFirmwareVersionDate;
	public boolean isDFUSupported;
	public int mipRobotType;
	public int mipVoiceFirmwareVersion;
	public String bleModuleSoftwareVersion;

	final MipRobotStandIn device;
	String name;
	BluetoothRobotConstants.nuvotonBootloaderMode chipMode = BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonAppMode;
	private MipRobotInterface callbackInterface;
	private boolean connecting;
	private boolean connected;
	private final BRNuvotonBootloaderService bootloaderService = new BRNuvotonBootloaderService(this);

	MipRobot(MipRobotStandIn device) {
		this.device = device;
		name = device.name();
	}

	public String getName() {
		return name;
	}

	public void setCallbackInterface(MipRobotInterface callbackInterface) {
		this.callbackInterface = callbackInterface;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * After CONNECT_TIME the robot reports its position, battery and activation status, then
	 * mipDeviceReady; a device that is not a MiP answers deviceNotMip, one that is off
	 * mipDeviceDisconnected.
	 */
	public void connect(Context context) {
		connecting = true;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (connecting) {
					connecting = false;
					device.connect(MipRobot.this);
				}
			}
		}, CONNECT_TIME);
	}

	public void disconnect() {
		if (connecting || connected) {
			connecting = false;
			if (connected) {
				device.disconnect(this);
			}
			lost();
		}
	}

	public void sendRobotCommand(RobotCommand command) {
		if (connected) {
			Log.d("MipRobot", name + " <- " + command);
			device.receive(this, command);
		}
	}

	private void send(byte cmd, byte... data) {
		sendRobotCommand(new RobotCommand(cmd, data));
	}

	public void mipDrive(float[] vector) {
		send(MipCommandValues.kMipCmd_Drive, (byte) Math.round(vector[0] * 100), (byte) Math.round(vector[1] * 100));
	}

	public void mipDriveForwardForMilliseconds(int milliseconds, int speed) {
		send(MipCommandValues.kMipCmd_DriveForwardTime, (byte) speed, (byte) (milliseconds >> 8), (byte) milliseconds);
	}

	public void mipDriveBackwardForMilliseconds(int milliseconds, int speed) {
		send(MipCommandValues.kMipCmd_DriveBackwardTime, (byte) speed, (byte) (milliseconds >> 8), (byte) milliseconds);
	}

	public void mipTurnLeftByDegrees(int degrees, int speed) {
		send(MipCommandValues.kMipCmd_TurnLeft, (byte) speed, (byte) (degrees >> 8), (byte) degrees);
	}

	public void mipTurnRightByDegrees(int degrees, int speed) {
		send(MipCommandValues.kMipCmd_TurnRight, (byte) speed, (byte) (degrees >> 8), (byte) degrees);
	}

	public void mipDriveDistanceByCm(int cm, int speed) {
		send(MipCommandValues.kMipCmd_DriveDistance, (byte) (cm >> 8), (byte) cm, (byte) (speed >> 8), (byte) speed);
	}

	public void mipPunchLeftWithSpeed(int speed) {
		send(MipCommandValues.kMipCmd_PunchLeft, (byte) speed);
	}

	public void mipPunchRightWithSpeed(int speed) {
		send(MipCommandValues.kMipCmd_PunchRight, (byte) speed);
	}

	public void mipFalloverWithStyle(byte style) {
		send(MipCommandValues.kMipCmd_FallOver, style);
	}

	public void mipPlaySound(MipRobotSound sound) {
		send(MipCommandValues.kMipCmd_PlaySound, sound.soundFile);
	}

	public void setMipHeadLeds(MipCommandValues.kMipHeadLedValue ledOne, MipCommandValues.kMipHeadLedValue ledTwo, MipCommandValues.kMipHeadLedValue ledThree, MipCommandValues.kMipHeadLedValue ledFour) {
		send(MipCommandValues.kMipCmd_SetHeadLeds, (byte) ledOne.getValue(), (byte) ledTwo.getValue(), (byte) ledThree.getValue(), (byte) ledFour.getValue());
	}

	public void setMipChestRGBLedWithColor(byte red, byte green, byte blue, byte fadeInTime) {
		send(MipCommandValues.kMipCmd_SetChestLed, red, green, blue, fadeInTime);
	}

	public void setMipChestRGBLedFlashingWithColor(byte red, byte green, byte blue, byte onTime, byte offTime) {
		send(MipCommandValues.kMipCmd_FlashChestLed, red, green, blue, onTime, offTime);
	}

	public void mipTransmitIRGameDataWithGameType(byte gameType, byte messageId, short authToken, byte gameAction) {
		send(MipCommandValues.kMipCmd_TransmitIRGameData, gameType, messageId, (byte) (authToken >> 8), (byte) authToken, gameAction);
	}

	public void setMipVolumeLevel(byte volume) {
		send(MipCommandValues.kMipCmd_SetVolume, volume);
	}

	public void getMipVolumeLevel() {
		send(MipCommandValues.kMipCmd_GetVolume);
	}

	public void readMipFirmwareVersion() {
		send(MipCommandValues.kMipCmd_GetSoftwareVersion);
	}

	public void readMipSensorWeightLevel() {
		send(MipCommandValues.kMipCmd_GetWeight);
	}

	public void getBluetoothModuleSoftwareVersion() {
		send(MipCommandValues.kMipCmd_GetBleModuleVersion);
	}

	/**
	 * Renames the robot; the new name is this robot's name at once.
	 */
	public void setBluetoothDeviceName(String name) {
		this.name = name;
		send(MipCommandValues.kMipCmd_SetName, name.getBytes());
	}

	/**
	 * The values are this robot's customBroadcastData at once; saveBroadcastDataFlash keeps them.
	 */
	public void setBroadcastData(HashMap<Byte, Byte> data) {
		byte[] bytes = new byte[data.size() * 2];
		int i = 0;
		for (Map.Entry<Byte, Byte> entry : data.entrySet()) {
			bytes[i++] = entry.getKey();
			bytes[i++] = entry.getValue();
		}
		if (customBroadcastData == null) {
			customBroadcastData = new HashMap<Byte, Byte>();
		}
		customBroadcastData.putAll(data);
		send(MipCommandValues.kMipCmd_SetBroadcastData, bytes);
	}

	public void saveBroadcastDataFlash() {
		send(MipCommandValues.kMipCmd_SaveBroadcastDataFlash);
	}

	public void setMipActivationProductUploaded() {
		send(MipCommandValues.kMipCmd_SetActivationProductUploaded);
	}

	public void setMipActivationHackerUploaded() {
		send(MipCommandValues.kMipCmd_SetActivationHackerUploaded);
	}

	/**
	 * The robot answers at once; without a connection the last mode read is returned.
	 */
	public BluetoothRobotConstants.nuvotonBootloaderMode readNuvotonChipStatus_im() {
		send(MipCommandValues.kMipCmd_GetChipStatus);
		return chipMode;
	}

	/**
	 * The chip is in the new mode when this returns.
	 */
	public void restartNuvotonChipToMode(BluetoothRobotConstants.nuvotonBootloaderMode mode) {
		send(MipCommandValues.kMipCmd_RestartChip, (byte) mode.ordinal());
	}

	public void sendFirmwareDataToCache_im(byte[] data) {
		bootloaderService.sendFirmwareData(data);
	}

	public void writeNextPackets_im() {
		bootloaderService.writeNextPackets();
	}

	// The robot's side (MipRobotStandIn) calls these when it answers: the fields change at once,
	// the callbacks are posted to the main thread.

	private void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Calls the interface that is set when the answer is delivered.
	 */
	private void tell(Consumer<MipRobotInterface> call) {
		MipRobotInterface callback = callbackInterface;
		if (callback != null) {
			call.accept(callback);
		}
	}

	void ready() {
		connected = true;
		post(() -> {
			if (connected) {
				MipRobotFinder.getInstance().addConnected(this);
				tell(cb -> cb.mipDeviceReady(this));
			}
		});
	}

	void notMip() {
		post(() -> tell(cb -> cb.deviceNotMip()));
	}

	/**
	 * The connection is gone (or never came): the robot leaves the connected list and the app is
	 * told.
	 */
	void lost() {
		connected = false;
		post(() -> {
			MipRobotFinder.getInstance().removeConnected(this);
			tell(cb -> cb.mipDeviceDisconnected(this));
		});
	}

	void reportPosition(byte value) {
		position = value;
		post(() -> tell(cb -> cb.mipRobotDidReceivePosition(this, value)));
	}

	void reportBattery(int raw) {
		batteryLevel = raw;
		post(() -> tell(cb -> cb.mipRobotDidReceiveBatteryLevelReading(this, raw)));
	}

	void reportActivation(boolean activated, boolean activationUploaded, boolean hackerUsed, boolean hackerUploaded) {
		post(() -> tell(cb -> cb.mipRobotDidReceiveToyActivationStatus(this, activated, activationUploaded, hackerUsed, hackerUploaded)));
	}

	void reportVolume(int volume) {
		mipVolume = volume;
		post(() -> tell(cb -> cb.mipRobotDidReceiveVolumeLevel(this, volume)));
	}

	void reportSoftwareVersion(Date date) {
		mipFirmwareVersionDate = date;
		post(() -> tell(cb -> cb.mipRobotDidReceiveSoftwareVersion(this, date, 1)));
	}

	void reportBleModuleVersion(String version) {
		bleModuleSoftwareVersion = version;
	}

	void reportWeight(byte weight) {
		post(() -> tell(cb -> cb.mipRobotDidReceiveWeightReading(this, weight, true)));
	}

	void reportIR(ArrayList<Byte> data) {
		post(() -> tell(cb -> cb.mipRobotDidReceiveIRCommand(this, data, data.size())));
	}

	void reportChipStatus(BluetoothRobotConstants.nuvotonBootloaderMode mode) {
		post(() -> tell(cb -> cb.mipRobotNuvotonChipstatus(this, mode)));
	}

	void reportFirmwareToChip(int bytesWritten) {
		post(() -> tell(cb -> cb.mipRobotFirmwareToChip(this, bytesWritten)));
	}

	public void reportFirmwareComplete(BluetoothRobotConstants.nuvotonFirmwareCompleteStatus status) {
		post(() -> tell(cb -> cb.mipRobotFirmwareCompleteStatus(this, status)));
	}

	public void reportFirmwareSent(int sentPercent) {
		post(() -> tell(cb -> cb.mipRobotFirmwareSent(this, sentPercent)));
	}

	public interface MipRobotInterface {
		void mipDeviceReady(MipRobot robot);
		void mipDeviceDisconnected(MipRobot robot);
		void deviceNotMip();
		void mipRobotIsCurrentlyInBootloader(MipRobot robot, boolean inBootloader);
		boolean mipRobotBluetoothDidProcessedReceiveRobotCommand(MipRobot robot, RobotCommand command);
		void mipRobotDidReceiveSoftwareVersion(MipRobot robot, Date mipRobotSoftwareDate, int revision);
		void mipRobotDidReceiveHardwareVersion(MipRobot robot, int majorRevision, int minorRevision);
		void mipRobotDidReceiveOdometerReading(MipRobot robot, long odometerReading);
		void mipRobotFirmwareToChip(MipRobot robot, int bytesWritten);
		void mipRobotFirmwareSent(MipRobot robot, int sentPercent);
		void mipRobotFirmwareCompleteStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareCompleteStatus completeStatus);
		void mipRobotNuvotonChipstatus(MipRobot robot, BluetoothRobotConstants.nuvotonBootloaderMode bootloaderStatus);
		void mipRobotFirmwareDataStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareStatus firmwareStatus);
		void mipRobotDidReceiveVolumeLevel(MipRobot robot, int VolumeLevel);
		void mipRobotDidReceiveNumberOfClaps(MipRobot robot, int numberOfClaps);
		void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot robot, boolean clapDetectionStatusIsEnabled, long remoteTime);
		void mipRobotDidReceiveHeadLedUpdate(MipRobot robot, MipCommandValues.kMipHeadLedValue ledOne, MipCommandValues.kMipHeadLedValue ledTwo, MipCommandValues.kMipHeadLedValue ledThree, MipCommandValues.kMipHeadLedValue ledFour);
		void mipRobotDidReceiveChestRGBLedUpdate(MipRobot robot, int redValue, int greenValue, int blueValue, int duration);
		void mipRobotDidReceiveChestRGBLedFlash(MipRobot robot, int redValue, int greenValue, int blueValue, int offPeriod, int onPeriod);
		void mipRobotDidReceiveRadarResponse(MipRobot robot, byte response);
		void mipRobotDidReceiveRadarMode(MipRobot robot, byte mode);
		void mipRobotDidReceiveGestureMode(MipRobot robot, byte mode);
		void mipRobotDidReceiveGesture(MipRobot robot, byte gesture);
		void mipRobotDidReceivePosition(MipRobot robot, byte posture);
		void mipRobotDidReceiveShake(MipRobot robot);
		void mipRobotDidReceiveGameMode(MipRobot robot, byte outNuber);
		void mipRobotDidReceiveWeightReading(MipRobot robot, byte weightReading, boolean isNewReading);
		void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot robot, boolean detectOtherMipOn);
		void mipRobotDidDetectOtherMip(MipRobot robot, int rssiStrength);
		void mipRobotDidReceiveUserData(MipRobot robot, ArrayList<Byte> userData);
		void mipRobotDidReceiveBatteryLevelReading(MipRobot robot, int batteryLevel);
		void mipRobotDidReceiveIRCommand(MipRobot robot, ArrayList<Byte> irData, int remoteTime);
		void mipRobotDidReceiveIRRemoteEnabled(MipRobot robot, boolean isEnabled);
		void mipRobotDidReceiveToyActivationStatus(MipRobot robot, boolean toyActivated, boolean didSendEventToYouForActivation, boolean hackerUsed, boolean didSendEventToYouForHacker);
	}
}
