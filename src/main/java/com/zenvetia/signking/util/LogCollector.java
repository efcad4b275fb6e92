/*
 * Reads the device log through the logcat command, to detect crashes of this app and to send the
 * log by email. hasForceCloseHappened scans error lines for AndroidRuntime stack frames in this
 * package. It remembers each line's timestamp in private SharedPreferences, so each crash is
 * reported once. collect stores a full dump in mLastLogs, which sendLog and sendLogFile need
 * first, since both do nothing while it is empty. sendLog puts the log in a mailto body, and
 * sendLogFile writes it to a file and attaches it to a Gmail send intent.
 */
package com.zenvetia.signking.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCollector {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String LOG_TAG = LogCollector.class.getSimpleName();
    private SharedPreferences mPrefs;
    private Pattern mPattern;
    private Context mContext;
    private ArrayList<String> mLastLogs;
    private String mPackageName;

    public LogCollector(Context aContext) {
        mContext = aContext;
        mPackageName = aContext.getPackageName();
        // Dots in the package name are escaped so they match literally; for package com.x a line
        // containing "E/AndroidRuntime( 123): at com.x.Foo" matches, and group 1 captures whatever
        // precedes the tag.
        String pattern = String.format("(.*)E\\/AndroidRuntime\\(\\s*\\d+\\)\\:\\s*at\\s%s.*",
                                       mPackageName.replace(".", "\\."));
        mPattern = Pattern.compile(pattern);
        mPrefs = mContext.getSharedPreferences("LogCollector", Context.MODE_PRIVATE);
        mLastLogs = new ArrayList<String>();
    }

    /**
     * Runs "logcat -d -v <format>" plus an optional "-b <buffer>" and the filter specs. The -d
     * flag dumps the current log and exits, so the read loop ends. The list is cleared first, so a
     * failure leaves it empty or partial.
     */
    private void collectLog(List<String> aOutLines, String aFormat, String aBuffer, String[] aFilterSpecs) {
        aOutLines.clear();
        ArrayList<String> params = new ArrayList<String>();
        // A null format falls back to time, which puts the timestamp at the start of each line.
        if(aFormat == null)
            aFormat = "time";
        params.add("-v");
        params.add(aFormat);
        if(aBuffer != null) {
            params.add("-b");
            params.add(aBuffer);
        }
        if(aFilterSpecs != null) {
            for(String filterSpec : aFilterSpecs) {
                params.add(filterSpec);
            }
        }

        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.addAll(params);

            Process process = Runtime.getRuntime().exec(
                    commandLine.toArray(new String[] {}));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            try {
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    aOutLines.add(line);
                }
            } finally {
                bufferedReader.close();
                process.destroy();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("collectAndSendLog failed - format:%s, buffer:%s, filterSpecs:%s",
                                         aFormat, aBuffer, aFilterSpecs), e);
        }
    }

    public boolean hasForceCloseHappened(){
        boolean result = false;

        // The "*:E" spec keeps only error-level lines from every tag.
        String filterSpecs[] = new String[] { "*:E" };
        List<String> entries = new ArrayList<String>();
        collectLog(entries, "time", null, filterSpecs);

        if(entries.size() > 0) {
            for(String entry:entries) {
                Matcher matcher = mPattern.matcher(entry);

                if(matcher.matches()) {
                    // With the time format, group 1 is the timestamp prefix, used as the
                    // preference key that marks this crash line as already seen.
                    String timeStamp = matcher.group(1);

                    boolean hasExisted = mPrefs.getBoolean(timeStamp, false);

                    // The loop goes on after a hit, so every new crash line is recorded in one
                    // pass and a second call returns false for those lines.
                    if(!hasExisted) {
                        result = true;
                        mPrefs.edit().putBoolean(timeStamp, true).commit();
                    }
                }
            }
        }

        return result;
    }

    private String collectPhoneInfo() {
        StringBuilder sb = new StringBuilder();
        // Build.BRAND is written under the Carrier label.
        sb.append(String.format("Carrier:%s\n", Build.BRAND));
        sb.append(String.format("Model:%s\n", Build.MODEL));
        sb.append(String.format("Firmware:%s\n", Build.VERSION.RELEASE));

        return sb.toString();
    }

    public boolean collect() {
        collectLog(mLastLogs, null, null, null);

        // True when the dump produced at least one line.
        return mLastLogs != null && mLastLogs.size() > 0;
    }

    public void sendLog(String aEmail, String aSubject, String aPreface) {
        if (mLastLogs.size() > 0) {

            Uri getEmailUri = Uri.parse("mailto:" + aEmail);

            // The body is the preface, a blank line, the phone info, then each log line on its own
            // line.
            StringBuilder sb = new StringBuilder(aPreface).append(LINE_SEPARATOR);
            sb.append(LINE_SEPARATOR).append(collectPhoneInfo());
            for (String line : mLastLogs) {
                sb.append(LINE_SEPARATOR).append(line);
            }

            String getContent = sb.toString();

            // ACTION_SENDTO with a mailto URI limits the choice to email apps.
            Intent getIntent = new Intent(Intent.ACTION_SENDTO, getEmailUri);

            getIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
            getIntent.putExtra(Intent.EXTRA_TEXT, getContent);
            mContext.startActivity(getIntent);
        }
    }

    public boolean sendLogFile(String aEmail, String aSubject, String aText, String aPreface, String aFileName) {
        boolean emailSent = false;

        // Returns false without writing anything when the Gmail package is not installed or no log
        // was collected.
        if(!isPackageExists("com.google.android.gm")) {
            emailSent = false;
        }
        else if (mLastLogs.size() > 0) {


            // The log goes into the file, while the message body carries aText instead.
            StringBuilder sb = new StringBuilder(aPreface).append(LINE_SEPARATOR);
            sb.append(LINE_SEPARATOR).append(collectPhoneInfo());
            for (String line : mLastLogs) {
                sb.append(LINE_SEPARATOR).append(line);
            }

            String getContent = sb.toString();
            try
            {
                // Create file
                FileWriter fstream = new FileWriter(aFileName);
                BufferedWriter out = new BufferedWriter(fstream);
                try {
                    out.write(getContent);
                } finally {
                    //Close the output stream
                    out.close();
                }
            }catch (IOException e)
            {
                e.printStackTrace();
            }

            String[] tos = { aEmail };

            Intent getIntent = new Intent(Intent.ACTION_SEND);
            getIntent.putExtra(Intent.EXTRA_EMAIL, tos);
            getIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
            getIntent.putExtra(Intent.EXTRA_TEXT, aText);
            // A failed write is only printed, so the attachment is added only when the file
            // exists.
            File getLogFile = new File(aFileName);
            // If log file exists, add it to the outgoing email.
            if (getLogFile != null && getLogFile.exists()) {
                Uri getUri = Uri.parse("file://" + aFileName);

                Log.d("Settings", "getUri = " + getUri);
                getIntent.putExtra(Intent.EXTRA_STREAM, getUri);
            }
            getIntent.setPackage("com.google.android.gm");
            getIntent.setType("*/*");
            mContext.startActivity(getIntent);

            // True means the intent was started, not that the mail was sent.
            emailSent = true;
        }

        return emailSent;
    }

    public Boolean isPackageExists(String targetPackage){
        // Scans the installed applications one by one for an exact package name match.
        PackageManager pm=mContext.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }
}
