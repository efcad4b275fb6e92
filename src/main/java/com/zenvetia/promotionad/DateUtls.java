/*
 * Date helpers that return yyyyMMdd strings. getBuildTime uses the timestamp that the installed
 * APK's zip stores for its classes.dex entry. getActivationDateInfo uses the current time.
 */
package com.zenvetia.promotionad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DateUtls {
	public static String getBuildTime(Context aContext)
	{
		// Opens the installed APK at sourceDir as a zip and formats the classes.dex entry's
		// timestamp. A missing package or an I/O error leaves the result as the empty string.
		ApplicationInfo ai;
		String getTimeString = "";
		try {
			ai = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			getTimeString = (String) DateFormat.format("yyyyMMdd",new Date(time));
			zf.close();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getTimeString;
	}
	
	/**
	 * Formats the current time with DATE_FORMAT4 in the default locale and time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getActivationDateInfo()
	{
	    SimpleDateFormat sdf = new SimpleDateFormat(Define.DATE_FORMAT4);
	    return sdf.format(new Date().getTime());
	}	
}
