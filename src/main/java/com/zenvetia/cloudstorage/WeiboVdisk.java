/*
 * Runs cloud-storage operations against the VDisk REST API for one shared instance. Each public
 * operation first calls isLoggedIn, which reloads the stored token into mToken, and then starts a
 * Task whose call() body runs request on a pool thread. The answer, or the return code carried by
 * a VdiskException, goes from doInBackground to onPostExecute and then to the listener on the UI
 * thread. Operations that return false start no task and never call the listener.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.sina.weibo.sdk.auth.WeiboSignIn;
import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;
import com.zenvetia.signking.main.Define;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Weibo VDisk backend for CloudBase. It signs in through Weibo itself and keeps the access token in
 * private preferences. Every request runs as an AsyncTask on VDisk's REST API and reports through
 * CloudListener: 0 success, -1 any other failure, -3 for a 401, -4 when the file is larger than
 * the free space, -6 when the folder to create already exists (with that folder). The system
 * property "vdisk.url" points the client at another server; unset, it talks to VDisk.
 */
public class WeiboVdisk extends CloudBase {

	/**
	 * Created by the first getInstance call, so every caller in the process shares this object and
	 * its mToken.
	 */
	private static WeiboVdisk mInstance = null;
	/**
	 * This preferences file holds only the token, and logout clears the whole file.
	 */
	private static final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_WeiboVdisk";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String ROOT = "basic";
	/**
	 * Written by isLoggedIn before each task starts and read by request on the worker thread; null
	 * after logout.
	 */
	private String mToken;

	public static synchronized WeiboVdisk getInstance() {
		if (mInstance == null) {
			mInstance = new WeiboVdisk();
		}
		return mInstance;
	}

	private static void log(String message) {
		// Appending "" turns a null message into the text "null" before it is logged.
		Log.d(WeiboVdisk.class.getName(), message + "");
	}

