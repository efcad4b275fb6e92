/*
 * Lists six pen widths and sends the tapped width to the handler from newInstance as
 * MSG_SET_PEN_WIDTH before closing. The dialog uses a transparent, untitled window around the
 * shared list layout. Its adapter shows penWidthsStrings, while a click sends the matching entry
 * of penWidths.
 */
package com.zenvetia.signking.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.signking.R;
import com.zenvetia.signking.main.Define;

public class PenWidthDialog extends DialogFragment {
	private ListView mListView;
    private Handler mHandler;
    private static final String TAG = "ColorDialog";

	public static PenWidthDialog newInstance(Handler handler) {
		PenWidthDialog penWidthDialog = new PenWidthDialog();
		penWidthDialog.setHandler(handler);

		return penWidthDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		// The no-title feature must be requested before setContentView, which the platform
		// otherwise rejects with an exception.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_choose_dialog);

		mListView = (ListView) dialog.findViewById(R.id.listview);
		mListView.setAdapter(mPenWidthListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("onItemClick penWidths[position] = " + penWidths[position]);
				// Example: tapping the third row, position 2, sends the boxed value 10 as the
				// message obj.
				mHandler.obtainMessage(Define.Message.MSG_SET_PEN_WIDTH, penWidths[position]).sendToTarget();
				dismiss();
			}
		});

		return dialog;
	}

	private void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Index-aligned with penWidthsStrings. getCount uses this array, so the label array must be at
	 * least as long.
	 */
	private static int[] penWidths = new int[] { 1, 5, 10, 15, 20, 25 };
	private static String[] penWidthsStrings = { "1", "5", "10", "15", "20", "25" };

	private BaseAdapter mPenWidthListAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return penWidths.length;
		}

		@Override
		public Object getItem(int position) {
			return penWidths[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			log("getView");
			// Inflates only when the list has no recycled row to reuse.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.layout_choose_pen_width_dialog_listview_item, null);
			}
			
		    TextView tv = (TextView) convertView.findViewById(R.id.tv_size);
            tv.setText(penWidthsStrings[position]);

			return convertView;
		}
	};

	private void log(String str) {
		Log.d(TAG, str);
	}

}
