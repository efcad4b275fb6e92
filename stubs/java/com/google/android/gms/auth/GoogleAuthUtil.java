package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' token service (not served by any registry). SKELETON: the
 * cloud work completes it.
 */
public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        throw new GoogleAuthException("no token");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