	@Override
	protected boolean isLoggedIn(Context context) {
		// The token is read again on every call, so a token stored by login or cleared by logout
		// applies to the next operation.
		mToken = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, null);
		return CloudUtils.checkValidString(mToken);
	}

	@Override
	protected boolean login( final Context contextForUI, final Context contextForAuth, final int id, final CloudListener cloudListener) {
		// Returns true at once; the outcome reaches the listener later, and success is reported
		// only after the token is committed.
		WeiboSignIn.authorize(contextForUI, Define.VDisk.APP_KEY, Define.VDisk.REDIRECT_URL, Define.VDisk.SCOPE,
				new WeiboSignIn.Listener() {
					@Override
					public void onComplete(String accessToken) {
						SharedPreferences.Editor editor = contextForAuth.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
						// commit writes synchronously and reports whether the token was actually
						// stored.
						if (editor.putString(KEY_ACCESS_TOKEN, accessToken).commit()) {
							cloudListener.onReturn(id, CloudReturnCode.SUCCESS, "", null);
						} else {
							cloudListener.onReturn(id, CloudReturnCode.EXCEPTION, "Store auth failed.", null);
						}
					}

					@Override
					public void onCancel() {
						cloudListener.onReturn(id, CloudReturnCode.CANCEL, "", null);
					}
				});
		return true;
	}

	@Override
	protected boolean logout(Context context, int id, CloudListener cloudListener) {
		// When no token is stored, it returns false and makes no callback.
		if (!isLoggedIn(context)) {
			return false;
		}
		// The token is cleared in memory before the file, so even a failed commit leaves this
		// instance without a token until isLoggedIn reads the file again.
		mToken = null;
		if (context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit()) {
			cloudListener.onReturn(id, CloudReturnCode.SUCCESS, "", null);
		} else {
			cloudListener.onReturn(id, CloudReturnCode.EXCEPTION, "Clear auth failed.", null);
		}
		return true;
	}

	@Override
	protected boolean getDriveInfo(Context context, int id, CloudListener cloudListener) {
		// Because of the short-circuit, a missing token returns false with no task and no
		// callback; otherwise it returns true and the result arrives later.
		return isLoggedIn(context) && start(new Task(id, cloudListener) {
			Object call() throws Exception {
				return getDriveInfo();
			}
		});
	}

	@Override
	protected boolean listFiles(Context context, CloudEntry baseFolder, String fileNameExtensions, int id, CloudListener cloudListener) {
		// This backend answers false and calls no listener here, as it does in every other method
		// that returns false.
		return false;
	}

	@Override
	protected boolean getFile(Context context, CloudEntry baseFolder, String cloudFileName, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean getFile(Context context, final String basePath, final String cloudFileName, int id, CloudListener cloudListener) {
		return isLoggedIn(context) && start(new Task(id, cloudListener) {
			Object call() throws Exception {
				// Files only; 0 with null when none matches.
				return find(basePath, cloudFileName, false);
			}
		});
	}

	/** The entry of basePath named name (matched case-insensitively) that is, or is not, a folder. */
	private CloudEntry find(String basePath, String name, boolean folder) throws Exception {
		// A basePath of "" lists the root. A reply without "contents" ends the loop at once and
		// yields null.
		JSONArray contents = request("GET", "metadata/" + ROOT + path(basePath), "&list=true", null)
				.optJSONArray("contents");
		for (int i = 0; contents != null && i < contents.length(); i++) {
			CloudEntry entry = convertToCloudEntry(contents.getJSONObject(i));
			// The first match in listing order wins.
			if (CloudEntry.TYPE_FOLDER.equals(entry.mType) == folder && entry.mName.equalsIgnoreCase(name)) {
				return entry;
			}
		}
		return null;
	}

	@Override
	protected boolean downloadFile(Context context, String localFullPath, CloudEntry cloudFile, int id, CloudListener cloudListener) {
		return false;
	}

	@Override
	protected boolean uploadFile(Context context, final CloudEntry baseFolder, final String cloudFileName, final String localFullPath, int id, CloudListener cloudListener) {
		return isLoggedIn(context) && start(new Task(id, cloudListener) {
			Object call() throws Exception {
				// The free space is read first, as the other providers do.
				CloudInfo cloudInfo = getDriveInfo();
				// The existence check runs inside the task, after the account request, so a
				// missing file becomes EXCEPTION through the IOException.
				File file = new File(localFullPath);
				if (!file.exists()) {
					throw new IOException("File does not exist.");
				}
				// For example, with 5 MB free and a 6 MB file, the task returns NOT_ENOUGH_STORAGE
				// with a null result and uploads nothing.
				if (file.length() > cloudInfo.mMaxFileSize) {
					mCode = CloudReturnCode.NOT_ENOUGH_STORAGE;
					return null;
				}
				// The stream is closed in the finally block even when request throws.
				InputStream in = new FileInputStream(file);
				try {
					// overwrite=true replaces a file of the same name. The metadata in the reply
					// becomes the returned entry, and this task receives the progress.
					return convertToCloudEntry(request("PUT", "files_put/" + ROOT + path(baseFolder.mPath + "/" + cloudFileName),
							"&overwrite=true", in, file.length(), this));
				} finally {
					in.close();
				}
			}
		});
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
	protected boolean createFolder(Context context, final String basePath, final String cloudFolderName, int id, CloudListener cloudListener) {
		return isLoggedIn(context) && start(new Task(id, cloudListener) {
			Object call() throws Exception {
				// For example, basePath "/Docs" and name "Scans" give "/Docs/Scans".
				String folderPath = basePath + "/" + cloudFolderName;
				// An existing folder of that name is handed back with -6.
				CloudEntry existing = find(basePath, cloudFolderName, true);
				if (existing != null) {
					mCode = CloudReturnCode.TARGET_ALREADY_EXISTS;
					return existing;
				}
				// The path travels in the query, so URLEncoder's %2F for slashes is kept here,
				// unlike in path().
				return convertToCloudEntry(request("POST", "fileops/create_folder",
						"&root=" + ROOT + "&path=" + URLEncoder.encode(folderPath, "UTF-8"), null));
			}
		});
	}

	@Override
	protected boolean createSharedLink(Context context, final CloudEntry cloudFile, int id, CloudListener cloudListener) {
		return isLoggedIn(context) && start(new Task(id, cloudListener) {
			Object call() throws Exception {
				// A reply without "url" raises JSONException, which is reported as EXCEPTION.
				return request("POST", "shares/" + ROOT + path(cloudFile.mPath), "", null).getString("url");
			}
		});
	}

	@Override
	protected boolean destroySharedLink(Context context, CloudEntry cloudFile, int id, CloudListener cloudListener) {
		return false;
	}

	private boolean start(Task task) {
		// The pool executor lets several tasks run at the same time instead of one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return true;
	}

	private CloudInfo getDriveInfo() throws Exception {
		JSONObject account = request("GET", "account/info", "", null);
		JSONObject quota = account.getJSONObject("quota_info");
		CloudInfo cloudInfo = new CloudInfo();
		cloudInfo.mServiceProvider = ServiceProvider.WEIBO_VDISK;
		cloudInfo.mDisplayName = account.getString("screen_name");
		cloudInfo.mTotalSpace = quota.getLong("quota");
		cloudInfo.mUsedSpace = quota.getLong("consumed");
		// For example, quota 5368709120 minus consumed 1073741824 leaves 4294967296 bytes, the
		// limit that uploadFile checks.
		cloudInfo.mMaxFileSize = cloudInfo.mTotalSpace - cloudInfo.mUsedSpace;
		return cloudInfo;
	}

	/** "/A b/c" becomes "/A%20b/c"; the root "" stays "". */
	private static String path(String path) throws IOException {
		// URLEncoder turns "/" into %2F and a space into "+"; the replacements restore "/" and use
		// %20, as a URL path needs.
		return URLEncoder.encode(CloudUtils.trimPath(path), "UTF-8").replace("%2F", "/").replace("+", "%20");
	}

	private CloudEntry convertToCloudEntry(JSONObject source) {
		CloudEntry target = new CloudEntry();
		target.mServiceProvider = ServiceProvider.WEIBO_VDISK;
		target.mPath = CloudUtils.trimPath(source.optString("path"));
		// "/Docs/a.pdf" gives "a.pdf"; a path without a slash is used whole.
		target.mName = target.mPath.substring(target.mPath.lastIndexOf('/') + 1);
		// is_dir takes precedence; otherwise the type is the MIME type, or null when it is absent.
		target.mType = source.optBoolean("is_dir") ? CloudEntry.TYPE_FOLDER : source.optString("mime_type", null);
		target.mFileSize = source.optLong("bytes");
		target.mModifiedTime = source.optString("modified", null);
		target.mHashCode = source.optString("md5", null);
		return target;
	}

	/**
	 * One call to the API: the token and the given query go in the URL, and a body, when given, is
	 * sent as it is with its progress reported to the task. A 401 fails with -3, any other error
	 * status with -1.
	 */
	private JSONObject request(String method, String path, String query, InputStream body, long length, Task task) throws Exception {
		// query must be empty or begin with "&", because it follows the token parameter.
		URL url = new URL(System.getProperty("vdisk.url", "https://api.weipan.cn/2/") + path + "?access_token="
				+ URLEncoder.encode(mToken, "UTF-8") + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				// Fixed-length mode streams the body without buffering all of it, so the body must
				// supply exactly length bytes.
				connection.setFixedLengthStreamingMode(length);
				OutputStream out = connection.getOutputStream();
				// With full 64 KiB reads, a 150000-byte body reports 65536, 131072 and then 150000
				// of 150000.
				byte[] buffer = new byte[64 << 10];
				long sent = 0;
				for (int n; (n = body.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					sent += n;
					task.progress(sent, length);
				}
				out.close();
			}
			int status = connection.getResponseCode();
			// The error stream can be null, and the read loop below checks for that.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			// The body is read before this check so the server's error text goes into the message.
			if (status >= 400) {
				throw new VdiskException(status == 401 ? CloudReturnCode.UNAUTHORIZED : CloudReturnCode.EXCEPTION,
						"HTTP " + status + " " + text.toString("UTF-8"));
			}
			// A success reply that is not JSON raises JSONException, which ends as EXCEPTION.
			return new JSONObject(text.toString("UTF-8"));
		} finally {
			// The connection is released on every path, including thrown exceptions.
			connection.disconnect();
		}
	}

	private JSONObject request(String method, String path, String query, Task task) throws Exception {
		// Without a body the task is never used, so callers may pass null.
		return request(method, path, query, null, 0, task);
	}

	/**
	 * Carries the return code chosen in request up to doInBackground.
	 */
	private static class VdiskException extends IOException {
		private final int mCode;

		private VdiskException(int code, String message) {
			super(message);
			mCode = code;
		}
	}

	/**
	 * call() runs on a pool thread; progress and the final answer are delivered on the UI thread
	 * through onProgressUpdate and onPostExecute.
	 */
	private abstract class Task extends AsyncTask<Void, Long, Integer> {
		private final int mId;
		private final CloudListener mCloudListener;
		private Object mResult;
		private String mReturnMessage = "";
		/**
		 * call() may set this field to report a code other than success, with or without a result.
		 */
		int mCode = CloudReturnCode.SUCCESS;

		private Task(int id, CloudListener cloudListener) {
			mId = id;
			mCloudListener = cloudListener;
		}

		abstract Object call() throws Exception;

		void progress(long bytes, long total) {
			publishProgress(bytes, total);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// mCode is read after call() returns, so a value set inside call() replaces
				// SUCCESS.
				mResult = call();
				return mCode;
			} catch (VdiskException e) {
				mReturnMessage = "VdiskException: " + e.getMessage();
				return e.mCode;
			} catch (Exception e) {
				mReturnMessage = "Exception: " + e.getMessage();
				return CloudReturnCode.EXCEPTION;
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// values[0] is the number of bytes sent so far and values[1] the total, as passed to
			// progress.
			mCloudListener.onProgress(mId, values[0], values[1]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The message is logged even when it is empty on success.
			log(mReturnMessage);
			// The object is passed only with SUCCESS or TARGET_ALREADY_EXISTS; a folder found by
			// createFolder comes back this way, while NOT_ENOUGH_STORAGE gets null.
			mCloudListener.onReturn(mId, result, mReturnMessage, result == CloudReturnCode.SUCCESS
					|| result == CloudReturnCode.TARGET_ALREADY_EXISTS ? mResult : null);
		}
	}

}
