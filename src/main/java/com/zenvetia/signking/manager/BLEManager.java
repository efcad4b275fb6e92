/*
 * Manages one Bluetooth LE link to a device and runs a two-step authentication handshake over GATT
 * before keyboard and cc data may be sent. connect starts the GATT link, and the callback then
 * drives each step. Once connected it discovers services and picks out four characteristics from
 * the service named in Define.BLE. It then writes a first auth command and reads the auth
 * characteristic back after each auth write. Read replies advance or fail the handshake, and the
 * result goes to the Handler as message 5. All of this state lives in one shared instance, and
 * mCurrentMode tells the write callback what follow-up the last write call needs.
 */
package com.zenvetia.signking.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.zenvetia.protection.PPEncryptor;
import com.zenvetia.signking.main.Define;
import com.zenvetia.signking.util.CommonUtility;

import java.util.List;

public class BLEManager {

    public static final String TAG = "BLEManager";
    private static final boolean DEBUG = true;

    /**
     * Set from the GATT callback, and also set directly by disconnect(); isConnect() compares it
     * with STATE_CONNECTED. Volatile because the GATT callback thread writes it while app threads
     * read it.
     */
    public volatile int mBLEConnectState = BluetoothGatt.STATE_DISCONNECTED;

    public volatile BluetoothDevice mBLEDevice = null;
    public volatile BluetoothGatt mBLEGatt = null;

    /**
     * These stay null until onServicesDiscovered finds the service; a null characteristic makes
     * the matching write method return false.
     */
    public volatile BluetoothGattCharacteristic mAuthChar;
    public volatile BluetoothGattCharacteristic mMouseChar;
    public volatile BluetoothGattCharacteristic mKeyboardChar;
    public volatile BluetoothGattCharacteristic mCCChar;

    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static BLEManager mInstance = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    private BluetoothGattListener mBluetoothGattListener = null;
    private Handler mHandler = null;

    private Context mContext = null;

