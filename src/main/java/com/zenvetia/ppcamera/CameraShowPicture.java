package com.zenvetia.ppcamera;

import android.app.Activity;

/**
 * SKELETON: the camera work completes it.
 */
public class CameraShowPicture extends Activity {
}
