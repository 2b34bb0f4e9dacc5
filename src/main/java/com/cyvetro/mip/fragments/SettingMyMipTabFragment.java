/*
 * Builds the My MiP tab, where the user picks an avatar icon and edits the robot's name. The arrow
 * buttons step the static SettingViewFragment.avatarIconIndex, and each step writes the new icon
 * to every connected robot's broadcast data and saves it to flash. The name field is capped at
 * MAX_NAME_LENGTH characters. Its text goes to the first connected robot when Done is pressed or
 * the field loses focus, padded with null characters. On creation the field shows the first
 * robot's trimmed name, or fixed text when no robot is connected.
 */
package com.cyvetro.mip.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

import java.util.HashMap;
import java.util.List;

public class SettingMyMipTabFragment extends BaseViewFragment
{
    public SettingMyMipTabFragment(int _viewId)
    {
        super(_viewId);
    }

    /**
     * Both the input filter and the null padding in setMipName use this length, so each name sent
     * from this tab is exactly 15 characters long.
     */
    public final int MAX_NAME_LENGTH = 15;
    /**
     * Sent in place of an empty name; the name listeners put the same text back into the field
     * when the user clears it.
     */
    public final String EMPTY_NAME = "CyveTro-MiP";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(container == null)
        {
            return null;
        }

        View view = null;
        LocaleLoader.getInstance().setup(getResources());

        view = super.onCreateView(inflater, container, savedInstanceState);
        autoResizeToChildView((ViewGroup)view);


        final Button arrowLeftButton = (Button)view.findViewById(R.id.btn_id_arrow_left);
        final Button arrowRightButton = (Button)view.findViewById(R.id.btn_id_arrow_right);
        final ImageView avatarImage = (ImageView)view.findViewById(R.id.img_id_mip_avatar_icon);
        final Button btn_edit = (Button)view.findViewById(R.id.btn_id_edit);

        final EditText mipNameEditText = (EditText)view.findViewById(R.id.text_id_mip_avatar_name);
        // LengthFilter rejects input beyond 15 characters, so typed names never exceed the padded
        // length.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(MAX_NAME_LENGTH);
        mipNameEditText.setFilters(FilterArray);

        // Shared by both arrows and the edit button: the arrows change the index and push it to
        // the robots, and every click refreshes the arrow states and the avatar image.
        View.OnClickListener avatarListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
                if(v == arrowLeftButton)
                {
                    SettingViewFragment.avatarIconIndex--;

                    setAvatarBroadcastData();
                }
                else if(v == arrowRightButton)
                {
                    SettingViewFragment.avatarIconIndex++;

                    setAvatarBroadcastData();
                }


                // Disabling the left arrow at 0 and the right arrow at the last avatar keeps the
                // index within IMAGE_ID_AVATARS; for example, with 6 avatars the right arrow turns
                // off at index 5.
                arrowLeftButton.setEnabled(SettingViewFragment.avatarIconIndex > 0);
                arrowRightButton.setEnabled(SettingViewFragment.avatarIconIndex < SelectMipViewFragment.IMAGE_ID_AVATARS.length - 1);
                avatarImage.setImageResource(SelectMipViewFragment.IMAGE_ID_AVATARS[SettingViewFragment.avatarIconIndex]);

