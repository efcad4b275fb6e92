/*
 * Public access to the same "promotionad" keys that PreferenceUtils uses, for reading, setting and
 * clearing activation and reminder state. Unlike PreferenceUtils, each method looks up the
 * preferences from its own Context on every call and caches nothing. Writes go through a single
 * editor and commit().
 */
package com.zenvetia.promotionad;

import android.content.Context;
import android.content.SharedPreferences;

public final class PromotionAdSetting {
    public static String getActivationCode(final Context mContext) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("promotionad", Context.MODE_PRIVATE);
        
        return sharedPref.getString("activation_code_key", "");
    }
    
    public static String getActivationAccount(final Context mContext) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("promotionad", Context.MODE_PRIVATE);
        
        return sharedPref.getString("activation_account_key", "");
    }
    
    public static String getActivationDate(final Context mContext) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("promotionad", Context.MODE_PRIVATE);
        
        return sharedPref.getString("activation_date_key", "");
    }
    
    /**
     * All three keys go into one editor and are committed together, so the code, account and date
     * are written as a set rather than one at a time.
     */
    public static void setActivationInformation(final Context mContext, final String activationCode, final String activationAccount, final String activationDate) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("promotionad", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("activation_code_key", activationCode);
        editor.putString("activation_account_key", activationAccount);
        editor.putString("activation_date_key", activationDate);
        
        editor.commit();       
    }
    
    public static void resetActivationInformation(final Context mContext) {
        // Writes empty strings rather than removing the keys. The getters therefore return ""
        // whether the values were reset or never set.
        setActivationInformation(mContext, "", "", "");
    }
    
    public static void resetRemindMeLaterCounter(final Context mContext) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("promotionad", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the same value that the getters use as their default. After a reset,
        // readRemindMeLaterCounter returns NORMAL, just as it does on a fresh install.
        editor.putInt("remind_me_later_key", Define.REMIND_CODE.NORMAL);
        
        editor.commit();          
    }
    
    public static Integer readRemindMeLaterCounter(final Context mContext) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("promotionad", Context.MODE_PRIVATE);
        
        return sharedPref.getInt("remind_me_later_key", Define.REMIND_CODE.NORMAL);
    }
}
