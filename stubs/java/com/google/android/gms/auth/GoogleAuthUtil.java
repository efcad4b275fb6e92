package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' token service (not served by any registry). A Google
 * account's token is the one the phone's account store holds for it under TOKEN_TYPE, put there
 * by whoever signs the account in (a test). The stand-in keeps no cache of
 * its own, so clearing a token leaves the stored grant in place; invalidating it (after the server
 * refused it) drops it.
 */
public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String TOKEN_TYPE = "oauth2";

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = manager.peekAuthToken(account, TOKEN_TYPE);
                if (token == null) {
                    throw new GoogleAuthException("NeedPermission");
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
