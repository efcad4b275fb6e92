/*
 * Gives the screens one object for reading and changing saved profiles: each call opens the
 * database of SKDataBase in the mode it needs and hands it, with the item or list, to the matching
 * SKDataBase method, returning that DBErr result unchanged.
 */
package com.zenvetia.signking.manager;

import android.content.Context;

import com.zenvetia.signking.manager.SKDataBase.ProfileItem;
import com.zenvetia.signking.manager.SKDataBase.SKDataBase;

import java.util.ArrayList;

/**
 * Profile storage for the screens, over SKDataBase.
 */
public class DBManger {
    /**
     * Created once per manager in the constructor and used by every call below.
     */
    private SKDataBase mDataBase;

    public DBManger(Context context) {
        mDataBase = new SKDataBase(context);
    }

    /** Appends the stored rows to the given list. */
    public SKDataBase.DBErr loadProfiles(ArrayList<ProfileItem> list) {
        // Only reading uses the readable database; insert, update and delete below each take the
        // writable one.
        return mDataBase.readProfiles(mDataBase.getReadableDatabase(), list);
    }

    public SKDataBase.DBErr insertProfile(ProfileItem item) {
        return mDataBase.insertProfile(mDataBase.getWritableDatabase(), item);
    }

    public SKDataBase.DBErr updateProfile(ProfileItem item) {
        return mDataBase.updateProfile(mDataBase.getWritableDatabase(), item);
    }

    public SKDataBase.DBErr deleteProfile(ProfileItem item) {
        return mDataBase.deleteProfile(mDataBase.getWritableDatabase(), item);
    }
}
