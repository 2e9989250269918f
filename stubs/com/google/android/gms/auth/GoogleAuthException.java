/*
 * Stand-in for Google Play services' GoogleAuthException (not served as a jar): the sign-in error
 * that google-api-client-android's GoogleAccountCredential catches and wraps.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
