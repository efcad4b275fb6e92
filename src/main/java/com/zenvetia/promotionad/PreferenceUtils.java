/*
 * Reads and writes promotion-ad state in the "promotionad" preferences file: a remind-me-later
 * integer plus activation date, code and account strings. One static SharedPreferences handle is
 * opened lazily by whichever method runs first and reused afterwards, so later Context arguments
 * are ignored. Each write uses commit(). Reads fall back to Define.REMIND_CODE.NORMAL or an empty
 * string when a key is absent. The key names match those in PromotionAdSetting, so both classes
 * see the same stored values.
 */
package com.zenvetia.promotionad;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
	/**
	 * Shared by every method here. The null check before each use is not synchronized.
	 */
	private static SharedPreferences sharedPref = null;

	protected static void setRemindMeLater(
			Integer iRemindMeLater, Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		// commit() writes synchronously, and its boolean result is discarded. A null Integer
		// argument throws NullPointerException when unboxed for putInt.
		sharedPref
				.edit()
				.putInt("remind_me_later_key", iRemindMeLater)
				.commit();
	}

	protected static Integer getRemindMeLater(Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		// A key that was never written reads as the same value that PromotionAdSetting's reset
		// stores.
		return sharedPref.getInt("remind_me_later_key",
				Define.REMIND_CODE.NORMAL);
	}
	
	protected static void setActivationDate(
			String activationDate, Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		sharedPref
				.edit()
				.putString("activation_date_key", activationDate)
				.commit();
	}

	protected static String getActivationDate(Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		// Returns an empty string when no date has been saved, which is also what
		// PromotionAdSetting's reset writes.
		return sharedPref.getString("activation_date_key",
				"");
	}
	
	protected static void setActivationCode(
			String activationCode, Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		sharedPref
				.edit()
				.putString("activation_code_key", activationCode)
				.commit();
	}

	protected static String getActivationCode(Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		return sharedPref.getString("activation_code_key",
				"");
	}
	
	protected static void setActivationAccount(
			String activationAccount, Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		sharedPref
				.edit()
				.putString("activation_account_key", activationAccount)
				.commit();
	}

	protected static String getActivationAccount(Context mContext) {
		if (null == sharedPref) {
			sharedPref = mContext.getSharedPreferences("promotionad",
					Context.MODE_PRIVATE);
		}
		return sharedPref.getString("activation_account_key",
				"");
	}
}
