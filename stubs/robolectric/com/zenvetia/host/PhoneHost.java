package com.zenvetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenvetia.signking.main.BLEService;
import com.zenvetia.signking.main.Global;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone that hosts the app under Robolectric: Bluetooth is on, binding
 * BLEService hands back the real service, as Android does, and the signing device (see
 * SigningDevice) is in range.
 */
public final class PhoneHost {
    public static BLEService sService;
    /** The signing device in range after start(). */
    public static SigningDevice device;
    private static ExecutorService sSendLoop;

    public static void start() {
        stop();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SigningDevice.clear();
        device = SigningDevice.add("C8:FD:19:4A:3B:2C", -50);
        Intent intent = new Intent(app, BLEService.class);
        // The service's send loop runs until the service is destroyed: it gets threads of its own,
        // so that stop() can wait for it to end.
        sSendLoop = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(sSendLoop);
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class, intent).create();
        ShadowPausedAsyncTask.overrideExecutor(null);
        sService = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), sService.onBind(intent));
    }

    /** Destroys the service of an earlier start() and waits for its send loop to end. */
    public static void stop() {
        if (sService != null) {
            sService.onDestroy();
            sService = null;
            sSendLoop.shutdown();
            try {
                sSendLoop.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Links the service to the device, as MainActivity does when the device is picked, and runs
     * the main looper until the link is up. Without MainActivity, the service is handed to Global
     * as its binding would, with a handler that drops the service's messages.
     */
    public static void connect() {
        Global global = (Global) RuntimeEnvironment.getApplication();
        if (global.mService == null) {
            global.mService = sService;
            sService.setHandler(new Handler(Looper.getMainLooper()));
        }
        global.mService.connect(device.device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the intents the app passed to startService for BLEService to the running service, as
     * Android does (Robolectric only records them), and waits until its worker has handled them.
     */
    public static void runStartedServices() throws ReflectiveOperationException {
        Intent intent;
        int id = 0;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (BLEService.class.getName().equals(intent.getComponent().getClassName())) {
                sService.onStartCommand(intent, 0, ++id);
            }
        }
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(sService)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
