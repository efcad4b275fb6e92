/*
 * Builds the settings screen: a "forget device" row showing the tail of the last stored device
 * address, a list of help and info actions, and a cloud row that toggles between login and logout.
 * The static fields are shared with the static handler mBleConnected, which other code can signal
 * to refresh the forget-device row. These fields are filled in init and reset in onDestroy. Cloud
 * login runs as a chain: a CloudDialog handler picks the provider and calls login, then the
 * listener fetches drive info, stores the display name and calls setLoggedIn(true). At startup the
 * stored cloud type restores the provider before setLoggedIn shows the current state.
 */
package com.zenvetia.signking.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;
import com.zenvetia.promotionad.PromotionAdActivity;
import com.zenvetia.signking.R;
import com.zenvetia.signking.adapter.SettingAdapter;
import com.zenvetia.signking.fragment.CloudDialog;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.util.CommonUtility;

import java.util.ArrayList;

public class SettingActivity extends FragmentActivity 
{	
	/**
	 * Static so mBleConnected can reach them without an activity instance; onDestroy resets them
	 * so the handler's null checks stop it from touching a destroyed screen.
	 */
	private static PreferenceInfoManager mPreferenceInfoManager = null;
	private static String mForgetDeviceStr = "";	
	public static boolean isInSettingActivity = false;
	private static TextView mtv_forget_device = null;  
	private static RelativeLayout mrl_forget_device = null;
	private static ColorStateList mForgetDeviceColors = null;
	
