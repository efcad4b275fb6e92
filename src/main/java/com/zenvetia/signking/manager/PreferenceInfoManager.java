/*
 * Persists the signing app's user settings in the process's default shared preferences and reads
 * them back with fixed fallbacks. One instance, created on the first getInstance call, holds the
 * preferences handle that every accessor reads or edits. Each setter opens a fresh editor, writes
 * one key and calls apply, so the new value is visible to the next getter at once while the disk
 * write happens in the background. Getters return a per-key default when the key has never been
 * written, and a second value, sometimes a different one, when no preferences handle is held. The
 * name/date box is spread over four integer keys that are written together and read back as one
 * Rect.
 */
package com.zenvetia.signking.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;

public class PreferenceInfoManager {
    /**
     * The single shared instance. Because it is static, it lives as long as the class stays
     * loaded, so every screen that asks for it gets the same settings object.
     */
    private static PreferenceInfoManager mInstance = null;
    /**
     * Handle to the default preference file, set once in init. Most accessors test it for null and
     * fall back to a default when it is absent.
     */
    private SharedPreferences mPreferences = null;
    /**
     * These key strings are the stored preference names themselves. Renaming one makes previously
     * saved values unreachable, and its getter then returns the default.
     */
    private static final String KEY_PEN_COLOR = "KEY_PEN_COLOR";
    private static final String KEY_PEN_WIDTH = "KEY_PEN_WIDTH";
    private static final String KEY_HAS_EULA = "KEY_HAS_EULA";
    private static final String KEY_HAS_GUIDE = "KEY_HAS_GUIDE";
    private static final String KEY_HAS_TIP_GUIDE = "KEY_HAS_TIP_GUIDE";
    private static final String KEY_CLOUD_TYPE = "KEY_CLOUD_TYPE";
    private static final String KEY_CLOUD_USER = "KEY_CLOUD_USER";
    private static final String KEY_DATE_NAME_ORDER = "KEY_DATE_NAME_ORDER";
    private static final String KEY_DATE_NAME_LOCATION = "KEY_DATE_NAME_LOCATION";
    private static final String KEY_LAST_DEVICE = "KEY_LAST_DEVICE";
    private static final String KEY_HAS_IMAGE_LIGHT = "KEY_HAS_IMAGE_LIGHT";
    private static final String KEY_HAS_IMAGE_CLIP = "KEY_HAS_IMAGE_CLIP";
    private static final String KEY_IMAGE_COLOR = "KEY_IMAGE_COLOR";
    private static final String KEY_PDF_PATH = "KEY_PDF_PATH";
    private static final String KEY_HAS_SIGN_HELP = "KEY_HAS_SIGN_HELP";
    private static final String KEY_PREV_CLOUD_TYPE = "KEY_PREV_CLOUD_TYPE";
    private static final String KEY_HAS_ITALICS = "KEY_HAS_ITALICS";
    private static final String KEY_HAS_BOLD = "KEY_HAS_BOLD";
    private static final String KEY_HAS_UNDERLINE = "KEY_HAS_UNDERLINE";
    private static final String KEY_FIRST_SIGN_SETTING = "KEY_FIRST_SIGN_SETTING";
    private static final String KEY_RECT_LEFT = "KEY_RECT_LEFT";
    private static final String KEY_RECT_TOP = "KEY_RECT_TOP";
    private static final String KEY_RECT_RIGHT = "KEY_RECT_RIGHT";
    private static final String KEY_RECT_BOTTOM = "KEY_RECT_BOTTOM";
    private static final String KEY_DRAW_DATE_NAME_FONT_SIZE = "KEY_DRAW_DATE_NAME_FONT_SIZE";
    private static final String KEY_IS_SHOW_DATE = "KEY_IS_SHOW_DATE";
    private static final String KEY_IS_SHOW_NAME = "KEY_IS_SHOW_NAME";

    private PreferenceInfoManager(Context context) {
        init(context);
    }

