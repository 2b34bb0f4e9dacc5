/*
 * Shows a popup in the overlay container offering a bootloader update, with close, later and
 * update-now buttons. Close and later both remove the overlay fragment, play a button sound and
 * tell the listener the popup is hidden; update now replaces the overlay with a
 * BootloaderViewFragment without notifying the listener. The listener must be set before the view
 * is created to receive the show callback from onCreateView.
 */
package com.cyvetro.mip.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

public class BootloaderPopupViewFragment extends BaseViewFragment {
	
	private BootloaderPopupViewListener bootloaderPopupViewFragmentListener;
	
	public BootloaderPopupViewFragment() {
		super(R.layout.bootloader_popup_view);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to attach the view, so nothing is inflated and the
		// show callback is skipped.
		if (container == null) {
			return null;
		}
		
		LocaleLoader.getInstance().setup(getResources());
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		Button closeButton = (Button) view.findViewById(R.id.btn_id_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close and later do the same work and differ only in the sound they play.
				FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
				SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button2);
				//call listener
				if (bootloaderPopupViewFragmentListener != null) {
					bootloaderPopupViewFragmentListener.hideBootloaderPopupViewFragment();
				}
			}
		});
		
		Button laterButton = (Button) view.findViewById(R.id.btn_id_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
				SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
				//call listener
				if (bootloaderPopupViewFragmentListener != null) {
					bootloaderPopupViewFragmentListener.hideBootloaderPopupViewFragment();
				}
			}
		});
		
		Button updateButton = (Button) view.findViewById(R.id.btn_id_update_now);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
				BootloaderViewFragment bootloaderViewFragment = new BootloaderViewFragment();
				
				// The popup is removed before the update screen is switched into the same overlay
				// container; the hide callback is not called on this path.
				FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
				FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), bootloaderViewFragment, R.id.view_id_overlay, false);
			}
		});
		
		if (bootloaderPopupViewFragmentListener != null) {
			bootloaderPopupViewFragmentListener.showBootloaderPopupViewFragment();
		}
		
		return view;
	}
	
	/**
	 * May be left null; every use checks for null first.
	 */
	public void setBootloaderViewFragmentListener(BootloaderPopupViewListener bootloaderPopupViewFragmentListener) {
		this.bootloaderPopupViewFragmentListener = bootloaderPopupViewFragmentListener;
	}
	
	/**
	 * show is called once each time the view is created, and hide when close or later is tapped.
	 */
	public interface BootloaderPopupViewListener
	{
		public void showBootloaderPopupViewFragment();
		public void hideBootloaderPopupViewFragment();
	}
	
}
