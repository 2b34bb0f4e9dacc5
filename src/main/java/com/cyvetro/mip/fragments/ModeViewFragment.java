/*
 * Presents a horizontal list of the robot's play modes as an overlay, lets the user pick one and
 * switches the main content area to that mode's fragment. The static currentMode records the
 * active mode across instances, while selectedMode holds the pending choice that starts equal to
 * it each time the view is built. The adapter colours the selected mode's icon and greys the rest,
 * and item clicks update selectedMode and the description text. The listener must be set before
 * onCreateView runs to receive the show notification sent there; the close and select buttons
 * remove the overlay.
 */
package com.cyvetro.mip.fragments;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.devsmart.android.ui.HorizontalListView;
import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;
import com.cyvetro.mip.utils.SimpleAudioPlayer;

public class ModeViewFragment extends BaseViewFragment {
	public enum MODE {
		/**
		 * Each constant holds one fragment instance built when the enum class initializes, so
		 * selecting the same mode again reuses that same fragment object.
		 */
		DRIVE (0, R.drawable.btn_mode_drive_on, new DriveViewFragment(), R.string.mode_desc_drive),
		CANS (1, R.drawable.btn_mode_cans_on, new CansViewFragment(), R.string.mode_desc_cans),
		DANCE (2, R.drawable.btn_mode_dance_on, new DanceViewFragment(), R.string.mode_desc_dance),
		BATTLE (3, R.drawable.btn_mode_battle_on, new BattleViewFragment(), R.string.mode_desc_battle),
		BOXING (4, R.drawable.btn_mode_boxing_on, new BoxingViewFragment(), R.string.mode_desc_boxing),
		PATH (5, R.drawable.btn_mode_path_on, new PathViewFragment(), R.string.mode_desc_path),
		STACK (6, R.drawable.btn_mode_stack_on, new StackViewFragment(), R.string.mode_desc_stack);

		public final int id;
		public final int drawableId;
		public final Fragment fragment;
		public final int descTextId;
		private MODE(int id, int drawableId, Fragment fragment, int descTextId) {
			this.id = id;
			this.drawableId = drawableId;
			this.fragment = fragment;
			this.descTextId = descTextId;
		}

		/**
		 * Returns the index of m in declaration order by counting until a match; for PATH this
		 * gives 5, and for null no constant matches, so it returns the count of constants, 7.
		 */
		public static int getPosition(MODE m) {
			int position = 0;
			for (MODE mode : MODE.values()) {
				if (mode == m) {
					break;
				}
				position++;
			}
			return position;
		}
	}

	public interface ModeViewFragmentListener {
		public void showModeViewFragment();
		public void hideModeViewFragment();
	}

	/**
	 * Static so the last applied mode outlives this fragment and is shown again by the next
	 * instance.
	 */
	public static MODE currentMode;
	
	private TextView textModeDesc;

	private ModeViewFragmentListener modeViewFragmentListener;
	private MODE selectedMode;
	private ColorMatrixColorFilter colorfilter;
	private ColorMatrixColorFilter greyfilter;

	public ModeViewFragment() {
		super(R.layout.mode_view);

		if (currentMode == null) {
			currentMode = MODE.DRIVE;
		}

		// Saturation 1 keeps the icon's colours for the selected mode; the matrix with saturation
		// 0 below renders unselected icons in greyscale.
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(1);
		colorfilter = new ColorMatrixColorFilter(cm);

		ColorMatrix greyMatrix = new ColorMatrix();
		greyMatrix.setSaturation(0);
		greyfilter = new ColorMatrixColorFilter(greyMatrix);
	}

