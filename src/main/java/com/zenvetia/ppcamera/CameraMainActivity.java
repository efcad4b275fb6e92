/*
 * Runs a full-screen capture screen on the device's first back-facing camera. It opens the camera,
 * picks a default 4:3 picture size and puts a ResizableCameraPreview beneath the layout's buttons,
 * then wires popups for color effect, white balance and focus, plus flash, clip and light toggles.
 * A shutter tap sets mIsFocusing and calls takeFocusedPicture, which either captures at once or
 * starts autofocus so that the autoFocus callback captures; mPictureJpeg then stops the preview
 * and starts SaveTask. SaveTask rotates the image by PicRotation, writes it as a JPEG, asks the
 * media scanner to index it, appends a PhotoInfo to EditImageActivity.PhotoInfoList and posts
 * message 0 to the static m_AddPageFinishHandler, which opens EditImageActivity and finishes this
 * activity. Many fields are static and are read or written together with CameraPreview; the camera
 * is released in onStop and reopened in onResume, while an orientation listener rotates the icons
 * and sets PicRotation.
 */
package com.zenvetia.ppcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Face;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zenvetia.signking.R;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.main.PhotoInfo;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps camera, popup and capture state in one activity. The static fields among them live for the
 * whole process, so a new instance starts with the values the previous one left, for example
 * mChooseWhiteBalance.
 */
