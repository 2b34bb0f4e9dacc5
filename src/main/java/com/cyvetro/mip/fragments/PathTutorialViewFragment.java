/*
 * Supplies the path-mode tutorial with a fixed frame delay and an endless, looping sequence of
 * eleven tutorial images for the base class to show.
 */
package com.cyvetro.mip.fragments;

import com.cyvetro.mip.R;

public class PathTutorialViewFragment extends TutorialBaseViewFragment {
	
	private final int SLEEP_TIME = 200;
	
	private final int[] IMAGE_SEQUENCE = {
		R.drawable.img_tut_path_1,
		R.drawable.img_tut_path_2,
		R.drawable.img_tut_path_3,
		R.drawable.img_tut_path_4,
		R.drawable.img_tut_path_5,
		R.drawable.img_tut_path_6,
		R.drawable.img_tut_path_7,
		R.drawable.img_tut_path_8,
		R.drawable.img_tut_path_9,
		R.drawable.img_tut_path_10,
		R.drawable.img_tut_path_11		
	};	
	
	/**
	 * Starts at -1 so the first call advances to index 0.
	 */
	private int currentId = -1;
			
	@Override
	protected int getSleepTime() {
		return SLEEP_TIME;
	}

	@Override
	protected int getNextImageId() {
		// Advances and wraps: at index 10 the next call gives 11 % 11 = 0, restarting the
		// sequence.
		currentId = (++currentId) % IMAGE_SEQUENCE.length;
		return IMAGE_SEQUENCE[currentId];
	}
		
}
