/*
 * Runs the app's home screen: it binds BLEService, finds and connects to the signing dongle over
 * Bluetooth LE, and sends the user to the camera, signature, profile and settings screens while
 * managing one pending PDF upload. Scan results reach mHandler as MSG_UPDATE_LIST messages and are
 * filtered and sorted into mBLEDeviceList. That list feeds both the scan dialog and the
 * mConnectRunnableV2 auto-connect poll, and connection callbacks then toggle the buttons and
 * remember the device. A pending document lives in two preferences, the PDF path and the previous
 * cloud type; goCamera reads them to choose a dialog, and the upload, share-link and delete paths
 * fill or clear them. Outgoing packets and keyboard reports are not written here but appended to
 * the static Global queues, and most paths call mGlobal.mService, so they assume the service
 * binding has completed.
 */
package com.zenvetia.signking.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;
import com.zenvetia.ppcamera.CameraMainActivity;
import com.zenvetia.signking.R;
import com.zenvetia.signking.adapter.GuidePageAdapter;
import com.zenvetia.signking.fragment.CloudDialog;
import com.zenvetia.signking.fragment.ConfirmUrlDlg;
import com.zenvetia.signking.fragment.ShowConnectionStateDlg;
import com.zenvetia.signking.manager.BLEManager;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.model.VTBluetoothDevice;
import com.zenvetia.signking.util.CommonUtility;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives GATT events as a BLEManager.BluetoothGattListener, but of those callbacks only
 * connection-state changes do any work here; every button click goes through the single onClick
 * switch.
 */
public class MainActivity extends ActionBarActivity implements  View.OnClickListener, BLEManager.BluetoothGattListener
{
        private final static String TAG = "MainActivity";

        /**
         * Set just before the Bluetooth-enable request is launched and cleared again when the
         * BTRequest result arrives in onActivityResult.
         */
        private static  boolean                 isShowEnableBTIntent                = false;
        /**
         * The device a connection was last started to, set by the auto-connect poll or by a tap in
         * the scan list. The authentication handler and STATE_CONNECTED read it to show its short
         * address and to store it as the last device; onStop resets it to null when the app goes
         * to the background.
         */
        private BluetoothDevice                 mDevice                             = null;
        /**
         * Scan picker built once in initDialog. Its show and dismiss listeners start and stop
         * scanning and pause and resume the poll, so it must exist before onClick or the poll
         * tries to open it.
         */
        private Dialog                          mScanBleDialog                      = null;
        private Global                          mGlobal;
        /**
         * Scan results in strongest-signal-first order, backing mListAdapter. The field is final
         * because the same object is also the lock the poll takes when clearing it, and the
         * adapter reads this one instance for the activity's whole life.
         */
        private final ArrayList<VTBluetoothDevice>                mBLEDeviceList                      = new ArrayList<VTBluetoothDevice>();
        /**
         * Becomes true once initService has requested the binding; onDestroy unbinds only then,
         * because unbinding a connection that was never bound throws IllegalArgumentException.
         */
        private boolean                         mIsInitService                      = false;

        private ImageView                       mbtnLink                            = null;
        private ImageView                       mbtnStart                           = null;
        private ImageView						mbtnProfile							= null;
        /**
         * Cached link state written by the poll, onResume, showReconnectedDialog and
         * onConnectionStateChange; the try_ble_connect message hands it to ShowConnectionStateDlg
         * without asking the service again.
         */
        private boolean                         mIsConnect                          = false;
        private PreferenceInfoManager mPreferenceInfoManager          = null;

        /**
         * Created lazily by setCloudListener the first time uploadPDF runs, then reused for every
         * later login.
         */
        private CloudListener mCloudListener = null;

        private ViewPager                       mTipViewPager;
        private ArrayList<Integer>              mTipImageList                       = null;
        private ArrayList<View>                 mTipViewList                        = null;
        private GuidePageAdapter                mTipPagerAdapter                    = null;
        private RelativeLayout                  mrl_tip                             = null;
        /**
         * Built on the first tip run and kept, so a later run calls play() on the same windows
         * instead of adding five new ones.
         */
        private TipsManager                     tipsManager                         = null;
        /**
         * Used here only to delay the first tip window by 500 ms after the overlay closes.
         */
        private Handler                         mTipsHandler             			= new Handler();

        /**
         * Scan timeout, posted by the dialog's onShow 3 s after scanning starts and cancelled by
         * onDismiss and onCancel. It ends the scan; if devices were found it leaves the picker
         * open under a results title so the user can choose, and if none were found it reports why
         * and closes the picker.
         */
        private Runnable mDeviceNotFoundRunnable = new Runnable() {

                @Override
                public void run()
                {
                        log("MainActivity mDeviceNotFoundRunnable");
                        mScanBleDialog.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                        mGlobal.mService.stopLeScan();

                        if (mBLEDeviceList != null && !mBLEDeviceList.isEmpty())
                        {
                                log("MainActivity mDeviceNotFoundRunnable if (mBLEDeviceList != null || !mBLEDeviceList.isEmpty())");
                                ((TextView)mScanBleDialog.findViewById(R.id.progress_title)).setText(R.string.ble_search_result);
                        }
                        else
                        {
                                log("MainActivity mDeviceNotFoundRunnable if (mBLEDeviceList == null || mBLEDeviceList.isEmpty())");

                                // With no results the message depends on the existing link:
                                // ble_state_ready when the service is already connected,
                                // ble_not_found otherwise.
                                if(mGlobal.mService.isBLEConnected())
                                {
                                        toast(getString(R.string.ble_state_ready));
                                }
                                else
                                {
                                        toast(getString(R.string.ble_not_found));
                                }

                                // Dismissing here fires onDismiss, which stops the scan again,
                                // drops this timeout and schedules the next auto-connect tick 5 s
                                // later.
                                mScanBleDialog.dismiss();
                        }
                }
        };

