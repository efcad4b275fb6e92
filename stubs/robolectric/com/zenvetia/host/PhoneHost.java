package com.zenvetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.zenvetia.signking.main.BLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the phone that hosts the app under Robolectric: Bluetooth is on, and binding
 * BLEService hands back the real service, as Android does.
 */
public final class PhoneHost {
    public static BLEService sService;

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BLEService.class);
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class, intent).create();
        sService = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), sService.onBind(intent));
    }
}
