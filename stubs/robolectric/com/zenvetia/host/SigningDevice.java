package com.zenvetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the signing device ("ViaTalk BT", a BLE keyboard/command dongle), built on
 * Robolectric's Bluetooth shadows. Devices added here are in range: a scan started with
 * startLeScan reports each with its RSSI; connectGatt connects after it has returned; the GATT
 * holds service a000 with a001 (keyboard), a002 (mouse), a003 (commands) and a004 (auth). The
 * device records every value written to a003 and a001 in order, answers an auth read with 0x20
 * followed by the challenge it was sent, and answers other reads with the characteristic's value.
 * The two shadows below are registered in robolectric.properties.
 */
public final class SigningDevice {
    public static final String NAME = "ViaTalk BT";
    static final UUID SERVICE = uuid("a000"), KEYBOARD = uuid("a001"), MOUSE = uuid("a002"),
            COMMAND = uuid("a003"), AUTH = uuid("a004");
    private static final List<SigningDevice> IN_RANGE = new CopyOnWriteArrayList<>();

    public final BluetoothDevice device;
    public final int rssi;
    /** Values written to a003 (commands) and a001 (keyboard reports), in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
    public final List<byte[]> keys = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Last value written to a004 (the auth challenge), null before any. */
    public volatile byte[] challenge;

    private SigningDevice(String address, int rssi) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.rssi = rssi;
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
            int perm = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
            service.addCharacteristic(new BluetoothGattCharacteristic(KEYBOARD, BluetoothGattCharacteristic.PROPERTY_WRITE, perm));
            service.addCharacteristic(new BluetoothGattCharacteristic(MOUSE, BluetoothGattCharacteristic.PROPERTY_WRITE, perm));
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, rw, perm));
            service.addCharacteristic(new BluetoothGattCharacteristic(AUTH, rw, perm));
            shadowOf(gatt).addDiscoverableService(service);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    gatt.connect();
                }
            });
        });
    }

    /** Puts a device with this address and signal strength in range. */
    public static SigningDevice add(String address, int rssi) {
        SigningDevice d = new SigningDevice(address, rssi);
        IN_RANGE.add(d);
        return d;
    }

    /** Takes every device out of range (none is found by later scans). */
    public static void clear() {
        IN_RANGE.clear();
    }

    static SigningDevice find(BluetoothDevice device) {
        for (SigningDevice d : IN_RANGE) {
            if (d.device.equals(device)) {
                return d;
            }
        }
        return null;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Scans report every device in range, after startLeScan has returned, while the scan runs. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startLeScan(final BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(callback);
            if (started) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (SigningDevice d : IN_RANGE) {
                        if (!getLeScanCallbacks().contains(callback)) {
                            return;
                        }
                        callback.onLeScan(d.device, d.rssi, new byte[0]);
                    }
                });
            }
            return started;
        }
    }

    /** The device's side of a GATT link: records writes and answers reads while connected. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject private BluetoothGatt gatt;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            SigningDevice d = find(gatt.getDevice());
            if (d == null || !isConnected()) {
                return false;
            }
            byte[] value = c.getValue().clone();
            if (c.getUuid().equals(COMMAND)) {
                d.commands.add(value);
            } else if (c.getUuid().equals(KEYBOARD)) {
                d.keys.add(value);
            } else if (c.getUuid().equals(AUTH)) {
                d.challenge = value;
            }
            return super.writeCharacteristic(c);
        }

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
            SigningDevice d = find(gatt.getDevice());
            if (d == null || !isConnected()) {
                return false;
            }
            if (c.getUuid().equals(AUTH)) {
                byte[] answer = new byte[20];
                answer[0] = 0x20;
                if (d.challenge != null) {
                    System.arraycopy(d.challenge, 1, answer, 1, Math.min(19, d.challenge.length - 1));
                }
                c.setValue(answer);
            }
            return readIncomingCharacteristic(c);
        }
    }
}
