package com.zenvetia.cloudstorage;

import android.content.Context;

/**
 * Weibo VDisk client. SKELETON: the cloud work completes it.
 */
public class WeiboVdisk extends CloudBase {

	private static WeiboVdisk mInstance = null;

	public static synchronized WeiboVdisk getInstance() {
		if (mInstance == null) {
			mInstance = new WeiboVdisk();
		}
		return mInstance;
	}

	@Override
	protected boolean isLoggedIn(Context context) {
		return false;
	}

	@Override
	protected boolean login( final Context contextForUI, final Context contextForAuth, int id, final CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean logout(Context context, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean getDriveInfo(Context context, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean listFiles(Context context, CloudEntry baseFolder, String fileNameExtensions, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean getFile(Context context, CloudEntry baseFolder, String cloudFileName, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean getFile(Context context, String basePath, String cloudFileName, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean downloadFile(Context context, String localFullPath, CloudEntry cloudFile, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean uploadFile(Context context, CloudEntry baseFolder, String cloudFileName, String localFullPath, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean deleteFile(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean getFolder(Context context, CloudEntry baseFolder, String cloudFolderName, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean getFolder(Context context, String basePath, String cloudFolderName, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean createFolder(Context context, CloudEntry baseFolder, String cloudFolderName, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean createFolder(Context context, String basePath, String cloudFolderName, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean createSharedLink(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean destroySharedLink(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener) {
		return false;
	}

}
