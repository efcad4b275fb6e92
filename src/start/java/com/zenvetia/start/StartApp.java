/*
 * Launches the app's main activity under Robolectric after starting PhoneHost, CloudHost and
 * StoreServer, then reports what its first screen shows. launch builds the activity and follows
 * any activity that finishes while being created into the one it started; collectTexts walks the
 * window's views in drawing order and keeps the non-empty texts that no later view with a
 * background covers; save draws the window, with a showing dialog centred on top, into a PNG. With
 * the system property start.accept set, the latest dialog's positive button is pressed first and
 * the intent started next is launched and reported instead.
 */
package com.zenvetia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvetia.host.CloudHost;
import com.zenvetia.host.PhoneHost;
import com.zenvetia.signking.main.MainActivity;
import com.zenvetia.supermarket.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Robolectric hosts it: the manifest's Application and launcher activity,
 * with the phone, device and server stand-ins of stubs/ in place. Prints the visible texts of the
 * first screen and saves a picture of it as target/start-screen.png. With -Dstart.accept=true the
 * EULA is accepted and the main screen that follows is shown instead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The three hosts are started before the activity is built, so they are already running
        // while it is created.
        PhoneHost.start();
        CloudHost.start();
        StoreServer.start();
        Activity activity = launch(new Intent(Intent.ACTION_MAIN).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class), MainActivity.class);
        if (Boolean.getBoolean("start.accept")) {
            // The latest dialog is taken to be the EULA; after its positive button is clicked,
            // idling the main looper runs what the click posted before the next started intent is
            // read.
            AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity = launch(shadowOf(activity).getNextStartedActivity(), MainActivity.class);
        }
        // A dialog counts as the screen only while it is showing; a dismissed one falls back to
        // the activity's own window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // The window's texts come first, then those of a showing dialog; the check keeps the
        // window from being walked twice when no dialog shows.
        collectTexts(activity.getWindow().getDecorView(), texts);
        if (screen != activity.getWindow().getDecorView()) {
            collectTexts(screen, texts);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : texts) {
            System.out.println(text);
        }
        File png = new File("target/start-screen.png");
        // The dialog is passed only while it shows, so save draws it over the window just in that
        // case.
        save(activity.getWindow().getDecorView(), dialog != null && dialog.isShowing() ? screen : null, png);
        System.out.println("saved " + png.getAbsolutePath());
    }

    /** Starts an activity and follows the activities it hands on to, as Android would. */
    private static Activity launch(Intent intent, Class<? extends Activity> type) throws Exception {
        // An activity that finishes already in onCreate hands on to the intent it started, which
        // is built and created in turn until one stays; only that last one goes through start,
        // postCreate, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        while (controller.get().isFinishing()) {
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            controller = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
        }
        controller.start().postCreate(null).resume().visible();
        // Idling the main looper runs the tasks posted during startup, so the returned activity is
        // in its first settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The texts a person sees: shown, inside the window, and not under a view drawn later. */
    private static void collectTexts(View root, List<String> texts) {
        // Covering is judged only against views listed after the text, since those are drawn over
        // it.
        List<View> drawn = new ArrayList<>();
        listDrawn(root, drawn);
        for (int i = 0; i < drawn.size(); i++) {
            View view = drawn.get(i);
            if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !covered(drawn, i)) {
                texts.add(((TextView) view).getText().toString());
            }
        }
    }

    /** Lists the views in drawing order, leaving out those scrolled or clipped out of the window. */
    private static void listDrawn(View view, List<View> drawn) {
        // A view that is not shown, or has no visible part in the window, is left out together
        // with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        drawn.add(view);
        // Parents go in before their children and children in index order, the default drawing
        // order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listDrawn(group.getChildAt(i), drawn);
            }
        }
    }

    /**
     * A text counts as covered only when a later view with a background holds its whole visible
     * rectangle; a partial overlap or a later view without a background keeps it listed, e.g. a
     * text at (10,10,50,30) under a later panel at (0,0,100,100) is dropped.
     */
    private static boolean covered(List<View> drawn, int index) {
        Rect text = new Rect();
        drawn.get(index).getGlobalVisibleRect(text);
        for (int i = index + 1; i < drawn.size(); i++) {
            Rect over = new Rect();
            if (drawn.get(i).getBackground() != null && drawn.get(i).getGlobalVisibleRect(over) && over.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void save(View screen, View dialog, File file) throws Exception {
        // At least 1x1, since createBitmap rejects a zero width or height from a view not yet laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Centres the dialog: for a 1080x1920 window and a 900x600 dialog the canvas moves by
            // (90, 660).
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // The target folder is created when missing so the stream can open the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
