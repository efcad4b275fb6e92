/*
 * Builds its screen in code: a single ImageView filled once in onCreate from the intent's file
 * path.
 */
package com.zenvetia.ppcamera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.zenvetia.signking.util.CommonUtility;

/**
 * Shows the picture whose path comes in the extra "filePath".
 */
public class CameraShowPicture extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView view = new ImageView(this);
		// The bitmap is loaded synchronously here, before the view becomes the content.
		view.setImageBitmap(CommonUtility.loadBitmap(getIntent().getStringExtra("filePath"), 2));
		setContentView(view);
	}
}
