/*
 * Application object that holds state shared across activities: static byte-chunk queues, stroke
 * and point lists, the BLE service, and the cloud and database managers. It counts activity
 * lifecycle events to detect when the app goes to the background, then schedules BLE teardown on a
 * handler. The teardown is delayed 90 seconds if isLogin was set, otherwise 1 second after a
 * disconnect packet is queued. Returning to the foreground before the delay expires cancels the
 * pending teardown.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signaturesdk.Stroke;
import com.zenvetia.signking.manager.DBManger;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.util.CommonUtility;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class Global extends Application implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "Global";

	public static final String VersionString = "1.1.0";
	public static final String SKSDDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FoneSign";
	public static final String SKSDDirPDFPath = SKSDDirPath + File.separator + "PDF";
	public static final String SKSDDirLogPath = SKSDDirPath + File.separator + "Log";
	public static final String SKSDDirImagePath = SKSDDirPath + File.separator + "Image";

	/**
	 * Static, so every activity shares these queues of packet chunks.
	 */
	public static final ArrayList<byte[]> mKeyboardList = new ArrayList<>();
	public static final ArrayList<byte[]> mCCList = new ArrayList<>();

	public final ArrayList<Stroke> mStrokeList = new ArrayList<>();
	public final ArrayList<Point> mPointList = new ArrayList<>();

	public Stroke mEmptyStroke;
	public BLEService mService;

	//For cloud login
	public CloudStorageManager mCloudManager;

	//For App lifecycle
	private static int mActiveActivityCounter = 0;
	public static boolean isLogin = false;

	/**
	 * Created during Application construction on the main thread, so the teardown runs on the main
	 * looper.
	 */
	private Handler mDisconnectHandler = new Handler();

	private int startActvities = 0;
	private int stopActvities = 0;

	public boolean mIsDelayedMore = true;

	public DBManger mDBManger = null;

	public boolean mAppIsOnPause = false;

	/**
	 * The counter rises on both start and resume and falls on both pause and stop, so each
	 * foreground activity adds 2. It reaches 0 only once every activity has stopped. For example,
	 * one activity gives 2 after resuming, 1 after pausing and 0 after stopping. The method also
	 * returns true before any activity starts.
	 */
	public boolean isGoToBackGround() {
		return mActiveActivityCounter == 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//Initial Crashlytics
		Fabric.with(this, new Crashlytics());

		mEmptyStroke = new Stroke();

		mCloudManager = CloudStorageManager.getInstance();
		//Register lifecycle callback
		registerActivityLifecycleCallbacks(this);
		mDBManger = new DBManger(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		startActvities++;
		mAppIsOnPause = false;
		// Back from the background before the delayed teardown ran: the link and service stay.
		if (mActiveActivityCounter == 0) {
			mDisconnectHandler.removeCallbacks(disconnectBleRunnable);
		}
		mActiveActivityCounter++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mActiveActivityCounter++;
		mAppIsOnPause = false;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		mActiveActivityCounter--;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		mActiveActivityCounter--;
		stopActvities++;
		// postDelayed takes milliseconds, so 90000 is 90 seconds. Removing callbacks first keeps
		// at most one teardown pending. isLogin is cleared so the longer wait applies only once.
		if (mActiveActivityCounter == 0) {
			log("onActivityStopped");
			//go to background
			if (isLogin){
				isLogin = false;
				mDisconnectHandler.removeCallbacks(disconnectBleRunnable);
				mDisconnectHandler.postDelayed(disconnectBleRunnable, 90000);
			} else {
				sendDisconnected();
				mDisconnectHandler.removeCallbacks(disconnectBleRunnable);
				mDisconnectHandler.postDelayed(disconnectBleRunnable, 1000);
			}
			mAppIsOnPause = true;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	private void log(String msg) {
		Log.d(TAG, msg);
	}

	private final Runnable disconnectBleRunnable = new Runnable() {

		@Override
		public void run() {
			disconnectBle();
			mDisconnectHandler.removeCallbacks(disconnectBleRunnable);
		}

	};

	public void runDisconnected() {
		sendDisconnected();
		mDisconnectHandler.removeCallbacks(disconnectBleRunnable);
		// Same as the background path, but with a 500 ms wait.
		mDisconnectHandler.postDelayed(disconnectBleRunnable, 500);
	}

	private void disconnectBle() {
		BLEService.disconnectBle(this);
		BLEService.closeGatt(this);
		Intent stopIntent = new Intent(this, BLEService.class);
		stopService(stopIntent);
	}

	private void sendDisconnected() {
		byte[] data = PacketManager.createDiagnosisPacket(false);
		// Locks on mCCList itself, so it excludes only code that also synchronizes on that list.
		synchronized (Global.mCCList) {
			Global.mCCList.addAll(CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE));
		}
	}
}
