/*
 * Inflates all five layouts in onCreate, keeps them in mSteps and switches between them only with
 * setContentView. view(id) searches every step, so a click handler or a review can reach fields on
 * other screens. onClick dispatches on the button id: step 1 and step 2 check their fields, review
 * builds a PPMarketOrder into mOrder, and send posts mOrder in the background, showing step 4 only
 * after success.
 */
package com.zenvetia.promotionad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * The order screen: the explanation, the order (step 1), the family-store number (step 2), the
 * review with Modify and Send (step 3) and the finish message (step 4). Each step's view is
 * inflated once, so what was typed stays when the user goes back.
 */
public class PPMarketActivity extends Activity implements View.OnClickListener {

	/**
	 * The index is the step number, with 0 for the explanation and 4 for the finish screen, and
	 * onClick depends on this order.
	 */
	private static final int[] LAYOUTS = { R.layout.pp_market_expanation_layout, R.layout.pp_market_step1_layout,
			R.layout.pp_market_step2_layout, R.layout.pp_market_step3_layout, R.layout.pp_market_step4_layout };
	/**
	 * Each id listed here receives this activity as its click listener, so every id must exist in
	 * one of the layouts.
	 */
	private static final int[] BUTTONS = { R.id.pp_market_explanation_button, R.id.ppmarket_explanation_button,
			R.id.ppmarket_product_count_button, R.id.ppmarket_business_number_button, R.id.ppmarket_insert_note_button,
			R.id.ppmarket_step1_cancel, R.id.ppmarket_step1_next, R.id.ppmarket_step2_cancel, R.id.ppmarket_step2_next,
			R.id.ppmarket_step3_modify, R.id.ppmarket_step3_next, R.id.ppmarket_step4_finish };

