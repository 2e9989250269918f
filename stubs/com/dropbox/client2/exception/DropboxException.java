/*
 * Stand-in for the Dropbox Core SDK's DropboxException (not served by any registry): the checked
 * base type of every error the local-folder DropboxAPI stand-in reports.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(String message, Throwable cause) {
        super(message, cause);
    }
}
