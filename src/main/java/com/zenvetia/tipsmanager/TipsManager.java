package com.zenvetia.tipsmanager;

import java.util.ArrayList;

/**
 * Plays coach marks one after another: each window shows when the one before it is dismissed.
 */
public class TipsManager {
	private final ArrayList<TipsWindow> mWindows = new ArrayList<TipsWindow>();
	private int mNext;

	public void add(TipsWindow window) {
		window.mManager = this;
		mWindows.add(window);
	}

	/** Starts again from the first window. */
	public void play() {
		mNext = 0;
		playNext();
	}

	void playNext() {
		if (mNext < mWindows.size()) {
			mWindows.get(mNext++).show();
		}
	}
}
