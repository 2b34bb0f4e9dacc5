package com.cyvetro.bluetoothrobotcontrollib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Replacement for the robot control library, which can't be had here (see MipRobot): finds the
 * robots that are switched on (MipRobotStandIn) and keeps the found and connected lists. It tells
 * the app by broadcasts sent with the context it was given.
 */
public class MipRobotFinder {
	public static final String MipRobotFinder_MipFound = "com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_MipFound";
	public static final String MipRobotFinder_MipListCleared = "com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_MipListCleared";
	public static final String MipRobotFinder_BluetoothError = "com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_BluetoothError";
	public static final String MipRobotFinder_MipPairedFound = "com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder_MipPairedFound";

	private static MipRobotFinder instance;

	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	/**
	 * 1: MiPs only, 0: every device.
	 */
	private int mScanOptionsFlagMask = 1;
	private boolean scanning;
	private final List<MipRobot> mipsFound = new ArrayList<MipRobot>();
	private final List<MipRobot> mipsConnected = new ArrayList<MipRobot>();
	/**
	 * One MipRobot per device address, so a robot found again is the same object.
	 */
	private final HashMap<String, MipRobot> robots = new HashMap<String, MipRobot>();

	public static MipRobotFinder getInstance() {
		if (instance == null) {
			instance = new MipRobotFinder();
		}
		return instance;
	}

	public static IntentFilter getMipRobotFinderIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(MipRobotFinder_MipFound);
		filter.addAction(MipRobotFinder_MipListCleared);
		filter.addAction(MipRobotFinder_BluetoothError);
		filter.addAction(MipRobotFinder_MipPairedFound);
		return filter;
	}

	public void setBluetoothAdapter(BluetoothAdapter adapter) {
		mBluetoothAdapter = adapter;
	}

	public void setApplicationContext(Context context) {
		mContext = context.getApplicationContext();
	}

	public void setmScanOptionsFlagMask(int mask) {
		mScanOptionsFlagMask = mask;
	}

	/**
	 * Without an enabled adapter the scan fails with a Bluetooth error. Otherwise the robots that
	 * are switched on are found on the main thread, and so is each robot switched on while the
	 * scan runs. Robots bonded to the phone (the phone's bond state) are not listed; they come in
	 * one paired broadcast.
	 */
	public void scanForMips() {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			mContext.sendBroadcast(new Intent(MipRobotFinder_BluetoothError));
			return;
		}
		scanning = true;
		found(MipRobotStandIn.switchedOn());
	}

	public void stopScanForMips() {
		scanning = false;
	}

	void found(final List<MipRobotStandIn> devices) {
		if (!scanning) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!scanning) {
					return;
				}
				ArrayList<BluetoothDevice> paired = new ArrayList<BluetoothDevice>();
				for (MipRobotStandIn standIn : devices) {
					if (!standIn.isOn() || (mScanOptionsFlagMask == 1 && !standIn.isMip())) {
						continue;
					}
					BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(standIn.address());
					standIn.advertiseName(device);
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						paired.add(device);
						continue;
					}
					MipRobot robot = robots.get(standIn.address());
					if (robot == null) {
						robot = new MipRobot(standIn);
						robots.put(standIn.address(), robot);
					}
					if (!mipsFound.contains(robot)) {
						robot.name = standIn.name();
						robot.customBroadcastData = standIn.broadcastData();
						mipsFound.add(robot);
						Intent intent = new Intent(MipRobotFinder_MipFound);
						intent.putExtra("BluetoothDevice", device);
						mContext.sendBroadcast(intent);
					}
				}
				if (paired.size() > 0) {
					Intent intent = new Intent(MipRobotFinder_MipPairedFound);
					intent.putParcelableArrayListExtra("PairedBluetoothDevices", paired);
					mContext.sendBroadcast(intent);
				}
			}
		});
	}

	public void clearFoundMipList() {
		mipsFound.clear();
		mContext.sendBroadcast(new Intent(MipRobotFinder_MipListCleared));
	}

	/**
	 * A copy: robots can connect and disconnect while the caller goes through it.
	 */
	public List<MipRobot> getMipsFoundList() {
		return new ArrayList<MipRobot>(mipsFound);
	}

	public List<MipRobot> getMipsConnected() {
		return new ArrayList<MipRobot>(mipsConnected);
	}

	public MipRobot firstConnectedMip() {
		List<MipRobot> connected = getMipsConnected();
		return connected.isEmpty() ? null : connected.get(0);
	}

	void addConnected(MipRobot robot) {
		if (!mipsConnected.contains(robot)) {
			mipsConnected.add(robot);
		}
	}

	void removeConnected(MipRobot robot) {
		mipsConnected.remove(robot);
	}

	/**
	 * Forgets everything, for a fresh start (MipRobotStandIn.reset).
	 */
	void reset() {
		scanning = false;
		mipsFound.clear();
		mipsConnected.clear();
		robots.clear();
		mScanOptionsFlagMask = 1;
	}
}
