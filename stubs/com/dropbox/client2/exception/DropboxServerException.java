/*
 * Stand-in for the Dropbox Core SDK's DropboxServerException (not served by any registry): an
 * HTTP-like status code and a message body, as the local-folder DropboxAPI stand-in reports them
 * (404 missing path, 403 path already exists).
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;

    /** Message body; never null. */
    public static class Body {
        public String error;
        public String userError;

        public Body(String error) {
            this.error = error;
        }
    }

    public int error;
    public Body body;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
        this.body = new Body(message);
    }
}
