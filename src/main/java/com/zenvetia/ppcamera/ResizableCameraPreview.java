/*
 * Reconfigures the camera each time the preview surface changes size. It stops the preview and
 * picks the best supported preview size for the new surface. It applies the picture size from
 * CameraMainActivity's static fields, records both sizes in fields and in the shared
 * mPreviewWidthHeight array, and resizes the surface layout. It then commits the parameters and
 * restarts the preview.
 */
package com.zenvetia.ppcamera;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

public class ResizableCameraPreview extends CameraPreview {

	Activity mActivity;

	public ResizableCameraPreview(Activity context, int windowWidth,
			int windowHeight, Camera mainCamera) {
		super(context, windowWidth, windowHeight, mainCamera);
		mActivity = context;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// With no camera attached, a surface change does nothing at all.
		if (mCamera != null) {
			Log.d("Cameraqq", " ResizableCameraPreview  surfaceChanged");
			// The preview is stopped before the preview size is changed and restarted only after
			// setParameters.
			mCamera.stopPreview();
			Log.d("Cameraqq",
					"ResizableCameraPreview  surfaceChanged width:" + width
							+ "height" + height);
			Camera.Parameters cameraParams = mCamera.getParameters();
			List<Camera.Size> sizes = cameraParams.getSupportedPreviewSizes();
			Camera.Size previewSize = getOptimalPreviewSize(mActivity, sizes,
					width, height);
			Log.d("Cameraqq1234",
					"ResizableCameraPreview  surfaceChanged previewSize.width:"
							+ previewSize.width + "previewSize.height"
							+ previewSize.height);

			cameraParams.setPictureSize(
					CameraMainActivity.choosePictureSizeWidth,
					CameraMainActivity.choosePictureSizeHieght);

			mPreviewSize = previewSize;
			// Read back from the parameters, so mPictureSize reflects what the parameters hold
			// after setPictureSize.
			mPictureSize = cameraParams.getPictureSize();
			CameraMainActivity.mPreviewWidthHeight[0] = previewSize.width;
			CameraMainActivity.mPreviewWidthHeight[1] = previewSize.height;
			Log.d("ZenvetiaCameraLog",
					"ResizableCameraPreview surfaceChanged"
							+ " previewSize.width: " + previewSize.width
							+ " previewSize.height: " + previewSize.height);

			cameraParams.setPreviewSize(previewSize.width, previewSize.height);
			// For a landscape preview (width > height), the window sizes are passed as stored.
			// Otherwise they are swapped, so the layout's dimensions follow the preview's
			// orientation.
			if (previewSize.width > previewSize.height) {
				adjustSurfaceLayoutSize(previewSize,
						CameraMainActivity.windowsSize[0],
						CameraMainActivity.windowsSize[1]);
			} else {
				adjustSurfaceLayoutSize(
						previewSize,
						CameraMainActivity.windowsSize[1],
						CameraMainActivity.windowsSize[0]);
			}

			mCamera.setParameters(cameraParams);

			// A failed restart is ignored, and the preview then stays stopped.
			try {
				mCamera.startPreview();
			} catch (Exception e) {
			}
		}
	}
}
