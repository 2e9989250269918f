/*
 * Stand-in for Google Play services' GoogleAuthUtil (not served as a jar): a plain sign-in stand-in
 * that gives every chosen account a local bearer token, which the local Drive server accepts.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account chosen");
        }
        // Unlike Play services, no OAuth token is fetched and the scope is ignored.
        return "local-token:" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
