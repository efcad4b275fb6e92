/*
 * Constants shared by the promotion code: the date pattern, the preference file name and its keys,
 * the reminder limit and reminder codes, a dialog id and guide types.
 */
package com.zenvetia.promotionad;

public final class Define {
	/**
	 * Date pattern without separators, e.g. 20111124
	 */
	public static final String DATE_FORMAT4="yyyyMMdd";
	/**
	 * Name of the SharedPreferences file that the PREFERENCES_KEY keys belong to.
	 */
	public static final String PREFERENCE_NAME = "promotionad";
	
	/**
	 * Boxed Integer, like the REMIND_CODE values, so it can be compared with stored Integer
	 * objects.
	 */
	public static final Integer MAX_REMIND_TIMES = Integer.valueOf(5);
	
	public static final class DIALOG {
		
		public static final int ACTIVATION_CODE = 56;
	}
	
	public static final class REMIND_CODE {
		/**
		 * Negative value kept apart from NORMAL (0).
		 */
		public static final Integer NEVER_REMIND = Integer.valueOf(-1);	
		public static final Integer NORMAL = Integer.valueOf(0);
	}
	
	/**
	 * Keys for the activation code, the remind-later state, the account and the activation date.
	 */
	public static final class PREFERENCES_KEY {
		public static final String ACTIVATION_CODE = "activation_code_key";
		public static final String REMIND_ME_LATER = "remind_me_later_key";
		public static final String ACTIVATION_ACCOUNT = "activation_account_key";
		public static final String ACTIVATION_DATE = "activation_date_key";
	}
	// GUIDE_TYPE 
	public static final class GUIDE_TYPE {
		public static final int FIRST = 0;
		public static final int OTHER = 1;
	}
}
