/*
 * Drives the camera-to-PDF flow end to end under Robolectric: camera opens the main screen with
 * its EULA and guide flags set and presses its camera button, and shoot builds the camera from
 * that intent, presses the shutter and builds the editor it starts. The tests then press editor
 * and main-screen buttons through click, drag, pickColor and answer, and check the saved files,
 * the shared EditImageActivity.PhotoInfoList, and the dialogs and activities that follow. Async
 * tasks run at once on the calling thread and the main looper is idled after each action, so every
 * effect is in place when the next line checks it.
 */
package com.zenvetia.ppcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvetia.host.DocumentCamera;
import com.zenvetia.host.PhoneHost;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.customview.CornerView;
import com.zenvetia.signking.customview.PhotoView;
import com.zenvetia.signking.customview.ZoomLayout;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.main.MainActivity;
import com.zenvetia.signking.main.PhotoInfo;
import com.zenvetia.signking.main.SignatureActivity;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    @Before
    public void start() {
        Fresh.install();
        PhoneHost.start();
        // Async tasks run on the calling thread, so image work a click starts is done when the
        // click returns; stop puts the default executor back for later test classes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /**
     * Runs the tasks posted to the main looper, such as handler callbacks and dialog clicks,
     * before the test checks anything.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by camera; answer and the PDF tests read it for the main screen's later dialogs and
     * results.
     */
    private MainActivity main;

    /** Opens the main screen (EULA and guides done) and the camera its camera button opens. */
    private Intent camera() {
        // The flags are set before the activity is built, since setup runs its whole startup at
        // once.
        PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setHasEula(true);
        prefs.setHasGuide(true);
        prefs.setHasTipGuide(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(main, R.id.btn_camera);
        // The camera must be started for a result with request code 4096; the PDF test later hands
        // this same intent back to receiveResult.
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(4096, shadowOf(main).getNextStartedActivityForResult().requestCode);
        return camera;
    }

    /** Presses the shutter on the camera the intent opens and opens the editor it starts. */
    private EditImageActivity shoot(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the shutter view is laid
        // out and can be clicked.
        CameraMainActivity camera = Robolectric.buildActivity(CameraMainActivity.class, intent).setup().get();
        camera.findViewById(R.id.imageView_camera).performClick();
        // Idling lets the shutter's posted work finish before the started intent is read.
        idle();
        Intent edit = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        idle();
        return editor;
    }

    /**
     * Plain average of red, green and blue, 0 for black to 255 for white; e.g. (200,120,40) gives
     * 120.
     */
    private static int luminance(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        return (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
    }

    @Test
    public void takingAPhotoSavesItAndTheEditorClipsAndLightensThePage() throws Exception {
        // Photos of an earlier session are dropped: the list and the image folder are emptied.
        File old = new File(Global.SKSDDirImagePath, "old.jpg");
        // The folder must exist first because createNewFile does not create parent folders.
        old.getParentFile().mkdirs();
        old.createNewFile();
        EditImageActivity.PhotoInfoList.add(new PhotoInfo(old.getPath()));
        shoot(camera());
        assertFalse(old.exists());
        // Only the new photo is left, so it sits at index 0.
        assertEquals(1, EditImageActivity.PhotoInfoList.size());
        PhotoInfo photo = EditImageActivity.PhotoInfoList.get(0);
        assertEquals(Global.SKSDDirImagePath, new File(photo.colorPath).getParent());
        Bitmap page = BitmapFactory.decodeFile(photo.colorPath);
        // The page alone is left: about 60% x 75% of 1600x1200, light up to its corners.
        assertTrue(page.getWidth() + "x" + page.getHeight(), Math.abs(page.getWidth() - 960) < 80 && Math.abs(page.getHeight() - 900) < 80);
        // Pixels 8 in from the top-left and bottom-right must be above 200, so no dark
        // surroundings are left at the page's edges.
        assertTrue(luminance(page, 8, 8) > 200 && luminance(page, page.getWidth() - 8, page.getHeight() - 8) > 200);
    }

    /**
     * A full gesture at 0, 10 and 20 ms: down at the start, one move straight to the end, and up
     * there, in the view's own coordinates.
     */
    private static void drag(View view, float x, float y, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Idles after the click so dialogs and posted work it causes are ready for the next line.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void pickColor(EditImageActivity editor, int id) {
        click(editor, R.id.btn_change_color);
        // The colour choices live in the latest popup window the app showed, found through its
        // content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void theEditorZoomsLightensClipsAndChangesColours() {
        // Both preferences are turned off before shooting, so the checks below see the file before
        // and after the light and clip buttons.
        PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setHasImageLight(false);
        prefs.setHasImageClip(false);
        EditImageActivity editor = shoot(camera());
        PhotoInfo photo = EditImageActivity.PhotoInfoList.get(0);
        ZoomLayout zoom = editor.findViewById(R.id.zoom_layout);
        // btn_fit switches between 4x and 1x: the first press zooms to 4, the second back to 1.
        click(editor, R.id.btn_fit);
        assertEquals(4f, zoom.mScale, 0f);
        // Pans the 4x picture by (-40, -18) before zooming back out.
        drag(zoom, 300, 300, 260, 282);
        click(editor, R.id.btn_fit);
        assertEquals(1f, zoom.mScale, 0f);
        // The pan made at 4x is gone at 1x: the picture is back at its fitted place.
        assertTrue(zoom.getImageViewMatrix().isIdentity());

        // The page's margin at (350,600) turns white, the table at (50,50) stays dark.
        assertTrue(luminance(BitmapFactory.decodeFile(photo.colorPath), 350, 600) < 248);
        // Lighting rewrites colorPath in place, so the file is decoded again to see the change.
        click(editor, R.id.btn_light);
        Bitmap light = BitmapFactory.decodeFile(photo.colorPath);
        assertTrue(luminance(light, 350, 600) > 250 && luminance(light, 50, 50) < 80);

        // Both top corners dragged 48 view pixels (240 file pixels) down clip the top off.
        click(editor, R.id.btn_clip);
        // Child 0 of the object layout is the PhotoView showing the page and child 1 the
        // CornerView.
        FrameLayout objects = editor.findViewById(R.id.fl_object_layout);
        CornerView corners = (CornerView) objects.getChildAt(1);
        float[] c = new float[8];
        // getCornerRect fills x,y pairs; c[0],c[1] and c[2],c[3] are the two top corners, used as
        // touch points on the zoom layout.
        corners.getCornerRect(c);
        drag(zoom, c[0], c[1], c[0], c[1] + 48);
        drag(zoom, c[2] - 1, c[3], c[2] - 1, c[3] + 48);
        // Saving applies the clip to colorPath: losing 240 rows of 1200 leaves the 1600 wide shot
        // at 1600x960, within 8 pixels.
        click(editor, R.id.btn_save_to_pdf);
        Bitmap clipped = BitmapFactory.decodeFile(photo.colorPath);
        assertTrue(clipped.getWidth() + "x" + clipped.getHeight(), Math.abs(clipped.getWidth() - 1600) < 8 && Math.abs(clipped.getHeight() - 960) < 8);
        // After the clip the corner handles are hidden but remain as child 1.
        assertEquals(View.INVISIBLE, corners.getVisibility());

        pickColor(editor, R.id.btn_gray);
        // (350,360) lies inside the clipped page; red, green and blue within 2 of each other mean
        // gray.
        int p = BitmapFactory.decodeFile(photo.grayPath).getPixel(350, 360);
        assertTrue(Math.abs(Color.red(p) - Color.blue(p)) < 3 && Math.abs(Color.green(p) - Color.blue(p)) < 3);
        pickColor(editor, R.id.btn_black_white);
        // The black-and-white check reads the bitmap the PhotoView shows rather than a file.
        Bitmap shown = ((BitmapDrawable) ((PhotoView) objects.getChildAt(0)).getDrawable()).getBitmap();
        int grays = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            // One row a third of the way down is scanned; luminance from 41 to 214 counts as gray.
            int l = luminance(shown, x, shown.getHeight() / 3);
            grays += l > 40 && l < 215 ? 1 : 0;
        }
        // Under one pixel in twenty may be gray: for a 1600 wide bitmap at most 79.
        assertTrue(String.valueOf(grays), grays * 20 < shown.getWidth());
        assertTrue(new File(photo.blackWhitePath).exists());
        pickColor(editor, R.id.btn_color);
        // Picking colour after black-and-white sets the code back to 0.
        assertEquals(0, photo.color);
    }

    @Test
    public void nextBakesTheRotationInAndTakesAnotherPhotoThatDeleteRetakes() {
        EditImageActivity first = shoot(camera());
        PhotoInfo photo = EditImageActivity.PhotoInfoList.get(0);
        Bitmap before = BitmapFactory.decodeFile(photo.colorPath);
        // A left turn from 0 is stored as 270, not -90.
        click(first, R.id.btn_left_rotate);
        assertEquals(270, photo.angle);
        // One left and two right turns leave a net quarter turn right, which is why the baked file
        // has width and height swapped.
        click(first, R.id.btn_right_rotate);
        click(first, R.id.btn_right_rotate);
        // Next writes the pending rotation into colorPath, resets angle to 0, finishes the editor
        // and starts the camera for another photo.
        click(first, R.id.btn_next);
        Bitmap turned = BitmapFactory.decodeFile(photo.colorPath);
        assertEquals(0, photo.angle);
        assertEquals(before.getWidth(), turned.getHeight());
        assertEquals(before.getHeight(), turned.getWidth());
        assertTrue(first.isFinishing());

        EditImageActivity second = shoot(shadowOf(first).getNextStartedActivity());
        // The counter shows the photo's place in the list, 2 for the second.
        assertEquals("2", ((TextView) second.findViewById(R.id.tv_count)).getText().toString());
        String secondPath = EditImageActivity.PhotoInfoList.get(1).colorPath;
        // Delete asks first; Yes removes the entry and its file and opens the camera again for a
        // retake.
        click(second, R.id.btn_del);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, EditImageActivity.PhotoInfoList.size());
        assertFalse(new File(secondPath).exists());
        assertEquals(CameraMainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEditorReopenedByTheCamerasBackKeyRotatesThenOffersThePdf() {
        EditImageActivity first = shoot(camera());
        // Next ends the first editor; Back on the camera it opened then starts an editor again,
        // built from that intent.
        click(first, R.id.btn_next);
        CameraMainActivity camera = Robolectric.buildActivity(CameraMainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        EditImageActivity again = Robolectric.buildActivity(EditImageActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        idle();
        click(again, R.id.btn_right_rotate);
        // No device is connected in this test, so saving to PDF shows the not-connected question.
        click(again, R.id.btn_save_to_pdf);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(again.getString(R.string.str_reserve_query_on_no_connected), message.getText().toString());
    }

    @Test
    public void aRelayoutInClipModeKeepsUnmovedCornersOnTheImage() {
        EditImageActivity editor = shoot(camera());
        click(editor, R.id.btn_clip);
        CornerView corners = (CornerView) ((FrameLayout) editor.findViewById(R.id.fl_object_layout)).getChildAt(1);
        float[] placed = new float[8], relaid = new float[8];
        corners.getCornerRect(placed);
        View zoom = editor.findViewById(R.id.zoom_layout);
        // Shrinking the layout by one pixel forces a relayout; corners never dragged must stay on
        // the same image points within half a pixel.
        zoom.layout(zoom.getLeft(), zoom.getTop(), zoom.getRight(), zoom.getBottom() - 1);
        corners.getCornerRect(relaid);
        assertArrayEquals(placed, relaid, 0.5f);
    }

    /** The stand-in camera whose only 4:3 picture sizes are 12 MP and VGA. */
    @Implements(Camera.class)
    public static class NoMidSizeCamera extends DocumentCamera {
        /**
         * Only the picture size list is replaced; every other parameter comes from DocumentCamera.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters params = super.getParameters();
            // picture-size-values is the comma-separated key that
            // Camera.Parameters.getSupportedPictureSizes parses.
            params.set("picture-size-values", "4000x3000,1920x1080,640x480");
            return params;
        }
    }

    @Test
    @Config(shadows = NoMidSizeCamera.class)
    public void aCameraWithout43SizesInRangeOpensWithAnother43Size() {
        // Neither 4:3 size is in the preferred range, yet the camera opens with 640x480 and not
        // 4000x3000.
        Robolectric.buildActivity(CameraMainActivity.class, camera()).setup();
        assertEquals(640, CameraMainActivity.choosePictureSizeWidth);
        assertEquals(480, CameraMainActivity.choosePictureSizeHieght);
    }

    @Test
    public void aCameraErrorOpensTheCameraAgainForThePreview() {
        ActivityController<CameraMainActivity> controller = Robolectric.buildActivity(CameraMainActivity.class, camera()).setup();
        // Back from another app: onResume opens the camera again and watches it for errors.
        controller.pause().stop().restart().start().resume();
        // The error callback the app set is read from the Camera's private mErrorCallback and
        // fired with CAMERA_ERROR_SERVER_DIED, as a dead media server would.
        Camera broken = controller.get().mCamera;
        Camera.ErrorCallback onError = ReflectionHelpers.getField(broken, "mErrorCallback");
        onError.onError(Camera.CAMERA_ERROR_SERVER_DIED, broken);
        // mCamera is read again after the error, since the handler replaces it.
        Camera reopened = controller.get().mCamera;
        assertTrue(shadowOf(broken).isReleased());
        assertFalse(shadowOf(reopened).isReleased());
        assertTrue(shadowOf(reopened).isPreviewing());
    }

    /** Taps the middle of the camera's preview with one finger. */
    private static void tapPreview(CameraMainActivity camera) {
        // The preview is child 0 of the main frame; the tap lands 40 pixels right of and below its
        // centre, sent as a lone ACTION_UP.
        View preview = ((FrameLayout) camera.findViewById(R.id.main)).getChildAt(0);
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, preview.getWidth() / 2f + 40, preview.getHeight() / 2f + 40, 0));
    }

    @Test
    public void aTapOnThePreviewWhileTheShutterFocusesLeavesThePhotoToTheShutter() {
        CameraMainActivity camera = Robolectric.buildActivity(CameraMainActivity.class, camera()).setup().get();
        // The preview is tapped before idling, while the shutter's focus is still pending; after
        // idle just one photo may exist.
        camera.findViewById(R.id.imageView_camera).performClick();
        tapPreview(camera);
        idle();
        assertEquals(1, EditImageActivity.PhotoInfoList.size());
    }

    @Test
    public void macroFocusOnACameraWithoutMacroKeepsAFocusModeTheCameraLists() {
        CameraMainActivity camera = Robolectric.buildActivity(CameraMainActivity.class, camera()).setup().get();
        click(camera, R.id.imageView_focus);
        // The macro choice is picked from the focus popup, then a tap on the preview applies the
        // focus mode.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.imageView_macro).performClick();
        tapPreview(camera);
        Camera.Parameters params = camera.mCamera.getParameters();
        // The default camera lists no macro mode, so the mode left must be one
        // getSupportedFocusModes gives.
        assertTrue(params.getFocusMode(), params.getSupportedFocusModes().contains(params.getFocusMode()));
    }

    @Test
    public void saveToPdfWithoutNetworkWritesOnePagePerPhotoAndKeepsItPending() throws Exception {
        Intent opened = camera();
        EditImageActivity first = shoot(opened);
        // The first photo is switched to gray, so the PDF is built from photos in two colour
        // modes.
        pickColor(first, R.id.btn_gray);
        click(first, R.id.btn_next);
        EditImageActivity second = shoot(shadowOf(first).getNextStartedActivity());
        // The current network is kept to restore it later; a null active network means no network.
        ConnectivityManager net = (ConnectivityManager) second.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        click(second, R.id.btn_save_to_pdf);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The PDF's path is stored in the preferences and must lie in the PDF folder.
        String pdf = PreferenceInfoManager.getInstance(second).getPDFPath();
        assertEquals(Global.SKSDDirPDFPath, new File(pdf).getParent());
        String text = new String(Files.readAllBytes(new File(pdf).toPath()), StandardCharsets.ISO_8859_1);
        // Each page object has /Type /Page followed by a character other than s, which leaves out
        // the /Type /Pages tree node; two photos must give two matches.
        Matcher page = Pattern.compile("/Type\\s*/Page[^s]").matcher(text);
        int pages = 0;
        while (page.find())
            pages++;
        assertEquals(2, pages);
        assertTrue(second.isFinishing());

        // Back on the main screen nothing uploaded, so it stays; the camera asks about the PDF.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Declining on the camera button: with no network the no-net question shows, and with the
        // network back the not-connected one.
        assertEquals(main.getString(R.string.str_del_query_on_no_net), answer(R.id.btn_camera, DialogInterface.BUTTON_NEGATIVE));
        shadowOf(net).setActiveNetworkInfo(online);
        assertEquals(main.getString(R.string.str_del_query_on_no_connected), answer(R.id.btn_camera, DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(new File(pdf).exists());
        // With the device linked but no network, Start asks too; Yes deletes the PDF and signing opens.
        PhoneHost.connect();
        // Start is enabled once the device is connected.
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        shadowOf(net).setActiveNetworkInfo(null);
        assertEquals(main.getString(R.string.str_del_query_on_no_net), answer(R.id.btn_start, DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(pdf).exists());
        // Yes also clears the stored path to the empty string.
        assertEquals("", PreferenceInfoManager.getInstance(main).getPDFPath());
        assertEquals(SignatureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deletingAKeptLinkWithoutTheDeviceForgetsItsCloudToo() {
        camera();
        PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(main);
        // A kept link is a URL in the PDF path rather than a local file; the previous cloud type
        // is set beside it.
        prefs.setPDFPath("http://127.0.0.1/s/kept.pdf");
        prefs.setPrevCloudType("Dropbox");
        // Without the device connected, Yes on the camera button's question clears both
        // preferences and then opens the camera.
        assertEquals(main.getString(R.string.str_del_query_on_no_connected), answer(R.id.btn_camera, DialogInterface.BUTTON_POSITIVE));
        assertEquals("", prefs.getPDFPath());
        assertEquals("", prefs.getPrevCloudType());
        assertEquals(CameraMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Presses a main-screen button, answers the dialog it shows and gives the dialog's message. */
    private String answer(int id, int button) {
        click(main, id);
        // The latest dialog must be an AlertDialog; its message sits in android.R.id.message.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) ask.findViewById(android.R.id.message)).getText().toString();
        ask.getButton(button).performClick();
        idle();
        return message;
    }

    @Test // a rule test: ten stand-in PhotoInfos, no photos taken
    public void nextIsOffAtTenPhotos() {
        // isBack is set and ten entries join the shared list before the editor is built, so it
        // opens on a full list; no image files exist for them.
        EditImageActivity.isBack = true;
        // Names follow the camera's pattern, the image folder plus IMG_ and a number.
        for (int i = 0; i < 10; i++)
            EditImageActivity.PhotoInfoList.add(new PhotoInfo(Global.SKSDDirImagePath + "/IMG_" + i));
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class).setup().get();
        assertFalse(editor.findViewById(R.id.btn_next).isEnabled());
    }
}
