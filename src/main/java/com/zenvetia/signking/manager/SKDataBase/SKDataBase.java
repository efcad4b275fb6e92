/*
 * Keeps a small profile table of title/value pairs in a SQLite database managed through
 * SQLiteOpenHelper. When the database is first created, the table is built, seeded with three
 * localized titles that carry empty values, and then read back and logged. Insert, update, delete
 * and read each take an open database from the caller, turn any failure into DBErr.ERROR, and
 * leave the message in the static ExceptionString, so the latest error from any instance replaces
 * earlier ones. The Context given to the constructor supplies the seed titles.
 */
package com.zenvetia.signking.manager.SKDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvetia.signking.R;

import java.util.ArrayList;

public class SKDataBase extends SQLiteOpenHelper {
    public final static String TABLE_NAMES = "Profile";
    /**
     * Holds the last caught error message and is shared by all instances. It is not cleared on
     * success, so it may still hold text from an older failure.
     */
    public static String ExceptionString = null;
    public enum DBErr {SUCCESS, ERROR}
    private Context mContext;

    //DataBase
    private static final String DATABASE_NAME = "SingKingDB.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file and calls
     * onUpgrade when the stored one is lower.
     */
    private static final int DATABASE_VERSION = 100;
    private static final String title = "title";
    private static final String value = "value";

    public SKDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Create(TABLE_NAMES, db);
    }

    /**
     * Uses the given database, or opens a writable one when null is passed. onCreate passes its
     * own database, so no second open happens during creation.
     */
    public void Create(String TABLE_NAMES, SQLiteDatabase database) {
        SQLiteDatabase db = database;
        if (database == null) {
            db = this.getWritableDatabase();
        }
        // The column order _id, title, value is what readProfiles relies on when it reads by index
        // 0, 1 and 2.
        String query = " CREATE TABLE "
                + TABLE_NAMES
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + title + " CHAR,"
                + value + " CHAR);";
        db.execSQL(query);

        // Seed the default profile entries
        ProfileItem profileItem = new ProfileItem(mContext.getString(R.string.profile_name), "");
        insertProfile(db, profileItem);
        profileItem = new ProfileItem(mContext.getString(R.string.profile_address), "");
        insertProfile(db, profileItem);
        profileItem = new ProfileItem(mContext.getString(R.string.profile_ltd), "");
        insertProfile(db, profileItem);

        ArrayList<ProfileItem> profileItemList = new ArrayList<ProfileItem>();
        // Reads the seeded rows back only to log each title and value under the tag DB.
        readProfiles(db, profileItemList);
        for (ProfileItem item : profileItemList) {
            Log.d("DB", item.title + " " + item.value);
        }
    }

    /**
     * Drops the profile table if it exists and rebuilds it with the three seed rows, so every
     * stored profile value is lost.
     */
    public void deleteDataBases(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query = "DROP TABLE IF EXISTS " + TABLE_NAMES;
        db.execSQL(query);
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns ERROR when insert reports -1 or when anything is thrown. OutOfMemoryError is caught
     * separately because it is an Error, not an Exception.
     */
    public DBErr insertProfile(SQLiteDatabase db, ProfileItem item) {
        DBErr err = DBErr.SUCCESS;
        try {
            ContentValues values = new ContentValues();
            values.put(title, item.title);
            values.put(value, item.value);

            long cmd_id = db.insert(TABLE_NAMES, null, values);
            if (cmd_id == -1) {
                err = DBErr.ERROR;
            }
        } catch (OutOfMemoryError oomErr) {
            ExceptionString = oomErr.getMessage();
            err = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            err = DBErr.ERROR;
        }
        return err;
    }

    public DBErr updateProfile(SQLiteDatabase db, ProfileItem item) {
        DBErr err = DBErr.SUCCESS;
        try {
            ContentValues values = new ContentValues();
            values.put(title, item.title);
            values.put(value, item.value);
            // Matches the row by item.id. Only -1 counts as failure, so an id that matches no row
            // still reports SUCCESS.
            long cmd_id = db.update(TABLE_NAMES, values, "_id = '" + item.id + "'", null);
            if (cmd_id == -1) {
                err = DBErr.ERROR;
            }
        } catch (OutOfMemoryError oomErr) {
            ExceptionString = oomErr.getMessage();
            err = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            err = DBErr.ERROR;
        }
        return err;
    }

    public DBErr deleteProfile(SQLiteDatabase db, ProfileItem item) {
        DBErr err = DBErr.SUCCESS;
        try {
            // As in updateProfile, deleting an id that matches no row still reports SUCCESS.
            long cmd_id = db.delete(TABLE_NAMES, "_id = '" + item.id + "'", null);
            if (cmd_id == -1) {
                err = DBErr.ERROR;
            }
        } catch (OutOfMemoryError oomErr) {
            ExceptionString = oomErr.getMessage();
            err = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            err = DBErr.ERROR;
        }
        return err;
    }

    /**
     * Appends every row to the caller's list without clearing it first, so calling twice with the
     * same list duplicates the entries.
     */
    public DBErr readProfiles(SQLiteDatabase db, ArrayList<ProfileItem> itemList) {
        DBErr err = DBErr.SUCCESS;
        try {
            String query = "SELECT * FROM "+ TABLE_NAMES;
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ProfileItem item = new ProfileItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                    itemList.add(item);
                }
            }
            cursor.close();
        } catch (OutOfMemoryError oomErr) {
            ExceptionString = oomErr.getMessage();
            err = DBErr.ERROR;
        } catch (Exception e) {
            ExceptionString = e.getMessage();
            err = DBErr.ERROR;
        }
        return err;
    }
}
