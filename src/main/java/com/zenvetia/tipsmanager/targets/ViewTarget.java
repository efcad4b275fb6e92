package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.view.View;

/**
 * The view of an activity that a coach mark points at.
 */
public class ViewTarget {
	private final int mViewId;
	private final Activity mActivity;

	public ViewTarget(int viewId, Activity activity) {
		mViewId = viewId;
		mActivity = activity;
	}

	public View getView() {
		return mActivity.findViewById(mViewId);
	}
}
