/*
 * Shows the licence agreement as a dialog as soon as the activity is created, reading the text
 * from an asset chosen by the device locale. Accepting stores the flag through
 * PreferenceInfoManager, starts MainActivity and finishes this activity. Cancel or the back key
 * only finishes it, so nothing is stored.
 */
package com.zenvetia.signking.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zenvetia.signking.R;
import com.zenvetia.signking.manager.PreferenceInfoManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class EulaActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Always returns false. The outcome is handled later by the listeners once the user acts on
     * the dialog.
     */
    static boolean show(final Activity activity) {
        // Show the Eula
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        // With the dialog not cancelable, the back key does not close it by itself. The key
        // listener below handles back explicitly.
        builder.setCancelable(false);
        builder.setMessage(readEula(activity));
        builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface aDialog, int aWhich) {
                aDialog.dismiss();
                // The flag is stored before MainActivity starts.
                PreferenceInfoManager.getInstance(activity).setHasEula(true);
                goMain(activity);
            }
        });
        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface aDialog, int aWhich) {
                aDialog.dismiss();
                refuse(activity);
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface aDialog, int aKeyCode, KeyEvent aEvent) {
                boolean result = false;
                if (aKeyCode == KeyEvent.KEYCODE_BACK) {
                    aDialog.dismiss();
                    activity.finish();
                    result = true;
                }
                return result;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return false;
    }

    private static void refuse(Activity activity) {
        activity.finish();
    }

    private static void goMain(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, MainActivity.class); // MainActivity
        activity.startActivity(intent);
        // Finishing here keeps the agreement screen out of the back stack behind MainActivity.
        activity.finish();
    }

    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        String lang;
        try {
            // The result is language plus country, such as "zh_TW". zh_TW and zh_HK both load
            // EULA_CHT and zh_CN loads EULA_CHS. Any other locale, such as "en_US" or "zh_SG",
            // falls back to EULA_ENG, giving a path like "eula/EULA_ENG".
            lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            String filepath = "eula" + File.separator;
            if (lang.equals("zh_TW")) {
                filepath += "EULA_CHT";
            } else if (lang.equals("zh_HK")) {
                filepath += "EULA_CHT";
            } else if (lang.equals("zh_CN")){
                filepath += "EULA_CHS";
            }else
                filepath += "EULA_ENG";
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(filepath)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // A newline follows every line read, so the text ends with one.
                buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            // A missing or unreadable asset leaves the dialog with an empty message.
            return "";
        } finally {
            // Runs after either return. The reader is still null if opening the asset failed,
            // which closeStream allows for.
            closeStream(in);
        }
    }

    /**
     * Closes the specified stream.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
