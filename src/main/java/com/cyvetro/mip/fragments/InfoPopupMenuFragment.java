/*
 * Shows an overlay popup menu and blocks touches to the screen beneath it. onCreateView sets the
 * static isPoped flag, makes the touch area a translucent surface drawn on top, and tells the
 * listener the popup is shown. The close button tells the listener it is hidden, clears isPoped
 * and removes whatever fragment sits in view_id_overlay. The listener has to be set before
 * onCreateView runs, or the show notification is missed.
 */
package com.cyvetro.mip.fragments;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;

public class InfoPopupMenuFragment extends BaseViewFragment implements View.OnTouchListener{
	
	private InfoPopupMenuFragmentListener                 infoPopupMenuFragmentListener = null;
	/**
	 * Static, so it is shared by every instance and stays after the view is gone; only the close
	 * button clears it.
	 */
	public static boolean isPoped;
	protected SurfaceView touchArea;

	public void setInfoPopupMenuFragmentListener(InfoPopupMenuFragmentListener l) {
		infoPopupMenuFragmentListener = l;
	} 

	public interface InfoPopupMenuFragmentListener  {
		public void showInfoPopupMenuFragment();
		public void hideInfoPopupMenuFragment();
	}
	
	public InfoPopupMenuFragment() {
		super(R.layout.infopopup_menu);
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		isPoped = true;
		Button closeButton = (Button) v.findViewById(R.id.btn_popup_close);
		touchArea = (SurfaceView) v.findViewById(R.id.view_id_touch_area);
		touchArea.setZOrderOnTop(true);
        touchArea.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		if (closeButton != null) {
			closeButton.setOnClickListener(
					new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (infoPopupMenuFragmentListener != null) {
								infoPopupMenuFragmentListener.hideInfoPopupMenuFragment();
							}
							isPoped = false;
							// Removes by container id rather than by this instance, so it assumes
							// the popup was added to view_id_overlay.
							FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
						}
					}
					);
		}
		
		if (infoPopupMenuFragmentListener != null) {
			infoPopupMenuFragmentListener.showInfoPopupMenuFragment();
		}
		
		touchArea.setOnTouchListener(this);
		return v;
	}
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		
		// Consuming every event on the full-area surface keeps taps from reaching the views under
		// the popup.
		return true;
	}
}
