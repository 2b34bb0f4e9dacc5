/*
 * Plays a looping two-panel drive tutorial until the user dismisses both panels. onCreateView
 * starts a Timer that fires at once and then every getSleepTime() ms. Each tick hops to the UI
 * thread, recycles the previous pair of bitmaps, advances the shared currentId and decodes the
 * next frame of each five-frame sequence. hideLeftDriveTutorial and hideRightDriveTutorial each
 * hide one panel, and the second call pops the back stack. onDestroyView cancels the timer and
 * frees the bitmaps that are still held.
 */
package com.cyvetro.mip.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;

import java.util.Timer;
import java.util.TimerTask;

public class DriveTutorialViewFragment extends BaseViewFragment {
	/**
	 * Both sequences open on the same frame, so the two panels start in step and then show
	 * different motions.
	 */
	private final int[] LEFT_IMAGE_SEQUENCE = {
			R.drawable.img_tut_drive_1,
			R.drawable.img_tut_drive_2,
			R.drawable.img_tut_drive_3,
			R.drawable.img_tut_drive_4,
			R.drawable.img_tut_drive_5
	};
	private final int[] RIGHT_IMAGE_SEQUENCE = {
			R.drawable.img_tut_drive_1,
			R.drawable.img_tut_drive_6,
			R.drawable.img_tut_drive_7,
			R.drawable.img_tut_drive_8,
			R.drawable.img_tut_drive_9
	};
	
	private Timer           timer;
	private BitmapFactory.Options bitmapFactoryOption;
	private ImageView imageViewLeft;
	private ImageView imageViewRight;

	private Bitmap bitmapLeft;
	private Bitmap bitmapRight; 
	/**
	 * Set to -1 so the first tick's increment selects index 0; only the UI-thread part of a tick
	 * changes it.
	 */
	private int currentId;
	private final int SLEEP_TIME = 800;
	
	public DriveTutorialViewFragment() 
	{
		super(R.layout.tutorial_drive_view);
		Log.i(DriveTutorialViewFragment.class.getName(),"constructor");
		currentId = -1;
	}


	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// The frame timer ends with its view; the next view starts a new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (bitmapLeft != null) {
			bitmapLeft.recycle();
			bitmapLeft = null;
		}
		if (bitmapRight != null) {
			bitmapRight.recycle();
			bitmapRight = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no parent there is nothing to attach to, so no view is built and no timer is
		// started.
		if (container == null)
			return null;

		Log.i(DriveTutorialViewFragment.class.getName(),"onCreateView start");

		LocaleLoader.getInstance().setup(getResources());		
		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		imageViewLeft = (ImageView) rootView.findViewById(R.id.img_id_tutorial_left);
		imageViewRight = (ImageView) rootView.findViewById(R.id.img_id_tutorial_right);
		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.tutorial_drive_layout);		
		autoResizeToChildView(linearLayout);

		bitmapFactoryOption = new BitmapFactory.Options();
		bitmapFactoryOption.inScaled = false;
		// Decodes at half width and half height, a quarter of the pixels, and inScaled=false skips
		// density scaling.
		bitmapFactoryOption.inSampleSize = 2;

		Log.i(TutorialBaseViewFragment.class.getName(),"onCreateView end");

		// Stops any timer left from an earlier view, so only one schedule advances currentId.
		if (timer != null) {
			timer.cancel();
		}
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	// A tick that arrives after the fragment has detached is dropped, since there is
            	// no activity to post to.
            	if (getActivity() == null)
            		return;
            	getActivity().runOnUiThread(new Runnable() {
					@Override
                    public void run() {
						if (bitmapLeft != null) {
							bitmapLeft.recycle();
							bitmapLeft = null;
						}
						if (bitmapRight != null) {
							bitmapRight.recycle();
							bitmapRight = null;
						}
						// Checked again because the fragment can detach between posting the
						// Runnable and running it.
						if (getActivity() != null ) {
							currentId++;
							bitmapLeft = BitmapFactory.decodeResource(getActivity().getResources(), getNextLeftImageId(), bitmapFactoryOption);
							bitmapRight = BitmapFactory.decodeResource(getActivity().getResources(), getNextRightImageId(), bitmapFactoryOption);
							if (bitmapLeft != null) {
								imageViewLeft.setImageBitmap(bitmapLeft);
							}
							if (bitmapRight != null) {
								imageViewRight.setImageBitmap(bitmapRight);
							}
						}
                    }
                });
            }
        }, 0, getSleepTime()); 
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected int getNextLeftImageId() {
		// Wraps the frame index, e.g. currentId 6 gives 6 % 5 = 1, which is img_tut_drive_2 on the
		// left and img_tut_drive_6 on the right.
		return LEFT_IMAGE_SEQUENCE[currentId % LEFT_IMAGE_SEQUENCE.length];
	}

	protected int getNextRightImageId() {
		return RIGHT_IMAGE_SEQUENCE[currentId % RIGHT_IMAGE_SEQUENCE.length];
	}

	protected int getSleepTime() {
		return SLEEP_TIME;
	}
	
	public boolean hideLeftDriveTutorial() {
		imageViewLeft.setVisibility(View.INVISIBLE);
		return checkRemove();
	}

	public boolean hideRightDriveTutorial() {
		imageViewRight.setVisibility(View.INVISIBLE);
		return checkRemove();
	}

	/**
	 * Pops only when both panels are hidden and an activity is attached, and returns true only
	 * when it popped.
	 */
	private boolean checkRemove() {
		if (imageViewLeft.getVisibility() == View.INVISIBLE &&
				imageViewRight.getVisibility() == View.INVISIBLE &&
				getActivity() != null) {
        	FragmentHelper.popBackStack(getActivity().getSupportFragmentManager());
        	return true;
		}
		return false;
	}
}
