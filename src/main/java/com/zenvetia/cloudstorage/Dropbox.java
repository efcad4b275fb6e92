/*
 * Connects the CloudBase storage operations to the Dropbox Core SDK through one lazily created
 * Dropbox object. The account, file, folder and share-link operations each call isLoggedIn first.
 * That call builds the shared DropboxAPI client through getApi on first use, restoring any token
 * that storeAuth saved in private preferences. If the session is linked, the operation starts an
 * AsyncTask on the thread-pool executor and returns true; otherwise it returns false and the
 * listener hears nothing. Each task makes blocking SDK calls in doInBackground, turns SDK
 * exceptions into CloudReturnCode values, and hands the code, a message and a payload to the
 * caller's CloudListener from onPostExecute, tagged with the caller's request id. Private helpers
 * turn SDK metadata entries into CloudEntry objects and filter directory listings for the tasks.
 */
package com.zenvetia.cloudstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Dropbox extends CloudBase {

    /**
     * Set once by getInstance; the private constructor keeps it the only instance.
     */
    private static Dropbox mInstance;
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Preferences file that holds the saved token: loadAuth reads it, storeAuth writes it and
     * clearAuth empties it.
     */
    private final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_Dropbox";
    /**
     * Holds either an OAuth 1 token key or the marker "oauth2:" that tells loadAuth the paired
     * value is an OAuth 2 token.
     */
    private final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Holds the OAuth 1 secret, or the OAuth 2 access token when KEY_ACCESS_TOKEN holds the
     * marker.
     */
    private final String KEY_ACCESS_SECRET = "access_secret";
    /**
     * Shared client built by getApi and reset to null by logout. Tasks read it directly rather
     * than through getApi, so it must already exist when a task runs, which the isLoggedIn call in
     * each entry method ensures.
     */
    private DropboxAPI<AndroidAuthSession> mApi = null;
    /**
     * Cap on failed chunk uploads in UploadFileTask.
     */
    private static final long MAX_RETRIES = 5;
    /**
     * Upper bound for mMaxFileSize in getDriveInfo, which reports the smaller of this value and
     * the account's free quota.
     */
    private static final long MAX_FILE_SIZE = 10000000000L;

    // Constructors
    private Dropbox() {
    }

    /**
     * Synchronized so that two threads calling it for the first time at once cannot each create an
     * instance.
     */
    public static synchronized Dropbox getInstance() {
        if (mInstance == null) {
            mInstance = new Dropbox();
        }
        return mInstance;
    }

    @Override
    protected boolean isLoggedIn(Context context) {
        log("isLoggedIn()");

        boolean ret = false;
        // Besides answering the question, this call is what builds mApi for later tasks, because
        // getApi creates the client on first use. The linked state then comes from the session,
        // which loadAuth may have given a saved token.
        if (getApi(context) != null) {
            AndroidAuthSession session = mApi.getSession();
            ret = session.isLinked();
        }
        return ret;
    }

    @Override
    protected boolean login(Context activity, Context context, int id,
            CloudListener listener) {
        log("login()");

        boolean ret = false;
        // Builds the client from the activity context and starts the OAuth 2 flow on that session.
        // No listener callback is made here; true only means the flow was launched.
        if (getApi(activity) != null) {
            AndroidAuthSession session = mApi.getSession();

            // Start the remote authentication
            session.startOAuth2Authentication(activity);
            ret = true;
        }

        return ret;
    }

    @Override
    protected boolean logout(Context context, int id, CloudListener listener) {
        log("logout()");

        boolean ret = false;
        // When the session is not linked, the method returns false without calling the listener.
        if (isLoggedIn(context)) {
            // Preferences are cleared before the session is unlinked. If the commit fails, the
            // session stays linked, mApi is kept and the listener gets EXCEPTION.
            if (clearAuth(context)) {
                AndroidAuthSession session = mApi.getSession();
                session.unlink();
                // Dropping the client makes the next getApi build a fresh session from the
                // now-empty preferences, so isLoggedIn then reports false until a new login.
                mApi = null;
                listener.onReturn(id, CloudReturnCode.SUCCESS, "", null);
            } else {
                listener.onReturn(id, CloudReturnCode.EXCEPTION, "Clear auth failed.", null);
            }
            // true means the listener was called, whatever the outcome it received.
            ret = true;
        }

        return ret;
    }

    @Override
    protected boolean getDriveInfo(Context context, int id, CloudListener listener) {
        log("getDriveInfo()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // Tasks run on the thread-pool executor, so several requests can proceed at once
            // against the shared mApi. Results arrive through the listener, and the boolean return
            // only says whether a task was started.
            new GetDriveInfoTask(id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean listFiles(Context context, CloudEntry directory, String filenameExtension, int id,
            CloudListener listener) {
        log("listFiles()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // A null extension lists every file in the directory; subfolders are never included.
            new ListFilesTask(directory, filenameExtension, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    // Note that: this API can only filter by first layer file name, not include sub folders.
    @Override
    protected boolean getFile(Context context, CloudEntry directory, String fileName, int id,
            CloudListener listener) {
        log("getFile()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // Only the directory's path reaches the task, and the name comparison there ignores
            // case.
            new GetFileTask(directory.mPath, fileName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean getFile(Context context, String directoryPath, String fileName, int id,
            CloudListener listener) {
        log("getFile()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            new GetFileTask(directoryPath, fileName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int id,
            CloudListener listener) {
        log("downloadFile()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // Space checking, stream handling and the mapping of a remote 404 all happen in
            // DownloadFileTask.
            new DownloadFileTask(targetFilePath, sourceFile, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean uploadFile(Context context, CloudEntry directory, String uploadFileName, String localFilePath,
            int id, CloudListener listener) {
        log("uploadFile()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // The remote target is the directory path and the file name joined by a slash; for
            // example, "/docs" and "a.txt" give "/docs/a.txt".
            new UploadFileTask(directory.mPath + "/" + uploadFileName, localFilePath, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean deleteFile(Context context, CloudEntry file, int id,
            CloudListener listener) {
        log("deleteFile()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // Only the entry's path is sent to the server.
            new DeleteFileTask(file, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean getFolder(Context context, CloudEntry directory, String folderName, int id,
            CloudListener listener) {
        log("getFolder()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // Only direct children of the directory are searched, by name and ignoring case.
            new GetFolderTask(directory.mPath, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean getFolder(Context context, String directoryPath, String folderName, int id,
            CloudListener listener) {
        log("getFolder()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            new GetFolderTask(directoryPath, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean createFolder(Context context, CloudEntry parentFolder, String folderName, int id,
            CloudListener listener) {
        log("createFolder()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // Whether the folder already exists is checked inside the task, one path level at a
            // time, before anything is created.
            new CreateFolderTask(parentFolder.mPath, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean createFolder(Context context, String parentFolderPath, String folderName, int id,
            CloudListener listener) {
        log("createFolder()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            new CreateFolderTask(parentFolderPath, folderName, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean createSharedLink(Context context, CloudEntry file, int id,
            CloudListener listener) {
        log("createSharedLink()");

        boolean ret = false;
        if (isLoggedIn(context)) {
            // The task returns the link as a String payload rather than a CloudEntry.
            new CreateSharedLinkTask(file.mPath, id, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            ret = true;
        }
        return ret;
    }

    @Override
    protected boolean destroySharedLink(Context context, CloudEntry file, int id,
            CloudListener listener) {
        log("destroySharedLink()");

        // Destroying a shared link is not supported here.
        return false;
    }

    /**
     * Synchronized on the singleton so that concurrent first callers build only one client. Once
     * built, the client is reused until logout resets mApi.
     */
    protected synchronized DropboxAPI<AndroidAuthSession> getApi(Context context) {
        if (mApi == null) {
            AndroidAuthSession session = buildSession(context);
            mApi = new DropboxAPI<AndroidAuthSession>(session);
        }

        return mApi;
    }

    /**
     * Pairs the app key and secret into a new session and then applies any saved token, so a
     * restored session is linked without a new login.
     */
    private AndroidAuthSession buildSession(Context context) {
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        session = loadAuth(session, context);
        return session;
    }

    /**
     * Reads back what storeAuth wrote. A missing or empty value for either key leaves the session
     * unlinked, so isLoggedIn reports false.
     */
    private AndroidAuthSession loadAuth(AndroidAuthSession session, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String key = prefs.getString(KEY_ACCESS_TOKEN, null);
        String secret = prefs.getString(KEY_ACCESS_SECRET, null);

        if (key != null && secret != null && key.length() != 0 && secret.length() != 0) {
            if (key.equals("oauth2:")) {
                // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
                session.setOAuth2AccessToken(secret);
            } else {
                // Still support using old OAuth 1 tokens.
                session.setAccessTokenPair(new AccessTokenPair(key, secret));
            }
        }

        return session;
    }

    /**
     * Saves whichever token the session holds, preferring OAuth 2. The OAuth 2 token goes under
     * KEY_ACCESS_SECRET with the marker under KEY_ACCESS_TOKEN, the layout that loadAuth expects.
     * Returns false when the session holds no token or the commit fails.
     */
    protected boolean storeAuth(AndroidAuthSession session, Context context) {
        boolean ret = false;

        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (oauth2AccessToken != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_ACCESS_TOKEN, "oauth2:");
            editor.putString(KEY_ACCESS_SECRET, oauth2AccessToken);
            // commit writes synchronously and reports success, which becomes the return value.
            ret = editor.commit();
        } else {
            // Store the OAuth 1 access token, if there is one.
            AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
            if (oauth1AccessToken != null) {
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_ACCESS_TOKEN, oauth1AccessToken.key);
                editor.putString(KEY_ACCESS_SECRET, oauth1AccessToken.secret);
                ret = editor.commit();
            }
        }

        return ret;
    }

    /**
     * Removes every entry in this preferences file, so both keys go together. The commit result
     * tells logout whether it may go on to unlink.
     */
    private boolean clearAuth(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        return editor.clear().commit();
    }

    /**
     * Blocking account lookup used by GetDriveInfoTask and by UploadFileTask for its size check.
     * Returns null when the SDK returns no account, and SDK exceptions propagate to the caller.
     */
    private CloudInfo getDriveInfo() throws DropboxException {
        CloudInfo cloudInfo = new CloudInfo();
        DropboxAPI.Account account = mApi.accountInfo();
        if (account != null) {
            cloudInfo.mServiceProvider = ServiceProvider.DROPBOX;
            cloudInfo.mDisplayName = account.displayName;
            cloudInfo.mTotalSpace = account.quota;
            // Used space is the sum of the normal and shared quota figures.
            cloudInfo.mUsedSpace = account.quotaNormal + account.quotaShared;
            // Example: for a quota of 2,000,000,000 bytes with 500,000,000 normal and 100,000,000
            // shared, used space is 600,000,000 and the maximum file size is min(10,000,000,000,
            // 1,400,000,000) = 1,400,000,000.
            cloudInfo.mMaxFileSize = Math.min(MAX_FILE_SIZE, cloudInfo.mTotalSpace
                    - cloudInfo.mUsedSpace);
        } else {
            cloudInfo = null;
        }

        return cloudInfo;
    }

    /**
     * Finds a direct subfolder of parentFolderPath by name, ignoring case, and returns the first
     * match. Returns null when nothing matches or when the parent is not a folder, so callers
     * cannot tell those two cases apart.
     */
    private CloudEntry getFolder(String parentFolderPath, String folderName) throws DropboxException {
        List<CloudEntry> folders = getFolderListFromDirectory(parentFolderPath);
        if (folders != null) {
            for (CloudEntry folder : folders) {
                if (folder.mName.toLowerCase().equals(folderName.toLowerCase())) {
                    return folder;
                }
            }
        }
        return null;
    }

    private DropboxAPI.Entry getEntryFromDirectory(String directoryPath) throws DropboxException {
        // Fetches the path's metadata together with its child list, capped at 1000 children by the
        // second argument. A null return means the path is a file or no child list came back, and
        // callers read null as "not a folder".
        DropboxAPI.Entry entry = mApi.metadata(directoryPath, 1000, null, true, null);
        if (entry != null && entry.isDir) {
            if (entry.contents != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Lists only the files, not the folders, at one directory level. Returns null when the path is
     * not a folder, and an empty list when no file passes the filter.
     */
    private ArrayList<CloudEntry> getFileListFromDirectory(String directoryPath, String filenameExtension) throws DropboxException {
        ArrayList<CloudEntry> entryList = null;
        DropboxAPI.Entry entry = getEntryFromDirectory(directoryPath);
        if (entry != null) {
            entryList = new ArrayList<CloudEntry>();
            for (DropboxAPI.Entry subEntry : entry.contents) {
                if (!subEntry.isDir) {
                    CloudEntry cloudEntry = convertToCloudEntry(subEntry);
                    // Example: "report.final.PDF" splits into report, final and PDF, and the last
                    // token matches the filter "pdf" because both sides are lowercased.
                    String[] nameTokens = cloudEntry.mName.split("\\.");
                    if (filenameExtension != null) {
                        // A name without a dot, such as "README", gives one token and is left out
                        // whenever a filter is set. String.split also drops trailing empty tokens,
                        // so "notes." gives a single token too.
                        if (nameTokens.length > 1) {
                            String extension = nameTokens[nameTokens.length - 1];
                            if (extension.toLowerCase().equals(filenameExtension.toLowerCase())) {
                                entryList.add(cloudEntry);
                            }
                        }
                    } else {
                        entryList.add(cloudEntry);
                    }
                }
            }
        }

        return entryList;
    }

    /**
     * Same listing as above but keeps only subfolders and applies no name filter; returns null
     * when the path is not a folder.
     */
    private ArrayList<CloudEntry> getFolderListFromDirectory(String directoryPath) throws DropboxException {
        ArrayList<CloudEntry> entryList = null;
        DropboxAPI.Entry entry = getEntryFromDirectory(directoryPath);
        if (entry != null) {
            entryList = new ArrayList<CloudEntry>();
            for (DropboxAPI.Entry subEntry : entry.contents) {
                if (subEntry.isDir) {
                    CloudEntry cloudEntry = convertToCloudEntry(subEntry);
                    entryList.add(cloudEntry);
                }
            }
        }

        return entryList;
    }

    /**
     * Maps an SDK entry onto a CloudEntry and returns null for a null source. Fields the SDK entry
     * does not supply here stay null.
     */
    private CloudEntry convertToCloudEntry(DropboxAPI.Entry source) {
        CloudEntry target = null;
        if (source != null) {
            target = new CloudEntry();
            target.mServiceProvider = ServiceProvider.DROPBOX;
            // Folders get the folder type constant, and files get their MIME type.
            target.mType = source.isDir ? CloudEntry.TYPE_FOLDER : source.mimeType;
            target.mPath = CloudUtils.trimPath(source.path);
            // The name is the last segment of the trimmed path; for example, a path ending in
            // /docs/a.txt gives "a.txt".
            String[] nameTokens = target.mPath.split("/");
            target.mName = nameTokens[nameTokens.length - 1];
            target.mId = null;
            target.mFileSize = source.bytes;
            target.mDownloadUrl = null;
            target.mCreatedTime = null;
            target.mModifiedTime = null;
            if (source.modified != null && source.modified.length() > 0) {
                log("Source: "+source.modified);
                // Parses the SDK's text timestamp: day name, day, month name, year, a kk hour
                // running 1 to 24, and a numeric zone. The US locale lets English day and month
                // names parse on any device locale, and the date is then rewritten in
                // CloudEntry.DATE_FORMAT in UTC.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date date = dateFormat.parse(source.modified);
                    dateFormat = new SimpleDateFormat(CloudEntry.DATE_FORMAT, Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    target.mModifiedTime = dateFormat.format(date);
                    log("Target: "+target.mModifiedTime);
                } catch (ParseException e) {
                    // A parse failure is only logged and leaves mModifiedTime null; the entry is
                    // still returned.
                    e.printStackTrace();
                    log("ParseException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    log("Exception: " + e.getMessage());
                }
            }
            // The SDK hash is stored as mHashCode and the revision string as mDescription.
            target.mHashCode = source.hash;
            target.mThumbnailLink = null;
            target.mDescription = source.rev;
        }

        return target;
    }

    private static void log(String message) {
        // Appending an empty string turns a null message into the text "null" before it reaches
        // Log.d.
        Log.d(Dropbox.class.getName(), message + "");
    }

    /**
     * Background account lookup for getDriveInfo. The listener gets the CloudInfo on SUCCESS and
     * null for the other codes.
     */
    private class GetDriveInfoTask extends AsyncTask<Void, Long, Integer> {

        /**
         * Starts out non-null but is replaced by getDriveInfo's result, which may be null.
         */
        private CloudInfo mCloudInfo = new CloudInfo();
        private int mId = 0;
        private CloudListener mCloudListener;
        /**
         * Stays empty until an error sets it, and is logged in onPostExecute on every outcome.
         */
        private String mReturnMessage = "";

        private GetDriveInfoTask(int id, CloudListener listener) {
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                mCloudInfo = getDriveInfo();
                // If we'd made it here, then the request was successful...get the
                // entry data
                if (mCloudInfo != null) {
                    return CloudReturnCode.SUCCESS;
                } else {
                    // A null account is reported as EXCEPTION with this message.
                    mReturnMessage = "Account info is null.";
                }
            } catch (DropboxServerException e) {
                // These catches sit before DropboxException because both types are its subclasses;
                // in the reverse order the compiler rejects them as unreachable.
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                // Only a 401 from the server counts as UNAUTHORIZED; any other server error falls
                // through to EXCEPTION.
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                // An unlinked session also maps to UNAUTHORIZED, so callers see one code for both
                // cases.
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e){
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            // Only the three codes that doInBackground can return are forwarded; any other value
            // would reach the default branch and the listener would not be called.
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudInfo);
                    break;
                case CloudReturnCode.EXCEPTION:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Background listing for listFiles. A path that is not a folder gives SUCCESS with a null
     * list, because getFileListFromDirectory signals that case with null rather than an exception.
     */
    private class ListFilesTask extends AsyncTask<Void, Long, Integer> {

        private int mId = 0;
        private CloudListener mCloudListener;
        /**
         * Stays null until the listing completes, and is sent only with SUCCESS.
         */
        private ArrayList<CloudEntry> mCloudEntryList;
        private String mReturnMessage = "";
        private CloudEntry mParentFolder;
        private String mFilenameExtensions;

        private ListFilesTask(CloudEntry parentFolder, String filenameExtensions, int id, CloudListener listener) {
            mParentFolder = parentFolder;
            mFilenameExtensions = filenameExtensions;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                mCloudEntryList = getFileListFromDirectory(mParentFolder.mPath, mFilenameExtensions);
                return CloudReturnCode.SUCCESS;
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntryList);
                    break;
                case CloudReturnCode.EXCEPTION:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Looks up one file by name in a directory. SUCCESS is returned whether or not a file matched,
     * so a null entry with SUCCESS means the file was not found.
     */
    private class GetFileTask extends AsyncTask<Void, Long, Integer> {

        private String mParentFolderPath;
        private String mFileName;
        private int mId;
        private CloudListener mCloudListener;
        /**
         * Stays null unless a file name matched.
         */
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFileTask(String parentFolderPath, String fileName, int id,
                CloudListener listener) {
            mParentFolderPath = parentFolderPath;
            mFileName = fileName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // When the directory is not a folder, the list is null, the loop throws
                // NullPointerException and the generic catch reports EXCEPTION.
                List<CloudEntry> fileList = getFileListFromDirectory(mParentFolderPath, null);
                for (CloudEntry file : fileList) {
                    // The comparison ignores case, and the first match wins if names differ only
                    // in case.
                    if (file.mName.toLowerCase().equals(mFileName.toLowerCase())) {
                        mCloudEntry = file;
                        break;
                    }
                }
                return CloudReturnCode.SUCCESS;
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
                case CloudReturnCode.EXCEPTION:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Streams a remote file into a local path, creating the file if needed, after a free-space
     * check. Every outcome, including NOT_ENOUGH_STORAGE and SOURCE_NOT_FOUND, goes to the
     * listener with a null payload.
     */
    private class DownloadFileTask extends AsyncTask<Void, Long, Integer> {

        private String mTargetFilePath;
        private CloudEntry mSourceFile;
        private int mId;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";

        private DownloadFileTask(String targetFilePath, CloudEntry sourceFile, int id,
                CloudListener listener) {
            mTargetFilePath = targetFilePath;
            mSourceFile = sourceFile;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Starts as EXCEPTION so that any path that does not set it, such as a failed file
            // creation, reports failure.
            int ret = CloudReturnCode.EXCEPTION;
            FileOutputStream outputStream = null;

            try {
                File file = new File(mTargetFilePath);
                // The error branch runs only when the file is missing and also could not be
                // created.
                if (!file.exists() && !file.createNewFile()) {
                    mReturnMessage = "Target file does not exist.";
                } else {
                    // Check target file free size.
                    if (mSourceFile.mFileSize < CloudUtils.getAvailableStorageSize(file)) {
                        // Opening the stream truncates any existing content of the target file.
                        outputStream = new FileOutputStream(file);
                        // Progress is forwarded to the listener directly from the SDK callback
                        // rather than through AsyncTask.publishProgress.
                        mApi.getFile(
                                mSourceFile.mPath,
                                null,
                                outputStream,
                                new ProgressListener() {
                                    @Override
                                    public void onProgress(long bytes, long total) {
                                        mCloudListener.onProgress(mId, bytes, total);
                                    }
                                });
                        ret = CloudReturnCode.SUCCESS;
                    } else {
                        // Reached when the source size is not below the available space; for
                        // example, a 500-byte file with exactly 500 bytes free gets this code.
                        ret = CloudReturnCode.NOT_ENOUGH_STORAGE;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    ret = CloudReturnCode.UNAUTHORIZED;
                } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                    // A 404 maps to SOURCE_NOT_FOUND here, a case that the other tasks report as
                    // EXCEPTION.
                    ret = CloudReturnCode.SOURCE_NOT_FOUND;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                ret = CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxPartialFileException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxPartialFileException: " + e.getMessage();
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            } finally {
                // The stream is closed on every path. A close failure only overwrites
                // mReturnMessage, and ret keeps its value.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mReturnMessage = "IOException: " + e.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mReturnMessage = "Exception: " + e.getMessage();
                    }

                    outputStream = null;
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            // There is no switch here: the code is forwarded as it is, so the extra codes this
            // task can return also reach the listener.
            mCloudListener.onReturn(mId, result, mReturnMessage, null);
            super.onPostExecute(result);
        }
    }

    /**
     * Uploads a local file in chunks to a remote path after checking its size against the
     * account's maximum from getDriveInfo. The listener gets the resulting code with a null
     * payload.
     */
    private class UploadFileTask extends AsyncTask<Void, Long, Integer> {

        private String mTargetFilePath;
        private String mSourceFilePath;
        private int mId;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";

        private UploadFileTask(String targetFilePath, String sourceFilePath, int id,
                CloudListener listener) {
            mTargetFilePath = targetFilePath;
            mSourceFilePath = sourceFilePath;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int ret = CloudReturnCode.EXCEPTION;
            FileInputStream inputStream = null;
            try {
                // Fetched before the local file is checked, so a missing local file still costs a
                // network request. A null result makes the size check below throw
                // NullPointerException, which is reported as EXCEPTION.
                CloudInfo cloudInfo = getDriveInfo();
                File file = new File(mSourceFilePath);
                if (!file.exists()) {
                    mReturnMessage = "File does not exist.";
                } else {
                    // Check the file against the maximum allowed upload size.
                    if (file.length() <= cloudInfo.mMaxFileSize) {
                        inputStream = new FileInputStream(file);
                        // The uploader is given the total length so that isComplete can turn true
                        // once that many bytes are sent. Each upload call sends the next part of
                        // the stream and reports progress to the listener.
                        DropboxAPI.ChunkedUploader chunkedUploader = mApi.getChunkedUploader(inputStream, file.length());
                        long retryCounter = 0;
                        while (!chunkedUploader.isComplete()) {
                            try {
                                chunkedUploader.upload(new ProgressListener() {
                                    @Override
                                    public void onProgress(long bytes, long total) {
                                        mCloudListener.onProgress(mId, bytes, total);
                                    }
                                });
                            } catch (DropboxException | IOException e) {
                                e.printStackTrace();
                                // Retry a failed chunk up to MAX_RETRIES times.
                                retryCounter++;
                                // The counter is never reset after a chunk succeeds, so it caps
                                // failures over the whole upload rather than per chunk. With
                                // MAX_RETRIES at 5, the fifth failure ends the loop, and an
                                // incomplete upload is not finished below.
                                if (retryCounter >= MAX_RETRIES) {
                                    break;
                                }
                            }
                        }
                        // finish commits the sent data to mTargetFilePath only after the upload
                        // completed. If the loop gave up, responseEntry stays null and the task
                        // reports EXCEPTION with "Request failed.".
                        DropboxAPI.Entry responseEntry = chunkedUploader.isComplete() ? chunkedUploader.finish(mTargetFilePath, null) : null;
                        if (responseEntry != null) {
                            ret = CloudReturnCode.SUCCESS;
                        } else {
                            mReturnMessage = "Request failed.";
                        }
                    } else {
                        // A file larger than mMaxFileSize gets this code without any data being
                        // sent; for example, 1,500,000,000 bytes against a limit of 1,400,000,000.
                        ret = CloudReturnCode.NOT_ENOUGH_STORAGE;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mReturnMessage = "FileNotFoundException: " + e.getMessage();
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    ret = CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                ret = CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxPartialFileException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxPartialFileException: " + e.getMessage();
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                mReturnMessage = "Exception: " + e.getMessage();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mReturnMessage = "IOException: " + e.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mReturnMessage = "Exception: " + e.getMessage();
                    }

                    inputStream = null;
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            mCloudListener.onReturn(mId, result, mReturnMessage, null);
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes the path of the given entry, and each of the three outcomes reaches the listener
     * with a null payload.
     */
    private class DeleteFileTask extends AsyncTask<Void, Long, Integer> {

        private int mId;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";
        private CloudEntry mFile;

        private DeleteFileTask(CloudEntry file, int id, CloudListener listener) {
            mFile = file;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Any server error other than 401 is reported as EXCEPTION, including a 404, which
                // DownloadFileTask would map to SOURCE_NOT_FOUND.
                mApi.delete(mFile.mPath);
                return CloudReturnCode.SUCCESS;
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case CloudReturnCode.EXCEPTION:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Looks up a direct subfolder by name, ignoring case. As with GetFileTask, SUCCESS with a null
     * entry means no match, which includes the case where the parent is not a folder.
     */
    private class GetFolderTask extends AsyncTask<Void, Long, Integer> {

        private String mParentFolderPath;
        private String mFolderName;
        private int mId;
        private CloudListener mCloudListener;
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private GetFolderTask(String directoryPath, String folderName, int id,
                CloudListener listener) {
            mParentFolderPath = directoryPath;
            mFolderName = folderName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                mCloudEntry = getFolder(mParentFolderPath, mFolderName);
                return CloudReturnCode.SUCCESS;
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
                case CloudReturnCode.EXCEPTION:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Creates the folder parent/name unless a folder already exists at that full path, which is
     * checked by walking the path one level at a time from the root. An existing folder is
     * returned with TARGET_ALREADY_EXISTS.
     */
    private class CreateFolderTask extends AsyncTask<Void, Long, Integer> {

        private String mParentFolderPath;
        private String mFolderName;
        private int mId;
        private CloudListener mCloudListener;
        /**
         * Holds the existing folder on TARGET_ALREADY_EXISTS or the created one on SUCCESS.
         */
        private CloudEntry mCloudEntry = null;
        private String mReturnMessage = "";

        private CreateFolderTask(String parentFolderPath, String folderName, int id,
                CloudListener listener) {
            mParentFolderPath = parentFolderPath;
            mFolderName = folderName;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Walk the path level by level to see whether the folder already exists.
                String filePath = mParentFolderPath + "/" + mFolderName;
                // Example: parent "/a" and name "b" give "/a/b", which splits into "", "a" and
                // "b". Index 0 is the empty root segment, so the walk starts at 1 with nodePath ""
                // for the root listing.
                String[] nodePathSegment = filePath.split("/");
                String nodePath = "";
                for (int i = 1; i < nodePathSegment.length; i++) {
                    // Each lookup searches nodePath for the next segment, ignoring case, before
                    // nodePath is extended; with "/a/b" it looks for "a" in the root and then for
                    // "b" in "/a".
                    mCloudEntry = getFolder(nodePath, nodePathSegment[i]);
                    nodePath += "/" + nodePathSegment[i];
                    // There is no such path, can do something from here.
                    if (mCloudEntry == null) {
                        // A missing level ends the walk with mCloudEntry null, and the full path
                        // is then passed to createFolder.
                        break;
                    } else {
                        // There is a such path with the same name in target folder.
                        if (i == nodePathSegment.length - 1) {
                            // Only a match at the last segment counts as already existing; a match
                            // on an earlier segment just continues the walk.
                            return CloudReturnCode.TARGET_ALREADY_EXISTS;
                        }
                    }
                }
                DropboxAPI.Entry dropboxEntry = mApi.createFolder(mParentFolderPath + "/" + mFolderName);
                mCloudEntry = convertToCloudEntry(dropboxEntry);
                if (mCloudEntry != null) {
                    // Sets the folder type explicitly so the returned entry is typed as a folder
                    // whatever the isDir flag in the response.
                    mCloudEntry.mType = CloudEntry.TYPE_FOLDER;
                }
                return CloudReturnCode.SUCCESS;
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
                case CloudReturnCode.EXCEPTION:
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                case CloudReturnCode.TARGET_ALREADY_EXISTS:
                    // The folder found by the walk is sent along with TARGET_ALREADY_EXISTS, so
                    // callers can use it in place of a new one.
                    mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
                    break;
                default:
                    break;
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Asks Dropbox for a share link on a path and passes its URL through CloudUtils.expandUrl. The
     * listener gets the resulting string on SUCCESS and null for the other codes.
     */
    private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer> {

        private int mId = 0;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";
        private String mFilePath;
        private String mSharedLink = null;

        private CreateSharedLinkTask(String filePath, int id, CloudListener listener) {
            mFilePath = filePath;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                DropboxAPI.DropboxLink link = mApi.share(mFilePath);
                log("link.expires = " + link.expires);
                log("link.url = " + link.url);
                // expandUrl must declare IOException, because Java allows a catch of a checked
                // exception only when the try block can throw it. Such a failure is reported as
                // EXCEPTION.
                mSharedLink = CloudUtils.expandUrl(link.url);
                return CloudReturnCode.SUCCESS;
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    // SUCCESS carries the expanded URL as a String payload, unlike the tasks that
                    // return CloudEntry or CloudInfo objects.
                    log("mSharedLink = " + mSharedLink);
                    mCloudListener.onReturn(mId, result, mReturnMessage, mSharedLink);
                    break;
                case CloudReturnCode.EXCEPTION:
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }
    }

    private class DestroySharedLinkTask extends AsyncTask<Void, Long, Integer> {

        private int mId = 0;
        private CloudListener mCloudListener;
        private String mReturnMessage = "";
        private String mFilePath;
        private String mSharedLink = null;

        private DestroySharedLinkTask(String filePath, int id, CloudListener listener) {
            mFilePath = filePath;
            mId = id;
            mCloudListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                DropboxAPI.DropboxLink link = mApi.share(mFilePath);
                log("link.expires = " + link.expires);
                log("link.url = " + link.url);
                mSharedLink = CloudUtils.expandUrl(link.url);
                return CloudReturnCode.SUCCESS;
            } catch (DropboxServerException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxServerException: " + e.getMessage();
                if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                    return CloudReturnCode.UNAUTHORIZED;
                }
            } catch (DropboxUnlinkedException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxUnlinkedException: " + e.getMessage();
                return CloudReturnCode.UNAUTHORIZED;
            } catch (DropboxException e) {
                e.printStackTrace();
                mReturnMessage = "DropboxException: " + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                mReturnMessage = "IOException: " + e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                // Unknown error.
                mReturnMessage = "Exception: " + e.getMessage();
            }

            return CloudReturnCode.EXCEPTION;
        }

        @Override
        protected void onPostExecute(Integer result) {
            log(mReturnMessage);
            switch (result) {
                case CloudReturnCode.SUCCESS:
                    log("mSharedLink = " + mSharedLink);
                    mCloudListener.onReturn(mId, result, mReturnMessage, mSharedLink);
                    break;
                case CloudReturnCode.EXCEPTION:
                case CloudReturnCode.UNAUTHORIZED:
                    mCloudListener.onReturn(mId, result, mReturnMessage, null);
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }
    }
}
