/*
 * Robolectric tests for the signing screen and its profile lists, plus static helpers that the
 * settings tests reuse. setUp marks help, EULA and guides as seen, turns the date caption off and
 * starts the phone host. start links the emulated device, builds the main screen and opens
 * SignatureActivity from the intent its Start or Profile button fires. Outgoing packets collect in
 * the shared Global.mCCList, read under its lock. sent() drains it so each check sees only what
 * one action queued, and await polls for work done off the main thread. The tests start from three
 * stored profile rows, the first holding the name.
 */
package com.zenvetia.signking.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.signaturesdk.SignaturesView;
import com.zenvetia.signking.Authenticated;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.adapter.ProfileAdapter;
import com.zenvetia.signking.adapter.ProfileWritableAdapter;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The signing screen as the main screen opens it (Start, or Profile with isMacro). */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    /**
     * The byte that ends each packet, repeated four times, in the arrays the tests expect.
     */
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
        // Date caption off, so captions show only what a test switches on.
        prefs.setIsShowDate(false);
        prefs.setHasEula(true);
        prefs.setHasGuide(true);
        prefs.setHasTipGuide(true);
        PhoneHost.start();
    }

    static void idle() {
        // Runs main-looper tasks that fall due within 100 ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Start (or Profile) on the main screen, whose buttons the linked device enables. */
    SignatureActivity start(boolean macro) {
        // The link must be up first, because the main screen enables Start and Profile only for a
        // linked device.
        PhoneHost.connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(macro ? R.id.btn_profile : R.id.btn_start);
        assertTrue(button.isEnabled());
        button.performClick();
        // Built from the recorded intent so it receives the extras the main screen sent, including
        // the Profile mode.
        act = Robolectric.buildActivity(SignatureActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return act;
    }

    void click(int id) {
        act.findViewById(id).performClick();
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, with meta state 0. Dispatching makes the view handle
        // the event as if it were real input.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Draws a horizontal stroke at y = 40 from x = 20. With step 30 the moves are 50, 80 and 110,
     * and the pen lifts at 110.
     */
    SignaturesView draw(int step) {
        SignaturesView pad = act.findViewById(R.id.sig_view);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 40);
        for (int x = 20 + step; x <= 20 + 3 * step; x += step) touch(pad, MotionEvent.ACTION_MOVE, x, 40);
        touch(pad, MotionEvent.ACTION_UP, 20 + 3 * step, 40);
        idle();
        // the send loop queues the pen-down point, then the rest with the pen-up, in two packets starting with 1
        await(() -> { synchronized (Global.mCCList) { return Global.mCCList.stream().filter(p -> p[0] == 1).count() == 2; } });
        return pad;
    }

    public static void await(BooleanSupplier done) {
        // Checks every millisecond (1,000,000 ns) and fails after 10 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); LockSupport.parkNanos(1000000))
            if (System.currentTimeMillis() > end) fail("timed out");
    }

    /** All queued packets joined, and the queue emptied. */
    static byte[] sent() {
        // Holding the lock means nothing can be added between the join and the clear.
        synchronized (Global.mCCList) {
            byte[] b = join(Global.mCCList);
            Global.mCCList.clear();
            return b;
        }
    }

    static byte[] join(List<byte[]> packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Concatenates the packets in queue order.
        for (byte[] b : packets) out.write(b, 0, b.length);
        return out.toByteArray();
    }

    @Test
    public void drawingQueuesEachAcceptedPointAndPaintsStrokes() {
        start(false);
        // The 19-byte pen style packet queued on opening, the same length as those in the pen
        // test.
        assertEquals(19, sent().length); // the pen style sent on opening
        SignaturesView pad = draw(30);
        byte[] b = sent(); // the pen-down point, then three moves and the pen-up with the end mark
        assertEquals(40, b.length);
        assertArrayEquals(new byte[]{1, 2, 2, 8}, Arrays.copyOf(b, 4));
        assertArrayEquals(new byte[]{0, 0, FE, FE, FE, FE}, Arrays.copyOfRange(b, 30, 36));
        // The path holds four parts: three moves and the pen-up, matching draw(30).
        assertEquals(4, pad.cloneDrawPath().size()); // three moves and the pen-up
    }

    ArrayList<ProfileItem> rows() {
        ArrayList<ProfileItem> list = new ArrayList<>();
        // Loads the rows into a fresh list in the database's order.
        app.mDBManger.loadProfiles(list);
        return list;
    }

    void setName(String name) {
        // Row 0 is the name row; its value is the name used in captions.
        ProfileItem row0 = rows().get(0);
        row0.value = name;
        app.mDBManger.updateProfile(row0);
    }

    /** The caption of the command packet queued by Send, after the area and pen style packets. */
    static String caption(byte[] b) {
        // Byte 2 of the command packet must be 10. Byte 4 is its length, read as unsigned; the
        // text is that length minus 9 bytes, starting at offset 15. In sendPacketBytes the length
        // is 15, giving 6 bytes, which is "Ann" in UTF-16LE.
        assertEquals(10, b[36 + 2]);
        return new String(b, 36 + 15, (b[36 + 4] & 255) - 9, StandardCharsets.UTF_16LE);
    }

    static String text(byte[] dataPacket) {
        // A data packet has type 4 in byte 2; byte 4 is the text length in bytes, and the text
        // starts at byte 6.
        assertEquals(4, dataPacket[2]);
        return new String(dataPacket, 6, dataPacket[4] & 255, StandardCharsets.UTF_16LE);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int which) {
        // Clicks the dialog button, then lets the work it posts run.
        d.getButton(which).performClick();
        idle();
    }

    /**
     * Matches a timestamp shaped like four-digit year-month-day, then hours:minutes.
     */
    static final String DATE_TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";

    @Test
    public void sendClearsThePadAndTheAuthenticatedLinkDeliversAreaStyleAndCaption() throws Exception {
        prefs.setIsShowDate(true);
        prefs.setIsShowName(true);
        setName("Ann");
        start(false);
        SignaturesView pad = draw(30);
        // Discards the drawing packets, so only what Send queues is compared.
        sent();
        click(R.id.tv_send);
        assertNull(pad.cloneDrawPath());
        // A copy taken before the link drains the queue, to compare against what the device
        // receives.
        List<byte[]> queued = new ArrayList<>(Global.mCCList);
        // Once authentication passes, the queued packets go to the emulated device.
        Authenticated.pass();
        List<byte[]> got = PhoneHost.device.commands;
        await(() -> got.size() >= queued.size());
        byte[] b = join(got);
        // The device receives the same bytes, in the same order.
        assertArrayEquals(join(queued), b);
        String text = caption(b);
        // With the default order the name comes before the date.
        assertTrue(text, text.matches("Ann " + DATE_TIME));
    }

    @Test
    public void clearAndLeavingWithADrawingQueueTheClearPacket() {
        start(false);
        SignaturesView pad = draw(30);
        sent();
        click(R.id.btn_clear);
        assertNull(pad.cloneDrawPath());
        // Clearing a drawn pad queues this 13-byte packet.
        assertArrayEquals(new byte[]{2, 2, 8, 1, 0, 0, 9, 7, 0, FE, FE, FE, FE}, sent());
        draw(10);
        sent();
        click(R.id.tv_cancel);
        // Leaving with a drawing on the pad queues a packet of the same 13 bytes.
        assertEquals(13, sent().length);
        assertTrue(act.isFinishing());
    }

    @Test
    public void leavingAfterSendQueuesNoClearPacket() {
        start(false);
        draw(30);
        click(R.id.tv_send);
        sent();
        click(R.id.tv_cancel);
        // Send has already emptied the pad, so leaving queues nothing.
        assertEquals(0, sent().length);
    }

    @Test
    public void penColourAndWidthPopupsChangeSaveAndSendThePenStyle() {
        start(false);
        sent();
        click(R.id.btn_pen_color);
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        assertEquals(View.VISIBLE, pw.getContentView().findViewById(R.id.iv_dkgray).getVisibility());
        pw.getContentView().findViewById(R.id.btn_green).performClick();
        idle();
        // Picking a colour closes the popup.
        assertFalse(pw.isShowing());
        assertEquals(0xFF136C11, prefs.getPenColor());
        // Bytes 9 to 11 are the stored colour's red, green and blue (13, 6C, 11); byte 7 is the
        // width, 5 here.
        assertArrayEquals(new byte[]{2, 2, 8, 2, 6, 0, 1, 5, -1, 0x13, 0x6C, 0x11, (byte) 0x99, 13, 0, FE, FE, FE, FE}, sent());
        click(R.id.btn_pen_width);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_size_four).performClick();
        idle();
        assertEquals(8, prefs.getPenWidth());
        // Only the width byte (now 8, as stored) and the byte after the colour differ from the
        // previous packet.
        assertArrayEquals(new byte[]{2, 2, 8, 2, 6, 0, 1, 8, -1, 0x13, 0x6C, 0x11, (byte) 0x94, 13, 0, FE, FE, FE, FE}, sent());
        // the pad now draws in green
        SignaturesView pad = draw(30);
        Bitmap bm = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bm));
        // (60, 40) lies on the stroke from x = 20 to 110 at y = 40; green must exceed both red and
        // blue by more than 50.
        int c = bm.getPixel(60, 40);
        assertTrue(Integer.toHexString(c), Color.green(c) > Color.red(c) + 50 && Color.green(c) > Color.blue(c) + 50);
    }

    @Test
    public void dateAndNameButtonsToggleTheCaptionForThisScreenOnly() {
        prefs.setIsShowDate(true);
        setName("Ann");
        start(false);
        sent();
        // The date icon starts checked because the stored preference is on.
        assertEquals(R.drawable.date_check, icon(R.id.btn_insert_date));
        click(R.id.btn_insert_name);
        assertEquals(R.drawable.name_check, icon(R.id.btn_insert_name));
        click(R.id.tv_send);
        assertTrue(caption(sent()).matches("Ann " + DATE_TIME));
        click(R.id.btn_insert_date);
        assertEquals(R.drawable.date_uncheck, icon(R.id.btn_insert_date));
        click(R.id.tv_send);
        assertEquals("Ann", caption(sent()));
        click(R.id.btn_insert_name);
        click(R.id.tv_send);
        // With both off, the length byte is 9, so the caption is empty.
        assertEquals("", caption(sent()));
        // The toggles never change the stored preferences: name stays off and date stays on.
        assertFalse(prefs.getIsShowName());
        assertTrue(prefs.getIsShowDate());
    }

    int icon(int id) {
        // The resource id the icon's drawable was created from.
        return shadowOf(((ImageView) act.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profilesAreSentTypedOrSavedUnderATitle() {
        app.mDBManger.insertProfile(new ProfileItem("Addr", "a\nb"));
        start(true);
        ListView lv = act.findViewById(R.id.lv_profile);
        // The three starting rows plus "Addr" make four.
        assertEquals(4, lv.getChildCount());
        sent();
        lv.getChildAt(3).performClick();
        // Tapping a row sends its value, with the newline sent as CR LF.
        assertEquals("a\r\nb", text(sent()));
        // Row 0 is the name, still empty here.
        lv.getChildAt(0).performClick(); // the empty name sends nothing
        assertEquals(0, Global.mCCList.size());
        click(R.id.btn_insert_profile);
        ((EditText) act.findViewById(R.id.et_profile_item)).setText("hi");
        click(R.id.tv_send);
        // Typed text is sent directly and not stored; the row count stays at four.
        assertEquals("hi", text(sent()));
        assertEquals(4, rows().size());
        click(R.id.iv_save_profile_item);
        ((EditText) dialog().findViewById(R.id.et_profile_title)).setText("T");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Saving under a title adds a fifth row at the end, grows the list, and hides the insert
        // panel.
        ProfileItem saved = rows().get(4);
        assertEquals("T", saved.title);
        assertEquals("hi", saved.value);
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals(View.GONE, act.findViewById(R.id.layout_insert_profile).getVisibility());
    }

    @Test
    public void oneStoredProfileShowsWithTheLocalTitle() {
        ArrayList<ProfileItem> r = rows();
        app.mDBManger.deleteProfile(r.get(1));
        app.mDBManger.deleteProfile(r.get(2));
        // With only row 0 left and retitled, the list shows the localized profile_name text
        // instead of the stored title.
        r.get(0).title = "Nom";
        app.mDBManger.updateProfile(r.get(0));
        start(true);
        ListView lv = act.findViewById(R.id.lv_profile);
        assertEquals(1, lv.getChildCount());
        assertEquals(app.getString(R.string.profile_name), ((TextView) lv.getChildAt(0).findViewById(R.id.tv_profile_item_title)).getText().toString());
    }

    @Test
    public void theTwentiethProfileDisablesAdding() {
        // The three starting rows plus 16 make 19, so saving one more reaches 20, which disables
        // the add button.
        for (int i = 0; i < 16; i++) app.mDBManger.insertProfile(new ProfileItem("t" + i, "v"));
        start(true);
        assertTrue(act.findViewById(R.id.btn_insert_profile).isEnabled());
        click(R.id.btn_insert_profile);
        ((EditText) act.findViewById(R.id.et_profile_item)).setText("x");
        click(R.id.iv_save_profile_item);
        ((EditText) dialog().findViewById(R.id.et_profile_title)).setText("T");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, rows().size());
        assertFalse(act.findViewById(R.id.btn_insert_profile).isEnabled());
    }

    @Test
    public void profileListsWithoutItemsShowNoRows() {
        start(true);
        ListView lv = act.findViewById(R.id.lv_profile);
        // Both adapters are given null data and must lay out no rows.
        for (BaseAdapter a : new BaseAdapter[]{new ProfileAdapter(act, null, null), new ProfileWritableAdapter(act, null, null)}) {
            lv.setAdapter(a);
            idle();
            assertEquals(0, lv.getChildCount());
        }
    }

    /**
     * Kept so the edit result can be returned to the signing screen.
     */
    Intent edit;

    ProfileActivity openEdit() {
        click(R.id.tv_edit);
        edit = shadowOf(act).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), edit.getComponent().getClassName());
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, edit).setup().get();
        idle();
        return p;
    }

    static View row(Activity a, int i, int id) {
        // getChildAt counts only the rows that are laid out, so the index is a visible position.
        return ((ListView) a.findViewById(R.id.lv_profile_writable)).getChildAt(i).findViewById(id);
    }

    @Test
    public void editingInProfileActivityChangesDeletesAddsAndReloads() {
        app.mDBManger.insertProfile(new ProfileItem("Addr", "x"));
        start(true);
        ProfileActivity p = openEdit();
        // Tapping row 0 edits the name value to Bob.
        row(p, 0, R.id.ll_profile_item).performClick();
        ((EditText) dialog().findViewById(R.id.et_profile_value)).setText("Bob");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The modify icon on row 3 ("Addr"), confirmed, deletes it. Adding "Fax" then brings the
        // list back to four rows, with Fax at index 3.
        row(p, 3, R.id.iv_profile_item_modify).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        p.findViewById(R.id.btn_add).performClick();
        ((EditText) dialog().findViewById(R.id.et_profile_title)).setText("Fax");
        ((EditText) dialog().findViewById(R.id.et_profile_value)).setText("123");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ArrayList<ProfileItem> r = rows();
        assertEquals(4, r.size());
        assertEquals("Bob", r.get(0).value);
        assertEquals("Fax", r.get(3).title);
        p.findViewById(R.id.btn_done_profile).performClick();
        assertTrue(p.isFinishing());
        Intent result = shadowOf(p).getResultIntent();
        // The result reports that a change was made, which makes the signing screen reload its
        // list.
        assertTrue(result.getBooleanExtra("is_modify", false));
        shadowOf(act).receiveResult(edit, Activity.RESULT_OK, result);
        idle();
        assertEquals(4, ((ListView) act.findViewById(R.id.lv_profile)).getAdapter().getCount());
        // Back to the pad, name caption on, then Send shows the edited name.
        click(R.id.tv_sign);
        click(R.id.btn_insert_name);
        sent();
        click(R.id.tv_send);
        assertEquals("Bob", caption(sent()));
    }

    @Test
    public void theThreeFixedRowsCannotBeDeletedOrRetitled() {
        app.mDBManger.insertProfile(new ProfileItem("Addr", "x"));
        start(true);
        ProfileActivity p = openEdit();
        // Rows 0 to 2 hide their modify icon; only the added row shows it.
        for (int i = 0; i < 3; i++) assertEquals(View.INVISIBLE, row(p, i, R.id.iv_profile_item_modify).getVisibility());
        assertEquals(View.VISIBLE, row(p, 3, R.id.iv_profile_item_modify).getVisibility());
        row(p, 1, R.id.ll_profile_item).performClick();
        // Opening a fixed row edits only its value; its title field is disabled.
        assertFalse(dialog().findViewById(R.id.et_profile_title).isEnabled());
    }

    @Test
    public void sendPacketBytes() {
        prefs.setIsShowName(true);
        prefs.setHasBold(true);
        prefs.setSignNameDateLocation(10, 20, 110, 60);
        setName("Ann");
        start(false);
        sent();
        click(R.id.tv_send);
        byte[] b = sent();
        // drawing area 320 x 370, pen style, command with the stored box and the name in bold
        assertArrayEquals(new byte[]{2, 2, 8, 3, 4, 0, 64, 1, 114, 1, 0x3D, 11, 0, FE, FE, FE, FE}, Arrays.copyOfRange(b, 0, 17));
        // The box is sent as left 10, top 20, width 100 (110 - 10) and height 40 (60 - 20), each
        // as a little-endian pair, followed by "Ann" in UTF-16LE.
        assertArrayEquals(new byte[]{2, 2, 10, 2, 15, 0, 2, 10, 0, 20, 0, 100, 0, 40, 0, 'A', 0, 'n', 0, 'n', 0, 0x16, 22, 0, FE, FE, FE, FE},
                Arrays.copyOfRange(b, 36, b.length));
    }
}
