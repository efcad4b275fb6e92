package com.zenvetia.cloudstorage;

/**
 * The signed-in account of a provider and its space.
 */
public class CloudInfo {
	public int mServiceProvider;
	public String mDisplayName;
	public long mTotalSpace;
	public long mUsedSpace;
	public long mMaxFileSize;

	public CloudInfo() {
	}
}
