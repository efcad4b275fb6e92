package com.zenvetia.signking.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private PreferenceInfoManager prefs;

    @Before
    public void setUp() {
        Fresh.install();
        PhoneHost.start();
        prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setHasEula(true);
        prefs.setHasGuide(true);
        prefs.setHasTipGuide(true);
    }

    /** Settings as the main screen's settings button opens it (request 4100). */
    public static SettingActivity open() {
        SettingActivity.isInSettingActivity = true;
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup().get();
    }

    /** Taps a row of the list and gives the intent that leaves the screen, if any. */
    public static Intent tap(SettingActivity settings, int row) {
        ListView list = settings.findViewById(R.id.lv_setting);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void listShowsFiveItemsAndBackLeaves() {
        SettingActivity settings = open();
        ListView list = settings.findViewById(R.id.lv_setting);
        String[] items = {"Help", "Tips", "More apps", "About", "Report a problem"};
        assertEquals(items.length, list.getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], list.getAdapter().getItem(i));
        }
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void forgetDeviceForgetsAndDropsTheLink() {
        prefs.setLastDevice("AA:BB:CC:DD:EE:FF");
        SettingActivity settings = open();
        TextView label = settings.findViewById(R.id.tv_forget_device);
        assertEquals("Forget device(CCDDEEFF)", label.getText().toString());
        settings.findViewById(R.id.rl_forget_device).performClick();
        assertNull(prefs.getLastDevice());
        assertEquals("Forget device", label.getText().toString());
        assertEquals(0xFF7F7F7F, label.getCurrentTextColor());
        assertFalse(settings.findViewById(R.id.rl_forget_device).isEnabled());
        assertFalse(Global.mCCList.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("com.zenvetia.signking.main.action.DISCONNECT.BLE",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void withNoDeviceTheRowIsGreyAndOff() {
        SettingActivity settings = open();
        TextView label = settings.findViewById(R.id.tv_forget_device);
        assertEquals("Forget device", label.getText().toString());
        assertEquals(0xFF7F7F7F, label.getCurrentTextColor());
        assertFalse(settings.findViewById(R.id.rl_forget_device).isEnabled());
    }

    @Test
    public void helpOpensTheHelpAddress() {
        Intent help = tap(open(), 0);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("https://www.zenvetia.com/fonesign/help", help.getDataString());
    }

    @Test
    public void tipsAsksForTheGuideAgainAndReturns() {
        SettingActivity settings = open();
        tap(settings, 1);
        assertFalse(prefs.getHasTipGuide());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAboutAddress() throws Exception {
        // the installed app: an APK whose classes.dex was built on 6 May 2024
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry dex = new ZipEntry("classes.dex");
            dex.setTime(new GregorianCalendar(2024, 4, 6, 12, 0).getTimeInMillis());
            zip.putNextEntry(dex);
            zip.closeEntry();
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.sourceDir = apk.getPath();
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
        Log.w("SettingsTest", "report marker");
        Intent mail = tap(open(), 4);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("FoneSign 1.1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Model:") && body.contains("W/SettingsTest: report marker"));
    }
}
