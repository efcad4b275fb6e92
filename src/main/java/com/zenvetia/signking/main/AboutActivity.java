/*
 * Fills the About screen with a button that opens the URL from the about_pp_http string in a web
 * view, and a label reading "Version <name> <date>". init runs after setContentView because it
 * looks up views in that layout. Each lookup is null-checked, so a layout without the button or
 * the label still loads.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvetia.signking.R;
import com.zenvetia.signking.util.CommonUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends Activity {

    public AboutActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        init();

    }

    private void init() {
        Button btn_go_web = (Button) findViewById(R.id.btn_go_web);
        if (btn_go_web != null) {
            btn_go_web.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtility.goWebView(AboutActivity.this, getString(R.string.about_pp_http));
                }
            });
        }

        // build date taken from the timestamp of classes.dex inside the APK
        String buildDate = "";
        // Any failure is caught here, including a missing entry that leaves ze null. buildDate
        // then stays empty, and the label ends with the version and a trailing space.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            try {
                ZipEntry ze = zf.getEntry("classes.dex");
                long time = ze.getTime();
                buildDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
            } finally {
                // Closing in finally releases the APK file even when reading the entry throws.
                zf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Global.VersionString is the fallback if the package lookup throws; otherwise versionName
        // replaces it.
        String versionString = Global.VersionString;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionString = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tv_version = ((TextView) findViewById(R.id.tv_version));
        if (tv_version != null) {
            tv_version.setText("Version " + versionString + " " + buildDate);
        }
    }
}