        /**
         * Self-rescheduling auto-connect poll, run on mHandler every 5 s. Each tick stops the scan
         * and checks the link. If there is no link, it picks a device from what the previous scan
         * collected, then clears the list and restarts the scan 3 s later, so the next tick sees
         * fresh results. Only the scan dialog's onShow and a move to the background in onStop
         * remove it for good; onResume and the dialog's onDismiss replace a pending tick.
         */
        private Runnable mConnectRunnableV2 = new Runnable() {

                @Override
                public void run() {
                        // Stopping the scan first freezes the list this tick is about to read, so
                        // the decision below sees a fixed set of results.
                        mGlobal.mService.stopLeScan();
                        // Refreshes the cached state. When a link exists the whole block is
                        // skipped and the tick only reschedules itself, leaving the list and the
                        // scan alone.
                        mIsConnect = mGlobal.mService.isBLEConnected();

                        if (!mIsConnect) {
                                log("MainActivity mConnectRunnableV2 mIsConnect: " + mIsConnect);
                                BluetoothDevice device = null;
                                String deviceAddr = PreferenceInfoManager.getInstance(
                                        MainActivity.this).getLastDevice();

                                // With no stored last-device address, the poll connects by itself
                                // only when exactly one dongle answered; with two or more it does
                                // not choose and falls through to the picker below.
                                if (deviceAddr == null) {
                                        log("MainActivity mConnectRunnableV2 if (deviceAddr == null) mIsConnect: "
                                                + mIsConnect);

                                        if (mBLEDeviceList.size() == 1) {
                                                device = mBLEDeviceList.get(0).mBlueToothDevice;
                                        }
                                } else {
                                        // While Global reports the app as paused, no address
                                        // matching happens, so no reconnect is started from this
                                        // tick.
                                        if (!mGlobal.mAppIsOnPause)
                                        {
                                                for (VTBluetoothDevice d : mBLEDeviceList) {
                                                        log("MainActivity mConnectRunnableV2 if (deviceAddr != null) mIsConnect: "
                                                                + mIsConnect);
                                                        log("getAddress="
                                                                + d.mBlueToothDevice.getAddress());
                                                        // Compares the stored address with each result by
                                                        // exact string equality; if more than one entry
                                                        // matched, the last one in the list would be used.
                                                        if (d.mBlueToothDevice.getAddress().equals(deviceAddr)) {
                                                                device = d.mBlueToothDevice;
                                                        }
                                                }
                                        }
                                }

                                if (device != null) {
                                        log("start connect");

                                        log("MainActivity mConnectRunnableV2  if (device != null)");
                                        mDevice = device;
                                        // The listener is set again right before connecting so the
                                        // state callbacks of this attempt arrive in this
                                        // activity's onConnectionStateChange.
                                        mGlobal.mService.setGattListener(MainActivity.this);
                                        mGlobal.mService.connect(device.getAddress());
                                } else {
                                        log("MainActivity mConnectRunnableV2  if (device == null)");
                                        // Reaching here with no stored address and a non-empty
                                        // list means two or more dongles answered, since one would
                                        // have been picked above. The picker then opens, except
                                        // while SettingActivity is in front, which onClick marks
                                        // through isInSettingActivity.
                                        if (deviceAddr == null && !mBLEDeviceList.isEmpty() && !SettingActivity.isInSettingActivity) {
                                                log("MainActivity mConnectRunnableV2  if (device == null) if (deviceAddr == null && !mBLEDeviceList.isEmpty())");
                                                // Cancels a pending scan restart so it cannot run on
                                                // top of the scan that the picker's onShow starts.
                                                mHandler.removeCallbacks(mStartLeScanRunnable);

                                                if (mScanBleDialog.isShowing()) {
                                                        mScanBleDialog.dismiss();
                                                }

                                                mScanBleDialog.show();
                                        }
                                }

                                // Cleared under the list's own lock so the next scan window starts
                                // empty, and the adapter is told at once so an open picker drops
                                // the old rows.
                                synchronized (mBLEDeviceList) {
                                        mBLEDeviceList.clear();
                                        mListAdapter.notifyDataSetChanged();
                                }

                                // Worked timing: a tick at 0 s clears the list, the scan restarts
                                // at 3 s, and the next tick at 5 s stops it, so each decision
                                // rests on about 2 s of fresh scanning.
                                mHandler.postDelayed(mStartLeScanRunnable, 3 * 1000);
                        }

                        // Reposted whether or not a link exists, so the poll keeps checking every
                        // 5 s until one of the listed removals cancels it.
                        mHandler.postDelayed(this, 5 * 1000);
                }
        };

        /**
         * Restarts scanning by stopping and then starting. The poll posts it 3 s after clearing
         * the list, and both the poll's picker path and onDestroy cancel a pending run.
         */
        private Runnable mStartLeScanRunnable = new Runnable() {

                @Override
                public void run()
                {
                        log("MainActivity mStartLeScanRunnable");
                        mGlobal.mService.stopLeScan();
                        mGlobal.mService.startLeScan();
                }
        };

        /**
         * Completes the asynchronous binding started by initService. The service instance is
         * stored in the application-wide Global, and this activity registers as its GATT listener
         * and hands it mHandler, the channel for scan results and authentication results.
         */
        private ServiceConnection mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                        mGlobal.mService = ((BLEService.ServiceBinder)service).getService();
                        mGlobal.mService.setGattListener(MainActivity.this);
                        mGlobal.mService.setHandler(mHandler);
                        log("onServiceConnected");

