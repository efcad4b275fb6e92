/*
 * Shows a promotion screen and, in activation mode, lets the user register a product serial with a
 * license server. onCreate checks the required intent extras and applies a stored remind-me-later
 * counter to decide whether to finish at once. It then shows either six local images, when the
 * time zone maps to region TW, or a web page loaded after InitTask's background check. The remind
 * and skip buttons update the counter in PreferenceUtils and finish with RESULT_CANCELED, but in
 * activation mode with no stored activation data, skip opens CreateRegisterDLG instead. That
 * dialog sends the serial on a worker thread and posts the resulting code to mCheckerHandler,
 * which finishes with RESULT_OK on success or reopens the dialog with a toast.
 */
package com.zenvetia.promotionad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class PromotionAdActivity extends Activity 
{
	/**
	 * Local codes posted to mCheckerHandler in message.what. That field also carries the license
	 * server's return codes, and the server values the handler tests lie between -30 and 3, so
	 * none of these local codes equals one of them.
	 */
	public static final int ACODE_SN_ERROR			= -6000;		//show RegisterDLG, DLG action    
	public static final int ACODE_HWID_ERROR		= -6001;		//show RegisterDLG, DLG action
	public static final int ACODE_EMAIL_ERROR		= -6002;		//show RegisterDLG, DLG action
	
	/**
	 * Starting value of retCode in the registration thread. The handler has no case for it, so if
	 * it arrives the dialog reopens with no toast.
	 */
	public static final int ACODE_DEFAULT_ERROR		= -6004;		//show RegisterDLG, DLG action
	/**
	 * Posted when all four serial fields are empty; ACODE_SN_ERROR is used for fields that are
	 * only partly filled.
	 */
	public static final int ACODE_NO_SN_ERROR		= -6005;		//show RegisterDLG, DLG action
	
    /**
     * Keys of the extras onCreate reads from its launching intent. APP_NAME, APP_VERSION and
     * PACKAGE_NAME must be non-empty. ACTIVATION_MODE defaults to false and SHOW_BUTTON to true
     * when absent.
     */
    public static final class EXTRA_KEY 
    {
        public static final String ACTIVATION_MODE  = "activation_mode_key";
        public static final String APP_NAME         = "app_name_key";
        public static final String APP_VERSION      = "app_version_key";
        public static final String PACKAGE_NAME     = "package_name_key";
        public static final String SHOW_BUTTON 		= "isShowButton";
    }

    /**
     * Key of the Integer extra in the result intent. Every RESULT_CANCELED exit puts one
     * ERROR_CODE value here, while the RESULT_OK exit after activation sends no data.
     */
    public static final class RETURN_KEY 
    {
        public static final String CANCELED_REASON = "canceled_reasion_key";
    }
    
    /**
     * Values for CANCELED_REASON. onCreate checks the three required extras in the order name,
     * version, package name and stops at the first missing one, so a caller missing several sees
     * only the first code. All other cancellations report NO_ERROR.
     */
    public static final class ERROR_CODE 
    {
        public static final Integer NO_ERROR 			= 0;
        public static final Integer APP_NAME_REQUIRED 	= 1;
        public static final Integer APP_VERSION_REQUIRED= 2;
        public static final Integer PACKAGE_NAME_REQUIRED = 3;
    }
	
	/**
	 * Dialog shown while the ad page loads. It is created in InitTask.onPostExecute and dismissed
	 * by whichever of page finish, load error or 100% progress comes first, and again in onDestroy
	 * if still showing.
	 */
	private ProgressDialog mProgressBar 	= null;
	
	private WebView mWebView;
	private LinearLayout mImageLayout;
    private LinearLayout mWebViewLayout;
    private ImageView mInfo1 	= null;
    private ImageView mInfo2 	= null;
    private ImageView mInfo3 	= null;
	private ImageView mInfo4 	= null;
	private ImageView mInfo5 	= null;
	private ImageView mInfo6 	= null;
	/**
	 * Scaled images for the regional layout. They stay null in the web view branch, and onDestroy
	 * recycles them because getScaledBitmap allocates a new bitmap for each image.
	 */
	private Bitmap mBmp1 		= null;
	private Bitmap mBmp2 		= null;
	private Bitmap mBmp3 		= null;
	private Bitmap mBmp4 		= null;
	private Bitmap mBmp5 		= null;
	private Bitmap mBmp6 		= null;
	
	private PopupWindow mPopupWindow;
	
    /**
     * Set from ACTIVATION_MODE. When true, the counter logic and both button handlers also depend
     * on whether account, code and date are all stored non-empty after trimming.
     */
    private boolean mIsActivationMode = false;
	/**
	 * Read with a default of true; it can only hide the button row outside activation mode.
	 */
	private boolean mIsShowButton = false;
    private String mAppName             = null;
    private String mPackageName         = null;
    private String mAppVersion          = null;

    /**
     * Background check that comes before loading the ad page. It is created only outside the TW
     * region, and onDestroy cancels it so onPostExecute does not run on a destroyed activity.
     */
    private InitTask mTask              = null;

    /**
     * Postpones the ad by storing MAX_REMIND_TIMES as the counter. onCreate then decrements it
     * once per launch while it is above NORMAL, finishing each time, and shows the screen again
     * when it reaches NORMAL. In activation mode the counter is left unchanged until activation
     * data is stored, so an unactivated install sees the screen on every launch.
     */
    private android.view.View.OnClickListener remindButton_OnClickHandler = new android.view.View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(!mIsActivationMode)
            {
                PreferenceUtils.setRemindMeLater(Define.MAX_REMIND_TIMES, PromotionAdActivity.this);
            }
            else if(!PreferenceUtils.getActivationAccount(PromotionAdActivity.this).trim().equals("") &&
                    !PreferenceUtils.getActivationCode(PromotionAdActivity.this).trim().equals("")    &&
                    !PreferenceUtils.getActivationDate(PromotionAdActivity.this).trim().equals(""))
            {
                PreferenceUtils.setRemindMeLater(Define.MAX_REMIND_TIMES, PromotionAdActivity.this);
            }

            // Every branch, including the unactivated one that stores nothing, ends the same way:
            // cancel with NO_ERROR.
            Intent iData = new Intent();
            iData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
            setResult(RESULT_CANCELED, iData);

            finish();
        } 
    };

    /**
     * In activation mode with no stored activation data, this button is relabelled as input code
     * (see onCreate) and opens the registration dialog, leaving the activity running. In every
     * other case it stores NEVER_REMIND as the counter and cancels with NO_ERROR.
     */
    private android.view.View.OnClickListener skipButton_OnClickHandler = new android.view.View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(mIsActivationMode)
            {
                if (PreferenceUtils.getActivationAccount(PromotionAdActivity.this).trim().equals("")||
                        PreferenceUtils.getActivationCode(PromotionAdActivity.this).trim().equals("") ||
                        PreferenceUtils.getActivationDate(PromotionAdActivity.this).trim().equals(""))
                {
                    // The dialog's result path through mCheckerHandler finishes the activity, so
                    // no result is set here.
                    CreateRegisterDLG();
                    
                }
                else
                {
                    PreferenceUtils.setRemindMeLater(Define.REMIND_CODE.NEVER_REMIND, PromotionAdActivity.this);
    
                    Intent iData = new Intent();
                    iData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
                    setResult(RESULT_CANCELED, iData);
    
    
                    finish();
                }
                
            }
            else
            {
                PreferenceUtils.setRemindMeLater(Define.REMIND_CODE.NEVER_REMIND, PromotionAdActivity.this);

                Intent iData = new Intent();
                iData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
                setResult(RESULT_CANCELED, iData);

                finish();
            }

        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.advertisement_layout);

        Intent intent = getIntent();
        if (intent != null)
        {
        	// A missing SHOW_BUTTON extra counts as true, so a caller must pass false explicitly
        	// to hide the buttons.
        	mIsActivationMode = intent.getBooleanExtra(EXTRA_KEY.ACTIVATION_MODE, false);
			mIsShowButton = intent.getBooleanExtra(EXTRA_KEY.SHOW_BUTTON, true);
        }
        
        mAppName = intent.getStringExtra(EXTRA_KEY.APP_NAME);
        mAppVersion = intent.getStringExtra(EXTRA_KEY.APP_VERSION);
        mPackageName = intent.getStringExtra(EXTRA_KEY.PACKAGE_NAME);
        
        // Each required extra is checked in turn. The early return stops setup, so no views are
        // touched for an invalid launch.
        if(CommonUtils.isEmpty(mAppName))
        {
            Intent iData = new Intent();
            iData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.APP_NAME_REQUIRED);
            setResult(RESULT_CANCELED, iData);
            finish();
            return;
        }
            
        if(CommonUtils.isEmpty(mAppVersion))
        {
            Intent iData = new Intent();
            iData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.APP_VERSION_REQUIRED);
            setResult(RESULT_CANCELED, iData);
            finish();
            return;
        }
            
        if(CommonUtils.isEmpty(mPackageName))
        {
            Intent iData = new Intent();
            iData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.PACKAGE_NAME_REQUIRED);
            setResult(RESULT_CANCELED, iData);
            finish();
            return;
        }
        
		// This counter drives the early exits below. A value below NORMAL finishes at once; a
		// value above NORMAL is decremented, saved, and then finishes; only exactly NORMAL lets
		// the screen show. For example, with a stored value of NORMAL+2, the next two launches
		// write NORMAL+1 and then NORMAL and finish, and the third launch displays the ad.
		Integer reminderCount = PreferenceUtils.getRemindMeLater(this);

		// Outside activation mode the counter always applies. In activation mode it applies only
		// once account, code and date are all stored, so an unactivated install is shown the
		// screen whatever the counter holds.
		if(!mIsActivationMode)
        {
        	if(reminderCount < Define.REMIND_CODE.NORMAL)
        	{
	            Intent iReturnData = new Intent();
                iReturnData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
                setResult(RESULT_CANCELED, iReturnData);
	            // finish() does not return from onCreate, so the view setup below still runs
	            // before the activity closes.
	            finish();
        	}
        	else if(reminderCount > Define.REMIND_CODE.NORMAL)
        	{
        		reminderCount--;
				
        		PreferenceUtils.setRemindMeLater(reminderCount, this);
				
				Intent iReturnData = new Intent();
                iReturnData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
                setResult(RESULT_CANCELED, iReturnData);
	            finish();
        	}
        }
        else if (!PreferenceUtils.getActivationAccount(this).trim().equals("") &&
                 !PreferenceUtils.getActivationCode(this).trim().equals("")    &&
                 !PreferenceUtils.getActivationDate(this).trim().equals(""))
        {
        	if(reminderCount < Define.REMIND_CODE.NORMAL)
        	{
				Intent iReturnData = new Intent();
                iReturnData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
                setResult(RESULT_CANCELED, iReturnData);
				finish();
        	}
        	else if(reminderCount > Define.REMIND_CODE.NORMAL)
        	{
        		reminderCount--;
				
        		PreferenceUtils.setRemindMeLater(reminderCount, this);
				
				Intent iReturnData = new Intent();
                iReturnData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
                setResult(RESULT_CANCELED, iReturnData);
	            finish();
        	}
        }
        
        Button remindButton = (Button) this.findViewById(R.id.ad_remind_button);
		remindButton.setOnClickListener(remindButton_OnClickHandler);
        
		Button skipButton = (Button) this.findViewById(R.id.ad_skip_button);
		skipButton.setOnClickListener(skipButton_OnClickHandler);
        
        // For an unactivated install, the buttons are relabelled and the skip button opens the
        // registration dialog instead of dismissing.
        if (mIsActivationMode)
        {
            if (PreferenceUtils.getActivationAccount(this).trim().equals("") ||
                PreferenceUtils.getActivationCode(this).trim().equals("")    ||
                PreferenceUtils.getActivationDate(this).trim().equals(""))
            {
				remindButton.setText(R.string.ad_remind_me_later);
				skipButton.setText(R.string.ad_input_code);
            }
        }
		else
        {
        	// The button row can only be hidden outside activation mode, so activation mode always
        	// offers the register path.
        	if(!mIsShowButton)
        	{
        		LinearLayout ll = (LinearLayout) this.findViewById(R.id.ad_button_linerlayout);
        		ll.setVisibility(View.GONE);
        	}
        }

        mWebView = (WebView) findViewById(R.id.ad_webView);
        mImageLayout = (LinearLayout) findViewById(R.id.ad_viatalk_info_layout);
        mWebViewLayout = (LinearLayout) findViewById(R.id.ad_viatalk_webview_layout);
        mInfo1 = (ImageView) findViewById(R.id.ad_viatalk_info_image1);
        mInfo2 = (ImageView) findViewById(R.id.ad_viatalk_info_image2);
        mInfo3 = (ImageView) findViewById(R.id.ad_viatalk_info_image3);
        mInfo4 = (ImageView) findViewById(R.id.ad_viatalk_info_image4);
        mInfo5 = (ImageView) findViewById(R.id.ad_viatalk_info_image5);
        mInfo6 = (ImageView) findViewById(R.id.ad_viatalk_info_image6);

        // The region is decided from the default time zone, not the locale. In TW the web view
        // stays hidden and never loads a page, so the back key in onKeyDown finishes at once.
        if (isTaiwanRegional()) 
        {
            mWebView.setVisibility(View.GONE);
            mImageLayout.setVisibility(View.VISIBLE);
            
            // Each image is decoded and resized to the screen width. A null result leaves that
            // ImageView with whatever its layout defines.
            mBmp1 = getScaledBitmap(R.drawable.viatalk_info_01);
            mBmp2 = getScaledBitmap(R.drawable.viatalk_info_02);
            mBmp3 = getScaledBitmap(R.drawable.viatalk_info_03_top);
            mBmp4 = getScaledBitmap(R.drawable.viatalk_info_03_middle);
            mBmp5 = getScaledBitmap(R.drawable.viatalk_info_03_bottom);
            mBmp6 = getScaledBitmap(R.drawable.viatalk_info_04);

            if (mBmp1 != null)
                mInfo1.setImageBitmap(mBmp1);
            if (mBmp2 != null) 
            	mInfo2.setImageBitmap(mBmp2);
            	
            if (mBmp3 != null)
            	mInfo3.setImageBitmap(mBmp3);
            
            if (mBmp4 != null)
            	mInfo4.setImageBitmap(mBmp4);
            
            if (mBmp5 != null)
            	mInfo5.setImageBitmap(mBmp5);
            
            if (mBmp6 != null)
            	mInfo6.setImageBitmap(mBmp6);

            // Images 2 and 6 open PPMarketActivity. Image 6 repeats the region test, which is
            // already true inside this branch.
            mInfo2.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                	startPPMarket();
                }
            });

            mInfo6.setOnClickListener(new View.OnClickListener()
            {
            	public void onClick(View view)
            	{
            		if(isTaiwanRegional())
            		{
            			startPPMarket();
            		}
            	}
			});
            
	    } 
        else
        {
        	mTask = new InitTask();
    		if (mTask != null) 
    		{
    			mTask.execute();
    		}
        } 

    }
	
	/**
	 * Only a back key-down is handled here. It steps back in the web view's history when possible
	 * and otherwise cancels with NO_ERROR; all other keys and actions get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) 
	{
		boolean result = true;
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) 
		{
			switch (keyCode) 
			{
				case KeyEvent.KEYCODE_BACK:
					if (mWebView.canGoBack()) 
					{
						mWebView.goBack();
						return result;
					} 
					else 
					{
						Intent iData = new Intent();
						iData.putExtra(RETURN_KEY.CANCELED_REASON, ERROR_CODE.NO_ERROR);
						setResult(RESULT_CANCELED, iData);
						finish();
						return true;
					}
			}
		}
		result = super.onKeyDown(keyCode, keyEvent);
		return result;
	}
 
	/**
	 * Releases what onCreate or InitTask may have created. The steps check for null or showing
	 * first, because an early finish or the image branch leaves some of these objects unset.
	 */
	@Override
    public void onDestroy() 
    {
        super.onDestroy();
        if (mTask != null) 
    	{
    		mTask.cancel(true);
    	}
        
        if (mPopupWindow != null && mPopupWindow.isShowing())
		{
        	mPopupWindow.dismiss();
		}

        if (mProgressBar != null && mProgressBar.isShowing())
		{
        	mProgressBar.dismiss();
		}
        
        if (mBmp1 != null)
        {
        	mBmp1.recycle();
        	mBmp1 = null;
        }
        
        if (mBmp2 != null)
        {
        	mBmp2.recycle();
        	mBmp2 = null;
        }
        
        if (mBmp3 != null)
        {
        	mBmp3.recycle();
        	mBmp3 = null;
        }
        
        if (mBmp4 != null)
        {
        	mBmp4.recycle();
        	mBmp4 = null;
        }
        
        if (mBmp5 != null)
        {
        	mBmp5.recycle();
        	mBmp5 = null;
        }
        
        if (mBmp6 != null)
        {
        	mBmp6.recycle();
        	mBmp6 = null;
        }
        
        // The web view is detached from its parent layout before it is cleared and destroyed,
        // since WebView.destroy is meant to run after the view has left the hierarchy.
        if (mWebView != null)
        {
        	SuperStoreUtility.unbindDrawables(mWebView);
        	mWebViewLayout.removeView(mWebView);
        	mWebViewLayout.removeAllViews();
        	mWebView.clearCache(true);
        	mWebView.removeAllViews();
        	mWebView.clearHistory();
        	mWebView.destroy();
        }
    }
	
	
	/**
	 * Runs SuperStoreUtility's check command off the main thread, then configures and loads the ad
	 * web view on the main thread in onPostExecute. The Boolean result is not consulted, so the
	 * page loads whatever the check returns.
	 */
	private class InitTask extends AsyncTask<Void, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			return SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Check, null);
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// Switches from the image layout to the web view before the page starts loading.
			mWebView.setVisibility(View.VISIBLE);
        	mImageLayout.setVisibility(View.GONE);
        	WebSettings websettings = mWebView.getSettings(); 
        	if (websettings != null)
        	{
        		websettings.setLoadWithOverviewMode(true);
        		websettings.setUseWideViewPort(true);
        		websettings.setJavaScriptEnabled(true);
        	}

			// The dialog is cancelable so the user can close it early. For that reason every load
			// callback tests isShowing before dismissing.
			mProgressBar = ProgressDialog.show(PromotionAdActivity.this, mAppName, getResources().getString(R.string.cardholder_search_wcxf_wait));
			mProgressBar.setCancelable(true);

			// One dialog is built up front and reused for every load error, so repeated errors
			// overwrite the same title and message instead of stacking dialogs.
			final AlertDialog getWarnDialog = new AlertDialog.Builder(PromotionAdActivity.this).create();
			mWebView.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mWebView.getSettings().setDisplayZoomControls(true);
			}

			mWebView.setWebViewClient(new WebViewClient()
			{
				// Keeps every link inside this web view. Returning true tells the web view that
				// the app handled the navigation, which the explicit loadUrl does.
				public boolean shouldOverrideUrlLoading(WebView webView, String url) 
				{
					webView.loadUrl(url);
					return true;
				}

				public void onPageFinished(WebView webView, String url) 
				{
					if (mProgressBar.isShowing()) 
					{
						mProgressBar.dismiss();
					}
				}

				// Shows the web view's error description in the shared warning dialog. The OK
				// listener is empty because a button click dismisses an AlertDialog on its own.
				public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) 
				{
					if(mProgressBar.isShowing())
					{
						mProgressBar.dismiss();
					}

					getWarnDialog.setTitle(mAppName);
					getWarnDialog.setMessage(description);
					getWarnDialog.setButton(getResources().getString(R.string.common_ok_label), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{ 
						}
					});

					getWarnDialog.show();
				}
			});

			// Also dismisses the dialog at 100% progress, so whichever of this and onPageFinished
			// fires first closes it.
			mWebView.setWebChromeClient(new WebChromeClient()
			{
				public void onProgressChanged(WebView webView, int progress)
				{
					if (progress == 100)
					{
						if (mProgressBar.isShowing() )
						{
							mProgressBar.dismiss();
						}
					}
				}
			});

			String addressurl = getAdUrl(PromotionAdActivity.this);
			mWebView.loadUrl(addressurl);
		}
	}

    /**
     * True when SuperStoreUtility maps the default time zone ID to the code TW. It decides the
     * layout and also guards the image 6 click.
     */
    private boolean isTaiwanRegional()
	{
        String timeZoneID = TimeZone.getDefault().getID();
        if (SuperStoreUtility.convertIDToCode(timeZoneID).equals("TW"))
        {
            return true;
        }

        return false;
    }

	/**
	 * Decodes a drawable at roughly screen width in three steps. A bounds-only pass reads the
	 * image size, a subsampled decode reduces memory, and createScaledBitmap then stretches the
	 * result to exactly the screen width with the height kept in proportion. Returns null if
	 * decoding fails.
	 */
	private Bitmap getScaledBitmap(int resourceId)
	{
		Bitmap bmp = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds set, this first decode returns no bitmap and only fills outWidth
		// and outHeight.
		opt.inJustDecodeBounds = true;
		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		BitmapFactory.decodeResource(getResources(), resourceId, opt);
		// Get the size of screen
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		// Get the proper scale
		int scale = opt.outWidth / screenWidth;

		// Integer division gives 0 for an image narrower than the screen, which is raised to 1 (no
		// subsampling); otherwise the ratio goes through getMinPow. Example: a 3240-pixel-wide
		// image on a 1080-pixel screen gives 3, getMinPow(3) gives 2, and the decode samples every
		// second pixel, giving 1620 pixels wide.
		if (scale <= 0) {
			scale = 1;
		} else {
			// check bound
			scale = getMinPow(scale);
		}

		opt.inJustDecodeBounds = false;
		// BitmapFactory treats inSampleSize as a power of two and rounds any other value down.
		opt.inSampleSize = scale;

		// load bitmap
		bmp = BitmapFactory.decodeResource(getResources(), resourceId, opt);

		Bitmap scaledBmp = null;

		if (bmp != null) {
			// Calculate the new scale according with the original screen width
			final float aspectRatio = (float) screenWidth / bmp.getWidth();
			final int scaledWidth = screenWidth;
			final int scaledHeight = (int) (bmp.getHeight() * aspectRatio);

			scaledBmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);
			// createScaledBitmap can return the same object when the size already matches, so the
			// source is recycled only when a new bitmap was made.
			if (!bmp.equals(scaledBmp)) {
				bmp.recycle();
			}
		} else {
			// Reached only when decoding returned null, so the result is null.
			if (bmp == null || bmp.isRecycled())
				scaledBmp = null;
			else
				scaledBmp = bmp;
		}
		
		return scaledBmp;
	}

	/**
	 * Returns one more than the largest e with 2^e <= maxValue, which is the number of binary
	 * digits of maxValue: 1 gives 1, 2 and 3 give 2, 4 to 7 give 3. Callers pass at least 1; for 0
	 * or less the loop never runs and the result is -1.
	 */
	private int getMinPow(int maxValue)
	{
		int i = 0;

		int min = (int) Math.pow(2, i);

		while (maxValue >= min) 
		{
			// min is recomputed before i is incremented, so it trails i by one and the loop exits
			// once 2^(i-1) exceeds maxValue.
			min = (int) Math.pow(2, i);
			i++;
		}

		return i - 1;
	}

    
	private void startPPMarket()
	{
		Intent getIntent = new Intent();
		getIntent.setClass(PromotionAdActivity.this, PPMarketActivity.class);
		startActivity(getIntent);
	}
    
    /**
     * Builds the ad page address from a fixed base plus a query string. The query carries the OS
     * name and release, the caller's app version and package name, and under lang-ver the default
     * locale's country code rather than its language. It ends with the region code derived from
     * the time zone.
     */
    private String getAdUrl(Context context) 
    {
        String getHtmlPath = "http://mobile.vendor.example/index.asp?";

        String osType = "Android";
        String osVersion = Build.VERSION.RELEASE;
        String timeZoneID = TimeZone.getDefault().getID();
        String timeZoneCode = SuperStoreUtility.convertIDToCode(timeZoneID);
        String currentLang = Locale.getDefault().getCountry();
        
        String getTmp = getHtmlPath
                + "OSType="
                + osType
                + "&"
                + "OSV="
                + osVersion
                + "&"
                + "SWV="               
                + mAppVersion               
                + "&"
                + "Product=" 
                + mPackageName
                + "&"
                + "lang-ver="
                + currentLang
                + "&"
                + "Regional="
                + timeZoneCode;
        
        return getTmp;
    }
    
    /**
     * Account string sent to the server as the email. It comes from the spinner selection when a
     * Google account exists, or from the email field at send time otherwise. In the Google-account
     * case, uppercased, it also serves as the hardware ID.
     */
    private String mSelectAccount 						= null;
	/**
	 * Cleared and refilled each time the dialog is built, so reopening after an error does not
	 * duplicate entries.
	 */
	private ArrayList<String> mRegAccountNameList = new ArrayList<String>();
	private EditText mEmailAccount 	= null;
	private EditText mProduct_sn1	= null;
	private EditText mProduct_sn2	= null;
	private EditText mProduct_sn3	= null;
	private EditText mProduct_sn4	= null;
	/**
	 * The four 4-character serial parts joined together, so it is 16 characters whenever it is
	 * set.
	 */
	private String mProductSN				= null;
	/**
	 * Activation progress dialog. The handler dismisses it on every message, including validation
	 * errors posted before any such dialog was shown.
	 */
	private ProgressDialog mProgressDialog 			= null;
	
	/**
	 * Builds and shows a new registration dialog each time it is called, and mCheckerHandler calls
	 * it after every failure, so entered text is not kept between attempts. The layout and the
	 * account input depend on whether a Google account exists. The send button validates input on
	 * the main thread and registers on a worker thread; every path except the no-network toast
	 * ends in a message to mCheckerHandler.
	 */
	void CreateRegisterDLG()
	{
		LinearLayout LayoutView = null;
		LayoutInflater inflater = getLayoutInflater();
		if (inflater != null)
		{
			// Without a Google account, the cn_register layout with a free-text email field is
			// used; otherwise the register layout with an account spinner is used.
			if (!CommonUtils.isExistGoogleAccount(this))
			{
				LayoutView = (LinearLayout) inflater.inflate(R.layout.cn_register, null);
			}
			else
			{
				LayoutView = (LinearLayout) inflater.inflate(R.layout.register, null);
			}
				
			if (LayoutView != null)
			{
				TextView getHyperlinkTextView = (TextView) LayoutView.findViewById(R.id.get_activation_code);  
				getHyperlinkTextView.setClickable(true);  
				
				// The link is rendered from HTML for display only; the click listener below opens
				// the same address itself with ACTION_VIEW.
				String getHyperlink = CommonUtils.getAcUrl(this);  
				String getContent = this.getResources().getString(R.string.main_ac_hint);
				String getText = "<a href=\"" + getHyperlink + "\">" + getContent + "</a>";
				getHyperlinkTextView.setText(Html.fromHtml(getText));
				
				getHyperlinkTextView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						String getHyperlink = CommonUtils.getAcUrl(PromotionAdActivity.this);
						Intent getIntent = new Intent(Intent.ACTION_VIEW);  
						getIntent.setData(Uri.parse(getHyperlink));  
						startActivity(getIntent);
					}
				});
				
				if(!CommonUtils.isExistGoogleAccount(this))
				{
					mEmailAccount = (EditText) LayoutView.findViewById(R.id.product_account);
				}
				else
				{
					mRegAccountNameList.clear();
					CommonUtils.getAccountExpandList(this, mRegAccountNameList);
					
					Spinner getAccount = (Spinner) LayoutView.findViewById(R.id.account_spinner);
					if (getAccount != null)
					{
						getAccount.setFocusable(false);
						
						if (getAccount != null && mRegAccountNameList.size() > 0)
						{
							ArrayAdapter<String> adpt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mRegAccountNameList);
							adpt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							getAccount.setAdapter(adpt);
							getAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
							{
								public void onItemSelected(AdapterView adapterView, View view, int position, long id) 
								{
									mSelectAccount = adapterView.getSelectedItem().toString();
								}
	
								public void onNothingSelected(AdapterView adapterView)
								{
	
								}
								
							});
						}
					}
				}
				
				// The four serial fields form a chain: reaching 4 characters moves focus to the
				// next field, and clearing a field moves it back to the previous one. Field 1 only
				// moves forward and field 4 only moves back.
				mProduct_sn1 = (EditText) LayoutView.findViewById(R.id.product_sn1);
				if (mProduct_sn1 != null)
				{
					mProduct_sn1.requestFocus();
					mProduct_sn1.addTextChangedListener(new TextWatcher()
					{
						public void afterTextChanged(Editable s) {}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							if(s.toString().length() == 4)
							{
								mProduct_sn2.requestFocus();
							}
						}
					});
				}

				
				mProduct_sn2 = (EditText) LayoutView.findViewById(R.id.product_sn2);
				if (mProduct_sn2 != null)
				{
					mProduct_sn2.addTextChangedListener(new TextWatcher()
					{
						public void afterTextChanged(Editable s) 
						{
							if (s.toString().length() == 0)
							{
								mProduct_sn1.requestFocus();
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							if (s.toString().length() == 4)
							{
								mProduct_sn3.requestFocus();
							}
						}
					});
				}

				
				mProduct_sn3 = (EditText) LayoutView.findViewById(R.id.product_sn3);
				if (mProduct_sn3 != null)
				{
					mProduct_sn3.addTextChangedListener(new TextWatcher() 
					{
						public void afterTextChanged(Editable s) 
						{
							if (s.toString().length() == 0)
							{
								mProduct_sn2.requestFocus();
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							if (s.toString().length() == 4)
							{
								mProduct_sn4.requestFocus();
							}
						}
					});
				}

				
				mProduct_sn4 = (EditText) LayoutView.findViewById(R.id.product_sn4);
				if (mProduct_sn4 != null)
				{
					mProduct_sn4.addTextChangedListener(new TextWatcher()
					{
						public void afterTextChanged(Editable s) 
						{
							if (s.toString().length() == 0)
							{
								mProduct_sn3.requestFocus();
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

						public void onTextChanged(CharSequence s, int start, int before, int count) {}
					});
				}
			}
		}

		// Both layouts share the title, cancel handling and buttons. If no inflater was available,
		// LayoutView stays null and the dialog has no content view.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(LayoutView);
		builder.setTitle(getResources().getString(R.string.main_no_account_title));

		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface arg0)
			{
				removeDialog(56);
			}
		});

		// The negative slot carries the send label and the positive slot the cancel label, so
		// button placement follows the platform's negative/positive order rather than the labels.
		builder.setNegativeButton(R.string.common_send_label, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				// AlertDialog buttons close the dialog on click, so after this toast the user must
				// press skip again to reopen it.
				if(!CommonUtils.checkInternetConnection(PromotionAdActivity.this))
				{
					Toast.makeText(PromotionAdActivity.this, PromotionAdActivity.this.getResources().getString(R.string.main_ac_network_warning), Toast.LENGTH_LONG).show();
					return;
				}

				// missAccount stays true when an account is available and turns false when the
				// email field is empty, which skips the serial checks below.
				boolean missAccount = true;

				if(!CommonUtils.isExistGoogleAccount(PromotionAdActivity.this))
				{
					if(mEmailAccount != null)
						mSelectAccount = mEmailAccount.getText().toString();

					if(mSelectAccount == null || mSelectAccount.length() == 0)
					{
						Message getMessage = new Message();
						getMessage.what = ACODE_EMAIL_ERROR;
						mCheckerHandler.sendMessage(getMessage);
						missAccount = false;
					}
				}

				// All four parts of length 4 start registration, all four empty posts
				// ACODE_NO_SN_ERROR, and any other mix posts ACODE_SN_ERROR.
				if (missAccount && mProduct_sn1 != null && mProduct_sn2 != null && mProduct_sn3 != null && mProduct_sn4 != null)
				{
					String getProductSN1 = mProduct_sn1.getText().toString();
					String getProductSN2 = mProduct_sn2.getText().toString();
					String getProductSN3 = mProduct_sn3.getText().toString();
					String getProductSN4 = mProduct_sn4.getText().toString();
					
					if (getProductSN1.length() == 4 && getProductSN2.length() == 4 && getProductSN3.length() == 4 && getProductSN4.length() == 4)
					{
						removeDialog(56);
						mProductSN = getProductSN1 + getProductSN2 + getProductSN3 + getProductSN4;
						// Shown before the thread starts; mCheckerHandler dismisses it when the
						// result message arrives.
						mProgressDialog = ProgressDialog.show(PromotionAdActivity.this, null, getString(R.string.main_ac_activating), true);		
						new Thread()
						{
							public void run()
							{
								// The server call runs off the main thread, and its outcome
								// reaches the UI only through mCheckerHandler.
								String getPackagePath = getApplicationInfo().dataDir + "/";
								String getHWID = "";
								
								// The hardware ID is the uppercased Wi-Fi MAC address without a
								// Google account, or the uppercased selected account otherwise. A
								// null MAC leaves it empty, which yields ACODE_HWID_ERROR below.
								if(!CommonUtils.isExistGoogleAccount(PromotionAdActivity.this))
								{
									String getTmp = PPLicenseChecker.getWifiMacAddress(PromotionAdActivity.this);
									if (getTmp != null)
										getHWID = getTmp.toUpperCase();
								}
								else
								{
									getHWID = mSelectAccount.toUpperCase();
								}

								String getEmail = mSelectAccount;
								String getSN = mProductSN;
								
								int getDeviceType 	= 2;
								String getCmdAction = "register";
								int retCode 		= ACODE_DEFAULT_ERROR;

								// The HWID check comes first, so an empty HWID is reported even
								// when the email is also empty. An empty serial alone would leave
								// ACODE_DEFAULT_ERROR.
								if (!(getEmail.length() > 0 && getSN.length() > 0 && getHWID.length() > 0))
								{
									if((getHWID == null || getHWID.length() == 0))
										retCode = ACODE_HWID_ERROR;
									else if(getEmail == null || getEmail.length() == 0)
										retCode = ACODE_EMAIL_ERROR;
								}
								else
								{
									String getUrlData = PPLicenseChecker.getUrlData(getCmdAction, getSN, getHWID, getDeviceType, getEmail);
									PPLicenseChecker mChecker = new PPLicenseChecker();
									retCode = mChecker.doServerChecker("http://sw-license.vendor.example/Register/PPRManage.dll?v=100&dt=YOUR_DT_TOKEN", getUrlData, getHWID, getPackagePath);
									// 1 and 3 are the server's success codes
									if (retCode == 1 || retCode == 3)
									{
										// Storing date, serial and HWID as the activation data
										// makes the activation checks in onCreate and the button
										// handlers pass on later launches.
										String getCurrentDate = DateUtls.getActivationDateInfo();
										PreferenceUtils.setActivationDate(getCurrentDate, PromotionAdActivity.this);
										PreferenceUtils.setActivationCode(getSN, PromotionAdActivity.this);
										PreferenceUtils.setActivationAccount(getHWID, PromotionAdActivity.this);
									}
								}
								
								Message getMessage = new Message();
								getMessage.what = retCode;
								mCheckerHandler.sendMessage(getMessage);
							}	
						}.start();
					}
					else if (getProductSN1.length() == 0 && getProductSN2.length() == 0 && getProductSN3.length() == 0 && getProductSN4.length() == 0)
					{
						Message getMessage = new Message();
						getMessage.what = ACODE_NO_SN_ERROR;
						mCheckerHandler.sendMessage(getMessage);
					}
					else
					{
						Message getMessage = new Message();
						getMessage.what = ACODE_SN_ERROR;
						mCheckerHandler.sendMessage(getMessage);
					}
				}
			}
		});
		builder.setPositiveButton(R.string.common_cancel_label, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface arg0, int arg1)
			{
				removeDialog(56);
			}
		});

		AlertDialog getDialog = builder.create();
		getDialog.setCancelable(false);
		getDialog.show();
	}
	
	/**
	 * Created on the main thread with the activity, so messages posted from the worker thread run
	 * here on the UI thread. Success codes 1 and 3 store NEVER_REMIND, report RESULT_OK and
	 * finish. Every other code reopens a new registration dialog and, where the switch has a case,
	 * shows a matching warning toast.
	 */
	private Handler mCheckerHandler = new Handler()
	{
		public void handleMessage(Message message)
		{
			// Called on every message, since validation errors also arrive here; dismissing a
			// dialog that is already closed has no effect.
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
				
			if(message.what == 1 || message.what == 3)
			{
				Toast.makeText(PromotionAdActivity.this, PromotionAdActivity.this.getResources().getString(R.string.main_ac_successfully_warning), Toast.LENGTH_LONG).show();
				PreferenceUtils.setRemindMeLater(Define.REMIND_CODE.NEVER_REMIND, PromotionAdActivity.this);
				setResult(RESULT_OK);
                finish();
			}
			else
			{
				// The new dialog is built before the toast, so the user re-enters all fields after
				// each error.
				CreateRegisterDLG();
				
				// negative values below -6000 come from the license server
				switch(message.what)
				{
					case ACODE_NO_SN_ERROR:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_edit_label), Toast.LENGTH_LONG).show();
					break;

					case ACODE_EMAIL_ERROR:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_email_warning), Toast.LENGTH_LONG).show();
					break;

					case ACODE_HWID_ERROR:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_reconfirm_code_warning), Toast.LENGTH_LONG).show();
					break;

					case ACODE_SN_ERROR:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_reconfirm_code_warning), Toast.LENGTH_LONG).show();
					break;

					case -30:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_platform_warning), Toast.LENGTH_LONG).show();
					break;

					case -25:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_device_notfount_warning), Toast.LENGTH_LONG).show();
					break;

					case -24:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_server_error_warning), Toast.LENGTH_LONG).show();
					break;

					case -21:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_reconfirm_code_warning), Toast.LENGTH_LONG).show();
					break;

					case -11:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_sn_notfound_warning), Toast.LENGTH_LONG).show();
					break;

					case -4:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_quota_warning), Toast.LENGTH_LONG).show();
					break;

					case -3:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_code_warning), Toast.LENGTH_LONG).show();
					break;

					case -2:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_email_warning), Toast.LENGTH_LONG).show();
					break;

					case -1:
						Toast.makeText(PromotionAdActivity.this, getResources().getString(R.string.main_ac_unknow_warning), Toast.LENGTH_LONG).show();
					break;

					// Codes without a case, including ACODE_DEFAULT_ERROR, reopen the dialog with
					// no toast.
					default:
					break;
				}
			}
		}
	};
}
