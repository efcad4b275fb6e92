package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

import com.zenvetia.signking.main.PhotoInfo;

/**
 * SKELETON: the camera work completes it.
 */
public class PhotoView extends ImageView {
	private PhotoInfo mPhotoInfo;

	public PhotoView(Context context, PhotoInfo photoInfo) {
		super(context);
		mPhotoInfo = photoInfo;
	}

	public void reLoadImage() {
	}

	public RectF getImageLocation() {
		return null;
	}

	public Matrix getImageViewMatrix() {
		return new Matrix();
	}

	public void mapPoint(float[] points) {
	}

	public void leftRotate() {
	}

	public void rightRotate() {
	}

	public float getAngle() {
		return mPhotoInfo.angle;
	}

	public void uninit() {
	}
}
