/*
 * Offers a fixed list of pen colors and, on a tap, sends the chosen ARGB value to the caller's
 * handler as MSG_SET_PEN_COLOR, then dismisses. onCreateDialog wraps the shared list layout in a
 * transparent, untitled window. The adapter draws each row from the colors and colorStrings arrays
 * using one row index.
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

public class ColorDialog extends DialogFragment {
	private ListView mListView;
    private Handler mHandler;
	private static final String TAG = "ColorDialog"; 

	public static ColorDialog newInstance(Handler handler) {
		ColorDialog colorDialog = new ColorDialog();
		colorDialog.setHandler(handler);
		return colorDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());

		Window window = dialog.getWindow();
		// Zero is a fully transparent color, leaving only the layout's own background visible.
		window.setBackgroundDrawable(new ColorDrawable(0));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_choose_dialog);
		mListView = (ListView) dialog.findViewById(R.id.listview);
		mListView.setAdapter(mColorListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("onItemClick");
				// The int color is boxed as the message obj; tapping row 0 sends colors[0].
				mHandler.obtainMessage(Define.Message.MSG_SET_PEN_COLOR, colors[position]).sendToTarget();
				dismiss();
			}
		});

		return dialog;
	}

	private void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Parallel to colorStrings: value i pairs with label i, so any edit must keep both arrays the
	 * same length and order.
	 */
	private static int[] colors = new int[] { 0xFF167095,0xFF136C11,0xFF794012,0xFF181818,0xFF747474 };
	private static String[] colorStrings = {"Blue", "Green", "Brown","DkGray","LiGray" };
	private BaseAdapter mColorListAdapter = new BaseAdapter() {

		@Override
		public int getCount() {

			return colors.length;
		}

		@Override
		public Object getItem(int position) {
			return colors[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			log("getView");
			// Inflates a new row only when no recycled view is passed in.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.layout_choose_color_dialog_listview_item, null);
			}
			View v = convertView.findViewById(R.id.view_color);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_color);

			// The swatch and the label text both take the row's color, so each row previews the
			// exact value a tap will send.
			v.setBackgroundColor(colors[position]);
            tv.setText(colorStrings[position]);
            tv.setTextColor(colors[position]);

			return convertView;
		}
	};

	private void log(String str) {
		Log.d(TAG, str);
	}

}
