/*
 * Stand-in for the Microsoft Live SDK's LiveOperationException (not served by any registry): every
 * failed call of the local-folder account (unknown id, bad name, I/O error) is reported with it.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {

    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
