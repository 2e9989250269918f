/*
 * Stand-in for the Dropbox Core SDK's DropboxParseException (not served by any registry): the app
 * catches it; the local-folder stand-in parses no server replies, so it never throws it.
 */
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

    public DropboxParseException(String message) {
        super(message);
    }
}
