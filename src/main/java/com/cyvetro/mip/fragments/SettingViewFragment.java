/*
 * Shows a settings overlay for a connected robot, with four tabs, a confirm button and a
 * disconnect button. The constructor defaults the static tab selection to the first tab and calls
 * getMipVolumeLevel on each connected robot. onCreateView inflates the layout, turns the first
 * connected robot's avatar number into the static avatarIconIndex, and shows the sub-fragment for
 * the remembered tab in the settings content area. A tab click maps the view id back to a BUTTON,
 * records it in the static selectedButtonType, marks only that tab selected and swaps in its
 * sub-fragment. An optional listener is told show at the end of onCreateView and hide on confirm.
 */
package com.cyvetro.mip.fragments;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobot;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotFinder;
import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

public class SettingViewFragment extends BaseViewFragment {

	/**
	 * Maps each of the four tab views to its layout id. The view field lives on the shared enum
	 * constant, not on one fragment instance, and each onCreateView call overwrites it with the
	 * newly inflated tab view.
	 */
	private enum BUTTON {
		TAB_01 (R.id.btn_id_tab_01),
		TAB_02 (R.id.btn_id_tab_02),
		TAB_03 (R.id.btn_id_tab_03),
		TAB_04 (R.id.btn_id_tab_04);
		
		public final int buttonId;
		public View view;
		private BUTTON (int buttonId) {
			this.buttonId = buttonId;
		}
		
		/**
		 * Linear search over the four constants. An id that is not a tab returns null, and the
		 * click listener then does nothing.
		 */
		public static BUTTON getButton (int buttonId) {
			for (BUTTON button : BUTTON.values()) {
				if (buttonId == button.buttonId) {
					return button;
				}
			}
			return null;
		}
	}
	
	/**
	 * Pairs each supported locale with an unselected icon (iconId) and a selected icon (iconOnId).
	 */
	public enum LANGUAGE {
		ENGLISH (LocaleLoader.Locales.EN, R.drawable.img_settings_off_en, R.drawable.img_settings_on_en),
		LANGUAGE02 (LocaleLoader.Locales.JA, R.drawable.img_settings_off_jp, R.drawable.img_settings_on_jp),
		LANGUAGE03 (LocaleLoader.Locales.DE, R.drawable.img_settings_off_de, R.drawable.img_settings_on_de),
		LANGUAGE04 (LocaleLoader.Locales.CN, R.drawable.img_settings_off_sc, R.drawable.img_settings_on_sc),
		LANGUAGE05 (LocaleLoader.Locales.IT, R.drawable.img_settings_off_it, R.drawable.img_settings_on_it),
		LANGUAGE06 (LocaleLoader.Locales.FR, R.drawable.btn_icon_language_off_fr, R.drawable.btn_icon_language_on_fr),
		LANGUAGE07 (LocaleLoader.Locales.NL, R.drawable.btn_icon_language_off_nl, R.drawable.btn_icon_language_on_nl),
		LANGUAGE08 (LocaleLoader.Locales.SV, R.drawable.btn_icon_language_off_sw, R.drawable.btn_icon_language_on_sw),
		LANGUAGE09 (LocaleLoader.Locales.ES, R.drawable.btn_icon_language_off_es, R.drawable.btn_icon_language_on_es)
		;

		public final LocaleLoader.Locales locale;
		public final int iconId;
		public final int iconOnId;
		private LANGUAGE (LocaleLoader.Locales locale, int iconId, int iconOnId) {
			this.locale = locale;
			this.iconId = iconId;
			this.iconOnId = iconOnId;
		}
		
		/**
		 * Identity comparison is exact for enum constants. A locale with no entry returns null, so
		 * callers must handle that case.
		 */
		public static LANGUAGE getLanguage (LocaleLoader.Locales locale) {
			for (LANGUAGE language : LANGUAGE.values()) {
				if (language.locale == locale) {
					return language;
				}
			}
			return null;
		}
	}
	
