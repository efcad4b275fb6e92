/*
 * Pins down the byte rules and connection states of the device link, running under Robolectric.
 * The first three tests compare exact bytes from the packet builders, splitData and the
 * ASCII-to-HID converter. The last two tests connect through PhoneHost. One fires a disconnect
 * into the app's GATT callback. The other checks that a failed handshake is reported once and that
 * nothing is then written to the device.
 */
package com.zenvetia.signking.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.main.SignatureTest;
import com.zenvetia.signking.util.CommonUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the device link rests on: packet frames, 19-byte pieces, key codes, the handshake. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void framesCarryHeaderLengthXorAndTrailer() {
        // "ab" in UTF-16LE; xor of every header and data byte is 02; size 6 + 4 + 1 = 11.
        assertArrayEquals(new byte[] {2, 2, 4, 1, 4, 0, 0x61, 0, 0x62, 0, 2, 11, 0, -2, -2, -2, -2},
                PacketManager.createDataPacket("ab"));
        // An empty diagnosis frame has an xor of 2^2^6^1 = 7, and its size bytes read 7: 6 header
        // bytes, no data and 1 xor byte.
        assertArrayEquals(new byte[] {2, 2, 6, 1, 0, 0, 7, 7, 0, -2, -2, -2, -2}, PacketManager.createDiagnosisPacket(true));
        assertArrayEquals(new byte[] {2, 2, 6, 0, 0, 0, 6, 7, 0, -2, -2, -2, -2}, PacketManager.createDiagnosisPacket(false));
        byte[] info = PacketManager.createAppInfoPacket();
        // Every frame wraps its data in 13 bytes (6 header, 1 xor, 2 size and 4 trailer), so n is
        // the data length.
        int n = info.length - 13;
        assertEquals(30, n);
        // The data length is little-endian in bytes 4 and 5, and 30 fits in the low byte.
        assertArrayEquals(new byte[] {2, 2, 1, 1, (byte) n, 0}, Arrays.copyOf(info, 6));
        // The xor covers the header and data only, and the byte after it holds 6 + 30 + 1 = 37.
        byte xor = 0;
        for (int i = 0; i < 6 + n; i++) {
            xor ^= info[i];
        }
        assertEquals(xor, info[6 + n]);
        assertEquals(6 + n + 1, info[7 + n]);
    }

    @Test
    public void splitDataCutsInOrderAtTheEdges() {
        // Empty input gives no pieces.
        assertTrue(CommonUtility.splitData(new byte[0], 19).isEmpty());
        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Exactly 19 bytes gives one piece with no empty piece after it.
        assertEquals(1, CommonUtility.splitData(Arrays.copyOf(data, 19), 19).size());
        ArrayList<byte[]> pieces = CommonUtility.splitData(data, 19);
        // Cutting 40 bytes at 19 gives pieces of 19, 19 and 2, in source order.
        assertEquals(3, pieces.size());
        assertArrayEquals(Arrays.copyOfRange(data, 19, 38), pieces.get(1));
        assertArrayEquals(new byte[] {38, 39}, pieces.get(2));
    }

    @Test
    public void asciiBecomesHidCodes() {
        // Each result is {modifier, HID usage}, where modifier 2 is Shift, so 'A' and ':' reuse
        // the keys of 'a' (0x04) and ';' (0x33).
        assertArrayEquals(new byte[] {0, 0x04}, CommonUtility.convertAsciiToHidCode((byte) 'a'));
        assertArrayEquals(new byte[] {2, 0x04}, CommonUtility.convertAsciiToHidCode((byte) 'A'));
        assertArrayEquals(new byte[] {2, 0x33}, CommonUtility.convertAsciiToHidCode((byte) ':'));
        assertArrayEquals(new byte[] {0, 0x38}, CommonUtility.convertAsciiToHidCode((byte) '/'));
        // Byte 0xFC gives usage 0x28, the Return key, with no modifier.
        assertArrayEquals(new byte[] {0, 0x28}, CommonUtility.convertAsciiToHidCode((byte) 0xFC));
    }

    @Test
    public void aLinkTheDeviceEndsIsDown() {
        Fresh.install();
        PhoneHost.start();
        PhoneHost.connect();
        assertTrue(PhoneHost.sService.isBLEConnected());
        BluetoothGatt gatt = BLEManager.getInstance(RuntimeEnvironment.getApplication()).mBLEGatt;
        // Robolectric's shadow returns the callback the app registered, so this non-zero-status
        // disconnect arrives just as the Bluetooth stack would deliver it.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothGatt.STATE_DISCONNECTED);
        assertFalse(PhoneHost.sService.isBLEConnected());
    }

    @Test
    public void theHandshakeFailsAndNothingIsWritten() {
        Fresh.install();
        PhoneHost.start();
        final List<Message> got = new ArrayList<>();
        PhoneHost.sService.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original after
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        });
        // One entry is queued before connecting, so when the wait below reaches a size of 2, the
        // point has added exactly one packet.
        Global.mCCList.add(new byte[] {2, 2, 6, 1});
        PhoneHost.sService.connect(PhoneHost.device.device.getAddress());
        // Drains the posted messages so the handler has received them before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneHost.sService.isBLEConnected());
        assertEquals(1, PhoneHost.device.challenge[0]);
        assertEquals(1, got.size());
        // A single message with what 5 and obj false reports the failed handshake.
        assertEquals(5, got.get(0).what);
        assertEquals(false, got.get(0).obj);
        assertFalse(BLEManager.getInstance(RuntimeEnvironment.getApplication()).isAuthPass());
        // a pen-down point to pack: once its packet is queued, the loop has passed the write step
        Point down = new Point(1, 2);
        down.isDown = true;
        Global app = (Global) RuntimeEnvironment.getApplication();
        synchronized (app.mPointList) { app.mPointList.add(down); }
        SignatureTest.await(() -> { synchronized (Global.mCCList) { return Global.mCCList.size() == 2; } });
        // After the failed handshake, the write step sent no command to the device.
        assertTrue(PhoneHost.device.commands.isEmpty());
    }
}
