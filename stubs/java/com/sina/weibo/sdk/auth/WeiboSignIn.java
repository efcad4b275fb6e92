package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Weibo's sign-in (its SDK is not served by any registry). authorize sends
 * ACTION_SIGN_IN with the app key, redirect URL and scope; whoever answers it (a test) signs in
 * at the VDisk server and calls answer with the access token, or with null
 * when the user left, and the app's listener hears the outcome.
 */
public class WeiboSignIn {
    public static final String ACTION_SIGN_IN = "com.sina.weibo.sdk.auth.SIGN_IN";

    public interface Listener {
        void onComplete(String accessToken);

        void onCancel();
    }

    private static Listener sPending;

    public static void authorize(Context context, String appKey, String redirectUrl, String scope, Listener listener) {
        sPending = listener;
        context.startActivity(new Intent(ACTION_SIGN_IN).putExtra("client_id", appKey)
                .putExtra("redirect_uri", redirectUrl).putExtra("scope", scope));
    }

    public static void answer(String accessToken) {
        Listener listener = sPending;
        sPending = null;
        if (listener == null) {
            return;
        }
        if (accessToken == null) {
            listener.onCancel();
        } else {
            listener.onComplete(accessToken);
        }
    }
}