	/**
	 * Static, so it outlives this fragment, and a later instance starts on whichever tab was last
	 * clicked.
	 */
	public static BUTTON selectedButtonType;
	/**
	 * Zero-based index into SelectMipViewFragment.IMAGE_ID_AVATARS, written in onCreateView from
	 * the robot's one-based avatar number.
	 */
	public static int avatarIconIndex;
	private ColorMatrixColorFilter colorfilter;
	private ColorMatrixColorFilter greyfilter;
	public static boolean isPressedSetting;
	
	public interface SettingViewFragmentListener {
		public void showSettingViewFragment();
		public void hideSettingViewFragment();
	}
	
	private SettingViewFragmentListener settingViewFragmentListener = null;
	
	public SettingViewFragment() {
		super(R.layout.setting_view);
		
		// Saturation 1 leaves colours unchanged and saturation 0 maps them to greyscale, which
		// gives a normal filter and a grey filter.
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(1);
		colorfilter = new ColorMatrixColorFilter(cm);
		
		cm = new ColorMatrix();
		cm.setSaturation(0);
		greyfilter = new ColorMatrixColorFilter(cm);
		
		// Only the first instance sets this default; later instances keep the tab chosen before.
		if (selectedButtonType == null) {
			selectedButtonType = BUTTON.TAB_01;
		}
		
		// Runs once for each connected robot every time the fragment is constructed.
		for (MipRobot mip : MipRobotFinder.getInstance().getMipsConnected()) {
 			mip.getMipVolumeLevel();
		}
	}

  	@Override 
	public void onDestroyView() {
		super.onDestroyView();
		
		// Because the listener is dropped here, a recreated view only notifies a listener that was
		// set again before its onCreateView.
		settingViewFragmentListener = null;
		
		System.gc();
		
		Log.d("destroy", "Settings onDestroyView " + this);
	} 
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("destroy", "Settings onDestroy " + this);
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("destroy", "Settings onCreateView" + this);
		
		// With no container there is nowhere to attach the view, so no view and no click handlers
		// are created.
		if (container == null) {
			return null;
		}

