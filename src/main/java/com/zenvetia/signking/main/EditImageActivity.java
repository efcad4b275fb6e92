/*
 * Shows the newest captured photo for editing (rotate, zoom, lighten, recolor and corner clipping)
 * and then hands it on to PDF creation and cloud upload. Image work runs in ImageEditTask, which
 * reports back to one of two handlers. mImageProcessHandler refreshes the view after light, clip
 * and color edits. mHandler takes the initial processing, the rotate-before-save step and the
 * export result. Touches on the zoom layout are mapped through the inverse display matrix, so they
 * either move a CornerView corner or drag and pinch the ZoomLayout's matrices. Saving checks
 * network, BLE connection, cloud provider and login in turn; the share link is then either queued
 * as BLE packets or stored in preferences before the activity finishes.
 */
package com.zenvetia.signking.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;
import com.zenvetia.imageprocessingsdk.ImageEditTask;
import com.zenvetia.imageprocessingsdk.ImageEditTask.IPType;
import com.zenvetia.ppcamera.CameraMainActivity;
import com.zenvetia.signking.R;
import com.zenvetia.signking.customview.CornerView;
import com.zenvetia.signking.customview.PhotoView;
import com.zenvetia.signking.customview.ZoomLayout;
import com.zenvetia.signking.fragment.CloudDialog;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.util.CommonUtility;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg.ActionType;

import java.io.File;
import java.util.ArrayList;

public class EditImageActivity extends FragmentActivity implements OnClickListener 
{	
	/**
	 * Photos captured so far; every reader here (getCurrentPhotoInfo, initImage, delete, color
	 * picker) treats the last entry as the one being edited. The list is static, so it outlives
	 * each instance and is read again by the next editor started after exit(false).
	 */
	public static ArrayList<PhotoInfo> PhotoInfoList = new ArrayList<PhotoInfo>();
	/**
	 * init sets this on its first run. While it stays true, later instances skip initImage, so the
	 * automatic light/clip/color pass runs only once.
	 */
	public static boolean isBack = false;
	
	private Global mGlobal = null;
	
	/**
	 * Must run after setContentView because initView looks views up. The handlers are built before
	 * initImage because the task it starts posts its result to mHandler.
	 */
	private void init()
	{
		mGlobal = (Global) getApplicationContext();
		mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
		
		// Not cancelable, so the user cannot dismiss it while a task runs; each handler dismisses
		// it on every message it receives.
		if ( mLoadingDialog == null )
			mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);		
		mLoadingDialog.setCancelable(false);
		
		// Completion target for light, clip and color tasks: it resets zoom and reloads the image.
		mImageProcessHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				mLoadingDialog.dismiss();
				
				switch (msg.what)
				{
					case R.id.image_processing_finish:
						// When zoomed, the zoom returns to the base scale around the layout centre
						// so the reloaded image is seen whole. Example: a 1080x1920 layout at
						// mScale 2 gets postScale(base, base, 540, 960), with integer halves.
						if ( mZoomLayout.mScale != 1f ) {
							
							mZoomLayoutWidth = mZoomLayout.getWidth();
							mZoomLayoutHeight = mZoomLayout.getHeight();
							
							mZoomLayout.mScale = mZoomLayout.mBaseScale;
							
							mZoomLayout.mZoomMatrix.reset();
							mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, (mZoomLayoutWidth / 2), (mZoomLayoutHeight / 2));
							
							mZoomLayout.invalidate();
						}
						