public class CameraMainActivity extends Activity {
    private ResizableCameraPreview mResizableCameraPreview;
    /**
     * Assigned in every onCreate, so it points at a handler of the most recently created instance.
     * What 0 comes from SaveTask.onPostExecute and moves on to the edit screen; the R.id focus
     * codes redraw one focus frame.
     */
    public static Handler m_AddPageFinishHandler = null;
    public static byte[] picDate;
    Camera mCamera;
    private Parameters mParameters;
    public static final int cameraStartForResult = 2;
    ImageView mSettingBtn, mFocusBtn, mShowPicture, mShutterBtn, mTakeContinuePicture, mVideoBtn;
    private DrawCaptureRect mFrame;
    private Dialog mDialog;
    Drawable m_Gallay;
    Drawable m_TakeContinuePicture;
    ImageView mAwbBtn, mAwbAutoBtn, mAwbCloudyBtn, mAwbFluorescentBtn, mAwbincandescentBtn, mAwbsunlightBtn;
    ImageView mEffectBtn, mEffectAuto, mEffectMono, mEffectNegative, mEffectsepia, mEffectWhiteBoard;
    ImageView mFocusAutoBtn, mFocusMarcoBtn;
    private String mPictureUri;
    private ImageView mWhiteFrame, mRedFrame, mGreenFrame;
    public static boolean isFromTakeOnePicView = false;
    private FrameLayout mLayout;
    /**
     * Both flags are set from SaveTask's worker thread when a save begins; isTakePicture gates the
     * gallery listener attached in onCreate.
     */
    private boolean hasTakePicture = false;
    private boolean isTakeContinuePicture = false;
    private boolean isTakePicture = false;
    View pupEffectLayout, pupFocusLayout, pupSettinglayout;// 弹出框视图
    /**
     * Effect, focus and white-balance popups, built in onCreate and toggled by their buttons.
     */
    private PopupWindow mEffectPopWindow, mFocusgPopWindow, mAwbgPopWindow;// 弹出框
    private ArrayAdapter<String> mCameraPixel;
    private ArrayAdapter<CharSequence> mEffectAdpter, mWhiteBalanceAdpter;
    private MyOrientationEventListener mOrientationListener;
    private static String TABLE_NAME = "ImportJpg";
    private static String ID = "_id";
    private static String NOTEID = "NoteId";
    private static String PAGEID = "PageId";
    private static String PICTUREPATH = "PicturePath";
    private static String ISFINISH = "IsFinish";
    private static String INSERTPAGEINDEX = "InsertPageIndex";
    private static String[] COLUMNS = {ID, NOTEID, PAGEID, PICTUREPATH, ISFINISH, INSERTPAGEINDEX};
    /**
     * Widths matched in initialCameraPictureSize, where the index of the match picks the label.
     * Indexes 0 and 1 (2592 and 2560) share the five-megapixel flag, so at most one of them is
     * listed.
     */
    private int[] mPicturePixelArray = {2592, 2560, 2048, 1600, 1280, 1024, 640, 320};
    private int mCameraId;
    /**
     * Preview size in pixels, read to clamp focus frames in setFocusRect and in the handler, and
     * to size mFrame in onResume.
     */
    static int previewW, previewH;
    /**
     * -1 until the first known reading; it is passed back to Util.roundOrientation as the previous
     * value on each orientation callback.
     */
    private int mOrientation = -1;
    private int mOrientationCompensation = 0;
    boolean mReleaseCamera = false;
    /**
     * Milliseconds the helper threads in takeFocusedPicture and autoFocus sleep.
     */
    Long second = 1000L;
    /**
     * Chosen picture size. It starts as mDefaultPictureSize in onCreate, can be replaced by the
     * pixel spinner listener, and is passed to the preview's size calls and to
     * setChangePicturePixel.
     */
    static int choosePictureSizeWidth, choosePictureSizeHieght;
    static boolean mTouchFocus = false;
    /**
     * Public Pictures directory at class load. mDirectory, built from it, is replaced in init with
     * Global.SKSDDirImagePath, and init runs in onCreate before any capture can start.
     */
    public static String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
    public static String mDirectory = DCIM + "/ZenvetiaCamera";
    /**
     * Degrees SaveTask rotates each saved picture by; rotateIcon rewrites it as the device turns,
     * and it is 0 until then.
     */
    int PicRotation;
    static int[] checkFace = new int[4];
    /**
     * checkFaceDetect holds the id of the first detected face or 0; checkAutoFoucs == 1 selects
     * the immediate-capture branch of takeFocusedPicture and the first branch of autoFocus. Both
     * go back to 0 after a direct capture, and onStop clears checkAutoFoucs. chooseEffect and
     * chooseWhiteBalanceEffect are indexes set by the spinner listeners.
     */
    static int checkFaceDetect = 0, chooseEffect = 0, chooseWhiteBalanceEffect = 0, checkAutoFoucs = 0, checkIntentVideo = 0;
    /**
     * Sizes appended by initialCameraPictureSize in the same order as mPixelList labels, so a
     * spinner position picks the matching size; it is created empty in each onCreate.
     */
    ArrayList<Size> mInitialSize;
    /**
     * [0] is the display width minus the camera_tool_height dimension, [1] the display height,
     * both in pixels.
     */
    public static int[] windowsSize = new int[2];
    public static int[] mPreviewWidthHeight = new int[2];
    public static int mRotateAngle = 0;
    /**
     * Blocks further shutter taps while focus or capture runs. The shutter button sets it; a
     * failed autofocus, the red and green frame messages, onResume and onDestroy clear it.
     */
    public static boolean mIsFocusing = false;
    int mOrienAngle;
    public static int mPicViewInterval = 0;
    boolean mFlashOn = false;
    boolean mCheckmManuallyFocusSwitch = false;
    int mPicViewStarY = 0, mPicViewEndY = 0;
    /**
     * Set by initalCameraPicSize and kept for later calls, since that method only fills it while
     * it is null.
     */
    Size mDefaultPictureSize;
    /**
     * mChooseFocus is 0 for auto and 1 for macro, set by the focus popup together with its icon
     * and reset to 0 in onResume; no camera parameter is set from it here.
     */
    static int mChooseWhiteBalance = 0, mChooseFocus = 0;
    /**
     * Labels for mCameraPixel, replaced by a new list on each initialCameraPictureSize call.
     */
    ArrayList<String> mPixelList;
    /**
     * Upper-case names the effect spinner listener matches to get an index; mChooseArray holds the
     * camera parameter value at the same index, so both arrays must keep one order.
     */
    String[] mEffectArray = {"NONE", "MONO", "NEGATIVE", "SOLARIZE", "SEPIA", "POSTERIZE", "WHITEBOARD", "BLACKBOARD", "AQUA", "EMBOSS", "SKETCH", "NEON"};
    String[] mChooseArray = {"none", "mono", "negative", "solarize", "sepia", "posterize", "whiteboard", "blackboard", "aqua", "emboss", "sketch", "neon"};
    /**
     * Order must match the mChooseWhiteBalance values 0..4 set by the white-balance buttons.
     */
    String[] mChooseWhiteBalanceArray = {"auto", "cloudy-daylight", "fluorescent", "incandescent", "daylight"};
    /**
     * Position indexes mInitialSize directly, which holds only when the spinner's adapter is
     * backed by mPixelList, built in step with it.
     */
    private AdapterView.OnItemSelectedListener mSpnPixelListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            choosePictureSizeWidth = mInitialSize.get(position).width;
            choosePictureSizeHieght = mInitialSize.get(position).height;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Linear search of the selected text in mEffectArray; text with no match leaves chooseEffect
     * unchanged. Position is ignored, so the adapter order need not match the array.
     */
    private AdapterView.OnItemSelectedListener mSpnEffectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            for (int i = 0; i < mEffectArray.length; i++) {
                if (mEffectArray[i].equals(parent.getSelectedItem().toString())) {
                    chooseEffect = i;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Matches against the lower-case parameter values, so the spinner text must equal one of them
     * exactly, such as cloudy-daylight, to change chooseWhiteBalanceEffect.
     */
    private AdapterView.OnItemSelectedListener mSpnWhiteBalanceListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            for (int i = 0; i < mChooseWhiteBalanceArray.length; i++) {
                if (mChooseWhiteBalanceArray[i].equals(parent.getSelectedItem().toString())) {
                    chooseWhiteBalanceEffect = i;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private PreferenceInfoManager mPreferenceInfoManager = null;// 設定儲存管理器
    private LinearLayout mll_image_setting_bar = null;// 图片设置栏
    private Handler mHideToolBarHandler = null;
    private RelativeLayout mbtn_flash_check = null;
    private RelativeLayout mbtn_clip = null;
    private RelativeLayout mbtn_light = null;
    private ImageView miv_flash_check = null;
    private ImageView miv_clip = null;
    private ImageView miv_light = null;
    /**
     * Created in init, shown before a capture in autoFocus and dismissed by handler message 0.
     */
    private ProgressDialog mLoadingDialog = null;
    /**
     * Posted 5000 ms after resetToolMenu's button shows the settings bar; removeCallbacks drops
     * any copies still queued, so the hide runs once.
     */
    private Runnable mHideToolBarRunnable = new Runnable() {
        @Override
        public void run() {
            mll_image_setting_bar.setVisibility(View.INVISIBLE);
            mHideToolBarHandler.removeCallbacks(mHideToolBarRunnable);
        }
    };

    /**
     * Opens the camera and builds the whole screen once. Order matters: initalCameraPicSize must
     * run before mDefaultPictureSize is read, the popup windows must exist before any button can
     * be clicked, and init runs last to create mLoadingDialog, the focus frames and the preference
     * manager that the handler and listeners use later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 自动去status bar
        mOrientationListener = new MyOrientationEventListener(this);
        mOrientationListener.enable();
        mInitialSize = new ArrayList<Size>();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        windowsSize[0] = dm.widthPixels;
        windowsSize[1] = dm.heightPixels;
        // camera_tool_height is a dimension resource, so getDimension returns pixels; for a
        // 1920-pixel width and a 330-pixel tool height, windowsSize[0] becomes 1590.
        float dp110 = getResources().getDimension(R.dimen.camera_tool_height);
        windowsSize[0] = (int) (windowsSize[0] - dp110);
        // requestWindowFeature has to come before setContentView, since the framework rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera_two);
        m_Gallay = this.getResources().getDrawable(R.drawable.ic_menu_gallery);
        // The drawable tinted gray by the continuous-shot toggle below.
        m_TakeContinuePicture = this.getResources().getDrawable(R.drawable.take_two);
        mLayout = (FrameLayout) findViewById(R.id.main);
        Rect rect = new Rect();
        mLayout.getDrawingRect(rect);
        mShutterBtn = (ImageView) findViewById(R.id.imageView_camera);
        mSettingBtn = (ImageView) findViewById(R.id.imageView_setting);
        mSettingBtn.setBackground(getResources().getDrawable(R.drawable.ic_flash_off_holo_light));
        mShowPicture = (ImageView) findViewById(R.id.imageView_gallery);
        mAwbBtn = (ImageView) findViewById(R.id.imageView_awb);
        mFocusBtn = (ImageView) findViewById(R.id.imageView_focus);
        mAwbBtn.setBackground(getResources().getDrawable(R.drawable.ic_white_balance_auto_holo_light)); // 设置初始值为AWB模式
        mFocusBtn.setBackground(getResources().getDrawable(R.drawable.ic_focus_background)); // 設置初始值為自動對焦模式
        mEffectBtn = (ImageView) findViewById(R.id.imageView_effect);
        mTakeContinuePicture = (ImageView) findViewById(R.id.imageView_take_two);
        // mCamera is still null on a fresh instance, so this opens a camera; Camera.open() with no
        // argument takes the first back-facing one.
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        Camera.Parameters params = mCamera.getParameters();
        // Fills mDefaultPictureSize, read on the next two lines.
        initalCameraPicSize(params);
        choosePictureSizeWidth = mDefaultPictureSize.width;
        choosePictureSizeHieght = mDefaultPictureSize.height;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // Preview size chosen by ResizableCameraPreview for the picture size; only its width is
        // used below.
        Size previewSize = ResizableCameraPreview.getOptimalPreviewSize(this, sizes, choosePictureSizeWidth, choosePictureSizeHieght);
        // Half the width left after the button area and the preview: with windowsSize[0] at 1590,
        // a 200-pixel reduce dimension and a 1280 preview, this is 55 and previewEndX is 1535.
        int viewIntervalWidth = (windowsSize[0] - (int) getResources().getDimension(R.dimen.camera_bottom_btn_reduce) - previewSize.width) / 2;
        int previewEndX = windowsSize[0] - viewIntervalWidth;
        // The width minus half the spare width: (1590 - 1280) / 2 is 155, so mPicViewStarY is
        // 1435.
        mPicViewStarY = windowsSize[0] - (windowsSize[0] - previewSize.width) / 2;

        mResizableCameraPreview = new ResizableCameraPreview(this, choosePictureSizeWidth, choosePictureSizeHieght, mCamera);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // Index 0 makes the preview the first child of the FrameLayout, drawn beneath the buttons
        // from the layout.
        mLayout.addView(mResizableCameraPreview, 0, layoutParams);
        // Effect and white-balance entries come from array resources, picture-size labels from
        // mPixelList.
        mEffectAdpter = ArrayAdapter.createFromResource(this, R.array.effectList, android.R.layout.simple_spinner_item);
        mEffectAdpter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mWhiteBalanceAdpter = ArrayAdapter.createFromResource(this, R.array.whitebalanceList, android.R.layout.simple_spinner_item);
        mWhiteBalanceAdpter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCameraPixel = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPixelList);
        mCameraPixel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Opens CameraShowPicture with the last saved path under the key filePath, and only once a
        // save has started.
        mShowPicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTakePicture == true) {
                    Intent intentShowPic = new Intent();
                    Bundle filePath = new Bundle();
                    filePath.putString("filePath", mPictureUri);
                    intentShowPic.putExtras(filePath);
                    intentShowPic.setClass(CameraMainActivity.this, CameraShowPicture.class);
                    startActivity(intentShowPic);
                }
            }
        });
        // Toggles the continuous-shot flag; the gray MULTIPLY filter darkens the shared drawable
        // while it is on.
        mTakeContinuePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTakeContinuePicture) {
                    m_TakeContinuePicture.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY);
                    mTakeContinuePicture.setImageDrawable(m_TakeContinuePicture);
                    isTakeContinuePicture = true;
                } else {
                    m_TakeContinuePicture.clearColorFilter();
                    isTakeContinuePicture = false;
                }
            }
        });
        // Each of these three buttons toggles its own popup, showing it below itself; the popups
        // are built further down in onCreate, before any click can reach here.
        mEffectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CameraMainActivity.this.mEffectPopWindow.isShowing()) {
                    CameraMainActivity.this.mEffectPopWindow.dismiss();
                } else {
                    CameraMainActivity.this.mEffectPopWindow.showAsDropDown(mEffectBtn);
                }
            }
        });
        mAwbBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CameraMainActivity.this.mAwbgPopWindow.isShowing()) {
                    CameraMainActivity.this.mAwbgPopWindow.dismiss();
                } else {
                    CameraMainActivity.this.mAwbgPopWindow.showAsDropDown(mAwbBtn);
                }
            }
        });
        mFocusBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CameraMainActivity.this.mFocusgPopWindow.isShowing()) {
                    CameraMainActivity.this.mFocusgPopWindow.dismiss();
                } else {
                    CameraMainActivity.this.mFocusgPopWindow.showAsDropDown((mFocusBtn));
                }
            }
        });
        LayoutInflater effectInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pupEffectLayout = effectInflater.inflate(R.layout.camera_poppuwindow_effect, null);
        mEffectPopWindow = new PopupWindow(pupEffectLayout);
        // A focusable popup takes key input, so back closes the popup before reaching the
        // activity.
        mEffectPopWindow.setFocusable(true);
        mEffectAuto = (ImageView) pupEffectLayout.findViewById(R.id.imageView_autoeffect);
        mEffectMono = (ImageView) pupEffectLayout.findViewById(R.id.imageView_monoeffect);
        mEffectNegative = (ImageView) pupEffectLayout.findViewById(R.id.imageView_negativeffect);
        mEffectsepia = (ImageView) pupEffectLayout.findViewById(R.id.imageView_sepiaeffect);
        mEffectWhiteBoard = (ImageView) pupEffectLayout.findViewById(R.id.imageView_whiteboardffect);
        // measure(0, 0) passes UNSPECIFIED specs, so each icon takes its natural size. The window
        // is one icon wide and five icon widths high, one per entry, so a 96-pixel icon gives a 96
        // by 480 window; this assumes square icons.
        mEffectAuto.measure(0, 0);
        mEffectMono.measure(0, 0);
        mEffectNegative.measure(0, 0);
        mEffectsepia.measure(0, 0);
        mEffectWhiteBoard.measure(0, 0);
        mEffectPopWindow.setWidth(mEffectAuto.getMeasuredWidth());
        mEffectPopWindow.setHeight(mEffectAuto.getMeasuredWidth() * 5);
        // Each effect entry passes the camera's lower-case value to setColorEffects, which skips
        // values the device does not list, then closes the popup; the effect button's icon stays
        // as it is.
        mEffectAuto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorEffects("none");
                mEffectPopWindow.dismiss();
            }
        });
        mEffectMono.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorEffects("mono");
                mEffectPopWindow.dismiss();
            }
        });
        mEffectNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorEffects("negative");
                mEffectPopWindow.dismiss();
            }
        });
        mEffectsepia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorEffects("sepia");
                mEffectPopWindow.dismiss();
            }
        });
        mEffectWhiteBoard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorEffects("whiteboard");
                mEffectPopWindow.dismiss();
            }
        });
        LayoutInflater focusInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        pupFocusLayout = focusInflater.inflate(R.layout.camera_poppuwindow_focus, null);
        mFocusgPopWindow = new PopupWindow(pupFocusLayout);
        mFocusgPopWindow.setFocusable(true);
        mFocusMarcoBtn = (ImageView) pupFocusLayout.findViewById(R.id.imageView_macro);
        mFocusAutoBtn = (ImageView) pupFocusLayout.findViewById(R.id.imageView_autofocus);
        mFocusMarcoBtn.measure(0, 0);
        mFocusAutoBtn.measure(0, 0);
        // Two entries, so the height is two icon widths.
        mFocusgPopWindow.setWidth(mFocusAutoBtn.getMeasuredWidth());
        mFocusgPopWindow.setHeight(mFocusAutoBtn.getMeasuredWidth() * 2);
        // Records macro in mChooseFocus and swaps the icon; no camera focus mode is set here.
        mFocusMarcoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChooseFocus = 1;
                mFocusBtn.setBackground(getResources().getDrawable(R.drawable.ic_focus_marco_background));
                mFocusgPopWindow.dismiss();
            }
        });
        mFocusAutoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mChooseFocus = 0;
                mFocusBtn.setBackground(getResources().getDrawable(R.drawable.ic_focus_background));
                mFocusgPopWindow.dismiss();
            }
        });
        // 设置PopuWindow
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // White-balance popup, five entries high; each button below applies its mode only when
        // getSupportedWhiteBalance lists it.
        pupSettinglayout = inflater.inflate(R.layout.camera_poppuwindow_setting, null);
        mAwbgPopWindow = new PopupWindow(pupSettinglayout);
        mAwbgPopWindow.setFocusable(true);
        mAwbAutoBtn = (ImageView) pupSettinglayout.findViewById(R.id.imageView_auto);
        mAwbCloudyBtn = (ImageView) pupSettinglayout.findViewById(R.id.imageView_cloudy);
        mAwbFluorescentBtn = (ImageView) pupSettinglayout.findViewById(R.id.imageView_fluorescent);
        mAwbincandescentBtn = (ImageView) pupSettinglayout.findViewById(R.id.imageView_incandescent);
        mAwbsunlightBtn = (ImageView) pupSettinglayout.findViewById(R.id.imageView_sunlight);
        mAwbAutoBtn.measure(0, 0);
        mAwbCloudyBtn.measure(0, 0);
        mAwbFluorescentBtn.measure(0, 0);
        mAwbincandescentBtn.measure(0, 0);
        mAwbsunlightBtn.measure(0, 0);
        mAwbgPopWindow.setWidth(mAwbAutoBtn.getMeasuredWidth());
        mAwbgPopWindow.setHeight(mAwbAutoBtn.getMeasuredWidth() * 5);
        mAwbAutoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> supported = params.getSupportedWhiteBalance();
                if (supported != null) {
                    for (String ce : supported) {
                        if (ce.equals("auto")) {
                            params.setWhiteBalance("auto");
                            mCamera.setParameters(params);
                            // mChooseWhiteBalance indexes mChooseWhiteBalanceArray (0 auto to 4
                            // daylight), and onResume reapplies it. It changes only when the
                            // device supports the mode, while the icon changes regardless.
                            mChooseWhiteBalance = 0;
                            break;
                        }
                    }
                }
                mAwbBtn.setBackground(CameraMainActivity.this.getResources().getDrawable(R.drawable.ic_white_balance_auto_holo_light));
                mAwbgPopWindow.dismiss();
            }
        });
        // Same pattern as auto with index 1, which maps back to cloudy-daylight in
        // mChooseWhiteBalanceArray.
        mAwbCloudyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> supported = params.getSupportedWhiteBalance();
                if (supported != null) {
                    for (String ce : supported) {
                        if (ce.equals("cloudy-daylight")) {
                            params.setWhiteBalance("cloudy-daylight");
                            mCamera.setParameters(params);
                            mChooseWhiteBalance = 1;
                            break;
                        }
                    }
                }
                mAwbBtn.setBackground(CameraMainActivity.this.getResources().getDrawable(R.drawable.ic_white_balance_cloudy_holo_light));
                mAwbgPopWindow.dismiss();
            }
        });
        // Same pattern with index 2, fluorescent.
        mAwbFluorescentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> supported = params.getSupportedWhiteBalance();
                if (supported != null) {
                    for (String ce : supported) {
                        if (ce.equals("fluorescent")) {
                            params.setWhiteBalance("fluorescent");
                            mCamera.setParameters(params);
                            mChooseWhiteBalance = 2;
                            break;
                        }
                    }
                }
                mAwbBtn.setBackground(CameraMainActivity.this.getResources().getDrawable(R.drawable.ic_white_balance_fluorescent_holo_light));
                mAwbgPopWindow.dismiss();
            }
        });
        // Same pattern with index 3, incandescent.
        mAwbincandescentBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> supported = params.getSupportedWhiteBalance();
                if (supported != null) {
                    for (String ce : supported) {
                        if (ce.equals("incandescent")) {
                            params.setWhiteBalance("incandescent");
                            mCamera.setParameters(params);
                            mChooseWhiteBalance = 3;
                            break;
                        }
                    }
                }
                mAwbBtn.setBackground(CameraMainActivity.this.getResources().getDrawable(R.drawable.ic_white_balance_incandescent_holo_light));
                mAwbgPopWindow.dismiss();
            }
        });
        // Same pattern with index 4, daylight.
        mAwbsunlightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> supported = params.getSupportedWhiteBalance();
                if (supported != null) {
                    for (String ce : supported) {
                        if (ce.equals("daylight")) {
                            params.setWhiteBalance("daylight");
                            mCamera.setParameters(params);
                            mChooseWhiteBalance = 4;
                            break;
                        }
                    }
                }
                mAwbBtn.setBackground(CameraMainActivity.this.getResources().getDrawable(R.drawable.ic_white_balance_sunlight_holo_light));
                mAwbgPopWindow.dismiss();
            }
        });
        // Flips mFlashOn and the icon even when setFlashMode finds the mode unlisted and changes
        // nothing. This button and the flash check button in init share mFlashOn, but each updates
        // only its own icon.
        mSettingBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlashOn == false) {
                    setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    mSettingBtn.setBackground(getResources().getDrawable(R.drawable.ic_flash_on_holo_light));
                    mFlashOn = true;
                } else {
                    setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mSettingBtn.setBackground(getResources().getDrawable(R.drawable.ic_flash_off_holo_light));
                    mFlashOn = false;
                }
            }
        });
        // The mIsFocusing guard drops taps until the current focus or capture ends. Unless
        // checkAutoFoucs is 1, the white frame is placed near the preview center first: a 1280 by
        // 720 layout puts it at 640, 310 before setFocusRect clamps it. Any failure here is
        // rethrown unchecked.
        mShutterBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsFocusing) {
                    mIsFocusing = true;
                    if (checkAutoFoucs == 1) {
                        takeFocusedPicture();
                    } else {
                        try {
                            removeAllFrame();
                            setFocusRect(mWhiteFrame, CameraPreview.m_static_Camera_Preview_Layout[0] / 2, CameraPreview.m_static_Camera_Preview_Layout[1] / 2 - 50);
                            takeFocusedPicture();
                        } catch (Exception e) {
                            throw new RuntimeException("can not create focus Frame " + e);
                        }
                    }
                }
            }
        });
        // Created in onCreate, so it handles messages on the main thread. Every focus code first
        // clamps x: when it exceeds previewW - 100 it becomes previewW - 70, so with previewW 1280
        // an x of 1200 turns into 1210, and y is raised by 30.
        m_AddPageFinishHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Sent when a save ends: closes the loading dialog shown before capture, opens the
                // edit screen with isBack false, then finishes.
                if (msg.what == 0) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    EditImageActivity.isBack = false;
                    Intent intent = new Intent(CameraMainActivity.this, EditImageActivity.class);
                    startActivity(intent);
                    CameraMainActivity.this.finish();
                } else if (msg.what == R.id.focus_White) {
                    removeAllFrame();
                    if (CameraPreview.m_static_touchFrame[0] > previewW - 100) {
                        CameraPreview.m_static_touchFrame[0] = previewW - 70;
                    }
                    setFocusRect(mWhiteFrame, CameraPreview.m_static_touchFrame[0], CameraPreview.m_static_touchFrame[1] - 30);
                } else if (msg.what == R.id.focus_Red) {
                    removeAllFrame();
                    if (CameraPreview.m_static_touchFrame[0] > previewW - 100) {
                        CameraPreview.m_static_touchFrame[0] = previewW - 70;
                    }
                    setFocusRect(mRedFrame, CameraPreview.m_static_touchFrame[0], CameraPreview.m_static_touchFrame[1] - 30);
                    mIsFocusing = false;
                    CameraPreview.initialZoomTemp = false;
                } else if (msg.what == R.id.focus_Green) {
                    removeAllFrame();
                    if (CameraPreview.m_static_touchFrame[0] > previewW - 100) {
                        CameraPreview.m_static_touchFrame[0] = previewW - 70;
                    }
                    setFocusRect(mGreenFrame, CameraPreview.m_static_touchFrame[0], CameraPreview.m_static_touchFrame[1] - 30);
                    mIsFocusing = false;
                    CameraPreview.initialZoomTemp = false;
                } else if (msg.what == R.id.remove_focus_frame) {
                    removeAllFrame();
                }
                super.handleMessage(msg);
            }
        };
        // resetToolMenu's listener uses mll_image_setting_bar and mHideToolBarHandler from init,
        // which works because they are read only on a click, after init has run.
        resetToolMenu();
        init();
    }

    /**
     * Hides all three frames so the next setFocusRect leaves only one visible.
     */
    private void removeAllFrame() {
        mWhiteFrame.setVisibility(ImageView.INVISIBLE);
        mRedFrame.setVisibility(ImageView.INVISIBLE);
        mGreenFrame.setVisibility(ImageView.INVISIBLE);
    }

    /**
     * Picks the default picture size. The fallback starts at one end of the list: the last entry
     * when the first is wider than the last, else the first. Then every size within 0.01 of the
     * 1.33 ratio is tested, and one whose area lies between 1,800,000 and 6,500,000 wins when
     * closest to 5,000,000. For example 2592x1944 (area 5,038,848, off by 38,848) beats 2048x1536
     * (3,145,728), while 1920x1080 (ratio 1.78) is skipped.
     */
    private void initalCameraPicSize(Camera.Parameters params) {
        List<Camera.Size> supported = params.getSupportedPictureSizes();
        float ratio = 1.33F;
        int counting_supported = 0, iDelta = Integer.MAX_VALUE;
        Camera.Size defaultSize;
        // The count equals supported.size(); an empty list makes supported.get(0) below throw.
        for (Camera.Size size : supported) {
            counting_supported++;
        }
        int supportedEnd = counting_supported;
        boolean pixelStartAtZero;
        if (supported.get(0).width > supported.get(supportedEnd - 1).width) {
            pixelStartAtZero = true;
        } else {
            pixelStartAtZero = false;
        }
        if (pixelStartAtZero == false) {
            defaultSize = supported.get(0);
        } else {
            defaultSize = supported.get(supported.size() - 1);
        }
        for (Camera.Size size : supported) {
            int temp;
            float sRatio = (float) size.width / size.height;
            // 4:3 sizes give 1.3333, within 0.01 of 1.33; 3:2 (1.5) and 16:9 sizes fall outside.
            if (Math.abs(ratio - sRatio) < 0.01) {
                int iRegion = size.width * size.height;
                if (1800000 <= iRegion && 6500000 >= iRegion) {
                    if (iDelta > (temp = Math.abs(iRegion - 5000000))) {
                        iDelta = temp;
                        mDefaultPictureSize = size;
                    }
                } else {
                    // A 4:3 size outside the area range becomes the fallback, so a camera without
                    // an in-range size still gets a 4:3 picture.
                    defaultSize = size;
                }
            }
        }
        // Reached only when no in-range 4:3 size was found. mDefaultPictureSize is never reset, so a later call
        // keeps the first result.
        if (mDefaultPictureSize == null) {
            mDefaultPictureSize = defaultSize;
        }
    }

    /**
     * 初始化拍照像素
     */
    public void initialCameraPictureSize(Camera.Parameters params) {
        // Builds the pixel choices. Each resource candidate is parsed as WxH in resource order, so
        // 2592x1944 splits at index 4 into 2592 and 1944. A device size equal to it whose width is
        // in mPicturePixelArray goes into mInitialSize with its label in mPixelList, but only the
        // first per bucket, so a later candidate of the same width or bucket is dropped. A
        // candidate without x makes substring throw.
        boolean checkFiveMPixel = false, checkTreeMPixel = false, checkTwoMPixel = false, checkOnePointThreeMPixel = false, checkFOneMPixel = false, checkVGAPixel = false, checkQVGAPixel = false;
        List<Camera.Size> supported = params.getSupportedPictureSizes();
        mPixelList = new ArrayList<String>();
        if (supported != null) {
            String[] candidate = getResources().getStringArray(R.array.pref_camera_picturesize_entryvalues);
            for (int i = 0; i < getResources().getStringArray(R.array.pref_camera_picturesize_entryvalues).length; i++) {
                int index = candidate[i].indexOf('x');
                int width = Integer.parseInt(candidate[i].substring(0, index));
                int height = Integer.parseInt(candidate[i].substring(index + 1));
                for (Camera.Size size : supported) {
                    if (size.width == width && size.height == height) {
                        for (int x = 0; x < mPicturePixelArray.length; x++) {
                            if (size.width == mPicturePixelArray[x]) {
                                switch (x) {
                                    case 0:
                                        if (!checkFiveMPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.Five2592));
                                        }
                                        checkFiveMPixel = true;
                                        break;
                                    case 1:
                                        if (!checkFiveMPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.Five2560));
                                        }
                                        checkFiveMPixel = true;
                                        break;
                                    case 2:
                                        if (!checkTreeMPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.Three2048));
                                        }
                                        checkTreeMPixel = true;
                                        break;
                                    case 3:
                                        if (!checkTwoMPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.Two1600));
                                        }
                                        checkTwoMPixel = true;
                                        break;
                                    case 4:
                                        if (!checkOnePointThreeMPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.OnePointThree1280));
                                        }
                                        checkOnePointThreeMPixel = true;
                                        break;
                                    case 5:
                                        if (!checkFOneMPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.One1024));
                                        }
                                        checkFOneMPixel = true;
                                        break;
                                    case 6:
                                        if (!checkVGAPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.VGA640));
                                        }
                                        checkVGAPixel = true;
                                        break;
                                    case 7:
                                        if (!checkQVGAPixel) {
                                            mInitialSize.add(size);
                                            mPixelList.add(getString(R.string.QVGA320));
                                        }
                                        checkQVGAPixel = true;
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies zoomValue when it is at most getMaxZoom; larger values are ignored without notice.
     */
    public void setZoom(int zoomValue) {
        Camera.Parameters params = mCamera.getParameters();
        int zoomMax = params.getMaxZoom();
        if (zoomValue <= zoomMax) {
            params.setZoom(zoomValue);
            mCamera.setParameters(params);
        }
    }

    /**
     * Applies the mode only if the device lists it; a null list or an unlisted mode leaves the
     * camera unchanged.
     */
    protected void setAutWhiteBalance(String chooseWhiteBalance) {
        Camera.Parameters params = mCamera.getParameters();
        List<String> supported = params.getSupportedWhiteBalance();
        if (supported != null) {
            for (String ce : supported) {
                if (ce.equals(chooseWhiteBalance)) {
                    params.setWhiteBalance(chooseWhiteBalance);
                    mCamera.setParameters(params);
                    break;
                }
            }
        }
    }

    /**
     * Sets the chosen size without checking the supported list. The values come from
     * mDefaultPictureSize or mInitialSize, both taken from getSupportedPictureSizes, and
     * Camera.setParameters throws a RuntimeException on a size it rejects.
     */
    protected void setChangePicturePixel() {
        Camera.Parameters params = mCamera.getParameters();
        params.setPictureSize(choosePictureSizeWidth, choosePictureSizeHieght);
        mCamera.setParameters(params);
    }

    /**
     * Same check as setAutWhiteBalance against getSupportedColorEffects; the effect popup calls it
     * with lower-case names such as sepia.
     */
    protected void setColorEffects(String chooseEffect) {
        Camera.Parameters params = mCamera.getParameters();
        List<String> supported = params.getSupportedColorEffects();
        if (supported != null) {
            for (String ce : supported) {
                if (ce.equals(chooseEffect)) {
                    params.setColorEffect(chooseEffect);
                    mCamera.setParameters(params);
                    break;
                }
            }
        }
    }

    /**
     * Applies a flash mode only when listed, so on a camera without flash, where the list can be
     * null, it does nothing.
     */
    protected void setFlashMode(String flashMode) {
        Camera.Parameters params = mCamera.getParameters();
        List<String> supported = params.getSupportedFlashModes();
        if (supported != null) {
            for (String fm : supported) {
                if (fm.equals(flashMode)) {
                    params.setFlashMode(flashMode);
                    mCamera.setParameters(params);
                    break;
                }
            }
        }
    }

    /**
     * 拍照
     */
    public void takeFocusedPicture() {
        // Without a touch-focus or face result, this path focuses first and lets the autoFocus
        // callback take the picture. Flash is forced to "on" or "off" from mFlashOn, not to
        // the "auto" the toggle applied.
        if (checkAutoFoucs == 0 && checkFaceDetect == 0) {
            mParameters = mCamera.getParameters();
            if (mFlashOn) {
                mParameters.setFlashMode("on");
            } else {
                mParameters.setFlashMode("off");
            }
            mCamera.setParameters(mParameters);
            // The autoFocus callback finishes the shot; mIsFocusing stays true until it captures
            // or fails.
            mCamera.autoFocus(autoFocus);
        } else if (checkAutoFoucs == 1 || checkFaceDetect != 0) {
            mParameters = mCamera.getParameters();
            mParameters.setJpegQuality(100);
            if (mFlashOn) {
                mParameters.setFlashMode("on");
            } else {
                mParameters.setFlashMode("off");
            }
            mCamera.setParameters(mParameters);
            mCamera.takePicture(mShutter, null, mPictureJpeg);
            mTouchFocus = false;
            // This thread only sleeps for second ms on its own; the flag resets below run at once,
            // not after the delay.
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(second);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // Resetting both makes the next shutter tap go through autofocus again.
            checkAutoFoucs = 0;
            checkFaceDetect = 0;
        }
    }

    /**
     * Called when autofocus ends. With checkAutoFoucs 1 it captures whatever the result, marking
     * success red and failure green; otherwise success is marked green and captured, and failure
     * is marked red and reopens the shutter by clearing mIsFocusing. The loading dialog shown
     * before capture is dismissed by handler message 0.
     */
    AutoFocusCallback autoFocus = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            removeAllFrame();
            if (checkAutoFoucs == 1) {
                if (success) {
                    setFocusRect(mRedFrame, CameraPreview.m_static_Camera_Preview_Layout[0] / 2, CameraPreview.m_static_Camera_Preview_Layout[1] / 2 - 50);
                } else {
                    setFocusRect(mGreenFrame, CameraPreview.m_static_Camera_Preview_Layout[0] / 2, CameraPreview.m_static_Camera_Preview_Layout[1] / 2 - 50);
                }
                // Reads and writes back the current parameters unchanged before the capture.
                mParameters = mCamera.getParameters();
                mCamera.setParameters(mParameters);
                if (!mLoadingDialog.isShowing()) {
                    mLoadingDialog.show();
                }
                camera.takePicture(mShutter, null, mPictureJpeg);
                // Hands the same camera back to the preview right after the capture request.
                mResizableCameraPreview.setCamera(mCamera);
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(second);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                if (success) {
                    setFocusRect(mGreenFrame, CameraPreview.m_static_Camera_Preview_Layout[0] / 2, CameraPreview.m_static_Camera_Preview_Layout[1] / 2 - 50);
                    mParameters = mCamera.getParameters();
                    mCamera.setParameters(mParameters);
                    if (!mLoadingDialog.isShowing()) {
                        mLoadingDialog.show();
                    }
                    camera.takePicture(mShutter, null, mPictureJpeg);
                    mResizableCameraPreview.setCamera(mCamera);
                } else {
                    setFocusRect(mRedFrame, CameraPreview.m_static_Camera_Preview_Layout[0] / 2, CameraPreview.m_static_Camera_Preview_Layout[1] / 2 - 50);
                    mIsFocusing = false;
                }
            }
        }
    };

    /**
     * Empty callback for the autofocus started from face detection; its result is not used.
     */
    AutoFocusCallback autoFocusContinuusDetect = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };
    ShutterCallback mShutter = new ShutterCallback() {
        public void onShutter() {
        }
    };
    /**
     * Receives the JPEG bytes. Stopping the preview keeps the last frame on screen while SaveTask
     * writes the file off the main thread.
     */
    PictureCallback mPictureJpeg = new PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            removeAllFrame();
            camera.stopPreview();
            SaveTask saveTask = new SaveTask(data);
            saveTask.execute();
        }
    };

    /**
     * Writes one capture. doInBackground runs on a worker thread and also sets the activity's
     * fields and the shared PhotoInfoList; onPostExecute runs on the main thread and signals the
     * handler.
     */
    public class SaveTask extends AsyncTask<Long, Integer, Long> {
        private byte[] data;

        public SaveTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected Long doInBackground(Long... params) {
            {
                hasTakePicture = true;
                isTakePicture = true;
                // The name comes from the current time in milliseconds; PhotoInfo turns it into
                // colorPath, the file actually written.
                String pic_name = mDirectory + "/IMG_" + String.valueOf(System.currentTimeMillis());
                PhotoInfo photoInfo = new PhotoInfo(pic_name);
                String pic_path = photoInfo.colorPath;

                File pictureDirectory = new File(mDirectory);
                // mkdirs creates every missing parent of the save directory as well.
                if (!pictureDirectory.exists()) {
                    pictureDirectory.mkdirs();
                }

                FileOutputStream foss = null;
                try {
                    foss = new FileOutputStream(pic_path);
                    // Decoding, rotating by PicRotation and recompressing at quality 100 replaces
                    // the camera's own JPEG encoding.
                    Bitmap bi = rotatePic(data, PicRotation);
                    bi.compress(CompressFormat.JPEG, 100, foss);
                    foss.close();
                } catch (IOException e) {
                    throw new RuntimeException("can not save Picture " + e);
                } finally {
                    String[] forOSPicturepaths = {pic_path};
                    // The media scan lets the gallery and other apps see the new file.
                    MediaScannerConnection.scanFile(CameraMainActivity.this, forOSPicturepaths, null, null);
                }
                // Last saved path, read by the gallery listener attached in onCreate.
                mPictureUri = pic_path;

                // The color setting from preferences is stored with the photo before it joins
                // EditImageActivity.PhotoInfoList.
                photoInfo.color = mPreferenceInfoManager.getImageColor();
                EditImageActivity.PhotoInfoList.add(photoInfo);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // Message 0 tells the handler the save is done.
            m_AddPageFinishHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotate(Bitmap source, float angle) {
        // Maps each right angle one step back: 0 becomes 270, 90 becomes 0, 180 becomes 90 and 270
        // becomes 180; any other angle is used as given.
        switch ((int) angle) {
            case 0:
                angle = 270;
                break;
            case 90:
                angle = 0;
                break;
            case 180:
                angle = 90;
                break;
            case 270:
                angle = 180;
                break;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // With filter false pixels are not interpolated, which loses nothing for right-angle
        // turns.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
    }

    /**
     * Decodes the JPEG bytes, rotates them with filtering, then copies the result to an ARGB_8888
     * bitmap. decodeStream returns null for bytes it cannot decode, and getWidth on that null
     * throws.
     */
    public Bitmap rotatePic(byte[] source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        InputStream is = new ByteArrayInputStream(source);
        Bitmap bitPic = BitmapFactory.decodeStream(is);
        bitPic = Bitmap.createBitmap(bitPic, 0, 0, bitPic.getWidth(), bitPic.getHeight(), matrix, true);
        // copy with true returns a mutable bitmap, so callers can draw on the result.
        return bitPic.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Stops orientation callbacks, which would otherwise keep rotating icons of a finished
     * activity, and drops a pending toolbar hide. mIsFocusing is static, so clearing it lets the
     * next instance take pictures.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsFocusing = false;
        mOrientationListener.disable();
        removeAllFrame();
        mHideToolBarHandler.removeCallbacks(mHideToolBarRunnable);
    }

    /**
     * Releases the camera when the activity is no longer visible, so other apps can open it;
     * onResume opens a new one. checkAutoFoucs is cleared and the static
     * CameraPreview.mIsBackFromOnStop is set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mCamera != null) {
            mReleaseCamera = true;
            mCamera.release();
            mCamera = null;
            checkAutoFoucs = 0;
            CameraPreview.mIsBackFromOnStop = true;
        }
    }

    /**
     * On the first resume mCamera is still the one from onCreate, so only orientation, preview,
     * white balance and mFrame setup run; after onStop a new camera is opened and given an error
     * callback. The error callback is attached only to cameras opened here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mReleaseCamera = false;
        mIsFocusing = false;
        if (mCamera == null) {
            mCamera = Camera.open();
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera mcamera) {
                    // The camera opened again replaces the released one, here and in the preview.
                    mcamera.release();
                    mCamera = Camera.open();
                    setCameraDisplayOrientation(CameraMainActivity.this, 0, mCamera);
                    mResizableCameraPreview.setCamera(mCamera);
                    mResizableCameraPreview.surfaceCreated(mResizableCameraPreview.getHolder());
                    mResizableCameraPreview.surfaceChanged(null, 0, choosePictureSizeWidth, choosePictureSizeHieght);
                }
            });
        }
        if (mCamera != null) {
            // The display orientation is set only on ICE_CREAM_SANDWICH and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                setCameraDisplayOrientation(this, 0, mCamera);
            }
            mResizableCameraPreview.setCamera(mCamera);
            mResizableCameraPreview.surfaceChanged(null, 0, choosePictureSizeWidth, choosePictureSizeHieght);
        }
        Camera.Parameters params = mCamera.getParameters();
        // mChooseWhiteBalance is static, so a mode picked before onStop, or in an earlier
        // instance, returns with the new camera.
        params.setWhiteBalance(mChooseWhiteBalanceArray[mChooseWhiteBalance]);
        mChooseFocus = 0;
        mCamera.setParameters(params);
        // mFrame is created once per instance, sized previewW by previewH and centered over the
        // preview.
        if (mFrame == null) {
            mFrame = new DrawCaptureRect(CameraMainActivity.this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(previewW, previewH);
            layoutParams.gravity = Gravity.CENTER;
            mFrame.setLayoutParams(layoutParams);
            mLayout.addView(mFrame);
        }
    }

    /***
     * 配合螢幕旋轉及相機鏡頭角度去調正預覽的畫面角度
     */
    private void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        // Combines the camera's mounting angle with the screen rotation. A back camera mounted at
        // 90 on a screen at rotation 0 gives (90 - 0 + 360) % 360 = 90. A front camera is
        // mirrored, so the sum is negated: mounted at 270 with the screen at 90 gives (270 + 90) %
        // 360 = 0, then (360 - 0) % 360 = 0.
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation gives a Surface constant, turned into degrees by the switch.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes; if photos exist it first opens EditImageActivity with isBack true.
        // The method returns false for back; every other key goes to the superclass.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (EditImageActivity.PhotoInfoList.size() > 0) {
                EditImageActivity.isBack = true;
                Intent intent = new Intent(this, EditImageActivity.class);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 初始化components
     */
    private void init() {
        // Creates the views and listeners that depend on the layout and preferences. The dialog is
        // created once and made non-cancelable, so a tap cannot hide it while a capture is being
        // saved.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this, R.style.transparentDialog);
        }
        mLoadingDialog.setCancelable(false);
        mHideToolBarHandler = new Handler();
        mll_image_setting_bar = (LinearLayout) findViewById(R.id.ll_image_setting_bar);
        mWhiteFrame = (ImageView) findViewById(R.id.iv_focus_white);
        mRedFrame = (ImageView) findViewById(R.id.iv_focus_red);
        mGreenFrame = (ImageView) findViewById(R.id.iv_focus_green);
        // Every save goes under this path, replacing the default built from DCIM.
        mDirectory = Global.SKSDDirImagePath;
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
        mbtn_clip = (RelativeLayout) findViewById(R.id.btn_clip_check);
        miv_clip = (ImageView) findViewById(R.id.iv_clip_check);
        // Each of these blocks is skipped when its view is missing from the layout. The icon is
        // set only when the stored flag is true; otherwise the layout's own image stays.
        if (mbtn_clip != null) {
            if (mPreferenceInfoManager.getHasImageClip()) {
                miv_clip.setImageResource(R.drawable.clip_check);
            }
            mbtn_clip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inverts the stored flag, writes it back and shows the matching icon; the
                    // light button below works the same way.
                    boolean value = (mPreferenceInfoManager.getHasImageClip()) ? false : true;
                    mPreferenceInfoManager.setHasImageClip(value);
                    if (value) {
                        miv_clip.setImageResource(R.drawable.clip_check);
                    } else {
                        miv_clip.setImageResource(R.drawable.clip_uncheck);
                    }
                }
            });
        }
        mbtn_light = (RelativeLayout) findViewById(R.id.btn_light_check);
        miv_light = (ImageView) findViewById(R.id.iv_light_check);
        if (mbtn_light != null) {
            if (mPreferenceInfoManager.getHasImageLight()) {
                miv_light.setImageResource(R.drawable.light_check);
            }
            mbtn_light.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean value = (mPreferenceInfoManager.getHasImageLight()) ? false : true;
                    mPreferenceInfoManager.setHasImageLight(value);
                    if (value) {
                        miv_light.setImageResource(R.drawable.light_check);
                    } else {
                        miv_light.setImageResource(R.drawable.light_uncheck);
                    }
                }
            });
        }
        mbtn_flash_check = (RelativeLayout) findViewById(R.id.btn_flash_check);
        miv_flash_check = (ImageView) findViewById(R.id.iv_flash_check);
        // Same toggle as mSettingBtn in onCreate, using the check-style icon.
        if (mbtn_flash_check != null) {
            mbtn_flash_check.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFlashOn == false) {
                        setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        miv_flash_check.setImageResource(R.drawable.flash_check);
                        mFlashOn = true;
                    } else {
                        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        miv_flash_check.setImageResource(R.drawable.flash_uncheck);
                        mFlashOn = false;
                    }
                }
            });
        }
        // With at least one saved photo it opens EditImageActivity with isBack true; either way
        // this activity finishes.
        mShowPicture.setOnClickListener(new OnClickListener() {//查看拍照图片
            @Override
            public void onClick(View v) {
                if (EditImageActivity.PhotoInfoList.size() > 0) {
                    EditImageActivity.isBack = true;
                    Intent intent = new Intent(CameraMainActivity.this, EditImageActivity.class);
                    startActivity(intent);
                    CameraMainActivity.this.finish();
                } else {
                    CameraMainActivity.this.finish();
                }
            }
        });
    }

    /**
     * 重置底部选单栏
     */
    private void resetToolMenu() {
        // The take-two button shows or hides the settings bar. Showing it schedules
        // mHideToolBarRunnable after 5000 ms and hiding it by hand cancels that, so a stale hide
        // cannot close a bar shown again later.
        mTakeContinuePicture = (ImageView) findViewById(R.id.imageView_take_two);
        mTakeContinuePicture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mll_image_setting_bar.getVisibility() == View.VISIBLE) {
                    mll_image_setting_bar.setVisibility(View.INVISIBLE);
                    mHideToolBarHandler.removeCallbacks(mHideToolBarRunnable);
                } else {
                    mll_image_setting_bar.setVisibility(View.VISIBLE);
                    mHideToolBarHandler.postDelayed(mHideToolBarRunnable, 5000);
                }
            }
        });
    }

    /**
     * 设置对焦框
     */
    private void setFocusRect(ImageView focusRect, int left, int top) {
        // Clamps the frame inside the preview and shows it at that offset. With previewW 1280, a
        // 140-pixel tall frame and left 1210, 1210 + 140 exceeds 1280, so left becomes 1140;
        // negative values become 0. Before layout getHeight returns 0, so only the preview edge
        // itself is checked.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) focusRect.getLayoutParams();
        if (left < 0) {
            left = 0;
        } else if ((left + focusRect.getHeight()) > previewW) {
            left = previewW - focusRect.getHeight();
        }
        if (top < 0) {
            top = 0;
        } else if ((top + focusRect.getWidth()) > previewH) {
            top = previewH - focusRect.getHeight();
        }
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        focusRect.setLayoutParams(layoutParams);
        focusRect.setVisibility(ImageView.VISIBLE);
    }

    /**
     * 旋转图标
     */
    private void rotateIcon(int angle, int startOrien) {
        // Sets the icon rotation and PicRotation from the requested angle and the display rotation
        // startOrien. For startOrien 0 the line after the switch overwrites PicRotation with the
        // angle, so both end equal: 90 gives icons at 90 and PicRotation 90. For startOrien 90, 0
        // maps to icons at 270 with PicRotation 90, 90 to 0 and 0, 180 to 90 and 270, 270 to 180
        // and 180. Other startOrien values keep PicRotation and use the raw angle.
        if (startOrien == 0) {
            switch (angle) {
                case 0:
                    Log.d("poiuytrewq", "startOrien==0 0");
                    PicRotation = 0;
                    angle = 0;
                    break;
                case 90:
                    Log.d("poiuytrewq", "startOrien==0 90");
                    PicRotation = 270;
                    angle = 90;
                    break;
                case 180:
                    Log.d("poiuytrewq", "startOrien==0 180");
                    PicRotation = 180;
                    angle = 180;
                    break;
                case 270:
                    Log.d("poiuytrewq", "startOrien==0 270");
                    PicRotation = 90;
                    angle = 270;
                    break;
            }
            PicRotation = angle;
        } else if (startOrien == 90) {
            switch (angle) {
                case 0:
                    Log.d("poiuytrewq", "startOrien==90 0");
                    PicRotation = 90;
                    angle = 270;
                    break;
                case 90:
                    Log.d("poiuytrewq", "startOrien==90 90");
                    PicRotation = 0;
                    angle = 0;
                    break;
                case 180:
                    Log.d("poiuytrewq", "startOrien==90 180");
                    PicRotation = 270;
                    angle = 90;
                    break;
                case 270:
                    Log.d("poiuytrewq", "startOrien==90 270");
                    PicRotation = 180;
                    angle = 180;
                    break;
            }
        }
        // Every icon, including those inside the popups, gets the same rotation.
        mSettingBtn.setRotation(angle);
        mShowPicture.setRotation(angle);
        mShutterBtn.setRotation(angle);
        mTakeContinuePicture.setRotation(angle);
        mAwbBtn.setRotation(angle);
        mAwbAutoBtn.setRotation(angle);
        mAwbCloudyBtn.setRotation(angle);
        mAwbFluorescentBtn.setRotation(angle);
        mAwbincandescentBtn.setRotation(angle);
        mAwbsunlightBtn.setRotation(angle);
        mFocusBtn.setRotation(angle);
        mFocusAutoBtn.setRotation(angle);
        mFocusMarcoBtn.setRotation(angle);
        mEffectAuto.setRotation(angle);
        mEffectMono.setRotation(angle);
        mEffectNegative.setRotation(angle);
        mEffectsepia.setRotation(angle);
        mEffectWhiteBoard.setRotation(angle);
        mEffectBtn.setRotation(angle);
        miv_flash_check.setRotation(angle);
        miv_clip.setRotation(angle);
        miv_light.setRotation(angle);
    }

    /**
     * Rotates icons from device tilt. Only display rotations 0 and 90 are handled, and rounded
     * orientations other than 0, 90, 180 and 270 change nothing. With display rotation 90 and a
     * rounded 90, rotateIcon(270, 90) turns icons to 180 and sets PicRotation to 180.
     */
    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (mOrienAngle == 0) {
                mOrienAngle = orientation;
            }
            // ORIENTATION_UNKNOWN, reported when the device lies flat, is skipped so the last
            // rounded value stays.
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            mOrientation = Util.roundOrientation(orientation, mOrientation);
            int orientationCompensation = Util.getDisplayRotation(CameraMainActivity.this);
            if (mOrientationCompensation != orientationCompensation) {
                mOrientationCompensation = orientationCompensation;
            }
            //取得屏幕初始角度
            int startOrien = orientationCompensation;
            if (startOrien == 0) {
                if (mOrientation == 0) {
                    rotateIcon(90, startOrien);
                } else if (mOrientation == 90) {
                    rotateIcon(0, startOrien);
                } else if (mOrientation == 180) {
                    rotateIcon(270, startOrien);
                } else if (mOrientation == 270) {
                    rotateIcon(180, startOrien);
                }
            } else if (startOrien == 90) {
                if (mOrientation == 0) {
                    rotateIcon(0, startOrien);
                } else if (mOrientation == 90) {
                    rotateIcon(270, startOrien);
                } else if (mOrientation == 180) {
                    rotateIcon(180, startOrien);
                } else if (mOrientation == 270) {
                    rotateIcon(90, startOrien);
                }
            }
            mOrienAngle = orientation;
        }
    }

    /**
     * Aims focus and metering at the first detected face. Its id goes to checkFaceDetect, which
     * makes the next shutter tap capture at once. Face rectangles use the same -1000 to 1000
     * camera space as Camera.Area, so the rect is copied unchanged with weight 400 when the camera
     * accepts both area kinds. No faces resets checkFaceDetect to 0.
     */
    class NodinFaceDetectionListener implements FaceDetectionListener {
        @Override
        public void onFaceDetection(Face[] faces, Camera camera) {
            if (faces != null && faces.length != 0) {
                checkFaceDetect = faces[0].id;
                final Camera.Parameters params = mCamera.getParameters();
                List<Area> Areas = new ArrayList<Area>();
                if (params.getMaxNumFocusAreas() > 0 && params.getMaxNumMeteringAreas() > 0) {
                    Rect areaRect1 = new Rect(faces[0].rect.left, faces[0].rect.top, faces[0].rect.right, faces[0].rect.bottom);
                    Areas.add(new Area(areaRect1, 400));
                    params.setFocusAreas(Areas);
                    params.setMeteringAreas(Areas);
                }
                // A worker thread waits 1000 ms, then applies the parameters read at detection
                // time and starts an autofocus whose result is ignored; a parameter change made
                // during that second is overwritten.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            mCamera.setParameters(params);// apply to camera
                            mCamera.autoFocus(autoFocusContinuusDetect);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                checkFaceDetect = 0;
            }
        }
    }

}
