/*
 * Stateless static helpers for video recording: they open the back camera, pick the preview size
 * nearest the view's shape and height, and name a new video file. They share no state, so they can
 * be called in any order.
 */
package com.cyvetro.mip.utils;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera and video file helpers for the recording buttons of the robot screens.
 */
public class CameraHelper {
	private static final String TAG = "CameraHelper";
	// The callers pass the type as a plain number; 2 is a video.
	private static final int MEDIA_TYPE_VIDEO = 2;
	// Sizes whose width/height ratio differs from the view's by more than this are tried last.
	private static final double ASPECT_TOLERANCE = 0.1;

	/**
	 * Opens the first back-facing camera; null when the device has none.
	 */
	public static Camera getDefaultCameraInstance() {
		// Camera.open with no id opens the first back-facing camera; it throws if the camera
		// cannot be connected, for example while another client holds it.
		return Camera.open();
	}

	/**
	 * Among the sizes with about the view's aspect ratio, the one whose height is closest to the
	 * view's. If none has that ratio, the closest height of all.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null) {
			return null;
		}
		// For a 1280x720 view the target ratio is 1.78. Of 1920x1080 (ratio 1.78, height gap 360)
		// and 640x480 (ratio 1.33, gap 240), only the first is within 0.1, so it wins despite its
		// larger gap.
		double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			// The strict < keeps the earlier of two sizes with the same height gap.
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		// minDiff is still Double.MAX_VALUE here, since no size passed the first loop, so the
		// second loop weighs every size afresh.
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		// An empty list gives null; any non-empty list gives a size.
		return optimalSize;
	}

	/**
	 * A new file named after the current time in the shared movies folder, which is created when
	 * missing. Null for a type other than video, or when the folder can't be made.
	 */
	public static File getOutputMediaFile(int type) {
		File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.d(TAG, "failed to create directory " + mediaStorageDir);
			return null;
		}
		if (type != MEDIA_TYPE_VIDEO) {
			return null;
		}
		// Locale.US keeps the digits ASCII whatever the device language. The name has one-second
		// resolution, so two calls within the same second give the same path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
	}
}
