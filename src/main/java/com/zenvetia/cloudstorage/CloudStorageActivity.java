/*
 * Hosts provider login screens for CloudStorageManager.login. The manager stores the auth context,
 * id and listener on the service instance and starts this activity with ACTION_LOGIN. onCreate
 * then calls the service's login with this activity as the UI context; the Dropbox result is
 * picked up in a later onResume and the Google Drive account choice in onActivityResult. Each
 * outcome is recorded by finishAndReturn, which finishes the activity, and onDestroy hands the
 * recorded values to the stored listener.
 */
package com.zenvetia.cloudstorage;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.client2.android.AndroidAuthSession;
import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;

/**
 * CloudStorageActivity <br>
 * Just a internal utility for allowing the system auto-starts authentication
 * activities</br>
 */
public class CloudStorageActivity extends Activity {

	private static void log(String message) {
		Log.d(CloudStorageActivity.class.getName(), "" + message);
	}

	/**
	 * Written by finishAndReturn and read only in onDestroy, carrying the outcome across the gap
	 * between finish() and destruction.
	 */
	private int mAction;
	private int mId;
	private int mReturnCode;
	private String mMessage;
	private Object mObject;

	/**
	 * The first onResume follows onCreate directly, before the user has seen any Dropbox screen.
	 * This flag makes that resume skip the authentication check, which then runs on the next
	 * resume, when the user comes back.
	 */
	private boolean mIsAfterOnCreate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log("onCreate()");

		super.onCreate(savedInstanceState);

		// With no extra the action is ACTION_NONE, and none of the callbacks here do anything.
		mAction = getIntent().getIntExtra(CloudStorageManager.INTENT_ACTION,
				CloudStorageManager.ACTION_NONE);

		switch (mAction) {
		case CloudStorageManager.ACTION_NONE:
			break;
		case CloudStorageManager.ACTION_LOGIN:
			CloudStorageManager.getInstance().getServiceInstance().login(this,
					CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin, 
					CloudStorageManager.getInstance().getServiceInstance().mIdForLogin,
					CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin);
			break;
		}

		mIsAfterOnCreate = true;
	}

	@Override
	protected void onResume() {
		log("onResume()");

		super.onResume();

		switch (mAction) {
		case CloudStorageManager.ACTION_NONE:
			break;
		case CloudStorageManager.ACTION_LOGIN:
			// The provider is read from the static field at each callback, not saved at onCreate.
			switch (CloudStorageManager.mServiceProvider) {
			case ServiceProvider.NONE:
				break;
			case ServiceProvider.DROPBOX:
				if (!mIsAfterOnCreate) {
					AndroidAuthSession session = Dropbox
							.getInstance().getApi(this).getSession();
					if (session.authenticationSuccessful()) {
						// MANDATORY call to complete auth.
						// Sets the access token on the session
						try {
							session.finishAuthentication();
							// Runs only after finishAuthentication returned; an
							// IllegalStateException from either call skips to the EXCEPTION branch
							// with its message.
							Dropbox.getInstance().storeAuth(session, this);
							finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, CloudReturnCode.SUCCESS, "", null);
						} catch (IllegalStateException e) {
							String s = "Couldn't authenticate with Dropbox: "
									+ e.getLocalizedMessage();
							log(s);
							finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, CloudReturnCode.EXCEPTION, s, null);
						}
					} else {
						// When authenticationSuccessful is false, such as when the user leaves the
						// Dropbox screen without approving, the result is reported as CANCEL.
						finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, CloudReturnCode.CANCEL, "", null);
					}
				}
				mIsAfterOnCreate = false;
				break;
			case ServiceProvider.GOOGLE_DRIVE:
				break;
			case ServiceProvider.BAIDU_CLOUD:
				break;
			case ServiceProvider.HUAWEI_DBANK:
				break;
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult()");

		super.onActivityResult(requestCode, resultCode, data);

		switch (mAction) {
		case CloudStorageManager.ACTION_NONE:
			break;
		case CloudStorageManager.ACTION_LOGIN:
			switch (CloudStorageManager.mServiceProvider) {
			case ServiceProvider.NONE:
				break;
			case ServiceProvider.DROPBOX:
				break;
			case ServiceProvider.GOOGLE_DRIVE:
				// request code of the account picker
				if (requestCode == GoogleDrive.REQUEST_ACCOUNT_PICKER) {
					// A RESULT_OK without extras fails this test and, not being RESULT_CANCELED,
					// ends in the final EXCEPTION branch.
					if (resultCode == Activity.RESULT_OK && data != null
							&& data.getExtras() != null) {
						String accountName = data
								.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						log("accountName = " + accountName);
						if (GoogleDrive.storeName(this, accountName)) {
							// This path does not call finishAndReturn; the task receives this
							// activity, the stored auth context and the id, and runs on the shared
							// thread pool.
							new GoogleDrive.LoginTask(this, CloudStorageManager.getInstance().getServiceInstance().mContextForAuthForLogin,
									CloudStorageManager.getInstance().getServiceInstance().mIdForLogin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, CloudReturnCode.EXCEPTION, "", null);
						}
					} else if (resultCode == Activity.RESULT_CANCELED) {
						finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, CloudReturnCode.CANCEL, "", null);
					} else {
						finishAndReturn(CloudStorageManager.getInstance().getServiceInstance().mIdForLogin, CloudReturnCode.EXCEPTION, "", null);
					}
				}
				break;
			case ServiceProvider.BAIDU_CLOUD:
				break;
			case ServiceProvider.HUAWEI_DBANK:
				break;
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		log("onDestroy()");
		// The listener is notified here rather than in finishAndReturn, so it runs on every
		// destroy that ends the activity, whatever mAction was; a destroy for a rotation, which
		// recreates the activity, reports nothing. It is the listener from the most recent login call.
		if (isFinishing()) {
			CloudStorageManager.getInstance().getServiceInstance().mCloudListenerForLogin.onReturn(mId, mReturnCode, mMessage, mObject);
		}
		super.onDestroy();
	}

	/**
	 * A second call before onDestroy overwrites the fields, so the last values are the ones
	 * reported.
	 */
	protected void finishAndReturn(int id, int returnCode, String message,
			Object object) {
		mId = id;
		mReturnCode = returnCode;
		mMessage = message;
		mObject = object;
		finish();
	}

}
