package com.zenvetia.signking.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

import com.zenvetia.signking.main.Define;
import com.zenvetia.signking.main.PhotoInfo;
import com.zenvetia.signking.util.CommonUtility;

/**
 * Shows the file of the photo that photoInfo.color selects, turned by photoInfo.angle and fitted
 * into the view. getImageViewMatrix maps the file's pixels to the view.
 */
public class PhotoView extends ImageView {
	private PhotoInfo mPhotoInfo;
	private Bitmap mBitmap;
	private int mFileWidth, mFileHeight;

	public PhotoView(Context context, PhotoInfo photoInfo) {
		super(context);
		mPhotoInfo = photoInfo;
		setScaleType(ScaleType.MATRIX);
		reLoadImage();
	}

	public void reLoadImage() {
		if (mPhotoInfo == null)
			return;
		String path = mPhotoInfo.color == Define.ImageColor.Gray ? mPhotoInfo.grayPath : mPhotoInfo.color == Define.ImageColor.BlackWhite ? mPhotoInfo.blackWhitePath : mPhotoInfo.colorPath;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		mFileWidth = options.outWidth;
		mFileHeight = options.outHeight;
		// The view needs no more than about 1024 pixels a side.
		int sample = 1;
		while (Math.max(mFileWidth, mFileHeight) / sample > 1024)
			sample *= 2;
		Bitmap old = mBitmap;
		mBitmap = CommonUtility.loadBitmap(path, sample);
		setImageBitmap(mBitmap);
		if (old != null)
			old.recycle();
		updateMatrix();
	}

	/** The image's bounds in the view, or null before the image and the view have a size. */
	public RectF getImageLocation() {
		if (mBitmap == null || getWidth() == 0)
			return null;
		RectF rect = new RectF(0, 0, mFileWidth, mFileHeight);
		getImageViewMatrix().mapRect(rect);
		return rect;
	}

	public Matrix getImageViewMatrix() {
		Matrix matrix = new Matrix();
		if (mFileWidth <= 0 || mFileHeight <= 0)
			return matrix;
		RectF rect = new RectF(0, 0, mFileWidth, mFileHeight);
		matrix.postRotate(getAngle());
		matrix.mapRect(rect);
		float scale = Math.min(getWidth() / rect.width(), getHeight() / rect.height());
		matrix.postTranslate(-rect.left, -rect.top);
		matrix.postScale(scale, scale);
		matrix.postTranslate((getWidth() - rect.width() * scale) / 2, (getHeight() - rect.height() * scale) / 2);
		return matrix;
	}

	public void mapPoint(float[] points) {
		getImageViewMatrix().mapPoints(points);
	}

	public void leftRotate() {
		mPhotoInfo.angle = (mPhotoInfo.angle + 270) % 360;
		updateMatrix();
	}

	public void rightRotate() {
		mPhotoInfo.angle = (mPhotoInfo.angle + 90) % 360;
		updateMatrix();
	}

	public float getAngle() {
		return mPhotoInfo.angle;
	}

	public void uninit() {
		setImageBitmap(null);
		if (mBitmap != null)
			mBitmap.recycle();
		mBitmap = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	// The drawn bitmap may be a reduced copy of the file.
	private void updateMatrix() {
		if (mBitmap == null)
			return;
		Matrix matrix = getImageViewMatrix();
		matrix.preScale((float) mFileWidth / mBitmap.getWidth(), (float) mFileHeight / mBitmap.getHeight());
		setImageMatrix(matrix);
	}
}
