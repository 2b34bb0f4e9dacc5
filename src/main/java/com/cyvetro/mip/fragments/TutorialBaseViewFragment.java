/*
 * Cycles a subclass's tutorial frames in one ImageView. onCreateView applies the chosen locale,
 * sizes the layout and starts a repeating Timer. Each tick posts to the UI thread, which recycles
 * the previous bitmap and decodes the drawable from getNextImageId. onDestroyView cancels the
 * timer and recycles the last frame. The two abstract methods set the pace and the frame order.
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
import com.cyvetro.mip.utils.LocaleLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-image tutorial: a timer shows the image of getNextImageId() every getSleepTime() ms, from
 * the moment the view is created until it is destroyed.
 */
public abstract class TutorialBaseViewFragment extends BaseViewFragment {
	/**
	 * Belongs to the current view: it is created in onCreateView and cancelled in onDestroyView.
	 */
	private Timer timer;
	private BitmapFactory.Options bitmapFactoryOption;
	private ImageView imageView;
	/**
	 * The frame on screen; only the UI thread touches it, which is why each tick posts its work
	 * there.
	 */
	private Bitmap bitmap;

	public TutorialBaseViewFragment() {
		super(R.layout.tutorial_base_view);
		Log.i(TutorialBaseViewFragment.class.getName(),"constructor");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null)
			return null;

		Log.i(TutorialBaseViewFragment.class.getName(),"onCreateView start");

		// Runs before super.onCreateView, so strings inflated into the layout use the chosen
		// language.
		LocaleLoader.getInstance().setup(getResources());

		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		imageView = (ImageView) rootView.findViewById(R.id.img_id_tutorial);
		autoResizeToChildView((LinearLayout) rootView.findViewById(R.id.tutorial_base_layout));

		// Decoded as DriveTutorialViewFragment decodes its frames: unscaled, at half size.
		bitmapFactoryOption = new BitmapFactory.Options();
		bitmapFactoryOption.inScaled = false;
		// A sample size of 2 halves each side, so a 1000x800 frame decodes at 500x400 with a
		// quarter of the memory.
		bitmapFactoryOption.inSampleSize = 2;

		// Without this, creating the view twice with no onDestroyView in between would leave the
		// old timer running.
		if (timer != null) {
			timer.cancel();
		}
		// getSleepTime is read once, when the task is scheduled; a later change to its value does
		// not change the period.
		timer = new Timer();
		// Runs on the Timer thread, so each frame is posted to the UI thread. The first tick has
		// no delay.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// getActivity() is null once the fragment is detached, so a late tick does
				// nothing.
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A frame posted just before the view was destroyed is dropped.
						if (getView() == null || getActivity() == null)
							return;
						// The previous frame is recycled first, so only one bitmap is held.
						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						}
						// Called once per frame: the subclass advances its sequence here.
						bitmap = BitmapFactory.decodeResource(getActivity().getResources(), getNextImageId(), bitmapFactoryOption);
						// When a frame decodes to null, setImageBitmap is not called.
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}, 0, getSleepTime());

		Log.i(TutorialBaseViewFragment.class.getName(),"onCreateView end");

		return rootView;
	}

	/**
	 * Milliseconds between two frames.
	 */
	protected abstract int getSleepTime();

	/**
	 * The drawable of the next frame; called once per frame.
	 */
	protected abstract int getNextImageId();
}
