package com.zenvetia.ppcamera;

import android.app.Activity;

/**
 * SKELETON: the camera work completes it.
 */
public class Util {
	public static int roundOrientation(int orientation, int history) {
		return 0;
	}

	public static int getDisplayRotation(Activity activity) {
		return 0;
	}
}