	/**
	 * Only acts when no mode has been applied yet, then sets both the active and pending mode to
	 * DRIVE.
	 */
	public void reset() {
		if(currentMode == null) {
			currentMode = selectedMode = MODE.DRIVE;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops references to the listener and the text view tied to the destroyed view.
		modeViewFragmentListener = null;
		textModeDesc = null;

		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
        
		LocaleLoader.getInstance().setup(getResources());
				
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        // The pending choice starts at the active mode, so reopening the overlay highlights what
        // is already running.
        selectedMode = currentMode;
                
        Button btnClose = (Button) rootView.findViewById(R.id.btn_id_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
		        SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button2);
		        if (modeViewFragmentListener != null) {
		        	modeViewFragmentListener.hideModeViewFragment();
		        }
			}
		});
        
        final HorizontalListView modeListView = (HorizontalListView) rootView.findViewById(R.id.list_id_mode);
        // Posted to run after the root view is attached; the fragment may have been detached by
        // then, hence the activity check.
        rootView.post(new Runnable() {			
			@Override
			public void run() {
				if(MODE.values()==null){
					Log.e("ModeList", "modes = null");

				}
				if(getActivity() == null) {
					Log.e("ModeList", "getActivity() = null");
					return;
				}
				ModeListAdapter adapter = new ModeListAdapter(getActivity(), MODE.values());
		        modeListView.setAdapter(adapter);
		        modeListView.setOnItemClickListener(adapter);

		        // Scrolls in steps of 300 per position, e.g. BATTLE at position 3 scrolls to 900.
		        int pos = MODE.getPosition(selectedMode);
				modeListView.scrollTo(pos * 300);
			}
		});
                  
        Button btnSelectMode = (Button) rootView.findViewById(R.id.btn_id_bottom);
        btnSelectMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only swaps the content fragment when the choice differs; choosing the active
				// mode just tells the listener to hide the overlay.
				if (currentMode != selectedMode) {
					FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_content);
					FragmentHelper.switchFragment(getActivity().getSupportFragmentManager(), selectedMode.fragment, R.id.view_id_content, false);
					currentMode = selectedMode;
				} else {
					if (modeViewFragmentListener != null) {
						modeViewFragmentListener.hideModeViewFragment();
					}
				}
				SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
				FragmentHelper.removeFragment(getActivity().getSupportFragmentManager(), R.id.view_id_overlay);
			}
		});
                
		// Notifies the listener as soon as the overlay view exists, so it must be registered
		// before this runs.
		if (modeViewFragmentListener != null) {
			modeViewFragmentListener.showModeViewFragment();
		}
		
		textModeDesc = (TextView) rootView.findViewById(R.id.text_id_mode_desc);
		// Shows the active mode's description first; item clicks replace it with the pending
		// choice's text.
		textModeDesc.setText(currentMode.descTextId);
		
		addViewToAutoResizeMachine(rootView.findViewById(R.id.layout_bottombar_id));
		addViewToAutoResizeMachine(rootView.findViewById(R.id.img_radar_base_id));
        addViewToAutoResizeMachine(rootView.findViewById(R.id.btn_id_bottom));
        addViewToAutoResizeMachine(rootView.findViewById(R.id.list_id_mode));
        addViewToAutoResizeMachine(textModeDesc);
                
		return rootView;
	}
	
	public void setModeViewFragmentListener(ModeViewFragmentListener modeViewFragmentListener) {
		this.modeViewFragmentListener = modeViewFragmentListener;
	}
	
	private class ModeListAdapter extends ArrayAdapter<MODE> implements AdapterView.OnItemClickListener {
		
		private Context context;
		private MODE[] modes;
		
		public ModeListAdapter(Context context, MODE[] modes) {
			super(context, R.layout.mode_list_item, modes);
			
			this.context = context;
			this.modes = modes;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call without reusing convertView, and tints the icon
			// by whether its mode is the pending choice at that moment.
			View rowView = LayoutInflater.from(context).inflate(R.layout.mode_list_item, parent, false);
			
			MODE mode = modes[position];
			
			ImageView ivBtnMode = (ImageView) rowView.findViewById(R.id.btn_id_mode);		
		    ivBtnMode.setImageResource(mode.drawableId);
		    
		    ivBtnMode.getDrawable().setColorFilter(mode == selectedMode ? colorfilter : greyfilter);
		    // The tag lets onItemClick find each visible row's mode without knowing its position.
		    ivBtnMode.setTag(mode);
		    
			return rowView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedMode = modes[position];
			SimpleAudioPlayer.getInstance().playAudio(R.raw.sfx_button1);
	    	
	    	// Recolours only the rows currently present as children, using each icon's MODE tag;
	    	// rows built later get the right tint from getView.
	    	for (int i = 0; i < parent.getChildCount(); i++) {
	    		View child = parent.getChildAt(i);
	    		child = child.findViewById(R.id.btn_id_mode);
	    		if (child != null) {
	    			Object tag = child.getTag();
	    			if (tag != null && tag.getClass() == MODE.class) {	    		
	    				((ImageView)child).getDrawable().setColorFilter(((MODE)tag) == selectedMode ? colorfilter : greyfilter);
	    			}
	    		}
	    	}
	    	textModeDesc.setText(selectedMode.descTextId);
		}
	}
	
}
