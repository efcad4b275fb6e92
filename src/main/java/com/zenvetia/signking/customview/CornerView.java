package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

/**
 * SKELETON: the camera work completes it.
 */
public class CornerView extends View {
	public boolean mIsMoveCorner = false;

	public CornerView(Context context) {
		super(context);
	}

	public void setCornerRect(RectF rect) {
	}

	public void setCornerRect(float[] corners) {
	}

	public void setValidRegion(RectF rect) {
	}

	public void getCornerRect(float[] corners) {
	}

	public boolean isHitCorner(float x, float y) {
		return false;
	}

	public void moveCorner(float x, float y) {
	}
}
