/*
 * Stand-in for the Dropbox Core SDK's DropboxPartialFileException (not served by any registry):
 * thrown by the local-folder stand-in when an upload is aborted before it completes.
 */
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {

    public DropboxPartialFileException(String message) {
        super(message);
    }
}
