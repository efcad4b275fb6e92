/*
 * Robolectric tests of MainActivity's jobs against PhoneHost and SigningDevice: scanning and
 * picking a device, reconnecting, tearing down the link in the background, the auto-connect poll,
 * the first-run guide with its tips, and the packets sent after authentication. setUp resets state
 * and marks the licence accepted so MainActivity stays open. open builds the activity with the
 * guide flags each test chooses, and linked remembers an address so the poll connects on its own.
 * Time moves only when a helper idles the main looper for a chosen span, so the app's delays run
 * exactly when the test advances the clock.
 */
package com.zenvetia.signking.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.host.SigningDevice;
import com.zenvetia.signking.Authenticated;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.adapter.TipFragment;
import com.zenvetia.signking.manager.BLEManager;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.util.CommonUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the main screen, run from MainActivity with the signing device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Held as Global to reach mService, whose isBLEConnected the tests read for the link state.
     */
    private Global app;
    private PreferenceInfoManager prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The address linked() remembers; the scan test expects it listed as 194A3B2C.
     */
    private final String address = "C8:FD:19:4A:3B:2C";

    @Before
    public void setUp() {
        Fresh.install();
        PhoneHost.start();
        app = (Global) RuntimeEnvironment.getApplication();
        prefs = PreferenceInfoManager.getInstance(app);
        // With the licence already accepted, MainActivity does not redirect to EulaActivity.
        prefs.setHasEula(true);
    }

    /**
     * guided true marks both the guide and the tip guide as seen so the overlay stays hidden;
     * false leaves them unseen so the first-run guide shows. idleFor(0) runs only tasks already
     * due, not delayed ones.
     */
    private void open(boolean guided) {
        prefs.setHasGuide(guided);
        prefs.setHasTipGuide(guided);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idleFor(0);
    }

    /** Opens the main screen with the device remembered; the auto-connect poll links it. */
    private void linked() {
        prefs.setLastDevice(address);
        open(true);
        // Seven seconds of looper time lets the auto-connect poll fire and link the remembered
        // device; the assertion fails if it has not by then.
        idleFor(7000);
        assertTrue(app.mService.isBLEConnected());
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Dialog clickLink() {
        main.findViewById(R.id.btn_link).performClick();
        idleFor(0);
        // Returns the latest dialog Robolectric recorded, which is the scan dialog only if the
        // click opened one.
        return ShadowDialog.getLatestDialog();
    }

    private boolean shows(Drawable d, int res) {
        // Two getDrawable calls return different objects, so drawables are compared by constant
        // state, which matches when both come from the same resource.
        return d.getConstantState().equals(app.getDrawable(res).getConstantState());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // The latest toast's view is cast to TextView, as a plain text toast provides.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void scanListsDevicesBySignalThenReportsNotFound() {
        open(true);
        // Three rows are expected below: these two plus the device at address, already present
        // after setUp.
        SigningDevice.add("C8:FD:19:00:00:01", -75);
        SigningDevice.add("C8:FD:19:00:00:02", -40);
        Dialog dialog = clickLink();
        ListView list = dialog.findViewById(R.id.ble_device_listview);
        assertEquals(3, list.getAdapter().getCount());
        // Rows are sorted strongest signal first: -40, then the device at address, then -75. Each
        // row shows the middle four address bytes without colons, so C8:FD:19:00:00:02 becomes
        // 19000002.
        String[] order = {"19000002", "194A3B2C", "19000001"};
        // The -40 device and the device at address both show signal_2, and the -75 device shows
        // signal_1.
        int[] signal = {R.drawable.signal_2, R.drawable.signal_2, R.drawable.signal_1};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("FoneSign", text(row, R.id.device_name));
            assertEquals(order[i], text(row, R.id.device_address));
            assertTrue(shows(((ImageView) row.findViewById(R.id.device_signal_strength)).getDrawable(), signal[i]));
        }
        // After three seconds the scan has ended, but because devices were found the dialog stays
        // open with a new title.
        idleFor(3000);
        assertTrue(dialog.isShowing());
        assertEquals("Devices found", text(dialog.getWindow().getDecorView(), R.id.progress_title));

        // With no devices, a second scan ends in the not-found toast, and the first dialog is no
        // longer showing.
        SigningDevice.clear();
        clickLink();
        idleFor(3000);
        assertEquals(app.getString(R.string.ble_not_found), toast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickingTheDeviceConnectsAndRemembersIt() {
        open(true);
        ImageView link = (ImageView) main.findViewById(R.id.btn_link);
        assertFalse(main.findViewById(R.id.btn_start).isEnabled());
        ListView list = clickLink().findViewById(R.id.ble_device_listview);
        // Clicks the first row, which is the device at address, the only one present here.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // 600 ms lets the connection and the screen updates posted after it run.
        idleFor(600);
        assertTrue(app.mService.isBLEConnected());
        assertTrue(shows(link.getDrawable(), R.drawable.bt_link_connected));
        assertTrue(main.findViewById(R.id.btn_start).isEnabled());
        assertTrue(main.findViewById(R.id.btn_profile).isEnabled());
        assertEquals(address, prefs.getLastDevice());
        // The handshake ran and was refused: command 1 went to a004, the app logged the failure.
        assertEquals(1, PhoneHost.device.challenge[0]);
        // A refused handshake does not drop the link: the connected icon, the enabled buttons and
        // the remembered address checked above still hold.
        assertFalse(BLEManager.getInstance(app).isAuthPass());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("auth failed")));
    }

    @Test
    public void reconnectDropsTheLinkForgetsTheDeviceAndScansAgain() throws Exception {
        linked();
        // Set only so the test can check that reconnecting clears them to empty strings.
        prefs.setPDFPath("http://127.0.0.1/s/kept.pdf");
        prefs.setPrevCloudType("Google");
        main.findViewById(R.id.btn_link).performClick();
        idleFor(0);
        // With a device linked, tapping link asks for confirmation instead of scanning straight
        // away.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 500 ms runs the teardown posted by the confirm button before the services PhoneHost
        // records are run and the state is checked.
        idleFor(500);
        PhoneHost.runStartedServices();
        assertFalse(app.mService.isBLEConnected());
        assertNull(prefs.getLastDevice());
        assertEquals("", prefs.getPDFPath());
        assertEquals("", prefs.getPrevCloudType());
        assertFalse(main.findViewById(R.id.btn_start).isEnabled());
        // The latest dialog must now be a scan dialog, identified by its device list rather than
        // by the confirmation.
        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan.isShowing());
        assertTrue(scan.findViewById(R.id.ble_device_listview) != null);
    }

    @Test
    public void backgroundQueuesTheDiagnosisAndClosesTheLink() {
        linked();
        // Only pause and stop run, with no clock advance. Stopping alone must queue diagnosis
        // packet false at the head of Global.mCCList and drop the link.
        controller.pause().stop();
        assertArrayEquals(PacketManager.createDiagnosisPacket(false), Global.mCCList.get(0));
        assertFalse(app.mService.isBLEConnected());
        // The last GATT client opened on the device must be closed, not only disconnected.
        List<android.bluetooth.BluetoothGatt> gatts = shadowOf(PhoneHost.device.device).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    @Test
    public void comingBackBeforeTheDelayedTeardownKeepsTheLink() throws Exception {
        linked();
        Global.isLogin = true; // a cloud sign-in took the user out of the app for a while
        controller.pause().stop();
        controller.restart().resume();
        // Idles past the delayed teardown, so the check proves that resuming cancelled it, not
        // merely that it had not fired yet.
        idleFor(90500);
        PhoneHost.runStartedServices();
        assertTrue(app.mService.isBLEConnected());
    }

    /** Ticks of the auto-connect poll that found no link. */
    private static long pollTicks() {
        // Counts the log lines the poll writes on each tick that finds no link; used to tell one
        // running poll from two.
        return ShadowLog.getLogsForTag("MainActivity").stream()
                .filter(l -> l.msg.startsWith("MainActivity mConnectRunnableV2 mIsConnect")).count();
    }

    @Test
    public void comingBackToTheMainScreenKeepsOnePoll() {
        SigningDevice.clear();
        open(true);
        controller.pause().resume(); // back from settings
        // The first 1.5 s are skipped so that a tick falling just after resume is not counted.
        // Over the next 5 s a single poll ticks once; two polls would tick twice.
        idleFor(1500);
        long before = pollTicks();
        idleFor(5000);
        assertEquals(1, pollTicks() - before);
    }

    @Test
    public void cancellingTheScanKeepsOnePoll() {
        SigningDevice.clear();
        open(true);
        clickLink().cancel(); // back or a touch outside
        // Over 5.5 s after the cancel, exactly one tick is expected; a poll started twice would
        // log two.
        idleFor(5500);
        assertEquals(1, pollTicks());
    }

    @Test
    public void aTipPageKeepsItsImageWhenRecreated() {
        ActivityController<QuickGuideActivity> guide = Robolectric.buildActivity(QuickGuideActivity.class).setup();
        guide.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TipFragment.newInstance("tips/en/tip1.jpg"), "tip").commitNow();
        // recreate destroys and rebuilds the activity, so the restored fragment must build its
        // image view again without newInstance being called.
        guide.recreate(); // a rotation
        assertTrue(guide.get().getSupportFragmentManager().findFragmentByTag("tip").getView() instanceof ImageView);
    }

    /**
     * The pager keeps several pages as children, each holding the same ids. The first child whose
     * view with that id is visible is returned, which skips pages that hide their button. Every
     * child is expected to contain the id.
     */
    static View shown(ViewGroup pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(id);
            if (v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        throw new AssertionError("no shown view " + id);
    }

    /**
     * Taps the visible next button and waits a second for the page change. It then checks that
     * only the current page's dot shows the focused drawable.
     */
    private void next(ViewPager pager, ViewGroup dots) {
        shown(pager, R.id.tip_next_button).performClick();
        idleFor(1000);
        for (int i = 0; i < dots.getChildCount(); i++) {
            int dot = i == pager.getCurrentItem() ? R.drawable.page_indicator_focused : R.drawable.page_indicator;
            assertTrue(shows(dots.getChildAt(i).getBackground(), dot));
        }
    }

    /**
     * Window coordinates let views in different parents be compared, here a tip box in the decor
     * view and a button in the layout.
     */
    private static Rect inWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static String dialogText() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void firstRunGuideShowsPagesDownloadsAndTips() {
        // Guide flags left unset, so the overlay shows with its six pages.
        open(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_tip).getVisibility());
        ViewPager pager = (ViewPager) main.findViewById(R.id.tip_main_frame);
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.tip_main_indicator);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());

        next(pager, dots);
        // Pressed on the second page with no device linked, the connection button shows the retry
        // message.
        shown(pager, R.id.tip_connection_button).performClick();
        idleFor(0);
        assertEquals(app.getString(R.string.ble_state_not_ok_retry), dialogText());

        next(pager, dots);
        next(pager, dots);
        // On the fourth page, the Mac button asks to confirm a URL and queues entries in
        // Global.mKeyboardList.
        shown(pager, R.id.btn_mac).performClick();
        idleFor(0);
        assertEquals(app.getString(R.string.ble_confirm_url_mac), dialogText());
        String url = " http://download.example/app/";
        // Each character gives two entries, a press then an all-zero entry, plus one final pair.
        // The 29 characters give 58 entries plus 2, 60 in all.
        assertEquals(2 * (url.length() + 1), Global.mKeyboardList.size());
        assertArrayEquals(new byte[] {0, 0x2C, 0}, Global.mKeyboardList.get(0));
        assertArrayEquals(new byte[] {0, 0, 0}, Global.mKeyboardList.get(1));
        // Entry 10 is the press for the sixth character, ':', the only one here whose first byte
        // is 2.
        assertArrayEquals(new byte[] {2, 0x33, 0}, Global.mKeyboardList.get(10));
        // Entry 58 starts the final pair that follows the last character.
        assertArrayEquals(new byte[] {0, 0x28, 0}, Global.mKeyboardList.get(2 * url.length()));

        next(pager, dots);
        next(pager, dots);
        // Two more pages lead to the last one, whose main button closes the guide; 600 ms lets the
        // close run.
        shown(pager, R.id.tip_main_button).performClick();
        idleFor(600);
        assertEquals(View.GONE, main.findViewById(R.id.rl_tip).getVisibility());
        assertTrue(prefs.getHasGuide() && prefs.getHasTipGuide());
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The first tip box is already attached, so base is the decor's child count without it;
        // each dismissal swaps in the next tip, and after the last one the count falls back to
        // base.
        int base = decor.getChildCount() - 1;
        int[][] tips = {{R.string.ble_state, R.id.btn_link}, {R.string.tip_camera, R.id.btn_camera},
                {R.string.tip_sign, R.id.btn_start}, {R.string.tip_profile, R.id.btn_profile}, {R.string.setting_setting, R.id.btn_setting}};
        for (int[] tip : tips) {
            assertEquals(base + 1, decor.getChildCount());
            // The tip box is the first child of the decor's top child. Its first child holds the
            // text and its third child dismisses it.
            ViewGroup box = (ViewGroup) ((ViewGroup) decor.getChildAt(base)).getChildAt(0);
            assertEquals(app.getString(tip[0]), ((TextView) box.getChildAt(0)).getText().toString());
            idleFor(0);
            // After the idle, the tip box must not overlap the button it describes.
            assertFalse(Rect.intersects(inWindow(box), inWindow(main.findViewById(tip[1]))));
            box.getChildAt(2).performClick();
        }
        assertEquals(base, decor.getChildCount());
    }

    @Test
    public void afterAuthenticationTheTestPacketsGoToTheDeviceInOrder() throws Exception {
        linked();
        // No command reaches the device before authentication passes. Afterwards the toast names
        // the device with its short address.
        assertTrue(PhoneHost.device.commands.isEmpty());
        Authenticated.pass();
        assertEquals("FoneSign (194A3B2C)", toast());
        List<byte[]> pieces = new ArrayList<>();
        for (byte[] packet : new byte[][] {PacketManager.createDiagnosisPacket(true),
                PacketManager.createAppInfoPacket(), PacketManager.createDeviceInfoPacket()}) {
            // Each packet is cut into 19-byte pieces, kept in diagnosis, app info, device info
            // order, the order the device must receive them.
            pieces.addAll(CommonUtility.splitData(packet, 19));
        }
        // The packets are written from another thread, so the test waits on wall-clock time, up to
        // ten seconds, instead of idling the looper.
        long end = System.currentTimeMillis() + 10000;
        while (PhoneHost.device.commands.size() < pieces.size() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Count and order must match exactly, so an extra or reordered write fails.
        assertEquals(pieces.size(), PhoneHost.device.commands.size());
        for (int i = 0; i < pieces.size(); i++) {
            assertArrayEquals(pieces.get(i), PhoneHost.device.commands.get(i));
        }
    }
}
