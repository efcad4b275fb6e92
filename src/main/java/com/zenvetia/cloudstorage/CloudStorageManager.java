package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * CloudStorageManager 可以支援多家雲端服務商的管理類別
 *
 */
public class CloudStorageManager {

	private static void log(String message) {
		Log.d(CloudStorageManager.class.getName(), "" + message);
	}

	/**
	 * These ints are stored both in mServiceProvider and in CloudEntry.mServiceProvider. NONE (0)
	 * means no provider, and CloudUtils rejects any entry tagged 0.
	 */
	public static class ServiceProvider {
		public final static int NONE = 0;
		public final static int DROPBOX = 1;
		public final static int BAIDU_CLOUD = 2;
		public final static int GOOGLE_DRIVE = 3;
		public final static int HUAWEI_DBANK = 4;
		public final static int WEIBO_VDISK = 5;
	}

	/**
	 * CloudStorageActivity reads this extra in onCreate and keeps the value for its later
	 * callbacks. A missing extra reads as ACTION_NONE, which does nothing.
	 */
	protected final static String INTENT_ACTION = "intent_action";
	protected final static int ACTION_NONE = 0;
	protected final static int ACTION_LOGIN = 1;

	/**
	 * The instance is created when the class loads, so getInstance never returns null. Provider
	 * state lives in the static mServiceProvider, not in this object.
	 */
	private static CloudStorageManager mInstance = new CloudStorageManager();

	private CloudStorageManager() {
	}

	/**
	 * No cloud service provider by default.
	 */
	protected static int mServiceProvider = ServiceProvider.NONE;

	/**
	 * Get the instance of CloudStorageManager.
	 */
	public static CloudStorageManager getInstance() {
		return mInstance;
	}

	/**
	 * Set a specified cloud service provider when using cloud
	 * storage feature.
	 * 
	 * @param which
	 *            type of the cloud service provider. Should be one of the
	 *            types in
	 *            {@link com.zenvetia.cloudstorage.CloudStorageManager
	 *            ServiceProvider}
	 */
	public static void setServiceProvider(int which) {
		// Any int is accepted. Values outside ServiceProvider reach the default branches, and
		// every operation returns false. Switching providers also makes CloudEntry objects from
		// the old provider fail checkValidFile and checkValidFolder.
		mServiceProvider = which;
	}

	/**
	 * Get the type of the current cloud service provider.
	 * 
	 * @return the current cloud service service provider
	 * 
	 * 
	 * @see #setServiceProvider(int)
	 */
	public static int getServiceProvider() {
		return mServiceProvider;
	}

