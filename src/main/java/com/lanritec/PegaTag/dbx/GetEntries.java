/*
 * Lists one Dropbox folder on a background thread and splits its children into folder entries and
 * file entries. It then hands both lists and any error to the callback on the UI thread. Failures
 * from the Dropbox client are mapped to FileSyncError codes with localized messages, while a
 * separate plain-text message is kept only inside the task. The Boolean result is false on every
 * path, so callers learn the outcome only through the callback's lists and error.
 */
package com.lanritec.PegaTag.dbx;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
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

public class GetEntries extends AsyncTask<Void, Long, Boolean> {
	private DropboxAPI<?> mApi;
	
	private Context mContext;
	private String mPath;
	private DropboxAPI.DropboxLink mDropboxLink;
	private DropboxAPI.Entry dirent;
	
	/**
	 * Stays null on success, for a path that is a file or an empty folder, and after
	 * DropboxPartialFileException.
	 */
	private FileSyncError callbackError = null;
	
    private String mErrorMsg = null;
    
    /**
     * AsyncTask runs onPostExecute after doInBackground returns, so these lists are complete when
     * passed on.
     */
    private List<DropboxFile> dirList = new ArrayList<DropboxFile>();
    private List<DropboxFile> fileList = new ArrayList<DropboxFile>();
    
    private Callback callback;
    
    public GetEntries(Context context, DropboxAPI<?> api, String dropboxPath, Callback callback) {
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

            // dirent comes from a metadata call asking for up to 1000 children of mPath with the
            // listing included and no hash or revision.
            if (dirent.isDir == true) {
                if (dirent.contents != null) {
                    // Go through the list of entries, collecting folders and files
                    // and noting which files have thumbnails.
                    ArrayList<DropboxAPI.Entry> thumbs = new ArrayList<DropboxAPI.Entry>();
                    for (DropboxAPI.Entry ent : dirent.contents) {
                        if (isCancelled()) return false;
                        if (ent.isDir) {
                        	// Folder entries carry only the name, stored as both name and dmsPath.
                        	dirList.add(new DropboxFile(ent.fileName(), ent.fileName()));
                        } else {
                        	// File entry: url is left null, modified maps into c_modified and
                        	// clientMtime into modified, both parsed to epoch milliseconds, and
                        	// the path comes from getPath.
                        	fileList.add(new DropboxFile(null, ent.fileName(), getPath(ent.parentPath()), ent.bytes, RESTUtility.parseDate(ent.modified).getTime(), RESTUtility.parseDate(ent.clientMtime).getTime(), ent.rev, false));
	                    	if (ent.thumbExists) {
	                        	thumbs.add(ent);
	                        }	
                        }                        	
                    }

                    // Entries already collected are kept; this return only sets the task result,
                    // which the callback does not receive.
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
            // 406, 415, 304 and any other status fall through to here and are reported as an
            // unknown error.
            if (callbackError == null) {
                callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
            }
            // Prefers the user-facing error text from the response body, falling back to the raw
            // error field.
            mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Dropbox could not be reached (ex: network problem)
            mErrorMsg = "Network error.  Try again.";
            callbackError = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
        } catch (DropboxParseException e) {
            // The server response could not be parsed
        	mErrorMsg = "Dropbox error.  Try again.";
        	callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
        } catch (DropboxException e) {
            // Unknown error
        	mErrorMsg = "Unknown error.  Try again.";
        	callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
        } catch (Exception e) {
            // Unknown error
        	mErrorMsg = "Unknown error.";
        	// This catch-all works without a Context, using the plain message as the error text.
        	if(mContext != null)
        		callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
        	else
        		callbackError = new FileSyncError(FileSyncError.OTHER_ERRORS, mErrorMsg);
        }
        return false;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// If the task is cancelled, AsyncTask calls onCancelled instead, so the callback is not
		// reached.
		if (callback != null){
			if(callbackError != null)
				Log.i("Casey ------Dropbox Entry onPostExecute: ", "callbackError:" + callbackError.errorMessage);
			callback.onPostExecute(dirList, fileList, callbackError);
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Rebuilds a parent path from the segments after the leading one: "/Photos/Trip" splits to
	 * ["", "Photos", "Trip"] and returns "/Photos/Trip". "/" splits to an empty array and "Photos"
	 * to one element, so both give "". Empty middle segments are kept, so "/a//b" returns "/a//b".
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
	 * Fetches a direct media link for one file and appends it to fileList, retrying recursively on
	 * DropboxException until count reaches maxTries. After that, an entry flagged isException with
	 * blank fields is added instead. With count 1 and maxTries 3, up to three calls are made, each
	 * failure printing its stack trace.
	 */
	private void getDropboxFile(DropboxAPI.Entry ent, int count, int maxTries){
		try { 
			mDropboxLink = mApi.media(ent.path, true);
			
			String[] splitTitle = ent.fileName().split("\\.");
			String tmpTitle = "";
			
			for(int j = 0; j < splitTitle.length-1; j++){
				if(j == 0)
					tmpTitle = tmpTitle + splitTitle[j];
				else
					tmpTitle = tmpTitle + "." + splitTitle[j];
			}
			fileList.add(new DropboxFile(mDropboxLink.url, ent.fileName(), getPath(ent.parentPath()), ent.bytes, RESTUtility.parseDate(ent.modified).getTime(), RESTUtility.parseDate(ent.clientMtime).getTime(), ent.rev, false));

		} catch (DropboxException e1) {
			if(count >= maxTries)
				fileList.add(new DropboxFile("", ent.fileName(), "", 0, 0, 0, "", true));
			else
				getDropboxFile(ent, count+1, maxTries);
			
			e1.printStackTrace();
		}		
	}
		
	/**
	 * Receives the folder and file lists, either of which may be partly filled if an error stopped
	 * the loop, plus the error or null.
	 */
	public interface Callback {
		public void onPostExecute(List<DropboxFile> dirList, List<DropboxFile> fileList, FileSyncError error);
	}
}
