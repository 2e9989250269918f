/*
 * Stand-in for the Dropbox Core SDK's DropboxUnlinkedException (not served by any registry):
 * thrown by the local-folder DropboxAPI stand-in when its session is not linked.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException() {
        super("session is not linked");
    }
}
