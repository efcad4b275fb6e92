/*
 * Tests for the sign settings screen, which sets the caption style, the date and name switches and
 * order, and the caption box position. A SignatureTest instance supplies setup, opening the
 * signing screen, stored rows and packet helpers. open() goes through the signing screen's
 * settings button, keeps the intent that fired, and builds the settings activity from it, so a
 * result can be returned to the signing screen later. The tests check that Done stores the changes
 * and that they change what Send queues, and that Cancel answered with No restores the earlier
 * values.
 */
package com.zenvetia.signking.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.customview.ResizeView;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign settings, opened from the signing screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SignSettingTest {
    SignatureTest sig = new SignatureTest();
    SignSettingActivity set;
    Intent opened;

    @Before
    public void setUp() {
        sig.setUp();
        // Cleared so that the first-time behaviour this flag controls does not run when settings
        // opens.
        sig.prefs.setIsFirstSignSetting(false);
    }

    void open() {
        // Opens the signing screen through Start, not Profile.
        sig.start(false);
        sig.click(R.id.btn_sign_setting);
        // Kept so receiveResult can match the result to this started intent.
        opened = shadowOf(sig.act).getNextStartedActivity();
        set = Robolectric.buildActivity(SignSettingActivity.class, opened).setup().get();
        SignatureTest.idle();
    }

    void click(int id) {
        set.findViewById(id).performClick();
        SignatureTest.idle();
    }

    View popup(int id) {
        // Returns a view from the most recently shown popup, so it must be called after the click
        // that opens the popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /**
     * Types a name into the name popup and confirms it.
     */
    void typeName(String name) {
        ((EditText) popup(R.id.et_user_name)).setText(name);
        popup(R.id.btn_ok).performClick();
    }

    @Test
    public void doneKeepsStyleOrderNameAndTheDraggedBox() {
        PreferenceInfoManager prefs = sig.prefs;
        open();
        click(R.id.btn_font_size);
        click(R.id.btn_bold);
        click(R.id.btn_italics);
        click(R.id.btn_underline);
        click(R.id.btn_insert_date);
        // Both insert buttons change state here, and the popups they open need an answer.
        click(R.id.btn_insert_name); // no name stored yet: asks for one
        typeName("Ann");
        click(R.id.btn_user_name); // renaming leaves the name shown
        typeName("Ann");
        click(R.id.btn_data_sort);
        // Date-first order; it is stored as false (checked below) and makes the caption read date
        // then name.
        popup(R.id.btn_date_first).performClick();
        click(R.id.btn_drag);
        ResizeView rv = set.findViewById(R.id.rv_view);
        // A copy taken before the drag, since the view's region moves with it.
        RectF box = new RectF(rv.getDateAndNameRegion());
        // A drag from the box centre by (-30, -20). The stored box is expected to be shifted by
        // the same amounts, so left becomes box.left - 30.
        SignatureTest.touch(rv, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        SignatureTest.touch(rv, MotionEvent.ACTION_MOVE, box.centerX() - 30, box.centerY() - 20);
        SignatureTest.touch(rv, MotionEvent.ACTION_UP, box.centerX() - 30, box.centerY() - 20);
        click(R.id.tv_done);
        assertTrue(set.isFinishing());
        assertTrue(prefs.getHasBold() && prefs.getHasItalics() && prefs.getHasUnderline());
        assertTrue(prefs.getIsShowDate() && prefs.getIsShowName());
        assertFalse(prefs.getDateNameOrder());
        assertEquals("Ann", sig.rows().get(0).value);
        Rect r = prefs.getSignNameDateLocation();
        assertEquals((int) (box.left - 30), r.left);
        assertEquals((int) (box.top - 20), r.top);
        assertEquals((int) (box.right - 30), r.right);
        // back on the signing screen, Send carries the new settings
        Intent result = shadowOf(set).getResultIntent();
        // Returns the settings result to the signing screen under the intent kept by open().
        shadowOf(sig.act).receiveResult(opened, Activity.RESULT_OK, result);
        SignatureTest.idle();
        // Drains everything queued so far, so the next call holds only what Send queued.
        SignatureTest.sent();
        sig.click(R.id.tv_send);
        byte[] b = SignatureTest.sent();
        // The command packet starts at offset 36, after the area and pen style packets, as
        // caption() also assumes.
        assertEquals(7, b[36 + 6]); // bold, italic and underline
        assertTrue(SignatureTest.caption(b).matches(SignatureTest.DATE_TIME + " Ann"));
    }

    @Test
    public void doneOutsideTheSigningScreenKeepsTheDraggedBox() {
        // The date caption is on when the screen opens.
        sig.prefs.setIsShowDate(true);
        // Built with no intent, as if it were not started from the signing screen.
        set = Robolectric.buildActivity(SignSettingActivity.class).setup().get();
        SignatureTest.idle();
        ResizeView rv = set.findViewById(R.id.rv_view);
        RectF box = new RectF(rv.getDateAndNameRegion());
        SignatureTest.touch(rv, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        SignatureTest.touch(rv, MotionEvent.ACTION_MOVE, box.centerX() - 30, box.centerY() - 20);
        // Only down and move are sent, with no up, yet Done still keeps the moved box.
        click(R.id.tv_done);
        assertTrue(set.isFinishing());
        assertEquals((int) (box.left - 30), sig.prefs.getSignNameDateLocation().left);
    }

    @Test
    public void cancelAfterAChangeAsksAndNoRestores() {
        // The stored name before any change, which Cancel should bring back.
        sig.setName("Ann");
        open();
        click(R.id.btn_bold);
        click(R.id.btn_user_name);
        typeName("Bob");
        // Changes are stored as soon as they are made, which is why Cancel must undo them.
        assertTrue(sig.prefs.getHasBold());
        assertEquals("Bob", sig.rows().get(0).value);
        click(R.id.tv_cancel);
        // The negative answer to the confirm dialog discards the changes and closes the screen.
        SignatureTest.press(SignatureTest.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(sig.prefs.getHasBold());
        assertEquals("Ann", sig.rows().get(0).value);
        assertTrue(set.isFinishing());
    }
}
