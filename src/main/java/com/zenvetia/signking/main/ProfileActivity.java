/*
 * Shows the stored profile rows in two list views: a read-only list and an editable list whose
 * add, modify and delete actions go through a ProfileItemClickListener to dialogs that write
 * through the shared DBManger. Both adapters are bound to one ArrayList instance, so a change made
 * in a dialog is already in the data of the read-only list and only needs a redraw. mIsModify
 * records any confirmed insert, update or delete. When the activity is opened with a true
 * "is_from_SA" extra, only the editable list is shown, and done or back returns that flag to the
 * caller with RESULT_OK.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvetia.signking.R;
import com.zenvetia.signking.adapter.ProfileItemClickListener;
import com.zenvetia.signking.adapter.ProfileReadableAdapter;
import com.zenvetia.signking.adapter.ProfileWritableAdapter;
import com.zenvetia.signking.manager.DBManger;
import com.zenvetia.signking.manager.SKDataBase.ProfileItem;

import java.util.ArrayList;

public class ProfileActivity extends Activity {
    private ListView mlv_ProfileReadable = null;
    private ListView mlv_ProfileWritable = null;
    private ArrayList<ProfileItem> mProfileItemsReadable = null;
    private ArrayList<ProfileItem> mProfileItemsWritable = null;
    private ProfileReadableAdapter mProfileReadableAdapter = null;
    private ProfileWritableAdapter mProfileWritableAdapter = null;
    private Global mGlobal = null;
    private Button mbtn_EditProfile = null;
    private Button mbtn_DoneProfile = null;
    private ProfileItemClickListener mProfileItemClickListener = null;
    /**
     * Set to true by any confirmed insert, update or delete. It is cleared only when the read-only
     * list is redrawn.
     */
    private boolean mIsModify = false;
    private LayoutInflater mLayoutInflater = null;
    private ImageView mImageViewAdd = null;
    /**
     * True when the activity is opened with a true "is_from_SA" extra. In that mode the read-only
     * list is never filled, and leaving always goes through goSignature.
     */
    private boolean mOnlyShowEditView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        init();
    }

    private void init() {
        if(this.getIntent() != null) {
            Bundle bundle = this.getIntent().getExtras();
            if(bundle != null) {
                // getBoolean yields false for a missing key, so only an explicit true value turns
                // on edit-only mode.
                if (bundle.getBoolean("is_from_SA") == true) {
                    //show edit view only
                    mOnlyShowEditView = true;
                }
            }
        }
        mImageViewAdd = (ImageView)this.findViewById(R.id.btn_add);
        if(mImageViewAdd != null) {
            mImageViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null item with isInsert true opens an empty dialog that inserts a new row.
                    showModifyProfileItemAlertDialog(null,true);
                }
            });
        }
        mLayoutInflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        mGlobal = (Global)this.getApplicationContext();
        // This listener is handed to the writable adapter. It maps each row action to a dialog.
        // ADD also passes isInsert true, so the given item's fields are not prefilled.
        mProfileItemClickListener = new ProfileItemClickListener() {
            @Override
            public void onProfileItemClick(ItemAction itemAction, ProfileItem profileItem) {
                switch(itemAction) {
                    case ADD:
                        showModifyProfileItemAlertDialog(profileItem,true);
                    break;
                    case MODIFY:
                        showModifyProfileItemAlertDialog(profileItem,false);
                    break;
                    case DEL:
                        showDelProfileItemAlertDialog(profileItem);
                    break;
                    default:
                    break;
                }
            }
        };

        // The order matters. The edit and done buttons found in initToolEvent are toggled by
        // initProfileWritableListView in edit-only mode. The readable setup must also run first,
        // so that the writable list can reuse the rows it loaded.
        initToolEvent();
        initProfileReadableListView();
        initProfileWritableListView();
    }

    private void initToolEvent() {
        mbtn_EditProfile = (Button)this.findViewById(R.id.btn_edit_profile);
        if(mbtn_EditProfile != null) {
            mbtn_EditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to edit mode, which is the same visibility set that edit-only mode
                    // applies at start.
                    mlv_ProfileReadable.setVisibility(View.GONE);
                    mlv_ProfileWritable.setVisibility(View.VISIBLE);
                    mbtn_EditProfile.setVisibility(View.INVISIBLE);
                    mbtn_DoneProfile.setVisibility(View.VISIBLE);
                    mImageViewAdd.setVisibility(View.VISIBLE);
                }
            });
        }
        mbtn_DoneProfile = (Button)this.findViewById(R.id.btn_done_profile);
        if(mbtn_DoneProfile != null) {
            mbtn_DoneProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit-only mode there is no read-only view to return to, so done ends the
                    // activity and reports the flag instead.
                    if(mOnlyShowEditView == true) {
                        goSignature();
                    } else {
                        showReadableListView();
                    }
                }
            });
        }
        Button btn_back = (Button)this.findViewById(R.id.btn_back);
        if(btn_back != null) {
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mOnlyShowEditView == true) {
                        goSignature();
                    } else {
                        // Back closes the activity only from read mode. From edit mode it first
                        // returns to read mode.
                        if (mlv_ProfileReadable.getVisibility() == View.VISIBLE) {
                            finish();
                        } else {
                            showReadableListView();
                        }
                    }
                }
            });
        }
    }

    private void showReadableListView() {
        // Both adapters share one list, so the rows are already current. The readable adapter only
        // needs notifying when something changed.
        if(mIsModify == true) {
            mIsModify = false;
            //update Readable row
            mProfileReadableAdapter.notifyDataSetChanged();
        }
        //hide writable, show readable
        mlv_ProfileReadable.setVisibility(View.VISIBLE);
        mlv_ProfileWritable.setVisibility(View.GONE);
        mbtn_EditProfile.setVisibility(View.VISIBLE);
        mbtn_DoneProfile.setVisibility(View.INVISIBLE);
        mImageViewAdd.setVisibility(View.INVISIBLE);
    }

    private void initProfileReadableListView() {
        mlv_ProfileReadable = (ListView)this.findViewById(R.id.lv_profile_readable);
        // In edit-only mode this list gets no adapter and no rows, and initProfileWritableListView
        // does the loading instead.
        if(mOnlyShowEditView == false) {
            // The DBManger is kept on the Global application object and created on first use, so
            // all screens share one instance.
            if (mGlobal.mDBManger == null) {
                mGlobal.mDBManger = new DBManger(this);
            }
            mProfileItemsReadable = new ArrayList<ProfileItem>();
            mGlobal.mDBManger.loadProfiles(mProfileItemsReadable);
            mProfileReadableAdapter = new ProfileReadableAdapter(this, mProfileItemsReadable);
            mlv_ProfileReadable.setAdapter(mProfileReadableAdapter);
        }
    }

    private void initProfileWritableListView() {
        mlv_ProfileWritable = (ListView)this.findViewById(R.id.lv_profile_writable);
        if (mGlobal.mDBManger == null) {
            mGlobal.mDBManger = new DBManger(this);
        }
        // The list is still null only in edit-only mode, where the readable setup skipped loading.
        if (mProfileItemsReadable == null) {
            mProfileItemsReadable = new ArrayList<ProfileItem>();
            mGlobal.mDBManger.loadProfiles(mProfileItemsReadable);
        }
        // This assigns the same list instance, not a copy. Every dialog edit therefore also
        // changes the rows the readable adapter shows.
        mProfileItemsWritable = mProfileItemsReadable;
        mProfileWritableAdapter = new ProfileWritableAdapter(this, mProfileItemsWritable, mProfileItemClickListener);
        mlv_ProfileWritable.setAdapter(mProfileWritableAdapter);

        if(mOnlyShowEditView == true) {
            //hide readable, show writable
            mlv_ProfileReadable.setVisibility(View.GONE);
            mlv_ProfileWritable.setVisibility(View.VISIBLE);
            mbtn_EditProfile.setVisibility(View.INVISIBLE);
            mbtn_DoneProfile.setVisibility(View.VISIBLE);
            mImageViewAdd.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press that is handled here leaves result false. Only the default path returns the
        // superclass result.
        boolean result = false;
        // Back follows the same rules as the back button: in edit-only mode it returns the flag to
        // the caller, and otherwise it leaves edit mode before the default handling closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //back
            if(mOnlyShowEditView == true) {
                goSignature();
            } else {
                if (mlv_ProfileWritable.getVisibility() == View.VISIBLE) {
                    showReadableListView();
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * The first three rows (index 0, 1, 2), when modified, get a locked title and only their value
     * can change. All other modifies and all inserts can edit both fields. Both branches attach
     * the positive listener after show(), because getButton only returns the button once the
     * dialog is shown. Attaching it there also replaces the builder's auto-dismiss, so the dialog
     * stays open until dismiss is called.
     */
    private void showModifyProfileItemAlertDialog(final ProfileItem profileItem,final boolean isInsert) {
        AlertDialog.Builder modifyProfileDialog = new AlertDialog.Builder(this);
        View view = mLayoutInflater.inflate(R.layout.layout_edit_profile, null);
        modifyProfileDialog.setTitle(getString(R.string.app_name));
        final EditText et_title = (EditText)view.findViewById(R.id.et_profile_title);
        final EditText et_value = (EditText)view.findViewById(R.id.et_profile_value);
        if((isInsert == false) && (profileItem != null)) {
            et_title.setText(profileItem.title);
            et_value.setText(profileItem.value);
        }
        // For example, modifying the row at index 2 takes this branch, while the row at index 3
        // takes the else branch. indexOf gives -1 for an item not in the list, which also counts
        // as below 3.
        if((isInsert == false) && ((mProfileItemsWritable.indexOf(profileItem) < 3))) {
            et_title.setBackground(null);
            et_title.setEnabled(false);
            et_value.requestFocus();
            modifyProfileDialog.setView(view);
            modifyProfileDialog.setPositiveButton(getString(R.string.general_ok), null);
            modifyProfileDialog.setNegativeButton(getString(R.string.general_cancel), null);
            final AlertDialog dialog = modifyProfileDialog.create();
            // When the value field gains focus, the soft keyboard is forced visible for the dialog
            // window.
            et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This sets the flag, so the read-only list is redrawn later and the caller is
                    // told of the change.
                    mIsModify = true;
                    // The item is edited in place. It is the same object the read-only list holds.
                    profileItem.value = et_value.getText().toString();
                    mGlobal.mDBManger.updateProfile(profileItem);
                    dialog.dismiss();
                    mProfileWritableAdapter.notifyDataSetChanged();
                }
            });
        }else {
            modifyProfileDialog.setView(view);
            modifyProfileDialog.setPositiveButton(getString(R.string.general_ok), null);
            modifyProfileDialog.setNegativeButton(getString(R.string.general_cancel), null);
            final AlertDialog dialog = modifyProfileDialog.create();
            et_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = et_title.getText().toString();
                    String value = et_value.getText().toString();
                    // An empty title shows a toast and keeps the dialog open. An empty value is
                    // accepted.
                    if (title.length() <= 0) {
                        showToast(getString(R.string.profile_title_is_empty));
                    } else {
                        mIsModify = true;
                        if (isInsert == true) {
                            ProfileItem newProfileItem = new ProfileItem(title, value);
                            // After an insert the list is cleared and reloaded from the database
                            // rather than appended to. The rows come back in the order
                            // loadProfiles gives, and clear keeps the same instance bound to both
                            // adapters.
                            mGlobal.mDBManger.insertProfile(newProfileItem);
                            mProfileItemsWritable.clear();
                            mGlobal.mDBManger.loadProfiles(mProfileItemsWritable);
                        } else {
                            profileItem.title = title;
                            profileItem.value = value;
                            mGlobal.mDBManger.updateProfile(profileItem);
                        }
                        dialog.dismiss();
                        mProfileWritableAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void showToast(String message) {
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    private void showDelProfileItemAlertDialog(final ProfileItem profileItem) {
        AlertDialog.Builder delAlertDialog = new AlertDialog.Builder(this);
        delAlertDialog.setTitle(getString(R.string.app_name));
        delAlertDialog.setMessage(getString(R.string.profile_del_query));
        delAlertDialog.setNegativeButton(getString(R.string.general_cancel),null);
        // On confirm the row is deleted from the database first and then removed from the shared
        // list, so both views lose it.
        delAlertDialog.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mIsModify = true;
                mGlobal.mDBManger.deleteProfile(profileItem);
                mProfileItemsWritable.remove(profileItem);
                //update Writable row
                mProfileWritableAdapter.notifyDataSetChanged();
            }
        });
        delAlertDialog.show();
    }

    /**
     * Returns mIsModify to the caller as "is_modify" with RESULT_OK. Only the edit-only paths
     * reach this method.
     */
    private void goSignature() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_modify",mIsModify);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the first row's title differs from the current profile_name string, up to three
        // leading rows get their titles rewritten from the name, address and ltd strings. This
        // happens only in memory, with no database update. For example, a list of five rows gets
        // its titles rewritten at index 0, 1 and 2.
        if((mProfileItemsWritable != null) && mProfileItemsWritable.size() > 0 ) {
            ProfileItem profileItem = mProfileItemsWritable.get(0);
            if(!profileItem.title.equals(getString(R.string.profile_name))) {
                String temp[] = {getString(R.string.profile_name),getString(R.string.profile_address),getString(R.string.profile_ltd)};
                // Only as many of the three rows as the list holds.
                for(int i = 0; i < 3 && i < mProfileItemsWritable.size(); i++) {
                    profileItem = mProfileItemsWritable.get(i);
                    profileItem.title = temp[i];
                }
            }
        }
    }

}
