package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * SKELETON: the camera work completes it.
 */
public class ZoomLayout extends FrameLayout {
	public float mScale = 1f;
	public float mBaseScale = 1f;
	public float mBaseScaleX = 1f;
	public float mBaseScaleY = 1f;
	public boolean mIsScale = false;
	public Matrix mZoomMatrix = new Matrix();
	public Matrix mOffsetMatrix = new Matrix();
	public Matrix mDisplayMatrix = new Matrix();

	public ZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Matrix getImageViewMatrix() {
		return mDisplayMatrix;
	}
}
