/*
 * Runs the signing screen, which has two tabs: a signature pad and a list of saved text profiles
 * that can be sent as macros. Everything bound for the device is built by PacketManager, cut into
 * chunks by CommonUtility.splitData and appended to the shared mGlobal.mCCList while holding that
 * list's lock. Pen points go the same way into mGlobal.mPointList as the SignaturesView reports
 * them. This class only fills these lists and never reads them back. Pen style, caption flags and
 * caption layout come from PreferenceInfoManager, and profiles come from the DBManger kept on
 * mGlobal. onCreate must run init, which creates the preference manager and finds all views,
 * before sendPenStyle or the macro-tab branch touch them.
 */
package com.zenvetia.signking.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.signaturesdk.Point;
import com.zenvetia.signaturesdk.SignaturesView;
import com.zenvetia.signking.R;
import com.zenvetia.signking.adapter.ProfileAdapter;
import com.zenvetia.signking.adapter.ProfileItemClickListener;
import com.zenvetia.signking.manager.BLEManager;
import com.zenvetia.signking.manager.DBManger;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;
import com.zenvetia.signking.util.CommonUtility;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Every BluetoothGattListener callback below has an empty body, so this screen reacts to no
 * connection or characteristic events. Its only link to the device is the shared packet and point
 * lists.
 */
