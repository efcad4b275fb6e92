package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws its children zoomed by mZoomMatrix and then panned by mOffsetMatrix.
 * The editor changes the matrices and calls invalidate(); mDisplayMatrix is their product.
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
		mDisplayMatrix.set(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);
		return mDisplayMatrix;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(getImageViewMatrix());
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