						mPhotoView.reLoadImage();
						// Hides the clip corners and brings the toolbars back, which ends clip
						// mode after a clip finishes.
						showClipCorner(false);
						break;
				}
			}
		};
		
		// Completion target for initImage, the rotate before saving, and CreatePDFAndUploadDlg,
		// which receives it in newInstance and sends export_finish.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				mLoadingDialog.dismiss();
				
				switch (msg.what)
				{
					case R.id.image_processing_finish:
						// The first completion comes from initImage, where it ran, and only refreshes
						// the view. Later completions come from the rotate-before-save step and go on
						// to the PDF dialog.
						if ( mIsInitImage ) {
							mIsInitImage = false;
							
							// A reload is needed only if initImage actually started a task.
							if ( mImageEditTask != null )
								mPhotoView.reLoadImage();
							
						} else		
							showCreatePDFAndUploadDlgDialog();
						
						break;
					case R.id.export_finish:
						exportFinish();
						break;																
				}
			}
		};
		
		initView();
		
		// The listener must exist before any login call passes it; setCloudType then restores the
		// saved provider if none is set yet.
		setCloudListener();
		setCloudType();
		
		// A later instance runs no initial processing, so its first completion is a save.
		if ( !isBack ) {
			isBack = true;
			initImage();
		} else
			mIsInitImage = false;
	}

	private void sendShareLink()
	{
		// Reads the static result fields that CreatePDFAndUploadDlg exposes.
		if ( CreatePDFAndUploadDlg.success && CreatePDFAndUploadDlg.ShareLink != null ) {
			// Stays 0 when the provider matches none of the three cases.
			byte iServiceProvider = 0;
			switch ( CloudStorageManager.getServiceProvider() ) {
				case ServiceProvider.DROPBOX: 
					iServiceProvider = Define.Protocol.DriveType.Dropbox;
					break;
				case ServiceProvider.GOOGLE_DRIVE:
					iServiceProvider = Define.Protocol.DriveType.GoogleDrive;
					break;
				case ServiceProvider.WEIBO_VDISK:
					iServiceProvider = Define.Protocol.DriveType.VDisk;
					break;
			}
			
			byte [] Packet = PacketManager.createSharedLinPacket(CreatePDFAndUploadDlg.ShareLink ,iServiceProvider);
			// The packet is cut into BLE_BUFFER_SIZE pieces and appended while holding the shared
			// list's monitor, so other code synchronizing on Global.mCCList sees the whole batch
			// at once.
			ArrayList<byte []> CCList = CommonUtility.splitData(Packet, Define.BLE.BLE_BUFFER_SIZE);
			synchronized ( Global.mCCList) {
				Global.mCCList.addAll(CCList);
			}
			exit(true);
		} else
			toast(getString(R.string.cloud_upload_fail));						
	}

	/**
	 * Runs from onResume when the upload dialog asked to be closed. It records which provider was
	 * used, clears the static result so a later resume does not store it again, saves the link as
	 * the PDF path and finishes without reopening the camera.
	 */
	private void storeShareLink()
	{
		String ShareLink = CreatePDFAndUploadDlg.ShareLink;
		if ( CreatePDFAndUploadDlg.success && ShareLink != null ) {
			switch ( CloudStorageManager.getServiceProvider() ) {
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

			mPreferenceInfoManager.setPDFPath(ShareLink);
			exit(true);
		} else
			toast(getString(R.string.cloud_upload_fail));						
	}
	
	/**
	 * Handles export_finish. When needCloseDlg is set, onResume deals with the result instead.
	 * BOTH sends the link over BLE; OnlyCreatePDF just finishes.
	 */
	private void exportFinish()
	{
		if ( !CreatePDFAndUploadDlg.needCloseDlg ) {
		
				switch ( CreatePDFAndUploadDlg.mActionType ) {
				case BOTH: 	
					sendShareLink();
					break;
				case OnlyCreatePDF: 
					exit(true);																			
					break;
				}
			
		}		
	}
	
	/**
	 * Chooses the first processing for the newest photo. Light and clip preferences override the
	 * color type. Example: a Gray photo with light on and clip off gets LIGHT, not GRAY; with
	 * neither preference it keeps GRAY.
	 */
	private void initImage()
	{
		// With no preferences nothing is processed, and the flag is cleared so the next mHandler
		// completion counts as a save.
		if ( mPreferenceInfoManager == null ) {
			mIsInitImage = false;
			return;
		}
		
		// With no photo there is nothing to edit, so the user goes back to the camera.
		if ( PhotoInfoList.size() == 0 ) {
			exit(false);
			return;
		}
		
		PhotoInfo photoInfo = PhotoInfoList.get(PhotoInfoList.size() - 1);
		IPType ipType = IPType.NONE;
		
		switch ( photoInfo.color ) {
		case Define.ImageColor.Gray:
			ipType = IPType.GRAY;
			break;
		case Define.ImageColor.BlackWhite:
			ipType = IPType.BLACK_WHITE;
			break;
		default:	// Don't do anything
		}
				
		if ( mPreferenceInfoManager.getHasImageLight() && mPreferenceInfoManager.getHasImageClip() ) {
			ipType = IPType.LIGHT_AND_CLIP;
			
			// Light has already been applied, so the button is disabled to stop it running twice;
			// hasLight keeps that across color changes.
			mbtn_light.setEnabled(false);
			photoInfo.hasLight = true;
		} else if ( mPreferenceInfoManager.getHasImageLight() ) {
			ipType = IPType.LIGHT;
			mbtn_light.setEnabled(false);
			photoInfo.hasLight = true;
		} else if ( mPreferenceInfoManager.getHasImageClip() ) {
			ipType = IPType.AUTO_CLIP;
		}
		
		if ( photoInfo.color == Define.ImageColor.BlackWhite )	// If the image color is "Black/White", then set "Light" button to false regardless.
			mbtn_light.setEnabled(false);
		
		if ( ipType != IPType.NONE ) {
			mLoadingDialog.show();
			// Derived gray and black/white files are deleted so the color picker, which reuses a
			// file only if it exists, regenerates them from the new result.
			delTempImage();
			
			mImageEditTask = new ImageEditTask(this, ipType, photoInfo, null, mHandler, false);
			mImageEditTask.execute();
		} else
			mIsInitImage = false;	
	}
	
	private void initView()
	{
		mll_image_process_bar = (LinearLayout) findViewById(R.id.ll_image_process_bar);
		mll_layout_tools = (LinearLayout) findViewById(R.id.layout_tools);
		
		ImageView btn_left_rotate = (ImageView) findViewById(R.id.btn_left_rotate);
		if ( btn_left_rotate != null )
			btn_left_rotate.setOnClickListener(this);
		
		ImageView btn_right_rotate = (ImageView) findViewById(R.id.btn_right_rotate);
		if ( btn_right_rotate != null )
			btn_right_rotate.setOnClickListener(this);
		
		ImageView btn_fit = (ImageView) findViewById(R.id.btn_fit);
		if ( btn_fit != null )
			btn_fit.setOnClickListener(this);
		
		ImageView btn_del = (ImageView) findViewById(R.id.btn_del);
		if ( btn_del != null )
			btn_del.setOnClickListener(this);
		
		ImageView btn_next = (ImageView) findViewById(R.id.btn_next);
		if ( btn_next != null ) {
			btn_next.setOnClickListener(this);
			
			// At the photo limit another capture is not offered.
			if ( PhotoInfoList.size() == Define.MAX_OF_PHOTO_COUNT )
				btn_next.setEnabled(false);
		}

			
		mtv_count = (TextView) findViewById(R.id.tv_count);
		if ( mtv_count != null )
			mtv_count.setText("" + PhotoInfoList.size());
		
		TextView btn_save_to_pdf = (TextView) findViewById(R.id.btn_save_to_pdf);
		if ( btn_save_to_pdf != null )
			btn_save_to_pdf.setOnClickListener(this);	

		TextView btn_cancel_save = (TextView) findViewById(R.id.btn_cancel_save);
		if ( btn_cancel_save != null )
			btn_cancel_save.setOnClickListener(this);	
		
		ImageView btn_clip = (ImageView) findViewById(R.id.btn_clip);
		if ( btn_clip != null )
			btn_clip.setOnClickListener(this);
		
		mbtn_light = (ImageView) findViewById(R.id.btn_light);
		if ( mbtn_light != null )
			mbtn_light.setOnClickListener(this);
		
		mbtn_change_color = (ImageView) findViewById(R.id.btn_change_color);
		if ( mbtn_change_color != null )
			mbtn_change_color.setOnClickListener(this);
		
		FrameLayout objectLayout = (FrameLayout)findViewById(R.id.fl_object_layout);
		
		mZoomLayout = (ZoomLayout)findViewById(R.id.zoom_layout);
		// A ViewGroup skips its own onDraw by default; clearing the flag lets the invalidate()
		// calls after matrix changes redraw the layout.
		mZoomLayout.setWillNotDraw(false);
		
		mZoomLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				
				// Layout passes with zero width are ignored.
				if ( (right - left) > 0 ) {
					
					if ( mCornerView.getVisibility() == View.VISIBLE ) {
						
						// Until a corner is moved, mCornerRectF holds no corners of this clip, so
						// the corners go back to the image bounds.
						if ( mIsFirst || !mCornerView.mIsMoveCorner ) {
							mIsFirst = false;
							
							showClipCorner(true);
						} else {
							// Reset CornerView Bounds when it turns to landscape or portrait screen
							RectF rectF = mPhotoView.getImageLocation();
							
							if ( rectF != null ) {
								// Cloned because mapPoint writes in place, and mCornerRectF must
								// stay in image coordinates to be mapped again on the next layout
								// change.
								float[] cornerRectF = mCornerRectF.clone();
								mPhotoView.mapPoint(cornerRectF);
								
								mCornerView.setCornerRect(cornerRectF);
								
								mValidRegion.set(rectF);
								mCornerView.setValidRegion(rectF);
							}
							
						}						
					}				
				}
			}
		});
		
		// The color popup is positioned from the button's place when it opened, so any layout
		// change dismisses it.
		mZoomLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				
				if ( mImageColorPW != null ) {
					if ( mImageColorPW.isShowing() )
						mImageColorPW.dismiss();
				}
			}
		});
		
		setZoomLayoutOnTouch();
		
		// The photo view is added before the corner view, which puts the corners on top. The
		// corner view stays invisible until clip mode.
		mCornerView = new CornerView(this);
		mPhotoView = new PhotoView(this, getCurrentPhotoInfo());
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mPhotoView.setLayoutParams(params);
		objectLayout.addView(mPhotoView);
		
		if ( mCornerView != null )
		{
			mCornerView.setVisibility(View.INVISIBLE);
			
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.leftMargin = 0;
			params.topMargin = 0;
			mCornerView.setLayoutParams(params);
			
			objectLayout.addView(mCornerView);
		}
		
	}
		
	@Override
	public void onClick(View v) 
	{
		switch ( v.getId() ) {
			// Toggles between the base scale and MAX_SCALE around the layout centre, the same as a
			// double tap: any scale other than 1 returns to base, and 1 goes to MAX_SCALE.
			case R.id.btn_fit:
				mZoomLayoutWidth = mZoomLayout.getWidth();
				mZoomLayoutHeight = mZoomLayout.getHeight();
				
				if ( mZoomLayout.mScale != 1f )
					mZoomLayout.mScale = mZoomLayout.mBaseScale;
				else
					mZoomLayout.mScale = Define.MAX_SCALE;									
				
				mZoomLayout.mZoomMatrix.reset();
				mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, (mZoomLayoutWidth / 2), (mZoomLayoutHeight / 2));
				
				mZoomLayout.invalidate();

				break;
			case R.id.btn_left_rotate:
				mPhotoView.leftRotate();
				break;
			case R.id.btn_right_rotate:
				mPhotoView.rightRotate();
				break;
				
			case R.id.btn_change_color:
				showImageColorPWindow();
				break;
				
			case R.id.btn_del:
				showDelImageAlertDialog();
				break;
				
			case R.id.btn_next: {
								
				PhotoInfo photoInfo = getCurrentPhotoInfo();
				
				// A rotation is written into the image file by a task with no handler, so nothing
				// here waits for it before returning to the camera.
				if ( photoInfo.angle != 0 ) {
					delTempImage();
					
					mImageEditTask = new ImageEditTask(this, IPType.ROTATE, photoInfo, null, null, false);
					mImageEditTask.execute();					
				}									

				exit(false);
				break;
			}
			
			case R.id.btn_clip:
				mIsFirst = true;
				showClipCorner(true);
				break;
				
			case R.id.btn_light:
				v.setEnabled(false);
				lightImage();

				break;
				
			case R.id.btn_save_to_pdf:
				// With the toolbar visible this is a normal save. A rotated image is rotated
				// first, and its completion reaches mHandler, which opens the PDF dialog because
				// mIsInitImage is false by then.
				if ( mll_image_process_bar.getVisibility() == View.VISIBLE ) {
					PhotoInfo photoInfo = getCurrentPhotoInfo();
					if ( mPhotoView.getAngle() != 0f ) {
						mLoadingDialog.show();
						delTempImage();
						
						mImageEditTask = new ImageEditTask(this, IPType.ROTATE, photoInfo, null, mHandler, false);
						mImageEditTask.execute();					
					} else
						showCreatePDFAndUploadDlgDialog();
				} else {
					// In clip mode this button confirms the clip: it clips only if a corner was
					// dragged, otherwise it just leaves clip mode.
					if ( mCornerView.mIsMoveCorner )
						clipImage();
					else
						showClipCorner(false);
				}
					
				break;
			case R.id.btn_cancel_save:
				// In normal mode this asks whether to save before leaving; in clip mode it cancels
				// the clip.
				if ( mll_image_process_bar.getVisibility() == View.VISIBLE )
					showSaveProfileQueryAlertDialog();
				else
					showClipCorner(false);
				break;		
		} 
	}

	private void lightImage()
	{
		mLoadingDialog.show();
		delTempImage();
		
		PhotoInfo photoInfo = getCurrentPhotoInfo();
		// Set before the task so a later color change does not turn the light button back on.
		photoInfo.hasLight = true;
		
		mImageEditTask = new ImageEditTask(this, IPType.LIGHT, photoInfo, null, mImageProcessHandler, false);
		mImageEditTask.execute();
	}
	
	private void clipImage()
	{
		// Four corners as x,y pairs in screen coordinates. Inverting the image matrix maps them to
		// bitmap coordinates. Example: with scale 2 and translate (100,0), the corner (300,40)
		// becomes (100,20).
		float[] rectF = new float[8];
		mCornerView.getCornerRect(rectF);
		
		mInverse.reset();
		mPhotoView.getImageViewMatrix().invert(mInverse);
		
		mInverse.mapPoints(rectF);
		
		mLoadingDialog.show();
		delTempImage();
		
		PhotoInfo photoInfo = getCurrentPhotoInfo();	
		mImageEditTask = new ImageEditTask(this, IPType.CLIP, photoInfo, rectF, mImageProcessHandler, false);
		mImageEditTask.execute(); 
	}
	
	private PhotoInfo getCurrentPhotoInfo()
	{
		// Null when the list is empty.
		return ( PhotoInfoList.size() > 0 ) ? PhotoInfoList.get(PhotoInfoList.size() - 1) : null;
	}
	
	private void showClipCorner(boolean isShow)
	{
		// Clip mode hides both bars and starts the corners on the image bounds; the corners appear
		// only if the image location is known.
		if ( isShow ) {
			
			if ( mll_layout_tools.getVisibility() != View.GONE )
				mll_layout_tools.setVisibility(View.GONE);
			
			if ( mll_image_process_bar.getVisibility() != View.INVISIBLE )
				mll_image_process_bar.setVisibility(View.INVISIBLE);
			
			RectF rectF = mPhotoView.getImageLocation();
			
			if ( rectF != null ) {
				mCornerView.setCornerRect(rectF);
				
				mValidRegion.set(rectF);
				mCornerView.setValidRegion(rectF);
				
				mCornerView.setVisibility(View.VISIBLE);
			}
			
		} else {
			mCornerView.setVisibility(View.INVISIBLE);
			
			mll_image_process_bar.setVisibility(View.VISIBLE);
			mll_layout_tools.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * Yes opens the PDF/upload flow; No finishes without saving and without reopening the camera.
	 */
	private void showSaveProfileQueryAlertDialog()
	{
		AlertDialog.Builder saveDialog = new AlertDialog.Builder(EditImageActivity.this);
		saveDialog.setTitle(getString(R.string.app_name));
		saveDialog.setMessage(getString(R.string.str_save_pdf_query));
		saveDialog.setNegativeButton(getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exit(true);
			}
		});

		saveDialog.setPositiveButton(getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				showCreatePDFAndUploadDlgDialog();				
			}
		});

		saveDialog.show();
	}
	
	/**
	 * false reopens the camera to capture another photo; true only finishes this activity.
	 */
	private void exit(boolean isCloseCamera)
	{
		if ( !isCloseCamera ) {			
			Intent intent = new Intent(this, CameraMainActivity.class);
			startActivity(intent);
		}
		
		finish();
	}
	
	private void showDelImageAlertDialog()
	{
		AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(EditImageActivity.this);
		delAlertDialog.setTitle(getString(R.string.app_name));
		delAlertDialog
				.setMessage(getString(R.string.str_re_capture));
		delAlertDialog.setNegativeButton(getString(R.string.str_no),
				null);
		delAlertDialog.setPositiveButton(getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {
			// Removes the newest photo's derived files, its color file and its list entry, then
			// returns to the camera so it can be captured again.
			public void onClick(DialogInterface dialog, int whichButton) {
				int iLast = PhotoInfoList.size() - 1;
				
				delTempImage();
				
				String colorPath = PhotoInfoList.get(iLast).colorPath;
				CommonUtility.delFile(colorPath);
				
				PhotoInfoList.remove(iLast);				
				
				exit(false);
			}

		});
		delAlertDialog.show();
	}
	
	private void setZoomLayoutOnTouch()
	{
		mZoomLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Masking removes the pointer index bits, so secondary-pointer events match the
				// POINTER cases.
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				switch (action) {
				// Finger touch screen
				case MotionEvent.ACTION_DOWN:					
					nNumberPoints = 1;										
					zoomAndDragDown(event);					
					break;
					
				case MotionEvent.ACTION_UP:
					zoomAndDragUP(MotionEvent.ACTION_UP);
					break;
				
				case MotionEvent.ACTION_MOVE:
					zoomAndDragMove(event);
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger starts zoom only if the fingers are farther apart than
					// MIN_DISTANCE; the start midpoint becomes the zoom pivot.
					mOldDist = getSpacing(event);
					getMidPoint(mMidStart, event);
					if (mOldDist > Define.MIN_DISTANCE)
						mTouchMode = Define.MULTI_TOUCH.ZOOM;
					
					break;
				case MotionEvent.ACTION_POINTER_UP:
					zoomAndDragUP(MotionEvent.ACTION_POINTER_UP);
					break;
				default:
					break;
				}

				// Returning true keeps every later event of the gesture coming to this listener,
				// and the layout is redrawn after each one.
				mZoomLayout.invalidate();

				return true;
			}
		});
	}
	
	/**
	 * Maps the touch point through the inverse of the zoom layout's display matrix into unzoomed
	 * content coordinates, where CornerView's corners live. The result is truncated to whole
	 * numbers in mXYPoint.
	 */
	private void getRealPoint(MotionEvent event)
	{
		mInverse.reset();
		mZoomLayout.mDisplayMatrix.invert(mInverse);
		
		mTempXY[0] = event.getX();
		mTempXY[1] = event.getY();
		
		mInverse.mapPoints(mTempXY);
		
		mXYPoint.x = (int) mTempXY[0];
		mXYPoint.y = (int) mTempXY[1];
	}
	
	private boolean mIsInitImage = true;
	
	private boolean mIsHitCorner = false;
	
	private void zoomAndDragDown(MotionEvent event)
	{
		// A press on a visible corner starts a corner drag; any other press starts a pan and is
		// checked for a double tap.
		mIsHitCorner = false;
		
		getRealPoint(event);
		
		if ( mCornerView.getVisibility() == View.VISIBLE && mCornerView.isHitCorner(mXYPoint.x, mXYPoint.y) ) {
			mIsHitCorner = true;
		} else {
								
			mZoomLayoutWidth = mZoomLayout.getWidth();
			mZoomLayoutHeight = mZoomLayout.getHeight();
			
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			mLastXTouchPos = x;
			mLastYTouchPos = y;
			
			mOldDist = getSpacing(event);
			mTouchStart.set(event.getX(), event.getY());
			mTouchMode = Define.MULTI_TOUCH.DRAG;
			
			// While zoomed, the parent is told not to intercept, so a drag pans the image instead
			// of scrolling the parent.
			if ( mZoomLayout.mIsScale )
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			else
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);
			
			long thisTime = System.currentTimeMillis();
			
			// Double tap: presses at 1000 ms and 1200 ms are 200 ms apart, under 250, so the zoom
			// toggles. The time is stored in both branches, so a third press at 1400 ms toggles it
			// again.
			if ( (mLastTouchTime != -1L) && ((thisTime - mLastTouchTime) < 250L) ) {
	
				mZoomLayoutWidth = mZoomLayout.getWidth();
				mZoomLayoutHeight = mZoomLayout.getHeight();
							
				if ( mZoomLayout.mScale != 1f )
					mZoomLayout.mScale = mZoomLayout.mBaseScale;
				else
					mZoomLayout.mScale = Define.MAX_SCALE;
				
				mZoomLayout.mZoomMatrix.reset();
				mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, (mZoomLayoutWidth / 2), (mZoomLayoutHeight / 2));
				
				mZoomLayout.invalidate();
	
				mLastTouchTime = thisTime;
			} else
				mLastTouchTime = thisTime;
		}
	}
	
	/**
	 * Moves the hit corner, or drags / zooms the zoom layout.
	 */
	private void zoomAndDragMove(MotionEvent event)
	{
		if ( mIsHitCorner ) {
			
			getRealPoint(event);
			
			// The corner follows the finger only inside the layout bounds; outside points are
			// ignored.
			if ( mXYPoint.x >= 0 && mXYPoint.y >= 0 && mXYPoint.x < mZoomLayout.getWidth() && mXYPoint.y < mZoomLayout.getHeight() )
				mCornerView.moveCorner(mXYPoint.x, mXYPoint.y);
		} else {
				
			int x = (int) event.getX();
			int y = (int) event.getY();
									
			if ( nNumberPoints == 2 )			
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(true);
			
	
			if ( mTouchMode == Define.MULTI_TOUCH.DRAG ) {
				int deltaX, deltaY;
				// A stored position of 0 counts as no previous point, so the first move does not
				// jump.
				if ( mLastXTouchPos == 0 )
					deltaX = deltaY = 0;
				else {
					deltaX = x - mLastXTouchPos;
					deltaY = y - mLastYTouchPos;
				}
				
				mLastXTouchPos = x;
				mLastYTouchPos = y;
	
				if ( deltaX != 0 || deltaY != 0 ) {
					RectF mapRect = new RectF(0f, 0f, mZoomLayoutWidth, mZoomLayoutHeight);
					Matrix ptrMatrix = mZoomLayout.getImageViewMatrix();
					
					if ( ptrMatrix != null )
						ptrMatrix.mapRect(mapRect);
									
					// The pan applies only when the mapped layout is larger than the layout
					// itself, that is, when zoomed in. Example: a 1000-wide layout at scale 1.5
					// maps to 1500, so it translates.
					if ( mapRect.width() > mZoomLayoutWidth || mapRect.height() > mZoomLayoutHeight )
						mZoomLayout.mOffsetMatrix.postTranslate(deltaX, deltaY);
				}
	
			} else if ( mTouchMode == Define.MULTI_TOUCH.ZOOM ) {
				float newDist = getSpacing(event);
	
				float diff = Math.abs(newDist - mOldDist);
	
				if ( newDist > Define.MIN_DISTANCE && diff > Define.MIN_DISTANCE ) {
					
					mZoomLayout.mIsScale = true;		
	
					// The change is added, not multiplied. Example: a spacing going from 200 to
					// 260 gives 1.3, so mScale rises by 0.3. It is then clamped to MAX_SCALE above
					// and to the base scale below.
					float scale = newDist / mOldDist;					
					mZoomLayout.mScale += (scale - 1);
					
					if ( mZoomLayout.mScale > Define.MAX_SCALE ) {
						mZoomLayout.mScale = Define.MAX_SCALE;
						mZoomLayout.mIsScale = true;
					}
					
					mZoomLayout.mZoomMatrix.reset();
								
					if ( mZoomLayout.mScale < mZoomLayout.mBaseScale ) {
						mZoomLayout.mScale = mZoomLayout.mBaseScale;
						mZoomLayout.mIsScale = false;					
					
						// At the floor the separate base X and Y scales are used, so the image
						// returns to its fitted size.
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mBaseScaleX, mZoomLayout.mBaseScaleY, mMidStart.x, (mZoomLayoutHeight / 2));
					} else
						mZoomLayout.mZoomMatrix.postScale(mZoomLayout.mScale, mZoomLayout.mScale, mMidStart.x, (mZoomLayoutHeight / 2));
													
					mOldDist = newDist;
	
					// Clearing this makes the next two-finger pan start from a fresh midpoint.
					mPrevTouch.x = 0; mPrevTouch.y = 0;
				} else if ( event.getPointerCount() == 2 ) {
					x = (int) (event.getX(0) + event.getX(1)) / 2;
					y = (int) (event.getY(0) + event.getY(1)) / 2;
					
					if ( mPrevTouch.x != 0 || mPrevTouch.y != 0 ) {
						
						int deltaX = x - mPrevTouch.x;
						int deltaY = y - mPrevTouch.y;
	
						if ( deltaX != 0 || deltaY != 0 ) {
	
							RectF mapRect = new RectF(0f, 0f, mZoomLayoutWidth, mZoomLayoutHeight);																
							Matrix ptrMatrix = mZoomLayout.getImageViewMatrix();
							
							if ( ptrMatrix != null )
								ptrMatrix.mapRect(mapRect);
							
	
							if ( mapRect.width() > mZoomLayoutWidth || mapRect.height() > mZoomLayoutHeight )
								mZoomLayout.mOffsetMatrix.postTranslate(deltaX, deltaY);
						}
					}
	
					mPrevTouch.x = x;
					mPrevTouch.y = y;
	
					// The spacing is refreshed so panning does not build up a false zoom
					// difference.
					mOldDist = getSpacing(event);
				}
			}
		}
	}

	/**
	 * Ends the touch gesture and stores the corner positions in image coordinates.
	 */
	private void zoomAndDragUP(int up)
	{
			
		switch ( up ) {
			case MotionEvent.ACTION_UP:
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);									
				nNumberPoints = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:																						
				// Lifting one finger ends zoom and drag; the remaining finger does nothing until
				// the next down.
				mTouchMode = Define.MULTI_TOUCH.NONE;											
															
				mZoomLayout.getParent().requestDisallowInterceptTouchEvent(false);											
		}
		
		// The corners are kept in image coordinates so a layout change, such as a rotation, can
		// map them back to the screen.
		if ( mIsHitCorner ) {			
			mCornerView.getCornerRect(mCornerRectF);
					
			mInverse.reset();
			mPhotoView.getImageViewMatrix().invert(mInverse);
						
			mInverse.mapPoints(mCornerRectF);
		}			
	}
		
	/**
	 * Scratch objects reused on every touch event and by clipImage, all on the UI thread.
	 */
	private Matrix mInverse = new Matrix();
	private float[] mTempXY = new float[2];
	private PointF mXYPoint = new PointF();
	

	/**
	 * Distance between the first two pointers, or from the origin when only one is down. Example:
	 * (100,100) and (400,500) give dx -300 and dy -400, so 500.
	 */
	public static float getSpacing(MotionEvent event){
		float x = event.getX();
		float y = event.getY();
		if (event.getPointerCount() > 1) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Needs at least two pointers. The example above gives (250,300).
	 */
	public static void getMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_editimage);
		init();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Lets the photo view release what it holds when the activity is destroyed.
		if ( mCanRecycled ) {			
			if ( mPhotoView != null ) {
				mPhotoView.uninit();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		
		// The Back key is handled here without calling super, so the default back action does not
		// run. It is ignored while a task runs; in normal mode it offers to delete and recapture,
		// and in clip mode it leaves clip mode.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( !mLoadingDialog.isShowing() ) {
				if ( mll_image_process_bar.getVisibility() == View.VISIBLE )
					showDelImageAlertDialog();
				else
					showClipCorner(false);
			}
		} else
			ret = super.onKeyDown(keyCode, event);
		
		return ret;
	}
	
	private ZoomLayout mZoomLayout = null;
	private float mOldDist;
	private int mTouchMode;// 0: none, 1: drag, 2: zoom
	private int mLastXTouchPos;
	private int mLastYTouchPos;
	private PointF mMidStart = new PointF();
	private PointF mTouchStart = new PointF();
	private int nNumberPoints;
	private int mZoomLayoutWidth, mZoomLayoutHeight;
	
	/**
	 * Builds a popup with three options, each linked to a color constant, and shows a check mark
	 * on the photo's current color.
	 */
	private void showImageColorPWindow()
	{
		mImageColorPW = null;
		
		if ( mImageColorPW == null ) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_image_color, null);		
			
			mPreferenceInfoManager.getPenColor();
			
			final int[] colorList = { Define.ImageColor.Color, Define.ImageColor.Gray, Define.ImageColor.BlackWhite };
			
			int[] ll_Colors = {
					R.id.btn_color, R.id.btn_gray, R.id.btn_black_white				
			};
			
			int[] iv_Checks = {
					R.id.iv_color,
					R.id.iv_gray,
					R.id.iv_black_white					  
			};
			
			int currentColor = PhotoInfoList.get(PhotoInfoList.size() - 1).color;		
			
			for (int i = 0; i < colorList.length; i++) {
				
				final int iColor = colorList[i];
				
				LinearLayout linearLayout = (LinearLayout) view.findViewById(ll_Colors[i]);
				if ( linearLayout != null ) {
					
					linearLayout.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							// Color reloads the original at once. Gray and black/white reuse an
							// existing derived file, or else run changeImage. The light button is
							// enabled again only if the photo was never lightened, and it is
							// always disabled for black/white.
							mImageColorPW.dismiss();
							
							PhotoInfo photoInfo = EditImageActivity.this.getCurrentPhotoInfo();
							
							File file = null;
							
							// The choice is also saved as the preferred color.
							mPreferenceInfoManager.setImageColor(iColor);
							
							switch (iColor) {
								case Define.ImageColor.Color:
									photoInfo.color = iColor;
									
									if ( !mbtn_light.isEnabled() )
										if ( !photoInfo.hasLight )
											mbtn_light.setEnabled(true);									
									
									mPhotoView.reLoadImage();
									return;
								case Define.ImageColor.Gray:
									file = new File(photoInfo.grayPath);
									break;
								case Define.ImageColor.BlackWhite:
									file = new File(photoInfo.blackWhitePath);
									break;
							}	
							
							photoInfo.color = iColor;
							
							if ( iColor == Define.ImageColor.BlackWhite )
								mbtn_light.setEnabled(false);
							else
								if ( !mbtn_light.isEnabled() )
									if ( !photoInfo.hasLight )
										mbtn_light.setEnabled(true);
								
							
							if ( file != null && file.exists() ) {
								mPhotoView.reLoadImage();
							} else {
								changeImage();
							}		
						}
					});
					
				}
				
				if ( currentColor == iColor ) {
					ImageView imageView = (ImageView) view.findViewById(iv_Checks[i]);
					if ( imageView != null )
						imageView.setVisibility(View.VISIBLE);		
				}				
			}
			
			mImageColorPW = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);			
			mImageColorPW.setBackgroundDrawable(new ColorDrawable(0));
		}
					
		mImageColorPW.setFocusable(true);
		mImageColorPW.setOutsideTouchable(true);
		
		View view = mImageColorPW.getContentView();
		// Measuring with unspecified sizes gives the popup's natural size before it is shown.
		view.measure(0, 0);
				
		int popup_window_distance = 15;
		int d50 = (int) getResources().getDimension(R.dimen.tool_height);		
		
		// Centers the popup on the button and places it above the toolbar. Example: a 300-wide
		// popup over a 100-wide button gets x offset -100; y moves up by the popup height plus
		// tool_height plus 15.
		mImageColorPW.showAsDropDown(mbtn_change_color, -view.getMeasuredWidth() / 2 + mbtn_change_color.getWidth() / 2, -(view.getMeasuredHeight() + d50 + popup_window_distance));
	}

	PopupWindow mImageColorPW = null;
	
	/**
	 * Deletes the photo's gray and black/white variants so they are rebuilt from the current image
	 * after an edit; missing files are skipped.
	 */
	private void delTempImage()
	{
		PhotoInfo photoInfo = getCurrentPhotoInfo();
		
		if ( photoInfo != null ) {
			File file = new File(photoInfo.grayPath);
			if ( file.exists() ) {
				try {
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
			file = new File(photoInfo.blackWhitePath);
			if ( file.exists() ) {
				try {
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void changeImage()
	{
		mLoadingDialog.show();
		
		PhotoInfo photoInfo = getCurrentPhotoInfo();
		
		// Only Gray and black/white reach here, so anything other than Gray is treated as
		// black/white.
		if ( photoInfo.color == Define.ImageColor.Gray )
			mImageEditTask = new ImageEditTask(this, IPType.GRAY, photoInfo, null, mImageProcessHandler, false);
		else
			mImageEditTask = new ImageEditTask(this, IPType.BLACK_WHITE, photoInfo, null, mImageProcessHandler, false);
		
		mImageEditTask.execute();
	}
	
	/**
	 * -1 means no earlier press has been seen.
	 */
	private long mLastTouchTime = -1L;
	private Point mPrevTouch = new Point();
	
	private CloudListener mCloudListener = null;
	
	private Handler mHandler = null;
	private Handler mImageProcessHandler = null;
	private ProgressDialog mLoadingDialog = null;
	private ImageEditTask mImageEditTask;
	private PreferenceInfoManager mPreferenceInfoManager = null;
	
	private PhotoView mPhotoView = null;		
	private boolean mCanRecycled = true;	
	/**
	 * Makes the first layout after entering clip mode put the corners on the image bounds.
	 */
	private boolean mIsFirst = true;	
	
	private CornerView mCornerView = null;
	private RectF mValidRegion = new RectF();
	
	private LinearLayout mll_image_process_bar = null;
	private LinearLayout mll_layout_tools = null;
	
	private ImageView mbtn_light = null;
	private ImageView mbtn_change_color = null;
	private TextView mtv_count = null;
	/**
	 * Corner positions in image coordinates, as four x,y pairs.
	 */
	private float[] mCornerRectF = new float[8];
	
	/**
	 * Save flow. With no network or no BLE link, it offers to create the PDF locally. With no
	 * provider, CloudDialog picks one and starts a login. When not logged in, it starts a login
	 * whose success calls this method again. Otherwise the upload dialog opens with
	 * ActionType.BOTH.
	 */
	private void showCreatePDFAndUploadDlgDialog()
	{
		if ( CommonUtility.hasNet(this) ) {
			if ( !mGlobal.mService.isBLEConnected() )
				showReservePDFDialog(getString(R.string.str_reserve_query_on_no_connected));
			else {
				if ( CloudStorageManager.getServiceProvider() == ServiceProvider.NONE ) {
					CloudDialog.newInstance(new Handler(){
                        @Override
                        public void handleMessage (Message msg) {
	                        super.handleMessage(msg);

                            // The chosen provider arrives as an Integer in msg.obj.
                            int iServiceProvider = (Integer) msg.obj;
	                        String cloudType = "";

	                        CloudStorageManager.setServiceProvider(iServiceProvider);

	                        switch (iServiceProvider) {
		                        case ServiceProvider.DROPBOX:
			                        cloudType = Define.CloudName.Dropbox;
			                        break;
		                        case ServiceProvider.GOOGLE_DRIVE:
			                        cloudType = Define.CloudName.Google;
			                        break;
		                        case ServiceProvider.WEIBO_VDISK:
			                        cloudType = Define.CloudName.VDisk;
			                        break;
	                        }
	                        Global.isLogin = true;
	                        mPreferenceInfoManager.setCloudType(cloudType);
                            // The id 0 passed here is the id the cloud listener waits for.
                            if (!mGlobal.mCloudManager.login(EditImageActivity.this, EditImageActivity.this, 0, mCloudListener))
                                toast(getString(R.string.cloud_upload_fail));
                        }
                    }).show(getSupportFragmentManager(), "CloudDialog");
				} else {
					if (!mGlobal.mCloudManager.isLoggedIn(this)) {
						Global.isLogin = true;
						if (!mGlobal.mCloudManager.login(this, this, 0, mCloudListener))
							toast(getString(R.string.cloud_upload_fail));
					} else {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						// Any earlier instance of the dialog fragment is removed before a new one
						// is shown, so only one exists.
						Fragment prev = getFragmentManager().findFragmentByTag("CreatePDFAndUploadDlg");
						if (prev != null)
							ft.remove(prev);
						ft.addToBackStack(null);
						if (!mGlobal.mService.isBLEConnected())
							showReservePDFDialog(getString(R.string.str_reserve_query_on_no_connected));
						else
							CreatePDFAndUploadDlg.newInstance(mHandler, ActionType.BOTH).show(ft, "CreatePDFAndUploadDlg");
					}
				}
			}			
		} else
			this.showReservePDFDialog(getString(R.string.str_reserve_query_on_no_net));
		
	}
	
	private void setCloudListener()
	{
		// Login result: id 0 with return code 0 re-enters the save flow, which now finds the user
		// logged in; any other code shows the upload-failed toast.
		mCloudListener = new CloudListener() {
			
			@Override
			public void onReturn(int id, int rtnCode, String retMessage, Object obj) {
				switch ( id ) {
					
				case 0:
					if ( rtnCode == 0 )
						 showCreatePDFAndUploadDlgDialog();
					else
						toast(getString(R.string.cloud_upload_fail));
					break;
				default:
					break;
				}
				
			}
			
			@Override
			public void onProgress(int id, long current, long all) {
			}
		};
	}
	
	/**
	 * Maps the saved cloud name back to a provider, but only when none is set yet and a saved name
	 * exists.
	 */
	private void setCloudType()
	{
		if ( mPreferenceInfoManager != null && mGlobal.mCloudManager != null ) {			
			if ( mPreferenceInfoManager.getCloudType().length() > 0 ) {
				if ( CloudStorageManager.getServiceProvider() == ServiceProvider.NONE )
					switch ( mPreferenceInfoManager.getCloudType() ) {
						case Define.CloudName.Dropbox:
							CloudStorageManager.setServiceProvider(ServiceProvider.DROPBOX);
							break;
						case Define.CloudName.Google:
							CloudStorageManager.setServiceProvider(ServiceProvider.GOOGLE_DRIVE);
							break;
						case Define.CloudName.VDisk:
							CloudStorageManager.setServiceProvider(ServiceProvider.WEIBO_VDISK);
							break;
					}
			}
		}
	}
	
	/**
	 * Yes creates the PDF without uploading; its export_finish reaches exportFinish, which
	 * finishes for OnlyCreatePDF. No finishes without saving.
	 */
	private void showReservePDFDialog(String message)
	{
		AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(EditImageActivity.this);
		delAlertDialog.setTitle(getString(R.string.app_name));
		delAlertDialog.setMessage(message);
		delAlertDialog.setNegativeButton(getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exit(true);
			}
		});
		
		delAlertDialog.setPositiveButton(getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Fragment prev = getFragmentManager().findFragmentByTag("CreatePDFAndUploadDlg");
						if ( prev != null )
							ft.remove(prev);
						ft.addToBackStack(null);
						
						CreatePDFAndUploadDlg.newInstance(mHandler, ActionType.OnlyCreatePDF).show(ft, "CreatePDFAndUploadDlg");				
					}
				});

		delAlertDialog.show();
	}
		
	private void toast(String msg)
	{
		// Uses a custom text view in place of the default toast layout, so setView must come
		// before show.
		Toast t = new Toast(this);
		t.setDuration(Toast.LENGTH_SHORT);
		
		TextView tv = new TextView(this);
		
		tv.setText(msg);
		tv.setTextColor(Color.parseColor("#228B22"));
		tv.setBackgroundResource(R.drawable.toast_bg);
		
		t.setView(tv);
		t.show();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Closes the upload dialog and stores its share link when the dialog has marked itself for
		// closing.
		if ( CreatePDFAndUploadDlg.needCloseDlg ) {
			CreatePDFAndUploadDlg.closeDlg();		
			storeShareLink();
		}
	}
}
