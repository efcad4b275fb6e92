/*
 * Tells the user whether the Bluetooth link came up, based on a flag fixed at creation. When
 * connected, OK moves the host MainActivity to tip page 2. When not connected, OK only closes the
 * alert and shows the retry text.
 */
package com.zenvetia.signking.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenvetia.signking.R;
import com.zenvetia.signking.main.MainActivity;

public class ShowConnectionStateDlg extends DialogFragment {

    private boolean mIsConnected = false;

    public ShowConnectionStateDlg() {
    }

    /**
     * Use this factory; the no-arg constructor leaves mIsConnected false, which shows the retry
     * message.
     */
    public static ShowConnectionStateDlg newInstance(boolean isConnected) {
        ShowConnectionStateDlg dlg = new ShowConnectionStateDlg();
        dlg.setIsConnected(isConnected);
        return dlg;
    }

    private void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return mIsConnected ?
                new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                        .setIcon(R.drawable.fonesign)
                        .setMessage(R.string.ble_state_ok_next_step)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // getActivity returns null once the fragment has detached, and
                                // then the page change is skipped. The cast requires the host
                                // activity to be a MainActivity.
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).setTipPage(2);
                                }
                            }
                        })
                        .create() :
                new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                        .setIcon(R.drawable.fonesign)
                        .setMessage(R.string.ble_state_not_ok_retry)
                        .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .create();


    }
}