    /**
     * Static, so it is shared across the class. It becomes true only on a 0x21 auth reply that
     * arrives after command 1 passed. It is cleared on disconnect, closeGatt, a successful
     * disconnected state change and each new service discovery.
     */
    private static boolean mIsAuthPass = false;
    /**
     * Value 3 is also used, set by writeAuthCharacteristic. Each write method overwrites this, and
     * onCharacteristicWrite picks its follow-up from whatever the latest write call stored.
     */
    private int mCurrentMode = 2; // 1: mouse, 2: cc, 0: k.b
    /**
     * Kept so the 0x20 reply can be checked against the command that was actually sent.
     */
    private static byte[] mAuthCommand1;
    private volatile boolean mIsCommand1Passed = false;
    /**
     * True from the moment a keyboard or cc write is issued until onCharacteristicWrite runs;
     * mouse and auth writes do not set it.
     */
    private volatile boolean mIsBLEWriting = false;

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static BLEManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BLEManager(context);
        }

        return mInstance;
    }

    private BLEManager(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mContext = context;
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback leScanCallback) {
        mLeScanCallback = leScanCallback;
    }

    public void setGattListener(BluetoothGattListener bluetoothGattListener) {
        mBluetoothGattListener = bluetoothGattListener;
    }

    /**
     * Use to let BLEManager use the handler to let
     * handler to handle message.
     */
    public void setHandler(Handler h) {
        // Receives message 5 with a Boolean obj holding the auth result; the read callback uses it
        // without a null check, so it must be set before the handshake runs.
        mHandler = h;
    }

    /**
     * Start le scan
     * <p>
     * Does nothing unless a callback was set with setLeScanCallback.
     */
    public void startLeScan() {
        if (mLeScanCallback != null)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Stop le scan
     * <p>
     * Does nothing unless a callback was set with setLeScanCallback.
     */
    public void stopLeScan() {
        if (mLeScanCallback != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Connect BLE by mac address
     *
     * @param macAddress the device mac address
     * @return true if the connection was started, otherwise false
     */
    public boolean connect(String macAddress) {
        // Returning true only means connectGatt was called; the real link state arrives later in
        // onConnectionStateChange.
        boolean isConnect = false;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);

        if (device != null) {
            mBLEDevice = device;
            // autoConnect is false, so this is a direct connection attempt rather than a
            // background reconnect.
            mBLEGatt = mBLEDevice.connectGatt(mContext, false, mGattCallback);

            isConnect = true;
        }

        return isConnect;
    }

    /**
     * Disconnect BLE
     */
    public void disconnect() {
        log("disconnect");

        if (mBLEGatt != null) {
            mBLEGatt.disconnect();
            log("disconnect suc");
        }

        // Flags and state are reset at once rather than waiting for the disconnect callback. The
        // GATT object is kept, so closeGatt is still needed to release it.
        mIsAuthPass = false;
        mIsCommand1Passed = false;
        mBLEConnectState = BluetoothGatt.STATE_DISCONNECTED;
    }

    /**
     * Close gatt
     */
    public void closeGatt() {
        // mBLEGatt and mBLEConnectState are left as they are, so callers reconnect through
        // connect(), which makes a new GATT object.
        log("close");
        mIsAuthPass = false;
        mIsCommand1Passed = false;

        if (mBLEGatt != null) {
            mBLEGatt.close();
            log("close suc");
        }

    }

    /**
     * Return is auth pass
     *
     * @return auth pass is true
     */
    public boolean isAuthPass() {
        return mIsAuthPass;
    }

    /**
     * Return is connect
     *
     * @return connect is true
     */
    public boolean isConnect() {
        return (mBLEConnectState == BluetoothGatt.STATE_CONNECTED);
    }

    /**
     * Return device is support BLE
     *
     * @return support ble is true
     */
    public boolean isSupportBLE() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Return is BLE writing
     *
     * @return ble is writing is true
     */
    public boolean isBLEWriting() {
        return mIsBLEWriting;
    }

    /**
     * Write keyboard characteristic
     */
    public boolean writeKeyboardCharacteristic(byte[] msg) {
        log("writeKeyboardCharacteristic");

        boolean isOK = false;

        // Keyboard data is sent only after the handshake has passed (mIsAuthPass).
        if (mKeyboardChar != null && mBLEGatt != null && isConnect() && mIsAuthPass) {
            mCurrentMode = 0;
            // Set before the write so that isBLEWriting() already reports true while the write is
            // being started.
            mIsBLEWriting = true;
            mKeyboardChar.setValue(msg);
            isOK = mBLEGatt.writeCharacteristic(mKeyboardChar);
            // A write that did not start gets no callback to clear the flag.
            if (!isOK) {
                mIsBLEWriting = false;
            }
        }

        return isOK;
    }

    /**
     * Write cc characteristic
     */
    public boolean writeCCCharacteristic(byte[] msg) {
        log("writeCCCharacteristic");

        boolean isOK = false;

        if (mCCChar != null && msg != null && mBLEGatt != null && isConnect() && mIsAuthPass) {
            // The payload is logged as hex only when all the preconditions hold.
            log(CommonUtility.getReadableHexValue(msg));
            mCurrentMode = 2;
            mIsBLEWriting = true;
            mCCChar.setValue(msg);
            isOK = mBLEGatt.writeCharacteristic(mCCChar);
            // A write that did not start gets no callback to clear the flag.
            if (!isOK) {
                mIsBLEWriting = false;
            }
            log("ret = " + isOK);
        }

        return isOK;
    }

    /**
     * Write auth characteristic
     */
    public boolean writeAuthCharacteristic(byte[] msg) {
        boolean isOK = false;

        if (mAuthChar != null && msg != null && mBLEGatt != null && isConnect()) {
            // Mode 3 makes onCharacteristicWrite read the auth characteristic back to get the
            // device's reply. No auth check is made here, since this method carries the handshake
            // itself.
            mCurrentMode = 3;
            mAuthChar.setValue(msg);
            isOK = mBLEGatt.writeCharacteristic(mAuthChar);
        }

        return isOK;
    }

    /**
     * Write mouse characteristic
     */
    public boolean writeMouseCharacteristic(byte[] msg) {
        boolean isOK = false;

        // Unlike keyboard and cc, mouse writes need only a connection, not a passed handshake, and
        // they leave the writing flag alone.
        if (mMouseChar != null && msg != null && mBLEGatt != null && isConnect()) {
            mCurrentMode = 1;
            mMouseChar.setValue(msg);
            isOK = mBLEGatt.writeCharacteristic(mMouseChar);
        }

        return isOK;
    }

    /**
     * Read characteristic
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean isOK = false;

        if (isConnect() && characteristic != null && mBLEGatt != null) {
            isOK = mBLEGatt.readCharacteristic(characteristic);
        }

        return isOK;
    }

    /**
     * BluetoothGatt ble ready listener,
     * you can implement this interface to
     * handle ble ready response.
     */
    public interface BluetoothGattListener {
        void onServicesDiscovered(List<BluetoothGattService> services);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

        void onConnectionStateChange(int stateCode);
    }

    /**
     * Runs on a GATT callback thread, not on the thread that called connect, so it talks to the UI
     * only through the listener and mHandler.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            log("onConnectionStateChange");

            // On success the new state is stored. A connection starts service discovery, and a
            // disconnection clears both handshake flags.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBLEConnectState = newState;

                switch (mBLEConnectState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        mBLEGatt.discoverServices();
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        mIsAuthPass = false;
                        mIsCommand1Passed = false;
                        break;
                }

                if (mBluetoothGattListener != null) {
                    mBluetoothGattListener.onConnectionStateChange(mBLEConnectState);
                }
            } else {
                // ble disconnected without disconnect command (status 8: connection timeout, or
                // any other error, such as the remote side ending the link)
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // On failure only a disconnect is recorded and reported; the handshake flags
                    // are not cleared on this path.
                    mBLEConnectState = newState;

                    if (mBluetoothGattListener != null) {
                        mBluetoothGattListener.onConnectionStateChange(mBLEConnectState);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            log("onServicesDiscovered status = " + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // All services are forwarded to the listener, while the four characteristics are
                // taken only from the one service in Define.BLE. getService returns null when that
                // service is absent.
                List<BluetoothGattService> services = gatt.getServices();
                BluetoothGattService service = gatt.getService(Define.BLE.UUID_SERVICE);

                if (service != null) {
                    mMouseChar = service.getCharacteristic(Define.BLE.UUID_MS_CHAR);
                    mKeyboardChar = service.getCharacteristic(Define.BLE.UUID_KB_CHAR);
                    mAuthChar = service.getCharacteristic(Define.BLE.UUID_AU_CHAR);
                    mCCChar = service.getCharacteristic(Define.BLE.UUID_CC_CHAR);
                }

                if (services != null && mBluetoothGattListener != null) {
                    mBluetoothGattListener.onServicesDiscovered(services);
                }

                // The handshake restarts on each discovery while connected. The flags are reset
                // first so that a pass from an earlier link does not carry over.
                if (isConnect()) {
                    mIsAuthPass = false;
                    mIsCommand1Passed = false;
                    mAuthCommand1 = PPEncryptor.genEncryptCommand1(new byte[20]);
                    writeAuthCharacteristic(mAuthCommand1);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            log("onCharacteristicChanged");

            if (mBluetoothGattListener != null) {
                mBluetoothGattListener.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log("onCharacteristicWrite status = " + status + " current mode = " + mCurrentMode);
            // Cleared for every write result, including failures, so the next keyboard or cc write
            // is not blocked.
            mIsBLEWriting = false;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (mCurrentMode) {
                    case 1:
                    case 0:
                        break;

                    // A cc write is read back only when the first byte written is 2; other cc
                    // payloads end here.
                    case 2: //cc
                        if (characteristic.getValue()[0] == 2) {
                            readCharacteristic(characteristic);
                        }

                        break;

                    case 3: // auth
                        log("write = " + CommonUtility.getReadableHexValue(characteristic.getValue()));
                        // Blocks the callback thread for 50 ms before issuing the read that
                        // fetches the auth reply.
                        sleep(50);
                        readCharacteristic(mAuthChar);
                        break;
                }

                // The listener hears only about writes that succeeded.
                if (mBluetoothGattListener != null) {
                    mBluetoothGattListener.onCharacteristicWrite(characteristic);
                }
            }

            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            log("onCharacteristicRead");

            boolean checkResult = false;
            // Only reads of the auth characteristic take part in the handshake; other reads are
            // just forwarded below.
            if (characteristic.getUuid().equals(mAuthChar.getUuid())) {
                byte[] receiveBytes = mAuthChar.getValue();

                log("read = " + CommonUtility.getReadableHexValue(receiveBytes));

                // Example trace: command 1 is written (mode 3), then read back, giving a reply
                // whose first byte is 0x20. If isDongleUsable accepts it against mAuthCommand1,
                // command 2 is written and read back the same way. A 0x21 reply with
                // mIsCommand1Passed true then sets mIsAuthPass and sends message 5 with true.
                switch (receiveBytes[0]) {
                    case (byte) 0x20:

                        checkResult = PPEncryptor.isDongleUsable(receiveBytes, mAuthCommand1);
                        mIsCommand1Passed = checkResult;
                        if (checkResult) {
                            log("command 1 passed");
                            byte[] mAuthCommand2 = PPEncryptor.genEncryptCommand2(receiveBytes, new byte[20]);
                            writeAuthCharacteristic(mAuthCommand2);
                        } else {
                            log("command 1 failed");
                            // A failed check sends message 5 with false, and no second command is
                            // written.
                            mHandler.obtainMessage(5, false).sendToTarget();
                        }

                        break;

                    case (byte) 0x21:
                        // A 0x21 reply counts as a pass only if command 1 passed earlier on this
                        // link.
                        if (mIsCommand1Passed) {
                            log("command 2 passed");

                            mIsAuthPass = true;
                            mHandler.obtainMessage(5, true).sendToTarget();
                        } else {
                            log("command 2 failed");

                            mIsAuthPass = false;
                            mHandler.obtainMessage(5, false).sendToTarget();
                        }

                        break;

                    // A 0x91 reply clears only the command-1 flag and reports failure.
                    case (byte) 0x91:
                        mIsCommand1Passed = false;
                        mHandler.obtainMessage(5, false).sendToTarget();
                        log("command 1 or 2 failed");
                        break;
                }

            }

            // Every read is forwarded, auth replies included, after any handshake handling.
            if (mBluetoothGattListener != null) {
                mBluetoothGattListener.onCharacteristicRead(characteristic);
            }
        }


        // An interrupt ends the pause early and is only printed; callers continue as normal.
        private void sleep(int timeMs) {
            try {
                Thread.sleep(timeMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * DEBUG is a compile-time true, so every message goes to the debug log under TAG.
     */
    private void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