		LocaleLoader.getInstance().setup(getResources());
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		//confirm button click event
		Button confirmBtn = (Button) view.findViewById(R.id.btn_id_confirm);
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
				SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button2);
				if (settingViewFragmentListener != null) {
					settingViewFragmentListener.hideSettingViewFragment();
				}
			}
		});
		
		
		Button btn_id_disconnect = (Button) view.findViewById(R.id.btn_id_disconnect);
		btn_id_disconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
				
				FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
				FragmentHelper.clearAllBackStackFragments(getActivity().getSupportFragmentManager());
				SelectMipViewFragment selectMipViewFragment = new SelectMipViewFragment();
				FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), selectMipViewFragment, R.id.view_id_content, false);
				
				
			}
		});
		
		//initialize avatar icon index
		MipRobot connectedMip = MipRobotFinder.getInstance().firstConnectedMip();
		// Stays at avatar 1 when no robot is connected or the robot has no broadcast data.
		byte currentAvatar = 1;
		if(connectedMip!=null && connectedMip.customBroadcastData != null)
		{
			// byteValue keeps only the low 8 bits, so a value of 200 reads as -56, and the range
			// check below then resets it to 1.
			currentAvatar = connectedMip.customBroadcastData.get(MipCommandValues.kMipBroadcastDataAvatarIcon).byteValue();
		}
		// A number outside 1..the avatar count falls back to 1. For example, avatar 3 gives
		// index 2.
		if (currentAvatar > SelectMipViewFragment.IMAGE_ID_AVATARS.length || currentAvatar < 1) {
			currentAvatar = 1;
		}
		avatarIconIndex = currentAvatar - 1;
		//SettingMyMipTabFragment
		SettingMyMipTabFragment tab01SubViewFragment = new SettingMyMipTabFragment(R.layout.setting_tab01_view);
		// All four sub-fragments are created on every onCreateView so the click listener can reuse
		// them. Only the one matching selectedButtonType is switched into view_id_setting_content
		// now.
		if (selectedButtonType == BUTTON.TAB_01) {
			FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab01SubViewFragment, R.id.view_id_setting_content, false);
		}
		
		//setting general tab fragment
		SettingGeneralTabFragment tab02SubViewFragment = new SettingGeneralTabFragment(R.layout.setting_tab02_view);
		if (selectedButtonType == BUTTON.TAB_02) {
			FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab02SubViewFragment, R.id.view_id_setting_content, false);
		}
		
		//setting information tab fragment
		SettingInfoTabFragment tab03SubViewFragment = new SettingInfoTabFragment(R.layout.setting_tab03_view);
		if (selectedButtonType == BUTTON.TAB_03) {
			FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab03SubViewFragment, R.id.view_id_setting_content, false);
		}
				
		//setting language tab fragment
		SettingLangTabFragment tab04SubViewFragment = new SettingLangTabFragment(R.layout.setting_tab04_view);
		if (selectedButtonType == BUTTON.TAB_04) {
			FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab04SubViewFragment, R.id.view_id_setting_content, false);
		}
		
		//tab menu button onClickListener
		View.OnClickListener tabMenuButtonsClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int buttonId = v.getId();
				
				BUTTON button = BUTTON.getButton(buttonId);
				
				if (button != null) {
					
					selectedButtonType = button;
					
					SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
					
					//update all tab buttons state
					for (BUTTON tabButton : BUTTON.values()) {
						// Exactly one tab ends up selected. For example, clicking TAB_03 sets it
						// true and sets TAB_01, TAB_02 and TAB_04 false.
						tabButton.view.setSelected(tabButton == button);
					}
					
					// Reuses the instances created in this onCreateView call, so returning to a
					// tab shows the same sub-fragment object, not a new one.
					if (button == BUTTON.TAB_01) {
						FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab01SubViewFragment, R.id.view_id_setting_content, false);
					} else if (button == BUTTON.TAB_02) {
						FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab02SubViewFragment, R.id.view_id_setting_content, false);
					} else if (button == BUTTON.TAB_03) {
						FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab03SubViewFragment, R.id.view_id_setting_content, false);
					} else if (button == BUTTON.TAB_04) {
						FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), tab04SubViewFragment, R.id.view_id_setting_content, false);
					}
					
				}
				
			}
		};
		
		//get all tab menu buttons
		BUTTON[] buttons = BUTTON.values();
		for (BUTTON button : buttons) {
			View buttonView = view.findViewById(button.buttonId);
			buttonView.setOnClickListener(tabMenuButtonsClickListener);
			// Stored here because the click listener reads tabButton.view for every tab.
			button.view = buttonView;
			
			// Sets only the initial highlight. The other tabs need no clearing because their views
			// were just inflated.
			if (selectedButtonType == button) {
				buttonView.setSelected(true);
			}
		}
		
		// The show notification fires only if a listener was set before the view is created.
		if (settingViewFragmentListener != null) {
			settingViewFragmentListener.showSettingViewFragment();
		}
		
		//addViewToAutoResizeMachine
		addViewToAutoResizeMachine(view.findViewById(R.id.img_setting_bg_id));
		addViewToAutoResizeMachine(view.findViewById(R.id.tab_menu_layout_id));
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_tab_01));
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_tab_02));
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_tab_03));
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_tab_04));
		// tab_05 is resized with the others but is not a BUTTON constant, so it gets no tab click
		// handler here.
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_tab_05));
		addViewToAutoResizeMachine(view.findViewById(R.id.btn_id_disconnect));
		
		return view;
	}
	
	/**
	 * Call this before onCreateView for the show notification to reach the listener. onDestroyView
	 * clears the listener again.
	 */
	public void setSettingViewFragmentListener(SettingViewFragmentListener settingViewFragmentListener) {
		this.settingViewFragmentListener = settingViewFragmentListener;
	}
		
}
