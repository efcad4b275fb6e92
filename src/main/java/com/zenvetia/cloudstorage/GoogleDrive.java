package com.zenvetia.cloudstorage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.zenvetia.cloudstorage.CloudStorageManager.ServiceProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GoogleDrive extends CloudBase {
	/** Scopes requested for the Google account credential. */
	private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/plus.login", "https://www.googleapis.com/auth/drive", "https://www.googleapis.com/auth/drive.file");
	/** Global instance of the max file size. */
	private static final long MAX_FILE_SIZE = 5000000000000L;
    /** Global instance of the {@link com.google.api.services.drive.Drive}. */
    private static Drive mDrive;
	/** Global instance of the preferences file for this application. */
	private static final String PREFERENCES_NAME = "com_zenvetia_cloudstorage_GoogleDrive";
	/** Global instance of the preferences key for access token. */
	private static final String KEY_ACCESS_TOKEN = "access_token";
    /** Request code used to invoke sign in user interactions. */
    public static final int REQUEST_ACCOUNT_PICKER = 1;
    /** Global instance of the preferences key for access name. */
    private static final String KEY_ACCESS_NAME = "access_name";
    /** Google mime type of folder. */
	public final String GOOGLE_TYPE_FOLDER = "application/vnd.google-apps.folder";
	/** Google id of root. */
	public final String GOOGLE_ROOT_ID = "root";
	/** Google account type. */
	public final String GOOGLE_ACCOUNT_TYPE = "com.google";
	/** Global instance of the Google account credential to the <code>Drive</code> request. */
	private static GoogleAccountCredential mGoogleAccountCredential = null;

    private static GoogleDrive mInstance;

    private GoogleDrive() { }

    /**
     * Lazily created, synchronized singleton. The Drive client and the credential are static, so
     * every instance shares them.
     */
    public static synchronized GoogleDrive getInstance() {
		if (mInstance == null) {
			mInstance = new GoogleDrive();
		}
        
        return mInstance;
    }

	private static void log(String msg) {
		// Appending "" turns a null message into "null", because Log.d throws on a null message.
		Log.d(GoogleDrive.class.getName(), msg + "");
	}

	@Override
    protected boolean isLoggedIn(Context context) {
		log("isLoggedIn()");
		
		// Besides checking the stored account name, this builds mDrive on first use. The
		// background tasks read mDrive directly and rely on this check having run before they were
		// started.
		if (CloudUtils.checkValidString(loadName(context)) && getDrive(context) != null) {
            return true;
        } else {
        	return false;
        }
    }

	@Override
    protected boolean login(Context contextForUI, Context contextForAuth, int id, CloudListener cloudListener) {
		log("login()");
		
		String accountTypes[] = {GOOGLE_ACCOUNT_TYPE};
		// Only opens the account picker and returns true; the choice arrives in the activity's
		// onActivityResult under REQUEST_ACCOUNT_PICKER. The fourth argument forces the picker
		// even when only one account exists.
		Intent intent = AccountPicker.newChooseAccountIntent(
	            null, 
	            null, 
	            accountTypes, 
	            true, 
	            null, 
	            null,
	            null, 
	            null);
		((Activity)contextForUI).startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);

		return true;
    }

	@Override
    protected boolean logout(Context context, int id, CloudListener cloudListener) {
		log("logout()");
		
        // When not logged in, false is returned and the listener is not called. Otherwise the
        // listener is called before returning, on the caller's thread.
        if (isLoggedIn(context)) {
    		if (clearAuth(context)) {
				cloudListener.onReturn(id, CloudReturnCode.SUCCESS, "", null);
			} else {
				cloudListener.onReturn(id, CloudReturnCode.EXCEPTION, "Clear auth failed.", null);
			}
        } else {
        	return false;
        }

        return true;
    }

	@Override
    protected boolean getDriveInfo(Context context, int id, CloudListener cloudListener) {
		log("getDriveInfo()");
		
        // Every operation follows this pattern. It returns false, with no callback, when not
        // logged in. It returns true once the task is queued, and the result then arrives through
        // the listener from onPostExecute on the UI thread. THREAD_POOL_EXECUTOR lets several
        // tasks run in parallel instead of one after another.
        if (isLoggedIn(context)) {
			new GetDriveInfoTask(id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	return false;
        }

        return true;
    }

	@Override
    protected boolean listFiles(Context context, CloudEntry parentFolder, String filenameExtensions, int id, CloudListener cloudListener) {
		log("listFiles()");
		
		if (isLoggedIn(context)) {
			new ListFilesTask(parentFolder, filenameExtensions, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			return false;
		}

		return true;
    }

	@Override
    protected boolean getFile(Context context, CloudEntry parentFolder, String fileName, int id, CloudListener cloudListener) {
		log("getFile()");
		
		if (isLoggedIn(context)) {
			new GetFileByIdTask(parentFolder, fileName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			return false;
		}

		return true;
    }

	@Override
    protected boolean getFile(Context context, String parentFolderPath, String fileName, int id, CloudListener cloudListener) {
		log("getFile()");
		
		if (isLoggedIn(context)) {
			new GetFileByPathTask(parentFolderPath, fileName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			return false;
		}

		return true;
    }

	@Override
    protected boolean downloadFile(Context context, String targetFilePath, CloudEntry sourceFile, int id, CloudListener cloudListener) {
		log("downloadFile()");
		
		if (isLoggedIn(context)) {
			new DownloadFileTask(targetFilePath, sourceFile, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			return false;
		}

		return true;
    }

	@Override
    protected boolean uploadFile(Context context, CloudEntry targetParentFolder, String targetFileName, String sourceFilePath, int id, CloudListener cloudListener) {
		log("uploadFile()");

		if (isLoggedIn(context)) {
			new UploadFileTask(targetParentFolder, targetFileName, sourceFilePath, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			return false;
		}

		return true;
    }

	private String getMimeType(File file) {
	    // Looks up by the extension of the file's path. It returns null for a name without an
	    // extension or for one MimeTypeMap does not know.
	    Uri uri = Uri.fromFile(file);
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}

	@Override
    protected boolean deleteFile(Context context, CloudEntry file, int id, CloudListener cloudListener) {
		log("deleteFile()");
	    
	    if (isLoggedIn(context)) {
			new DeleteFileTask(file, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		return false;
    	}
	    
	    return true;
    }

	@Override
    protected boolean getFolder(Context context, CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
		log("getFolder()");
	    
    	if (isLoggedIn(context)) {
			new GetFolderByIdTask(parentFolder, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		return false;
    	}
	    
	    return true;
    }

	@Override
    protected boolean getFolder(Context context, String parentFolderPath, String folderName, int id, CloudListener cloudListener) {
		log("getFolder()");
	    
	    if (isLoggedIn(context)) {
			new GetFolderByPathTask(parentFolderPath, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		return false;
    	}
	    
	    return true;
    }

	@Override
    protected boolean createFolder(Context context, CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
		log("createFolder()");
	    
	    if (isLoggedIn(context)) {
    		new CreateFolderByIdTask(parentFolder, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		return false;
    	}
	    
	    return true;
    }

	@Override
    protected boolean createFolder(Context context, String parentFolderPath, String folderName, int id, CloudListener cloudListener) {
		log("createFolder()");
	    
	    if (isLoggedIn(context)) {
    		new CreateFolderByPathTask(parentFolderPath, folderName, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		return false;
    	}
	    
	    return true;
    }

	@Override
    protected boolean createSharedLink(Context context, CloudEntry file, int id, CloudListener cloudListener) {
		log("createSharedLink()");
	    
	    if (isLoggedIn(context)) {
	        new CreateSharedLinkTask(file, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} else {
    		return false;
    	}
	    
	    return true;
    }

    @Override
    protected boolean destroySharedLink(Context context, CloudEntry file, int id, CloudListener cloudListener) {
        log("destroySharedLink()");

        if (isLoggedIn(context)) {
            new DestroySharedLinkTask(file, id, cloudListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            return false;
        }

        return true;
    }

	/**
	 * Remember an access token and return if save token successfully
	 * 
	 * @param context Context which uses this library
	 * @param accessToken A token returned from cloud
	 * @return if save token successfully
	 */
	public static boolean storeToken(Context context, String accessToken) {
		boolean ret = false;

		if (context != null) {
			// A null or empty token is not stored and false is returned. commit() writes
			// synchronously and reports whether the write succeeded.
			if (accessToken != null && accessToken.length() > 0) {
				// new a SharedPreferences to access the KV of file
				SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				
				// get editor of the prefs file
				SharedPreferences.Editor editor = sharedPrefs.edit();
				
				// set key and value
				editor.putString(KEY_ACCESS_TOKEN, accessToken);
				
				// engage the modification
				ret = editor.commit();
			}
		}

		return ret;
	}

	/**
	 * Load access token
	 * 
	 * @param context Context which uses this library
	 * @return Access token. If not found, return null.
	 */
	protected static String loadToken(Context context) {
		String accessToken = null;

		if (context != null) {
			// new a SharedPreferences to access the KV of file
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			
			// get the value from specified key
			accessToken = sharedPrefs.getString(KEY_ACCESS_TOKEN, null);
		}

		return accessToken;
	}

	/**
	 * Remember an access name and return if save name successfully
	 * 
	 * @param context Context which uses this library
	 * @param accessName A name returned from cloud
	 * @return if save name successfully
	 */
	public static boolean storeName(Context context, String accessName) {
		boolean ret = false;

		if (context != null) {
			// A null or empty name is not stored and false is returned, which leaves isLoggedIn
			// false.
			if (accessName != null && accessName.length() > 0) {
				// new a SharedPreferences to access the KV of file
				SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				
				// get editor of the prefs file
				SharedPreferences.Editor editor = sharedPrefs.edit();
				
				// set key and value
				editor.putString(KEY_ACCESS_NAME, accessName);
				
				// engage the modification
				ret = editor.commit();
			}
		}

		return ret;
	}

	/**
	 * Load access name
	 * 
	 * @param context Context which uses this library
	 * @return Access name. If not found, return null.
	 */
	protected static String loadName(Context context) {
		String accessName = null;

		if (context != null) {
			// new a SharedPreferences to access the KV of file
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			
			// get the value from specified key
			accessName = sharedPrefs.getString(KEY_ACCESS_NAME, null);
		}

		return accessName;
	}

	/**
	 * Get Google auth
	 *
	 * @param contextForUI UI context, used to start a recovery activity when needed.
	 * @param contextForAuth Auth context.
	 * @return 0 on success, -10000 if a recovery activity was started, -1 otherwise.
	 */
	public static int getGoogleAuth(Context contextForUI, Context contextForAuth) {
		int returnCode = CloudReturnCode.EXCEPTION;
		
		try {
			// The credential and the Drive client are rebuilt so that they pick up the account name
			// currently held in preferences.
			mGoogleAccountCredential = null;
			mDrive = null;
			String token = loadToken(contextForAuth);
			// Drops the cached token first so that getToken below asks for a fresh one instead of
			// handing back the same, possibly expired, token.
			if (token != null) {
				GoogleAuthUtil.clearToken(contextForAuth, token);
			}
			// Order matters here. The credential must exist before its scope is read, and the
			// Drive client is built only after the token was stored. A token that is null or empty
			// fails storeToken and the result stays -1.
			if (getGoogleAccountCredential(contextForAuth) != null &&
					storeToken(contextForAuth, GoogleAuthUtil.getToken(contextForAuth, loadName(contextForAuth), mGoogleAccountCredential.getScope())) &&
					getDrive(contextForAuth) != null) {
				returnCode = CloudReturnCode.SUCCESS;
			}
		} catch (GooglePlayServicesAvailabilityException e) {
			e.printStackTrace();
			log("GooglePlayServicesAvailabilityException: " + e.getMessage());
		} catch (UserRecoverableAuthException e) {
			e.printStackTrace();
			log("UserRecoverableAuthException: " + e.getMessage());
			// The recovery screen reuses REQUEST_ACCOUNT_PICKER, so its result comes back through
			// the same onActivityResult path as the account picker.
			if (e.getIntent() != null) {
				((Activity)contextForUI).startActivityForResult(e.getIntent(), REQUEST_ACCOUNT_PICKER);
				returnCode = CloudReturnCode.UNFINISHED;
			}
		} catch (GoogleAuthException e) {
			e.printStackTrace();
			log("GoogleAuthException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			log("IOException: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log("Exception: " + e.getMessage());
		}
		
		return returnCode;
    }

	private boolean clearAuth(Context context) {
		// Clears the whole preferences file, token and account name alike, so isLoggedIn returns
		// false afterwards.
		mGoogleAccountCredential = null;
        mDrive = null;
		
		// new a SharedPreferences to access the KV of file
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// get editor of the prefs file
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		// clear the prefs
		return editor.clear().commit();
	}

	/**
	 * Get Google account credential.
	 *
	 * @param context context used to create the credential.
	 * @return Google account credential.
	 */
	private static synchronized GoogleAccountCredential getGoogleAccountCredential(Context context) {
		if (mGoogleAccountCredential == null) {
			mGoogleAccountCredential = GoogleAccountCredential.usingOAuth2(context, SCOPES);
			// The account name is read from preferences only when the credential is created. A
			// later storeName has no effect until getGoogleAuth or clearAuth resets the
			// credential.
			mGoogleAccountCredential = mGoogleAccountCredential.setSelectedAccountName(loadName(context));
		}

		return mGoogleAccountCredential;
	}
	
	/**
	 * Get Drive.
	 *
	 * @param context context used to create the credential.
	 * @return Drive.
	 */
	private static synchronized Drive getDrive(Context context) {
        if (mDrive == null) {
        	if (getGoogleAccountCredential(context) != null) {
	            // The Drive client keeps the credential it was built with and is reused until
	            // getGoogleAuth or clearAuth sets it to null. The system property "drive.root" points it at another
	            // server (a replacement on this machine); unset, it talks to Google.
	            mDrive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mGoogleAccountCredential)
	                    .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL)).build();
	        }
        }

        return mDrive;
	}

	/**
	 * Get cloud info.
	 *
	 * @return Cloud info, or null if the about info is null.
	 * @throws IOException if the request fails.
	 */
    private CloudInfo getDriveInfo() throws IOException {
        CloudInfo cloudInfo = new CloudInfo();

        // Uses mDrive directly; callers run isLoggedIn first, which builds it.
        About about = mDrive.about().get().execute();
        if (about != null) {
        	cloudInfo.mServiceProvider = ServiceProvider.GOOGLE_DRIVE;
        	cloudInfo.mDisplayName = about.getName();
        	cloudInfo.mTotalSpace = about.getQuotaBytesTotal();
        	cloudInfo.mUsedSpace = about.getQuotaBytesUsed();
        	// Largest uploadable file: the fixed cap or the remaining quota, whichever is smaller.
        	// With 15,000,000,000 bytes total and 4,000,000,000 used, the limit is 11,000,000,000
        	// bytes.
        	cloudInfo.mMaxFileSize = Math.min(MAX_FILE_SIZE, cloudInfo.mTotalSpace - cloudInfo.mUsedSpace);
		} else {
			cloudInfo = null;
		}

        return cloudInfo;
    }

	/**
	 * Get folder by name under the parent directory's id.
	 *
	 * @param parentDirectoryId parent directory's id.
	 * @param directoryName directory name.
	 * @return folder, or null if not found.
	 * @throws IOException if the request fails.
	 */
    private CloudEntry getFolder(String parentDirectoryId, String directoryName) throws IOException {
    	CloudEntry directoryEntry = null;
		
    	ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(parentDirectoryId);
        if (cloudEntryList != null) {
            for (CloudEntry cloudEntry : cloudEntryList) {
                // Takes the first folder whose name matches case-insensitively. The result is null
                // when the parent has no folders or none match.
                if (cloudEntry.mName.toLowerCase().equals(directoryName.toLowerCase())) {
    				directoryEntry = cloudEntry;
    				break;
    			}
            }
		}

    	return directoryEntry;
    }

	/**
	 * Get id from cloud folder's full path name.
	 *
	 * @param path cloud folder's full path name.
	 * @return id, or null if the path cannot be resolved.
	 * @throws IOException if the request fails.
	 */
    private String getIdFromPath(String path) throws IOException {
        String id = GOOGLE_ROOT_ID;
        
        if (path.length() != 0) {
            String[] names = path.split("/");
            // Starts at index 1 because the path is expected to begin with "/", which leaves
            // names[0] empty. "/Work/Scans" splits to ["", "Work", "Scans"] and walks root, then
            // Work, then Scans. Names match case-insensitively and the first matching folder wins.
            // The id is returned only once the last segment matches; a walk that misses a segment
            // ends as null below, and an empty path means the root.
            for (int i = 1; i < names.length; i++) {
            	ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(id);
            	if (cloudEntryList == null) {
            		break;
            	}
            	String parentId = id;
                for (CloudEntry cloudEntry : cloudEntryList) {
                    if (cloudEntry.mName != null && cloudEntry.mName.length() > 0 && cloudEntry.mName.toLowerCase().equals(names[i].toLowerCase())) {
                        id = cloudEntry.mId;
                        if (i == names.length - 1) {
    						return id;
    					} else {
							break;
						}
                    }
                }
                if (id.equals(parentId)) {
                	break;
                }
            }
            
        	id = null;
        }

        return id;
    }

	/**
	 * Get entry from cloud item's id.
	 *
	 * @param id cloud item's id.
	 * @return cloud item entry.
	 * @throws IOException if the request fails.
	 */
    private com.google.api.services.drive.model.File getEntryFromId(String id) throws IOException {
		return mDrive.files().get(id).execute();
    }

	/**
	 * Get entry list from cloud item's parent id.
	 *
	 * @param parentId cloud item's parent id.
	 * @return cloud item entry list, or null if empty.
	 * @throws IOException if the request fails.
	 */
    private ArrayList<com.google.api.services.drive.model.File> getEntryListFromParentId(String parentId) throws IOException {
        ArrayList<com.google.api.services.drive.model.File> defaultValue = null;
    	ArrayList<com.google.api.services.drive.model.File> entryList = new ArrayList<com.google.api.services.drive.model.File>();
    	// Trashed items are left out. The id "root" is accepted here as the parent of the top
    	// level.
    	String q = "'" + parentId + "' in parents AND trashed = false";
    	Drive.Files.List request = mDrive.files().list();
    	request.setQ(q);
    	
    	FileList resultFiles = null;
    	// Drive returns results in pages. The loop follows nextPageToken until it is null or
    	// empty, so the list holds every child. Files and folders come back together and are split
    	// by the callers.
    	do {
    		resultFiles = request.execute();
    		entryList.addAll(resultFiles.getItems());
    		request.setPageToken(resultFiles.getNextPageToken());
    	} while (request.getPageToken() != null && request.getPageToken().length() > 0);
    	
    	// An empty result is returned as null, not as an empty list, so callers have to check for
    	// null.
    	if (entryList.size() > 0) {
    		defaultValue = entryList;
    	}
    	
    	return defaultValue;
    }

	/**
	 * Get file list from parent folder's id and specified filename extension.
	 *
	 * @param parentDirectoryId parent directory's id.
	 * @param filenameExtension specified filename extension, or null for all files.
	 * @return file list, or null if the parent folder has no entries.
	 * @throws IOException if the request fails.
	 */
    private ArrayList<CloudEntry> getFileListFromId(String parentDirectoryId, String filenameExtension) throws IOException {
    	ArrayList<CloudEntry> cloudEntryList = null;
    	
    	ArrayList<com.google.api.services.drive.model.File> entryList = getEntryListFromParentId(parentDirectoryId);
        if (entryList != null) {
        	cloudEntryList = new ArrayList<CloudEntry>();
        	CloudEntry cloudEntry;
            for (com.google.api.services.drive.model.File driveEntry : entryList) {
                // Folders are recognised only by the Google folder MIME type; everything else
                // counts as a file.
                if (!driveEntry.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                	cloudEntry = convertToCloudEntry(driveEntry);
                    String[] names = cloudEntry.mName.split("\\.");
                    // The extension is whatever follows the last dot, compared case-insensitively.
                    // "scan.PDF" matches "pdf", "a.tar.gz" matches only "gz", and a name with no
                    // dot matches only when the filter is null.
                    if (filenameExtension == null || (names.length > 1 && names[names.length - 1].toLowerCase().equals(filenameExtension.toLowerCase()))) {
                    	cloudEntryList.add(cloudEntry);
                    }
                }
            }
		}

        return cloudEntryList;
    }

	/**
	 * Get folder list from parent folder's id.
	 *
	 * @param parentDirectoryId parent directory's id.
	 * @return folder list, or null if the parent folder has no entries.
	 * @throws IOException if the request fails.
	 */
    private ArrayList<CloudEntry> getFolderListFromId(String parentDirectoryId) throws IOException {
        ArrayList<CloudEntry> cloudEntryList = null;
		
    	ArrayList<com.google.api.services.drive.model.File> entryList = getEntryListFromParentId(parentDirectoryId);
        if (entryList != null) {
        	cloudEntryList = new ArrayList<CloudEntry>();
            for (com.google.api.services.drive.model.File driveEntry : entryList) {
                if (driveEntry.getMimeType().equals(GOOGLE_TYPE_FOLDER)) {
                	cloudEntryList.add(convertToCloudEntry(driveEntry));
                }
            }
		}

        return cloudEntryList;
    }

	/**
	 * Convert from Google entry to cloud entry.
	 *
	 * @param entry {@link com.google.api.services.drive.model.File}.
	 * @return {@link com.zenvetia.cloudstorage.CloudEntry}.
	 */
    private CloudEntry convertToCloudEntry(com.google.api.services.drive.model.File entry) {
        CloudEntry cloudEntry = null;

        // A null entry, or one whose MIME type is the plain word "folder" in any case, is turned
        // into null.
        if (entry != null && (entry.getMimeType() ==  null || entry.getMimeType().compareToIgnoreCase("folder") != 0)) {
            cloudEntry = new CloudEntry();
            // Same provider code that getDriveInfo sets on CloudInfo.
            cloudEntry.mServiceProvider = ServiceProvider.GOOGLE_DRIVE;
            // Google folders get the short type "folder"; other entries keep their MIME type.
            cloudEntry.mType = entry.getMimeType().equals(GOOGLE_TYPE_FOLDER) ? CloudEntry.TYPE_FOLDER : entry.getMimeType();
            cloudEntry.mPath = null;
            cloudEntry.mName = entry.getTitle();
            cloudEntry.mId = entry.getId();
            cloudEntry.mFileSize = entry.getFileSize();
            cloudEntry.mDownloadUrl = entry.getWebContentLink();
            cloudEntry.mCreatedTime = null;
            if (entry.getCreatedDate() != null && entry.getCreatedDate().toStringRfc3339() != null && entry.getCreatedDate().toStringRfc3339().length() > 0) {
            	long longTime = 0L;
            	log("Source: " + entry.getCreatedDate().toStringRfc3339());
            	// Parses and reformats in UTC with the same pattern, so a value ending in
            	// "T08:30:00.000Z" comes out unchanged. A value with a numeric offset instead of
            	// Z, or without milliseconds, fails to parse and leaves mCreatedTime null.
            	SimpleDateFormat fromUser = new SimpleDateFormat(CloudEntry.DATE_FORMAT, Locale.US);
            	fromUser.setTimeZone(TimeZone.getTimeZone("UTC"));
            	try {
            		longTime = fromUser.parse(entry.getCreatedDate().toStringRfc3339()).getTime();
            		SimpleDateFormat timeZoneChange = new SimpleDateFormat(CloudEntry.DATE_FORMAT, Locale.US);
            		timeZoneChange.setTimeZone(TimeZone.getTimeZone("UTC"));
            		cloudEntry.mCreatedTime = timeZoneChange.format(longTime);
            		log("Target: " + cloudEntry.mCreatedTime);
            	} catch (ParseException e) {
            		e.printStackTrace();
            		log("ParseException: " + e.getMessage());
            	} catch (Exception e) {
            		e.printStackTrace();
            		log("Exception: " + e.getMessage());
            	}
            }
            cloudEntry.mModifiedTime = null;
            // Same UTC round trip as for the created date; a parse failure leaves mModifiedTime
            // null.
            if (entry.getModifiedDate() != null && entry.getModifiedDate().toStringRfc3339() != null && entry.getModifiedDate().toStringRfc3339().length() > 0) {
            	long longTime = 0L;
            	log("Source: " + entry.getModifiedDate().toStringRfc3339());
            	SimpleDateFormat fromUser = new SimpleDateFormat(CloudEntry.DATE_FORMAT, Locale.US);
            	fromUser.setTimeZone(TimeZone.getTimeZone("UTC"));
            	try {
            		longTime = fromUser.parse(entry.getModifiedDate().toStringRfc3339()).getTime();
            		SimpleDateFormat timeZoneChange = new SimpleDateFormat(CloudEntry.DATE_FORMAT, Locale.US);
            		timeZoneChange.setTimeZone(TimeZone.getTimeZone("UTC"));
            		cloudEntry.mModifiedTime = timeZoneChange.format(longTime);
            		log("Target: " + cloudEntry.mModifiedTime);
            	} catch (ParseException e) {
            		e.printStackTrace();
            		log("ParseException: " + e.getMessage());
            	} catch (Exception e) {
            		e.printStackTrace();
            		log("Exception: " + e.getMessage());
            	}
            }
            cloudEntry.mHashCode = entry.getMd5Checksum();
            cloudEntry.mThumbnailLink = entry.getThumbnailLink();
            cloudEntry.mDescription = entry.getDescription();
            
        }
        
        return cloudEntry;
    }
	
	/**
	 * Login task.
	 */
	protected static class LoginTask extends AsyncTask<Void, Long, Integer> {

		/** Progress dialog when doing login. */
		private ProgressDialog mProgressDialog;

		/** Detailed return message. */
		private String mReturnMessage = "";

		/** UI context. */
		private Context mContextForUI;

		/** Auth context. */
		private Context mContextForAuth;

		/** The id of this task. */
		private int mId;
		
		
		/**
		 * Class constructor.
		 *
		 * @param contextForUI UI context.
		 * @param contextForAuth Auth context.
		 * @param id The id of this task.
		 */
		protected LoginTask(Context contextForUI, Context contextForAuth, int id) {
			mContextForUI = contextForUI;
			mContextForAuth = contextForAuth;
			mId = id;
			
			mProgressDialog = new ProgressDialog(contextForUI);
		}
		
		
		@Override
        protected void onPreExecute() {
			super.onPreExecute();
			
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage("Loading...");
			// The user cannot dismiss the dialog; it stays until onPostExecute.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			return getGoogleAuth(mContextForUI, mContextForAuth);
		}

		@Override
		protected void onPostExecute(Integer returnCode) {
			log(mReturnMessage);
			// contextForUI is cast to CloudStorageActivity when the result is delivered, so it
			// must be one.
			mProgressDialog.dismiss();
			// -10000 means a recovery activity was started and will report back itself
			if (returnCode != CloudReturnCode.UNFINISHED) {
				((CloudStorageActivity)mContextForUI).finishAndReturn(mId, returnCode, "", null);
			}
			super.onPostExecute(returnCode);
		}
		
	}

	/**
	 * Get drive's info task.
	 */
	private class GetDriveInfoTask extends AsyncTask<Void, Long, Boolean> {
    
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
		
	    /** Cloud info. */
	    private CloudInfo mCloudInfo = new CloudInfo();
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	
		/**
		 * Class constructor.
		 *
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private GetDriveInfoTask(int id, CloudListener cloudListener) {
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	
	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;
	        
	        try {
	        	mCloudInfo = getDriveInfo();
	            if (mCloudInfo != null) {
	                result = true;
	            } else {
					mReturnMessage = "About is null.";
	            }
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
	        if (result) {
	            mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, mCloudInfo);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * List file task.
	 */
	private class ListFilesTask extends AsyncTask<Void, Long, Boolean> {
    	
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The parent folder. */
	    private CloudEntry mParentFolder;
	
	    /** The file's name extensions. */
	    private String mFilenameExtensions;
	
	    /** The cloud entry list. */
	    private ArrayList<CloudEntry> mCloudEntryList;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	
		/**
	     * Class constructor.
	     *
	     * @param parentFolder The parent folder.
		 * @param filenameExtensions The filename extension filter, or null for all files.
	     * @param id The id of this task.
	     * @param cloudListener The callback.
	     */
	    private ListFilesTask(CloudEntry parentFolder, String filenameExtensions, int id, CloudListener cloudListener) {
	        mParentFolder = parentFolder;
	        mFilenameExtensions = filenameExtensions;
	        mId = id;
	        mCloudListener = cloudListener;
	    }


	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;

	        try {
	            // A parent without a valid id lists the Drive root. An empty folder comes back as
	            // success with a null list, not an empty one.
	            if (CloudUtils.checkValidString(mParentFolder.mId)) {
	            	mCloudEntryList = getFileListFromId(mParentFolder.mId, mFilenameExtensions);
	            } else {
					mCloudEntryList = getFileListFromId(GOOGLE_ROOT_ID, mFilenameExtensions);
				}
	            
	            result = true;
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
	        if (result) {
	            mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, mCloudEntryList);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Get cloud file task.
	 */
	private class GetFileByIdTask extends AsyncTask<Void, Long, Boolean> {
    
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The parent folder. */
	    private CloudEntry mParentFolder;
	
	    /** The file's name. */
	    private String mFileName;
	
	    /** The cloud entry. */
	    private CloudEntry mCloudEntry = null;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	
		/**
		 * Class constructor.
		 *
		 * @param parentFolder The parent folder.
		 * @param fileName The file's name.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private GetFileByIdTask(CloudEntry parentFolder, String fileName, int id, CloudListener cloudListener) {
	        mParentFolder = parentFolder;
	        mFileName = fileName;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	
	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;
	        
	        try {
	        	ArrayList<CloudEntry> cloudEntryList = getFileListFromId(mParentFolder.mId, null);
	        	if (cloudEntryList != null) {
		            for (CloudEntry cloudEntry : cloudEntryList) {
		                if (cloudEntry.mName != null && cloudEntry.mName.length() > 0 && cloudEntry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
		                	mCloudEntry = cloudEntry;
		                    break;
		                }
		            }
	        	}
	                
	            // A file that is not found still counts as success; the listener gets 0 with null
	            // data.
	            result = true;
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
            if (result) {
	            mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, mCloudEntry);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Get cloud file task.
	 */
	private class GetFileByPathTask extends AsyncTask<Void, Long, Boolean> {
    
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The parent folder's path. */
	    private String mParentFolderPath;
	
	    /** The file's name. */
	    private String mFileName;
	
	    /** The cloud entry. */
	    private CloudEntry mCloudEntry = null;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	
		/**
		 * Class constructor.
		 *
		 * @param parentFolderPath The parent folder's path.
		 * @param fileName The file's name.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private GetFileByPathTask(String parentFolderPath, String fileName, int id, CloudListener cloudListener) {
	        mParentFolderPath = parentFolderPath;
	        mFileName = fileName;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	
	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;
	        
	        try {
	            String id = getIdFromPath(mParentFolderPath);
	            if (id != null) {
	            	ArrayList<CloudEntry> cloudEntryList = getFileListFromId(id, null);
	            	if (cloudEntryList != null) {
		                for (CloudEntry cloudEntry : cloudEntryList) {
		                    if (cloudEntry.mName != null && cloudEntry.mName.length() > 0 && cloudEntry.mName.toLowerCase().equals(mFileName.toLowerCase())) {
		                    	mCloudEntry = cloudEntry;
		                        break;
		                    }
		                }
	            	}

	                // Success here only means the path resolved; mCloudEntry is null when no file
	                // matched.
	                result = true;
	            } else {
					// Set when the parent path cannot be resolved; the listener then gets -1.
					mReturnMessage = "Invalid path.";
	            }
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			}
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
        	if (result) {
	            mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, mCloudEntry);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Download file task.
	 */
	private class DownloadFileTask extends AsyncTask<Void, Long, Integer> {
	    
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The target file's full path. */
	    private String mTargetFilePath;
	
	    /** The source file. */
	    private CloudEntry mSourceFile;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	    
		/**
		 * Class constructor.
		 *
		 * @param targetFilePath The target file's full path.
		 * @param sourceFile The source file.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private DownloadFileTask(String targetFilePath, CloudEntry sourceFile, int id, CloudListener cloudListener) {
	        mTargetFilePath = targetFilePath;
	        mSourceFile = sourceFile;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	    
	    @Override
        protected Integer doInBackground(Void... voids) {
	        int result = CloudReturnCode.EXCEPTION;
	        
	        FileOutputStream out = null;
	        InputStream in = null;
	        boolean isAllRight = true;
	        try {
	        	com.google.api.services.drive.model.File entry = getEntryFromId(mSourceFile.mId);
	            
	            // Return codes of this task: 0 done, -1 any other failure, -4 too little local
	            // space, -5 source missing or in the trash. Early returns still pass through
	            // finally, where out and in are still null.
	            if (entry == null || entry.getExplicitlyTrashed()) {
	            	mReturnMessage = "Source file does not exist.";
	                return CloudReturnCode.SOURCE_NOT_FOUND;
	            }

	            File targetFile = new File(mTargetFilePath);
	            if (targetFile.exists() || targetFile.createNewFile()) {
	                long lengthValid = mSourceFile.mFileSize;
	                long lengthTotal = CloudUtils.getAvailableStorageSize(targetFile);
	                // The check is >=, so a file exactly as large as the free space is refused
	                // with -4. The target file has already been created at this point.
	                if (lengthValid >= lengthTotal) {
	                    return CloudReturnCode.NOT_ENOUGH_STORAGE;
	                }
	                
	                out = new FileOutputStream(targetFile);
	                in = mDrive.getRequestFactory().buildGetRequest(new GenericUrl(entry.getDownloadUrl())).execute().getContent();
	
	                // If the response has no content, result stays -1 with an empty message.
	                if (in != null) {
		                long filesize = mSourceFile.mFileSize;
		                long totalBytesRead = 0L;
		                byte[] buffer = new byte[1024];
		                int bytesRead;
		                while ((bytesRead = in.read(buffer)) != -1) {
		                    out.write(buffer, 0, bytesRead);
		
		                    totalBytesRead += bytesRead;
		                    // onProgress runs on the worker thread, once per read of up to 1024
		                    // bytes, so listeners that touch views must post to the UI thread.
		                    // filesize comes from the passed CloudEntry, not from the server
		                    // response.
		                    mCloudListener.onProgress(mId, totalBytesRead, filesize);
		                }
		                out.flush();
		                
		                result = CloudReturnCode.SUCCESS;
	                }
	            } else {
					mReturnMessage = "Target file does not exist.";
	                return CloudReturnCode.EXCEPTION;
	            }
	        } catch (FileNotFoundException e) {
				e.printStackTrace();
				mReturnMessage = "FileNotFoundException: " + e.getMessage();
				isAllRight = false;
			} catch (IOException e) {
		        e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
		        isAllRight = false;
		    } catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
		        isAllRight = false;
		    } finally {
	        	try {
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
			        e.printStackTrace();
					mReturnMessage = "IOException: " + e.getMessage();
			    } catch (Exception e) {
					e.printStackTrace();
					mReturnMessage = "Exception: " + e.getMessage();
			    }
	        }

	        // Any exception above forces -1, even if the copy had finished. A failure while
	        // closing only replaces the message and leaves the result as it was.
	        if (!isAllRight) {
	        	result = CloudReturnCode.EXCEPTION;
	        }
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
		    log(mReturnMessage);
		    mCloudListener.onReturn(mId, result, mReturnMessage, null);

	        super.onPostExecute(result);
	    }

	}

	/**
	 * upload file task.
	 */
	private class UploadFileTask extends AsyncTask<Void, Long, Integer> {

	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The target parent folder. */
	    private CloudEntry mTargetParentFolder;
	
	    /** The source file's full path. */
	    private String mSourceFilePath;
	
	    /** The target file's name. */
	    String mTargetFileName;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	    
		/**
		 * Class constructor.
		 *
		 * @param targetParentFolder The target parent folder.
		 * @param targetFileName The target file's name.
		 * @param sourceFilePath The source file's full path.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private UploadFileTask(CloudEntry targetParentFolder, String targetFileName, String sourceFilePath, int id, CloudListener cloudListener) {
	        mTargetParentFolder = targetParentFolder;
	        mTargetFileName = targetFileName;
	        mSourceFilePath = sourceFilePath;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	    
	    @Override
        protected Integer doInBackground(Void... voids) {
	        int result = CloudReturnCode.EXCEPTION;
	        
	        try {
	        	// Fetched on every upload so the size limit reflects the current quota. If it
	        	// returns null, the field access below throws and the task reports -1.
	        	CloudInfo cloudInfo = getDriveInfo();
	            final File sourceFile = new File(mSourceFilePath);
	            if (sourceFile.exists()) {
	                long lengthValid = sourceFile.length();
	                long lengthTotal = cloudInfo.mMaxFileSize;
	                // Uses >, so a file of exactly the allowed size is accepted, unlike the >=
	                // check in DownloadFileTask.
	                if (lengthValid > lengthTotal) {
	                    return CloudReturnCode.NOT_ENOUGH_STORAGE;
	                }

	                // The null from getMimeType for an unknown or missing extension is passed on
	                // as both the body and media type.
	                String mediaType = getMimeType(sourceFile);
	                String parentId;
	                if (mTargetParentFolder == null) {
	            		parentId = GOOGLE_ROOT_ID;
	                } else {
						parentId = mTargetParentFolder.mId;
					}
	                
	    	        final com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
	    	        // Insert always creates a new file. Drive allows several files with the same
	    	        // title in one folder, so uploading the same name twice adds a second file
	    	        // instead of replacing the first.
	    	        body.setTitle(mTargetFileName);
	    	        body.setMimeType(mediaType);
	    	        List<ParentReference> parents = new ArrayList<ParentReference>();
	    	        parents.add(new ParentReference().setId(parentId));
	    	        body.setParents(parents);
	                
	    	        final FileContent mediaContent = new FileContent(mediaType, sourceFile);
	    	        final Drive.Files.Insert request = mDrive.files().insert(body, mediaContent);

	    	        // Direct upload is turned off, so the file goes up as a resumable upload in
	    	        // chunks of 256 << 10 = 262,144 bytes. MediaHttpUploader requires the chunk
	    	        // size to be a multiple of 256 KiB. Progress is reported only in the
	    	        // MEDIA_IN_PROGRESS state.
	    	        request.getMediaHttpUploader()
							.setProgressListener(new MediaHttpUploaderProgressListener() {
								@Override
								public void progressChanged(MediaHttpUploader uploader) throws IOException {
									switch (uploader.getUploadState()) {
									case INITIATION_STARTED:
										break;
									case INITIATION_COMPLETE:
										break;
									case MEDIA_IN_PROGRESS:
										// getProgress() is a fraction from 0 to 1, scaled here to
										// bytes. A 1,000,000-byte file at 0.25 reports 250,000.
										// This callback runs on the upload thread, not the UI
										// thread.
										mCloudListener.onProgress(mId, (long)(sourceFile.length() * uploader.getProgress()), sourceFile.length());
										break;
									case MEDIA_COMPLETE:
										break;
									default:
										break;
									}
								}
							})
							.setChunkSize(256 << 10)
							.setDirectUploadEnabled(false);
	    	        
	    	        if (request.execute() != null) {
						result = CloudReturnCode.SUCCESS;
					} else {
						mReturnMessage = "Result is null.";
					}
	            } else {
					mReturnMessage = "File does not exist.";
	            }
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
		    log(mReturnMessage);
		    mCloudListener.onReturn(mId, result, mReturnMessage, null);

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Delete cloud file task.
	 */
	private class DeleteFileTask extends AsyncTask<Void, Long, Boolean> {
	    
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The cloud file. */
	    private CloudEntry mFile;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	    
		/**
		 * Class constructor.
		 *
		 * @param file The cloud file.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private DeleteFileTask(CloudEntry file, int id, CloudListener cloudListener) {
	        mFile = file;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	
	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;
	        
	        try {
	        	// Moves the file to the trash instead of deleting it for good. Listings then skip
	        	// it, and DownloadFileTask reports -5 for it.
	        	mDrive.files().trash(mFile.mId).execute();
	            
	            result = true;
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}

	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
		    if (result) {
				mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, null);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Get cloud folder task.
	 */
	private class GetFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
	    
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The parent folder. */
	    private CloudEntry mParentFolder;
	
	    /** The folder's name. */
	    private String mFolderName;
	
	    /** The cloud entry. */
	    private CloudEntry mCloudEntry = null;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	    
		/**
		 * Class constructor.
		 *
		 * @param parentFolder The parent folder.
		 * @param folderName The cloud folder's name.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private GetFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
	        mParentFolder = parentFolder;
	        mFolderName = folderName;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	
	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;
	        
	        try {
	        	// mParentFolder.mId is used as given, with no fallback to the root as in
	        	// ListFilesTask; the id "root" itself is accepted.
	        	ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(mParentFolder.mId);
	        	if (cloudEntryList != null) {
	        		for (CloudEntry cloudEntry : cloudEntryList) {
	        			if (cloudEntry.mName != null && cloudEntry.mName.length() > 0 && cloudEntry.mName.toLowerCase().equals(mFolderName.toLowerCase())) {
	        				mCloudEntry = cloudEntry;
	        				break;
	        			}
	        		}
	        	}

	            // A folder that is not found still counts as success; the listener gets 0 with
	            // null data.
	            result = true;
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
        	if (result) {
	            mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, mCloudEntry);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Get cloud folder task.
	 */
	private class GetFolderByPathTask extends AsyncTask<Void, Long, Boolean> {
	    
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The parent folder's path. */
	    private String mParentFolderPath;
	
	    /** The folder's name. */
	    private String mFolderName;
	
	    /** The cloud entry. */
	    private CloudEntry mCloudEntry = null;
	
	    /** Detailed return message. */
	    private String mReturnMessage = "";
	
	    
		/**
		 * Class constructor.
		 *
		 * @param parentFolderPath The parent folder's path.
		 * @param folderName The cloud folder's name.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private GetFolderByPathTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener) {
	        mParentFolderPath = parentFolderPath;
	        mFolderName = folderName;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	
	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;
	        
	        try {
	            String id = getIdFromPath(mParentFolderPath);
	            if (id != null) {
	            	ArrayList<CloudEntry> cloudEntryList = getFolderListFromId(id);
	            	if (cloudEntryList != null) {
	            		for (CloudEntry cloudEntry : cloudEntryList) {
	            			if (cloudEntry.mName != null && cloudEntry.mName.length() > 0 && cloudEntry.mName.toLowerCase().equals(mFolderName.toLowerCase())) {
	            				mCloudEntry = cloudEntry;
	            				break;
	            			}
	            		}
	            	}

	                // A folder that is not found under a resolved path still counts as success,
	                // with null data.
	                result = true;
	            } else {
					mReturnMessage = "Invalid path.";
	            }
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
        	if (result) {
	            mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, mCloudEntry);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Create cloud folder task.
	 */
	private class CreateFolderByIdTask extends AsyncTask<Void, Long, Boolean> {
	
	    /** The id of this task. */
	    private int mId;

	    /** The callback. */
	    private CloudListener mCloudListener;

	    /** The parent folder. */
	    private CloudEntry mParentFolder;

	    /** The cloud folder's name. */
	    private String mFolderName;

	    /** The cloud entry. */
	    private CloudEntry mCloudEntry = null;
	    
	    /** Detailed return message. */
	    private String mReturnMessage = "";

	    
		/**
		 * Class constructor.
		 *
		 * @param parentFolder The parent folder.
		 * @param folderName The cloud folder's name.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private CreateFolderByIdTask(CloudEntry parentFolder, String folderName, int id, CloudListener cloudListener) {
	        mParentFolder = parentFolder;
	        mFolderName = folderName;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	    
	    @Override
        protected Boolean doInBackground(Void... voids) {
	        boolean result = false;
	        
	        try {
	    		com.google.api.services.drive.model.File newFolder = new com.google.api.services.drive.model.File();
	            newFolder.setTitle(mFolderName);
	            newFolder.setMimeType(GOOGLE_TYPE_FOLDER);
	            List<ParentReference> parents = new ArrayList<ParentReference>();
	            parents.add(new ParentReference().setId(mParentFolder.mId));
	            newFolder.setParents(parents);

	            com.google.api.services.drive.model.File entry = mDrive.files().insert(newFolder).execute();
	            mCloudEntry = convertToCloudEntry(entry);
	            // mType is forced to "folder" whatever MIME type comes back. No check for an
	            // existing folder is made, so a second call with the same name adds another folder
	            // of that name.
	            if (mCloudEntry != null) {
					mCloudEntry.mType = CloudEntry.TYPE_FOLDER;
				}

	            result = true;
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    log(mReturnMessage);
	        if (result) {
				mCloudListener.onReturn(mId, CloudReturnCode.SUCCESS, mReturnMessage, mCloudEntry);
	        } else {
				mCloudListener.onReturn(mId, CloudReturnCode.EXCEPTION, mReturnMessage, null);
			}

	        super.onPostExecute(result);
	    }

	}

	/**
	 * Create cloud folder task.
	 */
	private class CreateFolderByPathTask extends AsyncTask<Void, Long, Integer> {
	
	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The parent folder's path. */
	    private String mParentFolderPath;
	
	    /** The folder's name. */
	    private String mFolderName;
	
	    /** The cloud entry. */
	    private CloudEntry mCloudEntry = null;
	    
	    /** Detailed return message. */
	    private String mReturnMessage = "";


		/**
		 * Class constructor.
		 *
		 * @param parentFolderPath The parent folder's path.
		 * @param folderName The cloud folder's name.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private CreateFolderByPathTask(String parentFolderPath, String folderName, int id, CloudListener cloudListener) {
	        mParentFolderPath = parentFolderPath;
	        mFolderName = folderName;
	        mId = id;
	        mCloudListener = cloudListener;
	    }
	    
	    @Override
        protected Integer doInBackground(Void... voids) {
	        try {
	            // The parent path must be empty or start with "/", since names[0] is skipped.
	            // "/Docs" with "Scans" splits to ["", "Docs", "Scans"], and "" with "Scans" gives
	            // ["", "Scans"]. Without the leading slash the first folder name would be dropped
	            // from the walk.
	            String[] names = (mParentFolderPath + "/" + mFolderName).split("/");
	            String parentId = GOOGLE_ROOT_ID;
	            // walk the path, creating each missing folder; -6 if the last one already exists
	            for (int i = 1; i < names.length; i++) {
	                // Folders that already exist along the path are reused, so only the missing
	                // tail is created. If the last folder already exists, -6 is returned with
	                // mCloudEntry set to that existing folder.
	                mCloudEntry = getFolder(parentId, names[i]);
	                if (mCloudEntry != null) {
	                    if (i == names.length - 1) {
	                        return CloudReturnCode.TARGET_ALREADY_EXISTS;
	                    }
	                } else {
		    	        com.google.api.services.drive.model.File newFolder = new com.google.api.services.drive.model.File();
	                    newFolder.setTitle(names[i]);
	                    newFolder.setMimeType(GOOGLE_TYPE_FOLDER);
	                    List<ParentReference> parents = new ArrayList<ParentReference>();
	                    parents.add(new ParentReference().setId(parentId));
	                    newFolder.setParents(parents);

	                    com.google.api.services.drive.model.File entry = mDrive.files().insert(newFolder).execute();
	    	            mCloudEntry = convertToCloudEntry(entry);
	    	            if (mCloudEntry != null) {
							mCloudEntry.mType = CloudEntry.TYPE_FOLDER;
						}
	                }

	                // convertToCloudEntry gives null for a null entry or one whose MIME type is
	                // the plain word "folder". The walk stops with -1 here so that a null id is
	                // never used as the next parent.
	                if (mCloudEntry == null) {
	                	return CloudReturnCode.EXCEPTION;
	                }

	                parentId = mCloudEntry.mId;
	            }
	            return CloudReturnCode.SUCCESS;
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return CloudReturnCode.EXCEPTION;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
		    log(mReturnMessage);
		    // doInBackground only returns -6, -1 or 0, so one of these cases always calls the
		    // listener. On -6 the listener receives the folder that already existed.
		    switch (result) {
			case CloudReturnCode.TARGET_ALREADY_EXISTS:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			case CloudReturnCode.EXCEPTION:
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			case CloudReturnCode.SUCCESS:
				mCloudListener.onReturn(mId, result, mReturnMessage, mCloudEntry);
				break;
			default:
				break;
			}

	        super.onPostExecute(result);
	    }

	}

    /**
	 * Create shared link task.
	 */
	private class CreateSharedLinkTask extends AsyncTask<Void, Long, Integer> {

	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The file. */
	    private CloudEntry mFile;
	
	    /** The shared link. */
	    private String mSharedLink = null;
	    
	    /** Detailed return message. */
	    private String mReturnMessage = "";


		/**
		 * Class constructor.
		 *
		 * @param file The file.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private CreateSharedLinkTask(CloudEntry file, int id, CloudListener cloudListener) {
	    	mFile = file;
	        mId = id;
	        mCloudListener = cloudListener;
	    }

	    @Override
        protected Integer doInBackground(Void... voids) {
	        int result = CloudReturnCode.EXCEPTION;
	        
	        try {
	        	log("mFile.mId = " + mFile.mId);
	            com.google.api.services.drive.model.File entry = getEntryFromId(mFile.mId);
	            
	            if (entry != null) {
	            	try {
						// Adds a reader permission for anyone, then hands back the content link
						// read from the entry fetched before the change. A failure here leaves
						// result at -1 with its message.
						Permission permission = insertPermission(mFile.mId);
		            	if (permission != null) {
			            	log("Permission getValue() = " + permission.getValue());
			            	log("Permission getType() = " + permission.getType());
			            	log("Permission getRole() = " + permission.getRole());
			            	log("Permission getId() = " + permission.getId());
		            		mSharedLink = entry.getWebContentLink(); 
							result = CloudReturnCode.SUCCESS;
		            	} else {
							mReturnMessage = "Return permission is null.";
		            	}
					} catch (IOException e) {
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					} catch (Exception e) {
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
	            } else {
					mReturnMessage = "File not found.";
	            }
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return result;
	    }
	    
	    /**
	     * Insert a new permission.
	     *
	     * @param fileId ID of the file to insert permission for.
	     * @return The inserted permission.
	     */
	    private Permission insertPermission(String fileId) throws IOException {
	    	log("insertPermission");
	    	Permission newPermission = new Permission();
	    	newPermission.setValue("default");
	    	newPermission.setType("anyone");
	    	newPermission.setRole("reader");
	    	return mDrive.permissions().insert(fileId, newPermission).execute();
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
				mCloudListener.onReturn(mId, result, mReturnMessage, null);
				break;
			default:
				break;
			}

	        super.onPostExecute(result);
	    }

	}

    /**
	 * Destroy shared link task.
	 */
	private class DestroySharedLinkTask extends AsyncTask<Void, Long, Integer> {

	    /** The id of this task. */
	    private int mId;
	
	    /** The callback. */
	    private CloudListener mCloudListener;
	
	    /** The file. */
	    private CloudEntry mFile;
	    
	    /** Detailed return message. */
	    private String mReturnMessage = "";


		/**
		 * Class constructor.
		 *
		 * @param file The file.
		 * @param id The id of this task.
		 * @param cloudListener The callback.
		 */
	    private DestroySharedLinkTask(CloudEntry file, int id, CloudListener cloudListener) {
	    	mFile = file;
	        mId = id;
	        mCloudListener = cloudListener;
	    }

	    @Override
        protected Integer doInBackground(Void... voids) {
	        int result = CloudReturnCode.EXCEPTION;
	        
	        try {
	        	log("mFile.mId = " + mFile.mId);
	            com.google.api.services.drive.model.File entry = getEntryFromId(mFile.mId);
	            
	            if (entry != null) {
	            	try {
						deletePermission(mFile.mId);
						result = CloudReturnCode.SUCCESS;
					} catch (IOException e) {
						e.printStackTrace();
						mReturnMessage = "IOException: " + e.getMessage();
					} catch (Exception e) {
						e.printStackTrace();
						mReturnMessage = "Exception: " + e.getMessage();
					}
	            } else {
					mReturnMessage = "File not found.";
	            }
	        } catch (IOException e) {
				e.printStackTrace();
				mReturnMessage = "IOException: " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				mReturnMessage = "Exception: " + e.getMessage();
			}
	        
	        return result;
	    }

	    /**
	     * Delete the "anyone" permission of the file.
	     *
	     * @param fileId The ID of the file to delete permission for.
	     */
	    private void deletePermission(String fileId) throws IOException {
	    	log("deletePermission");
	    	// Removes by the fixed permission id "anyone", the id Drive uses for the anyone
	    	// permission that insertPermission adds, so the id returned at creation need not be
	    	// kept.
	    	mDrive.permissions().delete(fileId, "anyone").execute();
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
			default:
				break;
			}

	        super.onPostExecute(result);
	    }

	}

}
