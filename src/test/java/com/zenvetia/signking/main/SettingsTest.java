/*
 * Robolectric tests for the settings screen that the main screen's settings button opens. They
 * cover its five rows, the Back button, forgetting the linked device, and what each row starts: a
 * web view, the tip guide, the about screen and a mail report. setUp prepares the environment and
 * starts the emulated phone host before each test. The public static helpers build the main screen
 * with its preferences set, open settings through the button, and tap list rows, so other test
 * classes can reuse them. Results are handed back to the main screen by hand with
 * callOnActivityResult, because built activities are not linked to each other.
 */
package com.zenvetia.signking.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Preference manager for the application, fetched in each setUp after the environment is
     * installed and the phone host has started.
     */
    private PreferenceInfoManager prefs;

    @Before
    public void setUp() {
        Fresh.install();
        PhoneHost.start();
        prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The main screen as the launcher starts it, past the EULA, with or without the first-run guide. */
    public static MainActivity mainScreen(boolean guided) {
        // Preferences must be written before the activity is built, because building it runs its
        // whole start-up.
        PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setHasEula(true);
        // guided=true marks both guides as already seen, so the main screen opens without them.
        // False leaves them pending, so the first-run guide shows, which the tips test depends on.
        prefs.setHasGuide(guided);
        prefs.setHasTipGuide(guided);
        // setup() drives the activity through create, start and resume, so its views are ready to
        // click when it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Settings as the main screen's settings button opens it (request 4100). */
    public static SettingActivity open(MainActivity main) {
        main.findViewById(R.id.btn_setting).performClick();
        // The click is recorded rather than launched, so the intent and request code are read back
        // here.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The same request code is passed to callOnActivityResult later in the tests, so the main
        // screen handles the returning result under the branch it expects.
        assertEquals(4100, started.requestCode);
        assertTrue(SettingActivity.isInSettingActivity);
        // Building settings from the recorded intent gives it exactly the extras the main screen
        // sent.
        return Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
    }

    /**
     * Convenience form with both guides already seen, so nothing covers the main screen.
     */
    public static SettingActivity open() {
        return open(mainScreen(true));
    }

    /** Taps a row of the list and gives the intent that leaves the screen, if any. */
    public static Intent tap(SettingActivity settings, int row) {
        ListView list = settings.findViewById(R.id.lv_setting);
        // getView builds a fresh row view, which performItemClick takes as the clicked child.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Work the click posts runs before the next started activity is read. Rows that stay on
        // the screen give null here.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void listShowsFiveItemsAndBackReturnsToTheMainScreen() {
        MainActivity main = mainScreen(true);
        SettingActivity settings = open(main);
        ListView list = settings.findViewById(R.id.lv_setting);
        String[] items = {"Help", "Tips", "More apps", "About", "Report a problem"};
        assertEquals(items.length, list.getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], list.getAdapter().getItem(i));
        }
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
        // The main screen is handed the cancelled result that closing settings would produce. It
        // must stay open with the tip overlay still hidden.
        shadowOf(main).callOnActivityResult(4100, Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.rl_tip).getVisibility());
    }

    @Test
    public void forgetDeviceForgetsItAndDropsTheLink() throws Exception {
        // Storing the emulated device's address as the last device lets the main screen's
        // auto-connect poll find and link it.
        prefs.setLastDevice(PhoneHost.device.device.getAddress());
        MainActivity main = mainScreen(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000)); // the auto-connect poll links it
        Global app = (Global) main.getApplication();
        assertTrue(app.mService.isBLEConnected());
        SettingActivity settings = open(main);
        TextView label = settings.findViewById(R.id.tv_forget_device);
        // While a device is linked, the label carries a suffix in parentheses. After forgetting,
        // only the bare text remains.
        assertEquals("Forget device(194A3B2C)", label.getText().toString());
        settings.findViewById(R.id.rl_forget_device).performClick();
        assertNull(prefs.getLastDevice());
        assertEquals("Forget device", label.getText().toString());
        // Opaque grey with equal red, green and blue channels, the same colour the no-device test
        // expects.
        assertEquals(0xFF7F7F7F, label.getCurrentTextColor());
        assertFalse(settings.findViewById(R.id.rl_forget_device).isEnabled());
        // The link drops only after the delayed work and the services started meanwhile have run,
        // so the check comes after both.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PhoneHost.runStartedServices();
        assertFalse(app.mService.isBLEConnected());
    }

    @Test
    public void withNoDeviceTheRowIsGreyAndOff() {
        // With no device ever stored, the row starts in the state that forgetting leaves it in:
        // bare text, grey and disabled.
        SettingActivity settings = open();
        TextView label = settings.findViewById(R.id.tv_forget_device);
        assertEquals("Forget device", label.getText().toString());
        assertEquals(0xFF7F7F7F, label.getCurrentTextColor());
        assertFalse(settings.findViewById(R.id.rl_forget_device).isEnabled());
    }

    @Test
    public void helpOpensTheHelpAddress() {
        // Row 0 is Help; it leaves the screen with a view intent for a web address.
        Intent help = tap(open(), 0);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.zenvetia.com/fonesign/help", help.getDataString());
    }

    @Test
    public void tipsShowsTheGuidePagesAgainOnTheMainScreen() {
        MainActivity main = mainScreen(false); // first run: the guide shows, its Start closes it
        ViewPager pager = (ViewPager) main.findViewById(R.id.tip_main_frame);
        // Page 5 is the last of the six guide pages, where the Start button is shown.
        pager.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        MainScreenTest.shown(pager, R.id.tip_main_button).performClick();
        // The overlay is hidden only after delayed work, so the clock is advanced before checking
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, main.findViewById(R.id.rl_tip).getVisibility());
        SettingActivity settings = open(main);
        // Row 1 (Tips) finishes settings rather than starting an activity.
        tap(settings, 1);
        assertTrue(settings.isFinishing());
        // The cancelled result is what makes the main screen show the guide overlay again.
        shadowOf(main).callOnActivityResult(4100, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_tip).getVisibility());
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(2); // the page dots follow the pages
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.tip_main_indicator);
        // Drawable instances differ per view, so their constant states are compared to show that
        // dot 2 uses the focused image.
        assertEquals(main.getDrawable(R.drawable.page_indicator_focused).getConstantState(),
                dots.getChildAt(2).getBackground().getConstantState());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAboutAddress() throws Exception {
        // the installed app: an APK whose classes.dex was built on 6 May 2024
        File apk = File.createTempFile("app", ".apk");
        // The APK is a temporary zip with one empty classes.dex entry; only the entry's timestamp
        // matters.
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry dex = new ZipEntry("classes.dex");
            // GregorianCalendar months count from zero, so 4 is the fifth month. The about screen
            // formats this time as year-month-day.
            dex.setTime(new GregorianCalendar(2024, 4, 6, 12, 0).getTimeInMillis());
            zip.putNextEntry(dex);
            zip.closeEntry();
        }
        // Pointing the package's sourceDir at the temporary zip makes the about screen read its
        // build time from that entry.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.sourceDir = apk.getPath();
        // Row 3 is About; its intent is used to build the about screen.
        Intent intent = tap(open(), 3);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView version = about.findViewById(R.id.tv_version);
        assertEquals("Version 1.1.0 2024-05-06", version.getText().toString());
        about.findViewById(R.id.btn_go_web).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.zenvetia.com", web.getDataString());
    }

    @Test
    public void reportHandsTheLogToAMailApp() {
        // A warning with a known tag and text, so the report body can be checked for the log line
        // as "W/SettingsTest: report marker".
        Log.w("SettingsTest", "report marker");
        // Row 4 is Report a problem.
        Intent mail = tap(open(), 4);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto: with no recipient leaves the address to the chosen mail app.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("FoneSign 1.1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the body as the message prints it if the check fails.
        assertTrue(body, body.contains("Model:") && body.contains("W/SettingsTest: report marker"));
    }
}