	/**
	 * Only acts while the row shows the bare label, meaning no address is appended yet. This
	 * equality check keeps the suffix from being appended twice. It then appends the shortened
	 * address, restores the colours captured in init and re-enables the row.
	 */
	public static Handler mBleConnected = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            if(null != mPreferenceInfoManager && null != mtv_forget_device && null != mForgetDeviceStr 
            		&& mtv_forget_device.getText().equals(mForgetDeviceStr)) 
            {            	
            	String forgetDeviceText = mForgetDeviceStr;
        		String deviceAddress = mPreferenceInfoManager.getLastDevice();
        		if(null != deviceAddress) 
        		{
        			String addressShort = deviceAddress.replace(":", "");
        			// Keeps at most the last 8 characters once colons are removed. A 12-character
        			// result starts at index 12-8=4, and anything of 8 characters or fewer is kept
        			// whole.
        			addressShort = addressShort.substring(addressShort.length() <= 8 ? 0 : addressShort.length()-8, addressShort.length());
        			forgetDeviceText = forgetDeviceText + "(" + addressShort + ")";
        			mtv_forget_device.setText(forgetDeviceText);
        			mtv_forget_device.setTextColor(mForgetDeviceColors);
        			mrl_forget_device.setEnabled(true);
                }
            }
        }
    };
    
	/**
	 * mCloudName is the display name used in setLoggedIn's label, and mCloudType is the key
	 * persisted through PreferenceInfoManager.
	 */
	private Global mGlobal = null;
	private CloudListener mCloudListener = null;
	private ProgressDialog mLoadingDialog;
	private TextView mtv_LoginState = null;
	private TextView mtv_CloudInfo = null;
	private TextView mtv_cloud_not_login = null;
	private TextView	mtv_cloud_login = null;
	private String   	mCloudName;
	private String   	mCloudType;
	private Handler		mHandler = new Handler();
	
	ScrollView scrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		init();
	}
	
	private void init() 
	{
		mForgetDeviceStr = getString(R.string.setting_forget_device);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Created once and made non-cancelable, so it stays up during cloud calls until the
		// listener or onDestroy dismisses it.
		if (mLoadingDialog == null) {
			mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
		}
		mLoadingDialog.setCancelable(false);
		mtv_LoginState = (TextView) findViewById(R.id.tv_cloud);
		mtv_CloudInfo = (TextView) findViewById(R.id.tv_cloud_info);
		mtv_cloud_not_login = (TextView) findViewById(R.id.tv_cloud_not_login);
		// Same view id as mtv_LoginState, so both fields refer to one TextView.
		mtv_cloud_login = (TextView) findViewById(R.id.tv_cloud);
		mGlobal = (Global) getApplicationContext();
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		
		ArrayList<String> otherList = new ArrayList<String>();
		
		// The suffix is added only for a non-empty address. A null or empty address leaves just
		// the label.
		String forgetDeviceText = mForgetDeviceStr;
		String deviceAddress = mPreferenceInfoManager.getLastDevice();
		if(null != deviceAddress && deviceAddress.length() > 0) 
		{
			String addressShort = deviceAddress.replace(":", "");
			addressShort = addressShort.substring(addressShort.length() <= 8 ? 0 : addressShort.length()-8, addressShort.length());
			forgetDeviceText = forgetDeviceText + "(" + addressShort + ")";
		}
		
		mtv_forget_device = (TextView)findViewById(R.id.tv_forget_device);
		if(null != mtv_forget_device) 
		{
			// Colours are captured before any greying so mBleConnected can later restore the
			// original state.
			mForgetDeviceColors = mtv_forget_device.getTextColors();
			// Greying and disabling depend only on a null address; an empty stored string still
			// gets the default colour and an enabled row.
			if(null == deviceAddress)
				mtv_forget_device.setTextColor(0xFF7F7F7F);
			mtv_forget_device.setText(forgetDeviceText);
		}
		
		
		mrl_forget_device = (RelativeLayout) findViewById(R.id.rl_forget_device);
		if(null != mrl_forget_device) 
		{
			if(null == deviceAddress)
				mrl_forget_device.setEnabled(false);
			
			mrl_forget_device.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{	
					// Resets the row to the bare grey label, which is the state mBleConnected
					// checks for. It then clears the stored device and asks Global to disconnect.
					mtv_forget_device.setTextColor(0xFF7F7F7F);
					mtv_forget_device.setText(mForgetDeviceStr);					
					mrl_forget_device.setEnabled(false);
					mPreferenceInfoManager.setLastDevice(null);
					mGlobal.runDisconnected();
				}
			});
		}
		
		otherList.add(getString(R.string.setting_help));
		otherList.add(getString(R.string.setting_tip));
		otherList.add(getString(R.string.setting_more_app));
		otherList.add(getString(R.string.setting_about));
		otherList.add(getString(R.string.setting_report));

		ListView lv_other = (ListView) findViewById(R.id.lv_setting);
		SettingAdapter settingAdapter = new SettingAdapter(this, otherList);
		lv_other.setAdapter(settingAdapter);
		// Positions follow the order in which otherList was filled above: help, tip, more apps,
		// about, report.
		lv_other.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				switch (position) {
				case 0:					
					CommonUtility.goWebView(SettingActivity.this, getString(R.string.setting_help_http));
					break;
				case 1:
					// Resets the tip-guide flag, then closes settings.
					mPreferenceInfoManager.setHasTipGuide(false);					
					finish();
					break;
				case 2:
					int REQ_CODE_PROMOTION_AD = 200;
					intent = new Intent(SettingActivity.this, PromotionAdActivity.class);
					intent.putExtra("package_name_key", getPackageName());
					intent.putExtra("app_name_key", getString(R.string.app_name));
					intent.putExtra("app_version_key", Global.VersionString);
					intent.putExtra("activation_mode_key", false);
					intent.putExtra("isShowButton", false);
					startActivityForResult(intent, REQ_CODE_PROMOTION_AD);
					break;
				case 3:
					intent = new Intent();
					intent.setClass(SettingActivity.this, AboutActivity.class);
					startActivity(intent);
					break;
				case 4:
					CommonUtility.sendAppInfo(SettingActivity.this, getContentResolver(), true);
					break;
				}
			}
		});

		initSpinner();

		// Login success leads to getDriveInfo, and getDriveInfo success updates the UI and
		// preferences. The loading dialog is dismissed on any login failure and after any
		// getDriveInfo result. Progress is ignored, and other ids, including logout, fall through
		// with no action.
		mCloudListener = new CloudListener() {
			@Override
			public void onProgress(int id, long numerator, long denominator) {
			}

			@Override
			public void onReturn(int id, int returnCode, String message, Object object) {
				switch (id) {
				case Define.CloudFunction.login:
					// The code treats a return code of 0 as success.
					if (returnCode == 0) {
						mGlobal.mCloudManager.getDriveInfo(SettingActivity.this, Define.CloudFunction.getDriveInfo, mCloudListener);
					} else {
						if (mLoadingDialog.isShowing()) 
							mLoadingDialog.dismiss();
					}
					break;
				case Define.CloudFunction.getDriveInfo: // user name
					switch (returnCode) {
					case 0:
						// The result is used only if the payload is a CloudInfo; otherwise the UI
						// is left unchanged and the dialog is still dismissed below.
						if (object instanceof CloudInfo) {
							CloudInfo cloudInfo = (CloudInfo) object;
							mtv_CloudInfo.setText(cloudInfo.mDisplayName);
							mtv_cloud_not_login.setVisibility(View.GONE);
							mtv_cloud_login.setVisibility(View.VISIBLE);
							mPreferenceInfoManager.setCloudUser(cloudInfo.mDisplayName);
							setLoggedIn(true);
						}
						break;
					default:
						break;
					}
					if (mLoadingDialog.isShowing()) 
						mLoadingDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};

		LinearLayout ll_cloud = (LinearLayout) findViewById(R.id.ll_cloud);
		if (ll_cloud != null) {
			ll_cloud.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// The row toggles on the manager's current login state.
					if (mGlobal.mCloudManager.isLoggedIn(SettingActivity.this)) 
					{
						mGlobal.mCloudManager.logout(
			                    SettingActivity.this,
			                    Define.CloudFunction.logout,
			                    mCloudListener);
						// The UI is reset right after requesting logout, without waiting for a
						// callback.
						setLoggedIn(false);
					} 
					else 
					{
						CloudDialog.newInstance(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);

								// msg.obj must hold an Integer; any other object makes this cast
								// throw ClassCastException.
								int iServiceProvider = (int) msg.obj;

								CloudStorageManager.setServiceProvider(iServiceProvider);
								// An unlisted provider value leaves mCloudName and mCloudType as
								// they were, and that earlier type is what gets persisted next.
								switch (iServiceProvider) 
								{									
									case ServiceProvider.GOOGLE_DRIVE:
										mCloudName = getString(R.string.setting_cloud_google);
										mCloudType = Define.CloudName.Google;
										break;
									case ServiceProvider.DROPBOX:
										mCloudName = getString(R.string.setting_cloud_drobox);
										mCloudType = Define.CloudName.Dropbox;
										break;
									case ServiceProvider.WEIBO_VDISK:
										mCloudName = getString(R.string.setting_cloud_vdisk);
										mCloudType = Define.CloudName.VDisk;
										break;
								}
								
								mPreferenceInfoManager.setCloudType(mCloudType);

								if (mGlobal.mCloudManager.login(
					                    SettingActivity.this,
					                    SettingActivity.this,
					                    Define.CloudFunction.login,
					                    mCloudListener)) 
								{									
									// The spinner is skipped for VDisk logins, so no dialog is
									// left waiting on that provider's flow.
									if (!mLoadingDialog.isShowing()) {
										if (CloudStorageManager.getServiceProvider() != ServiceProvider.WEIBO_VDISK)
											mLoadingDialog.show();
									}
								}
							}
						}).show(getSupportFragmentManager(), "CloudDialog");
					}
				}
			});
		}

		// Maps the persisted type string to the provider. An empty or unrecognised type leaves
		// nIndex at -1, so no provider, name or type is set here.
		if (mPreferenceInfoManager != null && mGlobal != null && mGlobal.mCloudManager != null) {
			String cloudType = mPreferenceInfoManager.getCloudType();
			int nIndex = -1;
			switch (cloudType) {
			case Define.CloudName.Google:
				nIndex = 1;
				break;
			case Define.CloudName.Dropbox:
				nIndex = 0;
				break;
			case Define.CloudName.VDisk:
				nIndex = 2;
				break;
			}
			switch (nIndex) {
			case 0:
				mCloudType = Define.CloudName.Dropbox;
				mCloudName = getString(R.string.setting_cloud_drobox);
				mGlobal.mCloudManager.setServiceProvider(ServiceProvider.DROPBOX);
				break;
			case 1:
				mCloudType = Define.CloudName.Google;
				mCloudName = getString(R.string.setting_cloud_google);
				mGlobal.mCloudManager.setServiceProvider(ServiceProvider.GOOGLE_DRIVE);
				break;
			case 2:
				mCloudType = Define.CloudName.VDisk;
				mCloudName = getString(R.string.setting_cloud_vdisk);
				mGlobal.mCloudManager.setServiceProvider(ServiceProvider.WEIBO_VDISK);
				break;
			}
		}
		// Reflects the manager's real state. If it is logged in but no user name is cached,
		// setLoggedIn starts a getDriveInfo fetch.
		setLoggedIn(mGlobal.mCloudManager.isLoggedIn(this));
		
		scrollView = (ScrollView) findViewById(R.id.sv_setting);
		// Forces the scroll position back to the top on every layout change, so content shifts
		// never leave the screen scrolled partway.
		scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				
				if (scrollView != null)
					scrollView.setScrollY(0);
			} 
	 });
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// The dialog is dismissed before the activity goes away. The static references are cleared
		// so mBleConnected's null checks fail and it does nothing.
		SettingActivity.isInSettingActivity = false;
		if (mLoadingDialog.isShowing())
			mLoadingDialog.dismiss();
		mPreferenceInfoManager = null;
		mForgetDeviceStr = "";
		mtv_forget_device = null;
		mrl_forget_device = null;
		mForgetDeviceColors = null;
	}
	
	private void initSpinner() 
	{
	}

	/**
	 * With a cached user name, the logged-in branch fills the UI directly. Otherwise it fetches
	 * the name, and the listener stores it and calls this method again, which then takes the first
	 * branch. The logged-out branch clears the provider and stored user and type, so the next
	 * launch restores no provider.
	 */
	private void setLoggedIn(boolean bLogin) 
	{
		if (bLogin) 
		{
			if (mPreferenceInfoManager.getCloudUser().length() > 0) 
			{
				mtv_LoginState.setText(mCloudName + " " + getString(R.string.setting_cloud_logout));
				mtv_CloudInfo.setText(mPreferenceInfoManager.getCloudUser());
				mtv_CloudInfo.setVisibility(View.VISIBLE);
				mtv_cloud_not_login.setVisibility(View.GONE);
				mtv_cloud_login.setVisibility(View.VISIBLE);
			} 
			else 
			{
				// The same VDisk exception applies here as in the login handler: the spinner is
				// shown for other providers only.
				if (!mLoadingDialog.isShowing()) {
					if (CloudStorageManager.getServiceProvider() != ServiceProvider.WEIBO_VDISK)
						mLoadingDialog.show();
				}
				mGlobal.mCloudManager.getDriveInfo(this, Define.CloudFunction.getDriveInfo, mCloudListener);
			}
		} 
		else 
		{
			// Setting the provider to NONE, together with the empty type string, makes the startup
			// switch leave nIndex at -1 on the next launch.
			mGlobal.mCloudManager.setServiceProvider(ServiceProvider.NONE);
			mPreferenceInfoManager.setCloudUser("");
			mPreferenceInfoManager.setCloudType("");
			mtv_LoginState.setText(getString(R.string.setting_cloud_login));
			mtv_CloudInfo.setVisibility(View.GONE);
			mtv_cloud_not_login.setVisibility(View.VISIBLE);
			mtv_cloud_login.setVisibility(View.GONE);
		}
	}
}
