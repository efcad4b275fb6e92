/*
 * Plain data record for one cloud file or folder; CloudUtils treats it as a folder only when mType
 * equals TYPE_FOLDER.
 */
package com.zenvetia.cloudstorage;

/**
 * CloudEntry 雲端檔案結構基礎類別
 *
 */
public class CloudEntry {
    public final static String TYPE_FOLDER = "folder";
    public final static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public String mId;
    public String mName;
    public String mPath;
    public String mDescription;
    public String mType;
    public String mHashCode;
    public Long mFileSize = 0L;
    public String mCreatedTime;
    public String mModifiedTime;

    public String mDownloadUrl;

    public int mServiceProvider;

    public String mThumbnailLink;
}
