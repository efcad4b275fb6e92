package com.zenvetia.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone's camera, on Robolectric's ShadowCamera (registered in
 * robolectric.properties): one back camera with a 4:3 picture size of 1600x1200 that focuses at
 * once and hands the JPEG callback a photo it draws at the chosen picture size: a light page with
 * lines of dark text, turned by a few degrees, on a darker table. Callbacks come on the main
 * looper, as on a phone.
 */
@Implements(Camera.class)
public class DocumentCamera extends ShadowCamera {
    @RealObject private Camera real;
    private boolean sized;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** One camera: the back one, its sensor turned by 90 degrees as on most phones. */
    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (!sized) {
            sized = true;
            params.set("picture-size-values", "1600x1200,640x480");
            params.setPictureSize(1600, 1200);
        }
        return params;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        main.post(() -> {
            if (hasRequestedAutoFocus()) invokeAutoFocusCallback(true, real);
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        byte[] photo = drawPage(size.width, size.height);
        main.post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, real);
            if (jpeg != null) jpeg.onPictureTaken(photo, real);
        });
    }

    /** The page covers the middle 60% x 75% of the picture, turned by 4 degrees. */
    private static byte[] drawPage(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(70, 55, 45));
        canvas.rotate(4, w / 2f, h / 2f);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(245, 243, 235));
        float left = w * 0.2f, top = h * 0.125f, right = w * 0.8f, bottom = h * 0.875f;
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(Color.rgb(40, 40, 40));
        for (float y = top + h * 0.08f; y < bottom - h * 0.08f; y += h * 0.06f)
            canvas.drawRect(left + w * 0.06f, y, right - w * 0.06f, y + h * 0.012f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