                if(v == btn_edit)
                {

                    // The keyboard is hidden, the field is focused, and then the keyboard is shown
                    // again so that it opens for the name field.
                    InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mipNameEditText.getWindowToken(), 0);
                    mipNameEditText.requestFocus();
                    imm.showSoftInput(mipNameEditText, 0);

                }



            }
        };
        arrowLeftButton.setOnClickListener(avatarListener);
        arrowLeftButton.setEnabled(SettingViewFragment.avatarIconIndex > 0);
        avatarImage.setImageResource(SelectMipViewFragment.IMAGE_ID_AVATARS[SettingViewFragment.avatarIconIndex]);
        arrowRightButton.setOnClickListener(avatarListener);
        arrowRightButton.setEnabled(SettingViewFragment.avatarIconIndex < SelectMipViewFragment.IMAGE_ID_AVATARS.length - 1);
        btn_edit.setOnClickListener(avatarListener);

        // The watcher's callbacks are empty; names are applied only by the editor-action and focus
        // listeners below.
        mipNameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        mipNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves the name; returning false leaves the event
                // unconsumed, so the default handling still runs.
                if (actionId== EditorInfo.IME_ACTION_DONE)
                {
                    int length = mipNameEditText.getText().toString().length();
                    setMipName(mipNameEditText.getText().toString());
                    if(length==0) {
                        // setMipName has already sent EMPTY_NAME for empty input, and refilling
                        // the field with the same text keeps the display matching what was sent.
                        mipNameEditText.setText("CyveTro-MiP");
                    }
                }

                return false;
            }
        });

        mipNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus applies the name the same way Done does, so leaving the field
                // without pressing Done still saves it; both paths can run for one edit.
                if (!hasFocus)
                {

                    int length = mipNameEditText.getText().toString().length();
                    setMipName(mipNameEditText.getText().toString());
                    if(length==0) {
                        mipNameEditText.setText("CyveTro-MiP");
                    }
                }

            }
        });

        MipRobot firstMip = MipRobotFinder.getInstance().firstConnectedMip();

        if(firstMip != null)
        {
            // String.trim strips characters up to U+0020, including the null padding added by
            // setMipName, so a stored "Bob" plus twelve nulls is displayed as "Bob".
            byte[] newName = firstMip.getName().trim().getBytes();
            mipNameEditText.setText(new String(newName));
        }
        else
        {
            mipNameEditText.setText("MiP Name");
        }
        return view;
    }

    /**
     * Each connected robot gets its own map with one entry: the avatar key mapped to
     * avatarIconIndex + 1, so index 0 is sent as 1. Analytics are logged per robot unless debug is
     * on. The 200 ms sleep between setBroadcastData and saveBroadcastDataFlash runs on the calling
     * thread and blocks it for about 200 ms per robot.
     */
    public void setAvatarBroadcastData() {
        List<MipRobot> mipList = MipRobotFinder.getInstance().getMipsConnected();
        for (MipRobot mip: mipList)
        {
            HashMap<Byte, Byte> broadcastDataValues = new HashMap<Byte, Byte>();
            broadcastDataValues.put(MipCommandValues.kMipBroadcastDataAvatarIcon, Byte.valueOf((byte)(SettingViewFragment.avatarIconIndex+1)));
            mip.setBroadcastData(broadcastDataValues);

            if(!com.cyvetro.mip.Settings.isDebug())
            {
                Bundle bundle = new Bundle();
                FirebaseAnalytics.getInstance(getContext()).logEvent("MipSettings_ChangedAvatar", bundle);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mip.saveBroadcastDataFlash();

        }
    }

    /**
     * Only the first connected robot is renamed; null input or no connected robot does nothing.
     * Examples: "Bob" gets 12 nulls to reach 15 characters; an empty name becomes EMPTY_NAME's 11
     * characters plus 4 nulls; a longer name gets no padding, since spacesToAdd is then negative.
     */
    public void setMipName(String name)
    {
        if(name != null)
        {
            MipRobot mip = MipRobotFinder.getInstance().firstConnectedMip();

            if(mip != null)
            {
                String mipName = name;
                if(mipName.length() == 0)
                {
                    mipName = EMPTY_NAME;
                }
                int spacesToAdd = MAX_NAME_LENGTH - mipName.length();
                for (int i = 0; i < spacesToAdd; i++)
                {
                    mipName = mipName + "\0";
                }

                mip.setBluetoothDeviceName(mipName);

                if(!com.cyvetro.mip.Settings.isDebug())
                {
                    Bundle bundle = new Bundle();
                    FirebaseAnalytics.getInstance(getContext()).logEvent("MipSettings_ChangedName", bundle);
                }

            }
        }
    }
}
