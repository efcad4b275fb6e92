package com.zenvetia.signking.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvetia.signaturesdk.SignaturesView;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** The signing screen as the main screen opens it (Start, or Profile with isMacro). */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    static final byte FE = (byte) 0xFE;
    Global app;
    PreferenceInfoManager prefs;
    SignatureActivity act;

    @Before
    public void setUp() {
        Fresh.install();
        app = (Global) RuntimeEnvironment.getApplication();
        prefs = PreferenceInfoManager.getInstance(app);
        prefs.setHasSignHelp(true);
        prefs.setIsShowDate(false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    SignatureActivity start(boolean macro) {
        // The intents MainActivity's Start and Profile buttons send.
        Intent i = new Intent(app, SignatureActivity.class);
        if (macro) i.putExtra("isMacro", true);
        act = Robolectric.buildActivity(SignatureActivity.class, i).setup().get();
        idle();
        return act;
    }

    void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    SignaturesView draw(int step) {
        SignaturesView pad = act.findViewById(R.id.sig_view);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 40);
        for (int x = 20 + step; x <= 20 + 3 * step; x += step) touch(pad, MotionEvent.ACTION_MOVE, x, 40);
        touch(pad, MotionEvent.ACTION_UP, 20 + 3 * step, 40);
        idle();
        return pad;
    }

    /** All queued packets joined, and the queue emptied. */
    static byte[] sent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : Global.mCCList) out.write(b, 0, b.length);
        Global.mCCList.clear();
        return out.toByteArray();
    }

    @Test
    public void drawingQueuesEachAcceptedPointAndPaintsStrokes() {
        start(false);
        assertEquals(19, sent().length); // the pen style sent on opening
        SignaturesView pad = draw(30);
        assertEquals(5, app.mPointList.size());
        assertTrue(app.mPointList.get(0).isDown);
        assertTrue(app.mPointList.get(4).isUp);
        assertEquals(4, pad.cloneDrawPath().size()); // three moves and the pen-up
    }
}
