package com.lanritec.PegaTag.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Account;
import com.dropbox.client2.DropboxAPI.DropboxFileInfo;
import com.dropbox.client2.DropboxAPI.DropboxInputStream;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.google.api.services.drive.Drive;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.dbx.DropboxFile;
import com.lanritec.PegaTag.dbx.GetEntries;
import com.lanritec.PegaTag.dbx.GetFolders;
import com.lanritec.PegaTag.dbx.PegaDbx;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FileSyncHostDropbox extends FileSyncHost {
	/**
	 * Log tag; CheckSpaceAsyncTask appends a suffix to it for its own messages.
	 */
	public String TAG = "FileSyncHostDropbox";
	/**
	 * Dropbox client used by every remote call in this class; getAccount or setAPI must set it
	 * before any listing, transfer or space check runs.
	 */
	private DropboxAPI<AndroidAuthSession> mApi;
	public PegaDbx mPegaDbx;
	
	/**
	 * Asks Dropbox for the account quota on a background thread and reports back on the UI thread:
	 * a FileSyncError when the requested size does not fit, or null when it does.
	 */
	public class CheckSpaceAsyncTask extends AsyncTask<Void, Long, Boolean> {
		private long space;
		private FileSyncHost.CallbackError callback;
		private FileSyncError error = null;
    	public CheckSpaceAsyncTask(long space, FileSyncHost.CallbackError callback){
    		this.space = space;
    		this.callback = callback;
    	}
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			try {
				Account accountInfo = mApi.accountInfo();
				// Free bytes are the quota minus the bytes used by own and shared files. For
				// example, a quota of 2,147,483,648 with 1,073,741,824 used and 0 shared leaves
				// 1,073,741,824; a request of 2048 MB needs 2,147,483,648 bytes, so it fails the
				// check below.
				long freeSpace = accountInfo.quota - accountInfo.quotaNormal - accountInfo.quotaShared;
				Log.i(TAG + " CheckSpaceService", freeSpace + "");
				// space is given in MB
				if(freeSpace < (space * 1024 * 1024)){
					// The error field is what onPostExecute hands to the callback; it stays null
					// when the space suffices.
					error = new FileSyncError(FileSyncError.NOT_ENOUGH_FREE_SPACE, mContext.getString(R.string.error_not_enough_free_space));
					Log.i(TAG + " CheckSpaceService", error +"");
				}  
			} catch (DropboxException e) {
				// Any Dropbox failure, including a network one, is reported as an unknown error
				// rather than as missing space.
				e.printStackTrace();
				error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch(final Exception e) {
				e.printStackTrace();
				error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}
			// The Boolean result is not read; the outcome travels only through the error field.
			return false;
		}
		
		/**
		 * Runs on the UI thread once doInBackground returns, so the callback gets the final error
		 * value.
		 */
		protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
        	if(callback != null){
        		callback.onPostExecute(error);
        	}
        }
	}
	
	/**
	 * Creates a remote folder on a background thread and turns the server's reply or failure into
	 * a FileSyncError, or null on success, for the callback.
	 */
	public class CreateFolderAsyncTask extends AsyncTask<Void, Long, Boolean> {
		private String path;
		private FileSyncHost.CallbackError callback;
		private FileSyncError error = null;
    	public CreateFolderAsyncTask(String path, FileSyncHost.CallbackError callback){
    		this.path = path;
    		this.callback = callback;
    	}
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			try {
				// The path is converted with the inherited getPathByString, and the converted
				// value is both what gets created and what the returned entry's path must match.
				path = getPathByString(path);
				 Entry ent = mApi.createFolder(path);
				 // A returned entry whose path differs from the requested one is reported as an
				 // unknown error.
				 if(!ent.path.equals(path)){
					 error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
				 }  
			} catch (DropboxServerException e) {
					 e.printStackTrace();
					 // Status codes map as follows: 401 becomes ACCESS_IS_DENIED, 403 becomes
					 // FOLDER_ALREADY_EXISTS, 404 becomes PATH_DOES_NOT_EXIST, and any other code
					 // becomes OTHER_ERRORS.
					 if (e.error == DropboxServerException._401_UNAUTHORIZED) {
						    error = new FileSyncError(FileSyncError.ACCESS_IS_DENIED, mContext.getString(R.string.error_remote_folder_access_denied));
						 } else if (e.error == DropboxServerException._403_FORBIDDEN) {
							 error = new FileSyncError(FileSyncError.FOLDER_ALREADY_EXISTS, mContext.getString(R.string.error_folder_already_exists));
						 } else if (e.error == DropboxServerException._404_NOT_FOUND) {
							 error = new FileSyncError(FileSyncError.PATH_DOES_NOT_EXIST, mContext.getString(R.string.error_folders_does_not_exist));
						 } else {
							 error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
						 }				
			} catch (DropboxIOException e) {
				e.printStackTrace();
				// Network-level failures are reported as a failed connection, which lets the
				// caller tell them apart from server refusals.
				error = new  FileSyncError(FileSyncError.FAILED_TO_CONNECT, mContext.getString(R.string.error_connection_failed));
			} catch (DropboxParseException e) {
				e.printStackTrace();
				error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch (DropboxException e) {
				e.printStackTrace();
				error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			} catch(final Exception e) {
				e.printStackTrace();
				error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			}
			return false;
		}
		
		protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
        	if(callback != null){
        		callback.onPostExecute(error);
        	}
        }
	}
	
	/**
	 * Fetches the linked account's display name into the inherited account field, then hands that
	 * field to the callback on the UI thread.
	 */
	public class GetAccountInfo extends AsyncTask<Void, Long, Boolean> {
		private FileSyncHost.CallbackGetAccount callback;
		
    	public GetAccountInfo(FileSyncHost.CallbackGetAccount callback) {
    		this.callback = callback;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The name is stored on the host, so it stays available after the task ends. On
				// failure the field keeps its earlier value.
				account = mApi.accountInfo().displayName;
			} catch (DropboxException e) {
				e.printStackTrace();
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(callback != null){
				// The callback is given true even when the lookup failed, so callers must judge
				// success from the account value itself.
				callback.onPostExecute(account, true);
			}
		}
	}

   /**
    * Polls for the end of the account link: the background step does nothing, and each time the
    * task finishes on the UI thread it either schedules another GetSession or, once the session
    * reports linked, starts GetAccountInfo.
    */
   public class GetSession extends AsyncTask<Void, Long, Boolean> {
    	private FileSyncHost.CallbackGetAccount callback;
    	
    	public GetSession(FileSyncHost.CallbackGetAccount callback) {
    		this.callback = callback;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// No background work; the task exists only so that its onPostExecute runs again on the
			// UI thread for each polling round.
			return true;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// With no client set, nothing more is scheduled and the callback is not called.
			if (mApi != null) {
				// Keep polling until the user has finished linking the account
				if (!mApi.getSession().isLinked()){
					GetSession mGetSession = new GetSession(callback);
					mGetSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					GetAccountInfo mGetAccountInfo = new GetAccountInfo(callback);
					mGetAccountInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
				
			}
		}
	}
    
    /**
     * Leaves mContext and mApi unset; getAccount or setAPI has to run before this host is used.
     */
    public FileSyncHostDropbox (){ }
    /**
     * Construction immediately starts linking or the account lookup, so the callback fires some
     * time after the constructor returns.
     */
    public FileSyncHostDropbox (Context context, final FileSyncHost.CallbackGetAccount callback) {
		getAccount(context, callback);
    }

	@Override
	public void getAccount(Context context, final FileSyncHost.CallbackGetAccount callback) {
		mContext = context;
		// Later sync steps read the profile status through this helper, so it must be set before
		// startFileSync or the list runners are used.
		mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
		PegaDbx pegaDbx = new PegaDbx(mContext);
		AndroidAuthSession session = pegaDbx.buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
		if (mApi != null) {
			mPegaDbx = new PegaDbx(mContext);
			if (!mApi.getSession().isLinked()){
				// Starts the Dropbox link flow with the stored context; GetSession then keeps
				// checking until the session reports linked.
				mApi.getSession().startAuthentication(mContext);
				
				GetSession mGetSession = new GetSession(callback);
				mGetSession.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				GetAccountInfo mGetAccountInfo = new GetAccountInfo(callback);
				mGetAccountInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			}
		}
	}

	@Override
	public void getAccount(final Activity activity, Context context, final FileSyncHost.CallbackGetAccount callback) {
	}

	@Override
	public void clearAccount() {
		PegaDbx pegaDbx = new PegaDbx(mContext);
		pegaDbx.clearKeys();
	}

	@Override
	public void setAPI(Context context, Drive drive) {
	}
	
	@Override
	public void setAPI(DropboxAPI<AndroidAuthSession> api){
		mApi = api;
	}

	/**
	 * Opens a stream on a remote file only to read its metadata, which callers get through
	 * getFileInfo. It returns null on any Dropbox or IO failure. Callers treat null as the file
	 * not being on Dropbox, so a network error there reads the same as a missing file.
	 */
	protected DropboxInputStream getDropboxInputStream(String path){
		try {
			DropboxInputStream fis = mApi.getFileStream(path, null);
			if (fis != null) {
				// Callers read only its metadata: the stream is closed so its connection is released.
				fis.close();
				return fis;
			}
		} catch (DropboxUnlinkedException e) {
			e.printStackTrace();
			// A file that does not exist on Dropbox arrives as a server exception and ends here
			// with a warning, like any other failure.
			Log.w(TAG, "DropboxUnlinkedException:" + e.toString() + "/" + path);
		} catch (DropboxServerException e) {
			e.printStackTrace();
			Log.w(TAG, "DropboxServerException:" + e.toString() + "/" + path);
		} catch (DropboxIOException e) {
			e.printStackTrace();
			Log.w(TAG, "DropboxIOException:" + e.toString() + "/" + path);
		} catch (DropboxException e) {
			e.printStackTrace();
			Log.w(TAG, "DropboxException:" + e.toString() + "/" + path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void isActive(final CallbackIsActive callback) {}
	
	@Override
	protected void isSyncAvailable(Context context, final CallbackIsSyncAvailable callback) {
		
		listFolders(context, remoteSyncFolder, new Callback() {
			@Override
			public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
				if (callback != null) {
					// The first argument is true exactly when the listing returned no error.
					callback.onPostExecute(!(error != null), error);
				}
			}
		});
	}

	@Override
	public void listFolders(Context context, final Callback callback) {
		GetFolders mGetFolders =  new GetFolders(mContext, mApi, "/", new GetFolders.Callback() {
			@Override
			public void onPostExecute(List<DropboxFile> mDirList, FileSyncError error) {
				List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
				for (int i = 0; i < mDirList.size(); i++) {
					// Each child path wraps dmsPath in slashes, so a dmsPath of "Photos" becomes
					// "/Photos/"; every child gets a new root folder ("/") as its parent.
					fileSyncFolderList.add(new FileSyncFolder(mDirList.get(i).name, "/" + mDirList.get(i).dmsPath + "/", "/" + mDirList.get(i).dmsPath + "/", FileSyncFolder.REMOTE, new FileSyncFolder("", "/", "/", FileSyncFolder.REMOTE, null)));
				}
				
				if (callback != null) {
					callback.onPostExecute(fileSyncFolderList, error);
				}
			}
		});
		mGetFolders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void listFolders(Context context, final FileSyncFolder fileSyncFolder, final Callback callback) {
		final String folderPath = getPathByString(fileSyncFolder.folderPath);
		if (folderPath.length() == 0) {
			listFolders(context, callback);
		} else {
			GetFolders mGetFolders = new GetFolders(mContext, mApi, folderPath, new GetFolders.Callback() {
				@Override
				public void onPostExecute(List<DropboxFile> mDirList, FileSyncError error){
					List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
					for (int i = 0; i < mDirList.size(); i++) {
						// Child paths join the converted parent path and the child with slashes:
						// "/A" and "B" give "/A/B/". The given folder becomes each child's parent,
						// so callers can walk back up the tree.
						fileSyncFolderList.add(new FileSyncFolder(mDirList.get(i).name,
								folderPath + "/" + mDirList.get(i).dmsPath + "/",
								folderPath + "/" + mDirList.get(i).dmsPath + "/",
								FileSyncFolder.REMOTE,
								fileSyncFolder
						));
					}

					if (callback != null) {
						callback.onPostExecute(fileSyncFolderList, error);
					}
				}
			});
			mGetFolders.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Lists one local folder and its remote counterpart with the current syncType. run() returns
	 * before the listing ends, because the work continues on background tasks that report through
	 * the forwarded callbacks.
	 */
	protected void listFiles(String localDirPath, String remoteDirPath, final CallbackListFiles callback) {
		ListAllFiles listAllFiles = new ListAllFiles(localDirPath, remoteDirPath, syncType, new CallbackListFiles() {
			@Override
			public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
				if(callback != null){
					callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
				}
			}
			@Override
			public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
				if(callback != null){
					callback.onPostExecute(fileSyncFileList);
				}
			}
		});
		listAllFiles.run();
	}
	
	/**
	 * Runs a DownloadFileList on the calling thread and forwards its callbacks. The caller is
	 * blocked for about 50 ms per file while the tasks are queued.
	 */
	protected void downloadFileList(List<FileSyncFile> fileSyncFileList, final CallbackFileList callback) {
		DownloadFileList downloadFileList = new DownloadFileList(fileSyncFileList, new CallbackFileList() {
			@Override
			public void onProgressUpdate(List<FileSyncFile> completeFileList) {
				if(callback != null){
					callback.onProgressUpdate(completeFileList);
				}
			}
			
			@Override
			public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
				if(callback != null){
					callback.onPostExecute(successFileList, failFileList);
				}
			}
			@Override
			public void onProgressUpdateFile(long transferedBytes) {
				if(callback != null){
					callback.onProgressUpdateFile(transferedBytes);
				}
			}
		});
		downloadFileList.run();
	}
	
	/**
	 * Runs an UploadFileList on the calling thread and forwards its callbacks; it blocks about 50
	 * ms per file, like the download wrapper.
	 */
	protected void uploadFileList(List<FileSyncFile> fileSyncFileList, final CallbackFileList callback) {
		UploadFileList uploadFileList = new UploadFileList(fileSyncFileList, new CallbackFileList() {
			@Override
			public void onProgressUpdate(List<FileSyncFile> completeFileList) {
				if(callback != null){
					callback.onProgressUpdate(completeFileList);
				}
			}
			
			@Override
			public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
				if(callback != null){
					callback.onPostExecute(successFileList, failFileList);
				}
			}
			@Override
			public void onProgressUpdateFile(long transferedBytes) {
				if(callback != null){
					callback.onProgressUpdateFile(transferedBytes);
				}
			}
		});
		uploadFileList.run();
	}
	@Override
	protected void startFileSync(final CallbackFileSync callback){
		Log.i(TAG, "=========================startFileSync=========================");
		Log.i(TAG, "startFileSync " + profileName + ":" + syncStatus);
		if(syncStatus == TO_START){
			if (mDatabaseHelper == null){
				// The helper can still be unset when this host was built without getAccount.
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
			}
			// The new status is written to the database before any listing, because every later
			// step reads the profile back from the database and stops on anything other than
			// START.
			syncStatus = START;
			mDatabaseHelper.setProfileStatus(this);
			
			
			// Each local folder maps to a remote folder named after it inside the remote sync
			// folder: a remote folder "/Backup/" and a local folder named "DCIM" pair up with
			// "/Backup/DCIM/".
			for(int i=0;i<localSyncFolder.size();i++){

				// A stop written to the database by another part of the app shows up here; the run
				// ends and reports whatever result lists the host holds at that moment.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
					syncStatus = TO_STOP;
					stopFileSync();
					callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
					return;
				}
				listFiles(localSyncFolder.get(i).folderPath, remoteSyncFolder.folderPath + localSyncFolder.get(i).folderName + "/", new CallbackListFiles() {
					
					@Override
					public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
						// The same stop check runs on every listing progress update, but this path
						// returns nothing to the listing, so the listing keeps running and later
						// updates pass through this check again.
						if(mDatabaseHelper.getProfileById(profileID).syncStatus != START){
							syncStatus = TO_STOP;
							stopFileSync();
							callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
						} else synchronized (analysisFileList) {
							// These totals count files, not bytes: totalSize carries the number of
							// entries in a listed directory, and remoteSize carries 1 for each
							// file found both on Dropbox and locally.
							totalFileSize += totalSize;
							totalRemoteFileSize += remoteSize;
							
							if (fileSyncFile != null) {
								analysisFileList.add(fileSyncFile);
							}
							
							if (callback != null ){
								// Analysis progress is sent at most once per 500 ms. Updates at
								// 600 ms and 800 ms after the last send produce one report, at 600
								// ms.
								if ((System.currentTimeMillis()- lastDate) > 500) {
									callback.onProgressUpdateAnalysis(analysisFileList, totalFileSize, totalRemoteFileSize);
									lastDate = System.currentTimeMillis();
								}
							}

						}
						
					}
					
					@Override
					public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
						boolean lastFolder;
						// The counter is raised under the host lock because folder listings finish
						// on different threads, and exactly one of them must see the final count.
						synchronized (FileSyncHostDropbox.this) {
							lastFolder = ++localSyncFolderSize == localSyncFolder.size();
						}
						// Analysis starts only after every local sync folder has reported its
						// listing. The counter must be reset before any later run, as happens after
						// the uploads finish.
						if(lastFolder){
							for(int i=0;i<analysisFileList.size();i++){
								
								if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
									syncStatus = TO_STOP;
									stopFileSync();
									callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
									return;
								}
								// The entry goes into the inherited fileSyncFile field, which
								// other listing code in this class also writes.
								fileSyncFile = analysisFileList.get(i);
								
								// Both dates are zero only where a listing marked the file for
								// deletion: a remote-only file whose stored record outdates it
								// (DELETE_REMOTE), or a local-only file whose stored record
								// outdates it (DELETE_LOCAL). RemoveFileAsyncTask reads that
								// syncType to pick the side.
								if(fileSyncFile.localFileDate == 0 && fileSyncFile.remoteFileDate == 0){
									removeFileList.add(fileSyncFile);
								} else {
									// Local time is more than one second older than remote time,
									// so the file is downloaded. For example, local 10,000 and
									// remote 12,000 gives -2,000, which is below -1,000. A
									// difference within one second starts no transfer. Only a
									// two-way sync downloads.
									if(syncType == BI_DIRECTIONAL && fileSyncFile.localFileDate - fileSyncFile.remoteFileDate < -1000){
										fileSyncFile.syncType = DOWNLOAD;
										downloadFileList.add(fileSyncFile);
										// syncTotalBytes adds the bytes each transfer will move:
										// the remote length for a download and the local length
										// for an upload.
										syncTotalBytes += fileSyncFile.remoteFileLength;
									}
									// An upload runs when the remote copy is more than a second
									// older, in either sync type: local 12,000 and remote 10,000
									// give -2,000. A local-only file has a remote date of 0, so it
									// uploads whenever its local date exceeds 1,000.
									if(fileSyncFile.remoteFileDate - fileSyncFile.localFileDate < -1000){
										fileSyncFile.syncType = UPLOAD;
										uploadFileList.add(fileSyncFile);
										syncTotalBytes += fileSyncFile.localFileLength;
									}
								}
							}
							if (callback != null) {
								// The three lists are reported first. A 2-second pause then blocks
								// the thread that delivered the last listing before the first
								// transfer progress report.
								callback.onPostExecuteAnalysis(downloadFileList, uploadFileList, removeFileList);
								try {					
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
								
								// Transfers are chained: removals first, then downloads from the
								// removal completion, then uploads from the download completion.
								RemoveFileList rmFileList = new RemoveFileList(removeFileList, new CallbackFileList() {
									
									@Override
									public void onProgressUpdate(List<FileSyncFile> completeFileList) {
										if (callback != null) {
											// The host keeps each runner's completion list, so
											// every progress report carries the latest state of
											// all three phases.
											removeCompleteFileList = completeFileList;
											callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
										}
									}
		
									@Override
									public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
										// Removal results are held on the host until the final
										// report, which is made only after the uploads finish.
										removeSuccessFileList = successFileList;
										removeFailFileList = failFileList;
										// Downloads start only after every removal has reported,
										// because this runner is built inside the removal runner's
										// completion callback.
										DownloadFileList dlFileList = new DownloadFileList(downloadFileList, new CallbackFileList() {
											@Override
											public void onProgressUpdate(List<FileSyncFile> completeFileList) {
												if(callback != null) {
													downloadCompleteFileList = completeFileList;
													callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
												}
											}
											
											@Override
											public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
												if(callback != null) {
													downloadSuccessFileList = successFileList;
													downloadFailFileList = failFileList;
													// Uploads start only after the download runner has
													// reported, whether or not the downloads succeeded.
													UploadFileList ulFileList = new UploadFileList(uploadFileList, new CallbackFileList() {
														@Override
														public void onProgressUpdate(List<FileSyncFile> completeFileList) {
															if (callback != null) {
																uploadCompleteFileList = completeFileList;
																callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
															}
														}
														
														@Override
														public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
															if(callback != null) {
																uploadSuccessFileList = successFileList;
																uploadFailFileList = failFileList;
																// This is the normal end of the pass and reports all
																// six result lists together.
																callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
																
															}
															
															// The same counter now counts the record listings
															// below.
															localSyncFolderSize = 0;
															// The flag collects failures from every folder's
															// record listing; one failure keeps the stored
															// records unchanged.
															isRecordListException = false;
															
															// After the transfers, each remote folder is listed
															// again to record which files Dropbox now holds.
															// Later listings compare file dates with these
															// records to choose between deletion and transfer.
															for(int i=0;i<localSyncFolder.size();i++){
																
																listFileRecord(localSyncFolder.get(i).folderPath, remoteSyncFolder.folderPath + localSyncFolder.get(i).folderName + "/", new CallbackListRecordFiles() {
																	@Override
																	public void onProgressUpdate(FileSyncFile fileSyncFile) {
																		
																	}
																	
																	@Override
																	public void onPostExecute(List<FileSyncFileRecord> fileSyncFileRecordList, boolean isException) {
																		boolean lastFolder;
																		synchronized (FileSyncHostDropbox.this) {
																			// Records from every folder accumulate in the host's
																			// allfileSyncFileRecordList under the host lock,
																			// because the folder listings report from different
																			// threads.
																			allfileSyncFileRecordList.addAll(fileSyncFileRecordList);
																			isRecordListException |= isException;
																			lastFolder = ++localSyncFolderSize == localSyncFolder.size();
																		}
																		if (lastFolder) {
																			// Stored records are replaced only when the new
																			// listing is non-empty and no folder failed; the old
																			// rows are deleted first, then each new record is
																			// written.
																			if(allfileSyncFileRecordList.size() > 0 && isRecordListException == false){
																				mDatabaseHelper.removeFileRecordByProfile(profileID);
																				for(int i=0;i<allfileSyncFileRecordList.size();i++){
																					FileSyncFileRecord fileSyncFileRecord = allfileSyncFileRecordList.get(i);
																					mDatabaseHelper.setFileRecord(fileSyncFileRecord);
																					
																				}
																			}
																		}
																		
																	}
																});
															
															}
															
															// The profile is marked stopped as soon as the
															// record listings have started; their results are
															// stored later, when the last folder reports.
															syncStatus = TO_STOP;
															stopFileSync();
														}

														@Override
														public void onProgressUpdateFile(long transferedBytes) {
															if(callback != null) {
																// Passes on the running byte total that the transfer
																// task reports, so byte-level progress stays current
																// between per-file updates.
																callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, transferedBytes);
															}
														}
													});
													ulFileList.run();
												}
											}
											
											@Override
											public void onProgressUpdateFile(long transferedBytes) {
												if(callback != null) {
													callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, transferedBytes);
												}
											}
										});
										dlFileList.run();
									}
		
									@Override
									public void onProgressUpdateFile(long transferedBytes) {
										if(callback != null) {
											callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, transferedBytes);
										}
									}
								});
								rmFileList.run();
							}
							
						}
					}
				});
				
			
			}
		}
	}
	
	@Override
	public void stopFileSync() {
		if(syncStatus == TO_STOP){
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			if (mDatabaseHelper == null){
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
			}
			fileSyncType = AUTO;
			mDatabaseHelper.setProfileStatus(this);
			// Restarting polling for this profile is part of every stop that gets past the state
			// check.
			FileSyncPolling.startPollingServiceByID(mContext, mDatabaseHelper, this);
			Log.i(TAG, "=========================stopFileSync=========================");
		}
		
	}
	
	@Override
	public void stopFileSync(Context context) {
		if(syncStatus == TO_STOP){
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			if (mDatabaseHelper == null){
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
			}
			fileSyncType = AUTO;
			mDatabaseHelper.setProfileStatus(this);
			FileSyncPolling.startPollingServiceByID(context, mDatabaseHelper, this);
			Log.i(TAG, "=========================stopFileSync=========================");
		}
		
	}
	
	
	
	/**
	 * Same state change as stopFileSync(), but it saves through updateProfileByHostType and does
	 * not restart polling. mDatabaseHelper must already be set.
	 */
	public void stopAllFileSync() {
		if(syncStatus == TO_STOP){
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			mDatabaseHelper.updateProfileByHostType(this);
		}
	}

	/**
	 * Starts one DownloadFileAsyncTask per file and reports once the number of finished files
	 * reaches the input size. Success and failure are saved to the database per file, and only
	 * successes trigger a progress report.
	 */
	public class DownloadFileList {
		private FileSyncHost.CallbackFileList callback;
		private List<FileSyncFile> fileSyncFileList;
		/**
		 * The three lists are shared by the task callbacks of this run and are guarded by locking
		 * completeFileList.
		 */
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
		public DownloadFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}
		
		protected void run() {
			try {
				
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					// Checked before each file: a profile that is no longer START gets the partial
					// lists at once, and tasks already started keep running.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
						callback.onPostExecute(successFileList, failFileList);
						return;
					}
					
			        // The entry is read by index, so the input list must not change while the loop
			        // runs.
			        final DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {
			        	
						@Override
						public void onProgressUpdateFile(long transferedBytes) {
							if(callback != null) {
								callback.onProgressUpdateFile(transferedBytes);
							}
						}
						
						@Override
						public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
							// taskCount is lowered before anything else, so threads waiting in
							// waitQueuedTasks can continue even when no callback is set.
							synchronized (FileSyncHost.class) { taskCount--; }
							// With no callback, the lists and the database are not updated for
							// this file.
							if(callback != null) synchronized (completeFileList) {
								completeFileList.add(fileSyncFile);
								
								if (result) {
									fileSyncFile.syncStatus = SUCCESS;
									mDatabaseHelper.updateFile(fileSyncFile);
									successFileList.add(fileSyncFile);
									callback.onProgressUpdate(completeFileList);
								} else {
									fileSyncFile.syncStatus = FAIL;
									mDatabaseHelper.updateFile(fileSyncFile);
									failFileList.add(fileSyncFile);
								}
								
								// The final report fires when the count of finished files equals
								// the input size, in whatever order they finish. With 3 files, the
								// third completion to arrive triggers it.
								if(completeFileList.size() == fileSyncFileList.size()) {
									
									callback.onPostExecute(successFileList, failFileList);
								}
							}
							
						}
					});
			        // Each task gets its own thread, so the loop does not block while
			        // waitQueuedTasks holds the task back. The task is counted in taskCount only
			        // after that wait, and it runs on a new cached pool.
			        Thread t = new Thread(){
			        	public void run(){
			        		super.run();
			        		waitQueuedTasks();
				        	synchronized (FileSyncHost.class) { taskCount++; }
			        		downloadFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
			        	}
			        };
			        t.start();
			        try {
						// A 50 ms gap between starts: queuing 20 files takes about one second.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			
				// An empty input gets its report here, with empty lists, because no task exists to
				// trigger one.
				if (fileSyncFileList.size() == 0) {
					callback.onPostExecute(successFileList, failFileList);
				}
			} catch (final Exception e) {
				if (callback != null) {
					callback.onPostExecute(successFileList, failFileList);
				}
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Uploads each file through an UploadFileAsyncTask, with the same counting, per-file saving
	 * and final report as DownloadFileList; each success is also tagged with this profile's id.
	 */
	public class UploadFileList {
		private FileSyncHost.CallbackFileList callback;
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
		public UploadFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}
		
		protected void run() {
			
			try {
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					// Uploads continue only while the profile is START.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
						callback.onPostExecute(successFileList, failFileList);
						return;
					}
			        final UploadFileAsyncTask uploadFileAsyncTask = new UploadFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {
			        	
						@Override
						public void onProgressUpdateFile(long transferedBytes) {
							if(callback != null) {
								callback.onProgressUpdateFile(transferedBytes);
							}
						}
						
						@Override
						public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
							synchronized (FileSyncHost.class) { taskCount--; }
							if(callback != null) synchronized (completeFileList) {
								completeFileList.add(fileSyncFile);
								
								if (result) {
									// The profile id is set before the save, so the stored row
									// belongs to this profile.
									fileSyncFile.profileID = profileID;
									fileSyncFile.syncStatus = SUCCESS;
									mDatabaseHelper.updateFile(fileSyncFile);
									successFileList.add(fileSyncFile);
									callback.onProgressUpdate(completeFileList);
								} else {
									fileSyncFile.syncStatus = FAIL;
									mDatabaseHelper.updateFile(fileSyncFile);
									failFileList.add(fileSyncFile);
								}
								
								if(completeFileList.size() == fileSyncFileList.size()) {
									
									callback.onPostExecute(successFileList, failFileList);
								}
							}
							
						}
					});
			        
			        Thread t = new Thread(){
			        	public void run(){
			        		super.run();
			        		waitQueuedTasks();
				        	synchronized (FileSyncHost.class) { taskCount++; }
			        		uploadFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
			        	}
			        };
			        t.start();
			        try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (fileSyncFileList.size() == 0) {
					callback.onPostExecute(successFileList, failFileList);
				}
			} catch (final Exception e) {
				if (callback != null) {
					callback.onPostExecute(successFileList, failFileList);
				}
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Uploads for file-observer events: like UploadFileList, but it runs only while the profile is
	 * STOP, uses the observer upload task, and stamps each success with the current time.
	 */
	public class UploadObserverFileList {
		private FileSyncHost.CallbackFileList callback;
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
		public UploadObserverFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}
		
		protected void run() {
			try {				
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					// Stopped state is required, so observer uploads do not run during a full sync
					// pass.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
						callback.onPostExecute(successFileList, failFileList);
						return;
					}
			        final UploadObserverFileAsyncTask uploadFileAsyncTask = new UploadObserverFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {
						@Override
						public void onProgressUpdateFile(long transferedBytes) {
							if(callback != null) {
								callback.onProgressUpdateFile(transferedBytes);
							}
						}
						
						@Override
						public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
							synchronized (FileSyncHost.class) { taskCount--; }
							if(callback != null) synchronized (completeFileList) {
								completeFileList.add(fileSyncFile);
								
								if (result) {
									fileSyncFile.profileID = profileID;
									// The success time goes into modifiedFileDate before the row
									// is saved.
									fileSyncFile.modifiedFileDate = new Date().getTime();
									fileSyncFile.syncStatus = SUCCESS;
									mDatabaseHelper.updateFile(fileSyncFile);
									successFileList.add(fileSyncFile);
									callback.onProgressUpdate(completeFileList);
								} else {
									fileSyncFile.syncStatus = FAIL;
									mDatabaseHelper.updateFile(fileSyncFile);
									failFileList.add(fileSyncFile);
								}
								
								if(completeFileList.size() == fileSyncFileList.size()) {
									callback.onPostExecute(successFileList, failFileList);
								}
							}
							
						}
					});
			        
			        Thread t = new Thread(){
			        	public void run(){
			        		super.run();
			        		waitQueuedTasks();
				        	synchronized (FileSyncHost.class) { taskCount++; }
			        		uploadFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
			        	}
			        };
			        t.start();
			        try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (fileSyncFileList.size() == 0) {
					callback.onPostExecute(successFileList, failFileList);
				}
			} catch (final Exception e) {
				if (callback != null) {
					callback.onPostExecute(successFileList, failFileList);
				}
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Removes files through RemoveFileAsyncTask. Unlike the transfer runners, it waits in
	 * waitQueuedTasks on the calling thread before each start, and it saves outcomes with setFile
	 * instead of updateFile.
	 */
	public class RemoveFileList {
		private FileSyncHost.CallbackFileList callback;
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
		public RemoveFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}
		
		protected void run() {
			
			try {
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					// Removals continue only while the profile is START.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
						callback.onPostExecute(successFileList, failFileList);
						return;
					}
					RemoveFileAsyncTask removeFileAsyncTask = new RemoveFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {
						@Override
						public void onProgressUpdateFile(long transferedBytes) {
							if(callback != null) {
								callback.onProgressUpdateFile(transferedBytes);
							}
						}
						
						@Override
						public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
							synchronized (FileSyncHost.class) { taskCount--; }
							if(callback != null) synchronized (completeFileList) {
								completeFileList.add(fileSyncFile);
								
								if (result) {
									fileSyncFile.syncStatus = SUCCESS;
									mDatabaseHelper.setFile(fileSyncFile);
									successFileList.add(fileSyncFile);
									callback.onProgressUpdate(completeFileList);
								} else {
									fileSyncFile.syncStatus = FAIL;
									mDatabaseHelper.setFile(fileSyncFile);
									failFileList.add(fileSyncFile);
								}
								
								if(completeFileList.size() == fileSyncFileList.size()) {
									callback.onPostExecute(successFileList, failFileList);
								}
							}
							
						}
					});
					// run() can block here until waitQueuedTasks lets the next removal start.
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
			        removeFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
				    try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (fileSyncFileList.size() == 0) {
					callback.onPostExecute(successFileList, failFileList);
				}
			} catch (final Exception e) {
				if (callback != null) {
					callback.onPostExecute(successFileList, failFileList);
				}
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Deletes Dropbox files for file-observer events while the profile is STOP. Each outcome,
	 * success or failure, is saved with DELETE_REMOTE and the current time.
	 */
	public class RemoveObserverFileList {
		private FileSyncHost.CallbackFileList callback;
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
		public RemoveObserverFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}
		
		protected void run() {
			try {
				
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					// Stopped state is required, as with observer uploads.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
						callback.onPostExecute(successFileList, failFileList);
						return;
					}
					RemoveObserverFileAsyncTask removeFileAsyncTask = new RemoveObserverFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {
						
						@Override
						public void onProgressUpdateFile(long transferedBytes) {
							if(callback != null) {
								callback.onProgressUpdateFile(transferedBytes);
							}
						}
						
						@Override
						public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
							synchronized (FileSyncHost.class) { taskCount--; }
							if(callback != null) synchronized (completeFileList) {
								completeFileList.add(fileSyncFile);
								
								if (result) {
									fileSyncFile.profileID = profileID;
									fileSyncFile.syncType = DELETE_REMOTE;
									fileSyncFile.modifiedFileDate = new Date().getTime();
									fileSyncFile.syncStatus = SUCCESS;
									mDatabaseHelper.setFile(fileSyncFile);
									successFileList.add(fileSyncFile);
									callback.onProgressUpdate(completeFileList);
								} else {
									// A failed deletion is saved with the same type and time as a
									// success, differing only in syncStatus.
									fileSyncFile.profileID = profileID;
									fileSyncFile.syncType = DELETE_REMOTE;
									fileSyncFile.modifiedFileDate = new Date().getTime();
									fileSyncFile.syncStatus = FAIL;
									mDatabaseHelper.setFile(fileSyncFile);
									failFileList.add(fileSyncFile);
								}
								
								if(completeFileList.size() == fileSyncFileList.size()) {
									callback.onPostExecute(successFileList, failFileList);
								}
							}
							
						}
					});
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
			        removeFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
				    try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (fileSyncFileList.size() == 0) {
					callback.onPostExecute(successFileList, failFileList);
				}
			} catch (final Exception e) {
				if (callback != null) {
					callback.onPostExecute(successFileList, failFileList);
				}
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Downloads one file. The outcome reaches the callback from the finally block on the
	 * background thread, not from onPostExecute, and the Boolean the task returns is not read.
	 */
	public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncFile fileSyncFile;
    	private FileSyncHost.CallbackFile callback;
    	private boolean result = false;
    	/**
    	 * mBytes holds the byte count from the previous progress call, so each call adds only the
    	 * new bytes to the shared total; udpTime holds when the callback last got progress.
    	 */
    	private long mBytes = 0;
    	private long udpTime = 0;
    	/**
    	 * Holds the file info the download returns; it is cleared when a stop cancels the task.
    	 */
    	DropboxFileInfo info = null;
    	public DownloadFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback){
    		this.callback = callback;
    		this.fileSyncFile = fileSyncFile;
    	}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The remote directory comes from remoteDirPathID, not from remoteDirPath.
				if(downloadFileFromDropbox(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID)){
					result = true;
				}
					
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block reports exactly once per task, even when the download throws.
				if(callback != null){
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
       
	/**
	 * Checks the arguments and the profile status, makes the local directory, saves the entry as
	 * SYNCING, downloads to a temporary file, and on success moves it into place and records the
	 * remote metadata. It returns the result field.
	 */
	public boolean downloadFileFromDropbox(String fileName, String localDirPath, String remoteDirPath){
		FileOutputStream fos = null;
		File localFile = null;
		File partFile = null;
		result = false;
		// A null or blank name or path skips all work and returns false.
		if(fileName != null && !"".equals(fileName.trim()) && localDirPath != null && !"".equals(localDirPath.trim()) && remoteDirPath != null && !"".equals(remoteDirPath.trim())){
			try {
				// A profile that is no longer START returns before any file or database change.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
					
					return result;
				}
				File dir = new File(localDirPath);				
				// Make sure the local directory exists.
				if (!dir.exists()) {
				    dir.mkdirs();
				}
				fileSyncFile.profileID = profileID;
				fileSyncFile.syncStatus = SYNCING;
				fileSyncFile.fileTransferedBytes = 0;
				fileSyncFile.modifiedFileDate = new Date().getTime();
				// The task's field is replaced by what setFile returns, so progress saves and the
				// final callback both use that object.
				fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);
				localFile = new File(localDirPath + fileName);
				// The download goes to a temporary file beside the local one and takes its place only
				// when complete, so a failed download leaves the local copy as it was.
				partFile = File.createTempFile(".download", ".part", dir);
				fos = new FileOutputStream(partFile);				
				// Asks the client for progress callbacks at most every 6000 ms while the remote
				// file streams into the temporary file.
				info = mApi.getFile(remoteDirPath + fileName, null, fos, new ProgressListener() {
								@Override
				                public long progressInterval() {
				                	return 6000;
				                }
	
				                @Override
				                public void onProgress(long bytes, long total) {
				                	
				                	// A stop found during the transfer cancels the task and forces
				                	// the result to false, so the temporary file is not moved into
				                	// place.
				                	if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
										info = null;
										cancel(true);
										result = false;
									}
				                	
				                	fileSyncFile.fileTransferedBytes = bytes;
				                	mDatabaseHelper.updateFile(fileSyncFile);
				                    if(!isCancelled()){
				                    	// syncTransferedBytes is the host-wide total, so only the
				                    	// bytes since the last call are added: calls at 40,000 and
				                    	// 100,000 bytes add 40,000 and then 60,000.
				                    	syncTransferedBytes += (bytes - mBytes);
				                    	if (callback != null ){						    			
						    				// The callback gets the byte total at most once every
						    				// 6000 ms.
						    				if ((System.currentTimeMillis()- udpTime) > 6000) {
						    					udpTime = System.currentTimeMillis();
						    					callback.onProgressUpdateFile(syncTransferedBytes);
						    				}						    				
						    			}				
					                    mBytes = bytes;
				                    	// Only this callback sets result to true, and only when
				                    	// the task is not cancelled; the move into place below
				                    	// depends on it.
				                    	result = true;
				                    }				                    
				                }
				            });	
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
				Log.w(TAG,"Download exception : "+e.toString());
			} finally {
				if(fos!=null){
					try {
						fos.close();
						// The output stream is closed before the move, so the complete content is
						// on disk before it takes the place of the local file.
						result = result && partFile.renameTo(localFile);
						if(result){
							// After a successful download the remote metadata is read again. The
							// stored dates then match both sides, and a later listing that finds
							// the same local date and revision sets the two dates equal and starts
							// no transfer.
							DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + fileName);
							fileSyncFile.remoteFileDate = RESTUtility.parseDate(dropboxInputStream.getFileInfo().getMetadata().modified).getTime();
							fileSyncFile.remoteFileLength = dropboxInputStream.getFileInfo().getFileSize();
							fileSyncFile.localFileDate = localFile.lastModified();
							fileSyncFile.localFileLength = localFile.length();
							// SUCCESS is only set on the object here; the DownloadFileList
							// callback saves it to the database.
							fileSyncFile.syncStatus = SUCCESS;
						} else {
							fileSyncFile.syncStatus = FAIL;
							// The failure is saved here, and DownloadFileList saves it again when
							// the callback reports false.
							mDatabaseHelper.updateFile(fileSyncFile);
							// A failed or cancelled download deletes its partial temporary file and
							// marks the entry as failed.
							partFile.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
						result = false;
						Log.w(TAG,"startFileSync finallyDownload: " + fileSyncFile.fileName + "exception");
					}
					
				}
				
			}
		}else{
			result = false;
		}
		return result;
	}
    }
	
	/**
	 * Uploads one file, reporting through the callback from the finally block like the download
	 * task. runStatus decides which profile status lets the upload run and keeps it running.
	 */
	public class UploadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncFile fileSyncFile;
    	private FileSyncHost.CallbackFile callback;
    	/**
    	 * The pending request is kept so the progress listener can abort it when the status
    	 * changes.
    	 */
    	DropboxAPI.UploadRequest mRequest = null;
    	private long mBytes = 0;
    	private long udpTime = 0;
    	private boolean result = false;
    	/** The profile status the upload runs in: 0 for a full sync. */
    	int runStatus = START;
    	public UploadFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback){
    		this.callback = callback;
    		this.fileSyncFile = fileSyncFile;
    	}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The remote directory comes from remoteDirPathID, not from remoteDirPath.
				if(uploadFileToDropbox(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID)){
					result = true;
				}
			} catch (final Exception e) {
				e.printStackTrace();				
			} finally {
				if(callback != null){
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
       
	/**
	 * Checks the arguments and the profile status, makes sure the remote folder exists, saves the
	 * entry as SYNCING, and streams the local file with an overwriting put. On success it records
	 * the remote metadata and revision. This method returns its local result, not the task's
	 * field.
	 */
	public boolean uploadFileToDropbox(String fileName, String localDirPath, String remoteDirPath){
		FileInputStream fis = null;
        File localFile = null;
		boolean result = false;
		if(fileName != null && !"".equals(fileName.trim()) && localDirPath != null && !"".equals(localDirPath.trim()) && remoteDirPath != null && !"".equals(remoteDirPath.trim())){
			try {
				// The status must equal runStatus: START for a full sync, STOP for the observer
				// subclass.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != runStatus){
					
					return result;
				}
				localFile = new File(localDirPath + fileName);
				try {					
				    // Errors here, such as the folder already existing, are ignored, and the
				    // upload goes on.
				    mApi.createFolder(remoteDirPath);
				} catch (DropboxException e) {
				    e.printStackTrace();
				}
				
				fileSyncFile.profileID = profileID;
				fileSyncFile.syncStatus = SYNCING;
				fileSyncFile.fileTransferedBytes = 0;
				fileSyncFile.modifiedFileDate = new Date().getTime();
				fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);
        		fis = new FileInputStream(localFile);// Open the file
        		// An overwriting put replaces any remote file of that name; the request only
        		// starts sending when upload() is called below.
        		mRequest = mApi.putFileOverwriteRequest(remoteDirPath + fileName, fis, localFile.length(), new ProgressListener() {
						
					@Override
					public long progressInterval() {
						return 6000;
					}

					@Override
					public void onProgress(long bytes, long total) {
						// A status change aborts the request, clears it and cancels the task; the
						// byte accounting below still runs for this call.
						if (mDatabaseHelper.getProfileById(profileID).syncStatus != runStatus){
							mRequest.abort();
							mRequest = null;
							cancel(true);
						}
						// Only the bytes since the last call are added to the host-wide total, as
						// in the download task.
						syncTransferedBytes += (bytes - mBytes);
						fileSyncFile.fileTransferedBytes = bytes;
        				mDatabaseHelper.updateFile(fileSyncFile);	
		    			if (callback != null ){						    			
		    				if ((System.currentTimeMillis()- udpTime) > 6000) {
		    					udpTime = System.currentTimeMillis();
		    					callback.onProgressUpdateFile(syncTransferedBytes);
		    				}						    				
		    			}				
	                    mBytes = bytes;
					}
				});
        		if (mRequest != null) {
        			mRequest.upload();
        			// The result turns true only when upload() returns without throwing.
        			result = true;
        		}

        		}  catch (Exception e) {
			    e.printStackTrace();
			}finally{
				if(fis != null){
					try {
						fis.close();
						// modifiedFileDate is stamped whether or not the upload succeeded.
						fileSyncFile.modifiedFileDate = new Date().getTime();
						if(result){
							// Fresh remote metadata gives the stored dates and lengths the values
							// Dropbox now holds.
							DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + fileName);
							fileSyncFile.remoteFileDate = RESTUtility.parseDate(dropboxInputStream.getFileInfo().getMetadata().modified).getTime();
							fileSyncFile.remoteFileLength = dropboxInputStream.getFileInfo().getFileSize();
							fileSyncFile.localFileDate = localFile.lastModified();
							fileSyncFile.localFileLength = localFile.length();
							fileSyncFile.syncStatus = SUCCESS;
							// The stored revision lets later listings notice remote changes: a
							// revision that differs from the stored one marks the remote copy
							// newer.
							fileSyncFile.revision = dropboxInputStream.getFileInfo().getMetadata().rev;
						} else {
							fileSyncFile.syncStatus = FAIL;
						}
						
					} catch (IOException e) {
						e.printStackTrace();
						Log.i(TAG,"finallyUpload exception: " + fileSyncFile.fileName + "/" + e.toString() );
					}
					
				}
			}
		}else{
			result = false;
		}
		return result;
	}
    }
	
	/**
	 * The upload of the file-observer path: it runs only while the profile is idle (status 1) and
	 * stops when that status changes.
	 */
	public class UploadObserverFileAsyncTask extends UploadFileAsyncTask {
		public UploadObserverFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback){
			super(fileSyncFile, callback);
			runStatus = STOP;
		}
	}
	
	/**
	 * Removes one file, on Dropbox or locally depending on the entry's syncType, and reports
	 * through the callback from the finally block.
	 */
	public class RemoveFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncFile fileSyncFile;
    	private FileSyncHost.CallbackFile callback;
    	DropboxAPI.UploadRequest mRequest = null;
    	private boolean result = false;
    	public RemoveFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback){
    		this.callback = callback;
    		this.fileSyncFile = fileSyncFile;
    	}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if(removeFile(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPath, fileSyncFile.syncType)){
					result = true;
				}
			} catch (final Exception e) {
				e.printStackTrace();				
			} finally {
				if(callback != null){
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
       
	/**
	 * DELETE_REMOTE deletes on Dropbox, but only when the metadata lookup finds the file; any
	 * other type deletes the local file if it exists. An absent target returns false. A successful
	 * remote deletion also drops the stored file record.
	 */
	public boolean removeFile(String fileName, String localDirPath, String remoteDirPath, int removeType){
        boolean result = false;
		if(fileName != null && !"".equals(fileName.trim()) && localDirPath != null && !"".equals(localDirPath.trim()) && remoteDirPath != null && !"".equals(remoteDirPath.trim())){
			// Removals run only while the profile is START.
			if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
				return result;
			}
			try {
				if(removeType == DELETE_REMOTE){
					DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + fileName);
					if (dropboxInputStream != null) {
						mApi.delete(remoteDirPath + fileName);
						result = true;
					}
				} else {
					File file = new File(localDirPath + fileName);
					if(file.exists()){
						file.delete();
						result = true;
					}
				}
        	}  catch (Exception e) {
        		result = false;
			    e.printStackTrace();
			}finally{
				if(result == true && removeType == DELETE_REMOTE){
					// The record is removed for the task's fileSyncFile field, not for the name
					// and paths passed in, and only after a remote deletion succeeds.
					mDatabaseHelper.removeFileRecord(fileSyncFile);
				}
			}
		}
		return result;				
	}
    }
	
	/**
	 * Deletes a file on Dropbox for a file-observer event while the profile is STOP. Unlike
	 * RemoveFileAsyncTask, it leaves the stored file record in place.
	 */
	public class RemoveObserverFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncFile fileSyncFile;
    	private FileSyncHost.CallbackFile callback;
    	private boolean result = false;
    	public RemoveObserverFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback){
    		this.callback = callback;
    		this.fileSyncFile = fileSyncFile;
    	}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if(removeFileFromDropbox(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPath)){
					result = true;
				}
			} catch (final Exception e) {
				e.printStackTrace();				
			} finally {
				if(callback != null){
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
       
	/**
	 * Deletes the remote file only when the metadata lookup finds it; a missing file or a failed
	 * lookup returns false without a delete call.
	 */
	public boolean removeFileFromDropbox(String fileName, String localDirPath, String remoteDirPath){       
        boolean result = false;
		if(fileName != null && !"".equals(fileName.trim()) && localDirPath != null && !"".equals(localDirPath.trim()) && remoteDirPath != null && !"".equals(remoteDirPath.trim())){
			if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
				return result;
			}
			try {						
				DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + fileName);
				if (dropboxInputStream != null) {
					mApi.delete(remoteDirPath + fileName);
					result = true;
				}
        	}  catch (Exception e) {
        		result = false;
			    e.printStackTrace();
			}
		}
		return result;				
	}
    }
	
	/**
	 * Lists one remote directory and then its subdirectories, all into a shared list, and also
	 * fills remoteFileMap for the local listing that follows. It is not an AsyncTask: run() starts
	 * GetEntries on the thread pool and returns, and this instance reports once every child
	 * directory has reported.
	 */
	public class ListRemoteFilesAsyncTask {
    	private FileSyncHost.CallbackListFiles callback;
    	private List<FileSyncFile> fileSyncFileList;
    	private String localDirPath;
    	private String remoteDirPath;
    	/**
    	 * dirsLength counts the subdirectories to wait for, and executeDirsLength counts those
    	 * that have finished.
    	 */
    	private int dirsLength = 0;
    	private int executeDirsLength = 0;
		
		public ListRemoteFilesAsyncTask(List<FileSyncFile> fileSyncFileList, String localDirPath, String remoteDirPath, FileSyncHost.CallbackListFiles callback){
    		this.callback = callback;
    		this.localDirPath = localDirPath;
    		this.remoteDirPath = remoteDirPath;
    		this.fileSyncFileList = fileSyncFileList;
    	}
		
	    protected void run() {
			
			try {
				if (mContext == null) {
					Log.d(TAG, "mContext is null.");
				}
				GetEntries mGetEntries = new GetEntries(mContext, mApi, remoteDirPath, new GetEntries.Callback() {
					@Override
					public void onPostExecute(final List<DropboxFile> dirList, List<DropboxFile> fileList, FileSyncError error) {

						if (error == null) {
							// The remote file count goes out as totalSize before any file entry.
							callback.onProgressUpdate(null, fileList.size(), 0);
							for(int i=0;i<fileList.size();i++){
								if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
	            					
									callback.onPostExecute(fileSyncFileList);
	            					
	            					return;
	            				} 
								FileSyncFile fileSyncFile;
								File file = new File(localDirPath + fileList.get(i).name);
								
								// An entry flagged isException gets a placeholder with zero dates.
								// The placeholder goes into remoteFileMap only; the local listing
								// then skips the local file of that name, so it is neither
								// uploaded nor downloaded in this pass.
								if(fileList.get(i).isException){									
									fileSyncFile = new FileSyncFile(fileList.get(i).name, "", "", "", 0, 0, 0, 0, 0, "");
									// Map keys are the remote directory plus the file name, for
									// example "/Backup/DCIM/" + "a.jpg". The local listing builds
									// the same key.
									remoteFileMap.put(remoteDirPath + file.getName(), fileSyncFile);
								} else if(!file.exists()){
									//create File record
									fileSyncFile = new FileSyncFile(fileList.get(i).name, localDirPath, remoteDirPath, remoteDirPath, 0, fileList.get(i).modified, 0, fileList.get(i).size, 0, fileList.get(i).rev);
									fileSyncFile.profileID = profileID;
									// The stored record for this file decides whether the remote
									// copy should be downloaded or deleted.
									FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 0);
									if(mFileSyncFileRecord != null){
										// With a record older than the remote change, the record
										// is dropped and the file downloads: record 5,000 and
										// remote 8,000. Otherwise the remote date becomes 0 next
										// to local 0, which puts the file on the removal list as
										// DELETE_REMOTE: record 9,000 and remote 8,000.
										if(mFileSyncFileRecord.recordDate < fileSyncFile.remoteFileDate){
											mDatabaseHelper.removeFileRecord(fileSyncFile);
										} else {
											fileSyncFile.remoteFileDate = 0;
											fileSyncFile.syncType = DELETE_REMOTE;
										}
									}
									remoteFileMap.put(remoteDirPath + file.getName(), fileSyncFile);
									if (callback != null){									
										callback.onProgressUpdate(fileSyncFile, 0, 0);
									}									
									fileSyncFileList.add(fileSyncFile);
								} else {
									// A file on both sides goes only into remoteFileMap; the local
									// listing adds its entry to the list later, and the progress
									// update counts one matched file.
									fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), fileList.get(i).modified, file.length(), fileList.get(i).size, 0, fileList.get(i).rev);
									remoteFileMap.put(remoteDirPath + file.getName(), fileSyncFile);
									if (callback != null){
										callback.onProgressUpdate(null, 0, 1);
									}									
								}
								
							}
							
							// Subdirectories are counted before any child listing starts, so
							// dirsLength is final before the first child can report.
							for(int i=0;i<dirList.size();i++){
								if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
	            					
									callback.onPostExecute(fileSyncFileList);
	            					
	            					return;
	            				} 
								dirsLength = dirsLength + 1;
							}
							
							// With no subdirectories the listing is complete, so it reports here.
							if(dirsLength == 0){
								if (callback != null){
									callback.onPostExecute(fileSyncFileList);
								}
							}
							
							for(int i=0;i<dirList.size();i++){
								if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
	            					
									callback.onPostExecute(fileSyncFileList);
	            					
	            					return;
	            				} 
								ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(fileSyncFileList, localDirPath + dirList.get(i).name + "/", remoteDirPath + dirList.get(i).name + "/", new CallbackListFiles() {
									
									@Override
									public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {	
										if (callback != null){									
											callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
										}				
									}
									
									@Override
									public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
										executeDirsLength = executeDirsLength + 1;
										// The parent reports when the number of finished children
										// equals dirsLength: with 3 subdirectories, the third
										// child to finish triggers it.
										if(executeDirsLength == dirsLength){
											if (callback != null){
												callback.onPostExecute(fileSyncFileList);
											}
										}
									};
								});
								listRemoteFilesAsyncTask.run();
								
							}
						} else {
							Log.w(TAG,"error:"+error.errorMessage);
							// A folder not yet on Dropbox lists as empty. Any other failed listing
							// is not the whole folder: the run stops, so that no local file is taken
							// for one deleted on Dropbox.
							if (error.errorCode != FileSyncError.PATH_DOES_NOT_EXIST) {
								// Saving TO_STOP makes every later check that requires START in
								// the database fail, which is how the pass stops.
								syncStatus = TO_STOP;
								mDatabaseHelper.setProfileStatus(FileSyncHostDropbox.this);
							}
							callback.onPostExecute(fileSyncFileList);
						}
					}
				});
				// The listing runs on the thread pool, so the callback above runs after run() has
				// returned.
				mGetEntries.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (final Exception e) {
				if(callback != null){
					callback.onPostExecute(fileSyncFileList);
				}
				e.printStackTrace();
			}
    	}
	 
	}
	
	 /**
	  * Lists one remote folder tree into records, using a new list for each call, and forwards the
	  * result and the failure flag.
	  */
	 protected void listFileRecord(String localDirPath, String remoteDirPath, final CallbackListRecordFiles callback) {
		 List<FileSyncFileRecord> allfileSyncFileRecordList = new ArrayList<FileSyncFileRecord>();
		 
		ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(allfileSyncFileRecordList, localDirPath, remoteDirPath, new CallbackListRecordFiles() {
			
			@Override
			public void onProgressUpdate(FileSyncFile fileSyncFile) {
				if(callback != null){
					callback.onProgressUpdate(fileSyncFile);
				}
			}
			
			@Override
			public void onPostExecute(List<FileSyncFileRecord> fileSyncFileList, boolean isException) {
				if(callback != null){
					callback.onPostExecute(fileSyncFileList, isException);
				}
			}
		});
        listRemoteFilesAsyncTask.run();
	 }
	
	 /**
	  * Builds a FileSyncFileRecord for every file in a remote directory tree, stamped with the
	  * current time, walking subdirectories the same way ListRemoteFilesAsyncTask does.
	  */
	 public class ListRemoteFileRecordAsyncTask {
	    	private FileSyncHost.CallbackListRecordFiles callback;
	    	private List<FileSyncFileRecord> fileSyncFileRecordList;
	    	private String localDirPath;
	    	private String remoteDirPath;
	    	private int dirsLength = 0;
	    	private int executeDirsLength = 0;
			
			public ListRemoteFileRecordAsyncTask(List<FileSyncFileRecord> fileSyncFileRecordList, String localDirPath, String remoteDirPath, FileSyncHost.CallbackListRecordFiles callback){
	    		this.callback = callback;
	    		this.localDirPath = localDirPath;
	    		this.remoteDirPath = remoteDirPath;
	    		this.fileSyncFileRecordList = fileSyncFileRecordList;
	    	}
			
		    protected void run() {
				
				try {
					GetEntries mGetEntries = new GetEntries(mContext, mApi, remoteDirPath, new GetEntries.Callback() {
						@Override
						public void onPostExecute(final List<DropboxFile> dirList, List<DropboxFile> fileList, FileSyncError error) {

							if (error == null) {
								for(int i=0;i<fileList.size();i++){
									//create File record
									FileSyncFileRecord fileSyncFileRecord = new FileSyncFileRecord(profileID, fileList.get(i).name, remoteDirPath, System.currentTimeMillis(), 1);
									fileSyncFileRecordList.add(fileSyncFileRecord);
								}
								
								for(int i=0;i<dirList.size();i++){									
									dirsLength = dirsLength + 1;
								}
								
								// With no subdirectories, this directory's records are complete
								// and are reported without a failure.
								if(dirsLength == 0){
									if (callback != null){
										callback.onPostExecute(fileSyncFileRecordList, false);
									}
								}
								
								for(int i=0;i<dirList.size();i++){
									
									ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(fileSyncFileRecordList, localDirPath + dirList.get(i).name + "/", remoteDirPath + dirList.get(i).name + "/", new CallbackListRecordFiles() {
										
										@Override
										public void onProgressUpdate(FileSyncFile fileSyncFile) {										
										}										
										@Override
										public void onPostExecute(List<FileSyncFileRecord> fileSyncFileRecordList, boolean isException) {
											executeDirsLength = executeDirsLength + 1;
											if(executeDirsLength == dirsLength){
												if (callback != null){
													callback.onPostExecute(fileSyncFileRecordList, false);
												}
											}
											
										};
									});
									listRemoteFilesAsyncTask.run();
									
								}
							}
						}
					});
					mGetEntries.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				} catch (final Exception e) {
					if(callback != null){
						// A failure while starting the listing is reported with the failure flag
						// set, which keeps the stored records unchanged.
						callback.onPostExecute(fileSyncFileRecordList, true);
					}
					e.printStackTrace();
				}
	    	}
		 
		}
	 
	/**
	 * Lists one local folder and its remote counterpart into one list. For a two-way sync it lists
	 * the remote side first and the local side after it; otherwise it lists only the local side.
	 */
	public class ListAllFiles {
    	private FileSyncHost.CallbackListFiles callback;
    	/**
    	 * A synchronized list, because listings of different subdirectories add to it from several
    	 * threads.
    	 */
    	private List<FileSyncFile> allFileSyncFileList = Collections.synchronizedList(new ArrayList<FileSyncFile>());
    	private String localDirPath;
    	private String remoteDirPath;
    	private int fileSyncType;
		
		public ListAllFiles(String localDirPath, String remoteDirPath, int fileSyncType, final FileSyncHost.CallbackListFiles callback){
    		this.callback = callback;
    		this.localDirPath = localDirPath;
    		this.remoteDirPath = remoteDirPath;
    		this.fileSyncType = fileSyncType;
    	}
		
	    protected void run() {
			
			try {
				// The remote listing must finish first, because the local listing reads the
				// remoteFileMap it fills.
				if (fileSyncType == BI_DIRECTIONAL) {//remote file list
					ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(allFileSyncFileList, localDirPath, remoteDirPath, new CallbackListFiles() {
						
						@Override
						public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {	
							if (callback != null){									
								callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
							}				
						}
						
						@Override
						public void onPostExecute(List<FileSyncFile> fileSyncFileList){
							if (callback != null){
								// The list handed back is the same shared list, and the local
								// listing adds to it.
								allFileSyncFileList = fileSyncFileList;
								ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(allFileSyncFileList, localDirPath, remoteDirPath, fileSyncType, new CallbackListFiles() {
									
									@Override
									public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {	
										if (callback != null){									
											callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
										}				
									}
									
									@Override
									public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
										if (callback != null){
											allFileSyncFileList = fileSyncFileList;
											callback.onPostExecute(allFileSyncFileList);
										}
									}
								});
								listLocalFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					});
					listRemoteFilesAsyncTask.run();
				} else {
					ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(allFileSyncFileList, localDirPath, remoteDirPath, fileSyncType, new CallbackListFiles() {
						
						@Override
						public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {	
							if (callback != null){									
								callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
							}				
						}
						
						@Override
						public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
							if (callback != null){
								allFileSyncFileList = fileSyncFileList;
								callback.onPostExecute(allFileSyncFileList);
							}
						}
					});
					listLocalFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (final Exception e) {
				if(callback != null){
					callback.onPostExecute(allFileSyncFileList);
				}
				e.printStackTrace();
			}
    	}
	 
	}
	
    
    /**
     * Lists the files of one local directory and compares each with its remote side, then starts
     * one child task per subdirectory on the thread pool. All tasks add to the shared list, and
     * each reports once its own files and every child have finished.
     */
    public class ListLocalFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncHost.CallbackListFiles callback;
    	private List<FileSyncFile> fileSyncFileList;
    	private String localDirPath;
    	private String remoteDirPath;
    	/**
    	 * An AtomicInteger, because child tasks report from different pool threads.
    	 */
    	private AtomicInteger executeDirsLength = new AtomicInteger();
    	private File[] dirs;
    	private int fileSyncType;
		
		public ListLocalFilesAsyncTask(List<FileSyncFile> fileSyncFileList, String localDirPath, String remoteDirPath, int fileSyncType, final FileSyncHost.CallbackListFiles callback){
    		this.callback = callback;
    		this.localDirPath = localDirPath;
    		this.remoteDirPath = remoteDirPath;
    		this.fileSyncFileList = fileSyncFileList;
    		this.fileSyncType = fileSyncType;
    	}
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			
			try {
				File f = new File(localDirPath);
				FileFilter fileFilter = new FileFilter() {
		            public boolean accept(final File file) {
		                return file.isFile();
		            }
		        };
		        FileFilter dirFilter = new FileFilter() {
		            public boolean accept(final File file) {
		                return file.isDirectory();
		            }
		        };
		        FileSyncFile fileSyncFile = null;
		        File[] files = f.listFiles(fileFilter);
		        // For a missing directory, listFiles returns null; the exception that follows is
		        // caught below and the list is reported as it stands.
		        callback.onProgressUpdate(null, files.length, 0);
				for(File file: files){
					// The stop check runs before every file, so a stop takes effect within one
					// file.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
						
						callback.onPostExecute(fileSyncFileList);
    					
    					return false;
    				}
					if (fileSyncType == BI_DIRECTIONAL) {
						// The remote map is read only in a two-way sync and only when the remote
						// listing found something.
						if(!remoteFileMap.isEmpty()){
							String key = remoteDirPath + file.getName();
							if(remoteFileMap.containsKey(remoteDirPath + file.getName())){
								FileSyncFile remoteFile = remoteFileMap.get(key);
								if(remoteFile.remoteFileDate == 0){
									Log.i(TAG,"ListLocal: 雲端存在此檔案,exception three times:" + file.getName());
								}
								// Placeholders from failed remote entries have a remote date of 0
								// and get no entry here.
								if(remoteFile.remoteFileDate != 0){
									fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), remoteFile.remoteFileDate, file.length(), remoteFile.remoteFileLength, 0, remoteFile.revision);
									fileSyncFile.profileID = profileID;
									// The row saved by the last transfer decides how the two dates
									// are set.
									FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
									if(mFileSyncFile != null){										
										// A stored revision that differs from the current one sets
										// remote = local + 2000, which leads to a download.
										// Otherwise, a local date more than a second away from the
										// stored one sets local = remote + 2000, which leads to an
										// upload: stored 50,000 and now 58,000. Otherwise the
										// dates are made equal and nothing transfers.
										if(!mFileSyncFile.revision.equals(fileSyncFile.revision)){
											fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + (long)2000;
										} else if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && (fileSyncFile.localFileDate - mFileSyncFile.localFileDate < -1000 || mFileSyncFile.localFileDate - fileSyncFile.localFileDate < -1000)){
											fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + (long)2000;
										} else {
											fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
										}
										
										
									}
									fileSyncFileList.add(fileSyncFile);
									
								}
							} else {
								// A local file that the remote listing did not find gets a remote
								// date of 0 and revision "None", and then the stored record is
								// checked.
								fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0, "None");
								fileSyncFile.profileID = profileID;
								FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 1);
								if(mFileSyncFileRecord != null){
									// With a record older than the local date, the file changed
									// after it was last seen remotely and gets remote = local -
									// 2000, which uploads it. Otherwise the local date becomes 0
									// next to remote 0, which puts the file on the removal list as
									// DELETE_LOCAL: record 70,000 and local 60,000.
									if(mFileSyncFileRecord.recordDate < fileSyncFile.localFileDate){
										fileSyncFile.remoteFileDate = fileSyncFile.localFileDate - (long)2000;
									} else {
										fileSyncFile.localFileDate = 0;
										fileSyncFile.syncType = DELETE_LOCAL;
									}
								}
								fileSyncFileList.add(fileSyncFile);
							}								
						} else {// No remote listing: decide from the stored file record
							fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0, "None");
							FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 1);
							if(mFileSyncFileRecord != null){
								if(mFileSyncFileRecord.recordDate < fileSyncFile.localFileDate){
									fileSyncFile.remoteFileDate = fileSyncFile.localFileDate - (long)2000;
								} else {
									fileSyncFile.localFileDate = 0;
									fileSyncFile.syncType = DELETE_LOCAL;
								}
							}else{
								Log.i(TAG, "ListLocal : need to upload");
								// The UPLOAD type set here is decided again from the dates during
								// analysis, where a remote date of 0 also leads to an upload.
								fileSyncFile.syncType = UPLOAD;
							}
							fileSyncFileList.add(fileSyncFile);
						}
					} else {
						// Outside a two-way sync, every local file gets its own metadata request
						// to Dropbox.
						DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + file.getName());
	        			if (dropboxInputStream != null) {
	        				fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), RESTUtility.parseDate(dropboxInputStream.getFileInfo().getMetadata().modified).getTime(), file.length(), dropboxInputStream.getFileInfo().getFileSize(), 0, dropboxInputStream.getFileInfo().getMetadata().rev);	
	    					fileSyncFile.profileID = profileID;
	    					FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
	    					if(mFileSyncFile != null){										
	    						// Same revision and date rules as the two-way branch above.
	    						if(!mFileSyncFile.revision.equals(fileSyncFile.revision)){
	    							fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + (long)2000;
	    						} else if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && (fileSyncFile.localFileDate - mFileSyncFile.localFileDate < -1000 || mFileSyncFile.localFileDate - fileSyncFile.localFileDate < -1000)){
	    							fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + (long)2000;
	    						} else {
	    							fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
	    						}
	    					} 
	    					
	    					fileSyncFileList.add(fileSyncFile);
	    				} else {
	    					// A file not found on Dropbox gets a remote date of 0 and is therefore
	    					// uploaded.
	    					fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0, "None");
	    					fileSyncFile.profileID = profileID;
	    					fileSyncFileList.add(fileSyncFile);
	    				}
					}
					if (callback != null){									
						callback.onProgressUpdate(fileSyncFile, 0, 0);
					}
				}

				// The subdirectories are kept in a field, so child callbacks compare their count
				// against this array's length.
				dirs = f.listFiles(dirFilter);
				// With no subdirectories the listing of this directory is complete and reports
				// here.
				if(dirs.length == 0){
					if (callback != null){
						callback.onPostExecute(fileSyncFileList);
					}
				}
				
				for(File dir: dirs){
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
						
						callback.onPostExecute(fileSyncFileList);
    					
    					return false;
    				}
					ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(fileSyncFileList, localDirPath + dir.getName() + "/", remoteDirPath + dir.getName() + "/", fileSyncType, new CallbackListFiles() {
						
						@Override
						public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
							if (callback != null){									
								callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
							}				
						}
						
						@Override
						public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
							// The last child to finish reports the shared list upward.
							if(executeDirsLength.incrementAndGet() == dirs.length){
								if (callback != null){
									callback.onPostExecute(fileSyncFileList);
								}
							}
						};
					});
					listLocalFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				}
				
			} catch (final Exception e) {
				if(callback != null){
					callback.onPostExecute(fileSyncFileList);
				}
				e.printStackTrace();
			}
			return false;
		}
		
		protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
    	}
	
	}
	
	/**
	 * Lists the files under an observed local directory for upload while the profile is STOP,
	 * comparing each with Dropbox. Each task keeps its own list, reports every file through
	 * onProgressUpdate, and passes on its last child's list once all children finish.
	 */
	public class ListLocalUploadFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncHost.CallbackListModifiedFiles callback;
    	private List<FileSyncFile> fileSyncFileList = new ArrayList<FileSyncFile>();
    	private String localDirPath;
    	private String remoteDirPath;
    	private String folderName;
    	private AtomicInteger executeDirsLength = new AtomicInteger();
    	private File[] dirs;
		public ListLocalUploadFilesAsyncTask(String folderName, String localDirPath, String remoteDirPath, final FileSyncHost.CallbackListModifiedFiles callback){
    		this.callback = callback;
    		this.localDirPath = localDirPath;
    		this.remoteDirPath = remoteDirPath;
    		this.folderName = folderName;
    	}
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			
			try {
				// The observer path runs only while no full sync holds the profile.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
					
					callback.onPostExecute(fileSyncFileList);
					
					return false;
				}
				File f = new File(localDirPath);
				FileFilter fileFilter = new FileFilter() {
		            public boolean accept(final File file) {
		                return file.isFile();
		            }
		        };
		        FileFilter dirFilter = new FileFilter() {
		            public boolean accept(final File file) {
		                return file.isDirectory();
		            }
		        };
		        File[] files = f.listFiles(fileFilter);
		        for(File file: files){
		        	
		        	if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
						
		        		callback.onPostExecute(fileSyncFileList);
						
						return false;
					}		
		        	
		        	// Every file gets a metadata request to Dropbox; a null result is treated as
		        	// the file not being there.
		        	DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + file.getName());
					
					FileSyncFile fileSyncFile;
					if (dropboxInputStream != null) {
	        			fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), RESTUtility.parseDate(dropboxInputStream.getFileInfo().getMetadata().modified).getTime(), file.length(), dropboxInputStream.getFileInfo().getFileSize(), 0, dropboxInputStream.getFileInfo().getMetadata().rev);	
	        				
	    					fileSyncFile.profileID = profileID;
	    					FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
	    					// Same revision and date rules as the full local listing.
	    					if(mFileSyncFile != null){								
	    						if(!mFileSyncFile.revision.equals(fileSyncFile.revision)){
	    							fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + (long)2000;
	    						} else if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && (fileSyncFile.localFileDate - mFileSyncFile.localFileDate < -1000 || mFileSyncFile.localFileDate - fileSyncFile.localFileDate < -1000)){
	    							fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + (long)2000;
	    						} else {
	    							fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
	    						}
	    					} 
	    					
	        			fileSyncFileList.add(fileSyncFile);
	    			} else {
	    				fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0, "None");
	    				fileSyncFileList.add(fileSyncFile);
	    			}
					if (callback != null){
						// Callers decide per file, from this update, whether to upload.
						callback.onProgressUpdate(fileSyncFile);
					}
				}
				dirs = f.listFiles(dirFilter);
				if(dirs.length == 0){
					if (callback != null){
						callback.onPostExecute(fileSyncFileList);
					}
				}
				for(File dir: dirs){
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
						
						callback.onPostExecute(fileSyncFileList);
						
						return false;
					}
					
					ListLocalUploadFilesAsyncTask listLocalFilesAsyncTask = new ListLocalUploadFilesAsyncTask(dir.getName(), localDirPath + dir.getName() + "/", remoteDirPath + dir.getName() + "/", new CallbackListModifiedFiles() {
						@Override
						public void onProgressUpdate(FileSyncFile fileSyncFile) {
							if (callback != null){
								callback.onProgressUpdate(fileSyncFile);
							}
						}

						@Override
						public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
							// The parent reports once the count of finished children reaches the
							// number of subdirectories.
							if(executeDirsLength.incrementAndGet() == dirs.length){
								if (callback != null){
									callback.onPostExecute(fileSyncFileList);
								}
							}
						}
					});
					listLocalFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				
			} catch (final Exception e) {
				if(callback != null){
					callback.onPostExecute(fileSyncFileList);
				}
				e.printStackTrace();
			}
			return false;
		}
		
		protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
    	}
	
	}
	
	
	/**
	 * Turns one file-observer event into a removal list: a deletion or move-out event for a path
	 * gives one entry, and any other event gives an empty list. Either way the callback gets
	 * exactly one onPostExecute, from the success path or from the catch.
	 */
	public class ListLocalRemoveFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncHost.CallbackListFiles callback;
    	private List<FileSyncFile> fileSyncFileList = new ArrayList<FileSyncFile>();
    	private String localDirPath;
    	private String folderName;
    	private String path;
    	private int event;
		public ListLocalRemoveFilesAsyncTask(int event, String path, String folderName, String localDirPath, String remoteDirPath, final FileSyncHost.CallbackListFiles callback){
    		this.callback = callback;
    		this.localDirPath = localDirPath;
    		this.folderName = folderName;
    		this.path = path;
    		this.event = event;
    	}
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			
			try {
				
				// Runs only while the profile is STOP.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
					  
					callback.onPostExecute(fileSyncFileList);
				  
					return false;
				}
				// Only these four event codes count as removals. The match uses ==, so an event
				// value that combines several flags matches none of them.
				int[] removeFileEvent = {FileObserver.DELETE, FileObserver.MOVED_FROM, FileObserver.DELETE_SELF, FileObserver.MOVE_SELF};
				for(int i=0;i<removeFileEvent.length;i++){
					if(removeFileEvent[i] == event){
						if(path !=null){
							// The remote directory is built from the remote sync folder and the
							// folder name, the same way the full sync pairs folders.
							String remoteDirPath = remoteSyncFolder.folderPath + folderName + "/";
							DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + path );
							// When Dropbox has the file, the entry carries its metadata. Otherwise
							// it carries zero dates, and RemoveObserverFileAsyncTask later reports
							// that entry as failed without a delete call.
							if (dropboxInputStream != null) {
								fileSyncFile = new FileSyncFile(path, localDirPath, remoteDirPath , remoteDirPath, 0, RESTUtility.parseDate(dropboxInputStream.getFileInfo().getMetadata().modified).getTime(), 0, dropboxInputStream.getFileInfo().getFileSize(), 0, dropboxInputStream.getFileInfo().getMetadata().rev);
								fileSyncFileList.add(fileSyncFile);
								callback.onProgressUpdate(fileSyncFile, 0, 0);
			    			} else {
			    				fileSyncFile = new FileSyncFile(path, localDirPath, remoteDirPath , remoteDirPath, 0, 0, 0, 0, 0, "None");
								fileSyncFileList.add(fileSyncFile);
								callback.onProgressUpdate(fileSyncFile, 0, 0);
			    			}
							
						}	
						break;
					}
				}
				if (callback != null){
					callback.onPostExecute(fileSyncFileList);
				}
			} catch (final Exception e) {
				if(callback != null){
					callback.onPostExecute(fileSyncFileList);
				}
				e.printStackTrace();
			}
			return false;
		}
		
		protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
    	}
	
	}
	
	@Override
	public void checkSpace(long space, long localSpace, String ip, String account, String password, FileSyncFolder fileSyncFolder, final CallbackError callback) {
		
		CheckSpaceAsyncTask checkSpaceAsyncTask = new CheckSpaceAsyncTask(space, callback);
		checkSpaceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}

	@Override
	public void upgradeDB(FileSyncHost host) {
		Log.i("corin ------upgradeDB dropbox : ", "dropbox");
		
		Map<String, FileSyncFolder> folderMap = new HashMap<String, FileSyncFolder>();
		String folderPath = host.fileSyncFolder.folderPath;
		int folderType = host.fileSyncFolder.folderType;
		int profileID = host.profileID;
		
		String[] folderStrs = folderPath.split("/");
		String key = "";
		for (int i=1; i<folderStrs.length;i++){					
			FileSyncFolder fileSyncFolder = new FileSyncFolder();
			
			if(folderStrs[i].length()>0){
				// The first segment always gets a new root parent; later segments find their
				// parent in the map under the path built so far.
				if (folderMap.containsKey(key) && i>1){
					fileSyncFolder.parentFolder = folderMap.get(key);
				} else {
					fileSyncFolder.parentFolder = new FileSyncFolder("", "/", "/", FileSyncFolder.REMOTE, null);
				}
				key = key + "/" + folderStrs[i];
				fileSyncFolder.folderName = folderStrs[i];
				fileSyncFolder.profileID = profileID;
				fileSyncFolder.folderPath = key + "/";
				fileSyncFolder.folderPathID = key + "/";
				fileSyncFolder.folderType = folderType;			
				folderMap.put(key, fileSyncFolder);
			}
			host.fileSyncFolder = fileSyncFolder;
		}	
		
		FileSyncDatabaseHelper.DatabaseHelper.addFolder(host);
		
	}

	@Override
	public void newFolder(String hostIP, String folderName, FileSyncFolder fileSyncFolder, CallbackError callback) {
		// The new folder's path is the parent's path with the name appended, so the parent path
		// must end with "/".
		CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(fileSyncFolder.folderPath + folderName, callback);
		createFolderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}
	
	/**
	 * Names the remote subfolder for an observed local directory. The directory must start with
	 * the folder's path and end with "/": for a folder "/sdcard/DCIM/" named "DCIM",
	 * "/sdcard/DCIM/Camera/" gives "DCIM/Camera".
	 */
	public String getFolderName(String observerLocalDirPath, FileSyncFolder localFileFolder){
		if(observerLocalDirPath.equals(localFileFolder.folderPath)){
			return localFileFolder.folderName;
		} else {
			return localFileFolder.folderName + "/" + observerLocalDirPath.substring(localFileFolder.folderPath.length(), observerLocalDirPath.length() - 1);
		}
		
	}
	
	public String getFolderPath(String observerLocalDirPath, FileSyncFolder localFileFolder){
		if(observerLocalDirPath.equals(localFileFolder.folderPath)){
			return localFileFolder.folderPath;
		} else {
			return observerLocalDirPath;
		}
		
	}
	
	@Override
	public void autoUploadFileSync(final String observerLocalDirPath, final String observerPath, final int action,  final FileSyncHost fileSyncHost, final CallbackAutoSync callback){
		localSyncFolder = fileSyncHost.localSyncFolder;
		remoteSyncFolder = fileSyncHost.remoteSyncFolder;
		profileID = fileSyncHost.profileID;
		
		// A synchronized list, because the listing adds candidates from background threads.
		final List<FileSyncFile> uploadFileListFo = Collections.synchronizedList(new ArrayList<FileSyncFile>());
		fileObserverHost = mDatabaseHelper.getProfileById(profileID);
		fileObserverHost.isFileObserver = true;
		mDatabaseHelper.setProfileHeader(fileObserverHost);
		
		for(int i = 0; i < localSyncFolder.size(); i++){
			FileSyncFolder localFileFolder = localSyncFolder.get(i);
			// A plain prefix match decides the folder, and the break stops at the first folder
			// that matches.
			if(observerLocalDirPath.startsWith(localFileFolder.folderPath)){
				final String folderName = getFolderName(observerLocalDirPath, localFileFolder);
				final String folderPath = getFolderPath(observerLocalDirPath, localFileFolder);
				// The event is skipped while localOnEventFileList holds this key; the list is
				// cleared whenever an upload batch finishes.
				if(!localOnEventFileList.contains(remoteSyncFolder.folderPath + folderName + "/" + observerLocalDirPath)){
					
					listUploadFile(uploadFileListFo, observerPath, folderName, folderPath, remoteSyncFolder.folderPath + folderName + "/", new CallbackListFileObserver() {
						
						@Override
						public void onProgressUpdate(FileSyncFile fileSyncFile, boolean isUpload) {
							if(isUpload){
								fileSyncFile.syncType = UPLOAD;
								// Only the files the listing marks for upload are collected, typed
								// UPLOAD.
								uploadFileListFo.add(fileSyncFile);
							}
						}

						@Override
						public void onPostExecute(List<FileSyncFile> uploadFileListFo) {
							// When nothing needs uploading, no upload runs and the callback is not
							// called.
							if (uploadFileListFo.size() > 0) {
								
								UploadObserverFileList ulFileList = new UploadObserverFileList(uploadFileListFo, new FileSyncHost.CallbackFileList() {
									
									@Override
									public void onProgressUpdate(List<FileSyncFile> completeFileList) {										
									}
									
									@Override
									public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
										if (callback != null) {
											uploadSuccessFileList = successFileList;
											uploadFailFileList = failFileList;
											localOnEventFileList.clear();
											callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeFailFileList, removeSuccessFileList);
											// The cleared lists are the same objects handed to the
											// callback just before, so a callback that keeps them
											// must copy them first.
											uploadSuccessFileList.clear();
											uploadFailFileList.clear();
										}
									}

									@Override
									public void onProgressUpdateFile(long transferedBytes) {																				
									}
								});
								ulFileList.run();
							}
						}
					});
				}
				break;
			}
		
		}	
		
	}
	
	/**
	 * Finds what to upload under an observed path. A single file is checked against Dropbox on a
	 * background task, and a directory goes to ListLocalUploadFilesAsyncTask. Each file whose
	 * remote copy is more than a second older goes through onProgressUpdate, and the final
	 * callback gets uploadFileListFo.
	 */
	protected void listUploadFile(final List<FileSyncFile> uploadFileListFo, final String path, final String folderName, final String localDirPath, final String remoteDirPath, final CallbackListFileObserver callback) {
		final File file = new File(localDirPath + path);
		
		if(file.isFile()){	
			final List<FileSyncFile> fileSyncFileList = new ArrayList<FileSyncFile>();		
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					DropboxInputStream dropboxInputStream = getDropboxInputStream(remoteDirPath + path);
					
					if (dropboxInputStream != null) {
	        			// The entry is written to the inherited fileSyncFile field.
	        			fileSyncFile = new FileSyncFile(path, localDirPath, remoteDirPath , remoteDirPath, file.lastModified(), RESTUtility.parseDate(dropboxInputStream.getFileInfo().getMetadata().modified).getTime(), file.length(), dropboxInputStream.getFileInfo().getFileSize(), 0, dropboxInputStream.getFileInfo().getMetadata().rev);
	        			Log.i("corin ------listModifiedFiles : ", "localDirPath:" + fileSyncFile.localDirPath);
	        			Log.i("corin ------listModifiedFiles : ", "remoteDirPath:" + fileSyncFile.remoteDirPath);
	        			Log.i("corin ------listModifiedFiles : ", "fileName" + ":" + fileSyncFile.fileName);
	        			
	        			fileSyncFile.profileID = profileID;
	        			FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
	        			// Same revision and date rules as the full local listing, based on the row
	        			// saved by the last transfer.
	        			if (mFileSyncFile != null) {
	        				
		        			if(!mFileSyncFile.revision.equals(fileSyncFile.revision)){
		        				fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + (long)2000;
		
		    				} else if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && (fileSyncFile.localFileDate - mFileSyncFile.localFileDate < -1000 || mFileSyncFile.localFileDate - fileSyncFile.localFileDate < -1000)){
		    					fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + (long)2000;
		    				} else {
		    					fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
		    				}

	        			}
	        			
	    			} else {
	    				fileSyncFile = new FileSyncFile(path, localDirPath, remoteDirPath , remoteDirPath, file.lastModified(), 0, file.length(), 0, 0, "None");
	    				
	    			}
					
					// A file not on Dropbox has a remote date of 0, so a local date of 20,000
					// gives -20,000 and the file is queued.
					if((fileSyncFile.remoteFileDate - fileSyncFile.localFileDate < -1000)){
						callback.onProgressUpdate(fileSyncFile, true);
					} 
					return true;
				}
				// Runs on the UI thread after the check, so the candidate, if any, is already in
				// uploadFileListFo.
				protected void onPostExecute(Boolean result) {
					Log.i("corin ------listModifiedFiles : ", "onPostExecute:" + uploadFileListFo.size());
					if (callback != null) {
						callback.onPostExecute(uploadFileListFo);
					}
				}
		    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {//is folder
			ListLocalUploadFilesAsyncTask listLocalFilesAsyncTask = new ListLocalUploadFilesAsyncTask(folderName, localDirPath + path + "/", remoteDirPath + path + "/", new CallbackListModifiedFiles() {
				@Override
				public void onProgressUpdate(FileSyncFile fileSyncFile) {	
					// The same one-second rule as for a single file is applied to each listed
					// file.
					if (callback != null && (fileSyncFile.remoteFileDate - fileSyncFile.localFileDate < -1000)) {
						callback.onProgressUpdate(fileSyncFile, true);
					}				
				}
				
				@Override
				public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
					// The files queued through onProgressUpdate are passed on, not the listing.
					if (callback != null){
						callback.onPostExecute(uploadFileListFo);
					}
				}
			});
			listLocalFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}	 
	}

	@Override
	public void autoRemoveFileSync(final String observerLocalDirPath, final String observerPath, final int action, final FileSyncHost fileSyncHost, final CallbackAutoSync callback) {
		localSyncFolder = fileSyncHost.localSyncFolder;
		remoteSyncFolder = fileSyncHost.remoteSyncFolder;
		profileID = fileSyncHost.profileID;
		
		fileObserverHost = mDatabaseHelper.getProfileById(profileID);
		fileObserverHost.isFileObserver = true;
		mDatabaseHelper.setProfileHeader(fileObserverHost);
		//Remove file
		for(int i = 0; i < localSyncFolder.size(); i++){
			FileSyncFolder localFileFolder = localSyncFolder.get(i);
			if(observerLocalDirPath.startsWith(localFileFolder.folderPath)){
				final String folderName = getFolderName(observerLocalDirPath, localFileFolder);
				final String folderPath = getFolderPath(observerLocalDirPath, localFileFolder);
				
				// Uses the same localOnEventFileList key check as the upload path; the list is
				// cleared when a removal batch finishes.
				if(!localOnEventFileList.contains(remoteSyncFolder.folderPath + folderName + "/" + observerLocalDirPath)){
					ListLocalRemoveFilesAsyncTask listLocalRemoveFilesAsyncTask = new ListLocalRemoveFilesAsyncTask(action, observerPath, folderName, folderPath, remoteSyncFolder.folderPath + folderName + "/", new CallbackListFiles() {
						
						@Override
						public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {	
							
						}
						
						@Override
						public void onPostExecute(List<FileSyncFile> fileSyncFileList){
							if (uploadFileList.size() > 0 || fileSyncFileList.size() > 0) {
								RemoveObserverFileList rmFileList = new RemoveObserverFileList(fileSyncFileList, new CallbackFileList() {
									@Override
									public void onProgressUpdate(List<FileSyncFile> completeFileList) {
										if (callback != null) {
											// Only the completion list is kept; no progress goes
											// out to the callback here.
											removeCompleteFileList = completeFileList;
										}
									}

									@Override
									public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
										if (callback != null) {
											removeSuccessFileList = successFileList;
											removeFailFileList = failFileList;	
											localOnEventFileList.clear();
											callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeFailFileList, removeSuccessFileList);
											// These lists are the objects just handed to the
											// callback and are emptied right after, so a callback
											// that keeps them must copy them first.
											removeFailFileList.clear();
											removeSuccessFileList.clear();
										}
									}

									@Override
									public void onProgressUpdateFile(long transferedBytes) {																				
									}
								});
								rmFileList.run();
							}
						}
						
					});
					listLocalRemoveFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				break;
			}
			
		}
	}

}
