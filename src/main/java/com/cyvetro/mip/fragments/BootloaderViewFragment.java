/*
 * Drives a firmware update of the connected robot's Nuvoton chip and shows its progress on screen.
 * The robot is looked up when the fragment is built and made the callback target in onCreateView.
 * A click on the update button checks the battery reading and then, on a worker thread, switches
 * the chip to bootloader mode, waits for it, reads the firmware image from raw resources and hands
 * it to the robot. The robot reports back through the MipRobotInterface callbacks, which post to
 * the UI thread to update the text and progress bar, and on success replace the screen with
 * SelectMipViewFragment. firmwarefilesize is written by the worker thread and read by those
 * callbacks.
 */
package com.cyvetro.mip.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader.BRNuvotonBootloaderService;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

//Updates the firmware of the connected mip through the Nuvoton bootloader
public class BootloaderViewFragment extends BaseViewFragment implements MipRobot.MipRobotInterface {

    public static boolean isPressedBootloader=false;
    /**
     * Raw resource id of the firmware image read by the update thread; the version shown in the
     * status text is written separately in onCreateView.
     */
    int Firmware = R.raw.mip_nuvotonaprom_2015091601;

    /**
     * Byte count of the firmware image, 0 until the update thread has read it.
     */
    int firmwarefilesize;

    /**
     * Looked up once when the fragment object is built, so it is null if no robot was connected at
     * that moment; the null checks below guard against that.
     */
    MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();
    public static String MIP_FIRMWARE_VERSION = "d160915";
    public static String MIP_FIRMWARE_DATE_STRING = "20150916";//yyyymmdd

