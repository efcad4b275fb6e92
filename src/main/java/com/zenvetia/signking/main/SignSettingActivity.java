/*
 * An Android activity for setting how a name and a date label appear with a signature: showing or
 * hiding each one, bold, italic and underline, name-before-date order, and where the label region
 * sits, which is dragged inside a ResizeView. Each toggle writes to PreferenceInfoManager at once
 * and sets mIsModify. init first copies the starting values into the mOld fields, so
 * saveSetting(false) can write them back when the user discards changes. Done stores the region's
 * rectangle. When started with is_from_SA, goSignature returns RESULT_OK with is_modify and
 * CURRENT_TIME; otherwise the activity just finishes. After the first layout, the static DrawPath
 * strokes are drawn behind the label and a one-time tour of six tips can run.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.signking.R;
import com.zenvetia.signking.customview.ResizeView;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;
import com.zenvetia.signking.util.CommonUtility;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;

public class SignSettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so strokes can be placed here before this activity starts. They are read only when
	 * mIsFromSign is true, and onDestroy clears the list and nulls it, so a later launch sees null
	 * unless new strokes are set.
	 */
	public static ArrayList<Path>			DrawPath					= null;

	private ImageView						mbtn_italics				= null;
	private ImageView						mbtn_bold					= null;
	private ImageView						mbtn_underline				= null;
	private ImageView						mbtn_user_name				= null;
	private ImageView						mbtn_data_sort				= null;
	private ImageView						mbtn_drag					= null;

	private ImageView						miv_date_first				= null;
	private ImageView						miv_name_first				= null;

	private ImageView	mbtn_insert_date 								= null;
	private ImageView	mbtn_insert_name 								= null;
	private ImageView	mbtn_font_size 									= null;

	/**
	 * True while the italic, bold and underline buttons are shown in place of the two insert
	 * buttons. Only showFontStyle changes it.
	 */
	private boolean	mIsShowFontSize									= false;
	private PreferenceInfoManager 									mPreferenceInfoManager = null;
	private PopupWindow 									mSetNamePWindow = null;
	/**
	 * The OK listener of the name popup is created once, on the first show. It therefore reads
	 * this field, not a captured parameter, to learn which button opened the popup most recently.
	 */
	private boolean 									mIsNameFromInsert = false;
	private PopupWindow 									mSetDateNameSortPWindow = null;
	/**
	 * Filled from the database in init. Only index 0 is used, and its value is the user name.
	 */
	private ArrayList<ProfileItem> 									mProfileItem = new ArrayList<ProfileItem>();

	private Global														mGlobal = null;
	private EditText 									met_user_name = null;
	private ResizeView													mResizeView = null;

	/**
	 * Set by the ACTION_DOWN hit test and cleared on ACTION_UP. ACTION_MOVE moves or resizes the
	 * region only while it is true.
	 */
	public boolean														mIsCanResizeOrMove = false;
	/**
	 * Set from the is_from_SA extra. It decides whether done, cancel and back return a result
	 * through goSignature and whether the unsaved-changes dialog can appear.
	 */
	public boolean														mIsFromSign = false;
	/**
	 * Set by every edit. It decides whether cancel or back asks before leaving and whether
	 * saveSetting(false) restores anything; only that restore clears it.
	 */
	public boolean														mIsModify = false;

	private String														mUserName = "";
	private String														mCurrentDate = "";
	private String														mOldUserName = "";
	/**
	 * Comes from the CURRENT_TIME extra, falling back to the literal "HH:mm" when the extra is
	 * empty. Toggling the date replaces it with getCurrentTimeString("HH:mm"), and it is sent back
	 * in goSignature.
	 */
	private String														mCurrentTime = "";

	private Handler 									mTipsHandler = new Handler();
	private TipsManager 									mTipsManager = null;

	private boolean														mIsShowName = false;
	private boolean														mIsShowDate = false;

	// original setting value
	private boolean														mOldIsShowName = false;
	private boolean														mOldIsShowDate = false;
	private boolean														mOldBold = false;

	private boolean														mOldItalics = false;
	private boolean														mOldUnderline = false;
	private boolean														mOldDateNameOrder = false;
	/**
	 * Used only by the restore. If it is null, the stored location is left as it is.
	 */
	private Rect								mOldSignNameDateLocation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init and initView look views up by id.
		setContentView(R.layout.activity_sign_setting);
		init();
		// Hardware acceleration for this window.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	}

	/**
	 * With true, only the current label rectangle is written, because every other setting was
	 * already written when it was toggled; RectF edges are cut to int, so a left of 12.7 becomes
	 * 12. With false, the starting values are written back only if something changed, and
	 * mIsModify is then cleared, so a second call does nothing.
	 */
	private void saveSetting(boolean isSave) {
		if ( isSave ) {
			if (mPreferenceInfoManager != null && mResizeView != null) {
				RectF rectF = mResizeView.getDateAndNameRegion();
				mPreferenceInfoManager.setSignNameDateLocation((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
			}
		} else {
			if ( mIsModify ) {
				mPreferenceInfoManager.setIsShowDate(mOldIsShowDate);
				mPreferenceInfoManager.setIsShowName(mOldIsShowName);
				mPreferenceInfoManager.setHasBold(mOldBold);
				mPreferenceInfoManager.setHasItalics(mOldItalics);
				mPreferenceInfoManager.setHasUnderline(mOldUnderline);
				mPreferenceInfoManager.setDateNameOrder(mOldDateNameOrder);
				if ( mOldSignNameDateLocation != null ) {
					mPreferenceInfoManager.setSignNameDateLocation(mOldSignNameDateLocation.left, mOldSignNameDateLocation.top, mOldSignNameDateLocation.right, mOldSignNameDateLocation.bottom);
				}
				// OK in the name popup writes a new name to the database at once, so a discard has
				// to write the old name back as well.
				if ( !mOldUserName.equals(mUserName) ) {
					if ( mProfileItem.size() > 0 ) {
						ProfileItem profileItem = mProfileItem.get(0);
						profileItem.value = mOldUserName;
						mGlobal.mDBManger.updateProfile(profileItem);
					}
				}
				mIsModify = false;
			}
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Removes the flag that onCreate set on this window.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		if ( DrawPath != null ) {
			DrawPath.clear();
			DrawPath = null;
		}
	}

	/**
	 * Runs in this order: copy preferences, read extras, register a one-shot layout listener, load
	 * the name, set the date, look up views, mark the style buttons and attach touch handling. The
	 * listener fires after init returns, so mResizeView, mUserName and mCurrentDate are already
	 * set when it uses them.
	 */
	private void init() {
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		if ( mPreferenceInfoManager != null ) {
			mIsShowDate = mPreferenceInfoManager.getIsShowDate();
			mOldIsShowDate = mIsShowDate;
			mIsShowName = mPreferenceInfoManager.getIsShowName();
			mOldIsShowName = mIsShowName;
			mOldBold = mPreferenceInfoManager.getHasBold();
			mOldItalics = mPreferenceInfoManager.getHasItalics();
			mOldUnderline = mPreferenceInfoManager.getHasUnderline();
			mOldDateNameOrder = mPreferenceInfoManager.getDateNameOrder();
			mOldSignNameDateLocation = mPreferenceInfoManager.getSignNameDateLocation();
		}
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if ( bundle != null ) {
				// A missing key reads as false, so a plain launch uses the finish-only flow.
				if ( bundle.getBoolean("is_from_SA") ) {
					mIsFromSign = true;
				}
				mCurrentTime = bundle.getString("CURRENT_TIME", "");
				if ( mCurrentTime.equals("") ) {
					mCurrentTime = "HH:mm";
				}
			}
		}
		final RelativeLayout rl_sign_setting_main = (RelativeLayout)findViewById(R.id.rl_sign_setting_main);
		if ( rl_sign_setting_main != null ) {
			ViewTreeObserver vto = rl_sign_setting_main.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Removed on the first call, so later layouts, such as popups or visibility
					// changes, do not apply the style again or reload the strokes.
					rl_sign_setting_main.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if ( mPreferenceInfoManager != null ) {
						if (mPreferenceInfoManager.getIsFirstSignSetting()) {
							mPreferenceInfoManager.setIsFirstSignSetting(false);
							mTipsHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (mTipsManager == null) {
										mTipsManager = new TipsManager();
										String[] title = {getString(R.string.sign_setting_tip_name), getString(R.string.sign_setting_tip_name_date_style),   getString(R.string.setting_date_name_order), getString(R.string.sign_setting_tip_name_date_location), getString(R.string.tip_date), getString(R.string.tip_name)};
										String[] value = {getString(R.string.sign_setting_tip_name_value), getString(R.string.sign_setting_tip_name_date_style_value), getString(R.string.sign_setting_tip_name_date_order_value), getString(R.string.sign_setting_tip_name_date_location_value), getString(R.string.tip_date_value), getString(R.string.tip_name_value)};
										int[] id = {R.id.btn_user_name, R.id.btn_font_size, R.id.btn_data_sort, R.id.btn_drag,R.id.btn_insert_date,R.id.btn_insert_name};
										// The three arrays are parallel, so index i pairs a title,
										// a description and a target view id. The loop bound 6
										// must match their length.
										for ( int i = 0; i < 6; ++i ) {
											TipsWindow tipsWindow = new TipsWindow(SignSettingActivity.this);
											tipsWindow.setTitle(title[i]);
											tipsWindow.setDescription(value[i]);
											tipsWindow.setMainTarget(new ViewTarget(id[i], SignSettingActivity.this));
											tipsWindow.setMainTargetVisible(true);
											tipsWindow.setButtonDismiss(true);
											mTipsManager.add(tipsWindow);
										}
										mTipsManager.play();
									} else {
										mTipsManager.play();
									}
								}
							}, 500);
						}
						Rect rect = mPreferenceInfoManager.getSignNameDateLocation();
						// Sends the style flags and order from preferences, the name, date and
						// time fields, the stored rectangle and both visibility flags to the view
						// in one call.
						mResizeView.setFontStyle(mPreferenceInfoManager.getHasBold(), mPreferenceInfoManager.getHasItalics(), mPreferenceInfoManager.getHasUnderline(), mUserName, mCurrentDate, mCurrentTime, mPreferenceInfoManager.getDateNameOrder(), rect, mIsShowDate , mIsShowName);
						if ( mIsFromSign ) {
							// Strokes are drawn only in the signature flow and only when DrawPath
							// was filled, using the pen width and colour from preferences.
							if ( DrawPath != null ) {
								mResizeView.setDrawPath(DrawPath, mPreferenceInfoManager.getPenWidth(), mPreferenceInfoManager.getPenColor());
							}
						}
					}
				}
			});
		}
		// Assumes the application object is a Global. Its database manager is also used later by
		// the name popup and by the restore.
		mGlobal = (Global) getApplicationContext();
		if (mGlobal != null && mGlobal.mDBManger != null) {
			mGlobal.mDBManger.loadProfiles(mProfileItem);
			if ( mProfileItem.size() > 0 ){
				// The name is taken only when the first profile's value is not empty. Otherwise
				// mUserName stays "", and the insert-name button then opens the name popup first.
				if ( mProfileItem.get(0).value.length() > 0 ) {
					mPreferenceInfoManager.setIsFirstSignSetting(false);
					mUserName = mProfileItem.get(0).value;
					mOldUserName = mProfileItem.get(0).value;
				}
			}
		}
		// The date is fixed when the activity starts; only the time is refreshed later.
		mCurrentDate = CommonUtility.getCurrentTimeString("yyyy-MM-dd");
		initView();
		// Only the checked images are set here; the unchecked state is whatever the layout
		// defines.
		if ( mPreferenceInfoManager != null ) {
			if ( mPreferenceInfoManager.getHasItalics() ) {
				if (mbtn_italics != null ) {
					mbtn_italics.setImageResource(R.drawable.italics_check);
				}
			}
			if ( mPreferenceInfoManager.getHasBold() ) {
				if (mbtn_bold != null ) {
					mbtn_bold.setImageResource(R.drawable.bold_check);
				}
			}
			if ( mPreferenceInfoManager.getHasUnderline() ) {
				if (mbtn_underline != null ) {
					mbtn_underline.setImageResource(R.drawable.underline_check);
				}
			}
		}
		setResizeView();
	}

	/**
	 * Sends is_modify and the latest mCurrentTime back to the caller, then closes the activity.
	 */
	private void goSignature() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_modify", mIsModify);
		bundle.putString("CURRENT_TIME", mCurrentTime);
		intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The listener returns true for every event, so the view keeps getting MOVE and UP after DOWN.
	 * A move acts only when the DOWN landed on the region.
	 */
	private void setResizeView() {
		mResizeView = (ResizeView)findViewById(R.id.rv_view);
		if ( mResizeView != null ) {
			mResizeView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// The mask removes the pointer-index bits. For example, 0x0105 (a second
					// finger going down) becomes 0x05, ACTION_POINTER_DOWN, which matches no case
					// and is ignored.
					action &= MotionEvent.ACTION_MASK;
					float x = event.getX();
					float y = event.getY();
					switch (action) {
					case MotionEvent.ACTION_DOWN: {
						mIsCanResizeOrMove = mResizeView.isHit(x, y);
						break;
					}
					case MotionEvent.ACTION_UP: {
						mIsCanResizeOrMove = false;
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						if ( mIsCanResizeOrMove ) {
							// Marks a change on every move after a hit, even if the region does
							// not actually change.
							mIsModify = true;
							mResizeView.resizeOrMove(x, y);
						}
						break;
					}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Makes the activity the click listener for every control. The insert buttons get their
	 * checked image from mIsShowDate and mIsShowName; init sets the style buttons afterwards.
	 */
	private void initView() {
		TextView tv_done = (TextView) this.findViewById(R.id.tv_done);
		if (tv_done != null) {
			tv_done.setOnClickListener(this);
		}

		TextView tv_cancel = (TextView) this.findViewById(R.id.tv_cancel);
		if (tv_cancel != null) {
			tv_cancel.setOnClickListener(this);
		}

		mbtn_font_size = (ImageView) this.findViewById(R.id.btn_font_size);
		if (mbtn_font_size != null) {
			mbtn_font_size.setOnClickListener(this);
		}

		mbtn_italics = (ImageView) this.findViewById(R.id.btn_italics);
		if (mbtn_italics != null) {
			mbtn_italics.setOnClickListener(this);
		}

		mbtn_bold = (ImageView) this.findViewById(R.id.btn_bold);
		if (mbtn_bold != null) {
			mbtn_bold.setOnClickListener(this);
		}

		mbtn_underline = (ImageView) this.findViewById(R.id.btn_underline);
		if (mbtn_underline != null) {
			mbtn_underline.setOnClickListener(this);
		}

		mbtn_user_name = (ImageView) this.findViewById(R.id.btn_user_name);
		if (mbtn_user_name != null) {
			mbtn_user_name.setOnClickListener(this);
		}

		mbtn_data_sort = (ImageView) this.findViewById(R.id.btn_data_sort);
		if (mbtn_data_sort != null) {
			mbtn_data_sort.setOnClickListener(this);
		}

		mbtn_drag = (ImageView) this.findViewById(R.id.btn_drag);
		if (mbtn_drag != null) {
			mbtn_drag.setOnClickListener(this);
		}

		mbtn_insert_date = (ImageView) findViewById(R.id.btn_insert_date);
		if ( mbtn_insert_date != null ){
			mbtn_insert_date.setOnClickListener(this);
			if (mIsShowDate) {
				mbtn_insert_date.setImageResource(R.drawable.date_check);
			}
		}

		mbtn_insert_name = (ImageView) findViewById(R.id.btn_insert_name);
		if ( mbtn_insert_name != null ){
			mbtn_insert_name.setOnClickListener(this);
			if (mIsShowName) {
				mbtn_insert_name.setImageResource(R.drawable.name_check);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_done: {
				// Both branches store the rectangle; only the signature flow sends a result back.
				if ( mIsFromSign ) {
					saveSetting(true);
					goSignature();
				} else {
					saveSetting(true);
					finish();
				}
				break;
			}
			case R.id.tv_cancel: {
				if ( mIsFromSign ) {
					// Asks only when something changed. With no change, saveSetting(false) does
					// nothing because mIsModify is false.
					if ( mIsModify ) {
						showSaveSettingDialog();
					} else {
						saveSetting(false);
						goSignature();
					}
				} else {
					finish();
				}
				break;
			}
			case R.id.btn_italics: {
				setItalicsState();
				break;
			}
			case R.id.btn_bold: {
				setBoldState();
				break;
			}
			case R.id.btn_underline: {
				setUnderlineState();
				break;
			}
			case R.id.btn_insert_date: {
				mIsShowDate = !mIsShowDate;
				mIsModify = true;
				// Drag and font size are disabled only when both the date and the name are off; if
				// either is on, both are enabled. The same rule is repeated for the name toggle
				// and the popup's OK.
				if ( (!mIsShowDate)&(!mIsShowName) ) {
					mbtn_drag.setEnabled(false);
					mbtn_font_size.setEnabled(false);
				} else {
					mbtn_drag.setEnabled(true);
					mbtn_font_size.setEnabled(true);
				}
				// Each date toggle reads the clock again, so the time shown is the time of the
				// last toggle.
				mCurrentTime = CommonUtility.getCurrentTimeString("HH:mm");
				mResizeView.resetTime(mCurrentTime);
				mResizeView.showDate(mIsShowDate);
				mPreferenceInfoManager.setIsShowDate(mIsShowDate);
				if ( mIsShowDate ) {
					mbtn_insert_date.setImageResource(R.drawable.date_check);
				} else {
					mbtn_insert_date.setImageResource(R.drawable.date_uncheck);
				}
				break;
			}
			case R.id.btn_insert_name: {
				// With no name stored, the first press opens the popup in insert mode, and the
				// name is toggled on only after OK with a non-empty name.
				if ( mUserName.length() == 0 ) {
					mResizeView.hideCorner();
					hideFontStyle();
					showSetNamePWindow(true);
				} else {
					mIsShowName = !mIsShowName;
					mIsModify = true;
					if ( (!mIsShowDate)&(!mIsShowName) ) {
						mbtn_drag.setEnabled(false);
						mbtn_font_size.setEnabled(false);
					} else {
						mbtn_drag.setEnabled(true);
						mbtn_font_size.setEnabled(true);
					}
					mResizeView.showName(mIsShowName);
					mPreferenceInfoManager.setIsShowName(mIsShowName);
					if ( mIsShowName ) {
						mbtn_insert_name.setImageResource(R.drawable.name_check);
					} else {
						mbtn_insert_name.setImageResource(R.drawable.name_uncheck);
					}
				}
				break;
			}
			case R.id.btn_user_name: {
				// Each popup action hides the corner handles and collapses the style buttons
				// first, so only one tool is active at a time.
				mResizeView.hideCorner();
				hideFontStyle();
				showSetNamePWindow(false);
				break;
			}
			case R.id.btn_font_size: {
				mResizeView.hideCorner();
				// Toggles the style buttons rather than always opening them, so a second press
				// closes them.
				showFontStyle();
				break;
			}
			case R.id.btn_data_sort: {
				mResizeView.hideCorner();
				hideFontStyle();
				showSetDateNameSortPWindow();
				break;
			}
			case R.id.btn_drag: {
				hideFontStyle();
				mResizeView.show();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsFromSign) {
			if ( mIsModify ) {
				showSaveSettingDialog();
			} else {
				goSignature();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * Reads the current value from preferences rather than from a field, flips it, then pushes it
	 * to the view, the preference and the button image. The italic and underline toggles below
	 * follow the same steps.
	 */
	private void setBoldState() {
		mIsModify = true;
		boolean bold = mPreferenceInfoManager.getHasBold();
		bold = !bold;
		mResizeView.setBold(bold);
		mPreferenceInfoManager.setHasBold(bold);
		if ( bold ) {
			mbtn_bold.setImageResource(R.drawable.bold_check);
		} else {
			mbtn_bold.setImageResource(R.drawable.bold_uncheck);
		}
	}

	private void setItalicsState() {
		mIsModify = true;
		boolean hasItalics = mPreferenceInfoManager.getHasItalics();
		hasItalics = !hasItalics;
		mResizeView.setItalic(hasItalics);
		mPreferenceInfoManager.setHasItalics(hasItalics);
		if ( hasItalics ) {
			mbtn_italics.setImageResource(R.drawable.italics_check);
		} else {
			mbtn_italics.setImageResource(R.drawable.italics_uncheck);
		}
	}

	private void setUnderlineState() {
		mIsModify = true;
		boolean hasUnderline = mPreferenceInfoManager.getHasUnderline();
		hasUnderline = !hasUnderline;
		mResizeView.setHasUnderline(hasUnderline);
		mPreferenceInfoManager.setHasUnderline(hasUnderline);
		if ( hasUnderline ) {
			mbtn_underline.setImageResource(R.drawable.underline_check);
		} else {
			mbtn_underline.setImageResource(R.drawable.underline_uncheck);
		}
	}

	/**
	 * Collapses the style buttons only if they are open, using showFontStyle's toggle.
	 */
	private void hideFontStyle() {
		if ( mIsShowFontSize ) {
			showFontStyle();
		}
	}

	/**
	 * The style buttons and the insert buttons swap places, so exactly one group is visible: open
	 * hides date and name, and closed shows them again.
	 */
	private void showFontStyle() {
		mIsShowFontSize = !mIsShowFontSize;
		int visibility = View.VISIBLE;
		if ( !mIsShowFontSize ) {
			visibility = View.INVISIBLE;
		}
		// The font style buttons take the place of the insert buttons
		if ( visibility == View.VISIBLE ) {
			mbtn_insert_date.setVisibility(View.INVISIBLE);
			mbtn_insert_name.setVisibility(View.INVISIBLE);
		} else {
			mbtn_insert_date.setVisibility(View.VISIBLE);
			mbtn_insert_name.setVisibility(View.VISIBLE);
		}

		if ( mbtn_italics != null ) {
			mbtn_italics.setVisibility(visibility);
		}
		if ( mbtn_bold != null ) {
			mbtn_bold.setVisibility(visibility);
		}
		if ( mbtn_underline != null ) {
			mbtn_underline.setVisibility(visibility);
		}
	}

	/**
	 * The popup is built once and reused; its listener reads the isFromInsert of the latest call.
	 */
	private void showSetNamePWindow(final boolean isFromInsert) {
		// true comes from the insert-name button and false from the user-name button.
		mIsNameFromInsert = isFromInsert;
		if (mSetNamePWindow == null) {
			// Inflated with no parent, so the popup size comes from the WRAP_CONTENT values below.
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_set_user_name, null);
			if ( view != null ) {
				met_user_name = (EditText)view.findViewById(R.id.et_user_name);
				Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
				btn_ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String temp = met_user_name.getText().toString();
						// Empty input is refused with a toast, and the popup stays open.
						if ( temp.length() > 0 ) {
							ProfileItem profileItem = mProfileItem.get(0);
							// A new name is written to the database at once and counts as a
							// change; saveSetting(false) later writes the old name back.
							if ( !temp.equals(profileItem.value) ) {
								mIsModify = true;
								mUserName = temp;
								profileItem.value = mUserName;
								mGlobal.mDBManger.updateProfile(profileItem);
								mResizeView.resetUserName(mUserName);
							}
							// In insert mode, a valid OK also flips the name display; from an
							// empty name it goes from false to true.
							if ( mIsNameFromInsert ) {
								mIsShowName = !mIsShowName;
								mIsModify = true;
								if ( (!mIsShowDate)&(!mIsShowName) ) {
									mbtn_drag.setEnabled(false);
									mbtn_font_size.setEnabled(false);
								} else {
									mbtn_drag.setEnabled(true);
									mbtn_font_size.setEnabled(true);
								}
								mResizeView.showName(mIsShowName);
								mPreferenceInfoManager.setIsShowName(mIsShowName);
								if ( mIsShowName ) {
									mbtn_insert_name.setImageResource(R.drawable.name_check);
								} else {
									mbtn_insert_name.setImageResource(R.drawable.name_uncheck);
								}
							}
							mSetNamePWindow.dismiss();
						} else {
							toast(getString(R.string.sign_setting_name_empty));
						}
					}
				});

				Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSetNamePWindow.dismiss();
					}
				});
			}
			mSetNamePWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The background drawable is set together with setOutsideTouchable, so a touch outside
			// the popup dismisses it.
			mSetNamePWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
		// The field is filled again from the stored profile on every show, so text typed before a
		// cancel does not remain.
		if ( met_user_name != null ) {
			if ( mProfileItem != null ) {
				if ( mProfileItem.size() > 0 ) {
					met_user_name.setText(mProfileItem.get(0).value);
				}
			}
		}

		// A popup that is already showing is dismissed before being shown again.
		if ( mSetNamePWindow.isShowing() ) {
			mSetNamePWindow.dismiss();
		}
		mSetNamePWindow.setFocusable(true);
		mSetNamePWindow.setOutsideTouchable(true);
		// The anchor only supplies the window; the popup is centred in it.
		mSetNamePWindow.showAtLocation(mbtn_user_name, Gravity.CENTER, 0, 0);
	}

	private void toast(String msg) {
		// Uses a custom view toast: green text (ARGB 0xff228b22) on the toast_bg drawable.
		Toast t = new Toast(this);
		t.setDuration(Toast.LENGTH_SHORT);
		TextView tv = new TextView(this);
		tv.setText(msg);
		tv.setTextColor(0xff228b22);
		tv.setBackgroundResource(R.drawable.toast_bg);
		t.setView(tv);
		t.show();
	}

	/**
	 * The order popup is built once. Each time it shows, the markers follow the stored order: true
	 * means the name comes first.
	 */
	private void showSetDateNameSortPWindow() {
		if (mSetDateNameSortPWindow == null) {
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_date_name_sort, null);
			if ( view != null ) {
				miv_name_first = (ImageView) view.findViewById(R.id.iv_name_first);
				miv_date_first = (ImageView) view.findViewById(R.id.iv_date_first);
				RelativeLayout btn_date_first = (RelativeLayout) view.findViewById(R.id.btn_date_first);
				if(btn_date_first != null) {
					btn_date_first.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Writes the order to preferences at once, then closes the popup and
							// marks a change.
							mResizeView.setIsNameFirst(false);
							mPreferenceInfoManager.setDateNameOrder(false);
							mSetDateNameSortPWindow.dismiss();
							mIsModify = true;
						}
					});
				}
				RelativeLayout btn_name_first = (RelativeLayout) view.findViewById(R.id.btn_name_first);
				if(btn_name_first != null) {
					btn_name_first.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mResizeView.setIsNameFirst(true);
							mPreferenceInfoManager.setDateNameOrder(true);
							mSetDateNameSortPWindow.dismiss();
							mIsModify = true;
						}
					});
				}
			}
			mSetDateNameSortPWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mSetDateNameSortPWindow.setBackgroundDrawable(new ColorDrawable(0));
		}
		if ( mPreferenceInfoManager.getDateNameOrder() ) {
			miv_name_first.setVisibility(View.VISIBLE);
			miv_date_first.setVisibility(View.INVISIBLE);
		} else {
			miv_name_first.setVisibility(View.INVISIBLE);
			miv_date_first.setVisibility(View.VISIBLE);
		}

		if ( mSetDateNameSortPWindow.isShowing() ) {
			mSetDateNameSortPWindow.dismiss();
		}
		mSetDateNameSortPWindow.setFocusable(true);
		mSetDateNameSortPWindow.setOutsideTouchable(true);
		mSetDateNameSortPWindow.showAtLocation(mbtn_data_sort, Gravity.CENTER, 0, 0);
	}

	/**
	 * No restores the starting values and Yes stores the rectangle; both then return to the caller
	 * through goSignature.
	 */
	private void showSaveSettingDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.app_name));
		alertDialog.setMessage(getString(R.string.general_save_query));

		alertDialog.setNegativeButton(getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveSetting(false);
						goSignature();
					}
				});
		alertDialog.setPositiveButton(getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
	    				saveSetting(true);
	    				goSignature();
					}
				});

		alertDialog.show();
	}
}
