package com.zenvetia.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * Stand-in for the cloud services as seen from the phone, shared by the tests and the start
 * command: start() runs the three replacements on this machine and points the app's clients at
 * them with the system properties they read ("dropbox.server", "drive.root", "vdisk.url").
 */
public final class CloudHost {
    public static DropboxServer dropbox;
    public static DriveServer drive;
    public static VDiskServer vdisk;

    public static void start() throws IOException {
        dropbox = new DropboxServer();
        drive = new DriveServer();
        vdisk = new VDiskServer();
        System.setProperty("dropbox.server", dropbox.address);
        System.setProperty("drive.root", drive.rootUrl());
        System.setProperty("vdisk.url", vdisk.url());
    }

    public static void stop() {
        dropbox.stop();
        drive.stop();
        vdisk.stop();
        System.clearProperty("dropbox.server");
        System.clearProperty("drive.root");
        System.clearProperty("vdisk.url");
    }

    /** A Google account on the phone, signed in at the Drive replacement as displayName. */
    public static Account addGoogleAccount(Context context, String email, String displayName) {
        Account account = new Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(context);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, GoogleAuthUtil.TOKEN_TYPE, drive.signIn(displayName));
        return account;
    }
}
