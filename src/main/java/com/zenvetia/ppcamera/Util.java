package com.zenvetia.ppcamera;

import android.app.Activity;

/**
 * Orientation helpers of the camera screen.
 */
public class Util {
	/**
	 * Rounds the sensor angle to 0, 90, 180 or 270. The previous result (-1 at start) is kept
	 * until the angle is 50 degrees away from it, so the icons don't flip near 45 degrees.
	 */
	public static int roundOrientation(int orientation, int history) {
		int dist = Math.abs(orientation - history) % 360;
		if (history == -1 || Math.min(dist, 360 - dist) >= 50)
			return (orientation + 45) / 90 * 90 % 360;
		return history;
	}

	/** The display rotation in degrees (Surface.ROTATION_0..270 are 0..3). */
	public static int getDisplayRotation(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
	}
}
