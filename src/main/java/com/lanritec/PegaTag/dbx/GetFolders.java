/*
 * Lists one Dropbox folder on a background thread and passes only its subfolders, plus any mapped
 * error, to the callback on the UI thread. It repeats the error mapping of the file-listing task,
 * but a DropboxIOException sets no plain-text message here. Only DropboxException and its
 * subclasses are caught. The Boolean result is false on every path; the callback's list and error
 * carry the outcome.
 */
package com.lanritec.PegaTag.dbx;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.utils.FileSyncError;

import java.util.ArrayList;
import java.util.List;

public class GetFolders extends AsyncTask<Void, Long, Boolean> {
	private DropboxAPI<?> mApi;
	
	private Context mContext;
	private String mPath;
	private DropboxAPI.DropboxLink mDropboxLink;
	private DropboxAPI.Entry dirent;
	
	/**
	 * Left null on success, for a file or empty folder path, and after
	 * DropboxPartialFileException.
	 */
	private FileSyncError callbackError = null;
	
    private String mErrorMsg = null;
    
    /**
     * Each entry holds only the folder name, in both name and dmsPath.
     */
    private List<DropboxFile> dirList = new ArrayList<DropboxFile>();
    
    private Callback callback;
    
    public GetFolders(Context context, DropboxAPI<?> api, String dropboxPath, Callback callback) {
        // Set the context this task is running in
        mContext = context;
        mApi = api;
        mPath = dropboxPath;
        this.callback = callback;
	}
	

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
            // Check to make sure we didn't already cancel
            if (isCancelled()) return false;

            // Retrieve the metadata for this folder
            dirent = mApi.metadata(mPath, 1000, null, true, null);

            // dirent holds metadata for mPath with its listing requested, capped at 1000 children,
            // with no hash or revision given.
            if (dirent.isDir == true) {
                if (dirent.contents != null) {
                    // Go through the list of entries, collecting the folders.
                    ArrayList<DropboxAPI.Entry> thumbs = new ArrayList<DropboxAPI.Entry>();
                    for (DropboxAPI.Entry ent : dirent.contents) {
                        // Cancellation is checked per entry, so a long listing stops early.
                        if (isCancelled()) return false;
                        
                        if (ent.isDir) {
                        	dirList.add(new DropboxFile(ent.fileName(), ent.fileName()));
                        	                       	
                        }                        	
                    }

                    // Returns here with the folders already gathered; the callback still gets them
                    // in onPostExecute.
                    if (thumbs.size() == 0) {	
                        return false;
                    }
                } else {
                    // No children
                    mErrorMsg = "File or empty directory";
                    return false;
                }

            } else {
                // We got a file parameter
                mErrorMsg = "File or empty directory";
                return false;
            }

        } catch (DropboxUnlinkedException e) {
            // The AuthSession wasn't properly authenticated or user unlinked.
            callbackError = new FileSyncError(FileSyncError.ACCESS_IS_DENIED, mContext.getString(R.string.error_remote_folder_access_denied));
        } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Download canceled";
        } catch (DropboxServerException e) {
            // Server-side exception; 401 and 403 are reported as access denied, 404 as a
            // missing folder and any other status as an unknown error.
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized
                callbackError = new FileSyncError(FileSyncError.ACCESS_IS_DENIED, mContext.getString(R.string.error_remote_folder_access_denied));
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
                callbackError = new FileSyncError(FileSyncError.ACCESS_IS_DENIED, mContext.getString(R.string.error_remote_folder_access_denied));
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                callbackError = new FileSyncError(FileSyncError.PATH_DOES_NOT_EXIST, mContext.getString(R.string.error_folders_does_not_exist));
            } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                // Too many files would be involved in the operation for us to process this as a batch operation.
            } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                // The image is an unsupported format.
            } else if (e.error == DropboxServerException._304_NOT_MODIFIED) {
            }
            // Statuses other than 401, 403 and 404 leave callbackError null until here and become
            // an unknown error.
            if (callbackError == null) {
                callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
            }
            // userError is preferred as the internal message, with the body's error field as
            // fallback.
            mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Network failure maps to FAILED_TO_CONNECT.
            callbackError = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
        } catch (DropboxParseException e) {
            // The server response could not be parsed
            callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
        	mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
            callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));

        }
        return false;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// The list and error reach the callback only when the task finishes uncancelled; with a
		// null callback the result is dropped.
		if (callback != null)
			callback.onPostExecute(dirList, callbackError);
		super.onPostExecute(result);
	}
	
	/**
	 * Same segment rebuild as in the entries task: "/Docs/Work" returns "/Docs/Work", while "/" or
	 * a single segment with no slash returns "".
	 */
	private String getPath(String parentPath){
		String[] splitPath = parentPath.split("/");
		String mParentPath = "";   
		if(splitPath.length > 1){
	        for (int i =0; i < splitPath.length; i++)
	        {
	            if (i == 0){
	            	continue;
	            }	                    
	            mParentPath = mParentPath + "/" + splitPath[i]; 
	        }
		}
		return mParentPath;

	}
	
	/**
	 * Receives the subfolder entries, possibly empty, and the error or null.
	 */
	public interface Callback {
		public void onPostExecute(List<DropboxFile> dirList, FileSyncError error);
	}
}
