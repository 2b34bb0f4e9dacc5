/*
 * Builds the information tab, which shows the app version, the connected robot's firmware details
 * and, when it applies, a button that opens the firmware update screen. The firmware text stays
 * "unknown" with no robot and shows a multiple-robot message with more than one. Otherwise it
 * combines the firmware date, the voice firmware version and the Bluetooth module version. The
 * update button is hidden when no robot is connected, when the robot lacks DFU support, or when
 * the bundled firmware date is earlier than the robot's.
 */
package com.cyvetro.mip.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingInfoTabFragment extends BaseViewFragment
{
    public SettingInfoTabFragment(int _viewId)
    {
        super(_viewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without a parent container no view is built and null is returned.
        if(container == null)
        {
            return null;
        }

        View view = null;

        LocaleLoader.getInstance().setup(getResources());
        view = super.onCreateView(inflater, container, savedInstanceState);

        autoResizeToChildView((ViewGroup)view);

        TextView appVersionText = (TextView)view.findViewById(R.id.text_id_app_version);
        try
        {
            // Reads versionName from the package manager; if the lookup throws, the exception is
            // printed and the label keeps its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            appVersionText.setText(version);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        TextView firmwareVersionText = (TextView)view.findViewById(R.id.text_id_firmware_version);
        firmwareVersionText.setText("unknown");

        MipRobot firstMip = MipRobotFinder.getInstance().firstConnectedMip();

        List<MipRobot> mips = MipRobotFinder.getInstance().getMipsConnected();
        if (mips.size() > 1) {
            firmwareVersionText.setText(R.string.settings_tab03_multiple_mip);
        } else if (firstMip != null) {
            // Example: a voice version of 5 and a null module version give "d" plus the date as
            // day, month and two-digit year, then " v5 b"; a null date leaves the date part empty.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
            firmwareVersionText.setText("d" +
                    (firstMip.mipFirmwareVersionDate == null ? "" : sdf.format(firstMip.mipFirmwareVersionDate))
                    + " v" + String.valueOf(firstMip.mipVoiceFirmwareVersion) +
                    " b" + (firstMip.bleModuleSoftwareVersion != null ? firstMip.bleModuleSoftwareVersion : "") );
        }

        final Button btn_firmware_update = (Button)view.findViewById(R.id.btn_id_setting_firmware_update);

        addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_setting_firmware_update));

        // Firmware update needs a connected MiP
        if (firstMip == null)
        {
            btn_firmware_update.setVisibility(View.INVISIBLE);
            return view;
        }

        // A fixed US locale keeps the yyyyMMdd digits independent of the device language when
        // parsing and formatting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        MipRobot mip = firstMip;

        Date thismipFirmwareVersionDate = null;
        try {
            // When the robot reports no firmware date, a fixed date is parsed instead, so the
            // comparison below still has a value.
            if (MipRobotFinder.getInstance().firstConnectedMip().mipFirmwareVersionDate == null)
                thismipFirmwareVersionDate = sdf.parse("29990909");
            else
                thismipFirmwareVersionDate = MipRobotFinder.getInstance().firstConnectedMip().mipFirmwareVersionDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }


        Log.d("SettingViewFragment", "mip.isDFUSupported) " +mip.isDFUSupported);

        Date currentAppFireware = null;

        Log.d("SettingViewFragment", " sdf.format(thismipFirmwareVersionDate) "+ sdf.format(thismipFirmwareVersionDate));

        try
        {
             currentAppFireware = sdf.parse(BootloaderViewFragment.MIP_FIRMWARE_DATE_STRING);
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        Log.d("SettingViewFragment", " sdf.format(currentAppFireware) "+ sdf.format(currentAppFireware) +
                " sdf.format(thismipFirmwareVersionDate) "+ sdf.format(thismipFirmwareVersionDate));


        // Both operands are evaluated. The button is hidden if DFU is unsupported or the bundled
        // date is strictly earlier than the robot's, so an equal or later bundled date keeps it
        // visible when DFU is supported.
        if (!mip.isDFUSupported|currentAppFireware.before(thismipFirmwareVersionDate))
        {

            btn_firmware_update.setVisibility(View.INVISIBLE);

        }


        if(btn_firmware_update != null)
        {

            btn_firmware_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click shows a new bootloader fragment in the overlay container.
                    BootloaderViewFragment fragment = new BootloaderViewFragment();
                    FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), fragment, R.id.view_id_overlay, true);
                }
            });

        }
        return view;
    }
}
