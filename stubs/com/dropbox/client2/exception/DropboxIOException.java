/*
 * Stand-in for the Dropbox Core SDK's DropboxIOException (not served by any registry): wraps an
 * I/O failure of the local folder that stands for the account.
 */
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {

    public DropboxIOException(IOException cause) {
        super(cause.toString(), cause);
    }
}
