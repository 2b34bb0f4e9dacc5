package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader.BRNuvotonBootloaderService;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Device stand-in: the robot itself (a two-wheeled BLE toy robot, or another BLE device), which
 * can't be had here. It holds one robot's state, answers what it is asked, applies what it is
 * told and keeps the commands it received, in order. MipRobotFinder finds the robots that are
 * switched on; a MipRobot connected to one sends it its commands and gets its answers.
 *
 * The host (the start example, tests) switches robots on, sets them up with the chainable
 * setters, and acts on them: switchOff, pushOver, standUp, putWeight, setBattery, receiveIr.
 * A robot switched on with a name alone is a MiP with the firmware the app bundles (not older),
 * a good battery, upright, in app mode.
 */
public class MipRobotStandIn {
	/**
	 * Firmware date (yyyyMMdd) of a robot switched on with a name alone, and after an update.
	 */
	public static final String CURRENT_FIRMWARE = "20150916";
	/**
	 * A connected robot reports its battery reading by itself this often (ms).
	 */
	public static final int BATTERY_REPORT_INTERVAL = 5000;

	private static final List<MipRobotStandIn> switchedOn = new ArrayList<MipRobotStandIn>();
	private static int addressCount = 0;

	private String name;
	private final String address;
	private boolean on = true;
	private boolean mip = true;
	private int avatar = 1;
	private int savedAvatar = 1;
	private int robotType = MipRobot.MipType_Mip;
	private String firmware = CURRENT_FIRMWARE;
	private boolean dfuSupported = true;
	private int battery = 120;
	private int volume = 4;
	private byte position = MipCommandValues.kMipPositionUpright;
	private int weight = 0;
	private BluetoothRobotConstants.nuvotonBootloaderMode chipMode = BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonAppMode;
	private boolean bonded = false;
	private boolean activated, activationUploaded, hackerUsed, hackerUploaded;
	private final ByteArrayOutputStream firmwareCache = new ByteArrayOutputStream();
	private final List<RobotCommand> received = new ArrayList<RobotCommand>();
	/**
	 * The app's side while connected.
	 */
	private MipRobot robot;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable batteryReport = new Runnable() {
		@Override
		public void run() {
			if (robot != null) {
				robot.reportBattery(battery);
				handler.postDelayed(this, BATTERY_REPORT_INTERVAL);
			}
		}
	};

	private MipRobotStandIn(String name) {
		this.name = name;
		addressCount++;
		address = String.format("C0:FF:EE:00:%02X:%02X", addressCount >> 8 & 0xFF, addressCount & 0xFF);
	}

	// The host's side

	public static synchronized MipRobotStandIn switchOn(String name) {
		MipRobotStandIn standIn = new MipRobotStandIn(name);
		switchedOn.add(standIn);
		MipRobotFinder.getInstance().found(Collections.singletonList(standIn));
		return standIn;
	}

	public static synchronized List<MipRobotStandIn> switchedOn() {
		return new ArrayList<MipRobotStandIn>(switchedOn);
	}

	public static void switchAllOff() {
		for (MipRobotStandIn standIn : switchedOn()) {
			standIn.switchOff();
		}
	}

	/**
	 * Switches every robot off and makes the finder forget them, for a fresh start.
	 */
	public static void reset() {
		switchAllOff();
		MipRobotFinder.getInstance().reset();
		BRNuvotonBootloaderService.packetIndex = 0;
	}

	/**
	 * False: another BLE device, which a MiPs-only scan skips and which answers deviceNotMip.
	 */
	public MipRobotStandIn mip(boolean isMip) {
		mip = isMip;
		return this;
	}

	/**
	 * The avatar number (1..20) in the robot's broadcast data.
	 */
	public MipRobotStandIn avatar(int avatar) {
		this.avatar = avatar;
		savedAvatar = avatar;
		return this;
	}

	/**
	 * MipRobot.MipType_Mip or MipRobot.MipType_CoderMip.
	 */
	public MipRobotStandIn robotType(int type) {
		robotType = type;
		return this;
	}

	/**
	 * yyyyMMdd; null: the robot never answers a firmware version request.
	 */
	public MipRobotStandIn firmware(String date) {
		firmware = date;
		return this;
	}

