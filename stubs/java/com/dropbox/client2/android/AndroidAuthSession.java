package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for Dropbox's Android sign-in session (not served by any registry). Sign-in is a plain
 * step outside the app: startOAuth2Authentication sends ACTION_SIGN_IN, and whoever answers it (a
 * test) signs in at the Dropbox servers and hands the OAuth 2 token back with
 * signedIn(token); the app then picks it up on its next resume. The system property
 * "dropbox.server" (host:port, plain HTTP) points all Dropbox servers at one replacement; unset,
 * the real servers are used.
 */
public class AndroidAuthSession extends AbstractSession {
    public static final String ACTION_SIGN_IN = "com.dropbox.client2.android.SIGN_IN";
    private static String sSignedInToken;
    private String mOAuth2AccessToken;
    private String mClientServer;
    private HttpClient mClient;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        super(appKeyPair, AccessType.APP_FOLDER);
    }

    /** The answer of the sign-in step: the account's OAuth 2 token, or null when it was left. */
    public static void signedIn(String token) {
        sSignedInToken = token;
    }

    public void startOAuth2Authentication(Context context) {
        sSignedInToken = null;
        context.startActivity(new Intent(ACTION_SIGN_IN).putExtra("client_id", getAppKeyPair().key));
    }

    public boolean authenticationSuccessful() {
        return sSignedInToken != null;
    }

    public String finishAuthentication() {
        if (sSignedInToken == null) {
            throw new IllegalStateException("Not signed in");
        }
        mOAuth2AccessToken = sSignedInToken;
        sSignedInToken = null;
        return mOAuth2AccessToken;
    }

    public String getOAuth2AccessToken() {
        return mOAuth2AccessToken;
    }

    public void setOAuth2AccessToken(String token) {
        mOAuth2AccessToken = token;
    }

    @Override
    public boolean isLinked() {
        return mOAuth2AccessToken != null || super.isLinked();
    }

    @Override
    public void unlink() {
        mOAuth2AccessToken = null;
        super.unlink();
    }

    @Override
    public void sign(HttpRequest request) {
        if (mOAuth2AccessToken != null) {
            request.addHeader("Authorization", "Bearer " + mOAuth2AccessToken);
        } else {
            super.sign(request);
        }
    }

    private static String server() {
        return System.getProperty("dropbox.server");
    }

    @Override
    public String getAPIServer() {
        return server() == null ? super.getAPIServer() : server().split(":")[0];
    }

    @Override
    public String getContentServer() {
        return server() == null ? super.getContentServer() : server().split(":")[0];
    }

    @Override
    public String getWebServer() {
        return server() == null ? super.getWebServer() : server().split(":")[0];
    }

    /** With a replacement set, the client's "https" connections go as plain HTTP to its port. */
    @Override
    public synchronized HttpClient getHttpClient() {
        if (server() == null) {
            return super.getHttpClient();
        }
        if (server().equals(mClientServer)) {
            return mClient;
        }
        final int port = Integer.parseInt(server().split(":")[1]);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("https", new SocketFactory() {
            public Socket createSocket() {
                return new Socket();
            }

            public Socket connectSocket(Socket socket, String host, int ignored, InetAddress local, int localPort,
                    HttpParams params) throws java.io.IOException {
                return PlainSocketFactory.getSocketFactory().connectSocket(socket, host, port, local, localPort, params);
            }

            public boolean isSecure(Socket socket) {
                return false;
            }
        }, 443));
        HttpParams params = new BasicHttpParams();
        mClientServer = server();
        mClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        return mClient;
    }
}
