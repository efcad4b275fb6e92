package com.zenvetia.signking;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zenvetia.signking.manager.BLEManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Puts the device link into the authenticated state, from test code alone: the device stand-in
 * can't pass PPEncryptor's check, which stays in force. It does what BLEManager does when command
 * 2 passes: marks the link authenticated and tells the app's handler (message 5 = true).
 */
public final class Authenticated {
    public static void pass() throws ReflectiveOperationException {
        Field auth = BLEManager.class.getDeclaredField("mIsAuthPass");
        auth.setAccessible(true);
        auth.set(null, true);
        Field handler = BLEManager.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        Handler h = (Handler) handler.get(BLEManager.getInstance(RuntimeEnvironment.getApplication()));
        if (h != null) {
            h.obtainMessage(5, true).sendToTarget();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
