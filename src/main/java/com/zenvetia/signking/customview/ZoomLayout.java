package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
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

	/** The pan is kept within the zoomed content, so none is left where it is not larger than the layout. */
	public Matrix getImageViewMatrix() {
		RectF zoomed = new RectF(0, 0, getWidth(), getHeight());
		mZoomMatrix.mapRect(zoomed);
		float[] values = new float[9];
		mOffsetMatrix.getValues(values);
		mOffsetMatrix.setTranslate(bound(values[Matrix.MTRANS_X], getWidth() - zoomed.right, -zoomed.left),
				bound(values[Matrix.MTRANS_Y], getHeight() - zoomed.bottom, -zoomed.top));
		mDisplayMatrix.set(mZoomMatrix);
		mDisplayMatrix.postConcat(mOffsetMatrix);
		return mDisplayMatrix;
	}

	private static float bound(float offset, float min, float max) {
		return min < max ? Math.max(min, Math.min(max, offset)) : 0;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(getImageViewMatrix());
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
