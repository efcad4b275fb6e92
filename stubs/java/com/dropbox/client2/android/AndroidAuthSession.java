package com.dropbox.client2.android;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AppKeyPair;

/**
 * Stand-in for Dropbox's Android sign-in session (not served by any registry). SKELETON: the
 * cloud work completes it.
 */
public class AndroidAuthSession extends AbstractSession {
    private String mOAuth2AccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        super(appKeyPair, AccessType.APP_FOLDER);
    }

    public void startOAuth2Authentication(android.content.Context context) {
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    public String finishAuthentication() {
        return mOAuth2AccessToken;
    }

    public String getOAuth2AccessToken() {
        return mOAuth2AccessToken;
    }

    public void setOAuth2AccessToken(String token) {
        mOAuth2AccessToken = token;
    }
}
