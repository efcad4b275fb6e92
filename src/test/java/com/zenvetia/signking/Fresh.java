package com.zenvetia.signking;

import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.Dropbox;
import com.zenvetia.cloudstorage.GoogleDrive;
import com.zenvetia.cloudstorage.WeiboVdisk;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application but keeps static fields: this drops the app's
 * singletons and queues so that each test starts as a fresh install.
 */
public final class Fresh {
    public static void install() {
        try {
            clear(PreferenceInfoManager.class, "mInstance");
            // cloud storage: no provider, clients rebuilt from the preferences of this test
            CloudStorageManager.setServiceProvider(0);
            clear(Dropbox.class, "mInstance");
            clear(GoogleDrive.class, "mDrive");
            clear(GoogleDrive.class, "mGoogleAccountCredential");
            clear(WeiboVdisk.class, "mInstance");
            CreatePDFAndUploadDlg.success = false;
            CreatePDFAndUploadDlg.ShareLink = null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Global.mCCList.clear();
        Global.mKeyboardList.clear();
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
