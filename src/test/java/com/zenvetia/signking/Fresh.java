/*
 * Puts the app's static state back to that of a fresh install, because Robolectric starts each
 * test with a new Application but keeps statics loaded. Private singleton and client fields are
 * nulled or set by reflection. Public flags and lists are reset directly. Tests call it first in
 * setup, and some call it again mid-test to act as an app restart.
 */
package com.zenvetia.signking;

import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.Dropbox;
import com.zenvetia.cloudstorage.GoogleDrive;
import com.zenvetia.cloudstorage.WeiboVdisk;
import com.zenvetia.host.PhoneHost;
import com.zenvetia.promotionad.PreferenceUtils;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.main.SettingActivity;
import com.zenvetia.signking.manager.BLEManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application but keeps static fields: this drops the app's
 * singletons and queues so that each test starts as a fresh install.
 */
public final class Fresh {
    public static void install() {
        // Every field name below must exist as a static field; a renamed or removed field fails
        // the test in setup instead of letting old state leak through.
        try {
            // cloud storage: no provider, clients rebuilt from this test's preferences
            CloudStorageManager.setServiceProvider(0);
            // Nulling these singletons makes the next `getInstance` build a new client from the
            // current test's preferences.
            clear(Dropbox.class, "mInstance");
            clear(GoogleDrive.class, "mDrive");
            clear(GoogleDrive.class, "mGoogleAccountCredential");
            clear(WeiboVdisk.class, "mInstance");
            clear(PreferenceInfoManager.class, "mInstance");
            clear(PreferenceUtils.class, "sharedPref");
            // The phone host is stopped before the BLE manager singleton is dropped, so the next
            // test's host starts with no old link.
            PhoneHost.stop();
            clear(BLEManager.class, "mInstance");
            set(BLEManager.class, "mIsAuthPass", false);
            set(Global.class, "mActiveActivityCounter", 0);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test error rather than a checked exception that each
            // caller would have to declare.
            throw new AssertionError(e);
        }
        // These public statics are reset directly; the lists are cleared in place, so code that
        // holds references to them sees them empty.
        CreatePDFAndUploadDlg.success = false;
        CreatePDFAndUploadDlg.ShareLink = null;
        Global.isLogin = false;
        SettingActivity.isInSettingActivity = false;
        Global.mCCList.clear();
        Global.mKeyboardList.clear();
        EditImageActivity.PhotoInfoList.clear();
        EditImageActivity.isBack = false;
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        set(type, field, null);
    }

    /**
     * Because the receiver is null, this works only on static fields.
     */
    private static void set(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
