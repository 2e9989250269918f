/*
 * Stand-in for the Dropbox Core SDK's AndroidAuthSession (not served by any registry): a plain
 * sign-in stand-in. A session is linked when it holds an access token pair. Starting
 * authentication approves at once: it links the calling session and leaves a process-wide result
 * that any session built later can pick up with finishAuthentication(). App key and secret are
 * accepted and not checked.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.TokenPair;

import java.io.Serializable;

public class AndroidAuthSession implements Serializable {

    /** Result of the last completed sign-in in this process; null before any sign-in. */
    private static volatile TokenPair pendingResult;

    private volatile TokenPair accessTokenPair;

    /** An unlinked session. */
    public AndroidAuthSession(String appKey, String appSecret) {
    }

    /** A session linked with a stored access token pair. */
    public AndroidAuthSession(String appKey, String appSecret, TokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public boolean isLinked() {
        return accessTokenPair != null;
    }

    /**
     * Links at once without opening any sign-in screen, unlike the SDK, which sends the user to
     * Dropbox.
     */
    public void startAuthentication(Context context) {
        pendingResult = new TokenPair("local", "local");
        accessTokenPair = pendingResult;
    }

    public boolean authenticationSuccessful() {
        return pendingResult != null;
    }

    public void finishAuthentication() {
        TokenPair result = pendingResult;
        if (result == null) {
            throw new IllegalStateException("authentication was not started");
        }
        accessTokenPair = result;
    }

    public TokenPair getAccessTokenPair() {
        return accessTokenPair;
    }
}
