/*
 * Abstract contract for one cloud storage service. CloudStorageManager picks the subclass instance
 * for the current provider, validates and trims the arguments, and forwards each public call to
 * the matching method here. The boolean returned is passed straight back to the caller, while
 * outcomes reach the CloudListener together with the caller's id. The three login fields are
 * written by the manager before it starts CloudStorageActivity, which reads them to call login
 * with itself as the UI context.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;

/** CloudBase 可以支援各家雲端服務商的參考基礎類別
 *
 */
public abstract class CloudBase {

	/**
	 * Set by CloudStorageManager.login for Dropbox and Google Drive; CloudStorageActivity reads
	 * all three and notifies this listener from onDestroy.
	 */
	protected Context mContextForAuthForLogin = null;
	protected int mIdForLogin = 0;
	protected CloudListener mCloudListenerForLogin = null;

	protected abstract boolean isLoggedIn(Context context);
	protected abstract boolean login(
			final Context contextForUI, final Context contextForAuth, int id, final CloudListener cloudListener);
	protected abstract boolean logout(Context context, int id, CloudListener cloudListener);
	protected abstract boolean getDriveInfo(Context context, int id, CloudListener cloudListener);
	protected abstract boolean listFiles(Context context, CloudEntry baseFolder,
			String fileNameExtensions, int id, CloudListener cloudListener);
	protected abstract boolean getFile(Context context, CloudEntry baseFolder,
			String cloudFileName, int id, CloudListener cloudListener);
	/**
	 * basePath arrives through CloudUtils.trimPath, so "a//b/" becomes "/a/b" and null or "/"
	 * becomes "".
	 */
	protected abstract boolean getFile(Context context, String basePath, String cloudFileName,
			int id, CloudListener cloudListener);
	protected abstract boolean downloadFile(Context context, String localFullPath,
			CloudEntry cloudFile, int id, CloudListener cloudListener);
	protected abstract boolean uploadFile(Context context, CloudEntry baseFolder, String cloudFileName,
			String localFullPath, int id, CloudListener cloudListener);
	protected abstract boolean deleteFile(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener);
	/**
	 * The manager does not check cloudFolderName here, so a null name arrives as "" after
	 * trimName.
	 */
	protected abstract boolean getFolder(Context context, CloudEntry baseFolder, String cloudFolderName,
			int id, CloudListener cloudListener);
	protected abstract boolean getFolder(Context context, String basePath, String cloudFolderName,
			int id, CloudListener cloudListener);
	protected abstract boolean createFolder(Context context, CloudEntry baseFolder, String cloudFolderName,
			int id, CloudListener cloudListener);
	protected abstract boolean createFolder(Context context, String basePath, String cloudFolderName,
			int id, CloudListener cloudListener);
	protected abstract boolean createSharedLink(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener);
	protected abstract boolean destroySharedLink(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener);

}