	public MipRobotStandIn dfuSupported(boolean supported) {
		dfuSupported = supported;
		return this;
	}

	public MipRobotStandIn volume(int volume) {
		this.volume = volume;
		return this;
	}

	/**
	 * In bootloader mode the robot answers no firmware version request.
	 */
	public MipRobotStandIn chipMode(BluetoothRobotConstants.nuvotonBootloaderMode mode) {
		chipMode = mode;
		return this;
	}

	/**
	 * Bonded to the phone when the phone first sees it (see advertiseName): a scan offers it in
	 * the paired broadcast instead of listing it, until the phone removes the bond.
	 */
	public MipRobotStandIn bonded(boolean bonded) {
		this.bonded = bonded;
		return this;
	}

	public MipRobotStandIn activation(boolean activated, boolean activationUploaded, boolean hackerUsed, boolean hackerUploaded) {
		this.activated = activated;
		this.activationUploaded = activationUploaded;
		this.hackerUsed = hackerUsed;
		this.hackerUploaded = hackerUploaded;
		return this;
	}

	/**
	 * The raw reading (the app shows (raw - 77) / 47 * 10 of 10); reported at once when connected,
	 * and every BATTERY_REPORT_INTERVAL.
	 */
	public MipRobotStandIn setBattery(int raw) {
		battery = raw;
		if (robot != null) {
			robot.reportBattery(raw);
		}
		return this;
	}

	/**
	 * The connected app is told the robot is gone.
	 */
	public void switchOff() {
		synchronized (MipRobotStandIn.class) {
			switchedOn.remove(this);
		}
		on = false;
		if (robot != null) {
			MipRobot lostRobot = robot;
			robot = null;
			lostRobot.lost();
		}
	}

	public void pushOver() {
		setPosition(MipCommandValues.kMipPositionOnBack);
	}

	public void standUp() {
		setPosition(MipCommandValues.kMipPositionUpright);
	}

	/**
	 * Reported at once when connected, and on each weight request.
	 */
	public void putWeight(int weight) {
		this.weight = weight;
		if (robot != null) {
			robot.reportWeight((byte) weight);
		}
	}

	/**
	 * An IR packet reaches the robot; it reports it when connected.
	 */
	public void receiveIr(byte[] packet) {
		if (robot != null) {
			ArrayList<Byte> data = new ArrayList<Byte>();
			for (byte b : packet) {
				data.add(b);
			}
			robot.reportIR(data);
		}
	}

	/**
	 * The commands received so far, oldest first.
	 */
	public synchronized List<RobotCommand> received() {
		return new ArrayList<RobotCommand>(received);
	}

	public String name() {
		return name;
	}

	public String address() {
		return address;
	}

	public boolean isOn() {
		return on;
	}

	public boolean isMip() {
		return mip;
	}

	public boolean isConnected() {
		return robot != null;
	}

	public int avatar() {
		return avatar;
	}

	/**
	 * The avatar kept in flash.
	 */
	public int savedAvatar() {
		return savedAvatar;
	}

	public int volume() {
		return volume;
	}

	public byte position() {
		return position;
	}

	public String firmware() {
		return firmware;
	}

	public BluetoothRobotConstants.nuvotonBootloaderMode chipMode() {
		return chipMode;
	}

	public boolean isActivationUploaded() {
		return activationUploaded;
	}

	public boolean isHackerUploaded() {
		return hackerUploaded;
	}

	// The robot's side

	HashMap<Byte, Byte> broadcastData() {
		if (!mip) {
			return null;
		}
		HashMap<Byte, Byte> data = new HashMap<Byte, Byte>();
		data.put(MipCommandValues.kMipBroadcastDataAvatarIcon, (byte) avatar);
		return data;
	}

