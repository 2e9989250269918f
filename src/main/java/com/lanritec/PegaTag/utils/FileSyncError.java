/*
 * Immutable error value pairing a numeric code with a message; callers such as the space checks
 * compare errorCode with the constants below.
 */
package com.lanritec.PegaTag.utils;

public final class FileSyncError {
	protected final int errorCode;
	public final String errorMessage;
	public final static int FAILED_TO_CONNECT = 1;
	protected final static int LOGON_FAILURE = 2;
	public final static int PATH_DOES_NOT_EXIST = 3;
	public final static int ACCESS_IS_DENIED = 4;
	public final static int TIMEOUT_WAITING_FOR_RESPONSE = 5;
	protected final static int NETWORK_IS_NOT_CONNECTED = 6;
	public final static int ACCESS_IS_DENIED_RETRY= 7;
	public final static int OTHER_ERRORS= 8;  
	public final static int NOT_ENOUGH_FREE_SPACE= 9;
	public final static int FOLDER_ALREADY_EXISTS= 10;
	
	/**
	 * The code is stored as given, with no check that it is one of the constants.
	 */
	public FileSyncError(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	
	

}
