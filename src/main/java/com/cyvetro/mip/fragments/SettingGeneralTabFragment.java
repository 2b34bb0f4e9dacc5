/*
 * Builds the general settings tab, where the user picks single or dual joystick driving and sets
 * the volume of connected MiP robots. onCreateView inflates the layout through the base class,
 * highlights the joystick button that matches the saved drive mode, and seeds the volume slider
 * from the first connected robot. Joystick clicks update both the static isUseSingleJoystick flag
 * and the saved drive-mode setting. Releasing the slider pushes the new level to every connected
 * robot. The field mipVolume holds the last applied level, so a release at an unchanged position
 * sends nothing.
 */
package com.cyvetro.mip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import java.util.List;

public class SettingGeneralTabFragment extends BaseViewFragment
{
    public SettingGeneralTabFragment(int _viewId)
    {
        super(_viewId);
    }
    /**
     * Static, so other classes can read the chosen joystick mode without a reference to this
     * fragment; only the joystick buttons here set it.
     */
    public static boolean isUseSingleJoystick = false;
    /**
     * Last volume read from or sent to the robots; onStopTrackingTouch compares against it to skip
     * sends when the slider ends where it started.
     */
    private int mipVolume = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(container == null)
        {
            return null;
        }

        // Only the first connected robot's volume seeds the slider; with none connected, the
        // default of 4 is used.
        MipRobot m = MipRobotFinder.getInstance().firstConnectedMip();

        if(m != null)
        {
            mipVolume = m.mipVolume;
        }
        else
        {
            mipVolume = 4;
        }

        View view = null;

        LocaleLoader.getInstance().setup(getResources());

        view = super.onCreateView(inflater, container, savedInstanceState);

        autoResizeToChildView((ViewGroup)view);
        final Button btn_single_joystick = (Button)view.findViewById(R.id.btn_id_joystick_type01);
        final Button btn_dual_joystick = (Button)view.findViewById(R.id.btn_id_joystick_type02);

        // One listener serves both buttons: the clicked one gets the selected colours and the
        // other the normal ones, so exactly one appears selected.
        View.OnClickListener joystickTypeSelectListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
                Button select = null;
                Button unselect = null;

                if(v == btn_single_joystick)
                {
                    unselect = btn_dual_joystick;
                    select = btn_single_joystick;
                    isUseSingleJoystick = true;
                    // The saved setting stores the enum's integer value, which is read back below
                    // the next time this tab is built.
                    Settings.setInteger(getActivity(), Settings.SETTINGS_DRIVEMODE_KEY, DriveViewFragment.kDriveMode.kSingleJoystick.getValue());
                }
                else
                {
                    unselect = btn_single_joystick;
                    select = btn_dual_joystick;
                    isUseSingleJoystick = false;
                    Settings.setInteger(getActivity(), Settings.SETTINGS_DRIVEMODE_KEY, DriveViewFragment.kDriveMode.kDualJoystick.getValue());
                }

                select.setTextColor(getResources().getColor(R.color.color_setting_joystick_selected_text));
                select.setBackgroundColor(getResources().getColor(R.color.color_setting_joystick_selected_button));

                unselect.setTextColor(getResources().getColor(R.color.color_setting_joystick_text));
                unselect.setBackgroundColor(getResources().getColor(R.color.color_setting_joystick_button));

            }
        };
        btn_single_joystick.setOnClickListener(joystickTypeSelectListener);
        btn_dual_joystick.setOnClickListener(joystickTypeSelectListener);
        Button selectBtn = btn_single_joystick;
        Button unselectBtn = btn_dual_joystick;

        // Only a saved value that maps to kDualJoystick highlights the dual button; any other
        // result, including an unset or unknown value, leaves single selected.
        int driveMode = Settings.getInteger(getActivity(), "DRIVEMODE");

        if(DriveViewFragment.kDriveMode.getParamWithValue(driveMode) == DriveViewFragment.kDriveMode.kDualJoystick)
        {
            selectBtn = btn_dual_joystick;
            unselectBtn = btn_single_joystick;
        }

        selectBtn.setTextColor(getResources().getColor(R.color.color_setting_joystick_selected_text));
        selectBtn.setBackgroundColor(getResources().getColor(R.color.color_setting_joystick_selected_button));

        unselectBtn.setTextColor(getResources().getColor(R.color.color_setting_joystick_text));
        unselectBtn.setBackgroundColor(getResources().getColor(R.color.color_setting_joystick_button));

        final TextView volumeText = (TextView)view.findViewById(R.id.text_id_volume);
        final TextView volumeHint = (TextView)view.findViewById(R.id.text_id_hint);
        SeekBar seekBarVolume = (SeekBar)view.findViewById(R.id.seek_id_volume);
        // The initial level and hint are shown before the listener is attached, so this
        // setProgress sends nothing to the robots.
        seekBarVolume.setProgress(mipVolume);
        _setVolumeHint(volumeText, volumeHint, mipVolume);
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            // The level is applied only when the drag ends, not on each progress change, so one
            // drag yields at most one command per robot.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int progress = seekBar.getProgress();
                if(progress != mipVolume)
                {
                    mipVolume = progress;
                    _setVolumeHint(volumeText, volumeHint, mipVolume);

                    List<MipRobot> mipList = MipRobotFinder.getInstance().getMipsConnected();
                    for(MipRobot mip: mipList)
                    {
                        // The progress is turned into a byte through its decimal text;
                        // Byte.parseByte throws NumberFormatException for values outside
                        // -128..127.
                        mip.setMipVolumeLevel(Byte.parseByte(Integer.toString(mipVolume)));
                    }
                }
            }
        });

        return view;
    }

    /**
     * Zero means mute: both labels take the mute colour and the hint switches to the mute text,
     * while any other level restores the normal colour and hint.
     */
    private void _setVolumeHint(TextView volumeText, TextView volumeHint, int progress)
    {
        int volumeColor = getResources().getColor(R.color.color_setting_content);
        if(progress == 0)
        {
            volumeColor = getResources().getColor(R.color.color_setting_mute);
        }
        volumeText.setTextColor(volumeColor);
        volumeHint.setTextColor(volumeColor);

        if(progress == 0)
        {
            volumeHint.setText(getResources().getText(R.string.setting_volume_hint_for_mute));
        }
        else
        {
            volumeHint.setText(getResources().getText(R.string.setting_volume_hint));
        }
    }
}