    /**
     * Returns the shared instance and builds it on first use. Only the context passed on that
     * first call is used; contexts passed on later calls are ignored.
     */
    public static PreferenceInfoManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PreferenceInfoManager(context);
        }

        return mInstance;
    }

    /**
     * Fetches the preferences only when none are held, so calling init again keeps the first
     * handle.
     */
    private void init(Context context) {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Get the saved pen color. default value = 0xFF181818
     *
     * @return Return pen color
     */
    public int getPenColor() {
        // When the key has never been saved, the literal default is returned. 0 is returned only
        // when no preferences handle is held.
        return mPreferences != null ? mPreferences.getInt(KEY_PEN_COLOR, -15198184) : 0;
    }

    /**
     * Save status - pen color
     *
     * @param color The color of pen
     */
    public void setPenColor(int color) {
        if (mPreferences != null) {
            mPreferences.edit().putInt(KEY_PEN_COLOR, color).apply();
        }
    }

    /**
     * An unset width reads as 5. It reads as 0 only when there is no preferences handle.
     */
    public int getPenWidth() {
        return mPreferences != null ? mPreferences.getInt(KEY_PEN_WIDTH, 5) : 0;
    }

    public void setPenWidth(int width) {
        if (mPreferences != null) {
            mPreferences.edit().putInt(KEY_PEN_WIDTH, width).apply();
        }
    }

    /**
     * Get Last time status back to screen - Eula status. default value = false
     *
     * @return Return Eula status
     */
    public boolean getHasEula() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_EULA, false) : false;
    }

    /**
     * Save status - Eula status
     *
     * @param hasEula The Eula status
     */
    public void setHasEula(boolean hasEula) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_EULA, hasEula).apply();
        }
    }

    /**
     * Get Last time status back to screen - Guide status. default value = false
     *
     * @return Return Guide status
     */
    public boolean getHasGuide() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_GUIDE, false) : false;
    }

    /**
     * Save status - Guide status
     *
     * @param hasGuide The Guide status
     */
    public void setHasGuide(boolean hasGuide) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_GUIDE, hasGuide).apply();
        }
    }

    /**
     * Get Last time status back to screen - Tip guide status. default value = false
     *
     * @return Return Tip guide status
     */
    public boolean getHasTipGuide() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_TIP_GUIDE, false) : false;
    }

    /**
     * Save status - Tip guide status
     *
     * @param hasGuide The Tip guide status
     */
    public void setHasTipGuide(boolean hasGuide) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_TIP_GUIDE, hasGuide).apply();
        }
    }

    public void setCloudType(String cloudType) {
        if (mPreferences != null) {
            mPreferences.edit().putString(KEY_CLOUD_TYPE, cloudType).apply();
        }
    }

    public String getCloudType() {
        // Falls back to an empty string, not null, both when the key is unset and when there is no
        // handle. The other cloud getter behaves the same way.
        return mPreferences != null ? mPreferences.getString(KEY_CLOUD_TYPE, "") : "";
    }

    public String getCloudUser() {
        return mPreferences != null ? mPreferences.getString(KEY_CLOUD_USER, "") : "";
    }

    public void setCloudUser(String user) {
        if (mPreferences != null) {
            mPreferences.edit().putString(KEY_CLOUD_USER, user).apply();
        }
    }

    /**
     * Save status - date name order status
     *
     * @param isNameFirst Whether the name comes first
     */
    public void setDateNameOrder(boolean isNameFirst) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_DATE_NAME_ORDER, isNameFirst).apply();
        }
    }

    public boolean getDateNameOrder() {
        // Name-first is the default in both fallback cases, so an unset value behaves as if
        // setDateNameOrder(true) had been saved.
        return mPreferences != null ? mPreferences.getBoolean(KEY_DATE_NAME_ORDER, true) : true;
    }

    /**
     * Save status - date name location status
     *
     * @param isRight Whether the date and name are placed on the right
     */
    public void setDateNameLocation(boolean isRight) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_DATE_NAME_LOCATION, isRight).apply();
        }
    }

    public boolean getDateNameLocation() {
        // Right-side placement is likewise the default, whether the key is unset or no handle
        // exists.
        return mPreferences != null ? mPreferences.getBoolean(KEY_DATE_NAME_LOCATION, true) : true;
    }

    /**
     * Returns null when no device has been stored, unlike the cloud and PDF getters, which fall
     * back to an empty string.
     */
    public String getLastDevice() {
        return mPreferences.getString(KEY_LAST_DEVICE,null);
    }

    public void setLastDevice(String deviceAddr) {
       mPreferences.edit().putString(KEY_LAST_DEVICE,deviceAddr).apply();
    }

    /**
     * Save status - image light status
     *
     * @param isLight The image light status
     */
    public void setHasImageLight(boolean isLight) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_IMAGE_LIGHT, isLight).apply();
        }
    }

    public boolean getHasImageLight() {
        // An unset key reads as true, but a missing handle yields false, so the two fallbacks
        // differ here. The same split applies to image clip, first sign setting and show date.
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_IMAGE_LIGHT, true) : false;
    }

    /**
     * Save status - image clip status
     *
     * @param isClip The image clip status
     */
    public void setHasImageClip(boolean isClip) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_IMAGE_CLIP, isClip).apply();
        }
    }

    public boolean getHasImageClip() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_IMAGE_CLIP, true) : false;
    }

    public void setImageColor(int type) {
        if (mPreferences != null) {
            mPreferences.edit().putInt(KEY_IMAGE_COLOR, type).apply();
        }
    }

    public int getImageColor() {
        // The image color type reads as 0 both when unset and without a handle.
        return mPreferences != null ? mPreferences.getInt(KEY_IMAGE_COLOR, 0) : 0;
    }

    public void setPDFPath(String pdfPath) {
        if (mPreferences != null) {
            mPreferences.edit().putString(KEY_PDF_PATH, pdfPath).apply();
        }
    }

    public String getPDFPath() {
        // Returns an empty string when no PDF path has been saved.
        return mPreferences != null ? mPreferences.getString(KEY_PDF_PATH, "") : "";
    }

    public void setHasSignHelp(boolean isSignHelp){
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_SIGN_HELP, isSignHelp).apply();
        }
    }

    public boolean getHasSignHelp() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_SIGN_HELP, false) : false;
    }

    public void setPrevCloudType(String cloudType) {
        if (mPreferences != null) {
            mPreferences.edit().putString(KEY_PREV_CLOUD_TYPE, cloudType).apply();
        }
    }

    public String getPrevCloudType() {
        return mPreferences != null ? mPreferences.getString(KEY_PREV_CLOUD_TYPE, "") : "";
    }

    public boolean getHasItalics() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_ITALICS, false) : false;
    }

    public void setHasItalics(boolean hasItalics) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_ITALICS, hasItalics).apply();
        }
    }

    public boolean getHasBold() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_BOLD, false) : false;
    }

    public void setHasBold(boolean hasBold) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_BOLD, hasBold).apply();
        }
    }

    public boolean getHasUnderline() {
        return mPreferences != null ? mPreferences.getBoolean(KEY_HAS_UNDERLINE, false) : false;
    }

    public void setHasUnderline(boolean hasUnderline) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_HAS_UNDERLINE, hasUnderline).apply();
        }
    }

    public boolean getIsFirstSignSetting() {
        // A fresh install reads true here until setIsFirstSignSetting(false) is saved.
        return mPreferences != null ? mPreferences.getBoolean(KEY_FIRST_SIGN_SETTING, true) : false;
    }

    public void setIsFirstSignSetting(boolean firstSignSetting) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_FIRST_SIGN_SETTING, firstSignSetting).apply();
        }
    }

    /**
     * Stores the name/date box as four separate integer keys, each written through its own editor
     * and apply. getSignNameDateLocation reads them back, using 0 for any key that is missing.
     */
    public void setSignNameDateLocation(int left, int top, int right, int bottom) {
        if (mPreferences != null) {
            mPreferences.edit().putInt(KEY_RECT_LEFT, left).apply();
            mPreferences.edit().putInt(KEY_RECT_TOP, top).apply();
            mPreferences.edit().putInt(KEY_RECT_RIGHT, right).apply();
            mPreferences.edit().putInt(KEY_RECT_BOTTOM, bottom).apply();
        }
    }

    /**
     * Rebuilds the saved box, or returns null when no usable box is stored.
     */
    public Rect getSignNameDateLocation() {
        Rect rect = null;

        if (mPreferences != null) {
            int left = mPreferences.getInt(KEY_RECT_LEFT, 0);
            int top = mPreferences.getInt(KEY_RECT_TOP, 0);
            int right = mPreferences.getInt(KEY_RECT_RIGHT, 0);
            int bottom = mPreferences.getInt(KEY_RECT_BOTTOM, 0);

            // Only the width decides whether a box is valid. With nothing saved, all four values
            // are 0, the width is 0, and the result is null. Saved values 10, 20, 110, 60 give a
            // Rect 100 wide. If left and right are both 50, the result is null even when top and
            // bottom differ. A negative width, such as left 110 and right 10, still produces a
            // Rect.
            if ((right - left) != 0) {
                rect = new Rect(left, top, right, bottom);
            }
        }

        return rect;
    }

    public void setDrawDateNameFontSize(int fontSize) {
        if (mPreferences != null) {
            mPreferences.edit().putInt(KEY_DRAW_DATE_NAME_FONT_SIZE, fontSize).apply();
        }
    }

    public int getDrawDateNameFontSize() {
        // The size is 0 both when unset and without a handle, so callers cannot tell these two
        // cases apart from the value.
        return mPreferences != null ? mPreferences.getInt(KEY_DRAW_DATE_NAME_FONT_SIZE, 0) : 0;
    }

    public void setIsShowDate(boolean isShowDate) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_IS_SHOW_DATE, isShowDate).apply();
        }
    }

    public boolean getIsShowDate() {
        // Dates are shown by default when the key is unset.
        return mPreferences != null ? mPreferences.getBoolean(KEY_IS_SHOW_DATE, true) : false;
    }

    public void setIsShowName(boolean isShowName) {
        if (mPreferences != null) {
            mPreferences.edit().putBoolean(KEY_IS_SHOW_NAME, isShowName).apply();
        }
    }

    public boolean getIsShowName() {
        // Names are hidden by default, both when unset and when there is no handle.
        return mPreferences != null ? mPreferences.getBoolean(KEY_IS_SHOW_NAME, false) : false;
    }
}