	/**
	 * Returns null for NONE, BAIDU_CLOUD, HUAWEI_DBANK and unknown values. The public methods
	 * check for null and return false without calling a listener.
	 */
	protected CloudBase getServiceInstance() {
		CloudBase instance = null;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
			instance = Dropbox.getInstance();
			break;
		case ServiceProvider.GOOGLE_DRIVE:
			instance = GoogleDrive.getInstance();
			break;
		case ServiceProvider.BAIDU_CLOUD:
			break;
		case ServiceProvider.HUAWEI_DBANK:
			break;
		case ServiceProvider.WEIBO_VDISK:
			instance = WeiboVdisk.getInstance();
			break;
		}
		return instance;
	}

	/**
	 * Check whether is logged in, and it is very lightweight, no network
	 * workload included.</br> This method is a synchronous call.
	 * 
	 * @param context
	 *            for the calling activity
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see #logout(Context,int,CloudListener)
	 */
	public boolean isLoggedIn(Context context) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// A null context or a provider without an instance reads as not logged in. No provider
			// is asked in that case.
			if (getServiceInstance() != null && context != null) {
				ret = getServiceInstance().isLoggedIn(context);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Authorize users for using cloud storage features. This method is an
	 * asynchronous call.
	 * 
	 * @param contextForUI
	 *            : the context for pop up authorization UI, such as WebView.
	 * @param contextForAuth
	 *            : the context for keeping authorization information, such as
	 *            Preference Manager.
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * 
	 */
	public boolean login(Context contextForUI, Context contextForAuth, int id,
			CloudListener cloudListener) {
		log("login()");
		// Starts true because DROPBOX and GOOGLE_DRIVE only launch the activity here and report
		// the real outcome later through the listener. Only NONE and the checks in the default
		// branch set it false.
		boolean ret = true;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			ret = false;
			break;
		case ServiceProvider.DROPBOX:
			// CloudStorageActivity reads these three values back through getServiceInstance. They
			// must be set before startActivity, because the activity's onCreate uses them.
			getServiceInstance().mContextForAuthForLogin = contextForAuth;
			getServiceInstance().mIdForLogin = id;
			getServiceInstance().mCloudListenerForLogin = cloudListener;
			Intent intent = new Intent(contextForUI,
					CloudStorageActivity.class);
			// Only the action travels in the Intent. The activity works out the provider from the
			// static mServiceProvider.
			intent.putExtra(INTENT_ACTION, ACTION_LOGIN);
			contextForUI.startActivity(intent);
			break;
		case ServiceProvider.GOOGLE_DRIVE:
			getServiceInstance().mContextForAuthForLogin = contextForAuth;
			getServiceInstance().mIdForLogin = id;
			getServiceInstance().mCloudListenerForLogin = cloudListener;
			intent = new Intent(contextForUI,
					CloudStorageActivity.class);
			intent.putExtra(INTENT_ACTION, ACTION_LOGIN);
			contextForUI.startActivity(intent);
			break;
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
		default:
			// Other providers log in directly without the activity. A missing instance or any null
			// argument returns false and never calls the listener.
			if (getServiceInstance() == null || contextForUI == null
					|| contextForAuth == null || cloudListener == null) {
				ret = false;
			} else {
				ret = getServiceInstance().login(contextForUI, contextForAuth,
						id, cloudListener);
			}
			break;
		}
		return ret;
	}

	/**
	 * Cancel authorization for using cloud storage features.</br> This method
	 * is an asynchronous call.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #isLoggedIn(Context)
	 * 
	 */
	public boolean logout(Context context, int id, CloudListener cloudListener) {
		log("logout()");
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// Returns false without reaching the provider when there is no instance, no context or
			// no listener. In that case the listener is never called.
			if (getServiceInstance() != null && context != null
					&& cloudListener != null) {
				ret = getServiceInstance().logout(context, id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Get the cloud storage information.</br> This method is an asynchronous
	 * call.
	 * 
	 * @param context
	 *            for the calling activity.
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * 
	 */
	public boolean getDriveInfo(Context context, int id,
			CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// Uses the same rejection rule as logout: false with no callback when the instance,
			// context or listener is missing.
			if (getServiceInstance() != null && context != null
					&& cloudListener != null) {
				ret = getServiceInstance().getDriveInfo(context, id,
						cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * List cloud files in a cloud base folder.</br> This method is an
	 * asynchronous call. If succeeded, a list of {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param baseFolder
	 *            : a cloud folder of the base folder
	 * @param fileNameExtensions
	 *            : specify what file type we list in the base folder. For
	 *            example, ".MP3|.mp3". If null/zero-string, all file type.
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #getFile(Context, CloudEntry, String, int,
	 *      CloudListener)
	 * 
	 */
	public boolean listFiles(Context context, CloudEntry baseFolder,
			String fileNameExtensions, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// A null baseFolder means the root. A folder entry with path "" is built and tagged
			// with the current provider, so checkValidFolder accepts it.
			if (baseFolder == null) {
				baseFolder = new CloudEntry();
				baseFolder.mServiceProvider = mServiceProvider;
				baseFolder.mType = CloudEntry.TYPE_FOLDER;
				baseFolder.mPath = "";
			}
			// A caller-supplied baseFolder must be typed TYPE_FOLDER and tagged with the current
			// provider. Otherwise nothing is listed and false is returned.
			if (getServiceInstance() != null 
					&& context != null
					&& CloudUtils.checkValidFolder(baseFolder) 
					&& cloudListener != null) {
				ret = getServiceInstance().listFiles(context, baseFolder,
						fileNameExtensions, id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Get a meta-data of a cloud file in a cloud base folder.</br> This method
	 * is an asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param baseFolder
	 *            : a cloud folder of the base folder
	 * @param cloudFileName
	 *            : the sub file in the base folder
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #listFiles(Context, CloudEntry, String, int,
	 *      CloudListener)
	 * 
	 */
	public boolean getFile(Context context, CloudEntry baseFolder,
			String cloudFileName, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// The name is checked before trimming, and trimName removes every slash. For example,
			// "a/b.txt" reaches the provider as "ab.txt", and "/" passes the check but arrives as
			// "".
			if (getServiceInstance() != null 
					&& context != null
					&& CloudUtils.checkValidFolder(baseFolder)
					&& CloudUtils.checkValidString(cloudFileName) 
					&& cloudListener != null) {
				ret = getServiceInstance().getFile(context, baseFolder,
						CloudUtils.trimName(cloudFileName), id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Get a meta-data of a cloud file in a cloud base folder.</br> This method
	 * is an asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param cloudBasePath
	 *            : a cloud base path
	 * @param cloudFileName
	 *            : the sub file in the base path
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * 
	 */
	public boolean getFile(Context context, String cloudBasePath,
			String cloudFileName, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// cloudBasePath is not checked. trimPath turns null into "" and "//docs//a/" into
			// "/docs/a".
			if (getServiceInstance() != null && context != null
					&& CloudUtils.checkValidString(cloudFileName) 
					&& cloudListener != null) {
				ret = getServiceInstance().getFile(
						context,
						CloudUtils.trimPath(cloudBasePath),
						CloudUtils.trimName(cloudFileName), id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Download a cloud file to a local path.</br> This method is an
	 * asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param localFilePath
	 *            : a local file path
	 * @param cloudFile
	 *            the cloud file for downloading.
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #uploadFile(Context, CloudEntry, String, String, int,
	 *      CloudListener)
	 * 
	 */
	public boolean downloadFile(Context context, String localFilePath,
			CloudEntry cloudFile, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// cloudFile must be a non-folder entry of the current provider. localFilePath is
			// normalized by trimPath, so "sdcard//x/" becomes "/sdcard/x", always with a leading
			// slash.
			if (getServiceInstance() != null 
					&& context != null
					&& CloudUtils.checkValidString(localFilePath)
					&& CloudUtils.checkValidFile(cloudFile) 
					&& cloudListener != null) {
				ret = getServiceInstance().downloadFile(context,
						CloudUtils.trimPath(localFilePath), cloudFile, id,
						cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Upload a local file to a cloud base folder.</br> This method is an
	 * asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param cloudBaseFolder
	 *            : a cloud folder of the base folder
	 * @param cloudFileName
	 *            : the new name of the sub file
	 * @param localFilePath
	 *            : a local file path
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #downloadFile(Context, String, CloudEntry, int,
	 *      CloudListener)
	 * 
	 */
	public boolean uploadFile(Context context, CloudEntry cloudBaseFolder,
			String cloudFileName, String localFilePath, int id,
			CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// The target must be a folder entry of the current provider. The name and the local
			// path must both be non-empty before trimming. trimName strips slashes from the name,
			// and trimPath normalizes the local path.
			if (getServiceInstance() != null 
					&& context != null
					&& CloudUtils.checkValidFolder(cloudBaseFolder)
					&& CloudUtils.checkValidString(cloudFileName)
					&& CloudUtils.checkValidString(localFilePath) 
					&& cloudListener != null) {
				ret = getServiceInstance().uploadFile(context,
						cloudBaseFolder, CloudUtils.trimName(cloudFileName),
						CloudUtils.trimPath(localFilePath), id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Delete a cloud file.</br> This method is an asynchronous call.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param cloudFile
	 *            the cloud file for deleting.
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * 
	 */
	public boolean deleteFile(Context context, CloudEntry cloudFile, int id,
			CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// Only file entries pass checkValidFile, so a folder entry is rejected here and
			// returns false.
			if (getServiceInstance() != null && context != null
					&& CloudUtils.checkValidFile(cloudFile) 
					&& cloudListener != null) {
				ret = getServiceInstance().deleteFile(context, cloudFile, id,
						cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/** 
	 * Get a meta-data of a cloud folder in a cloud base folder.</br> This method
	 * is an asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param baseFolder
	 *            : a cloud folder of the base folder
	 * @param cloudFolderName
	 *            : the sub folder in the base folder
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #createFolder(Context, CloudEntry, String, int, CloudListener)
	 * @see #getFolder(Context, String, String, int, CloudListener)
	 * 
	 */
	public boolean getFolder(Context context, CloudEntry baseFolder,
			String cloudFolderName, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// cloudFolderName is not checked. A null or empty name reaches the provider as "".
			if (getServiceInstance() != null 
					&& context != null
					&& CloudUtils.checkValidFolder(baseFolder) 
					&& cloudListener != null) {
				ret = getServiceInstance().getFolder(context, baseFolder,
						CloudUtils.trimName(cloudFolderName), id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/** 
	 * Get a meta-data of a cloud folder in a cloud base path.</br> This method
	 * is an asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param cloudBasePath
	 *            : a cloud base path
	 * @param cloudFolderName
	 *            : the sub folder in the base path
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #createFolder(Context, String, String, int, CloudListener)
	 * @see #getFolder(Context, CloudEntry, String, int, CloudListener)
	 * 
	 */
	public boolean getFolder(Context context, String cloudBasePath,
			String cloudFolderName, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// Neither the path nor the name is checked. Passing null for both calls the provider
			// with "" and "".
			if (getServiceInstance() != null 
					&& context != null 
					&& cloudListener != null) {
				ret = getServiceInstance().getFolder(context,
						CloudUtils.trimPath(cloudBasePath),
						CloudUtils.trimName(cloudFolderName), id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/** 
	 * Create a new cloud folder in a cloud base folder.</br> This method
	 * is an asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param baseFolder
	 *            : a cloud folder of the base folder
	 * @param cloudFolderName
	 *            : the sub folder in the base folder
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #createFolder(Context, String, String, int, CloudListener)
	 * @see #getFolder(Context, CloudEntry, String, int, CloudListener)
	 * 
	 */
	public boolean createFolder(Context context, CloudEntry baseFolder,
			String cloudFolderName, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// Unlike getFolder, a new folder needs a non-empty name before trimming.
			if (getServiceInstance() != null 
					&& context != null
					&& CloudUtils.checkValidFolder(baseFolder)
					&& CloudUtils.checkValidString(cloudFolderName)
					&& cloudListener != null) {
				ret = getServiceInstance().createFolder(context, baseFolder,
						CloudUtils.trimName(cloudFolderName), id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/** 
	 * Create a new cloud folder in a cloud base path.</br> This method
	 * is an asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param cloudBasePath
	 *            : a cloud base path
	 * @param cloudFolderName
	 *            : the sub folder in the base path
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * @see #createFolder(Context, CloudEntry, String, int, CloudListener)
	 * @see #getFolder(Context, CloudEntry, String, int, CloudListener)
	 * 
	 */
	public boolean createFolder(Context context, String cloudBasePath,
			String cloudFolderName, int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// cloudBasePath is not checked. A null or all-slash path becomes "", the same root
			// that listFiles uses.
			if (getServiceInstance() != null 
					&& context != null
					&& CloudUtils.checkValidString(cloudFolderName) 
					&& cloudListener != null) {
				ret = getServiceInstance().createFolder(context,
						CloudUtils.trimPath(cloudBasePath),
						CloudUtils.trimName(cloudFolderName), id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Create a shared link for a cloud file.</br> This method is an
	 * asynchronous call.</br> If succeeded, a {@link CloudEntry} will be
	 * enclosed into the object field of the calling back.
	 * 
	 * @param context
	 *            for the calling activity
	 * @param cloudFile
	 *            the cloud file for creating a shared link.
	 * @param id
	 *            : identification for distinguishing this call with others.
	 * @param cloudListener
	 *            : a listener which can listen to the status of this
	 *            asynchronous call.
	 * 
	 * @return the result, which is of the Type boolean.
	 * 
	 * @see com.zenvetia.cloudstorage.CloudListener
	 * 
	 */
	public boolean createSharedLink(Context context, CloudEntry cloudFile,
			int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			// Only file entries of the current provider pass. Folder entries return false.
			if (getServiceInstance() != null && context != null
					&& CloudUtils.checkValidFile(cloudFile) 
					&& cloudListener != null) {
				ret = getServiceInstance().createSharedLink(context,
						cloudFile, id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Mirrors createSharedLink with the same checks. Only file entries of the current provider
	 * reach the provider.
	 */
	public boolean destroySharedLink(Context context, CloudEntry cloudFile,
			int id, CloudListener cloudListener) {
		boolean ret = false;
		switch (mServiceProvider) {
		case ServiceProvider.NONE:
			break;
		case ServiceProvider.DROPBOX:
		case ServiceProvider.GOOGLE_DRIVE:
		case ServiceProvider.BAIDU_CLOUD:
		case ServiceProvider.HUAWEI_DBANK:
		case ServiceProvider.WEIBO_VDISK:
			if (getServiceInstance() != null && context != null
					&& CloudUtils.checkValidFile(cloudFile) 
					&& cloudListener != null) {
				ret = getServiceInstance().destroySharedLink(context,
						cloudFile, id, cloudListener);
			}
			break;
		default:
			break;
		}
		return ret;
	}

}
