/*
 * Works with local storage. Most overrides are empty; the code that acts lists subdirectories,
 * creates a folder, checks free space and deletes files recorded as failed. setAPI(Context, Drive)
 * stores the context and the database helper singleton. Both async tasks read that context to
 * build their error messages, so setAPI must run before checkSpace or newFolder. checkSpace and
 * newFolder each start an AsyncTask on the thread-pool executor, do the file work in
 * doInBackground, and hand any FileSyncError, or null on success, to the CallbackError on the main
 * thread.
 */
package com.lanritec.PegaTag.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.lanritec.PegaTag.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class FileSyncHostLocal extends FileSyncHost {

	@Override
	protected void isActive(CallbackIsActive callback) {

	}

	@Override
	protected void isSyncAvailable(Context context,
			CallbackIsSyncAvailable callback) {

	}

	@Override
	public void listFolders(Context context, Callback callback) {

	}

	@Override
	public void listFolders(Context context, FileSyncFolder fileSyncParentFolder, Callback callback) {

	}

	@Override
	protected void listFiles(String localSyncFolder, String remoteSyncFolder, CallbackListFiles callback) {

	}

	@Override
	protected void downloadFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {

	}

	@Override
	protected void uploadFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {

	}

	@Override
	protected void startFileSync(CallbackFileSync callback) {

	}

	@Override
	public void stopFileSync() {

	}

	@Override
	public void setAPI(DropboxAPI<AndroidAuthSession> mApi) {

	}

	@Override
	public void setAPI(Context context, Drive mService) {
		// The Drive service is ignored; only the context and the shared database helper are kept
		// for the tasks below.
		mContext = context;
		mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
		
	}

	@Override
	public void getAccount(Context context, CallbackGetAccount callback) {

	}

	@Override
	public void getAccount(Activity activity, Context context, CallbackGetAccount callback) {

	}

	@Override
	public void clearAccount() {

	}
	
	/**
	 * Returns one LOCAL FileSyncFolder per immediate subdirectory of path. If path is missing or
	 * is not a directory, listFiles yields null, the loop throws, and the catch returns the empty
	 * list; any other failure returns whatever was added so far.
	 */
	protected List<FileSyncFolder> listFolders(final String path) {
		List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
		try {
			File f = new File(path);
			FileFilter directoryFilter = new FileFilter() {
				public boolean accept(File file) {
					return file.isDirectory();
				}
			};
	
			File[] files = f.listFiles(directoryFilter);
	
			for(File file : files) {
				// Example: for /sdcard/DCIM/Camera the entry gets name Camera, path
				// /sdcard/DCIM/Camera/ with its trailing slash, and parent /sdcard/DCIM.
				fileSyncFolderList.add(new FileSyncFolder(file.getName(), file.getPath() + "/", FileSyncFolder.LOCAL, file.getParent()));
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return fileSyncFolderList;
	}

	@Override
	public void checkSpace(long space, long localSpace, String ip,
			String account, String password, FileSyncFolder fileSyncFolder, CallbackError callback) {
		// localSpace is in megabytes, as the comparison in doInBackground shows; the outcome
		// arrives later through callback.
		CheckSpaceAsyncTask checkSpaceAsyncTask = new CheckSpaceAsyncTask(localSpace, callback);
		checkSpaceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
	}

	@Override
	public void upgradeDB(FileSyncHost mFileSyncHost) {

	}
	
	public void autoFileSync(FileSyncHost mFileSyncHost, CallbackAutoSync callback) {
		
	}
	
	public void autoFileSync(String localSyncFolder, String remoteSyncFolder, int fileSyncType, FileSyncHost mFileSyncHost, CallbackAutoSync callback) {
	}
	
	@Override
	public void newFolder(String hostName, String name, FileSyncFolder fileSyncParentFolder, CallbackError callback) {
		
	}
	
	public void newFolder(String name, String location, CallbackError callback) {
		// The target is location + "/" + name, e.g. location /sdcard/Docs and name Work give
		// /sdcard/Docs/Work.
		CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(location+"/"+name, callback);
		createFolderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		
	}
	
	@Override
	public void autoUploadFileSync(String observerLocalDirPath, String observerPath, int action, FileSyncHost mFileSyncHost, CallbackAutoSync callback){
		
	}

	@Override
	public void autoRemoveFileSync(String observerLocalDirPath, String observerPath,
			int action, FileSyncHost mFileSyncHost,
			CallbackAutoSync callback) {	
	}
	
	@Override
	public void stopFileSync(Context context) {
	}
	
	 
	//Check Space
	public class CheckSpaceAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private long localSpace;
		private CallbackError callback;
		/**
		 * Stays null unless a check fails; onPostExecute passes it as it is, so null means there
		 * is enough space.
		 */
		private FileSyncError error = null;

		public CheckSpaceAsyncTask(long localSpace, CallbackError callback) {

			this.localSpace = localSpace;
			this.callback = callback;
			
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				Log.i("ilse ------getStorageDirectories : ", "--------------------------------------------");
				
				// Scans the environment for EXTERNAL_STORAGE and stops at the first match.
				// storagePath is reset on each other key, so it ends as that variable's value or
				// stays empty when the variable is absent.
				Map<String, String> map = System.getenv();
				Set<String> set = map.keySet();
				Iterator<String> keys = set.iterator();
				String storagePath = "";
				while(keys.hasNext()){
					String key = keys.next();
					String value = map.get(key);
				Log.i("pop", key+":"+value);
					if("EXTERNAL_STORAGE".equals(key)){
						storagePath = value;
						break;
					}else{
						storagePath = "";
					}
				}
				
				Log.i("ilse ------local freeSpace : ", "isEmulated:"+Environment.isExternalStorageEmulated()+
						"//isRemovable:"+Environment.isExternalStorageRemovable());
				
	            StatFs sf = new StatFs(storagePath);
	            long blockSize = sf.getBlockSizeLong();
	            // Free bytes are available blocks times block size, e.g. 100,000 blocks of 4096
	            // bytes give 409,600,000 bytes, logged as 390 MB.
	            long freeSpace = sf.getAvailableBlocksLong() * blockSize;
	            Log.i("ilse ------local freeSpace : ", freeSpace/1024/1024 + "");
                Log.i("ilse ------local localSpace : ", localSpace + "");

				// Megabytes are converted to bytes in long arithmetic: 500 becomes 524,288,000, so
				// 409,600,000 free bytes raise NOT_ENOUGH_FREE_SPACE.
				if (freeSpace < localSpace * 1024 * 1024) {
					error = new FileSyncError(FileSyncError.NOT_ENOUGH_FREE_SPACE, 
							mContext.getString(R.string.error_not_enough_free_space));
					Log.i("ilse ------local error : ", error + "");

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Without a context no message can be resolved, so error stays null and the
				// callback reports success.
				if (mContext != null) {
					error = new FileSyncError(FileSyncError.OTHER_ERRORS, 
							mContext.getString(R.string.error_unknown_error));
				}
			}

			// The Boolean result is constant; the outcome travels only through error.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs on the main thread; with a null callback the result is dropped.
			if (callback != null) {
				callback.onPostExecute(error);
			}
		}

	}
	//Create Folder
	public class CreateFolderAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		private String path;	
		private CallbackError callback;
		private FileSyncError error = null;

		public CreateFolderAsyncTask(String path, CallbackError callback) {

			this.path = path;		
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				
				File dir = new File(path);				
				// An existing path, file or directory, is reported as FOLDER_ALREADY_EXISTS and
				// left untouched. Otherwise mkdirs also creates missing parents, and a false
				// return becomes OTHER_ERRORS.
				if(dir.exists()){
					error = new FileSyncError(FileSyncError.FOLDER_ALREADY_EXISTS, 
							mContext.getString(R.string.error_folder_already_exists));					
				}else if(!dir.mkdirs()){
					error = new FileSyncError(FileSyncError.OTHER_ERRORS, 
							mContext.getString(R.string.error_unknown_error));
				}				
				

			} catch (Exception e) {
				e.printStackTrace();				
				error = new FileSyncError(FileSyncError.OTHER_ERRORS, 
						mContext.getString(R.string.error_unknown_error));
		
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (callback != null) {
				callback.onPostExecute(error);
			}
		}

	}

	/**
	 * Deletes from disk each path that the database lists as failed for profileID. A path that is
	 * already gone makes File.delete return false and is passed over. Exceptions are printed and
	 * swallowed, so the caller continues.
	 */
	public static void deleteFailFile(FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper, int profileID){
		
		Log.i(TAG + " : ", "Delete fail file");			
		try{
			List<String> mFailFileList = mDatabaseHelper.getFailFile(profileID);
			Log.i(TAG + "", "fail file size:" +  mFailFileList.size());

			if(mFailFileList != null){
				for(int i=0;i<mFailFileList.size();i++){
					File f = new File(mFailFileList.get(i));
					f.delete();
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();		
		}
	}
	
}
