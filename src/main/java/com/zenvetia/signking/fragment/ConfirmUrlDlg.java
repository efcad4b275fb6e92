/*
 * Shows a one-button alert whose message depends on a flag fixed at creation: one text for Windows
 * hosts, another for Mac. newInstance sets the flag before the fragment creates its dialog.
 * onCreateDialog then picks between two builders that differ only in the message.
 */
package com.zenvetia.signking.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenvetia.signking.R;

public class ConfirmUrlDlg extends DialogFragment {

    private boolean mIsWindows = false;

    public ConfirmUrlDlg() {
    }

    /**
     * Use this factory; the public constructor on its own leaves mIsWindows false, which selects
     * the Mac message.
     */
    public static ConfirmUrlDlg newInstance(boolean isWindows) {
        ConfirmUrlDlg dlg = new ConfirmUrlDlg();
        dlg.setIsWindows(isWindows);
        return dlg;
    }

    private void setIsWindows(boolean isWindows) {
        mIsWindows = isWindows;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty OK listeners still close the alert, because AlertDialog buttons dismiss the
        // dialog after the listener returns.
        return mIsWindows ?
                new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                        .setIcon(R.drawable.fonesign)
                        .setMessage(R.string.ble_confirm_url_windows)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create() :
                new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                        .setIcon(R.drawable.fonesign)
                        .setMessage(R.string.ble_confirm_url_mac)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create();


    }
}
