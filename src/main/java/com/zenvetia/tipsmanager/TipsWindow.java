package com.zenvetia.tipsmanager;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.tipsmanager.targets.ViewTarget;

/**
 * One coach mark: a title and a text shown next to its target view over the activity, with a
 * button that dismisses it and lets the next one play.
 */
public class TipsWindow {
	private final Activity mActivity;
	private String mTitle = "";
	private String mDescription = "";
	private ViewTarget mTarget;
	private boolean mTargetVisible;
	private boolean mButtonDismiss;
	private View mOverlay;
	TipsManager mManager;

	public TipsWindow(Activity activity) {
		mActivity = activity;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setMainTarget(ViewTarget target) {
		mTarget = target;
	}

	public void setMainTargetVisible(boolean visible) {
		mTargetVisible = visible;
	}

	public void setButtonDismiss(boolean dismiss) {
		mButtonDismiss = dismiss;
	}

	void show() {
		final ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView();
		FrameLayout overlay = new FrameLayout(mActivity);
		// A visible target is only lightly dimmed, so it still shows through.
		overlay.setBackgroundColor(mTargetVisible ? 0x60000000 : 0xB0000000);
		overlay.setClickable(true);
		LinearLayout box = new LinearLayout(mActivity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		box.setPadding(24, 24, 24, 24);
		TextView title = new TextView(mActivity);
		title.setText(mTitle);
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		TextView description = new TextView(mActivity);
		description.setText(mDescription);
		description.setTextColor(Color.DKGRAY);
		box.addView(title);
		box.addView(description);
		if (mButtonDismiss) {
			Button button = new Button(mActivity);
			button.setText(android.R.string.ok);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			box.addView(button);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
		View target = mTarget == null ? null : mTarget.getView();
		if (target != null) {
			// The box, at most the screen's width, sits just below the target, or just above it by its
			// own height when it does not fit below; it is moved left to stay inside the screen.
			int[] location = new int[2];
			target.getLocationInWindow(location);
			box.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
			int below = location[1] + target.getHeight();
			params.leftMargin = Math.max(0, Math.min(location[0], root.getWidth() - box.getMeasuredWidth()));
			params.topMargin = below + box.getMeasuredHeight() <= root.getHeight() ? below : Math.max(0, location[1] - box.getMeasuredHeight());
		}
		overlay.addView(box, params);
		mOverlay = overlay;
		root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	void dismiss() {
		if (mOverlay != null) {
			((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
			mOverlay = null;
		}
		if (mManager != null) {
			mManager.playNext();
		}
	}
}
