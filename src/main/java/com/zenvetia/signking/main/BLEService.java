/*
 * Runs the Bluetooth LE link through BLEManager (scanning, connecting, disconnecting and closing)
 * and drains the shared outgoing queues in Global to the device from a background SendTask. Bound
 * clients get the instance through ServiceBinder. They set a Handler that receives scan results
 * and a listener that receives the forwarded GATT callbacks. Disconnect and close can also be
 * requested by intent, which IntentService handles on its worker thread. Pen points in
 * mGlobal.mPointList are packed into stroke packets and appended to Global.mCCList, then written
 * one at a time, alternating with packets from Global.mKeyboardList.
 */
package com.zenvetia.signking.main;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signking.manager.BLEManager;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.model.VTBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class BLEService extends IntentService implements BLEManager.BluetoothGattListener, BluetoothAdapter.LeScanCallback {

    private static final String TAG = "BLEService";

    private BLEManager.BluetoothGattListener mGattListener;
    private Global mGlobal;
    private BLEManager mBleManager;
    private Handler mHandler;
    private static final String ACTION_DISCONNECT_BLE = "com.zenvetia.signking.main.action.DISCONNECT.BLE";
    private static final String ACTION_CLOSE_GATT = "com.zenvetia.signking.main.action.STOP.CLOSE.GATT";
    private SendTask mSendTask;

    /**
     * Static helpers for callers that are not bound; each sends an intent that onHandleIntent
     * routes by its action.
     */
    public static void disconnectBle(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_DISCONNECT_BLE);
        context.startService(intent);
    }

    public static void closeGatt(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_CLOSE_GATT);
        context.startService(intent);
    }

    public BLEService() {
        super("MyIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGlobal = (Global) this.getApplicationContext();
        mBleManager = BLEManager.getInstance(this);
        // The service registers itself for both GATT and scan callbacks, then forwards them to its
        // own clients.
        mBleManager.setGattListener(this);
        mBleManager.setLeScanCallback(this);
        // The send loop starts with the service and runs on the shared thread pool until onDestroy
        // cancels it.
        mSendTask = new SendTask();
        mSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private final IBinder mBinder = new ServiceBinder();

    /**
     * Handed to bound clients so they can call this service's public methods directly.
     */
    public class ServiceBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CLOSE_GATT)) {
                    closeGatt();
                } else if (action.equals(ACTION_DISCONNECT_BLE)) {
                    Log.d(TAG, "Robin onHandleIntent:com.zenvetia.signking.main.action.DISCONNECT.BLE");
                    disconnect();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the task's thread. sleep absorbs that interruption, and the loop
        // then exits at its next isCancelled check.
        mSendTask.cancel(true);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        log("onLeScan device addr = " + device.getAddress());
        if (mHandler != null) {
            VTBluetoothDevice vtBluetoothDevice = new VTBluetoothDevice(device, rssi);
            // message 3: scanned device found
            mHandler.obtainMessage(Define.Message.MSG_UPDATE_LIST, vtBluetoothDevice).sendToTarget();
        }
    }

    @Override
    public void onConnectionStateChange(int newState) {
        // Any state other than connected switches the send loop to the longer 100 ms pause;
        // nothing in this class sets the flag back.
        if (newState != BluetoothGatt.STATE_CONNECTED) {
            mGlobal.mIsDelayedMore = true;
        }
        // GATT events go on to whichever listener a client has set; if none is set they stop here.
        if (mGattListener != null) {
            mGattListener.onConnectionStateChange(newState);
        }
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        if (mGattListener != null) {
            mGattListener.onServicesDiscovered(services);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (mGattListener != null) {
            mGattListener.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        if (mGattListener != null) {
            mGattListener.onCharacteristicWrite(characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        if (mGattListener != null) {
            mGattListener.onCharacteristicRead(characteristic);
        }
    }

    /**
     * The handler is stored only when the manager exists, and onLeScan posts results only once a
     * handler is stored.
     */
    public void setHandler(Handler handler) {
        if (mBleManager != null) {
            mBleManager.setHandler(handler);
            mHandler = handler;
        }
    }

    public void startLeScan() {
        if (mBleManager != null) {
            mBleManager.startLeScan();
        }
    }

    public void stopLeScan() {
        if (mBleManager != null) {
            mBleManager.stopLeScan();
        }
    }

    public void disconnect() {
        if (mBleManager != null) {
            mBleManager.disconnect();
        }
    }

    public void closeGatt() {
        if (mBleManager != null) {
            mBleManager.closeGatt();
        }
    }

    public void setGattListener(BLEManager.BluetoothGattListener gattListener) {
        mGattListener = gattListener;
    }

    public void connect(String address) {
        if (mBleManager != null) {
            mBleManager.connect(address);
        }
    }

    public boolean isBLEConnected() {
        return mBleManager != null ? mBleManager.isConnect() : false;
    }

    private class SendTask extends AsyncTask<Void, Void, Void> {

        public SendTask() {
            log("SendTask");
        }

        @Override
        protected void onPreExecute() {
            log("SendTask onPreExecute");
        }

        @Override
        protected Void doInBackground(Void... params) {
            log("SendTask doInBackground");
            ArrayList<byte[]> bytes = new ArrayList<>();
            // Polling loop: each pass packs new points, then attempts at most one CC packet and
            // one keyboard packet.
            while (!isCancelled()) {
                bytes.clear();

                // While the manager reports a write in progress, the pass restarts without
                // touching any queue.
                if (mBleManager.isBLEWriting()) {
                    continue;
                }

                // The lock is taken only when points are waiting. Packing holds it, so writers
                // that lock the same list wait until packing ends.
                if (!mGlobal.mPointList.isEmpty()) {
                    synchronized (mGlobal.mPointList) {
                        sendPoint(bytes);
                    }
                }

                // New packets join the tail of mCCList, and only the head is written. The head is
                // removed only when the write returns true, so a failed write is retried on the
                // next pass.
                synchronized (Global.mCCList) {
                    Global.mCCList.addAll(bytes);

                    if (!Global.mCCList.isEmpty() && mBleManager.isAuthPass()) {
                        if (mBleManager.writeCCCharacteristic(Global.mCCList.get(0))) {
                            Global.mCCList.remove(0);
                        }
                        // Pause after each CC write attempt: 50 ms normally, 100 ms once a
                        // non-connected state has been reported.
                        if (mGlobal.mIsDelayedMore) {
                            sleep(100L);
                        } else {
                            sleep(50L);
                        }
                    }
                }
                synchronized (Global.mKeyboardList) {
                    if (!Global.mKeyboardList.isEmpty() && mBleManager.isAuthPass()) {
                        if (mBleManager.writeKeyboardCharacteristic(Global.mKeyboardList.get(0))) {
                            Global.mKeyboardList.remove(0);
                        }
                        // Keyboard writes get a fixed 55 ms pause after each attempt.
                        sleep(55L);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            log("CCTask onPostExecute");
        }
    }

    // Packs pending points into stroke packets of at most 9 points, ending a packet early at a pen down or up.
    private void sendPoint(ArrayList<byte[]> bytes) {
        if (mGlobal.mPointList.size() > 0) {

            // Packets are read from a shallow copy taken on entry, while consumed points are
            // removed from the shared list itself.
            @SuppressWarnings("unchecked")
            ArrayList<Point> clonePoints = (ArrayList<Point>) mGlobal.mPointList.clone();

            while (true) {
                boolean hasUp = false;
                boolean hasDown = false;

                int i, iCount = 0;


                // A packet takes at most 9 points from the head of the copy.
                if (clonePoints.size() >= 9) {
                    iCount = 9;
                } else {
                    iCount = clonePoints.size();
                }

                // The first pen-down or pen-up point ends the packet and is included in it. For
                // example, a down at position 3 makes iCount 4. Null points are skipped over.
                for (i = 0; i < iCount; i++) {
                    Point point = clonePoints.get(i);
                    if (point != null) {
                        if (point.isDown) {
                            hasDown = true;
                            iCount = i + 1;
                            break;
                        } else if (point.isUp) {
                            hasUp = true;
                            iCount = i + 1;
                            break;
                        }
                    }
                }

                // A packet is built only if it has a pen-down, has a pen-up, or holds 9 points;
                // otherwise the loop ends and the points wait for a later pass. Example: 5 plain
                // points give iCount 5 with no flags and a break; 12 plain points give iCount 9
                // and one packet.
                if (!hasDown) {
                    if (!(iCount < 9 && hasUp) && iCount < 9) {
                        break;
                    }
                }
                PacketManager.createStrokeDataPacket(clonePoints, hasDown, hasUp, iCount, bytes);

                // Drops the consumed points from the head of mGlobal.mPointList. The size check
                // keeps remove(0) from throwing when the list is shorter than iCount.
                for (i = 0; i < iCount; i++) {
                    if (mGlobal.mPointList.size() > 0) {
                        mGlobal.mPointList.remove(0);
                    }
                }

            }

        }
    }

    /**
     * A time of zero skips the sleep. An interruption is printed and not rethrown, so the caller
     * carries on.
     */
    private void sleep(long time) {
        if (time != 0) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public void log(String str) {
        Log.d(TAG, str);
    }
}
