/*
 * Helpers for the promotion code: finding device accounts whose type appears in the
 * BUY_ACCOUNT_TYPE_ARRAY resource, and reading contact groups through the Groups provider. It also
 * builds the promotion page URL and checks network connectivity. The account helpers rescan
 * AccountManager.getAccounts() once per configured type. Group queries share GROUP_PROJECTION, and
 * the *_INDEX constants are column positions in it.
 */
package com.zenvetia.promotionad;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommonUtils {

	/**
	 * These must match the column order of GROUP_PROJECTION. SYNC1 and SYNC3, at positions 5 and
	 * 6, have no index constant.
	 */
	static final int GROUP_ACCOUNT_TYPE_INDEX = 0;
	static final int GROUP_ACCOUNT_NAME_INDEX = 1;
	static final int GROUP_DELETED_INDEX = 2;
	static final int GROUP_TITLE_INDEX = 3;
	static final int GROUP_ID_INDEX = 4;

	static String[] GROUP_PROJECTION = new String[] { Groups.ACCOUNT_TYPE,
			Groups.ACCOUNT_NAME, Groups.DELETED, Groups.TITLE, Groups._ID,
			Groups.SYNC1, Groups.SYNC3 };

	/**
	 * Category ID used for the "no category" placeholder entry that getCategory adds.
	 */
	public static final Long LOCAL_CATEGORY_INDEX = -1L;

	/**
	 * Returns true as soon as any device account's type exactly equals, case-sensitively, one of
	 * the configured types. It returns false for a null activity or an empty type array.
	 */
	public static boolean isExistGoogleAccount(Activity aActivity) {
		if (aActivity == null) {
			return false;
		}
		AccountManager getAccountManager = AccountManager.get(aActivity);
		if (getAccountManager == null) {
			return false;
		}
		String[] getAccountArray = aActivity.getResources().getStringArray(
				R.array.BUY_ACCOUNT_TYPE_ARRAY);
		if (getAccountArray == null || getAccountArray.length <= 0) {
			return false;
		}
		for (int i = 0; i < getAccountArray.length; i++) {
			Account[] getAccounts = getAccountManager.getAccounts();
			for (Account ptrAccount : getAccounts) {
				if (ptrAccount.type.compareTo(getAccountArray[i]) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Appends query parameters to the base link. A base ending in "?" becomes
	 * "...?Product=<package>&lang-ver=<country>". The value is the default locale's country code,
	 * such as "US", not its language.
	 */
	public static String getAcUrl(Context aContext) {
		String currentLang = Locale.getDefault().getCountry();
		String appName = aContext.getPackageName();
		StringBuilder url = new StringBuilder();
		String htmlPath = aContext.getResources().getString(
				R.string.main_ac_hyperlink);
		url.append(htmlPath);
		url.append("Product=").append(appName).append("&");
		url.append("lang-ver=").append(currentLang);
		return url.toString();
	}

	/**
	 * Appends the name of every account whose type is configured. The list is not cleared first.
	 * If the array lists a type twice, its accounts are added twice.
	 */
	public static void getAccountExpandList(Activity aActivity,
			ArrayList<String> aAccountNameList) {
		if (aActivity == null) {
			return;
		}
		AccountManager getAccountManager = AccountManager.get(aActivity);
		if (getAccountManager == null) {
			return;
		}
		String[] getAccountArray = aActivity.getResources().getStringArray(
				R.array.BUY_ACCOUNT_TYPE_ARRAY);
		if (getAccountArray == null || getAccountArray.length <= 0) {
			return;
		}
		for (int i = 0; i < getAccountArray.length; i++) {
			Account[] getAccounts = getAccountManager.getAccounts();
			if (getAccounts == null) {
				continue;
			}
			for (Account ptrAccount : getAccounts) {
				if (ptrAccount.type.compareTo(getAccountArray[i]) == 0) {
					aAccountNameList.add(ptrAccount.name);
				}
			}
		}
	}

	/**
	 * Returns the position, within getAccounts(), of the first account matching the earliest type
	 * in aLocalType that has any match. For accounts [g-type, x-type] and types [x, g], it returns
	 * 1. It returns -1 when nothing matches.
	 */
	private static int getLocalTypeIndexOnAccount(Activity aActivity,
			String[] aLocalType) {
		int getIndex = 0;
		AccountManager getAccountManager = AccountManager.get(aActivity);
		if (aLocalType == null || aLocalType.length <= 0) {
			return -1;
		}
		for (int i = 0; i < aLocalType.length; i++) {
			Account[] getAccounts = getAccountManager.getAccounts();
			for (Account getAccount : getAccounts) {
				if (getAccount.type.compareTo(aLocalType[i]) == 0) {
					return getIndex;
				}
				getIndex++;
			}
			// The position restarts for each type, so the result is always an index into the full
			// account list.
			getIndex = 0;
		}
		return -1;
	}

	/**
	 * Returns the row position, in _ID order, of the first non-deleted group whose account type
	 * matches, trying the types in order. The count includes deleted rows that were skipped. It
	 * returns -1 on no match or a null cursor.
	 */
	private static int getLocalTypeIndexOnGroup(Activity aActivity,
			String[] aLocalType) {
		if (aLocalType == null || aLocalType.length <= 0) {
			return -1;
		}

		Cursor getCursor = aActivity.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null,
				Groups._ID);
		if (getCursor == null) {
			return -1;
		}

		for (int i = 0; i < aLocalType.length; i++) {
			int groupIndex = 0;
			// Rewinds so that each type's scan starts again at row 0.
			getCursor.moveToPosition(-1);
			while (getCursor.moveToNext()) {
				if (getCursor.getString(GROUP_ACCOUNT_TYPE_INDEX) != null
						&& getCursor.getString(GROUP_ACCOUNT_TYPE_INDEX)
								.compareTo(aLocalType[i]) == 0
						&& getCursor.getLong(GROUP_DELETED_INDEX) == 0) {
					getCursor.close();
					return groupIndex;
				}
				groupIndex++;
			}
		}
		getCursor.close();

		return -1;
	}

	/**
	 * Fills the parallel lists aCategory and aCategoryIDList with group titles and IDs for one
	 * account, appending to whatever they already hold. Whatever path is taken, the lists end up
	 * with at least one entry: the "none" placeholder with ID -1.
	 */
	private static void getCategory(Activity aActivity, String aAccountName,
			String aAccountType, List<String> aCategory,
			List<Long> aCategoryIDList, boolean aLocal) {
		// With aLocal set, the placeholder always comes first, ahead of any real groups.
		if (aLocal) {
			aCategory.add(aActivity.getResources().getString(
					R.string.localcontact_none));
			aCategoryIDList.add(LOCAL_CATEGORY_INDEX);
		}

		if (aAccountName == null || aAccountType == null) {
			if (aCategory.size() == 0) {
				aCategory.add(aActivity.getResources().getString(
						R.string.localcontact_none));
				aCategoryIDList.add(LOCAL_CATEGORY_INDEX);
			}
			return;
		}

		Cursor getCursor = aActivity.getContentResolver().query(
				Groups.CONTENT_URI, GROUP_PROJECTION, null, null, Groups._ID);

		if (getCursor == null) {
			if (aCategory.size() == 0) {
				aCategory.add(aActivity.getResources().getString(
						R.string.localcontact_none));
				aCategoryIDList.add(LOCAL_CATEGORY_INDEX);
			}
			return;
		}

		while (getCursor.moveToNext()) {
			// A row is kept if its account name and type both match. With aLocal set, a row whose
			// account name is "pcsc" is also kept. Deleted rows are always excluded.
			if (((getCursor.getString(GROUP_ACCOUNT_NAME_INDEX) != null
					&& getCursor.getString(GROUP_ACCOUNT_NAME_INDEX).compareTo(
							aAccountName) == 0 && getCursor.getString(
					GROUP_ACCOUNT_TYPE_INDEX).compareTo(aAccountType) == 0) || (aLocal
					&& getCursor.getString(GROUP_ACCOUNT_NAME_INDEX) != null && getCursor
					.getString(GROUP_ACCOUNT_NAME_INDEX).compareTo("pcsc") == 0))
					&& getCursor.getLong(GROUP_DELETED_INDEX) == 0) {
				String getTitle = getCursor.getString(GROUP_TITLE_INDEX);
				if (getTitle != null) {
					// Strips the prefix, so "System Group: My Contacts" becomes "My Contacts"
					// before the exclusion checks below.
					if (getCursor.getString(GROUP_TITLE_INDEX).startsWith(
							"System Group: ")) {
						getTitle = getCursor.getString(GROUP_TITLE_INDEX)
								.replaceFirst("System Group: ", "");
					}
					
					// Built-in starred and frequent groups (matched case-insensitively) and titles
					// starting with "Favorite_" are left out of the list.
					if (getTitle.compareToIgnoreCase("Starred in Android") != 0
							&& getTitle.compareToIgnoreCase("Frequent Contacts") != 0
							&& !getTitle.startsWith("Favorite_")) {
						aCategory.add(getTitle);
						aCategoryIDList.add(getCursor
								.getLong(GROUP_ID_INDEX));
					}
				}
			}
		}
		getCursor.close();

		if (aCategory.size() == 0) {
			aCategory.add(aActivity.getResources().getString(
					R.string.localcontact_none));
			aCategoryIDList.add(LOCAL_CATEGORY_INDEX);
		}
	}

	/**
	 * Returns true only if there is an active network that is both available and connected. Each
	 * check fetches the network info again.
	 */
	public static boolean checkInternetConnection(Context aContext) {
		// get Connectivity Manager object to check connection
		ConnectivityManager getConMgr = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (getConMgr.getActiveNetworkInfo() != null
				&& getConMgr.getActiveNetworkInfo().isAvailable()
				&& getConMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}
	
	public static boolean isEmpty(final String string) {
		return string == null || string.length() == 0;
	  }
}