	/**
	 * Kept for the activity's lifetime, so edit fields keep their text when the user moves between
	 * steps.
	 */
	private View[] mSteps = new View[LAYOUTS.length];
	/**
	 * Ranges from 1 to 10, as chosen in the count dialog.
	 */
	private int mCount = 1;
	/**
	 * Toggled by the business-number button; it decides whether the extra fields are shown,
	 * checked and put into the order.
	 */
	private boolean mNeedBusinessNumber = false;
	/**
	 * Set by review and read by send; it stays null until the first review.
	 */
	private PPMarketOrder mOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (int i = 0; i < LAYOUTS.length; i++)
			mSteps[i] = getLayoutInflater().inflate(LAYOUTS[i], null);
		for (int id : BUTTONS)
			view(id).setOnClickListener(this);
		((TextView) view(R.id.pp_market_product_unit_price)).setText(price(PPMarketOrder.PRICE));
		// Next stays disabled until the treaty box is checked, and the listener keeps it in step
		// with the box afterwards.
		view(R.id.ppmarket_step1_next).setEnabled(false);
		((CheckBox) view(R.id.ppmarket_treaty_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				view(R.id.ppmarket_step1_next).setEnabled(isChecked);
			}
		});
		// Fills in the count and the total before the first screen is shown.
		setCount(1);
		setContentView(mSteps[0]);
	}

	public void onClick(View v) {
		int id = v.getId();
		// Three buttons return to the order form; ppmarket_explanation_button goes to the
		// explanation instead.
		if (id == R.id.pp_market_explanation_button || id == R.id.ppmarket_step2_cancel || id == R.id.ppmarket_step3_modify) {
			setContentView(mSteps[1]);
		} else if (id == R.id.ppmarket_explanation_button) {
			setContentView(mSteps[0]);
		} else if (id == R.id.ppmarket_product_count_button) {
			// The labels are "1" to "10"; which starts at 0, so picking the third label sets the
			// count to 3.
			final String[] counts = new String[10];
			for (int i = 0; i < counts.length; i++)
				counts[i] = String.valueOf(i + 1);
			new AlertDialog.Builder(this).setTitle(R.string.pp_market_product_count_title)
					.setItems(counts, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setCount(which + 1);
						}
					}).show();
		} else if (id == R.id.ppmarket_business_number_button) {
			// Each press flips the flag; both business rows and the button label follow it.
			mNeedBusinessNumber = !mNeedBusinessNumber;
			int visibility = mNeedBusinessNumber ? View.VISIBLE : View.GONE;
			view(R.id.ppmarket_business_number_layout).setVisibility(visibility);
			view(R.id.ppmarket_business_name_layout).setVisibility(visibility);
			((TextView) v).setText(mNeedBusinessNumber ? R.string.pp_market_business_number : R.string.pp_market_no_business_number);
		} else if (id == R.id.ppmarket_insert_note_button) {
			// This code only shows the note field and never hides it again.
			view(R.id.ppmarket_note_editText).setVisibility(View.VISIBLE);
		} else if (id == R.id.ppmarket_step1_cancel || id == R.id.ppmarket_step4_finish) {
			finish();
		} else if (id == R.id.ppmarket_step1_next) {
			// The first empty field sets the warning, in this order: name, phone, then the two
			// business fields when needed. Text is trimmed, so a field holding only spaces counts
			// as empty.
			int warning = 0;
			if (text(R.id.ppmarket_customer_name_editText).length() == 0)
				warning = R.string.pp_market_customer_name_warning;
			else if (text(R.id.ppmarket_customer_phone_editText).length() == 0)
				warning = R.string.pp_market_customer_phone_warning;
			else if (mNeedBusinessNumber && text(R.id.ppmarket_business_number_editText).length() == 0)
				warning = R.string.pp_market_business_number_warning;
			else if (mNeedBusinessNumber && text(R.id.ppmarket_business_name_editText).length() == 0)
				warning = R.string.pp_market_business_name_warning;
			if (warning != 0)
				warn(warning);
			else
				setContentView(mSteps[2]);
		} else if (id == R.id.ppmarket_step2_next) {
			if (text(R.id.ppmarket_family_store_number_editText).length() == 0)
				warn(R.string.pp_market_family_store_number_warning);
			else
				review();
		} else if (id == R.id.ppmarket_step3_next) {
			send();
		}
	}

	/**
	 * The total is count times PRICE; a count of 3 shows 3 × PRICE through price().
	 */
	private void setCount(int count) {
		mCount = count;
		((TextView) view(R.id.ppmarket_product_count_button)).setText(String.valueOf(count));
		((TextView) view(R.id.ppmarket_product_total_price_textview)).setText(price(count * PPMarketOrder.PRICE));
	}

	/**
	 * Builds the order from the steps and shows it for review.
	 */
	private void review() {
		// The order is rebuilt on every review, so edits made after Modify produce a new order.
		// The note is always passed, even when empty.
		PPMarketOrder.Builder builder = new PPMarketOrder.Builder();
		builder.setProductName(getString(R.string.store_product_name));
		builder.setProductCount(mCount);
		builder.setCustomerName(text(R.id.ppmarket_customer_name_editText));
		builder.setCustomerPhone(text(R.id.ppmarket_customer_phone_editText));
		builder.setIsNeedBusinessNumber(mNeedBusinessNumber);
		if (mNeedBusinessNumber) {
			builder.setBusinessNumber(text(R.id.ppmarket_business_number_editText));
			builder.setBusinessName(text(R.id.ppmarket_business_name_editText));
		}
		builder.setFamilyStoreNumber(text(R.id.ppmarket_family_store_number_editText));
		builder.setNote(text(R.id.ppmarket_note_editText));
		mOrder = builder.create();

		setText(R.id.ppmarket_order_product_name, mOrder.getProductName());
		setText(R.id.ppmarket_order_product_count, String.valueOf(mOrder.getProductCount()));
		setText(R.id.ppmarket_order_total_price, price(mOrder.getProductTotalPrice()));
		setText(R.id.ppmarket_order_customer_name, mOrder.getCustomerName());
		setText(R.id.ppmarket_order_customer_phone, mOrder.getCustomerPhone());
		setText(R.id.ppmarket_order_family_store_number, mOrder.getFamilyStoreNumber());
		setText(R.id.ppmarket_order_business_number, mOrder.getBusinessNumber());
		setText(R.id.ppmarket_order_business_title, mOrder.getBusinessTitle());
		setText(R.id.ppmarket_order_note, mOrder.getNote());
		int visibility = mNeedBusinessNumber ? View.VISIBLE : View.GONE;
		view(R.id.ppmarket_order_business_number_layout).setVisibility(visibility);
		view(R.id.ppmarket_order_business_title_layout).setVisibility(visibility);
		// The note row is hidden when the trimmed note is empty.
		view(R.id.ppmarket_order_note_layout).setVisibility(mOrder.getNote().length() > 0 ? View.VISIBLE : View.GONE);
		setContentView(mSteps[3]);
	}

	private void send() {
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.pp_common_waiting),
				getString(R.string.pp_common_loading), true);
		// The send runs off the UI thread; on failure the review step stays on screen, so Send can
		// be pressed again.
		new AsyncTask<PPMarketOrder, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(PPMarketOrder... order) {
				return SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Send_Data,
						SuperStoreUtility.getEncodeData(order[0]));
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				progress.dismiss();
				if (sent) {
					setText(R.id.pp_finish_message_textview, getString(R.string.pp_finish_message_title) + "\n\n"
							+ getString(R.string.pp_finish_message_1) + "\n" + getString(R.string.pp_finish_message_2));
					setContentView(mSteps[4]);
				} else {
					warn(R.string.pp_order_send_fail);
				}
			}
		}.execute(mOrder);
	}

	/**
	 * Steps are searched in order and the first match wins; it returns null when no layout has the
	 * id.
	 */
	private View view(int id) {
		for (View step : mSteps) {
			View v = step.findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	/**
	 * The id must belong to a TextView, which an EditText is.
	 */
	private String text(int id) {
		return ((TextView) view(id)).getText().toString().trim();
	}

	private void setText(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	/**
	 * Unit and total prices share this one format string.
	 */
	private String price(int price) {
		return getString(R.string.pp_market_unit_price, price);
	}

	/**
	 * The OK button has no listener and only closes the dialog.
	 */
	private void warn(int message) {
		new AlertDialog.Builder(this).setTitle(R.string.pp_common_warning).setMessage(message)
				.setPositiveButton(R.string.pp_common_ok, null).show();
	}
}
