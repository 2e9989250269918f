/*
 * Immutable pairing of an error code with its message text.
 */
package com.lanritec.PegaTag.dbx;

public final class DropboxError {
	public static final int DROPBOX_ERRORS = 1;
	
	public final int errorCode;
	public final String errorMessage;

	public DropboxError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
