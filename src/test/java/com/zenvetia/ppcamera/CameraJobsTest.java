package com.zenvetia.ppcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.MainActivity;
import com.zenvetia.signking.main.PhotoInfo;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    @Before
    public void start() {
        Fresh.install();
        PhoneHost.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setHasEula(true);
        prefs.setHasGuide(true);
        prefs.setHasTipGuide(true);
        EditImageActivity.PhotoInfoList.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the shutter on the camera the intent opens and opens the editor it starts. */
    private EditImageActivity shoot(Intent intent) {
        CameraMainActivity camera = Robolectric.buildActivity(CameraMainActivity.class, intent).setup().get();
        camera.findViewById(R.id.imageView_camera).performClick();
        idle();
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        idle();
        return editor;
    }

    private static int luminance(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        return (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
    }

    @Test
    public void takingAPhotoSavesItAndTheEditorClipsAndLightensThePage() {
        shoot(new Intent(RuntimeEnvironment.getApplication(), CameraMainActivity.class));
        assertEquals(1, EditImageActivity.PhotoInfoList.size());
        PhotoInfo photo = EditImageActivity.PhotoInfoList.get(0);
        Bitmap page = BitmapFactory.decodeFile(photo.colorPath);
        // The page alone is left: about 60% x 75% of 1600x1200, light up to its corners.
        assertTrue(page.getWidth() + "x" + page.getHeight(), Math.abs(page.getWidth() - 960) < 80 && Math.abs(page.getHeight() - 900) < 80);
        assertTrue(luminance(page, 8, 8) > 200 && luminance(page, page.getWidth() - 8, page.getHeight() - 8) > 200);
    }
}
