package com.zenvetia.signking;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.promotionad.PreferenceUtils;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.manager.BLEManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application but keeps static fields: this drops the app's
 * singletons and queues so that each test starts as a fresh install.
 */
public final class Fresh {
    public static void install() {
        // cloud storage: no provider, clients rebuilt from this test's preferences, no upload result
        try {
            com.zenvetia.cloudstorage.CloudStorageManager.setServiceProvider(0);
            clear(com.zenvetia.cloudstorage.Dropbox.class, "mInstance");
            clear(com.zenvetia.cloudstorage.GoogleDrive.class, "mDrive");
            clear(com.zenvetia.cloudstorage.GoogleDrive.class, "mGoogleAccountCredential");
            clear(com.zenvetia.cloudstorage.WeiboVdisk.class, "mInstance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        com.zenvetia.signking.util.CreatePDFAndUploadDlg.success = false;
        com.zenvetia.signking.util.CreatePDFAndUploadDlg.ShareLink = null;
        try {
            clear(PreferenceInfoManager.class, "mInstance");
            clear(PreferenceUtils.class, "sharedPref");
            PhoneHost.stop();
            clear(BLEManager.class, "mInstance");
            set(BLEManager.class, "mIsAuthPass", false);
            set(Global.class, "mActiveActivityCounter", 0);
            Global.isLogin = false;
            com.zenvetia.signking.main.SettingActivity.isInSettingActivity = false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Global.mCCList.clear();
        Global.mKeyboardList.clear();
        EditImageActivity.PhotoInfoList.clear();
        EditImageActivity.isBack = false;
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        set(type, field, null);
    }

    private static void set(Class<?> type, String field, Object value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
