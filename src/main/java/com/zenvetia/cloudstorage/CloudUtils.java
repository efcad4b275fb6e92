/*
 * Static helpers that CloudStorageManager uses to check and normalise arguments before forwarding
 * them, plus a free-space query and a redirect lookup.
 */
package com.zenvetia.cloudstorage;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Internal utilities
 *
 */
public class CloudUtils {

	protected static boolean checkValidString(String str) {
		return (str != null && str.length() > 0);
	}

	/**
	 * A file must come from the current provider, not NONE (0), and must not be a folder; a null
	 * mType counts as a file. An entry made under provider 1 fails once the provider is set to 3.
	 */
	protected static boolean checkValidFile(CloudEntry cloudFile) {
		return cloudFile != null 
				&& cloudFile.mServiceProvider != 0
				&& cloudFile.mServiceProvider == CloudStorageManager.mServiceProvider
				&& (cloudFile.mType == null || !cloudFile.mType.equals(CloudEntry.TYPE_FOLDER));
	}

	protected static boolean checkValidFolder(CloudEntry cloudFolder) {
		return cloudFolder != null 
				&& cloudFolder.mServiceProvider != 0
				&& cloudFolder.mServiceProvider == CloudStorageManager.mServiceProvider
				&& cloudFolder.mType != null 
				&& cloudFolder.mType.equals(CloudEntry.TYPE_FOLDER);
	}

	/**
	 * Rebuilds the path from its non-empty segments, each with a leading slash: "a//b/" gives
	 * "/a/b", while null, "" and "/" give "".
	 */
	protected static String trimPath(String path) {
		String trimmedPath = "";
        if (path == null) {
        	trimmedPath = "";
        } else {
        	trimmedPath = "";
        	String[] names = path.split("/");
			for (String name : names) {
				if (name.length() > 0) {
					trimmedPath = trimmedPath + "/" + name;
				}
			}
			if (trimmedPath.length() <= 0) {
				trimmedPath = "";
			}
        }
		return trimmedPath;
	}

	/**
	 * Removes every slash by joining the split parts: "a/b" gives "ab", "/x/" gives "x", and null
	 * gives "".
	 */
	protected static String trimName(String name) {
		String trimmedName = "";
		if (name == null) {
			trimmedName = "";
		} else {
			trimmedName = "";
			String[] names = name.split("/");
			for (String namePart : names) {
				trimmedName = trimmedName + namePart;
			}
		}
		return trimmedName;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected static long getAvailableStorageSize(File file) throws IOException {
		StatFs statFS = new StatFs(file.getAbsolutePath());
		long availableBlockSize = 0, blockCount = 0;
		// Before API 18 the int getters are used, widened into the long locals, so the product is
		// computed in long: 4096-byte blocks times 1,000,000 gives 4,096,000,000 without overflow.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableBlockSize = statFS.getBlockSize();
			blockCount = statFS.getAvailableBlocks();
		} else {
			availableBlockSize = statFS.getBlockSizeLong();
			blockCount = statFS.getAvailableBlocksLong();
		}
		return availableBlockSize * blockCount;
	}

	protected static String expandUrl(String shortenedUrl) throws IOException{
	    URL url = new URL(shortenedUrl);
	    // open connection
	    HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
	    // stop following browser redirect
	    httpUrlConnection.setInstanceFollowRedirects(false);
	    // extract location header containing the actual destination URL
	    String expandedURL = httpUrlConnection.getHeaderField("Location");
	    // getHeaderField already sent the request; with redirects off it returns the first
	    // response's Location header, or null when there is none.
	    httpUrlConnection.disconnect();
	    return expandedURL;
	}

}
