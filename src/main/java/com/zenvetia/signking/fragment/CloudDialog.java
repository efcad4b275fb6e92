/*
 * Shows a borderless list of three cloud storage services, sends the one tapped to the handler
 * given to newInstance, then closes. onCreateDialog builds the window, fills the shared label
 * array and wires the adapter and click listener. The adapter takes labels from mCloudStrings and
 * values from mCloudValue by the same row index, so both arrays must keep the same order and
 * length.
 */
package com.zenvetia.signking.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;
import com.zenvetia.signking.R;

public class CloudDialog extends DialogFragment {
    private ListView mListView;
    private Handler mHandler;
    private static final String TAG = "ColorDialog";

    /**
     * Factory for the dialog; the handler lives only in the field and is not stored in fragment
     * arguments.
     */
    public static CloudDialog newInstance(Handler handler) {
        CloudDialog cloudDialog = new CloudDialog();
        cloudDialog.setHandler(handler);
        return cloudDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        Window window = dialog.getWindow();
        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows
        // instead of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Labels are built here, before the adapter is attached below, because getView reads
        // mCloudStrings by position: row i shows the i-th string and a tap on it sends
        // mCloudValue[i].
        mCloudStrings = new String[] {getActivity().getString(R.string.setting_cloud_drobox),
                getActivity().getString(R.string.setting_cloud_google),getActivity().getString(R.string.setting_cloud_vdisk)};
        // requestWindowFeature has to run before setContentView, otherwise the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_choose_dialog);
        mListView = (ListView) dialog.findViewById(R.id.listview);
        mListView.setAdapter(mCloudListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // message 6: cloud service selected. A dialog that the system re-created, after a
                // rotation, has no handler, and only closes.
                if (mHandler != null)
                    mHandler.obtainMessage(6, mCloudValue[position]).sendToTarget();
                dismiss();
            }
        });

        return dialog;
    }

    private void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Provider constants in list order; getItem and the click message both read from this array.
     */
    private static int[] mCloudValue = {ServiceProvider.DROPBOX, ServiceProvider.GOOGLE_DRIVE, ServiceProvider.WEIBO_VDISK};
    private static String[] mCloudStrings = null;
    /**
     * The row count comes from mCloudValue, so mCloudStrings needs at least as many entries or
     * getView fails with an index error.
     */
    private BaseAdapter mCloudListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {

            return mCloudValue.length;
        }

        @Override
        public Object getItem(int position) {
            return mCloudValue[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates only when convertView is
            // null.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.layout_center_item, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_item);
            tv.setText(mCloudStrings[position]);

            return convertView;
        }
    };

}