	/**
	 * A phone learns a device's name from its advertising, and holds its bonds itself. Here the
	 * phone's Bluetooth is the host's (Robolectric's shadow), so the name is handed to it, and a
	 * robot switched on bonded is bonded to it the first time it is seen; from then on the phone's
	 * bond is the one that counts.
	 */
	void advertiseName(BluetoothDevice device) {
		try {
			Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, device);
			shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
			if (bonded) {
				shadow.getClass().getMethod("setCreatedBond", boolean.class).invoke(shadow, true);
				shadow.getClass().getMethod("setBondState", int.class).invoke(shadow, BluetoothDevice.BOND_BONDED);
				bonded = false;
			}
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	private void setPosition(byte value) {
		position = value;
		if (robot != null) {
			robot.reportPosition(value);
		}
	}

	void connect(MipRobot robot) {
		if (!on) {
			robot.lost();
			return;
		}
		if (!mip) {
			robot.notMip();
			return;
		}
		this.robot = robot;
		robot.mipRobotType = robotType;
		robot.isDFUSupported = dfuSupported;
		robot.mipVoiceFirmwareVersion = 1;
		robot.mipVolume = volume;
		robot.chipMode = chipMode;
		robot.reportPosition(position);
		robot.reportBattery(battery);
		robot.reportActivation(activated, activationUploaded, hackerUsed, hackerUploaded);
		robot.ready();
		handler.removeCallbacks(batteryReport);
		handler.postDelayed(batteryReport, BATTERY_REPORT_INTERVAL);
	}

	void disconnect(MipRobot robot) {
		if (this.robot == robot) {
			this.robot = null;
		}
	}

	void receive(MipRobot robot, RobotCommand command) {
		synchronized (this) {
			received.add(command);
		}
		byte[] data = command.getData();
		switch (command.getCmd()) {
			case MipCommandValues.kMipCmd_FallOver:
				setPosition(data[0]);
				break;
			case MipCommandValues.kMipCmd_TransmitIRGameData:
				// Others see the sender's id, token and action, then the game type at index 4.
				byte[] packet = new byte[] {data[1], data[2], data[3], data[4], data[0]};
				for (MipRobotStandIn other : switchedOn()) {
					if (other != this) {
						other.receiveIr(packet);
					}
				}
				break;
			case MipCommandValues.kMipCmd_SetVolume:
				volume = data[0];
				break;
			case MipCommandValues.kMipCmd_GetVolume:
				robot.reportVolume(volume);
				break;
			case MipCommandValues.kMipCmd_GetSoftwareVersion:
				if (firmware != null && chipMode == BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonAppMode) {
					try {
						robot.reportSoftwareVersion(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(firmware));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				break;
			case MipCommandValues.kMipCmd_GetWeight:
				robot.reportWeight((byte) weight);
				break;
			case MipCommandValues.kMipCmd_GetBleModuleVersion:
				robot.reportBleModuleVersion("1.0");
				break;
			case MipCommandValues.kMipCmd_SetName:
				name = new String(data);
				break;
			case MipCommandValues.kMipCmd_SetBroadcastData:
				for (int i = 0; i + 1 < data.length; i += 2) {
					if (data[i] == MipCommandValues.kMipBroadcastDataAvatarIcon) {
						avatar = data[i + 1];
					}
				}
				break;
			case MipCommandValues.kMipCmd_SaveBroadcastDataFlash:
				savedAvatar = avatar;
				break;
			case MipCommandValues.kMipCmd_SetActivationProductUploaded:
				activationUploaded = true;
				break;
			case MipCommandValues.kMipCmd_SetActivationHackerUploaded:
				hackerUploaded = true;
				break;
			case MipCommandValues.kMipCmd_GetChipStatus:
				robot.chipMode = chipMode;
				break;
			case MipCommandValues.kMipCmd_RestartChip:
				chipMode = BluetoothRobotConstants.nuvotonBootloaderMode.values()[data[0]];
				robot.reportChipStatus(chipMode);
				break;
			case MipCommandValues.kMipCmd_FirmwareData:
				firmwareCache.write(data, 0, data.length);
				break;
			case MipCommandValues.kMipCmd_FirmwareWrite:
				// Written to the chip in 1 KB steps; then the robot runs the new firmware.
				int size = firmwareCache.size();
				for (int written = Math.min(1024, size); ; written = Math.min(written + 1024, size)) {
					robot.reportFirmwareToChip(written);
					if (written == size) {
						break;
					}
				}
				firmwareCache.reset();
				firmware = CURRENT_FIRMWARE;
				chipMode = BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonAppMode;
				robot.reportFirmwareComplete(BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_Success);
				break;
		}
	}
}