public class SignatureActivity extends FragmentActivity implements
        OnClickListener, BLEManager.BluetoothGattListener {

    private static final String TAG = "SignatureActivity";

    /**
     * Drawing surface. It reports each point through the stroke listener, draws the name/date
     * caption, and supplies getRegion and its size for the caption command.
     */
    private SignaturesView mSignatureView = null;
    private ImageView mBtnPenWidth = null;
    private ImageView mBtnPenColor = null;
    private ImageView mBtnClear = null;

    /**
     * Toggle buttons for the date and name captions. Their check images follow mSendDate and
     * mSendName.
     */
    private ImageView mbtn_insert_date = null;
    private ImageView mbtn_insert_name = null;
    /**
     * Sign pane and profile-list pane. The tab handlers show one and hide the other.
     * mLayoutInsertProfile is the text editor pane that replaces the profile list while a macro is
     * being composed.
     */
    private RelativeLayout mLayoutSig = null;
    private RelativeLayout mLayoutInsertProfile = null;
    private RelativeLayout mLayoutProfile = null;

    private RelativeLayout mlayout_insert_profile;
    private Global mGlobal = null;

    private ListView mlv_Profile = null;
    /**
     * This list is the one instance handed to ProfileAdapter. Reloads clear and refill it in place
     * and then call notifyDataSetChanged; assigning a new list would leave the adapter showing the
     * old rows.
     */
    private ArrayList<ProfileItem> mProfiles = null;
    private ProfileAdapter mProfileAdapter = null;
    private ProfileItemClickListener mProfileItemClickListener = null;
    /**
     * Text typed in the editor pane. tv_send sends it as data, and the save icon stores it as the
     * value of a new profile.
     */
    private EditText met_profileItem = null;

    private TextView mtvSign = null;
    private TextView mtvProfile = null;
    private TextView mtvCancel = null;
    private TextView mtvSend = null;
    private TextView mtvEdit = null;
    private TextView mtvBack = null;

    private LayoutInflater mLayoutInflater = null;

    private PreferenceInfoManager mPreferenceInfoManager = null;

    /**
     * Value of the first profile row, used as the name caption. It stays "" when the database has
     * no profiles.
     */
    private String mUserName = "";
    /**
     * Date in yyyy-MM-dd and time in HH:mm. They feed both the drawn caption and the caption
     * command string.
     */
    private String mCurrentDate = "";
    private String mCurrentTime = "";

    private Button mInsertProfileButton = null;

    /**
     * Backgrounds swapped between the Sign and Profile tab labels to mark the active tab.
     */
    private Drawable mTabFocusDrawable = null;
    private Drawable mTabUnfocusDrawable = null;

    /**
     * Caption switches. They start from the stored preferences and are flipped by the toggle
     * buttons without writing back. sendPPCommand reads them to build the caption text.
     */
    private boolean mSendName = false;
    private boolean mSendDate = false;
    private boolean mHasSendWriteArea = false;
    /**
     * Built on the first tip run. It holds the four tip windows in order.
     */
    private TipsManager tipsManager = null;
    /**
     * Delays the start of the tip sequence.
     */
    private Handler mTipsHandler = new Handler();
    /**
     * Kept in fields so the row click listeners created inside the popup builders can dismiss
     * their own popup.
     */
    private PopupWindow mColorsPW = null;
    private PopupWindow mSizesPW = null;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

    };

    /**
     * Order matters here. init loads preferences and finds views, sendPenStyle needs
     * mPreferenceInfoManager, and the macro branch needs the tab labels found by initActionBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        mGlobal = (Global) getApplicationContext();
        init();
        // The screen stays on while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Queues the stored pen color and width at start, so the device receives the same style
        // the view was initialised with.
        sendPenStyle();

        boolean isMacro = false;
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            // A true "isMacro" extra opens directly on the profile tab, with Edit/Back shown
            // instead of Cancel/Send.
            if (bundle != null && bundle.getBoolean("isMacro")) {
                isMacro = true;
                mtvCancel.setVisibility(View.INVISIBLE);
                mtvSend.setVisibility(View.INVISIBLE);
                mtvEdit.setVisibility(View.VISIBLE);
                mtvBack.setVisibility(View.VISIBLE);

                // Same tab styling as the Profile tab's click handler.
                mtvProfile.setTextColor(0xFF055F81);
                mtvProfile.setBackground(mTabFocusDrawable);
                mtvSign.setTextColor(Color.WHITE);
                mtvSign.setBackground(mTabUnfocusDrawable);

                mLayoutSig.setVisibility(View.GONE);
                mLayoutProfile.setVisibility(View.VISIBLE);
            }
        }
        // The usage tips point at the pen and clear buttons, so they are only started when the
        // sign pane is the one showing.
        if (!isMacro){
            showTip();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flag clearing is wrapped so an exception from the window is printed instead of ending
        // onDestroy early.
        try{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The null check covers a layout without sig_view. gc is only called on a found view.
        if (mSignatureView != null) {
            mSignatureView.gc();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void init() {

        RelativeLayout rl_signature_main= (RelativeLayout) findViewById(R.id.rl_signature_main);
        if(rl_signature_main!=null) {
            ViewTreeObserver vto = rl_signature_main.getViewTreeObserver();
            // Runs once, after the first layout pass has measured the views. By then init has set
            // mUserName, mCurrentDate and mCurrentTime, so the first caption is drawn with them.
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps later layout passes from resetting and
                    // redrawing the caption each time.
                    rl_signature_main.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (mSignatureView != null && mPreferenceInfoManager != null) {
                        Log.d("init", "init2");
                        // Caption placement rectangle from preferences, passed with the style
                        // flags and caption texts to setFontStyle.
                        Rect rect = mPreferenceInfoManager.getSignNameDateLocation();
                        mSignatureView.setFontStyle(mPreferenceInfoManager.getHasBold()
                                , mPreferenceInfoManager.getHasItalics()
                                , mPreferenceInfoManager.getHasUnderline()
                                , mUserName
                                , mCurrentDate
                                , mCurrentTime
                                , mPreferenceInfoManager.getDateNameOrder()
                                , rect
                                , mPreferenceInfoManager.getIsShowDate()
                                , mPreferenceInfoManager.getIsShowName());
                        mSignatureView.reDraw();
                    }
                }
            });
        }

        mTabFocusDrawable = getResources().getDrawable(R.drawable.tab_focus);
        mTabUnfocusDrawable = getResources().getDrawable(R.drawable.tab_unfocus);
        // Taken when the screen is created. sendPPCommand refreshes both before sending, so a
        // screen left open past midnight sends the new date.
        mCurrentDate = CommonUtility.getCurrentTimeString("yyyy-MM-dd");
        mCurrentTime = CommonUtility.getCurrentTimeString("HH:mm");

        // The DBManger is created on demand and stored on mGlobal, so later screens reuse one
        // instance.
        if (mGlobal.mDBManger == null) {
            mGlobal.mDBManger = new DBManger(this);
        }

        {
            // A throwaway list is used only to read the first profile's value as the user name.
            // For example, rows [("title1","ABC"),("title2","X")] give mUserName "ABC".
            ArrayList<ProfileItem> profileItems = new ArrayList<ProfileItem>();
            mGlobal.mDBManger.loadProfiles(profileItems);
            if (profileItems.size() > 0) {
                mUserName = profileItems.get(0).value;
            }
        }

        mPreferenceInfoManager = PreferenceInfoManager.getInstance(this);
        // Caption switches start from the saved show-name and show-date settings.
        mSendName = mPreferenceInfoManager.getIsShowName();
        mSendDate = mPreferenceInfoManager.getIsShowDate();
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mProfileItemClickListener = new ProfileItemClickListener() {

            @Override
            public void onProfileItemClick(ItemAction itemAction, ProfileItem profileItem) {
                // MACRO sends the tapped profile's value as a text packet. ADD swaps the profile
                // list for the editor pane. Any other action is ignored here.
                switch (itemAction) {
                    case MACRO:
                        // An empty value sends nothing. The inner length check repeats the same
                        // test.
                        if (profileItem.value.length() > 0) {
                            String string = profileItem.value;
                            if (string.length() > 0) {
                                // Line breaks become CRLF before packing. For example, "a\nb" (3
                                // chars) becomes "a\r\nb" (4 chars).
                                string = string.replace("\n", "\r\n");
                                byte[] bytes = PacketManager.createDataPacket(string);

                                // Every queued payload in this class goes through splitData with
                                // the same chunk size.
                                ArrayList<byte[]> packets = CommonUtility
                                        .splitData(bytes, Define.BLE.BLE_BUFFER_SIZE);

                                // The lock is held for the whole addAll, so the chunks of one
                                // packet stay next to each other against other writers that lock
                                // mCCList.
                                synchronized (mGlobal.mCCList) {
                                    mGlobal.mCCList.addAll(packets);
                                }

                            }
                        }

                        break;
                    case ADD:
                        // Opens the editor without changing the action-bar buttons.
                        // btn_insert_profile, by contrast, also shows Send and hides Edit.
                        mLayoutInsertProfile.setVisibility(View.VISIBLE);
                        mLayoutProfile.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        };
        initView();
        initActionBar();
    }

    /**
     * The seen-flag is saved before the tips are scheduled. The tips play at most once per
     * install, even if the screen closes during the 500 ms delay, and later calls return at once.
     */
    private void showTip() {
        if (!mPreferenceInfoManager.getHasSignHelp()) {
            mPreferenceInfoManager.setHasSignHelp(true);
        } else {
            return;
        }
        // The tips are posted 500 ms later instead of run inline.
        mTipsHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (tipsManager == null) {
                    tipsManager = new TipsManager();
                    // title, value and id are parallel arrays. Entry i pairs a tip title and text
                    // with the view it points at: pen width, pen color, clear, sign setting.
                    String[] title = new String[]{
                            getString(R.string.tip_size),
                            getString(R.string.tip_color),
                            getString(R.string.tip_del),
                            getString(R.string.setting_sign_setting),
                    };
                    String[] value = new String[]{
                            getString(R.string.tip_size_value),
                            getString(R.string.tip_color_value),
                            getString(R.string.tip_del_value),
                            getString(R.string.tip_setting_value),
                    };
                    int[] id = new int[]{
                            R.id.btn_pen_width,
                            R.id.btn_pen_color,
                            R.id.btn_clear,
                            R.id.btn_sign_setting,
                    };

                    // Builds one dismiss-by-button window per entry and queues them in array
                    // order. play then shows them as a sequence.
                    for (int i = 0; i < 4; i++) {
                        TipsWindow tipsWindow = new TipsWindow(SignatureActivity.this);
                        tipsWindow.setTitle(title[i]);
                        tipsWindow.setDescription(value[i]);

                        // The target is looked up by view id in this activity.
                        tipsWindow.setMainTarget(new ViewTarget(id[i],
                                SignatureActivity.this));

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

    /**
     * If the first profile's title differs from the localized name string, the first up to three
     * titles are overwritten with the localized name, address and company strings. With two
     * profiles, only two are renamed. Only the in-memory items change; the database is not
     * written.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mProfiles != null && mProfiles.size() > 0) {
            ProfileItem profileItem = mProfiles.get(0);
            if (!profileItem.title.equals(getString(R.string.profile_name))) {
                String[] temp = new String[]{
                        getString(R.string.profile_name),
                        getString(R.string.profile_address),
                        getString(R.string.profile_ltd),
                };

                for (int i = 0; i < 3 && i < mProfiles.size(); i++) {
                    mProfiles.get(i).title = temp[i];
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs under TAG.
        log("onStop");
    }

    /**
     * Shared click handler for the action-bar labels, toolbar buttons and editor icons, dispatched
     * by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and Back both leave the screen. If strokes exist, a clear packet is queued
            // first so the device drops what was drawn.
            case R.id.tv_cancel:
            case R.id.tv_back:
                if(mSignatureView.hasPoint()){
                    sendClearData();
                }
                finish();

                break;
            case R.id.btn_insert_date:
                // Toggles the date caption on the view for this session only. The preference is
                // not written, so the next launch starts from the stored value again.
                mSendDate = !mSendDate;
                mSignatureView.showDate(mSendDate);
                if (mSendDate) {
                    mbtn_insert_date.setImageResource(R.drawable.date_check);
                } else {
                    mbtn_insert_date.setImageResource(R.drawable.date_uncheck);
                }
                break;
            case R.id.btn_insert_name:
                mSendName = !mSendName;
                mSignatureView.showName(mSendName);
                if (mSendName) {
                    mbtn_insert_name.setImageResource(R.drawable.name_check);
                } else {
                    mbtn_insert_name.setImageResource(R.drawable.name_uncheck);
                }
                break;
            case R.id.tv_send:
                // In the editor pane, Send transmits the typed text as a data packet, the same way
                // MACRO does. In the sign pane it clears the pad and queues the caption command.
                if (mLayoutInsertProfile.getVisibility() == View.VISIBLE) {
                    // EditText.length() is the current text length, so an empty editor sends
                    // nothing.
                    if (met_profileItem.length() > 0) {
                        String string = met_profileItem.getText().toString();
                        if (string.length() > 0) {
                            string = string.replace("\n", "\r\n");
                            byte[] bytes = PacketManager.createDataPacket(string);

                            ArrayList<byte[]> packets = CommonUtility
                                    .splitData(bytes, Define.BLE.BLE_BUFFER_SIZE);
                            synchronized (mGlobal.mCCList) {
                                mGlobal.mCCList.addAll(packets);
                            }

                        }
                    }
                } else {
                    mSignatureView.clear();
                    sendPPCommand();
                }
                break;
            case R.id.tv_edit:
                // Opens the profile editor with is_from_SA set.
                Intent intent = new Intent(this, ProfileActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_from_SA", true);
                intent.putExtras(bundle);

                // onActivityResult matches this request code to reload profiles after editing.
                startActivityForResult(intent, Define.ProfileCode);
                break;
            case R.id.btn_pen_width:

                // The width and color popups each rebuild their content on every tap.
                showSizePWindow();
                break;
            case R.id.btn_pen_color:

                showColorPWindow();
                break;
            case R.id.btn_clear:
                // Wipes the local strokes and queues the matching clear packet for the device.
                mSignatureView.clear();
                sendClearData();
                break;
            case R.id.btn_sign_setting:
                // The current strokes go into a static field on SignSettingActivity instead of the
                // intent, so that screen can read them directly. The result comes back under
                // its own request code.
                SignSettingActivity.DrawPath = mSignatureView.cloneDrawPath();
                Intent intent2 = new Intent(this, SignSettingActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("is_from_SA", true);
                intent2.putExtras(bundle2);
                // The current caption time travels with the request. SignSettingActivity can
                // return a changed CURRENT_TIME, which onActivityResult reads back.
                intent2.putExtra("CURRENT_TIME", mCurrentTime);
                startActivityForResult(intent2, Define.SignSettingCode);
                break;
            case R.id.btn_insert_profile:
                // Opens the editor from the profile list and shows Send in place of Edit, so the
                // typed text can be sent or saved.
                mtvSend.setVisibility(View.VISIBLE);
                mtvEdit.setVisibility(View.INVISIBLE);

                mLayoutInsertProfile.setVisibility(View.VISIBLE);
                mLayoutProfile.setVisibility(View.GONE);
                break;
            case R.id.iv_save_profile_item:
                // Saving needs some text. The title is asked for in a dialog, and afterwards the
                // view returns to the profile list (isTabChange false).
                if (met_profileItem.getText().length() > 0) {
                    showAddTitleAlertDialog(false);
                }
                break;
            case R.id.iv_clear_profile_item:
                if (met_profileItem.getText().length() > 0) {
                    met_profileItem.setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the clear packet and enqueues its chunks under the mCCList lock, like every other
     * send helper here.
     */
    private void sendClearData(){
        byte[] data = PacketManager.createClearPacket();
        ArrayList<byte[]> packets = CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE);
        synchronized (mGlobal.mCCList) {
            mGlobal.mCCList.addAll(packets);
        }
    }
    /**
     * The field is reset first, so the null branch always runs. Each call inflates a fresh layout
     * whose check mark reflects the color stored now.
     */
    private void showColorPWindow() {
        mColorsPW = null;
        if (mColorsPW == null) {

            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_colors, null);


            mPreferenceInfoManager.getPenColor();

            // colors, ll_Colors and iv_Checks are parallel. Index i holds a pen color value, the
            // id of its clickable row and the id of its check mark.
            int[] colors = new int[]{
                    0xFF167095,
                    0xFF136C11,
                    0xFF794012,
                    0xFF181818,
                    0xFF747474
            };

            int[] ll_Colors = new int[]{
                    R.id.btn_blue,
                    R.id.btn_green,
                    R.id.btn_brown,
                    R.id.btn_dkgray,
                    R.id.btn_ligray
            };

            int[] iv_Checks = new int[]{
                    R.id.iv_blue,
                    R.id.iv_green,
                    R.id.iv_brown,
                    R.id.iv_dkgray,
                    R.id.iv_ligray
            };
            // A mark is shown only on the row whose value equals the stored color exactly. If the
            // stored color is none of the five, no row is marked.
            int currentColor = mPreferenceInfoManager.getPenColor();
            for (int i = 0; i < 5; i++) {

                final int iColor = colors[i];
                LinearLayout linearLayout = (LinearLayout) view.findViewById(ll_Colors[i]);
                if (linearLayout != null) {
                    // Each row applies its color to the view, stores it, queues the pen style and
                    // closes the popup. The preference must be written before sendPenStyle,
                    // because that method reads the color from preferences rather than from the
                    // view.
                    linearLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSignatureView.setPenColor(iColor);
                            mPreferenceInfoManager.setPenColor(iColor);
                            sendPenStyle();

                            // mColorsPW is assigned at the end of this block, before any row can
                            // be tapped, so the listener dismisses this popup.
                            mColorsPW.dismiss();
                        }
                    });
                }

                if (currentColor == colors[i]) {
                    ImageView imageView = (ImageView) view.findViewById(iv_Checks[i]);
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            mColorsPW = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mColorsPW.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        mColorsPW.setFocusable(true);
        mColorsPW.setOutsideTouchable(true);
        View view = mColorsPW.getContentView();
        // measure(0, 0) passes UNSPECIFIED specs, giving the popup's natural size before it is
        // shown. The offsets below need that size.
        view.measure(0, 0);


        int popup_window_distance = 15;
        int d50 = (int) CommonUtility.coverDPtoPixel(this, 50);
        // The x offset centres the popup over the button. For a 300 px popup and a 60 px button, x
        // = -150 + 30 = -120. showAsDropDown places it below the anchor, and the negative y lifts
        // it above by its height plus 50 dp plus 15 px. At density 2 with a 120 px popup, y =
        // -(120 + 100 + 15) = -235.
        mColorsPW.showAsDropDown(mBtnPenColor, -view.getMeasuredWidth() / 2 + mBtnPenColor.getWidth() / 2, -(view.getMeasuredHeight() + d50 + popup_window_distance));
    }

    /**
     * Same build-and-place steps as the color popup, for the three pen widths.
     */
    private void showSizePWindow() {
        mSizesPW = null;
        if (mSizesPW == null) {

            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_sizes, null);


            mPreferenceInfoManager.getPenColor();

            // Widths 2, 5 and 8 pair by index with the rows btn_size_two/three/four and their
            // check marks.
            int[] sizeList = new int[]{
                    2,
                    5,
                    8
            };

            int[] ll_Sizes = new int[]{
                    R.id.btn_size_two,
                    R.id.btn_size_three,
                    R.id.btn_size_four
            };

            int[] iv_Checks = new int[]{
                    R.id.iv_size_two,
                    R.id.iv_size_three,
                    R.id.iv_size_four
            };
            // Only the row whose width equals the stored width exactly gets its check mark.
            int currentSize = mPreferenceInfoManager.getPenWidth();
            for (int i = 0; i < 3; i++) {

                final int iSize = sizeList[i];
                LinearLayout linearLayout = (LinearLayout) view.findViewById(ll_Sizes[i]);
                if (linearLayout != null) {
                    linearLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The preference must be written before sendPenStyle, since that
                            // method reads the width from preferences.
                            mSignatureView.setPenWidth(iSize);
                            mPreferenceInfoManager.setPenWidth(iSize);
                            sendPenStyle();
                            mSizesPW.dismiss();
                        }
                    });
                }

                if (currentSize == sizeList[i]) {
                    ImageView imageView = (ImageView) view.findViewById(iv_Checks[i]);
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
            // The popup is created with wrap-content size from the freshly inflated rows.
            mSizesPW = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mSizesPW.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        mSizesPW.setFocusable(true);
        mSizesPW.setOutsideTouchable(true);
        View view = mSizesPW.getContentView();
        view.measure(0, 0);


        int popup_window_distance = 15;
        int d50 = (int) CommonUtility.coverDPtoPixel(this, 50);
        // Same centring and lift as the color popup, anchored to the width button. For a 200 px
        // popup over a 60 px button, x = -100 + 30 = -70.
        mSizesPW.showAsDropDown(mBtnPenWidth, -view.getMeasuredWidth() / 2 + mBtnPenWidth.getWidth() / 2, -(view.getMeasuredHeight() + d50 + popup_window_distance));
    }
    /**
     * Builds the caption text from the switches, then queues the drawing-area, pen-style and
     * caption-command packets in that order. All three land in mCCList one after another.
     */
    private void sendPPCommand(){
        String pp_string = "";
        if (mSendDate) {
            // The date and time are refreshed right before sending, so the caption shows the send
            // time, not the time the screen opened.
            mCurrentDate = CommonUtility.getCurrentTimeString("yyyy-MM-dd");
            mCurrentTime = CommonUtility.getCurrentTimeString("HH:mm");
            // Redraws the view's caption with the refreshed date and time and the stored style and
            // placement.
            Rect rect = mPreferenceInfoManager.getSignNameDateLocation();
            mSignatureView.setFontStyle(mPreferenceInfoManager.getHasBold()
                    , mPreferenceInfoManager.getHasItalics()
                    , mPreferenceInfoManager.getHasUnderline()
                    , mUserName
                    , mCurrentDate
                    , mCurrentTime
                    , mPreferenceInfoManager.getDateNameOrder()
                    , rect
                    , mPreferenceInfoManager.getIsShowDate()
                    , mPreferenceInfoManager.getIsShowName());
            mSignatureView.reDraw();
        }

        // With both switches on, the order flag picks between the two layouts. For name N, date D
        // and time T, true gives "N D T" and false gives "D T N".
        if (mSendDate && mSendName) {
            if (mPreferenceInfoManager.getDateNameOrder()) {
                pp_string = mUserName + " " + mCurrentDate + " " + mCurrentTime;
            } else {
                pp_string = mCurrentDate + " " + mCurrentTime + " " + mUserName;
            }
        } else if (mSendDate) {
            pp_string = mCurrentDate + " " + mCurrentTime;
        } else if (mSendName) {
            pp_string = mUserName;
        }

        // The drawing area and pen style are queued before the caption command.
        sendDrawingArea();
        sendPenStyle();

        // The caption packet carries the text, the view's current region and the three style flags
        // from preferences.
        byte[] data = PacketManager.createPPCommandPacket(
                pp_string,
                mSignatureView.getRegion(),
                mPreferenceInfoManager.getHasBold(),
                mPreferenceInfoManager.getHasItalics(),
                mPreferenceInfoManager.getHasUnderline());


        ArrayList<byte[]> packets = CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE);
        synchronized (mGlobal.mCCList) {
            mGlobal.mCCList.addAll(packets);
        }
    }
    /**
     * None of the GATT callbacks below do anything here.
     */
    @Override
    public void onConnectionStateChange(int newState) {

    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> supportedGatts) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Finds the sign-pane and editor views, applies the stored pen style, wires clicks, sets the
     * initial toggle images and hooks point reporting. It then builds the profile list.
     */
    private void initView() {
        mSignatureView = (SignaturesView) findViewById(R.id.sig_view);

        // The stored width and color are applied before any stroke is drawn, matching the pen
        // style sent from onCreate.
        if (mSignatureView != null && mPreferenceInfoManager != null) {
            mSignatureView.initWidthAndColor(mPreferenceInfoManager.getPenWidth()
                    , mPreferenceInfoManager.getPenColor());
        }

        mBtnClear = (ImageView) findViewById(R.id.btn_clear);
        mBtnPenColor = (ImageView) findViewById(R.id.btn_pen_color);
        mBtnPenWidth = (ImageView) findViewById(R.id.btn_pen_width);

        mLayoutSig = (RelativeLayout) findViewById(R.id.layout_sig);
        mLayoutInsertProfile = (RelativeLayout) findViewById(R.id.layout_insert_profile);
        mLayoutProfile = (RelativeLayout) findViewById(R.id.layout_profile);

        met_profileItem = (EditText) findViewById(R.id.et_profile_item);
        met_profileItem.setTextColor(0xFF055F81);
        mInsertProfileButton = (Button) findViewById(R.id.btn_insert_profile);
        ImageView iv_save_profile_item = (ImageView) findViewById(R.id.iv_save_profile_item);
        ImageView iv_clear_profile_item = (ImageView) findViewById(R.id.iv_clear_profile_item);
        mbtn_insert_date = (ImageView) findViewById(R.id.btn_insert_date);
        mbtn_insert_name = (ImageView) findViewById(R.id.btn_insert_name);
        ImageView btn_sign_setting = (ImageView) findViewById(R.id.btn_sign_setting);
        // Only the sign-setting button is null-checked. The other views found here are used
        // directly.
        if (btn_sign_setting != null) {
            btn_sign_setting.setOnClickListener(this);
        }
        iv_save_profile_item.setOnClickListener(this);
        iv_clear_profile_item.setOnClickListener(this);
        mbtn_insert_date.setOnClickListener(this);
        mbtn_insert_name.setOnClickListener(this);
        // Only the checked images are set. When a switch starts off, the button keeps whatever
        // image the layout gave it.
        if (mSendDate) {
            mbtn_insert_date.setImageResource(R.drawable.date_check);
        }
        if (mSendName) {
            mbtn_insert_name.setImageResource(R.drawable.name_check);
        }

        mInsertProfileButton.setOnClickListener(this);

        mBtnClear.setOnClickListener(this);
        mBtnPenColor.setOnClickListener(this);
        mBtnPenWidth.setOnClickListener(this);


        // Each point the view reports is appended at once to mGlobal.mPointList, holding that
        // list's lock.
        mSignatureView
                .setOnStrokeFinishListener(new SignaturesView.OnStrokeFinishListener() {

                    @Override
                    public void onSendPoint(Point point) {
                        synchronized (mGlobal.mPointList) {
                            mGlobal.mPointList.add(point);
                        }
                    }
                });

        initProfileListView();

    }

    /**
     * Loads all profiles into mProfiles and binds them to the list through ProfileAdapter with the
     * shared click listener.
     */
    private void initProfileListView() {
        mlv_Profile = (ListView) findViewById(R.id.lv_profile);

        // The same on-demand DBManger creation as in init, repeated so this method does not depend
        // on call order.
        if (mGlobal.mDBManger == null) {
            mGlobal.mDBManger = new DBManger(this);
        }

        mProfiles = new ArrayList<ProfileItem>();
        mGlobal.mDBManger.loadProfiles(mProfiles);

        mProfileAdapter = new ProfileAdapter(this, mProfiles,
                mProfileItemClickListener);
        mlv_Profile.setAdapter(mProfileAdapter);

        // A list holding exactly 20 profiles disables the insert button, and the same check
        // follows every reload. The reload after editing enables it again if the count drops.
        if (mProfiles.size() == Define.MAX_OF_MACRO_COUNT) {
            // Disabling also swaps the background and greys the text, so the button looks disabled
            // as well as ignoring taps.
            mInsertProfileButton.setEnabled(false);
            mInsertProfileButton
                    .setBackgroundResource(R.drawable.btn_selector_diabled);
            mInsertProfileButton.setTextColor(0xFF7F7F7F);
        }
    }

    /**
     * Finds the action-bar labels. The two tab labels get their own listeners, and Cancel, Send,
     * Edit and Back go through onClick.
     */
    private void initActionBar() {
        mtvSign = (TextView) findViewById(R.id.tv_sign);
        mtvProfile = (TextView) findViewById(R.id.tv_profile);
        mtvCancel = (TextView) findViewById(R.id.tv_cancel);
        mtvSend = (TextView) findViewById(R.id.tv_send);
        mtvEdit = (TextView) findViewById(R.id.tv_edit);
        mtvBack = (TextView) findViewById(R.id.tv_back);

        mtvSign.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the editor with text in it asks whether to save, and returns to the sign
                // pane afterwards (isTabChange true). An empty editor is just closed.
                if (mLayoutInsertProfile.getVisibility() == View.VISIBLE) {
                    if (met_profileItem.getText().length() > 0) {
                        showSaveProfileQueryAlertDialog(true);
                    } else {
                        hideLayoutInsertProfile();
                        focusLayoutSig();
                    }
                } else {
                    focusLayoutSig();
                }
            }
        });

        mtvProfile.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches to the profile tab: Edit and Back replace Cancel and Send, the tab
                // styling flips and the list pane replaces the sign pane.
                mtvCancel.setVisibility(View.INVISIBLE);
                mtvSend.setVisibility(View.INVISIBLE);
                mtvEdit.setVisibility(View.VISIBLE);
                mtvBack.setVisibility(View.VISIBLE);

                mtvProfile.setTextColor(0xFF055F81);
                mtvProfile.setBackground(mTabFocusDrawable);
                mtvSign.setTextColor(Color.WHITE);
                mtvSign.setBackground(mTabUnfocusDrawable);

                mLayoutSig.setVisibility(View.GONE);
                mLayoutProfile.setVisibility(View.VISIBLE);
            }
        });

        mtvCancel.setOnClickListener(this);
        mtvSend.setOnClickListener(this);
        mtvEdit.setOnClickListener(this);
        mtvBack.setOnClickListener(this);
    }

    /**
     * Restores the sign tab's styling, pane and buttons. showTip returns at once once the tips
     * have been seen.
     */
    private void focusLayoutSig() {
        mtvProfile.setTextColor(Color.WHITE);
        mtvProfile.setBackground(mTabUnfocusDrawable);
        mtvSign.setTextColor(0xFF055F81);
        mtvSign.setBackground(mTabFocusDrawable);

        mLayoutSig.setVisibility(View.VISIBLE);
        mLayoutProfile.setVisibility(View.GONE);

        mtvCancel.setVisibility(View.VISIBLE);
        mtvSend.setVisibility(View.VISIBLE);
        mtvEdit.setVisibility(View.INVISIBLE);
        mtvBack.setVisibility(View.INVISIBLE);
        showTip();
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    private void toast(String msg) {
        Toast t = new Toast(this);
        t.setDuration(Toast.LENGTH_SHORT);
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextColor(Color.parseColor("#228B22"));
        tv.setBackgroundResource(R.drawable.toast_bg);
        t.setView(tv);
        t.show();
    }

    /**
     * Shows a short standard toast.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancel discards the typed text and closes the editor. OK moves on to the title dialog.
     * isTabChange decides whether the screen then returns to the sign pane or the profile list.
     */
    private void showSaveProfileQueryAlertDialog(final boolean isTabChange) {
        final AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);

        saveDialog.setTitle(getString(R.string.app_name));
        saveDialog.setMessage(getString(R.string.general_save_query));
        saveDialog.setNegativeButton(getString(R.string.general_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideLayoutInsertProfile();

                        if (isTabChange) {
                            focusLayoutSig();
                        } else {
                            mLayoutProfile.setVisibility(View.VISIBLE);
                        }
                    }
                });

        saveDialog.setPositiveButton(getString(R.string.general_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showAddTitleAlertDialog(isTabChange);

                    }
                });
        saveDialog.show();
    }

    /**
     * Hides the editor, empties its text and hides the soft keyboard using the edit text's window
     * token.
     */
    private void hideLayoutInsertProfile() {
        mLayoutInsertProfile.setVisibility(View.GONE);
        met_profileItem.setText("");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                met_profileItem.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in the editor with text opens the save question instead of closing. super.onKeyDown
        // is skipped for that case, so the default back handling does not run.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mLayoutInsertProfile.getVisibility() == View.VISIBLE) {

                if (met_profileItem.getText().length() > 0) {
                    showSaveProfileQueryAlertDialog(false);
                    return false;

                }
            }
            // Every other back press queues a clear packet when strokes exist, then lets the
            // default handling close the screen.
            if(mSignatureView.hasPoint()){
                sendClearData();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reuses the profile edit layout with the value field hidden, asking only for a title. The
     * value is the editor's current text.
     */
    private void showAddTitleAlertDialog(final boolean isTabChange) {
        final AlertDialog.Builder addTitleDialog = new AlertDialog.Builder(this);

        View view = mLayoutInflater.inflate(R.layout.layout_edit_profile, null);
        addTitleDialog
                .setTitle(getString(R.string.signature_input_title));

        final EditText et_title = (EditText) view.findViewById(R.id.et_profile_title);
        EditText et_value = (EditText) view.findViewById(R.id.et_profile_value);
        et_value.setVisibility(View.GONE);
        et_title.requestFocus();

        addTitleDialog.setView(view);

        addTitleDialog.setNegativeButton(getString(R.string.general_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideLayoutInsertProfile();

                        if (isTabChange) {
                            focusLayoutSig();
                        } else {
                            mLayoutProfile.setVisibility(View.VISIBLE);
                        }
                    }
                });

        addTitleDialog.setPositiveButton(getString(R.string.general_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // An empty title only shows a toast. The dialog still closes, but the
                        // editor and its text stay as they were.
                        if (et_title.getText().length() > 0) {
                            ProfileItem newProfileItem = new ProfileItem(et_title
                                    .getText().toString(), met_profileItem
                                    .getText().toString());
                            // After the insert, the list is reloaded from the database in place,
                            // so the new row appears in the order the database returns.
                            mGlobal.mDBManger.insertProfile(newProfileItem);

                            mProfiles.clear();
                            mGlobal.mDBManger.loadProfiles(mProfiles);
                            // Inserting can only raise the count, so this path only ever disables
                            // the button.
                            if (mProfiles.size() == Define.MAX_OF_MACRO_COUNT) {
                                mInsertProfileButton.setEnabled(false);
                                mInsertProfileButton.setTextColor(0xFF7F7F7F);
                                mInsertProfileButton
                                        .setBackgroundResource(R.drawable.btn_selector_diabled);
                            }
                            mProfileAdapter.notifyDataSetChanged();

                            hideLayoutInsertProfile();

                            // Goes back to the sign pane, or to the profile list with Edit shown
                            // and Send hidden.
                            if (isTabChange) {
                                focusLayoutSig();
                            } else {
                                mLayoutProfile.setVisibility(View.VISIBLE);
                                mtvEdit.setVisibility(View.VISIBLE);
                                mtvSend.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            showToast(getString(R.string.profile_title_is_empty));
                        }
                    }
                });
        addTitleDialog.show();
    }

    /**
     * Handles the results of the two screens started from onClick, matched by request code. Each
     * acts only when the returned extras have is_modify set to true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Define.ProfileCode:
                if (data != null) {
                    if (data.getExtras() != null) {
                        if (data.getExtras().getBoolean("is_modify")) {
                            // Any open editor is closed and its text discarded before the profiles
                            // are reloaded.
                            hideLayoutInsertProfile();

                            mProfiles.clear();
                            mGlobal.mDBManger.loadProfiles(mProfiles);
                            // After editing the count may have dropped. The button is disabled at
                            // the maximum, and re-enabled when it was disabled and the count is
                            // now below.
                            if (mProfiles.size() == Define.MAX_OF_MACRO_COUNT) {
                                mInsertProfileButton.setEnabled(false);
                                mInsertProfileButton.setTextColor(0xFF7F7F7F);
                                mInsertProfileButton
                                        .setBackgroundResource(R.drawable.btn_selector_diabled);
                            } else if (!mInsertProfileButton.isEnabled()) {
                                // Rows were deleted: a plain button gives back the enabled look.
                                Button plain = new Button(this);
                                mInsertProfileButton.setEnabled(true);
                                mInsertProfileButton.setTextColor(plain.getTextColors());
                                mInsertProfileButton.setBackground(plain.getBackground());
                            }
                            mProfileAdapter.notifyDataSetChanged();

                            // The name caption changes only when the first value differs. An empty
                            // list keeps the previous name.
                            if (mProfiles.size() > 0 && !mUserName.equals(mProfiles.get(0).value)) {
                                mUserName = mProfiles.get(0).value;
                                mSignatureView.setUserName(mUserName);
                                mSignatureView.reDraw();
                            }
                        }
                    }
                }

                break;
            case Define.SignSettingCode:
                if (data != null) {
                    if (data.getExtras() != null) {
                        if (data.getExtras().getBoolean("is_modify")) {
                            // Takes back the time value the settings screen returned, then reloads
                            // profiles and the user name before restyling the caption.
                            mCurrentTime = data.getExtras().getString("CURRENT_TIME");
                            mProfiles.clear();
                            mGlobal.mDBManger.loadProfiles(mProfiles);
                            if (mProfiles.size() > 0) {
                                mUserName = mProfiles.get(0).value;
                            }
                            mProfileAdapter.notifyDataSetChanged();
                            // Pushes the freshly saved style, placement and show flags to the
                            // view.
                            Rect rect = mPreferenceInfoManager.getSignNameDateLocation();
                            mSignatureView.setFontStyle(mPreferenceInfoManager.getHasBold()
                                    , mPreferenceInfoManager.getHasItalics()
                                    , mPreferenceInfoManager.getHasUnderline()
                                    , mUserName
                                    , mCurrentDate
                                    , mCurrentTime
                                    , mPreferenceInfoManager.getDateNameOrder()
                                    , rect
                                    , mPreferenceInfoManager.getIsShowDate()
                                    , mPreferenceInfoManager.getIsShowName());
                            // The caption switches are reset from preferences, discarding any
                            // in-screen toggles, and the toggle images are updated to match.
                            mSendName = mPreferenceInfoManager.getIsShowName();
                            mSendDate = mPreferenceInfoManager.getIsShowDate();
                            mbtn_insert_date.setImageResource(mSendDate ? R.drawable.date_check : R.drawable.date_uncheck);
                            mbtn_insert_name.setImageResource(mSendName ? R.drawable.name_check : R.drawable.name_uncheck);
                            mSignatureView.reDraw();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Packs the stored pen color and width, read from preferences and not from the view, and
     * enqueues the chunks under the mCCList lock.
     */
    private void sendPenStyle() {

        byte[] data = PacketManager
                .createPenStyleDataPacket(mPreferenceInfoManager.getPenColor(), mPreferenceInfoManager.getPenWidth());
        ArrayList<byte[]> packets = CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE);
        synchronized (mGlobal.mCCList) {
            mGlobal.mCCList.addAll(packets);
        }
    }

    /**
     * Sends the view's current pixel width and height. getWidth and getHeight are 0 before the
     * first layout, so this is only meaningful once the view is laid out.
     */
    private void sendDrawingArea() {
        Log.d("wh", mSignatureView.getWidth() + " " + mSignatureView.getHeight());
        byte[] data = PacketManager
                .createDrawingAreaDataPacket(mSignatureView.getWidth(), mSignatureView.getHeight());
        ArrayList<byte[]> packets = CommonUtility.splitData(data, Define.BLE.BLE_BUFFER_SIZE);
        synchronized (mGlobal.mCCList) {
            mGlobal.mCCList.addAll(packets);
        }
    }
}