                        log("ble connected = " + mGlobal.mService.isBLEConnected());
                }

                // Only logs; mGlobal.mService is left as it was.
                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                        log("onServiceDisconnected");
                }
        };

        /**
         * Created along with the activity on its UI thread, so every message here and every
         * runnable posted to it, including the poll and the scan timeout, runs on that thread.
         * BLEService, GuidePageAdapter and CreatePDFAndUploadDlg are each handed this handler.
         */
        private Handler mHandler = new Handler()
        {
                @Override
                public void handleMessage(Message msg)
                {
                        super.handleMessage(msg);
                        switch (msg.what)
                        {
                                // a device was found by the scan
                                case Define.Message.MSG_UPDATE_LIST:
                                        // msg.obj carries the scanned device; a message with a
                                        // null object changes nothing.
                                        final VTBluetoothDevice device = (VTBluetoothDevice) msg.obj;

                                        if (device != null)
                                        {
                                                final BluetoothDevice bluetoothDevice = device.mBlueToothDevice;

                                                // The list update is posted as a further runnable on
                                                // this same handler, so it runs after the messages
                                                // already waiting in its queue.
                                                post(new Runnable()
                                                {
                                                        @Override
                                                        public void run() {
                                                                // Only devices whose advertised name equals
                                                                // BLE_DONGLE_NAME are kept; devices without a name
                                                                // are dropped before getName() would be compared.
                                                                if (bluetoothDevice != null && bluetoothDevice.getName() != null && bluetoothDevice.getName().equals(Define.BLE.BLE_DONGLE_NAME)) {
                                                                        // Membership is decided by VTBluetoothDevice.equals.
                                                                        // A device seen again keeps its existing entry and
                                                                        // only takes the newer RSSI value.
                                                                        if (!mBLEDeviceList.contains(device)) {
                                                                                mBLEDeviceList.add(device);
                                                                                mListAdapter.notifyDataSetChanged();
                                                                        } else {
                                                                                for (VTBluetoothDevice d : mBLEDeviceList) {
                                                                                        if (d.equals(device)) {
                                                                                                d.mRssi = device.mRssi;
                                                                                        }
                                                                                }
                                                                        }

                                                                        // The list is sorted again after every accepted
                                                                        // result so the strongest signal stays at the top of
                                                                        // the picker.
                                                                        Collections.sort(mBLEDeviceList, new Comparator<VTBluetoothDevice>() {

                                                                                @Override
                                                                                public int compare(VTBluetoothDevice d1, VTBluetoothDevice d2) {
                                                                                        // Descending by RSSI. For d1 = -70 and d2 = -50 this
                                                                                        // returns -50 - (-70) = 20, which is positive, so
                                                                                        // the -50 device comes first.
                                                                                        return d2.mRssi - d1.mRssi;
                                                                                }
                                                                        });

                                                                        mListAdapter.notifyDataSetChanged();
                                                                }
                                                        }
                                                });
                                        }

                                        break;

                                // result of the connection authentication
                                case 5:
                                        // msg.obj must hold a Boolean here; unboxing a null would
                                        // throw NullPointerException.
                                        boolean authSuc = (Boolean) msg.obj;

                                        if (authSuc)
                                        {
                                                if (mDevice != null)
                                                {
                                                        String addrShort = mDevice.getAddress().replace(":", "");
                                                        // Keeps at most the last eight characters of the
                                                        // address. A 17-character address loses its five
                                                        // colons, leaving 12 characters, and substring(4,
                                                        // 12) keeps the final 8; a shorter string is kept
                                                        // whole.
                                                        addrShort = addrShort.substring(addrShort.length() > 8 ? addrShort.length() - 8 : 0, addrShort.length());
                                                        toast("FoneSign (" + addrShort + ")");
                                                        // After a successful authentication the diagnosis,
                                                        // app-info and device-info packets are queued for
                                                        // the device through sendTest.
                                                        sendTest();//external device test
                                                }
                                        }
                                        else
                                        {
                                                log("auth failed");
                                        }

                                        break;

                                // Closes the tip overlay. On the first run it also sets both guide
                                // flags, so neither onCreate nor the settings result shows the tip
                                // pages again, and it starts the tip windows 500 ms later.
                                case R.id.start_app:
                                        mrl_tip.setVisibility(View.GONE);
                                        if(!mPreferenceInfoManager.getHasTipGuide()){
                                                mPreferenceInfoManager.setHasGuide(true);
                                                mPreferenceInfoManager.setHasTipGuide(true);

                                                mTipsHandler.postDelayed(new Runnable() {
                                                        public void run() {

                                                                if (tipsManager == null) {
                                                                        tipsManager = new TipsManager();

                                                                        // title, value and id are parallel arrays: index i
                                                                        // pairs one heading and one description with the
                                                                        // button it points at, so all three must keep the
                                                                        // same order and the same length of five.
                                                                        String title[] = {
                                                                                getString(R.string.ble_state),
                                                                                getString(R.string.tip_camera),
                                                                                getString(R.string.tip_sign),
                                                                                getString(R.string.tip_profile),
                                                                                getString(R.string.setting_setting)
                                                                        };
                                                                        String value[] = {
                                                                                getString(R.string.tip_state_value),
                                                                                getString(R.string.tip_camera_value),
                                                                                getString(R.string.tip_sign_value),
                                                                                getString(R.string.tip_profile_value),
                                                                                getString(R.string.tip_setting_app)
                                                                        };
                                                                        int id[] = {
                                                                                R.id.btn_link,
                                                                                R.id.btn_camera,
                                                                                R.id.btn_start,
                                                                                R.id.btn_profile,
                                                                                R.id.btn_setting
                                                                        };

                                                                        // The bound of 5 matches the array length; adding a
                                                                        // tip means extending all three arrays and this
                                                                        // count together.
                                                                        for (int i = 0; i < 5; i++) {
                                                                                TipsWindow tipsWindow = new TipsWindow(MainActivity.this);
                                                                                tipsWindow.setTitle(title[i]);
                                                                                tipsWindow.setDescription(value[i]);
                                                                                tipsWindow.setMainTarget(new ViewTarget(id[i], MainActivity.this));
                                                                                tipsWindow.setMainTargetVisible(true);
                                                                                tipsWindow.setButtonDismiss(true);
                                                                                tipsManager.add(tipsWindow);
                                                                        }
                                                                        tipsManager.play();
                                                                } else {
                                                                        tipsManager.play();
                                                                }
                                                        }
                                                }, 500);
                                        }
                                        break;
                                // CreatePDFAndUploadDlg is given mHandler in uploadPDF. When the
                                // dialog is not flagged for closing (that case is handled in
                                // onResume) and its action is OnlyUpload, this case sends the
                                // share link to the device and then opens the signature screen if
                                // the upload succeeded.
                                case R.id.export_finish:
                                        if (!CreatePDFAndUploadDlg.needCloseDlg) {
                                                // Action types other than OnlyUpload leave this case
                                                // without any effect.
                                                switch (CreatePDFAndUploadDlg.mActionType) {
                                                        case OnlyUpload:
                                                                sendShareLink();
                                                                goSignature(false);
                                                                break;
                                                }
                                        }
                                        break;

                                // Shows the connection-state dialog using the cached mIsConnect.
                                case R.id.try_ble_connect:
                                        ShowConnectionStateDlg.newInstance(mIsConnect).show(getSupportFragmentManager(), "dialog");
                                        break;

                                // Both download cases show ConfirmUrlDlg, with false here and true
                                // in the other case, and then queue the string's bytes as keyboard
                                // reports through sendDownQADoc; the queuing does not wait for the
                                // dialog.
                                case R.id.mac_download:
                                        ConfirmUrlDlg.newInstance(false).show(getSupportFragmentManager(), "dialog");
                                        byte[] macUrl = " http://download.example/app/".getBytes();
                                        sendDownQADoc(macUrl);
                                        break;

                                case R.id.win_download:
                                        ConfirmUrlDlg.newInstance(true).show(getSupportFragmentManager(), "dialog");
                                        byte[] winUrl = " http://download.example/app/".getBytes();
                                        sendDownQADoc(winUrl);
                                        break;
                        }
                }
        };

        /**
         * Row source for the picker's ListView. Every row reads mBLEDeviceList directly, so
         * notifyDataSetChanged must follow each change to the list.
         */
        private BaseAdapter mListAdapter = new BaseAdapter() {

                @Override
                public int getCount() {
                        return mBLEDeviceList.size();
                }

                @Override
                public Object getItem(int position) {
                        return mBLEDeviceList.get(position);
                }

                @Override
                public long getItemId(int position) {
                        // Row ids are not used; the item click handler works by position.
                        return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        // Inflates a row only when the ListView has no recycled view to reuse.
                        if (convertView == null) {
                                convertView = LayoutInflater.from(MainActivity.this).inflate(
                                        R.layout.layout_device_list, parent, false);
                        }

                        BluetoothDevice device = mBLEDeviceList.get(position).mBlueToothDevice;
                        int signalStrength = mBLEDeviceList.get(position).getSignalStrength();
                        TextView deviceName = (TextView)convertView.findViewById(R.id.device_name);
                        TextView deviceAddress = (TextView)convertView.findViewById(R.id.device_address);
                        ImageView deviceSignalStrength = (ImageView)convertView.findViewById(R.id.device_signal_strength);

                        // Same last-eight-characters shortening as in the authentication toast.
                        String addrShort = device.getAddress().replace(":", "");
                        addrShort = addrShort.substring(addrShort.length() > 8 ? addrShort.length() - 8 : 0, addrShort.length());
                        deviceName.setText("FoneSign");
                        deviceAddress.setText(addrShort);

                        // Signal levels 0, 1 and 2 each choose one of three images; any other
                        // value from getSignalStrength sets no image.
                        switch (signalStrength)
                        {
                                case 0:
                                        deviceSignalStrength.setImageResource(R.drawable.signal_0);
                                        break;
                                case 1:
                                        deviceSignalStrength.setImageResource(R.drawable.signal_1);
                                        break;

                                case 2:
                                        deviceSignalStrength.setImageResource(R.drawable.signal_2);
                                        break;
                        }

                        return convertView;
                }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);

                mGlobal = (Global)getApplicationContext();
                mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
                CommonUtility.checkSDSKDirExist();

                // Until the EULA is accepted this activity only redirects to EulaActivity and
                // finishes, so no view, dialog or service is set up on that path.
                if (!mPreferenceInfoManager.getHasEula())
                {
                        Intent intent = new Intent();
                        intent.setClass(this, EulaActivity.class);
                        startActivity(intent);
                        finish();
                }
                else
                {
                        // Both branches set up the views, the scan dialog and the service in the
                        // same order; only a launch without the guide flag also shows the tip
                        // pages.
                        if(!mPreferenceInfoManager.getHasGuide()) {
                                initView();
                                initDialog();
                                initService();

                                initTips();
                        }
                        else {
                                initView();
                                initDialog();
                                initService();
                        }
                }
        }

        /**
         * Shows the swipeable tip overlay. It runs from onCreate before the guide is marked as
         * seen and again from onActivityResult after settings, so it rebuilds its indicator dots
         * each time.
         */
        private void initTips()
        {
                mrl_tip = (RelativeLayout)findViewById(R.id.rl_tip);
                if(mrl_tip != null) {
                        mrl_tip.setVisibility(View.VISIBLE);

                        // The image list is built only once; its six entries set both the page
                        // count and the number of indicator dots.
                        if(mTipImageList == null){
                                mTipImageList = new ArrayList<Integer>();
                                mTipImageList.add(R.drawable.tips1);
                                mTipImageList.add(R.drawable.tips2);
                                mTipImageList.add(R.drawable.tips3);
                                mTipImageList.add(R.drawable.tips4);
                                mTipImageList.add(R.drawable.tips5);
                                mTipImageList.add(R.drawable.tips6);
                        }

                        if(mTipViewList == null) {
                                mTipViewList = new ArrayList<View>();
                        }
                        // Clearing the dot list and the indicator container first keeps a second
                        // call from leaving 6 + 6 = 12 dots.
                        mTipViewList.clear();
                        ViewGroup indicatorViewGroup = (ViewGroup) findViewById(R.id.tip_main_indicator);
                        indicatorViewGroup.removeAllViews();

                        for(int i = 0;i < mTipImageList.size(); i ++){

                                ImageView imageView = new ImageView(this);
                                // Each dot is 20 by 20 pixels, since ViewGroup.LayoutParams takes
                                // pixels; dot 0 starts focused to match setCurrentItem(0) below.
                                imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
                                imageView.setPadding(0, 0, 0, 0);

                                if(i == 0){
                                        imageView.setBackgroundResource(R.drawable.page_indicator_focused);
                                }
                                else {
                                        imageView.setBackgroundResource(R.drawable.page_indicator);
                                }

                                mTipViewList.add(imageView);
                                indicatorViewGroup.addView(imageView);
                        }

                        // The previous adapter's gc() runs before it is replaced by a new one.
                        if(mTipPagerAdapter != null) {
                                mTipPagerAdapter.gc();
                        }

                        mTipViewPager = (ViewPager) findViewById(R.id.tip_main_frame);
                        mTipPagerAdapter = new GuidePageAdapter(this, mTipViewPager, mTipImageList, mHandler);
                        mTipViewPager.setAdapter(mTipPagerAdapter);
                        mTipViewPager.setOnPageChangeListener(new MainActivity.GuidePageChangeListener());
                        mTipViewPager.setCurrentItem(0);
                }
        }

        /**
         * Moves the tip pager to page i; it does nothing until initTips has found the pager.
         */
        public void setTipPage(int i) {
                Log.d("MainFragment123", "MainActivity setTipPage()");
                if(mTipViewPager != null) {
                        mTipViewPager.setCurrentItem(i);
                }
        }

        /**
         * Keeps the dots in step with the pages, with only the dot at the selected index focused.
         * For example, selecting page 2 of 6 focuses dot 2 and resets dots 0, 1, 3, 4 and 5; both
         * counts come from mTipImageList, so the indices line up.
         */
        class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
                @Override
                public void onPageSelected(int aPosition) {
                        for(int i = 0;i < mTipViewList.size(); i++){
                                if(aPosition==i){
                                        mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator_focused);
                                }
                                else {
                                        mTipViewList.get(i).setBackgroundResource(R.drawable.page_indicator);
                                }
                        }
                }

                @Override
                public void onPageScrolled(int aArg0, float aArg1, int aArg2) {}

                @Override
                public void onPageScrollStateChanged(int aArg0) {}
        }

        /**
         * Asks to turn Bluetooth on with request code BTRequest, which onActivityResult checks. The
         * flag is static, so it is shared by every instance of this activity.
         */
        @Override
        protected void onResume() {
                super.onResume();

                // The request is launched only when Bluetooth is off and no request is
                // outstanding; if the user declines it, onActivityResult finishes the activity.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && !isShowEnableBTIntent) {
                        isShowEnableBTIntent = true;
                        Log.d("enableIntent", "enableIntent");
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, Define.BTRequest);
                }
                isShowEnableBTIntent = false;

                // Registers this activity again as the service's listener and handler target on
                // every resume, and redraws the start, profile and link buttons from the live link
                // state.
                if (mGlobal.mService != null) {
                        mGlobal.mService.setGattListener(this);
                        mGlobal.mService.setHandler(mHandler);

                        mIsConnect = mGlobal.mService.isBLEConnected();

                        if (mGlobal.mService.isBLEConnected()) {
                                mbtnStart.setEnabled(true);
                                mbtnProfile.setEnabled(true);
                                mbtnLink.setImageResource(R.drawable.bt_link_connected);
                        } else {
                                mbtnStart.setEnabled(false);
                                mbtnProfile.setEnabled(false);
                                mbtnLink.setImageResource(R.drawable.bt_link_disconnected);
                        }
                } else {
                        // With no service yet, because binding is asynchronous and may not have
                        // completed, binding is requested again.
                        initService();
                }

                // An upload dialog flagged for closing is closed here and its share link is
                // stored, which leaves the document pending with a known cloud type for goCamera.
                if (CreatePDFAndUploadDlg.needCloseDlg)
                {
                        CreatePDFAndUploadDlg.closeDlg();
                        storeShareLink();
                }

                // Restarts the auto-connect poll 1 s after every resume, in place of any tick
                // still pending, so only one poll runs.
                mHandler.removeCallbacks(mConnectRunnableV2);
                mHandler.postDelayed(mConnectRunnableV2, 1 * 1000);
        }

        @Override
        protected void onPause() {
                super.onPause();
        }

        @Override
        protected void onStop()
        {
                super.onStop();
                log("onStop");

                // Teardown happens only when Global reports the whole app going to the background:
                // scanning and the GATT link are closed and the cached device, results and link
                // state are dropped.
                if (mGlobal.isGoToBackGround())
                {
                        mbtnLink.setImageResource(R.drawable.bt_link_disconnected);
                        mHandler.removeCallbacks(mConnectRunnableV2);

                        if (mGlobal.mService != null)
                        {
                                mGlobal.mService.stopLeScan();
                                mGlobal.mService.disconnect();
                                mGlobal.mService.closeGatt();
                        }

                        mBLEDeviceList.clear();
                        mDevice = null;
                        mIsConnect = false;
                }
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();

                if (mServiceConnection != null && mIsInitService) {
                        unbindService(mServiceConnection);
                }

                mHandler.removeCallbacks(mStartLeScanRunnable);

                if (mGlobal.mService != null) {
                        mGlobal.mService.stopLeScan();
                        mGlobal.mService.disconnect();
                        mGlobal.mService.closeGatt();
                }

                // The process is killed after teardown whenever the EULA has been accepted; on
                // onCreate's redirect path, where it has not, the process is left running.
                if (mPreferenceInfoManager.getHasEula()) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                }
        }

        @Override
        public void onClick(View v)
        {
                switch (v.getId())
                {
                        // When linked, the link button offers to forget the device; otherwise it
                        // opens the picker.
                        case R.id.btn_link:
                                if (mGlobal.mService.isBLEConnected())
                                {
                                        showReconnectedDialog();
                                } else {
                                        // Dismissing first makes the following show() a fresh one,
                                        // so onShow runs and starts a new scan even if the picker
                                        // was already open; the dismiss posts a poll tick that
                                        // onShow then removes.
                                        if (mScanBleDialog.isShowing())
                                        {
                                                mScanBleDialog.dismiss();
                                        }

                                        mScanBleDialog.show();
                                }

                                break;

                        // Opens SignatureActivity with the isMacro extra set to true; btn_start
                        // opens the same activity without extras.
                        case R.id.btn_profile:
                                Intent iProfile = new Intent(this, SignatureActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isMacro",true);
                                iProfile.putExtras(bundle);
                                startActivity(iProfile);
                                break;

                        case R.id.btn_camera:
                                goCamera(false);
                                break;

                        case R.id.btn_setting:
                                Intent iSetting = new Intent(this, SettingActivity.class);
                                // The static flag is raised before launch so the auto-connect poll
                                // does not open the picker over the settings screen; the result
                                // comes back through onActivityResult with SettingCode.
                                SettingActivity.isInSettingActivity = true;
                                startActivityForResult(iSetting, Define.SettingCode);
                                break;

                        // A pending PDF path goes through goCamera(true), which first asks what to
                        // do with that document; with none, the signature screen opens directly.
                        case R.id.btn_start:
                                PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(this);
                                if ((preferenceInfoManager != null) && (preferenceInfoManager.getPDFPath().length() > 0))
                                {
                                        goCamera(true);
                                }
                                else
                                {
                                        Intent iSign = new Intent(this, SignatureActivity.class);
                                        startActivity(iSign);
                                }

                                break;
                }
        }

        /**
         * Decides what to do with a pending PDF before moving on, with isGoSign choosing the
         * destination: the signature screen when true, the camera when false. Each dialog button
         * either moves on or clears the pending state and calls goCamera again, which then takes
         * the no-PDF branch at the bottom.
         */
        private void goCamera(final boolean isGoSign)
        {
                PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(this);

                if (preferenceInfoManager.getPDFPath().length() > 0)
                {
                        // A non-empty previous cloud type means storeShareLink has already
                        // recorded an uploaded document, so only the Bluetooth link is needed to
                        // send its share link; without a link the user is asked whether to delete
                        // it.
                        if (preferenceInfoManager.getPrevCloudType().length() > 0) {
                                boolean isBLEConnected = mGlobal.mService.isBLEConnected();
                                if (isBLEConnected) {
                                        showSendPDFDialog(isGoSign, true);
                                } else {
                                        showDelPDFDialog(getString(R.string.str_del_query_on_no_connected), isBLEConnected, isGoSign);
                                }
                        } else {
                                // The document has not been uploaded yet, so both a network and a
                                // link are needed. The no-network message wins whenever the
                                // network is missing, alone or together with the link; only a
                                // present network with no link shows the no-connected message.
                                boolean hasNet = CommonUtility.hasNet(this);
                                boolean isBLEConnected = mGlobal.mService.isBLEConnected();

                                if (hasNet && isBLEConnected) {
                                        showSendPDFDialog(isGoSign, false);
                                }
                                else if ((!hasNet) && (!isBLEConnected)) {
                                        showDelPDFDialog(getString(R.string.str_del_query_on_no_net), isBLEConnected, isGoSign);
                                }
                                else if (!hasNet){
                                        showDelPDFDialog(getString(R.string.str_del_query_on_no_net), isBLEConnected, isGoSign);
                                }
                                else{
                                        showDelPDFDialog(getString(R.string.str_del_query_on_no_connected), isBLEConnected, isGoSign);
                                }
                        }
                }
                else
                {
                        if (isGoSign)
                        {
                                Intent i = new Intent(this, SignatureActivity.class);
                                startActivity(i);
                        }
                        else
                        {
                                // Starting the camera empties the shared photo list and deletes
                                // the image directory, so each capture session begins with no
                                // leftover images.
                                if (EditImageActivity.PhotoInfoList.size() > 0)
                                {
                                        EditImageActivity.PhotoInfoList.clear();
                                }

                                File imageDirectory = new File(Global.SKSDDirImagePath + File.separator);
                                CommonUtility.deleteDirectory(imageDirectory);

                                Intent iCamera = new Intent(this, CameraMainActivity.class);
                                // Request code CameraCode sends the camera result to goSignature(false)
                                // in onActivityResult.
                                startActivityForResult(iCamera, Define.CameraCode);
                        }
                }
        }

        /**
         * Offers to discard a pending PDF that cannot be sent now. isConnect tells Retry which
         * problem to address, and isGoSign tells No and Yes where to go next.
         */
        private void showDelPDFDialog(String message, final boolean isConnect, final boolean isGoSign)
        {
                AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(this);
                delAlertDialog.setTitle(getString(R.string.app_name));
                delAlertDialog.setMessage(message);
                // No keeps the PDF pending. Only the signature path moves on; the camera path
                // stays on this screen.
                delAlertDialog.setNegativeButton(getString(R.string.str_no),
                        new DialogInterface.OnClickListener()
                        {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                        if (isGoSign)
                                        {
                                                Intent i = new Intent(MainActivity.this, SignatureActivity.class);
                                                startActivity(i);
                                        }
                                }
                        }
                );

                delAlertDialog.setNeutralButton(getString(R.string.general_retry),
                        new DialogInterface.OnClickListener()
                        {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                        // Retry without a link opens the picker. With a link the
                                        // missing piece was the network, so goCamera checks again
                                        // and, if still offline, shows this dialog again.
                                        if (!isConnect)
                                        {
                                                if (mScanBleDialog.isShowing())
                                                {
                                                        mScanBleDialog.dismiss();
                                                }

                                                mScanBleDialog.show();
                                        }
                                        else
                                        {
                                                goCamera(isGoSign);
                                        }
                                }
                        });
                // Yes deletes the PDF file and clears its stored path and cloud type. goCamera then
                // finds nothing pending and goes straight on to the signature screen or the camera.
                delAlertDialog.setPositiveButton(getString(R.string.str_yes),
                        new DialogInterface.OnClickListener()
                        {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                        String pdfPath = mPreferenceInfoManager.getPDFPath();
                                        if (pdfPath.length() > 0)
                                        {
                                                CommonUtility.delFile(pdfPath);
                                                mPreferenceInfoManager.setPDFPath("");
                                        }
                                        mPreferenceInfoManager.setPrevCloudType("");

                                        goCamera(isGoSign);
                                }
                        }
                );
                delAlertDialog.show();
        }

        /**
         * Asks whether to send the pending PDF. isUsingShareLink is true when the document was
         * already uploaded, so Yes sends the stored link; otherwise Yes starts the upload.
         */
        private void showSendPDFDialog(final boolean isGoSign, final boolean isUsingShareLink)
        {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getString(R.string.app_name));
                alertDialog.setMessage(getString(R.string.str_upload_query));

                // The Delete button is added only on the signature path.
                if (isGoSign) {
                        alertDialog.setNeutralButton(getString(R.string.str_del),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                // Delete drops the pending entry through delPDF,
                                                // which empties the stored path but, unlike the Yes
                                                // button of showDelPDFDialog, does not call
                                                // CommonUtility.delFile; goCamera then finds nothing
                                                // pending.
                                                mPreferenceInfoManager.setPrevCloudType("");
                                                delPDF();
                                                goCamera(isGoSign);
                                        }
                                }
                        );
                }

                alertDialog.setNegativeButton(getString(R.string.str_no),
                        new DialogInterface.OnClickListener()
                        {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                        // No on the signature path keeps the PDF pending and opens
                                        // the signature screen; on the camera path it drops the
                                        // entry and goes on to the camera.
                                        if (isGoSign)
                                        {
                                                Intent i = new Intent(MainActivity.this, SignatureActivity.class);
                                                startActivity(i);
                                        }
                                        else
                                        {
                                                mPreferenceInfoManager.setPrevCloudType("");
                                                delPDF();
                                                goCamera(isGoSign);
                                        }
                                }
                        }
                );
                alertDialog.setPositiveButton(getString(R.string.str_yes),
                        new DialogInterface.OnClickListener()
                        {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                        if (isUsingShareLink) {
                                                sendShareLink(mPreferenceInfoManager.getPDFPath());
                                        } else {
                                                uploadPDF();
                                        }
                                }
                        }
                );
                alertDialog.show();
        }

        /**
         * Forgets the pending document by emptying the stored path; callers clear the previous
         * cloud type separately when they need to.
         */
        private void delPDF() {
                mPreferenceInfoManager.setPDFPath("");
        }

        /**
         * Moves the upload through up to three passes: choose a provider, log in, then open
         * CreatePDFAndUploadDlg. Each successful login calls back through mCloudListener into this
         * method, which then finds the session active and goes on to the next step.
         */
        private void uploadPDF()
        {
                if (mPreferenceInfoManager == null)
                {
                        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
                }

                if( mCloudListener == null ) {
                        MainActivity.this.setCloudListener();
                }

                // no cloud provider chosen yet
                if (CloudStorageManager.getServiceProvider() == ServiceProvider.NONE) {
                        // The chooser's handler receives the chosen provider as an Integer in
                        // msg.obj; a null there would throw on unboxing.
                        CloudDialog.newInstance(new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        int iServiceProvider = (Integer)msg.obj;
                                        String cloudType = "";

                                        CloudStorageManager.setServiceProvider(iServiceProvider);

                                        // A provider outside the three cases leaves cloudType
                                        // empty, and that empty name is still stored.
                                        switch(iServiceProvider) {
                                                case ServiceProvider.DROPBOX :
                                                        cloudType = Define.CloudName.Dropbox;
                                                        break;
                                                case ServiceProvider.GOOGLE_DRIVE :
                                                        cloudType = Define.CloudName.Google;
                                                        break;
                                                case ServiceProvider.WEIBO_VDISK:
                                                        cloudType = Define.CloudName.VDisk;
                                                        break;
                                        }
                                        mPreferenceInfoManager.setCloudType(cloudType);
                                        Global.isLogin = true;
                                        // A login that fails to start reports cloud_upload_fail at
                                        // once; a login that does start finishes in
                                        // mCloudListener.
                                        if (!mGlobal.mCloudManager.login(MainActivity.this, MainActivity.this, Define.CloudFunction.login, mCloudListener)) {
                                                toast(getString(R.string.cloud_upload_fail));
                                        }
                                }
                        }).show(getSupportFragmentManager(), "CloudDialog");
                }
                else {
                        // check whether the cloud session is still logged in
                        if (!mGlobal.mCloudManager.isLoggedIn(this)) {
                                Global.isLogin = true;
                                if (!mGlobal.mCloudManager.login(MainActivity.this, MainActivity.this, Define.CloudFunction.login, mCloudListener)) {
                                        toast(getString(R.string.cloud_upload_fail));
                                }
                        } else {
                                // Uses the framework fragment manager, so the earlier
                                // CreatePDFAndUploadDlg is looked up there by its tag and removed
                                // in the same transaction that shows the new one; the back-stack
                                // entry lets Back close it.
                                FragmentTransaction ft = getFragmentManager().beginTransaction();

                                Fragment prev = getFragmentManager().findFragmentByTag("CreatePDFAndUploadDlg");

                                if (prev != null)
                                {
                                        ft.remove(prev);
                                }

                                ft.addToBackStack(null);

                                // show(ft, tag) is what commits the transaction, so without a link
                                // it stays uncommitted, the old dialog is not removed, and the
                                // user only gets a toast.
                                if (!mGlobal.mService.isBLEConnected()) {
                                        toast(getString(R.string.str_reserve_query_on_no_connected));
                                } else {
                                        // Create and show the dialog.
                                        CreatePDFAndUploadDlg.newInstance(mHandler, CreatePDFAndUploadDlg.ActionType.OnlyUpload).show(ft,
                                                "CreatePDFAndUploadDlg");
                                }
                        }
                }
        }

        private void showReconnectedDialog()
        {
                AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(this);
                delAlertDialog.setTitle(getString(R.string.app_name));
                delAlertDialog.setMessage(getString(R.string.ble_reconnected));
                delAlertDialog.setNegativeButton(getString(R.string.str_no), null);
                // Yes forgets the pending PDF (with its cloud type) and the remembered device, then
                // disconnects.
                // Clearing the last device makes the auto-connect poll treat the next scan as a
                // first-time pairing, and the scan dialog opens so the user can choose.
                delAlertDialog.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener()
                {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                                PreferenceInfoManager.getInstance(MainActivity.this).setPDFPath("");
                                mPreferenceInfoManager.setPrevCloudType("");

                                // The buttons and the cached state are reset here directly as well
                                // as in onConnectionStateChange.
                                mGlobal.runDisconnected();

                                mPreferenceInfoManager.setLastDevice(null);
                                mbtnStart.setEnabled(false);
                                mbtnProfile.setEnabled(false);
                                mIsConnect = false;

                                mbtnLink.setImageResource(R.drawable.bt_link_disconnected);

                                if (mScanBleDialog.isShowing())
                                {
                                        mScanBleDialog.dismiss();
                                }

                                mScanBleDialog.show();
                        }
                });
                delAlertDialog.show();
        }

        /**
         * Only login results are handled: resultCode 0 calls uploadPDF again for its next step,
         * any other code or function id is ignored, and progress reports are dropped.
         */
        private void setCloudListener()
        {
                mCloudListener = new CloudListener() {

                        @Override
                        public void onProgress(int id, long total, long loading) {

                        }

                        @Override
                        public void onReturn(int id, int resultCode, String message,
                                             Object returnObject) {
                                switch (id) {
                                        // login finished
                                        case Define.CloudFunction.login:
                                                if (resultCode == 0) {
                                                        uploadPDF();
                                                }
                                                break;
                                }
                        }
                };
        }

        @Override
        public void onConnectionStateChange(int newState) {
                // mIsConnect is set at once on the calling thread, while every view change goes
                // through runOnUiThread so it runs on the UI thread whatever thread delivers the
                // callback.
                mIsConnect = newState == BluetoothProfile.STATE_CONNECTED;

                switch (newState)
                {
                        case BluetoothProfile.STATE_CONNECTING:
                                runOnUiThread(new Runnable() {
                                        public void run() {
                                                Log.d("onConnectionStateChange", "STATE_CONNECTING");
                                        }
                                });
                                break;

                        // A successful connection stores mDevice's address as the last device, so
                        // later poll ticks reconnect by that address instead of picking a lone
                        // result. SettingActivity is informed by message 1 on its static
                        // mBleConnected handler.
                        case BluetoothProfile.STATE_CONNECTED:
                                runOnUiThread(new Runnable() {
                                        public void run() {
                                                if (mDevice != null)
                                                {
                                                        PreferenceInfoManager.getInstance(MainActivity.this).setLastDevice(mDevice.getAddress());
                                                }
                                                mbtnLink.setImageResource(R.drawable.bt_link_connected);
                                                mbtnStart.setEnabled(true);
                                                mbtnProfile.setEnabled(true);
                                                SettingActivity.mBleConnected.sendEmptyMessage(1);
                                                Log.d("onConnectionStateChange", "STATE_CONNECTED");
                                        }
                                });
                                break;

                        // A disconnect disables start and profile again but keeps the stored last
                        // device, so later poll ticks look for that address.
                        case BluetoothProfile.STATE_DISCONNECTED:
                                runOnUiThread(new Runnable() {
                                        public void run() {
                                                mbtnLink.setImageResource(R.drawable.bt_link_disconnected);
                                                mbtnStart.setEnabled(false);
                                                mbtnProfile.setEnabled(false);
                                                mIsConnect = false;
                                                Log.d("onConnectionStateChange", "STATE_DISCONNECTED");
                                        }
                                });
                                break;

                        case BluetoothProfile.STATE_DISCONNECTING:
                                runOnUiThread(new Runnable() {
                                        public void run() {
                                                Log.d("onConnectionStateChange", "STATE_DISCONNECTING");
                                        }
                                });
                                break;
                }
        }

        /**
         * GATT service and characteristic events are not used by this screen.
         */
        @Override
        public void onServicesDiscovered(List<BluetoothGattService> services) {

        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        }

        /**
         * Start and profile begin disabled and are enabled once a link is reported. Each view is
         * null-checked, so a layout without one of these buttons just leaves it out.
         */
        private void initView()
        {
                mbtnStart = (ImageView)findViewById(R.id.btn_start);
                mbtnLink = (ImageView)findViewById(R.id.btn_link);
                ImageView btnSetting = (ImageView)findViewById(R.id.btn_setting);
                mbtnProfile = (ImageView) findViewById(R.id.btn_profile);
                ImageView btn_camera = (ImageView) findViewById(R.id.btn_camera);

                if (mbtnLink != null)
                {
                        mbtnLink.setOnClickListener(this);
                }

                if (btn_camera != null) {
                        btn_camera.setOnClickListener(this);
                }

                if (mbtnStart != null)
                {
                        mbtnStart.setOnClickListener(this);
                        mbtnStart.setEnabled(false);
                }

                if (btnSetting != null) {
                        btnSetting.setOnClickListener(this);
                }

                if (mbtnProfile != null)
                {
                        mbtnProfile.setOnClickListener(this);
                        mbtnProfile.setEnabled(false);
                }
        }

        private void initDialog()
        {
                mScanBleDialog = new Dialog(this);

                Window window = mScanBleDialog.getWindow();
                // Copies the activity window's width attribute onto the dialog's window.
                window.getAttributes().width = getWindow().getAttributes().width;
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // requestWindowFeature must come before setContentView, or Android throws an
                // exception.
                mScanBleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mScanBleDialog.setContentView(R.layout.layout_scan_ble);

                // Each show starts a clean scan: old results are cleared, the progress indicator
                // and searching title are shown, scanning starts and the 3 s timeout is posted.
                mScanBleDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                                log("MainActivity mScanBleDialog　onShow");
                                mGlobal.mService.stopLeScan();
                                mBLEDeviceList.clear();
                                mListAdapter.notifyDataSetChanged();

                                mScanBleDialog.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                                ((TextView)mScanBleDialog.findViewById(R.id.progress_title)).setText(R.string.ble_searching);

                                mGlobal.mService.startLeScan();

                                mHandler.postDelayed(mDeviceNotFoundRunnable, 3 * 1000);
                                // The poll is stopped while the picker is open, so its stop-scan
                                // calls cannot cut the user's scan short.
                                mHandler.removeCallbacks(mConnectRunnableV2);
                        }
                });

                // Closing the picker in either way cancels the timeout and the scan, and resumes
                // the auto-connect poll after 5 s. Cancel and dismiss both carry this code so that
                // both paths behave the same; a cancel is followed by a dismiss, which replaces the
                // tick the cancel posted, so only one poll runs.
                mScanBleDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                                log("MainActivity mScanBleDialog　onDismiss");
                                mHandler.removeCallbacks(mDeviceNotFoundRunnable);
                                mGlobal.mService.stopLeScan();

                                mHandler.removeCallbacks(mConnectRunnableV2);
                                mHandler.postDelayed(mConnectRunnableV2, 5 * 1000);
                        }
                });

                mScanBleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                                log("onCancel");
                                log("MainActivity mScanBleDialog　onCancel");
                                mHandler.removeCallbacks(mDeviceNotFoundRunnable);
                                mGlobal.mService.stopLeScan();

                                mHandler.postDelayed(mConnectRunnableV2, 5 * 1000);
                        }
                });

                ListView list = (ListView)mScanBleDialog.findViewById(R.id.ble_device_listview);
                list.setAdapter(mListAdapter);
                // Tapping a result tears down any current link and connects to that device 500 ms
                // later; mDevice is read when the delayed runnable runs, not when it is posted.
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                                if (mScanBleDialog != null && mScanBleDialog.isShowing())
                                {
                                        log("MainActivity list　onItemClick if (mScanBleDialog != null && mScanBleDialog.isShowing())");

                                        mDevice = mBLEDeviceList.get(position).mBlueToothDevice;

                                        mGlobal.mService.stopLeScan();
                                        // Disconnect and closeGatt run before the delayed connect,
                                        // so the new attempt starts without an open GATT session.
                                        mGlobal.mService.disconnect();
                                        mGlobal.mService.closeGatt();

                                        mbtnStart.setEnabled(false);
                                        mbtnProfile.setEnabled(false);
                                        mbtnLink.setImageResource(R.drawable.bt_link_disconnected);

                                        mHandler.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                        mGlobal.mService.setGattListener(MainActivity.this);
                                                        mGlobal.mService.connect(mDevice.getAddress());
                                                }
                                        }, 500);

                                        // Dismissing fires onDismiss, which restarts the poll in 5
                                        // s; its first tick therefore comes 4.5 s after the
                                        // connect call posted above.
                                        mScanBleDialog.dismiss();
                                }
                        }
                });
        }

        /**
         * Binding delivers the service later through mServiceConnection. startService also makes
         * it a started service, so unbinding in onDestroy does not stop it by itself.
         */
        private void initService()
        {
                mIsInitService = true;

                final Intent bindIntent = new Intent(this, BLEService.class);
                bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
                startService(bindIntent);
        }

        /**
         * Types the given bytes on the device as keyboard input. Each byte becomes a three-byte
         * report holding the two bytes from convertAsciiToHidCode and a zero, followed by an
         * all-zero report, and both are appended to Global.mKeyboardList. A string of n bytes
         * therefore queues 2n + 2 reports in all.
         */
        private void sendDownQADoc(byte[] data) {
                for(int i=0;i<data.length;i++){
                        byte source = data[i];
                        byte[] keyCode = CommonUtility.convertAsciiToHidCode(source);

                        byte[] keyboardPress = new byte[3];
                        keyboardPress[0] = keyCode[0];
                        keyboardPress[1] = keyCode[1];
                        keyboardPress[2] = 0x00;

                        // A new array for every report, because the list keeps the references it
                        // is given instead of copies.
                        byte[] keyboardReset = new byte[3];
                        keyboardReset[0] = 0x00;
                        keyboardReset[1] = 0x00;
                        keyboardReset[2] = 0x00;

                        Global.mKeyboardList.add(keyboardPress);
                        Global.mKeyboardList.add(keyboardReset);
                }

                // The sequence always ends with one more press/release pair, for Enter.
                byte[] keyCode = CommonUtility.convertAsciiToHidCode(Define.Keyboard.ENTER);

                byte[] keyboardPress = new byte[3];
                keyboardPress[0] = keyCode[0];
                keyboardPress[1] = keyCode[1];
                keyboardPress[2] = 0x00;

                byte[] keyboardReset = new byte[3];
                keyboardReset[0] = 0x00;
                keyboardReset[1] = 0x00;
                keyboardReset[2] = 0x00;

                Global.mKeyboardList.add(keyboardPress);
                Global.mKeyboardList.add(keyboardReset);
        }

        private void sendTest() {

                byte[] diagnosisPkt = PacketManager.createDiagnosisPacket(true);
                byte[] appInfoPkt = PacketManager.createAppInfoPacket();
                byte[] deviceInfoPkt = PacketManager.createDeviceInfoPacket();

                // Holding the lock across all three addAll calls keeps the three packets' pieces
                // together and in order with respect to other code that also locks mCCList.
                synchronized (Global.mCCList) {
                        Global.mCCList.addAll(CommonUtility.splitData(diagnosisPkt, Define.BLE.BLE_BUFFER_SIZE));
                        Global.mCCList.addAll(CommonUtility.splitData(appInfoPkt, Define.BLE.BLE_BUFFER_SIZE));
                        Global.mCCList.addAll(CommonUtility.splitData(deviceInfoPkt, Define.BLE.BLE_BUFFER_SIZE));
                }
        }

        /**
         * Sends the link left by the upload dialog, tagged with the drive type of the current
         * provider; a provider outside the three cases goes out as DriveType.None. Without a
         * successful link the user only sees cloud_upload_fail.
         */
        private void sendShareLink() {
                if (CreatePDFAndUploadDlg.success && (CreatePDFAndUploadDlg.ShareLink != null)) {

                        int serviceProvider = CloudStorageManager.getServiceProvider();
                        byte driveType = Define.Protocol.DriveType.None;

                        switch (serviceProvider) {
                                case ServiceProvider.DROPBOX:
                                        driveType = Define.Protocol.DriveType.Dropbox;
                                        break;
                                case ServiceProvider.GOOGLE_DRIVE:
                                        driveType = Define.Protocol.DriveType.GoogleDrive;
                                        break;
                                case ServiceProvider.WEIBO_VDISK:
                                        driveType = Define.Protocol.DriveType.VDisk;
                                        break;
                        }

                        byte[] sharedLink = PacketManager.createSharedLinPacket(CreatePDFAndUploadDlg.ShareLink, driveType);
                        ArrayList<byte[]> bytesList = CommonUtility.splitData(sharedLink, Define.BLE.BLE_BUFFER_SIZE);

                        // Appended under the queue's lock, as sendTest does, so the link's pieces
                        // stay contiguous.
                        synchronized (Global.mCCList) {
                                Global.mCCList.addAll(bytesList);
                        }
                } else {
                        toast(getString(R.string.cloud_upload_fail));
                }
        }

        private void log(String content)
        {
                Log.d(TAG, content);
        }

        /**
         * Custom toast that replaces the default view with a plain TextView in green text on
         * toast_bg.
         */
        private void toast(String content)
        {
                Toast t = new Toast(this);
                t.setDuration(Toast.LENGTH_SHORT);
                TextView tv = new TextView(this);
                tv.setText(content);
                tv.setTextColor(0xff228b22);
                tv.setBackgroundResource(R.drawable.toast_bg);
                t.setView(tv);
                t.show();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                super.onActivityResult(requestCode, resultCode, data);

                switch (requestCode)
                {
                        // camera activity
                        case Define.CameraCode:
                                // The camera's resultCode is not checked: goSignature(false) acts
                                // only when the upload dialog left a successful share link, and
                                // otherwise does nothing.
                                goSignature(false);
                                break;

                        // bluetooth enable request
                        case Define.BTRequest:
                                // Clearing the flag lets onResume ask again; declining the request
                                // finishes this activity.
                                isShowEnableBTIntent = false;

                                if (resultCode == RESULT_CANCELED)
                                {
                                        finish();
                                }

                                break;

                        // settings activity
                        case Define.SettingCode:
                                // Coming back from settings shows the tip pages once if the tip
                                // guide has not been shown yet, marking it as shown first.
                                if(!mPreferenceInfoManager.getHasTipGuide()){

                                        mPreferenceInfoManager.setHasTipGuide(true);
                                        initTips();
                                }
                                break;
                }
        }

        /**
         * Both branches reset the upload dialog's static result before opening SignatureActivity.
         * true is used right after a share link was sent and always goes on; false goes on only
         * after a successful upload and also drops the pending PDF path.
         */
        private void goSignature(boolean isUsingShareLink)
        {
                if (isUsingShareLink) {

                        CreatePDFAndUploadDlg.ShareLink = null;
                        CreatePDFAndUploadDlg.success = false;
                        Intent iSign = new Intent(this, SignatureActivity.class);
                        startActivity(iSign);
                } else {

                        if (CreatePDFAndUploadDlg.success && (CreatePDFAndUploadDlg.ShareLink != null)) {
                                PreferenceInfoManager preferenceInfoManager = PreferenceInfoManager.getInstance(this);
                                if ((preferenceInfoManager != null) && (preferenceInfoManager.getPDFPath().length() > 0))
                                {
                                        delPDF();
                                }

                                CreatePDFAndUploadDlg.ShareLink = null;
                                CreatePDFAndUploadDlg.success = false;
                                Intent iSign = new Intent(this, SignatureActivity.class);
                                startActivity(iSign);
                        }
                }
        }

        /**
         * pdfPath is the stored pending path, which storeShareLink fills with the share link
         * string, so the link itself is what gets packed here. The drive type comes from the
         * stored cloud name, and an unmatched name sends DriveType.None.
         */
        private void sendShareLink(String pdfPath)
        {
                byte driveType = Define.Protocol.DriveType.None;
                // A switch on a String throws NullPointerException if the stored cloud type is
                // null.
                String cloudType = mPreferenceInfoManager.getPrevCloudType();

                // Set the service provider type.
                switch (cloudType)
                {
                        case Define.CloudName.Dropbox:
                                driveType = Define.Protocol.DriveType.Dropbox;
                                break;
                        case Define.CloudName.Google:
                                driveType = Define.Protocol.DriveType.GoogleDrive;
                                break;
                        case Define.CloudName.VDisk:
                                driveType = Define.Protocol.DriveType.VDisk;
                                break;
                }

                // Both preferences are cleared before queuing, so the document stops being pending
                // even though delivery happens later through Global.mCCList.
                mPreferenceInfoManager.setPrevCloudType("");
                mPreferenceInfoManager.setPDFPath("");

                byte[] sharedLink = PacketManager.createSharedLinPacket(pdfPath, driveType);
                ArrayList<byte[]> bytesList = CommonUtility.splitData(sharedLink, Define.BLE.BLE_BUFFER_SIZE);

                synchronized (Global.mCCList)
                {
                        Global.mCCList.addAll(bytesList);
                }

                goSignature(true);
        }

        /**
         * Turns a successful upload into the pending state that goCamera recognises: the
         * provider's cloud name goes into the previous cloud type and the share link into the PDF
         * path preference. The dialog's static result is reset so the same link is not stored
         * twice.
         */
        private void storeShareLink()
        {
                // Get the share link.
                String shareLinkPath = CreatePDFAndUploadDlg.ShareLink;

                if (CreatePDFAndUploadDlg.success && (shareLinkPath != null))
                {
                        // Check the service provider type.
                        int serviceProvider = CloudStorageManager.getServiceProvider();

                        // Set the service provider.
                        switch (serviceProvider)
                        {
                                // An unknown provider leaves the previous cloud type as it was,
                                // while the link is still stored below.
                                case ServiceProvider.DROPBOX:
                                        mPreferenceInfoManager.setPrevCloudType(Define.CloudName.Dropbox);
                                        break;
                                case ServiceProvider.GOOGLE_DRIVE:
                                        mPreferenceInfoManager.setPrevCloudType(Define.CloudName.Google);
                                        break;
                                case ServiceProvider.WEIBO_VDISK:
                                        mPreferenceInfoManager.setPrevCloudType(Define.CloudName.VDisk);
                                        break;
                        }

                        CreatePDFAndUploadDlg.success = false;
                        CreatePDFAndUploadDlg.ShareLink = null;
                        mPreferenceInfoManager.setPDFPath(shareLinkPath);
                } else {
                        toast(getString(R.string.cloud_upload_fail));
                }
        }
}