    /**
     * Set true in onStart and false in onStop and read through isActivityVisible; being static, it
     * reflects whichever instance was started or stopped last.
     */
    private static boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }
    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
    }


    private ProgressBar progressBar;
    /**
     * Static, so the callbacks write to the TextView of whichever instance created its view last.
     */
    private static TextView updateStatus;

    private BootloaderViewFragmentListener bootloaderViewFragmentListener = null;

    public BootloaderViewFragment() {
        super(R.layout.bootloader_view);
    }


    @Override
    public void onStart() {
        super.onStart();
        BootloaderViewFragment.activityResumed();
    }


    @Override
    public void onStop() {
        BootloaderViewFragment.activityPaused();
        super.onStop();
    }

    public interface BootloaderViewFragmentListener {
        void showBootloaderViewFragment();
        void hideBootloaderViewFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the listener when the view goes, so a later view only calls
        // showBootloaderViewFragment if a listener is set again.
        bootloaderViewFragmentListener = null;

        System.gc();
        Log.d("BootloaderViewFragment", "Bootloader onDestroyView " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("BootloaderViewFragment", "Bootloader onDestroy " + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BootloaderViewFragment", "Bootloader onCreateView" + this);

        // With no parent container nothing is inflated, and no robot callback or button handler is
        // registered.
        if(container == null)
        {
            return null;
        }

        // Locale setup runs before inflation and before any string below is looked up.
        LocaleLoader.getInstance().setup(getResources());

        View view = super.onCreateView(inflater, container, savedInstanceState);
        autoResizeToChildView((ViewGroup) view);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        updateStatus = (TextView)view.findViewById(R.id.text_id_firmware_update_status);
        updateStatus.setText(getActivity().getResources().getText(R.string.mip_firmware) + " v2015091601");
        // Registers this fragment as the receiver of the robot's callbacks, which is how the
        // progress and completion methods below get called.
        if (mip != null) mip.setCallbackInterface(this);
        // Only a listener set before onCreateView is told to show this fragment.
        if ((bootloaderViewFragmentListener != null))
        {
            bootloaderViewFragmentListener.showBootloaderViewFragment();

        }

        final Button updateFirmwareButton =  (Button)view.findViewById(R.id.btn_id_firmware_update);
        if (updateFirmwareButton != null) {
            updateFirmwareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled as soon as a click is handled, so a second tap is
                    // ignored; it is enabled again only in the low-battery branch.
                    if(updateFirmwareButton.isEnabled()) {
                        updateFirmwareButton.setEnabled(false);
                        double NowPower = mip != null ? mip.batteryLevel : 0;
                        // Maps the raw battery reading linearly so that 77 gives 0 and 124 gives
                        // 10; for example 100 gives (23 / 47) * 10 = 4.89, truncated to 4, and 85
                        // gives 1.70, truncated to 1.
                        int NowPowerPercentage = (int) ((NowPower - 77) / (124 - 77) * 10);
                        Log.d("BootloaderViewFragment", "updateFirmwareButton click mip.batteryLevel" + NowPowerPercentage);
                        // Results of 0 or 1 take the else branch, which re-enables the button and
                        // shows the low-battery toast; any other result starts the update when a
                        // robot is present.
                        if ((NowPowerPercentage < 0 | NowPowerPercentage > 1)) {
                            if (mip != null) {
                                // The wait for the chip and its pause run off the UI thread, so the
                                // screen keeps answering meanwhile.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A chip still running its application is first asked to
                                        // restart into bootloader mode; a chip in any other mode
                                        // is left as it is.
                                        if (mip.readNuvotonChipStatus_im()
                                                == BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonAppMode) {
                                            mip.restartNuvotonChipToMode(BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonBootloaderMode);
                                        }

                                        // Polls the chip status until it no longer reports
                                        // application mode, then pauses one second before any data
                                        // is read or sent.
                                        while (mip.readNuvotonChipStatus_im()
                                                == BluetoothRobotConstants.nuvotonBootloaderMode.kNuvotonAppMode) {
                                            Log.d("BootloaderViewFragment", "mip.readNuvotonChipStatus_im() "+ mip.readNuvotonChipStatus_im());
                                            //Wait.
                                        }

                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        InputStream inputStream = null;
                                        try {
                                            inputStream = getResources().openRawResource(Firmware);
                                            // The array is sized from available() and filled by
                                            // readFully, which throws an EOFException if the
                                            // stream ends before the array is full; any
                                            // IOException is logged and nothing is sent.
                                            int filesize = inputStream.available();
                                            byte[] filebytearr = new byte[filesize];

                                            new DataInputStream(inputStream).readFully(filebytearr);
                                            // Set before the bytes are handed to the robot, because
                                            // the progress callbacks divide by this value.
                                            firmwarefilesize = filesize;
                                            mip.sendFirmwareDataToCache_im(filebytearr);
                                            Log.d("BootloaderViewFragment", "filebytearr.length " + filebytearr.length);
                                        } catch (IOException e) {
                                            Log.e("BootloaderViewFragment", e.getMessage());
                                        }
                                        finally {
                                            // The stream is closed whether the read succeeded or
                                            // not.
                                            if (inputStream != null) {
                                                try {
                                                    inputStream.close();
                                                } catch (IOException e) {
                                                    Log.e("BootloaderViewFragment", e.getMessage());
                                                }
                                            }
                                        }
                                    }
                                }).start();
                            }
                        } else {
                            updateFirmwareButton.setEnabled(true);
                            Toast.makeText(getActivity(), R.string.firmware_update_battery_too_low, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        return view;
    }

    /**
     * Must be called before onCreateView for the show call there to happen, and again after
     * onDestroyView, which clears it.
     */
    public void setBootloaderViewFragmentListener(BootloaderViewFragmentListener listener) {
        this.bootloaderViewFragmentListener = listener ;
    }


    /**
     * First-stage progress: the count shown is packetIndex from the bootloader service times 20,
     * not the sent argument. With packetIndex 50 and a 10000-byte image the text reads "(1000 /
     * 10000)" and the bar is set to 1000 * 100 / 10000 = 10; multiplying by 100 before the integer
     * division keeps small fractions from rounding to 0.
     */
    @Override
    public void mipRobotFirmwareSent(MipRobot robot, final int sent) {
        Log.d("BootloaderViewFragment", "MipRobotFirmwareSent(int sent) " + sent);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatus.setText(getActivity().getResources().getString(R.string.update_firmware_masage_4) + " (" + BRNuvotonBootloaderService.packetIndex*20 + " / " + firmwarefilesize + ")");
                progressBar.setProgress(BRNuvotonBootloaderService.packetIndex*20*100 / firmwarefilesize);
            }

        });
    }

    /**
     * Second-stage progress, taken from the sent argument instead; sent 5000 of a 10000-byte image
     * sets the bar to 50, reusing the same bar from 0 to 100.
     */
    @Override
    public void mipRobotFirmwareToChip(MipRobot robot, final int sent) {
        Log.d("BootloaderViewFragment", "MipRobotFirmwareSent(int sent) " + sent);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatus.setText(getActivity().getResources().getString(R.string.update_firmware_masage_5) + " (" + sent + " / " + firmwarefilesize + ")");
                progressBar.setProgress(sent*100 / firmwarefilesize);
            }

        });
    }
    /**
     * Chip status reports reach this screen but leave it unchanged.
     */
    @Override
    public void mipRobotNuvotonChipstatus(MipRobot robot, BluetoothRobotConstants.nuvotonBootloaderMode NuvotonChipstatus) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }

        });
    }


    /**
     * Runs on the UI thread. Success plays a sound, removes the overlay fragment, clears the back
     * stack and shows SelectMipViewFragment in the content area; bad firmware data has its own
     * message, while update failure and every other status share one message.
     */
    @Override
    public void mipRobotFirmwareCompleteStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareCompleteStatus NuvotonFirmwareCompleteStatus) {
        final BluetoothRobotConstants.nuvotonFirmwareCompleteStatus finalNuvotonFirmwareCompleteStatus = NuvotonFirmwareCompleteStatus;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (finalNuvotonFirmwareCompleteStatus) {
                    case kNuvotonFirmwareCompleteStatus_Success:
                        updateStatus.setText(getActivity().getResources().getString(R.string.update_firmware_masage_6));
                        SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
                        FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
                        FragmentHelper.clearAllBackStackFragments(getActivity().getSupportFragmentManager());
                        BaseViewFragment fragment = new SelectMipViewFragment();
                        FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), fragment, R.id.view_id_content, false);
                        break;
                    case kNuvotonFirmwareCompleteStatus_UpdateFailure:

                        updateStatus.setText(getActivity().getResources().getString(R.string.update_firmware_masage_9));
                        break;
                    case kNuvotonFirmwareCompleteStatus_BadFirmwareData:

                        updateStatus.setText(getActivity().getResources().getString(R.string.update_firmware_masage_8));
                        break;
                    default:
                        updateStatus.setText(getActivity().getResources().getString(R.string.update_firmware_masage_9));
                        break;
                }
            }

        });
    }

    /**
     * Both matched statuses leave the screen unchanged, and any other status matches no case.
     */
    @Override
    public void mipRobotFirmwareDataStatus(MipRobot robot, BluetoothRobotConstants.nuvotonFirmwareStatus NuvotonFirmwareStatus) {
        final BluetoothRobotConstants.nuvotonFirmwareStatus finalNuvotonFirmwareStatus = NuvotonFirmwareStatus;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (finalNuvotonFirmwareStatus) {
                    case kNuvotonFirmwareFileStartAddress_Error:

                        break;
                    case kNuvotonFirmwareFileToBigging_Error:

                        break;

                }
            }

        });
    }


    /**
     * Outside debug builds, records the connection time in whole seconds in connectedTime.
     */
    @Override
    public void mipDeviceReady(MipRobot robot) {

        if(!Settings.isDebug())
        {
            connectedTime = System.currentTimeMillis() / 1000;
        }

    // A non-zero packetIndex in the bootloader service means packets have already been counted, so
    // the robot is asked to write the next ones when it reports ready again.
    if (BRNuvotonBootloaderService.packetIndex!=0)
    {

        robot.writeNextPackets_im();
    }

    }

    /**
     * This and the callbacks below are required by MipRobotInterface; this screen takes no action
     * on them, and the received-command hook always returns false.
     */
    @Override
    public void deviceNotMip() {

    }

    @Override
    public void mipDeviceDisconnected(MipRobot robot) {

    }

    @Override
    public boolean mipRobotBluetoothDidProcessedReceiveRobotCommand(MipRobot robot, RobotCommand responseCode) {
        return false;
    }

    @Override
    public void mipRobotDidReceiveBatteryLevelReading(MipRobot robot, int batteryLevel) {

    }

    @Override
    public void mipRobotDidReceiveSoftwareVersion(MipRobot robot, Date result, int resultCode) {

    }

    @Override
    public void mipRobotDidReceiveHeadLedUpdate(MipRobot robot, MipCommandValues.kMipHeadLedValue head1, MipCommandValues.kMipHeadLedValue head2, MipCommandValues.kMipHeadLedValue head3, MipCommandValues.kMipHeadLedValue head4) {

    }

    @Override
    public void mipRobotDidReceiveChestRGBLedUpdate(MipRobot robot, int red, int green, int blue, int blending_Time) {

    }

    @Override
    public void mipRobotDidReceiveChestRGBLedFlash(MipRobot robot, int red, int green, int blue, int blending_Time, int Loop) {

    }

    @Override
    public void mipRobotDidReceiveIRRemoteEnabled(MipRobot robot, boolean isEnabled) {

    }

    @Override
    public void mipRobotDidReceiveIRCommand(MipRobot robot, ArrayList<Byte> IRCommand, int mode) {

    }

    @Override
    public void mipRobotDidReceiveOtherMipDetectionModeOn(MipRobot robot, boolean isEnabled) {

    }

    @Override
    public void mipRobotDidReceiveOdometerReading(MipRobot robot, long odometerReading) {

    }

    @Override
    public void mipRobotDidReceiveVolumeLevel(MipRobot robot, int volume) {

    }

    @Override
    public void mipRobotDidDetectOtherMip(MipRobot robot, int id) {

    }

    @Override
    public void mipRobotDidReceiveGesture(MipRobot robot, byte val) {

    }

    @Override
    public void mipRobotDidReceiveShake(MipRobot robot) {

    }

    @Override
    public void mipRobotDidReceivePosition(MipRobot robot, byte val) {

    }

    @Override
    public void mipRobotDidReceiveNumberOfClaps(MipRobot robot, int numberOfClaps) {

    }

    @Override
    public void mipRobotDidReceiveClapDetectionStatusIsEnabled(MipRobot robot, boolean isEnabled, long time) {

    }

    @Override
    public void mipRobotDidReceiveGestureMode(MipRobot robot, byte val) {

    }

    @Override
    public void mipRobotDidReceiveGameMode(MipRobot robot, byte val) {

    }

    @Override
    public void mipRobotDidReceiveWeightReading(MipRobot robot, byte rawWeight, boolean isHoldingWeight) {

    }

    @Override
    public void mipRobotDidReceiveToyActivationStatus(MipRobot robot, boolean activateShoulderCannons, boolean isToyStandActivated, boolean activateShoulderCapWeapons, boolean isCollisionDetectionMode) {

    }

    @Override
    public void mipRobotDidReceiveHardwareVersion(MipRobot robot, int major, int minor) {

    }

    @Override
    public void mipRobotDidReceiveUserData(MipRobot robot, ArrayList<Byte> data) {

    }

    @Override
    public void mipRobotDidReceiveRadarMode(MipRobot robot, byte mode) {

    }

    @Override
    public void mipRobotDidReceiveRadarResponse(MipRobot robot, byte position) {

    }


    /**
     * Bootloader-mode reports are ignored here; the update thread reads the chip status directly
     * instead.
     */
    @Override
    public void mipRobotIsCurrentlyInBootloader(MipRobot robot, boolean isInBootloaderMode) {

    }

}
