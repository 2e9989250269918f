/*
 * Stand-in for the Microsoft Live SDK's LiveAuthException (not served by any registry): a sign-in
 * failure handed to LiveAuthListener.onAuthError.
 */
package com.microsoft.live;

/**
 * Carries no error code or error URI, which the Live SDK's exception offers through getError and
 * getErrorUri.
 */
public class LiveAuthException extends Exception {

    public LiveAuthException(String message) {
        super(message);
    }

    public LiveAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
