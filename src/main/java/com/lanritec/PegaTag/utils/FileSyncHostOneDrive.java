package com.lanritec.PegaTag.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;
import com.lanritec.PegaTag.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * OneDrive Host class
 *
 */
public class FileSyncHostOneDrive extends FileSyncHost {

    /**
     * Live Connect client built from a connected session; null until sign-in succeeds and again
     * after it fails. Most remote calls in this class use it without a null check, so getAccount
     * must have ended with a connected session before any listing or transfer starts.
     */
    private LiveConnectClient client;
    /**
     * Auth client created in getAccount; login and clearAccount both use it, so getAccount must
     * run first.
     */
    private LiveAuthClient auth;
    /**
     * Permission scopes handed to auth.login; an interactive session is granted only what is
     * listed here.
     */
    private Iterable<String> scopes = Arrays.asList("wl.signin", "wl.offline_access","wl.basic", "wl.skydrive", "wl.skydrive_update");
    public String TAG = FileSyncHostOneDrive.class.getSimpleName();
    
    /**
     * Leaves client and auth unset, so getAccount has to be called before any remote operation.
     */
    public FileSyncHostOneDrive() {}
    
    /**
     * Starts sign-in at once; the callback fires later and asynchronously, when sign-in or the
     * name lookup ends.
     */
    public FileSyncHostOneDrive(Activity mActivity ,Context context, CallbackGetAccount callback) {
        getAccount(mActivity,context, callback);
    }

    /**
     * Stores the activity and context, fetches the shared database helper and creates the auth
     * client. initialize tries to restore an existing session without showing any screen: on
     * CONNECTED a client is built and the user name is read; on any other status, or on an auth
     * error, control falls through to an interactive login, which needs a non-null activity. The
     * callback finally receives the user name and true, or null and false.
     */
    @Override
    public void getAccount(final Activity mActivity, Context context, final CallbackGetAccount callback) {
        this.mActivity = mActivity;
        this.mContext = context;
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
        auth = new LiveAuthClient(mContext, "YOUR_ONEDRIVE_CLIENT_ID");
        auth.initialize(new LiveAuthListener() {
            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                // Any status other than CONNECTED counts as no usable stored session and leads to
                // the interactive login.
                if (status == LiveStatus.CONNECTED) {
                    client = new LiveConnectClient(session);
                    getUserName(callback);
                } else {
                    client = null;
                    login(callback);
                }
            }

            public void onAuthError(LiveAuthException exception, Object userState) {
                Log.w(TAG, "Error signing in OneDrive: " + exception.getMessage());
                client = null;
                login(callback);
            }
        });
    }

    /**
     * Context-only variant has an empty body for this host; sign-in here goes through the overload
     * that takes an activity.
     */
    @Override
    public void getAccount(Context context, CallbackGetAccount callback) {}

    /**
     * Signs out through the auth client; both listener methods are empty, so the result is neither
     * reported nor checked, and client keeps its value.
     */
    @Override
    public void clearAccount() {
        auth.logout(new LiveAuthListener() {
            @Override
            public void onAuthError(LiveAuthException arg0, Object arg1) {}       
            @Override
            public void onAuthComplete(LiveStatus arg0, LiveConnectSession arg1, Object arg2) {}
        });
    }
    
    /**
     * Dropbox and Drive setters belong to the shared host contract and have no effect for
     * OneDrive.
     */
    @Override
    public void setAPI(DropboxAPI<AndroidAuthSession> mApi) {}

    @Override
    public void setAPI(Context context ,Drive drive) {}

    /**
     * Interactive sign-in. A connected result builds the client and goes on to getUserName; a
     * failed status, an auth error, or an exception thrown while starting the login reports null
     * and false to the callback.
     */
    private void login(final CallbackGetAccount callback) {
        try {
            // The login screen needs an activity, so without one failure is reported immediately.
            if (mActivity != null) {
                auth.login(mActivity, scopes, new LiveAuthListener() {
                	public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                		if (status == LiveStatus.CONNECTED) {
                			client = new LiveConnectClient(session);
                			getUserName(callback);
                		} else {
                			client = null;
                			callback.onPostExecute(null, false);
                		}
                	}
                	
                	public void onAuthError(LiveAuthException exception, Object userState) {
                		Log.w(TAG, "Error signing in login OneDrive: " + exception.getMessage());
                		client = null;
                		callback.onPostExecute(null, false);
                	}
                });
            } else {
            	callback.onPostExecute(null, false);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        	callback.onPostExecute(null, false);
            Log.w(TAG, "Error signing in login OneDrive: " + e.getMessage());
        }
    }
    
    /**
     * Reads the signed-in profile from the 'me' endpoint asynchronously and hands its 'name' field
     * to the callback with true. A response without a name throws JSONException and reports null
     * and false, as does any operation error.
     */
    private void getUserName(final CallbackGetAccount callback) {
    	client.getAsync("me", new LiveOperationListener() {
    		public void onComplete(LiveOperation operation) {
    			try {
    				JSONObject result = operation.getResult();
    				String username = result.getString("name");
    				callback.onPostExecute(username, true);
    			} catch (JSONException e) {
    				e.printStackTrace();
    				callback.onPostExecute(null, false);
    			}
    		}

			public void onError(LiveOperationException exception, LiveOperation operation) {
				callback.onPostExecute(null, false);
			}
    	});
    }

    /**
     * create folder
     * @param path folder path
     * @return id of the last folder in the path
     */
    @SuppressWarnings("resource")
	protected String createFolderByPath(String path) {
        // Walks the path one segment at a time from the OneDrive root 'me/skydrive', reusing an
        // existing folder of each name or creating one with a blocking POST. Index 0 is skipped
        // because the leading slash makes it empty: '/Photos/Trip/' splits into '', 'Photos',
        // 'Trip', so Photos is found or created under the root, then Trip under Photos, and Trip's
        // id is returned. Any exception stops the walk and returns the id reached so far.
        String endFolderId = null;
        try {
            String[] folders = path.split("/");
            for (int i = 1; i < folders.length; i++) {
                // The root id is set inside the loop, so a path with no segments never enters it
                // and null is returned.
                if (i == 1) {
                    endFolderId = "me/skydrive";
                }
                // Only folders and albums are searched, so a file with the same name does not
                // stand in for the folder.
                String id = getIdByTitle(folders[i], endFolderId, true);
                if (id != null) {
                    endFolderId = id;
                } else {
                    JSONObject folder = new JSONObject();
                    folder.put("name", folders[i]);
                    // Posting a JSON body with a name to a folder id creates a child folder there;
                    // the id in the response becomes the parent for the next segment.
                    LiveOperation operation = client.post(endFolderId, folder);
                    JSONObject result = operation.getResult();
                    endFolderId = result.optString("id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return endFolderId;
    }
    
    /**
     * List files in parent id
     * @return JSONArray which file name and id inside
     */
    @SuppressWarnings("resource")
	protected JSONArray listFilesById(String id, boolean isFolder) throws LiveOperationException {
        // Fetches the children of the given folder id with one blocking request to '<id>/files'
        // and keeps either only folders and albums (isFolder true) or only the other items, in
        // response order.
        JSONArray jArray = new JSONArray();        
        try {
            LiveOperation operation = client.get(id + "/files");
            JSONObject result = operation.getResult();
            // A response without a 'data' array gives an empty result instead of an error.
            JSONArray files = result.optJSONArray("data");
            if (files != null) {
                for(int i=0;i<files.length();i++){
                    String type = files.optJSONObject(i).optString("type");
                    if(isFolder){
                        // Albums are treated exactly like folders, both here and in the file
                        // branch below.
                        if(type.equals("folder") || type.equals("album")){ 
                            jArray.put(files.optJSONObject(i));
                        }else{
                            continue;
                        }
                    }else{
                        if(type.equals("folder") || type.equals("album")){
                            continue;
                        }else{
                            jArray.put(files.optJSONObject(i));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed listing is thrown, so it is never taken for the whole folder. A folder
            // that was not found (no id) lists as empty.
            if (id != null) {
                throw e;
            }
        }
        
        return jArray;
    }
    
    /**
	 * get id by title and parentID, find the id user want to find in the folder parentID.
	 * @param title title want to find
	 * @param parentID id of folder
	 * @return id of the matching item, or null
	 */
    @SuppressWarnings("resource")
	protected String getIdByTitle(String title, String parentID, boolean isFolder) {
        // Scans the children of parentID for the first entry whose name equals title exactly, case
        // included, and whose kind matches isFolder, with folders and albums counting as folders.
        // If two items share the name, the first one in the response wins. Returns that entry's
        // id, or null when nothing matches or the lookup fails for any reason, such as a response
        // without 'data'; errors are only printed, so null stands for both cases.
        String id = null;
        try {
            LiveOperation operation = client.get(parentID + "/files");
            JSONObject result = operation.getResult();
            JSONArray files = result.optJSONArray("data");
            for(int i=0;i<files.length();i++){
                String type = files.optJSONObject(i).optString("type");
                String name = files.optJSONObject(i).optString("name");
                if(isFolder){
                    if(type.equals("folder") || type.equals("album")){                        
                        if(name.equals(title)){                            
                            id = files.optJSONObject(i).optString("id");
                            break;
                        }
                    }else{
                        continue;
                    }
                }else{
                    if(type.equals("folder") || type.equals("album")){
                        continue;
                    }else{
                        if(name.equals(title)){                        
                            id = files.optJSONObject(i).optString("id");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return id;
    }
    
    /*
     * get id by a path, walking down from "me/skydrive"
     */
    
    protected String getIdByPath(String path, boolean isFolder) {
    	// Resolves a slash path to an id with one getIdByTitle call per segment from the root:
    	// every segment but the last must be a folder, and the last is matched as folder or file
    	// per isFolder. For '/A/b.txt' it finds folder A under 'me/skydrive' and then file b.txt
    	// inside A. A missing segment turns parentId null for the following lookups. A path with
    	// no segments, such as '/', yields null rather than the root id.
    	String[] pathList = path.split("/");
        String parentId = null;
        
        for(int i=1;i<pathList.length;i++){
            if(i == 1){
                parentId = "me/skydrive";
            }
            // Only the last segment honours isFolder; all earlier ones are looked up as folders.
            if(i==pathList.length-1){                
                parentId = getIdByTitle(pathList[i], parentId, isFolder);
            }else{                
                parentId = getIdByTitle(pathList[i], parentId, true);
            }
        }
        
        return parentId;
    }
    
    /**
     * whether the name is a single file or folder name without any path parts
     */
    private static boolean isPlainFileName(String name) {
        // Accepts only one plain path component: null, empty, '.' and '..' are rejected, as is any
        // name that File.getName would shorten because it contains a separator. 'a.txt' passes
        // while 'x/a.txt' and '..' fail. Names checked here are joined directly to a local
        // directory path, so the result names an entry directly inside that directory.
        return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }
    
    /**
     * Empty body for this host; the callback is not invoked.
     */
    @Override
    protected void isActive(CallbackIsActive callback) {
	}

    /**
     * Probes the configured remote folder by listing its subfolders; availability is just the
     * absence of an error, so an existing but empty folder counts as available. A folder whose id
     * is unknown reports PATH_DOES_NOT_EXIST through listFolders.
     */
    @Override
	protected void isSyncAvailable(Context context, final CallbackIsSyncAvailable callback) {
        listFolders(context, remoteSyncFolder, new Callback() {
            @Override
            public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
                if (callback != null) {
                    callback.onPostExecute((error==null) ? true : false, error);
                }
            }
        });
    }
    
    /**
     * load the sub folders of the given folder
     */
    @SuppressWarnings("resource")
	private void loadFolder(final FileSyncFolder folder, final Callback callback) {
        // Asynchronous listing of the direct subfolders of folder, addressed by its folderPathID.
        // Each child becomes a remote FileSyncFolder whose path extends the parent's and which
        // keeps folder as parentFolder: a child 'B' of the root gets '/B/', and a child 'C' of
        // '/B/' gets '/B/C/'. Files are skipped. Without a client, or when the request fails, the
        // list collected so far, usually empty, comes back with an unknown-error FileSyncError.
        final List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
        
        if(client != null){
	        client.getAsync(folder.folderPathID + "/files", new LiveOperationListener() {
				public void onComplete(LiveOperation operation) {
					JSONArray files = operation.getResult().optJSONArray("data");
			        for (int i=0;i<files.length();i++) {
			        	String type = files.optJSONObject(i).optString("type");
			        	if (type.equals("folder") || type.equals("album")) {
			        		String folderName = files.optJSONObject(i).optString("name");
			        		String folderId = files.optJSONObject(i).optString("id");
			        		// The root has no parent, which is how its children are told apart;
			        		// they get '/' plus their name plus '/'.
			        		if (folder.parentFolder == null) {
			        			fileSyncFolderList.add(new FileSyncFolder(folderName, "/" + folderName + "/", folderId, FileSyncFolder.REMOTE, folder));
				            } else {
				            	fileSyncFolderList.add(new FileSyncFolder(folderName, folder.folderPath + folderName + "/", folderId, FileSyncFolder.REMOTE, folder));
				            }
			        	}
			        }
			        callback.onPostExecute(fileSyncFolderList, null);
				}

				public void onError(LiveOperationException exception, LiveOperation operation) {
					FileSyncError error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
					callback.onPostExecute(fileSyncFolderList, error);
				}
			});
        }else{
        	FileSyncError error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
			callback.onPostExecute(fileSyncFolderList, error);
        }
    }
    
    @Override
    public void listFolders(Context context, Callback callback) {
    	// The root is a parentless folder with path '/' and the id 'me/skydrive', the same
    	// starting id the path walkers use.
    	FileSyncFolder folder = new FileSyncFolder("", "/", "me/skydrive", FileSyncFolder.REMOTE, null);
    	loadFolder(folder, callback);
    }
    
    /**
     * A folder whose path reduces to empty through getPathByString is treated as the root, a known
     * id is listed directly, and anything else cannot be located, so PATH_DOES_NOT_EXIST is
     * reported with a null list.
     */
    @Override
    public void listFolders(Context context, FileSyncFolder folder, Callback callback) {
    	String folderPath = getPathByString(folder.folderPath);
        if (folderPath.length() == 0) {
        	listFolders(context, callback);
        } else if (folder.folderPathID != null) {
            loadFolder(folder, callback);
        } else {
            if (callback != null) {
            	FileSyncError error = new FileSyncError(FileSyncError.PATH_DOES_NOT_EXIST, context.getString(R.string.error_folders_does_not_exist));
                callback.onPostExecute(null, error);
            }
        }
    }
    
    /**
     * Empty for this host; startFileSync calls the overload that also takes the local folder name
     * and remote parent id.
     */
    @Override
    protected void listFiles(String localDirPath, String remoteDirPath, CallbackListFiles callbackListFiles) {}
    
    /**
     * list all files include remote files and local files
     * @param localDirName local dir name
     * @param localDirPath local dir path
     * @param remoteDirPath remote dir path
     * @param remotePathID remote dir id
     * @param callback
     */
    protected void listFiles(String localDirName, String localDirPath, String remoteDirPath, String remotePathID, CallbackListFiles callback) {
    	// Runs ListAllFiles for one local sync folder with the current syncType and relays its
    	// progress and final list, skipping a null callback. run only starts background tasks, so
    	// this returns before the listing is done.
    	ListAllFiles listAllFiles = new ListAllFiles(localDirName, localDirPath, remoteDirPath, remotePathID, syncType, new CallbackListFiles() {
	    	public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
	    		if(callback != null) {
					callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
				}
	    	}

	    	public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
	    		if (callback != null) {
					callback.onPostExecute(fileSyncFileList);
				}
		    }
		});
		listAllFiles.run();
    }
    
    /**
     * download all differences file list in local folder and remote folder
     * @param fileSyncFileList file list
     * @param callback
     */
    @Override
    protected void downloadFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {
		// Runs a DownloadFileList batch and forwards its three callback methods, tolerating a null
		// callback.
		DownloadFileList downloadFileList = new DownloadFileList(fileSyncFileList, new CallbackFileList() {
			public void onProgressUpdate(List<FileSyncFile> completeFileList) {
				if (callback != null) {
					callback.onProgressUpdate(completeFileList);
				}
			}
			
			public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
				if (callback != null) {
					callback.onPostExecute(successFileList, failFileList);
				}
			}

			public void onProgressUpdateFile(long transferedBytes) {
				if (callback != null) {
					callback.onProgressUpdateFile(transferedBytes);
				}
			}
		});
		downloadFileList.run();
	}
	
    /**
     * upload all differences file list in local folder and remote folder
     * @param fileSyncFileList file list
     * @param callback
     */
    @Override
    protected void uploadFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {
		// Same forwarding wrapper as downloadFileList, around an UploadFileList batch.
		UploadFileList uploadFileList = new UploadFileList(fileSyncFileList, new CallbackFileList() {
			public void onProgressUpdate(List<FileSyncFile> completeFileList) {
				if (callback != null) {
					callback.onProgressUpdate(completeFileList);
				}
			}
			
			public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
				if (callback != null) {
					callback.onPostExecute(successFileList, failFileList);
				}
			}

			public void onProgressUpdateFile(long transferedBytes) {
				if (callback != null) {
					callback.onProgressUpdateFile(transferedBytes);
				}
			}
		});
		uploadFileList.run();
	}
    
    /**
     * start file sync
     * @param callback
     */
    @Override
    protected void startFileSync(final CallbackFileSync callback) {
    	// Main sync run, in three phases chained through callbacks: analysis of every local sync
    	// folder, then removals, downloads and uploads in that order, then a rebuild of the stored
    	// file records. The counters and lists it fills, such as localSyncFolderSize,
    	// analysisFileList, removeFileList and the success and fail lists, are inherited fields
    	// shared by all the callbacks below.
    	Log.i(TAG, "=========================startFileSync=========================");
    	Log.i(TAG, "startFileSync:" + profileName + ":" + syncStatus);
    	// Only TO_START proceeds; from any other status, for example a run already in progress,
    	// the call does nothing and the callback is never invoked.
    	if (syncStatus == TO_START) {
    		syncStatus = START;
    		if (mDatabaseHelper == null) {
        		mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
        	}
        	// Saving START first makes every database status check below see the run as active.
        	mDatabaseHelper.setProfileStatus(FileSyncHostOneDrive.this);
        	
    		// One listing per local sync folder is started here; the listings run in the
    		// background and can finish in any order.
    		for(int i=0;i<localSyncFolder.size();i++) {
    			// The stored status is re-read before each folder; if it changed, the run is
    			// stopped and the lists gathered so far are reported.
    			if(mDatabaseHelper.getProfileById(profileID).syncStatus != START){
    				syncStatus = TO_STOP;
    				stopFileSync();
    				callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
    				break;
    			}
    			
    			// Each local folder pairs with a remote folder of the same name directly under the
    			// remote sync folder: local folder 'Photos' with remote '/Backup/' is compared
    			// against '/Backup/Photos/'. The remote sync folder's id is passed as the parent
    			// in which that child is looked up by name.
    			listFiles(localSyncFolder.get(i).folderName, localSyncFolder.get(i).folderPath, remoteSyncFolder.folderPath + localSyncFolder.get(i).folderName + "/", remoteSyncFolder.folderPathID, new FileSyncHost.CallbackListFiles() {
            		public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
            			if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
            				syncStatus = TO_STOP;
                            stopFileSync();
                            
                            callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
            			} else synchronized (analysisFileList) {
            				totalFileSize += totalSize;
							totalRemoteFileSize += remoteSize;
							
							if (fileSyncFile != null) {
								analysisFileList.add(fileSyncFile);
							}
                            // Analysis progress goes out at most once per 500 ms; files added in
                            // between appear in the next report.
                            if (callback != null && System.currentTimeMillis() - lastDate > 500L) {
                            	callback.onProgressUpdateAnalysis(analysisFileList, totalFileSize, totalRemoteFileSize);
                            	lastDate = System.currentTimeMillis();
                            }
            			}
            		}
            		
            		// Called once per local sync folder; only the call that brings
            		// localSyncFolderSize up to the folder count goes on, so the decision phase
            		// runs once, after every folder is listed. With three folders the first two
            		// calls raise the counter to 1 and 2 and return, and the third reaches 3 and
            		// proceeds. The counter is reset to zero after the upload phase so the record
            		// phase can reuse it.
            		public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
            			boolean lastFolder;
            			// Increment and comparison share the instance lock, so two folders
            			// finishing together cannot both, or neither, see the final count.
            			synchronized (FileSyncHostOneDrive.this) {
            				lastFolder = ++localSyncFolderSize == localSyncFolder.size();
            			}
            			if (lastFolder) {
            				
            				// Puts each analysed file into at most one of the remove, download and
            				// upload lists by its dates. The listings already shifted dates where
            				// the stored row shows that only one side changed, so a plain
            				// comparison picks the direction here. A stop request seen at any file
            				// ends the run with the lists gathered so far.
            				for (int i=0;i<analysisFileList.size();i++) {
            					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                    				syncStatus = TO_STOP;
                    				stopFileSync();
                    				
                    				callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
                    				return;
                    			}
            					
            					fileSyncFile = analysisFileList.get(i);
            					// Both dates zero marks a file a listing flagged for deletion: the
            					// local listing zeroes localFileDate of a local file the stored
            					// record shows as deleted on OneDrive, and the remote listing
            					// zeroes remoteFileDate of a remote file shown as deleted locally.
            					// In both cases the other date is already zero because that side
            					// had no copy.
            					if (fileSyncFile.localFileDate == 0 && fileSyncFile.remoteFileDate == 0) {
            						removeFileList.add(fileSyncFile);
            					} else {
            						// A remote copy newer than the local one by more than 1000 ms
            						// queues a download. For example, local 10 000 and remote 11
            						// 500 gives -1500, so the file is downloaded. Differences of
            						// up to a second count as equal, so clock rounding alone
            						// starts no transfer. Only a two-way sync downloads.
            						if (syncType == BI_DIRECTIONAL && fileSyncFile.localFileDate - fileSyncFile.remoteFileDate < -1000L) {
	            						fileSyncFile.syncType = DOWNLOAD;
	            						downloadFileList.add(fileSyncFile);
	            						syncTotalBytes += fileSyncFile.remoteFileLength;
	            					}
	            					
	            					// The mirror rule queues an upload when the local copy is
	            					// newer by more than a second, in every sync type. A local
	            					// file with no remote copy has remoteFileDate 0, so any real
	            					// local date uploads it.
	            					if (fileSyncFile.remoteFileDate - fileSyncFile.localFileDate < -1000L) {    						
	            						fileSyncFile.syncType = UPLOAD;
	            						uploadFileList.add(fileSyncFile);
	            						// syncTotalBytes sums the size of whichever side is being
	            						// sent; progress reports set it against
	            						// syncTransferedBytes.
	            						syncTotalBytes += fileSyncFile.localFileLength;
	            					}
            					}
							}

            				if (callback != null) {
                            	// The three planned lists are reported before any transfer begins.
                            	callback.onPostExecuteAnalysis(downloadFileList, uploadFileList, removeFileList);
                            	try {
									// A fixed two-second pause on this thread between the plan
									// report and the first transfer progress report.
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
                            	callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
                            	
                            	// Callback of the removal batch: its onPostExecute starts the
                            	// downloads, whose onPostExecute starts the uploads, so the three
                            	// batches never overlap.
                            	CallbackFileList removeCallback = new CallbackFileList(){
                            		public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                                    	if(callback != null) {
                                    		// Each progress call swaps in the batch's own growing
                                    		// complete list, so every report shows the current
                                    		// set.
                                    		removeCompleteFileList = completeFileList;
                                    		callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList,  uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
                                    	}
                                    }
                                    
                                    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
                                    	removeSuccessFileList = successFileList;
                                    	removeFailFileList = failFileList;

                                		// Downloads start only after every removal has reported.
                                		DownloadFileList dlFileList = new DownloadFileList(downloadFileList, new CallbackFileList() {
									    	public void onProgressUpdate(List<FileSyncFile> completeFileList) {
									    		if (callback != null) {
									    			downloadCompleteFileList = completeFileList;
									    			callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList,  uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
									    		}
										    }
										    
										    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
										    	if (callback != null) {
									    			downloadSuccessFileList = successFileList;
									    			downloadFailFileList = failFileList;
									    			
									    			// Uploads start only after every download has
									    			// reported.
									    			UploadFileList ulFileList = new UploadFileList(uploadFileList, new CallbackFileList() {
												    	public void onProgressUpdate(List<FileSyncFile> completeFileList) {
												    		if (callback != null) {
												    			uploadCompleteFileList = completeFileList;
												    			callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList,  uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
												    		}
													    }
													    
													    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
													    	if (callback != null) {
												    			uploadSuccessFileList = successFileList;
												    			uploadFailFileList = failFileList;
												    			
												    			// Final report to the caller; it is sent before the
												    			// file records are rebuilt, so records can still be
												    			// written after the caller sees the run end.
												    			callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList, removeFailFileList);
												    		}
													    	
				                                			// localSyncFolderSize becomes the finished counter
				                                			// for the record listings, and the exception flag
				                                			// they OR into starts clear.
				                                			localSyncFolderSize=0;
				                                			isRecordListException = false;
		                                        			for(int n=0;n<localSyncFolder.size();n++){
		                                        				// Lists every remote file under each sync folder as
		                                        				// a record stamped with the current time; the next
		                                        				// run compares file dates with these stamps to tell
		                                        				// deletions from new or changed files.
		                                        				listFileRecord(localSyncFolder.get(n).folderName, localSyncFolder.get(n).folderPath, remoteSyncFolder.folderPath + localSyncFolder.get(n).folderName + "/", remoteSyncFolder.folderPathID, new FileSyncHost.CallbackListRecordFiles() {

		             		                                        	public void onProgressUpdate(FileSyncFile fileSyncFile) {}
		             		                                        	
		             		                                            public void onPostExecute(List<FileSyncFileRecord> fileSyncFolderList, boolean isException) {
		             		                                            	boolean lastFolder;
		             		                                            	synchronized (FileSyncHostOneDrive.this) {
		             		                                            		// Records from all folders accumulate in one shared
		             		                                            		// list under the instance lock, together with the
		             		                                            		// count of finished folders.
		             		                                            		allfileSyncFileRecordList.addAll(fileSyncFolderList);
		             		                                            		isRecordListException |= isException;
		             		                                            		lastFolder = ++localSyncFolderSize == localSyncFolder.size();
		             		                                            	}
		             		                                            	// Stored records are replaced only when every sync
		             		                                            	// folder finished, at least one record came back,
		             		                                            	// and no folder's listing raised an exception. A
		             		                                            	// partial listing never wipes the table.
		             		                                            	if(lastFolder && allfileSyncFileRecordList.size()>0 && !isRecordListException){
		     		                                                    		// The profile's stored records are replaced: the old
		     		                                                    		// set is removed, then each new record is written
		     		                                                    		// one at a time.
		     		                                                    		mDatabaseHelper.removeFileRecordByProfile(profileID);
		             		                                            		for(int k = 0;k<allfileSyncFileRecordList.size();k++){
		             		                                            			FileSyncFileRecord mFileSyncFileRecord = allfileSyncFileRecordList.get(k);
		             		                                            			mDatabaseHelper.setFileRecord(mFileSyncFileRecord);
		             		                                            		}		                                		                                        							
		             		                                            	}
		             		                                            	
		             		                                            }
                                        					});
		                                        		}
		                                        		// The run is marked stopped right after the record
		                                        		// listings are started, not when they finish;
		                                        		// stopFileSync then saves the status and restarts
		                                        		// polling.
		                                        		syncStatus = TO_STOP;
		                                    			stopFileSync();
													    }
													    
												    	// Byte progress carries the run-wide total received
												    	// from the task, together with the current lists.
												    	public void onProgressUpdateFile(long transferedBytes) {
												    		if (callback != null) {
												    			callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList,  uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, transferedBytes);
												    		}
												    	}
												    });
									    			ulFileList.run();
									    		}
										    }
										    
										    public void onProgressUpdateFile(long transferedBytes) {
										    	if (callback != null) {
									    			callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList,  uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, transferedBytes);
									    		}
										    }
									    });
									    dlFileList.run();
                                    }
                                    
                                    public void onProgressUpdateFile(long transferedBytes) {
                                    	if (callback != null) {
                                			callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList,  uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes, transferedBytes);
                                		}
                                    }
                                };
                                
                                // Removal is the first transfer phase and runs even with an empty
                                // removeFileList, since an empty batch reports at once and the
                                // chain continues.
                                RemoveFileList rmFileList = new RemoveFileList(removeFileList, removeCallback);
                                rmFileList.run();
            				}	            				
            			}
            		}
            	});
    		}
    	}
    }
    
    /**
     * stop file sync
     */
    @Override
	public void stopFileSync() {
		// Completes a stop only from TO_STOP: the status becomes STOP, the current time is
		// formatted into lastModifiedDate, fileSyncType becomes AUTO, the profile is saved and
		// polling is restarted for this profile. From any other status it only logs, so calls
		// after the first do nothing.
		Log.i(TAG, "stopFileSync");
		if (syncStatus == TO_STOP) {
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			if (mDatabaseHelper == null)
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
			
			fileSyncType = AUTO;
			mDatabaseHelper.setProfileStatus(FileSyncHostOneDrive.this);		
			
			FileSyncPolling.startPollingServiceByID(mContext, mDatabaseHelper, this);
			Log.i(TAG, "=========================stopFileSync=========================");
		}
	}
	
    @Override
	public void stopFileSync(Context context) {
		// Same steps as stopFileSync, but the passed context is used for the database helper and
		// the polling service instead of the stored mContext.
		if (syncStatus == TO_STOP) {
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			if (mDatabaseHelper == null)
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
			
			fileSyncType = AUTO;
			mDatabaseHelper.setProfileStatus(FileSyncHostOneDrive.this);		
			
			FileSyncPolling.startPollingServiceByID(context, mDatabaseHelper, this);
			Log.i(TAG, "=========================stopFileSync=========================");
		}
	}
	
	/**
	 * Like stopFileSync from TO_STOP, but saves through updateProfileByHostType and neither
	 * changes fileSyncType nor restarts polling. mDatabaseHelper must already be set, since it is
	 * not created here.
	 */
	public void stopAllFileSync() {
		if (syncStatus == TO_STOP) {
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			mDatabaseHelper.updateProfileByHostType(FileSyncHostOneDrive.this);
			Log.i(TAG, "=========================stopAllFileSync=========================");
		}
	}
	
	/**
	 * Starts a ListRemoteFileRecordAsyncTask on the shared thread pool and relays its progress and
	 * final list with the exception flag.
	 */
	protected void listFileRecord(String localDirName, String localDirPath, String remoteDirPath, String remotePathID, final CallbackListRecordFiles callback) {

		// A fresh list per folder; startFileSync merges each result into
		// allfileSyncFileRecordList.
		List<FileSyncFileRecord> allfileSyncFileRecordList = new ArrayList<FileSyncFileRecord>();
	    ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(allfileSyncFileRecordList, localDirName,  localDirPath, remoteDirPath, remotePathID, new CallbackListRecordFiles(){

	    	public void onProgressUpdate(FileSyncFile fileSyncFile) {
				if(callback != null) {
					callback.onProgressUpdate(fileSyncFile);
				}
	    	}

	        public void onPostExecute(List<FileSyncFileRecord> fileSyncFileList, boolean isException) {
	        	if (callback != null) {
					callback.onPostExecute(fileSyncFileList, isException);
				}
	        }
		});
		listRemoteFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
    /**
     * Only space matters for this host: the quota check runs in the background against OneDrive,
     * and the local space, address and credential arguments play no part.
     */
    @Override
    public void checkSpace(long space, long localSpace, String ip, String username, String password, FileSyncFolder remoteSyncFolder, CallbackError callback) {
        CheckSpaceAsyncTask checkSpaceAsyncTask = new CheckSpaceAsyncTask(space, callback);
        checkSpaceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * delete file by name in a background thread
     * @param fileName file name
     * @param parentId folder which file inside
     */
    public void deleteFileByID(final String fileName, final String parentId) {
        
        // Fire-and-forget deletion on a new thread: the non-folder item named fileName inside
        // parentId is looked up and deleted with a blocking call. Nothing is reported back; a
        // missing file or failed delete is only printed.
        Runnable r = new Runnable() {
            public void run() {
                String id = getIdByTitle(fileName, parentId, false);
                if (id != null) {
                    try {
                        client.delete(id);
                    } catch (LiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread mThread = new Thread(r);
        mThread.start();
    } 
    
    /**
     * upgrade database
     * @param fileSyncHost
     */
    @Override
    public void upgradeDB(FileSyncHost fileSyncHost) {
        // Runs UpgradeDBAsyncTask on the shared pool, which rebuilds the host's stored folder as a
        // chain with OneDrive ids.
        UpgradeDBAsyncTask upgradeDBAsyncTask = new UpgradeDBAsyncTask(fileSyncHost);
        upgradeDBAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * create new folder 
     * @param folder parent folder
     * @param callback
     */
    @Override
	public void newFolder(String username, String folderName, FileSyncFolder folder, CallbackError callback) {
		// Creates folderName inside folder in the background; username has no role for this host.
		CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(folderName, folder, callback);
		createFolderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    
    /**
     * Download a file from OneDrive into the local directory
     *
     * the file id is looked up by name in the remote folder, then its source url is read into the local file.
     * if the sync is stopped, the download returns false.
     */

    public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * Outcome handed to the callback; true only when downloadFileFromOneDrive returned true.
    	 */
    	private boolean result = false;
    	private long mBytes = 0;
    	/**
    	 * Time of the last byte-progress report, used to send at most one report per second.
    	 */
    	private long udpTime = 0;
    	private CallbackFile callback;
    	private FileSyncFile fileSyncFile;

    	public DownloadFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback) {
        	this.callback = callback;
        	this.fileSyncFile = fileSyncFile;
        }
    	
    	/**
    	 * Runs the download and reports to callback in finally, so the batch counts this file even
    	 * when an exception escapes. The AsyncTask's own return value is always false; the
    	 * callback is the only result channel.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		try {
    			if(downloadFileFromOneDrive(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID)){
    				result = true;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			if(callback != null) {
    				callback.onPostExecute(fileSyncFile, result);
    			}
    		}
    		return false;
    	}
    	
    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
    	}
    	
        /**
         * Blocking download of one file. Names that are not one plain component, empty arguments
         * and a stopped run return false before any database row is written. Otherwise the file
         * row is marked SYNCING, the remote item is found by name, its 'source' URL is read, and
         * the content is streamed in 1 KiB chunks into a temporary file that replaces the target
         * only on success. Each chunk adds to syncTransferedBytes and to the file's transferred
         * count, and rechecks the stop status.
         */
        public boolean downloadFileFromOneDrive(String fileName, String localDirPath, String remoteDirPathID) {
    		boolean result = false;
    		File localFileHandle = null;
    		File partFile = null;
    		InputStream inputs = null;
    		OutputStream outputs = null;
            String fileId = null;
            if (!isPlainFileName(fileName)) {
                return false;
            }
    		
    		if (fileName != null && !"".equals(fileName.trim())) {
    			if (localDirPath != null && !"".equals(localDirPath.trim())) {
    				if (remoteDirPathID != null && !"".equals(remoteDirPathID.trim())) {
    					try {
    						if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
    							return false;
                            }
    						
                            File localDir = new File(localDirPath);
                            if(!localDir.exists()){
                            	// Missing local directories are created, so files from nested
                            	// remote folders have somewhere to go.
                            	localDir.mkdirs();
                            }
                            
                            fileSyncFile.profileID = profileID;
                            fileSyncFile.modifiedFileDate = new Date().getTime();
                            fileSyncFile.syncStatus = SYNCING;
                            fileSyncFile.fileTransferedBytes = 0;
                            // setFile returns the stored row, which replaces the local object so
                            // the later updateFile calls address that row.
                            fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);
                            
                            // The target path is plain concatenation, so localDirPath must end
                            // with a separator: '/sdcard/A/' and 'b.txt' give '/sdcard/A/b.txt'.
                            localFileHandle = new File(localDirPath + fileName);
                            // The download goes to a temporary file beside the local one and takes
                            // its place only when complete, so a failed download leaves the local
                            // copy as it was.
                            partFile = File.createTempFile(".download", ".part", localDir);
                            outputs =  new FileOutputStream(partFile);
                            
                            // The item id is looked up by name at download time, not taken from
                            // the listing.
                            fileId = getIdByTitle(fileName, remoteDirPathID, false);
                            
                            // The item's metadata supplies the 'source' URL, which is then read
                            // with a plain URL stream.
                            JSONObject object = client.get(fileId).getResult();
	    					String sourceurl = object.optString("source");
							// Without a source URL nothing is read and result stays false, so the
							// temporary file is deleted in finally.
							if (sourceurl != null && sourceurl.length() > 0) {
								URL url = new URL(sourceurl);
				            	inputs = url.openStream();
								int bytes = 0;
			                    byte[] buffer = new byte[1024];
			                    while((bytes = inputs.read(buffer)) != -1) {
			                    	// On a stop request the partial download is closed and
			                    	// deleted, and the download ends as failed.
			                    	if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
										outputs.close();
										partFile.delete();
										return false;
		                            }
			                    	outputs.write(buffer, 0, bytes);
			                    	syncTransferedBytes += bytes;
									// Byte progress goes out at most once a second and carries the
									// run-wide total, not this file's count.
									if(callback != null && (System.currentTimeMillis() - udpTime) > 1000L) {
										 udpTime = System.currentTimeMillis();
										 callback.onProgressUpdateFile(syncTransferedBytes);
					                }
									fileSyncFile.fileTransferedBytes += bytes;
									// The file row is updated after every chunk, so the database
									// shows partial progress.
									mDatabaseHelper.updateFile(fileSyncFile);
								}
			                    
			                    result = true;
							}
    					} catch (Exception e) {
    						result = false;
    						e.printStackTrace();
    					} finally {
    						try {
    							if (outputs != null) {
    								// Output is flushed and closed before the rename, so the full
    								// content is on disk when it replaces the local file.
    								outputs.flush();
    								outputs.close();
                                }
    							if (inputs != null) {
    								inputs.close();
                                }
    							// On success the stored row takes its dates and sizes from
    							// OneDrive and the written file. This lets the next run see the
    							// pair as in sync. On failure the partial download is deleted.
    							result = result && partFile.renameTo(localFileHandle);
    							if (result) {
    								// A second metadata read takes OneDrive's client_updated_time
    								// and size, so the stored remote date is the value the next
    								// listing will compare against.
    								JSONObject object = client.get(fileId).getResult();
    								fileSyncFile.remoteFileDate = Utils.parseDate(object.optString("client_updated_time")).getTime();
                                    fileSyncFile.remoteFileLength = object.optLong("size");
                                    // The local date is read after the rename, so it is the new
                                    // file's own modification time.
                                    fileSyncFile.localFileDate = localFileHandle.lastModified();
                                    fileSyncFile.localFileLength = localFileHandle.length();
                                    fileSyncFile.syncStatus = SUCCESS;
                                    mDatabaseHelper.updateFile(fileSyncFile);
    							} else {
    								// A failed download leaves the row as FAIL; the local file, if
    								// any, is untouched because only the temporary file is
    								// removed.
    								fileSyncFile.syncStatus = FAIL;
    								mDatabaseHelper.updateFile(fileSyncFile);
    								partFile.delete();
    							}
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    					}
    				}
    			}
    		}
    		return result;
    	}
    }

    /**
     * Download file list which may contains one file or a lot of files
     * 
     * @param downloadFileList file list
     *
     */
    public class DownloadFileList {
        /**
         * Files finished so far in completion order; when its size reaches the input size the
         * final report goes out.
         */
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();

        private List<FileSyncFile> fileSyncFileList;
        private CallbackFileList callback;

        public DownloadFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        /**
         * Starts one DownloadFileAsyncTask per file, each on its own new cached thread pool, after
         * waitQueuedTasks and with the shared taskCount raised before each start and lowered in
         * each task's callback. A 50 ms pause follows each start. Before each file the stored
         * status is checked; once the run is stopped, the lists so far are reported and no more
         * files start.
         */
        protected void run() {
            try {
                for (int i = 0; i < fileSyncFileList.size(); i++) {
                	if(mDatabaseHelper.getProfileById(profileID).syncStatus != START){
                		callback.onPostExecute(successFileList, failFileList);
                		break;
                	}
                	
                    DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(fileSyncFileList.get(i), new CallbackFile() {
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                        	// taskCount is guarded by the FileSyncHost class lock, which every
                        	// batch and listing in the host shares.
                        	synchronized (FileSyncHost.class) { taskCount--; }

                            // Completions from parallel tasks are serialized on completeFileList,
                            // so counting and the final report happen once.
                            if(callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                                fileSyncFile.profileID = profileID;

                                if (result) {
                                    successFileList.add(fileSyncFile);
                                    // Only successes trigger a progress report; failures are added
                                    // to failFileList without one.
                                    callback.onProgressUpdate(completeFileList);
                                } else {
                                    failFileList.add(fileSyncFile);
                                }

                                // The final report fires on whichever completion comes last; with
                                // three files it fires on the third, in any order.
                                if (completeFileList.size() == fileSyncFileList.size()) {
                                	callback.onPostExecute(successFileList, failFileList);
                                }
                            }
                        }

                        public void onProgressUpdateFile(long transferedBytes) {
                        	if (callback != null) {
                            	callback.onProgressUpdateFile(transferedBytes);
                        	}
                        }
                    });
                    
                    // Each start first blocks in waitQueuedTasks, inherited from FileSyncHost, and
                    // only then raises taskCount.
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    downloadFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                    try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }

                // An empty list never enters the loop, so the final report is sent here.
                if(fileSyncFileList.size() == 0){
                	callback.onPostExecute(successFileList, failFileList);
                }
            } catch (Exception e) {
                // On an unexpected error the partial lists are reported, so the chain waiting on
                // this batch can continue.
                if(callback != null) {
                    callback.onPostExecute(successFileList, failFileList);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * get an id by path in the background
     */
    public class GetIdByPathAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * Id found by getIdByPath, or null; handed to the callback on the main thread in
    	 * onPostExecute.
    	 */
    	private String id = null;
    	private String path;
    	private boolean isFolder;
    	private CallbackGetId callback;

    	public GetIdByPathAsyncTask(String path, boolean isFolder, CallbackGetId callback) {
    		this.path = path;
    		this.isFolder = isFolder;
    		this.callback = callback;
    	}

    	/**
    	 * getIdByPath makes one blocking request per path segment, so it runs here off the main
    	 * thread.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		id = getIdByPath(path, isFolder);
    		return false;
    	}

    	protected void onPostExecute(Boolean result){
    		if(callback != null) {
    			callback.onPostExecute(id);
    		}
    		super.onPostExecute(result);
    	}
    }

	/**
	 * Upload a local file to the remote folder; a remote file with the same name is deleted first.
	 * If the remote folder id is unknown, the folder path is created.
	 */
	public class UploadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private CallbackFile callback;
    	private FileSyncFile fileSyncFile;
    	private String path;
    	/**
    	 * Bytes already counted from this upload, so each progress event adds only the new part to
    	 * syncTransferedBytes.
    	 */
    	private long mBytes = 0;
		private long udpTime = 0;
		/**
		 * Outcome passed to the callback; written on the thread that handles completion.
		 */
		private boolean result = false;
    	
    	public UploadFileAsyncTask(FileSyncFile fileSyncFile, CallbackFile callback) {
        	this.callback = callback;
        	this.fileSyncFile = fileSyncFile;
        }
    	
    	/**
    	 * Starts the upload; the outcome arrives later through callback, possibly from another
    	 * thread, not through the return value.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		uploadFileToOneDrive(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPath, fileSyncFile.remoteDirPathID);
    		return false;
    	}

    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
    	}
    	
        /**
         * Uploads one local file. Empty arguments or a stopped run report false at once. Otherwise
         * the file row is marked SYNCING, the remote folder id is taken as given or built from
         * remoteDirPath when null, any remote file of the same name is deleted with a blocking
         * call, and uploadAsync sends the file. Completion, failure, a stop during transfer and
         * errors before the upload each report through callback.
         */
        public void uploadFileToOneDrive(final String fileName, final String localDirPath, final String remoteDirPath, final String remoteDirPathID) {
    		if (fileName != null && !"".equals(fileName.trim())) {
    			if (localDirPath != null && !"".equals(localDirPath.trim())) {
    				if (remoteDirPath != null && !"".equals(remoteDirPath.trim())) {
    					
    					result = false;
    					final File localFile = new File(localDirPath + fileName);
                		try {
                			if(mDatabaseHelper.getProfileById(profileID).syncStatus != START){
                				if(callback != null) {
        							callback.onPostExecute(fileSyncFile, false);
        						}
        					}else{
        						fileSyncFile.profileID = profileID;
	                            fileSyncFile.syncStatus = SYNCING;
	                            fileSyncFile.fileTransferedBytes = 0;
	                            fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);

	                			String remoteDir = null;
	                			
	                			if (remoteDirPathID == null) {
	                				// With no known id the whole folder path is created, reusing
	                				// segments that already exist, by createFolderByPath.
	                				remoteDir = createFolderByPath(remoteDirPath);
	                			} else {
	                				remoteDir = remoteDirPathID;
	                			}
		                        String remoteFileId = getIdByTitle(fileName, remoteDir, false);
		                        if(remoteFileId != null){
		                            // The old copy is deleted first, so no remote file of this
		                            // name exists until the upload completes.
		                            client.delete(remoteFileId);
		                        }
		                        
		                        final String deleteParentId = remoteDir;
		                        client.uploadAsync(remoteDir, fileName, localFile, new LiveUploadOperationListener() {
		                        	public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
		                            	if (callback != null) {
		                                	callback.onPostExecute(fileSyncFile, false);
		                                }
		                            }
		                            
		                            public void onUploadCompleted(LiveOperation operation) {
		                                // The metadata lookups after completion are blocking and
		                                // run on a new thread.
		                                new Thread() {
		                                    public void run() {
		                                        super.run();
		                                        try {
		                                            // operation.getPath() is used as the parent id in
		                                            // which the new file is found by name.
		                                            String uploadedFileId = getIdByTitle(fileName, operation.getPath(), false);
		    	                                    JSONObject object = client.get(uploadedFileId).getResult();
		    	                                    // Remote date and size come from OneDrive and local
		    	                                    // date and size from the file, so the next
		    	                                    // comparison finds the two sides equal.
		    	                                    fileSyncFile.remoteFileDate = Utils.parseDate(object.optString("client_updated_time")).getTime();
		    		                                fileSyncFile.remoteFileLength = object.optLong("size");
		    		                                fileSyncFile.localFileDate = localFile.lastModified();
		    		                                fileSyncFile.localFileLength = localFile.length();
		    		                                
		    		                                result = true;
		                                        } catch (Exception e) {
		                                            e.printStackTrace();
		                                            result = false;
		                                        } finally {
		                                        	if (callback != null) {
		                                            	callback.onPostExecute(fileSyncFile, result);
		                                            }
		                                        }
		                                    }
		                                }.start();
		                            }
		                            
		                            public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
		                            	// A stop during upload deletes the partial remote file on
		                            	// a background thread, cancels the operation and reports
		                            	// failure.
		                            	if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
		                            		deleteFileByID(fileName, deleteParentId);
		                            		operation.cancel();
		                            		callback.onPostExecute(fileSyncFile, false);
		                            	} else {
		                            		// Progress events give the cumulative bytes sent, so
		                            		// only the change since the last event is added: with
		                            		// 10 000 total, 4 000 remaining and 3 000 already
		                            		// counted, 6 000 are sent and 3 000 more are added.
		                            		syncTransferedBytes += (totalBytes - bytesRemaining) - mBytes;
		                            		if(callback != null && (System.currentTimeMillis() - udpTime) > 1000L) {
												 udpTime = System.currentTimeMillis();
												 callback.onProgressUpdateFile(syncTransferedBytes);
							                }
		                            		mBytes = (totalBytes - bytesRemaining);
		                            	}
		                            	// The row's transferred count is stored even after a stop
		                            	// request.
		                            	fileSyncFile.fileTransferedBytes = totalBytes - bytesRemaining;
		                            	mDatabaseHelper.updateFile(fileSyncFile);
		                            }
		                        });
        					}
                		}catch (Exception e) {
                			if(callback != null) {
            					callback.onPostExecute(fileSyncFile, false);
            				}
                			e.printStackTrace();
                		}
                	}else{
                		if(callback != null) {
        					callback.onPostExecute(fileSyncFile, false);
        				}
                	}
    			}else{
    				if(callback != null) {
    					callback.onPostExecute(fileSyncFile, false);
    				}
    			}
    		}else{
    			if(callback != null) {
					callback.onPostExecute(fileSyncFile, false);
				}
    		}
    	}
    }

    /**
     * Upload file list which may contains one file or a lot of files
     * @param uploadFileList file list
     */
	public class UploadFileList {
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
        private List<FileSyncFile> fileSyncFileList;
        private CallbackFileList callback;
        
        public UploadFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }
        
        /**
         * Same scheduling as DownloadFileList: one UploadFileAsyncTask per file on its own cached
         * pool, gated by waitQueuedTasks and taskCount, with a stop check before each file and a
         * 50 ms pause after each start.
         */
        protected void run() {
            try {
            	for (int i = 0; i < fileSyncFileList.size(); i++) {
            		if (mDatabaseHelper.getProfileById(profileID).syncStatus != START){
                		callback.onPostExecute(successFileList, failFileList);
                		break;
                	}
            		
            		UploadFileAsyncTask uploadFileAsyncTask = new UploadFileAsyncTask(fileSyncFileList.get(i), new CallbackFile(){
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                        	synchronized (FileSyncHost.class) { taskCount--; }
                            if(callback != null) synchronized (completeFileList) {
                            	completeFileList.add(fileSyncFile);
                                fileSyncFile.profileID = profileID;
                                
                                if(result){
                                	// The final status is written here because the upload task
                                	// leaves the row as SYNCING.
                                	fileSyncFile.syncStatus = SUCCESS;	  
                                	mDatabaseHelper.updateFile(fileSyncFile);
                                	successFileList.add(fileSyncFile);
                                	callback.onProgressUpdate(completeFileList);
                                }else{
                                	fileSyncFile.syncStatus = FAIL;
                                	mDatabaseHelper.updateFile(fileSyncFile);
                                	failFileList.add(fileSyncFile);
                                }
                                
                                if(completeFileList.size() == fileSyncFileList.size()){
                                	callback.onPostExecute(successFileList, failFileList);
                                }
                            }
                        }
                        
                        public void onProgressUpdateFile(long transferedBytes) {
                        	if (callback != null) {
                            	callback.onProgressUpdateFile(transferedBytes);
                            }
                        }
                    });
                 
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    uploadFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                    try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
                
                if(fileSyncFileList.size() == 0){
                	callback.onPostExecute(successFileList, failFileList);
                }
            
            } catch (Exception e) {
            	if (callback != null) {
            		callback.onPostExecute(successFileList, failFileList);
                }
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * Remove file which is deleted by user
     *
     *
     */
    public class RemoveFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private CallbackFile callback;
    	private FileSyncFile fileSyncFile;
    	private boolean result = false;
    	DropboxAPI.UploadRequest mRequest = null;
    	
    	public RemoveFileAsyncTask(FileSyncFile fileSyncFile, CallbackFile callback) {
        	this.callback = callback;
        	this.fileSyncFile = fileSyncFile;
        }
    	
    	/**
    	 * DELETE_REMOTE items are removed on OneDrive and report from the delete listener, so
    	 * finally skips them to avoid a second report; every other type deletes the local file and
    	 * reports here.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		try {
    			if(fileSyncFile.syncType == DELETE_REMOTE){
    				removeFileFromRemote(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID, fileSyncFile.syncType);
    			}else{
    				if(removeFileFromLocal(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID, fileSyncFile.syncType)){
        				result = true;
        			}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			if(callback != null && fileSyncFile.syncType != DELETE_REMOTE) {
    				callback.onPostExecute(fileSyncFile, result);
    			}
    		}
    		
    		return false;
    	}
    	
    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
    	}
    	
    	/**
    	 * Deletes the remote copy of a file deleted locally. callback must be non-null, since the
    	 * early exits call it directly; each empty argument or a stopped run reports false.
    	 */
    	public void removeFileFromRemote(String fileName, String localDirPath, String remoteDirPathID, int removeType) {
    		if (fileName == null || "".equals(fileName.trim())) {
    			callback.onPostExecute(fileSyncFile, false);
    			return;
    		}
    		
    		if (localDirPath == null || "".equals(localDirPath.trim())) {
    			callback.onPostExecute(fileSyncFile, false);
    			return;
    		}
    		
    		if (remoteDirPathID == null || "".equals(remoteDirPathID.trim())) {
    			callback.onPostExecute(fileSyncFile, false);
    			return;
    		}
            
    		if(mDatabaseHelper.getProfileById(profileID).syncStatus != START){
    			callback.onPostExecute(fileSyncFile, false);
    			return;
			}
            
            try {
            	// Only non-folder items are matched, so a folder with the same name is never
            	// deleted here.
            	String remoteFileId = getIdByTitle(fileName, remoteDirPathID, false);
                if(remoteFileId != null){
                	client.deleteAsync(remoteFileId, new LiveOperationListener() {
    					public void onError(LiveOperationException exception, LiveOperation operation) {
    						if (callback != null) {
                            	callback.onPostExecute(fileSyncFile, false);
                        	}
    					}

    					public void onComplete(LiveOperation operation) {
    						if (callback != null) {
                            	callback.onPostExecute(fileSyncFile, true);
                        	}
    					}
    				});
                } else {
                	// No remote file of that name was found: the removal is reported as
                	// failed, so the list still completes.
                	callback.onPostExecute(fileSyncFile, false);
                }
            } catch (Exception e) {
            	callback.onPostExecute(fileSyncFile, false);
                e.printStackTrace();
            }
    	}
    	
    	/**
    	 * Deletes the local file for a removal item while the run is active. Returns true once
    	 * delete has been called on an existing file; a missing file or rejected name returns
    	 * false.
    	 */
    	public boolean removeFileFromLocal(String fileName, String localDirPath, String remoteDirPathID, int removeType) {
    		boolean result = false;
    		if (!isPlainFileName(fileName)) {
    			return false;
    		}
    		
    		// Local removal still requires a non-empty remote folder id.
    		if (fileName != null && !"".equals(fileName.trim())) {
    			if (localDirPath != null && !"".equals(localDirPath.trim())) {
    				if (remoteDirPathID != null && !"".equals(remoteDirPathID.trim())) {
    		           
    					if(mDatabaseHelper.getProfileById(profileID).syncStatus != START){
                	        return false;
        				}
		                    
		                try {
	                        File file = new File(localDirPath + fileName);
	                        if(file.exists()){
		                        file.delete();
		                        result = true;
	                        }
		                } catch (Exception e) {
		                    result = false;
		                    e.printStackTrace();
		                }
    				}
    			}
    		}
    		return result;
    	}
    }

	
	/**
     * remove file list which may contains one file or lots of files
     *
     *
     */
    public class RemoveFileList {
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
        private List<FileSyncFile> fileSyncFileList;
        private CallbackFileList callback;

        public RemoveFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        /**
         * Same scheduling as the other batches. Each outcome is written with setFile rather than
         * updateFile, and a successful remote deletion also removes the file's stored record.
         */
        protected void run() {
            try {
                for (int i = 0; i < fileSyncFileList.size(); i++) {
                	if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                		callback.onPostExecute(successFileList, failFileList);
                		break;
                	}
                	
                    RemoveFileAsyncTask removeFileAsyncTask = new RemoveFileAsyncTask(fileSyncFileList.get(i), new CallbackFile() {
        			
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                        	if(callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                            	if(result) {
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
                            	// The record is removed under the same lock, after the final
                            	// report may already have been sent.
                            	if(result && fileSyncFile.syncType == DELETE_REMOTE){
                            		mDatabaseHelper.removeFileRecord(fileSyncFile);
                            	}
                            }
                        }

                        public void onProgressUpdateFile(long transferedBytes) {
                        	if (callback != null) {
                            	callback.onProgressUpdateFile(transferedBytes);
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

                if(fileSyncFileList.size() == 0){
                	callback.onPostExecute(successFileList, failFileList);
                }
            } catch (Exception e) {
            	if (callback != null) {
            		callback.onPostExecute(successFileList, failFileList);
                }
            	e.printStackTrace();
            }
        }
    }

	/**
     * Remove remote file by id when the local file is deleted by user
     *
     *
     */
    public class RemoveObserverFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private CallbackFile callback;
    	private FileSyncFile fileSyncFile;
    	private boolean result = false;
    	private long udpTime = 0;
    	
    	public RemoveObserverFileAsyncTask(FileSyncFile fileSyncFile, CallbackFile callback) {
        	this.callback = callback;
        	this.fileSyncFile = fileSyncFile;
        }
    	
    	protected Boolean doInBackground(Void... params) {
    		try {
    			// For observer removals remoteDirPathID holds the item's own id, not a folder's:
    			// listRemoveFile builds the file with the remote item id in that slot.
    			if(removeFileFromOneDrive(fileSyncFile.remoteDirPathID)){
    				result = true;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		return false;
    	}

    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
    	}
    	
        /**
         * Deletes by id asynchronously; the outcome reaches callback from the delete listener. A
         * null or blank id returns without a request.
         */
        public boolean removeFileFromOneDrive(String remoteFileId) {
    		boolean result = false;
    		if (remoteFileId != null && !"".equals(remoteFileId.trim())){
    			try {
	            	client.deleteAsync(remoteFileId, new LiveOperationListener() {
    					public void onError(LiveOperationException exception, LiveOperation operation) {
    						if (callback != null) {
                            	callback.onPostExecute(fileSyncFile, false);
                        	}
    					}

    					public void onComplete(LiveOperation operation) {
    						if (callback != null) {
                            	callback.onPostExecute(fileSyncFile, true);
                        	}
    					}
    				});
		        } catch (Exception e) {
		            result = false;
		            e.printStackTrace();
		        }
        	}
    		return result;
    	}
    }
	
	/**
     * remove observer file list which may contains one file or lots of files
     *
     *
     */
    public class RemoveObserverFileList {
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();

        private List<FileSyncFile> fileSyncFileList;
        private CallbackFileList callback;

        public RemoveObserverFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        protected void run() {
            try {
            	// Observer removals and uploads report early, and do nothing, unless the profile
            	// status is exactly 1, the idle state after a finished sync.
            	if(mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
            		callback.onPostExecute(successFileList, failFileList);
            		return;
        		}
            	
                // One RemoveObserverFileAsyncTask per file with the usual waitQueuedTasks,
                // taskCount and 50 ms pacing, but without per-file stop checks; outcomes are
                // stored with setFile.
                for (int i = 0; i < fileSyncFileList.size(); i++) {
                    RemoveObserverFileAsyncTask removeFileAsyncTask = new RemoveObserverFileAsyncTask(fileSyncFileList.get(i), new CallbackFile() {
        			
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                        	synchronized (FileSyncHost.class) { taskCount--; }
                        	if(callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                                fileSyncFile.profileID = profileID;
                                
                            	if(result){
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
                        
                        public void onProgressUpdateFile(long transferedBytes) {
                        	if (callback != null) {
                            	callback.onProgressUpdateFile(transferedBytes);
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

                if(fileSyncFileList.size() == 0) {
                	callback.onPostExecute(successFileList, failFileList);
                }
            } catch (Exception e) {
            	if (callback != null) {
            		callback.onPostExecute(successFileList, failFileList);
                }
            	e.printStackTrace();
            }
        }
    }
    
    public class CheckSpaceAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncError error = null;
    	private CallbackError callback;
    	private long space;
    	
    	public CheckSpaceAsyncTask(long space, CallbackError callback) {
        	this.space = space;
        	this.callback = callback;
        }
    	
    	/**
    	 * Reads the OneDrive quota with a blocking call and compares its 'available' byte count
    	 * with the requested size: a request of 10 needs at least 10 485 760 bytes free. A failed
    	 * request or unparsable value reports an unknown error instead. The error, or null when
    	 * there is room, goes to callback on the main thread.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		try {
    			
                LiveOperation operation = client.get("/me/skydrive/quota");
                JSONObject result = operation.getResult(); 
    			
    			long freeSpace = Long.parseLong(result.getString("available"));  
    	        
    	        // space is given in MB. Any shortfall reports error 9.
    	        if (freeSpace < space * 1024 * 1024) {
    	        	error = new FileSyncError(FileSyncError.NOT_ENOUGH_FREE_SPACE, mContext.getString(R.string.error_not_enough_free_space));
    	        	Log.i(TAG, "" + error);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
    		}
    		
    		return false;
    	}
    	
    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);

    		if(callback != null) {
    			callback.onPostExecute(error);
    		}
    	}
    }
    
    /**
     * update database
     *
     *
     */
    public class UpgradeDBAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncHost fileSyncHost;
    	
    	public UpgradeDBAsyncTask(FileSyncHost fileSyncHost) {
        	this.fileSyncHost = fileSyncHost;
        }
    	
    	/**
    	 * Rebuilds the host's folder as a chain of FileSyncFolder objects, one per path segment,
    	 * each linked to its parent and given the OneDrive id found by name under the parent's id,
    	 * starting at 'me/skydrive'. For '/A/B/' it builds A with path '/A/' under a synthetic
    	 * root, then B with path '/A/B/' under A. Any exception skips the save.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		try {
    			Map<String, FileSyncFolder> fileSyncFolderMap = new HashMap<String, FileSyncFolder>();
    			String folderPath = fileSyncHost.fileSyncFolder.folderPath;
    			int folderType = fileSyncHost.fileSyncFolder.folderType;
    			int profileID = fileSyncHost.profileID;
    			
    			String[] folders = folderPath.split("/");
    			String mPath = "";
    			
    			for(int i=1;i<folders.length;i++){
    				FileSyncFolder fileSyncFolder = new FileSyncFolder();
    				
    				if(folders[i].length() > 0){
    					// The first segment always hangs off a fresh root with path '/', even if
    					// the map already holds an entry.
    					if(fileSyncFolderMap.containsKey(mPath) && (i>1)){
        					fileSyncFolder.parentFolder = fileSyncFolderMap.get(mPath);
        				} else {
        					fileSyncFolder.parentFolder = new FileSyncFolder("", "/", "/", FileSyncFolder.REMOTE, null);
        				}
        				mPath += "/" + folders[i];
    					fileSyncFolder.folderName = folders[i];
						fileSyncFolder.profileID = profileID;
						
    					fileSyncFolder.folderPath = mPath + "/";
						
						// The first segment is looked up under the root, deeper ones under the id
						// just found for the parent, which is null if that parent was not found.
						String id = "";
						if(i==1){
							id = "me/skydrive";
						}else{
							id = fileSyncFolder.parentFolder.folderPathID;
						}
						
    			        fileSyncFolder.folderPathID = getIdByTitle(folders[i], id, true);
    					
    					fileSyncFolder.folderType = folderType;
    					
    					fileSyncFolderMap.put(mPath, fileSyncFolder);
    				}
					// Assigned on every iteration, so the folder from the final segment is the one
					// saved.
					fileSyncHost.fileSyncFolder = fileSyncFolder;
    			}
    			
    			// The rebuilt folder is written through the static addFolder with the whole host.
    			FileSyncDatabaseHelper.DatabaseHelper.addFolder(fileSyncHost);
    			
    		} catch (Exception e) {
    			e.printStackTrace();

    		}

    		return false;
    	}

    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
    	}
    }

    
    /**
     * create folder in the given remote folder
     * 
     */
    public class CreateFolderAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private FileSyncError error = null;
    	private CallbackError callback;
    	private FileSyncFolder folder;
    	private String folderName;
    	
    	public CreateFolderAsyncTask(String folderName, FileSyncFolder folder, CallbackError callback) {
        	this.folderName = folderName;
        	this.folder = folder;
        	this.callback = callback;
        }
    	
    	/**
    	 * Looks for a folder of this name directly inside the given folder's id; if one exists,
    	 * FOLDER_ALREADY_EXISTS is reported and nothing is created, otherwise a blocking POST
    	 * creates it. Errors go to callback on the main thread, null meaning created.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		try {
    			String endFolderId = folder.folderPathID;
    			
    			String id;

                id = getIdByTitle(folderName, endFolderId, true);
                if (id != null) {
                	error = new FileSyncError(FileSyncError.FOLDER_ALREADY_EXISTS, mContext.getString(R.string.error_folder_already_exists));
                    endFolderId = id;
                } else {
                    // This local JSONObject shadows the folder field inside this block.
                    JSONObject folder = new JSONObject();
                    folder.put("name", folderName);
                    LiveOperation operation = client.post(endFolderId, folder);
                    JSONObject result = operation.getResult();
                    endFolderId = result.optString("id");
                }
                
        		if (endFolderId == null) {
        			error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
        		}
    		} catch (Exception e) {
    			e.printStackTrace();
    			error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
    		}
    		
    		return false;
    	}
    	
    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);

    		if(callback != null) {
    			callback.onPostExecute(error);
    		}
    	}
    	
    }
    
    /**
     * returns an empty folder list to the callback
     */
    public class ListFoldersAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
    	private FileSyncError error = null;
        private String path;
        private String id;
    	private Callback callback;
    	private Context context;
    	
    	public ListFoldersAsyncTask(Context context, String path, String id, Callback callback) {
    		this.path = path;
    		this.id = id;
        	this.callback = callback;
        	this.context = context;
        }
    	
    	protected Boolean doInBackground(Void... params) {
    	    
    		return false;
    	}
    	
    	/**
    	 * doInBackground does nothing, so the callback always receives an empty list and a null
    	 * error, on the main thread.
    	 */
    	protected void onPostExecute(Boolean result){	
    		if(callback != null) {
        		callback.onPostExecute(fileSyncFolderList, error);
        	}
    		super.onPostExecute(result);
    	}
    }
   
    /**
     * list remote files first when bi-directional (they fill remoteFileMap), then local files
     */
    public class ListAllFiles {
        /**
         * Synchronized because listing tasks on several threads add to it.
         */
        private List<FileSyncFile> allFileSyncFileList = Collections.synchronizedList(new ArrayList<FileSyncFile>());
        private CallbackListFiles callback;
        private String localDirName;
        private String localDirPath;
        private String remoteDirPath;
        private String remotePathID;
        private int fileSyncType;

        public ListAllFiles(String localDirName, String localDirPath, String remoteDirPath, String remotePathID, int fileSyncType, CallbackListFiles callback) {
            this.callback = callback;
            this.localDirName = localDirName;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.remotePathID = remotePathID;
            this.fileSyncType = fileSyncType;
        }

        /**
         * In bi-directional mode the remote listing adds remote items without a local copy, and
         * local files then take their remote side from remoteFileMap; other modes skip the remote
         * listing, and the local listing queries OneDrive per file instead.
         */
        protected void run() {
            try {
                if (fileSyncType == BI_DIRECTIONAL) {
                    ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(allFileSyncFileList, localDirName, localDirPath, remoteDirPath, remotePathID, new CallbackListFiles() {
                        public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                            if (callback != null) {
                                callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                            }
                        }

                        public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                            // The local scan starts only after the remote scan, which fills remoteFileMap.
                            if (callback != null) {
                                // With a null callback the local listing is never started and
                                // nothing is reported.
                                allFileSyncFileList = fileSyncFileList;
                                listLocalFiles();
                            }
                        }
                    });
                    listRemoteFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    listLocalFiles();
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onPostExecute(allFileSyncFileList);
                }
                e.printStackTrace();
            }
        }

        private void listLocalFiles() {
            ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(allFileSyncFileList, localDirPath, remoteDirPath, fileSyncType, new CallbackListFiles() {
                public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                    if (callback != null) {
                        callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                    }
                }

                public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                    if (callback != null) {
                        allFileSyncFileList = fileSyncFileList;
                        callback.onPostExecute(allFileSyncFileList);
                    }
                }
            });
            listLocalFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * list all local files and subfolders in the given directory and match them with the remote files
     */   
    public class ListLocalFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private List<FileSyncFile> fileSyncFileList = new ArrayList<FileSyncFile>();
    	private CallbackListFiles callback;
    	private String localDirPath;
        private String remoteDirPath;
        /**
         * Subdirectories of this directory; their count decides when every child listing has
         * reported.
         */
        private File[] dirs;
    	/**
    	 * Counts finished child listings; atomic because children report from their own threads.
    	 */
    	private AtomicInteger executeDirsLength = new AtomicInteger();
        private int fileSyncType;

    	
    	public ListLocalFilesAsyncTask(List<FileSyncFile> fileSyncFileList, String localDirPath, String remoteDirPath, int fileSyncType, CallbackListFiles callback) {
    		this.callback = callback;
    		this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.fileSyncFileList = fileSyncFileList;
            this.fileSyncType = fileSyncType;
        }
    	
		/**
		 * Lists one local directory: it reports the file count, builds a FileSyncFile per file,
		 * then starts a child task per subdirectory on its own cached pool. The final report comes
		 * here when there are no subdirectories, or from whichever child finishes last. Every
		 * level adds to the one list passed down from the top.
		 */
		protected Boolean doInBackground(Void... params) {
			try {
			    
                File f = new File(localDirPath);
                FileFilter fileFilter = new FileFilter() {  
                    public boolean accept(File dir) {  
                        return dir.isFile();  
                    }  
                };  
                
                FileFilter dirFilter = new FileFilter() {  
                    public boolean accept(File dir) {  
                        return dir.isDirectory();  
                    }  
                };
                

                // Id of the matching remote folder, or null when it does not exist yet; files
                // without a remote match carry it, so an upload with a null id builds the folder
                // path.
                String remoteDirPathId = getIdByPath(remoteDirPath, true);
			    
                // listFiles returns null for a missing or unreadable directory; the length access
                // then throws and the catch reports the list gathered so far.
                File[] files = f.listFiles(fileFilter);
			    
                // Adds this directory's file count to the analysis totals, with no file attached.
                callback.onProgressUpdate(null, files.length, 0);
			    
                for (File file : files) {
                	
                    if(mDatabaseHelper.getProfileById(profileID).syncStatus != START){
                    	callback.onPostExecute(fileSyncFileList);
                    	return false;
                	}
                    
                    FileSyncFile fileSyncFile;
                    
                    if (fileSyncType == BI_DIRECTIONAL) {
                    	// An empty remoteFileMap means no remote file was recorded, so each local
                    	// file is checked against stored records only.
                    	if(!remoteFileMap.isEmpty()){
                    		String pathTemp = remoteDirPath + file.getName();
                    		// Keys are remote path plus name, the same form the remote listing
                    		// stores: '/Backup/Photos/' and 'a.jpg' give '/Backup/Photos/a.jpg'.
                    		if(remoteFileMap.containsKey(remoteDirPath + file.getName())){
                        		FileSyncFile remoteFile = remoteFileMap.get(pathTemp);
                        		fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteFile.remoteDirPathID, file.lastModified(), remoteFile.remoteFileDate, file.length(), remoteFile.remoteFileLength, 0);
                        		fileSyncFile.profileID = profileID;
                        		// mFileSyncFile is this file's stored row from the last transfer,
                        		// or null for a file never transferred.
                        		FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
                        		if (mFileSyncFile != null) {
                            		// Against that row, the side that changed is made newer by two
                            		// seconds so the decision phase moves it the right way. Local
                            		// changed, remote same: remote 5000 gives local 7000 and an
                            		// upload. Remote changed, local same: local 5000 gives remote
                            		// 7000 and a download. Neither changed: both dates become
                            		// equal and nothing is queued. If both changed, the raw dates
                            		// decide.
                            		if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
                                		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + 2000L;
                                	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate != mFileSyncFile.remoteFileDate){
                                		fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + 2000L;
                                	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
                                		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
                                	}
                            	}
                        		fileSyncFileList.add(fileSyncFile);
                        	}else{
                        		fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPathId, file.lastModified(), 0, file.length(), 0, 0);
                        		fileSyncFile.profileID = profileID;
                        		// Local file without a remote copy: a stored record means the file
                        		// was on OneDrive at the last record listing. A local file changed
                        		// after that record is given a remote date two seconds older so it
                        		// uploads; one not changed since is taken as deleted on OneDrive
                        		// and marked for local deletion.
                        		FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 1);
                            	if(mFileSyncFileRecord != null){
                            		// Example: a record stamped 8000 and a local date of 9000 give
                            		// a remote date of 7000 and an upload; a local date of 7000
                            		// instead gives DELETE_LOCAL with both dates zero.
                            		if(mFileSyncFileRecord.recordDate < fileSyncFile.localFileDate){
                            			fileSyncFile.remoteFileDate = fileSyncFile.localFileDate-2000L;
                            		}else{
                            			fileSyncFile.localFileDate = 0;
                            			fileSyncFile.syncType = DELETE_LOCAL;
                            		}
                            	}
                        		fileSyncFileList.add(fileSyncFile);
                        	}
                    	}else{
                    		// Same record rule as above, used when nothing at all was recorded
                    		// from OneDrive.
                    		fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPathId, file.lastModified(), 0, file.length(), 0, 0);
                    		fileSyncFile.profileID = profileID;
                    		FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 1);
                        	if(mFileSyncFileRecord != null){
                        		if(mFileSyncFileRecord.recordDate < fileSyncFile.localFileDate){
                        			fileSyncFile.remoteFileDate = fileSyncFile.localFileDate-2000L;
                        		}else{
                        			fileSyncFile.localFileDate = 0;
                        			fileSyncFile.syncType = DELETE_LOCAL;
                        		}
                        	}
                    		fileSyncFileList.add(fileSyncFile);
                    	}
                    }else{
                    	// Without a remote listing each file's remote copy is looked up by full
                    	// path, costing one request per path segment plus a metadata read.
                    	String remoteFileId = getIdByPath(remoteDirPath + file.getName(), false);
                    	if(remoteFileId != null){
	                        JSONObject result = client.get(remoteFileId).getResult();
	                        fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPathId, file.lastModified(), Utils.parseDate(result.optString("client_updated_time")).getTime(), file.length(), result.optLong("size"), 0);
	                        fileSyncFile.profileID = profileID;
	                        FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
	                        if (mFileSyncFile != null) {
	                        	if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
	                        		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + 2000L;
	                        	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate != mFileSyncFile.remoteFileDate){
	                        		fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + 2000L;
	                        	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
	                        		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
	                        	}
	                    	}
		                    fileSyncFileList.add(fileSyncFile);
                        }else{
                        	// Not found remotely: the remote date stays zero, which the decision
                        	// phase treats as older, so the file uploads.
                        	fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPathId, file.lastModified(), 0, file.length(), 0, 0);
                        	fileSyncFile.profileID = profileID;
	                    	fileSyncFileList.add(fileSyncFile);
                    	}
                    }
                    
                    if (callback != null) {
                    	callback.onProgressUpdate(fileSyncFile, 0, 0);
                	}
                }
			    
			    dirs = f.listFiles(dirFilter);  
				// A directory without subdirectories reports its list here; otherwise the last
				// child to finish reports.
				if (dirs.length == 0 && callback != null) {
					callback.onPostExecute(fileSyncFileList);
				}
				
				for (File dir : dirs) {
                    
                    if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                    	callback.onPostExecute(fileSyncFileList);
                    	return false;
                	}
                    
                    // Child paths append the directory name and a slash on both sides, keeping the
                    // local and remote trees parallel.
                    ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(fileSyncFileList, localDirPath + dir.getName() + "/", remoteDirPath + dir.getName() + "/", fileSyncType, new CallbackListFiles() {
                        
                        public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                        	if(callback != null) {
                                callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                        	}
                        }
                        
                        public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                        	synchronized (FileSyncHost.class) { taskCount--; }
                            // The parent reports once, when the finished count reaches the number
                            // of subdirectories; earlier children only count.
                            if((executeDirsLength.incrementAndGet() == dirs.length) && callback != null) {
                            	callback.onPostExecute(fileSyncFileList);
                            }
                        }
                    });
                    // Each child start waits in waitQueuedTasks and counts in taskCount, like the
                    // transfer batches.
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    listLocalFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                }
            } catch (Exception e) {
                if(callback != null){
                    callback.onPostExecute(fileSyncFileList);
                }
                e.printStackTrace();
            }
            
            return false;
        }
        
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
        }
    }
    
    /**
     * list all remote files and subfolders in the given remote directory
     */   
    public class ListRemoteFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private List<FileSyncFile> fileSyncFileList;
        private CallbackListFiles callback;
        private String localDirName;
        private String localDirPath;
        private String remoteDirPath;
        private String remotePathID;
    	/**
    	 * Number of subfolders with plain names, which is the number of child listings that will
    	 * report back.
    	 */
    	private int dirsLength = 0;
    	/**
    	 * Counts finished child listings; atomic because children report from their own threads.
    	 */
    	private AtomicInteger executeDirsLength = new AtomicInteger();
    	
    	public ListRemoteFilesAsyncTask(List<FileSyncFile> fileSyncFileList, String localDirName, String localDirPath, String remoteDirPath, String remotePathID, CallbackListFiles callback) {
            this.callback = callback;
            this.localDirName = localDirName;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.remotePathID = remotePathID;
            this.fileSyncFileList = fileSyncFileList;
        }
    	
        /**
         * Lists one remote folder and recurses into its subfolders. Remote files without a local
         * copy go into the shared list and remoteFileMap; files that also exist locally go only
         * into remoteFileMap, and the local listing adds them with both sides filled. Items whose
         * names are not plain are skipped, both files and folders.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                // The remote folder is found by the local folder's name inside remotePathID, so
                // the two trees are matched by name.
                String remoteDirPathID = getIdByTitle(localDirName, remotePathID, true);
                
                JSONArray files = listFilesById(remoteDirPathID, false);
                
                // Adds this folder's file count to the analysis totals.
                callback.onProgressUpdate(null, files.length(), 0);
                
                for (int i=0;i<files.length();i++) {
                	
                	if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                		callback.onPostExecute(fileSyncFileList);
                		return false;
                	}

                    JSONObject result = files.optJSONObject(i);

					if (!isPlainFileName(result.optString("name"))) {
						continue;
					}
					java.io.File localFile = new java.io.File(localDirPath + result.optString("name"));
					FileSyncFile fileSyncFile;
					if(!localFile.exists()){
						// Remote-only file: local date and size are zero, so without a stored
						// record the decision phase downloads it.
						fileSyncFile = new FileSyncFile(result.optString("name"), localDirPath, remoteDirPath, remoteDirPathID, 0, Utils.parseDate(result.optString("client_updated_time")).getTime(), 0, result.optLong("size"), 0);
						fileSyncFile.profileID = profileID;
						
						// A stored record older than the remote file means the remote file changed
						// after the last record listing: the record is dropped and the file
						// downloads. Otherwise the local copy was deleted since then, and the
						// remote file is marked DELETE_REMOTE with its date zeroed. Record 8000
						// with remote 9000 downloads; remote 7000 is removed from OneDrive.
						FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 0);
                    	if(mFileSyncFileRecord != null){
                    		if(mFileSyncFileRecord.recordDate < fileSyncFile.remoteFileDate){
                    			mDatabaseHelper.removeFileRecord(fileSyncFile);
                    		}else{
                    			fileSyncFile.remoteFileDate = 0;
                    			fileSyncFile.syncType = DELETE_REMOTE;
                    		}
                    	}
                        // remoteFileMap is shared by listing threads, so each put is synchronized.
                        synchronized (remoteFileMap) { remoteFileMap.put(remoteDirPath + localFile.getName(), fileSyncFile); }
                        fileSyncFileList.add(fileSyncFile);
                        if(callback != null) {
                            callback.onProgressUpdate(fileSyncFile, 0, 0);
                        }
					}else{
						// With a local copy only the map entry is made; progress counts one more
						// remote file but adds nothing to the list.
						fileSyncFile = new FileSyncFile(localFile.getName(), localDirPath, remoteDirPath, remoteDirPathID, localFile.lastModified(), Utils.parseDate(result.optString("client_updated_time")).getTime(), localFile.length(), result.optLong("size"), 0);
                        synchronized (remoteFileMap) { remoteFileMap.put(remoteDirPath + localFile.getName(), fileSyncFile); }
                        if(callback != null) {
                            callback.onProgressUpdate(null, 0, 1);
                        }
					}
               }
                
                JSONArray dirs = listFilesById(remoteDirPathID, true);
                // Counting plain-named folders before starting any child fixes dirsLength first,
                // so the last-child check compares against the final count.
                for (int i=0;i<dirs.length();i++) {
                	if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                		callback.onPostExecute(fileSyncFileList);
                		return false;
                	}
                	
                	if (isPlainFileName(dirs.optJSONObject(i).optString("name"))) {
                		dirsLength+=1;
                	}
                }
                // With no subfolders this folder reports at once.
                if (dirsLength == 0 && callback != null) {
                    callback.onPostExecute(fileSyncFileList);
                }
                
                for (int i=0;i<dirs.length();i++) {
                	if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                		callback.onPostExecute(fileSyncFileList);
                		return false;
                	}
                	
                    String folderTitle = dirs.optJSONObject(i).optString("name");
                    if (!isPlainFileName(folderTitle)) {
                    	continue;
                    }
                    
                    // Children get this folder's id as their parent and find themselves by name,
                    // matching the local path built the same way.
                    ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(fileSyncFileList, folderTitle, localDirPath + folderTitle + "/", remoteDirPath + folderTitle + "/", remoteDirPathID, new CallbackListFiles() {
                
                        public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                        	if(callback != null) {
                                callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                        	}
                        }
                        
                        public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                        	synchronized (FileSyncHost.class) { taskCount--; }
                            if((executeDirsLength.incrementAndGet() == dirsLength) && callback != null) {
                            	callback.onPostExecute(fileSyncFileList);
                            }
                        }
                    });
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    listRemoteFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                }
            } catch (Exception e) {
                // A failed listing is not the whole folder: the run stops, so that no local file
                // is taken for one deleted on OneDrive.
                syncStatus = TO_STOP;
                // Saving the stop status ends the running tasks at their next check, since those
                // checks read the database.
                mDatabaseHelper.setProfileStatus(FileSyncHostOneDrive.this);
                if(callback != null){
                    callback.onPostExecute(fileSyncFileList);
                }
                e.printStackTrace();
            }
            
            return false;
        }
        
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
        }
    }
    
    /**
     * list all remote files in the given remote directory as file records
     */   
    public class ListRemoteFileRecordAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private List<FileSyncFileRecord> fileSyncFileRecordList;
        private CallbackListRecordFiles callback;
        private String localDirName;
        private String localDirPath;
        private String remoteDirPath;
        private String remotePathID;
    	private int dirsLength = 0;
    	private AtomicInteger executeDirsLength = new AtomicInteger();
    	private boolean isChildException = false;
    	
    	public ListRemoteFileRecordAsyncTask(List<FileSyncFileRecord> fileSyncFileRecordList, String localDirName, String localDirPath, String remoteDirPath, String remotePathID, CallbackListRecordFiles callback) {
            this.callback = callback;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.fileSyncFileRecordList = fileSyncFileRecordList;
            this.localDirName = localDirName;
            this.remotePathID = remotePathID;
        }
    	
        /**
         * Builds one FileSyncFileRecord per remote file, recursively, with the remote folder path
         * and the current time. Names are not filtered and every subfolder is counted. The final
         * report carries true if this folder's listing or any child's failed.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                String remoteDirPathID = getIdByTitle(localDirName, remotePathID, true);
                
                JSONArray files = listFilesById(remoteDirPathID, false);
                
                for (int i=0;i<files.length();i++) {
                    JSONObject result = files.optJSONObject(i);
					// recordDate is the listing time, not the file's date; the next run compares
					// file dates against it.
					FileSyncFileRecord fileSyncFileRecord = new FileSyncFileRecord(profileID, result.optString("name"), remoteDirPath, System.currentTimeMillis(), 1);
					fileSyncFileRecordList.add(fileSyncFileRecord);
               }
                
                JSONArray dirs = listFilesById(remoteDirPathID, true);
                for (int i=0;i<dirs.length();i++) {
                	dirsLength+=1;
                }
                // A folder with no subfolders reports at once with no failure.
                if (dirsLength == 0 && callback != null) {
                    callback.onPostExecute(fileSyncFileRecordList, false);
                }
                
                for (int i=0;i<dirs.length();i++) {
                    String folderTitle = dirs.optJSONObject(i).optString("name");
                    
                    ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(fileSyncFileRecordList, folderTitle, localDirPath + folderTitle + "/", remoteDirPath + folderTitle + "/", remoteDirPathID, new CallbackListRecordFiles() {
                
                        public void onProgressUpdate(FileSyncFile fileSyncFile) {
                        }
                        
                        public void onPostExecute(List<FileSyncFileRecord> fileSyncFileRecordList, boolean isException) {
                        	synchronized (FileSyncHost.class) { taskCount--; }
                            // A failed subfolder makes the whole listing failed.
                            if (isException) {
                            	isChildException = true;
                            }
                            if((executeDirsLength.incrementAndGet() == dirsLength) && callback != null) {
                            	callback.onPostExecute(fileSyncFileRecordList, isChildException);
                            }
                        }
                    });
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    listRemoteFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                }
            } catch (Exception e) {
                if(callback != null){
                	// A failure here reports true, which keeps startFileSync from replacing the
                	// stored records.
                	callback.onPostExecute(fileSyncFileRecordList, true);
                }
                e.printStackTrace();
            }
            
            return false;
        }
    }
    
    /**
     * Upload file by auto upload
     *
     *
     */
    public class UploadObserverFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private CallbackFile callback;
    	private FileSyncFile fileSyncFile;
    	private long mBytes = 0;
		private long udpTime = 0;
    	
    	public UploadObserverFileAsyncTask(FileSyncFile fileSyncFile, CallbackFile callback) {
        	this.callback = callback;
        	this.fileSyncFile = fileSyncFile;
        }
    	
    	/**
    	 * Uploads one file for an observed local change. Unlike the sync upload it has no
    	 * stop-status check, resolves the remote folder by path and creates it only when missing,
    	 * and its progress events never cancel.
    	 */
    	protected Boolean doInBackground(Void... params) {
    		uploadFileToOneDrive(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPath, fileSyncFile.remoteDirPathID);
    		return false;
    	}


    	protected void onPostExecute(Boolean result){
    		super.onPostExecute(result);
    	}
    	
        /**
         * A null remoteDirPathID means the folder was not resolved when the change was listed; it
         * is tried again by path and created if still missing.
         */
        public void uploadFileToOneDrive(final String fileName, final String localDirPath, final String remoteDirPath, String remoteDirPathID) {
    		if (fileName != null && !"".equals(fileName.trim())) {
    			if (localDirPath != null && !"".equals(localDirPath.trim())) {
    				if (remoteDirPath != null && !"".equals(remoteDirPath.trim())) {
    					final File localFile = new File(localDirPath + fileName);
                		try {
                			String remoteDir = null;
                			
                			if (remoteDirPathID == null) {
                				remoteDir = getIdByPath(remoteDirPath, true);
                				if(remoteDir == null){
                    				remoteDir = createFolderByPath(remoteDirPath);
                    			}
                			} else {
                				remoteDir = remoteDirPathID;
                			}
                			
	                        String remoteFileId = getIdByTitle(fileName, remoteDir, false);
	                        if(remoteFileId != null){
	                            // A same-named remote file is deleted before the upload, as in the
	                            // sync upload.
	                            client.delete(remoteFileId);
	                        }
	                        
	                        fileSyncFile.profileID = profileID;
	                        fileSyncFile.modifiedFileDate = new Date().getTime();
	                        fileSyncFile.syncStatus = SYNCING;
	                        fileSyncFile.fileTransferedBytes = 0;
	                        fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);

	                        client.uploadAsync(remoteDir, fileName, localFile, new LiveUploadOperationListener() {
	                        	public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
	                            	if (callback != null) {
	                                	callback.onPostExecute(fileSyncFile, false);
	                                }
	                            }
	                            
	                            public void onUploadCompleted(LiveOperation operation) {
	                                new Thread() {
	                                    public void run() {
	                                        super.run();
	                                        try {
	                                            // After completion the row's dates and sizes are
	                                            // refreshed from OneDrive and the local file on a
	                                            // new thread.
	                                            String uploadedFileId = getIdByTitle(fileName, operation.getPath(), false);
	    	                                    JSONObject result = client.get(uploadedFileId).getResult();
	    	                                    fileSyncFile.remoteFileDate = Utils.parseDate(result.optString("client_updated_time")).getTime();
	    		                                fileSyncFile.remoteFileLength = result.optLong("size");
	    		                                fileSyncFile.localFileDate = localFile.lastModified();
	    		                                fileSyncFile.localFileLength = localFile.length();
	    		                                
	                                        } catch (Exception e) {
	                                            e.printStackTrace();
	                                        } finally {
	                                        	if (callback != null) {
	                                            	callback.onPostExecute(fileSyncFile, true);
	                                            }
	                                        }
	                                    }
	                                }.start();
	                            }
	                            
	                            public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
	                            	// Adds only the bytes sent since the last event to the
	                            	// run-wide total, as in the sync upload.
	                            	syncTransferedBytes += (totalBytes - bytesRemaining) - mBytes;
	                            	if(callback != null && (System.currentTimeMillis() - udpTime) > 1000L) {
										 udpTime = System.currentTimeMillis();
										 callback.onProgressUpdateFile(syncTransferedBytes);
					                }
	                            	mBytes = (totalBytes - bytesRemaining);
	                            	fileSyncFile.fileTransferedBytes = totalBytes - bytesRemaining;
	                            	mDatabaseHelper.updateFile(fileSyncFile);
	                            }
	                        });
                		} catch (Exception e) {
                			if(callback != null) {
            					callback.onPostExecute(fileSyncFile, false);
            				}
                			e.printStackTrace();
                		}
                	}else{
                		if(callback != null) {
        					callback.onPostExecute(fileSyncFile, false);
        				}
                	}
    			}else{
    				if(callback != null) {
    					callback.onPostExecute(fileSyncFile, false);
    				}
    			}
    		}else{
    			if(callback != null) {
					callback.onPostExecute(fileSyncFile, false);
				}
    		}
    	}
    }

    /**
     * Upload file list which may contains one file or a lot of files
     * @param uploadFileList file list
     */
	public class UploadObserverFileList {
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		
        private List<FileSyncFile> fileSyncFileList;
        private CallbackFileList callback;
        
        public UploadObserverFileList(List<FileSyncFile> fileSyncFileList, CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }
        
        /**
         * Does not start during a sync run: unless the stored status is STOP it reports empty
         * lists. Scheduling and status writes match UploadFileList, without per-file stop checks.
         */
        protected void run() {
            try {
            	if(mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
            		callback.onPostExecute(successFileList, failFileList);
            		return;
        		}
            	
            	for (int i = 0; i < fileSyncFileList.size(); i++) {
                    UploadObserverFileAsyncTask uploadFileAsyncTask = new UploadObserverFileAsyncTask(fileSyncFileList.get(i), new CallbackFile(){
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                        	synchronized (FileSyncHost.class) { taskCount--; }
                            if(callback != null) synchronized (completeFileList) {
                            	completeFileList.add(fileSyncFile);
                                fileSyncFile.profileID = profileID;
                                
                                if(result){
                                	fileSyncFile.syncStatus = SUCCESS;	  
                                	mDatabaseHelper.updateFile(fileSyncFile);
                                	successFileList.add(fileSyncFile);
                                	callback.onProgressUpdate(completeFileList);
                                }else{
                                	fileSyncFile.syncStatus = FAIL;
                                	mDatabaseHelper.updateFile(fileSyncFile);
                                	failFileList.add(fileSyncFile);
                                }
                                
                                if(completeFileList.size() == fileSyncFileList.size()){
                                	callback.onPostExecute(successFileList, failFileList);
                                }
                            }
                        }
                        
                        public void onProgressUpdateFile(long transferedBytes) {
                        	if (callback != null) {
                            	callback.onProgressUpdateFile(transferedBytes);
                            }
                        }
                    });
                 
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    uploadFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                    try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
                
                if(fileSyncFileList.size() == 0){
                	callback.onPostExecute(successFileList, failFileList);
                }
            
            } catch (Exception e) {
            	if (callback != null) {
            		callback.onPostExecute(successFileList, failFileList);
                }
            	e.printStackTrace();
            }
        }
    }
    
    /**
     * remote folder name for an observed local path inside the given local sync folder
     */
    public String getFolderName(String observerLocalDirPath, FileSyncFolder localFileFolder) {
    	// Maps an observed directory to its remote folder name relative to the remote sync folder.
    	// For the sync folder itself it is the folder name; for a subdirectory the relative part
    	// is appended without its trailing slash: folder '/sdcard/Photos/' named 'Photos' and
    	// observed '/sdcard/Photos/Trip/' give 'Photos/Trip'. The observed path must start with
    	// the folder path and end with a slash.
    	if(observerLocalDirPath.equals(localFileFolder.folderPath)){
    		return localFileFolder.folderName;
    	}
    	return localFileFolder.folderName + "/" + observerLocalDirPath.substring(localFileFolder.folderPath.length(), observerLocalDirPath.length()-1);
    }
    
    /**
     * Returns the observed directory path in both branches, since the first applies only when the
     * two paths are equal.
     */
    public String getFolderPath(String observerLocalDirPath, FileSyncFolder localFileFolder) {
    	if(observerLocalDirPath.equals(localFileFolder.folderPath)){
    		return localFileFolder.folderPath;
    	}
    	return observerLocalDirPath;
    }
    
    /**
     * auto sync when local files is changed
     */
    @Override
    public void autoUploadFileSync(String oPath, String sPath, int event, FileSyncHost fileSyncHost, CallbackAutoSync callback) {
    	
    	// Handles one local change event: the profile's folders and id are copied from
    	// fileSyncHost, then the first local sync folder containing oPath, the observed directory,
    	// is found. For that folder the changed name sPath is checked and any upload runs as an
    	// UploadObserverFileList. Only the first matching folder is handled; event is passed on
    	// but listUploadFile does not use it.
    	localSyncFolder = fileSyncHost.localSyncFolder;
        remoteSyncFolder  = fileSyncHost.remoteSyncFolder;
        profileID = fileSyncHost.profileID;
        List<FileSyncFile> uploadFileListFo = new ArrayList<FileSyncFile>();
        // The stored profile is flagged as driven by the file observer and saved before the upload
        // list is built.
        fileObserverHost = mDatabaseHelper.getProfileById(profileID);
        fileObserverHost.isFileObserver = true;
        mDatabaseHelper.setProfileHeader(fileObserverHost);
        for(int i = 0 ;i<localSyncFolder.size();i++){
        	
        	FileSyncFolder fileSyncFolder = localSyncFolder.get(i);
        	
        	// Plain prefix match on the folder path; with overlapping sync folders the first in
        	// the list wins.
        	if (oPath.startsWith(fileSyncFolder.folderPath)){
        		String folderNameTemp = getFolderName(oPath, fileSyncFolder);
        		String folderPathTemp = getFolderPath(oPath, fileSyncFolder);
        		// Events whose combined path is already in localOnEventFileList are skipped; the
        		// list is cleared when an upload batch reports.
        		if(!localOnEventFileList.contains(remoteSyncFolder.folderPath + folderNameTemp + "/" + oPath)){
	        		listUploadFile(uploadFileListFo, remoteSyncFolder, event, sPath, folderNameTemp, folderPathTemp, new CallbackListFileObserver(){
	    				
						// Every file the check marks for upload is tagged UPLOAD and collected.
						public void onProgressUpdate(FileSyncFile fileSyncFile, boolean isUpload) {
							if(isUpload){
								fileSyncFile.syncType = UPLOAD;
								uploadFileListFo.add(fileSyncFile);
							}
						}
						
						public void onPostExecute(List<FileSyncFile> uploadFileListFo) {
							Log.i("alex ------onedrive ListFiles onPostExecute UploadFileList : ", uploadFileListFo.size()+"");
							
							// A batch starts when something is to be uploaded or the inherited
							// removeFileList is non-empty.
							if (uploadFileListFo.size() > 0 || removeFileList.size() > 0){
								
								UploadObserverFileList ulFileList = new UploadObserverFileList(uploadFileListFo, new CallbackFileList() {
		                			public void onProgressUpdate(List<FileSyncFile> completeFileList) {
		                                if(callback != null) {
		                                	uploadCompleteFileList = completeFileList;
		                                    callback.onProgressUpdate(downloadFileList, uploadFileListFo, downloadCompleteFileList,  uploadCompleteFileList, syncTotalBytes, syncTransferedBytes);
		                                }
		                            }
		                            
		                            public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
		                            	if (callback != null) {
		                                	uploadSuccessFileList = successFileList;
				                			uploadFailFileList = failFileList;

			                				// The event guard list is cleared once the batch has
			                				// reported.
			                				localOnEventFileList.clear();
			                				
				                			callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeFailFileList, removeSuccessFileList);
				                			
				                			// The lists are cleared right after the report, so the
				                			// callback must read them before it returns.
				                			uploadFileListFo.clear();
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
     * Decides what an observed change means for uploading. A file is compared with its remote copy
     * in a background task and reported when newer locally by more than a second; a directory is
     * walked with ListLocalUploadFilesAsyncTask and each newer file is reported.
     * callback.onPostExecute then receives the shared upload list.
     */
    public void listUploadFile(final List<FileSyncFile> uploadFileListFo, final FileSyncFolder remoteSyncFolder, int event, final String path, final String folderNameTemp, final String folderPathTemp, final CallbackListFileObserver callback){
    	
    	try {
			// The changed item's path is the observed directory plus the event's name:
			// '/sdcard/Photos/' and 'a.jpg' give '/sdcard/Photos/a.jpg'.
			final File file = new File(folderPathTemp + path);
			if(file.isFile()){
				new AsyncTask<Void, Void, Boolean>() {

				    protected Boolean doInBackground(Void... params) {
				    	try {
				    		// The remote folder for the observed directory is the remote sync
				    		// folder path plus the relative folder name.
				    		String remoteDirPathId = getIdByPath(remoteSyncFolder.folderPath + folderNameTemp, true);
				    		if(remoteDirPathId != null){
								String remoteFileId = getIdByTitle(file.getName(), remoteDirPathId ,false);
		                		if(remoteFileId != null){
		                			JSONObject result = client.get(remoteFileId).getResult();
									fileSyncFile = new FileSyncFile(file.getName(), folderPathTemp, remoteSyncFolder.folderPath + folderNameTemp + "/", remoteDirPathId, file.lastModified(), Utils.parseDate(result.optString("client_updated_time")).getTime(), file.length(), result.optLong("size"), 0);
									fileSyncFile.profileID = profileID;
									FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
			                        if (mFileSyncFile != null) {
			                        	// Same stored-row adjustment as the sync listings: the
			                        	// side that changed since the last transfer is made newer
			                        	// by two seconds.
			                        	if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
			                        		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + 2000L;
			                        	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate != mFileSyncFile.remoteFileDate){
			                        		fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + 2000L;
			                        	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
			                        		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
			                        	}
		                        	}
		                        	// Uploads when the local date is ahead by more than a second:
		                        	// local 9000 and remote 7500 give -1500 and an upload.
		                        	if (fileSyncFile.remoteFileDate-fileSyncFile.localFileDate < -1000L) {
		                        		callback.onProgressUpdate(fileSyncFile, true);
		                        	}
		                		}else{
		                			// No remote copy: the remote date is zero, so any real local
		                			// date uploads.
		                			fileSyncFile = new FileSyncFile(file.getName(), folderPathTemp, remoteSyncFolder.folderPath + folderNameTemp + "/", remoteDirPathId, file.lastModified(), 0, file.length(), 0, 0);
		                			if (fileSyncFile.remoteFileDate-fileSyncFile.localFileDate < -1000L) {
		                        		callback.onProgressUpdate(fileSyncFile, true);
		                        	}
		                		}
				    		} else {
				    			// Missing remote folder: the id is null, so the upload task finds
				    			// or creates the folder by path.
				    			fileSyncFile = new FileSyncFile(file.getName(), folderPathTemp, remoteSyncFolder.folderPath + folderNameTemp + "/", null, file.lastModified(), 0, file.length(), 0, 0);
				    			if (fileSyncFile.remoteFileDate-fileSyncFile.localFileDate < -1000L) {
	                    		callback.onProgressUpdate(fileSyncFile, true);
	                    	}
				    		}
				        } catch (Exception e) {
				            e.printStackTrace();
				        }
				    	return true;
				    }

				    // Runs on the main thread after the check and reports the upload list.
				    protected void onPostExecute(Boolean result) {
				    	if(callback != null){
				    		callback.onPostExecute(uploadFileListFo);
				    	}
				    }

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
			if(file.isDirectory()){
				// The folder's files are collected in this event's own list.
				final List<FileSyncFile> folderFileList = Collections.synchronizedList(new ArrayList<FileSyncFile>());
				// The directory's remote path is the remote sync folder, the relative folder name
				// and the directory name, each followed by a slash.
				listLocalUploadFiles(file.getName(), folderPathTemp + file.getName() + "/", remoteSyncFolder.folderPath + folderNameTemp + "/" + file.getName() + "/", new CallbackListModifiedFiles(){

					public void onProgressUpdate(FileSyncFile fileSyncFile) {
						folderFileList.add(fileSyncFile);
					}

					public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
						Log.i(TAG, "isDirectory size:" + folderFileList.size()+"~");
						for (int j=0;j<folderFileList.size();j++) {
        					fileSyncFile = folderFileList.get(j);
        					// The same one-second rule is applied to every file found under the
        					// directory.
        					if (fileSyncFile.remoteFileDate-fileSyncFile.localFileDate < -1000L) {	            						
        						callback.onProgressUpdate(fileSyncFile, true);
        					}
						}
						if(callback != null){
		            		callback.onPostExecute(uploadFileListFo);
		            	}
					}
					
				});
			}
			// With no pending event paths the callback is also called here, right away, before any
			// background check has finished.
			if(localOnEventFileList.isEmpty() && callback != null){
        		callback.onPostExecute(uploadFileListFo);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Starts ListLocalUploadFilesAsyncTask on the shared pool and relays each file and the final
     * list, dropping the size arguments of progress.
     */
    protected void listLocalUploadFiles(final String folderName, final String localDirPath, final String remoteDirPath, final CallbackListModifiedFiles callback) {
    	ListLocalUploadFilesAsyncTask listLocalUploadFilesAsyncTask = new ListLocalUploadFilesAsyncTask(folderName, localDirPath, remoteDirPath, new CallbackListFiles() {
	    	public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
				if(callback != null) {
					callback.onProgressUpdate(fileSyncFile);
				}
	    	}

	    	public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
	    		if (callback != null) {
					callback.onPostExecute(fileSyncFileList);
				}
	    	}
		});
    	listLocalUploadFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * list all local files and subfolders in the given directory for auto upload
     */   
    public class ListLocalUploadFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
    	private List<FileSyncFile> fileSyncFileList = new ArrayList<FileSyncFile>();
        private CallbackListFiles callback;
        private String localDirPath;
        private String remoteDirPath;
        private String folderName;
        private File[] dirs;
    	private AtomicInteger executeDirsLength = new AtomicInteger();
    	

    	
    	public ListLocalUploadFilesAsyncTask(String folderName, String localDirPath, String remoteDirPath, CallbackListFiles callback) {
            this.callback = callback;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.folderName = folderName;
        }
    	
		/**
		 * Lists one local directory for observer uploads, and only while the stored status is
		 * STOP. Each file gets its remote date and size by name inside the remote folder, with the
		 * same stored-row adjustment as the sync listings, and is passed up through progress.
		 * Subdirectories recurse on their own cached pools, and the last child to finish reports.
		 * Each level keeps its own list.
		 */
		protected Boolean doInBackground(Void... params) {
			try {
			    if(mDatabaseHelper.getProfileById(profileID).syncStatus != STOP){
            		callback.onPostExecute(fileSyncFileList);
            		return false;
        		}
                File f = new File(localDirPath);
                FileFilter fileFilter = new FileFilter() {  
                    public boolean accept(File dir) {  
                        return dir.isFile();  
                    }  
                };  
                
                FileFilter dirFilter = new FileFilter() {  
                    public boolean accept(File dir) {  
                        return dir.isDirectory();  
                    }  
                };
                

                // A missing remote folder gives a null id, and every file here then carries a null
                // id and a zero remote date.
                String remoteDirPathId = getIdByPath(remoteDirPath, true);
			    
                File[] files = f.listFiles(fileFilter);
			    
                for (File file : files) {
                    FileSyncFile fileSyncFile;
                        if(remoteDirPathId != null){
                        	String remoteFileId = getIdByTitle(file.getName(), remoteDirPathId, false);
                        	if(remoteFileId != null){
	    						JSONObject result = client.get(remoteFileId).getResult();
								fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPathId, file.lastModified(), Utils.parseDate(result.optString("client_updated_time")).getTime(), file.length(), result.optLong("size"), 0);
								fileSyncFile.profileID = profileID;
								FileSyncFile mFileSyncFile = mDatabaseHelper.getFile(fileSyncFile);
		                        if (mFileSyncFile != null) {
		                        	if(fileSyncFile.localFileDate != mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
		                        		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate + 2000L;
		                        	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate != mFileSyncFile.remoteFileDate){
		                        		fileSyncFile.remoteFileDate = fileSyncFile.localFileDate + 2000L;
		                        	}else if(fileSyncFile.localFileDate == mFileSyncFile.localFileDate && fileSyncFile.remoteFileDate == mFileSyncFile.remoteFileDate){
		                        		fileSyncFile.localFileDate = fileSyncFile.remoteFileDate;
		                        	}
	                        	}
	                        	fileSyncFileList.add(fileSyncFile);
                        	}else{
                        		fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPathId, file.lastModified(), 0, file.length(), 0, 0);
                        		fileSyncFileList.add(fileSyncFile);
                        	}
                        }else{
                        	fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, null, file.lastModified(), 0, file.length(), 0, 0);
                        	fileSyncFileList.add(fileSyncFile);
                        }
                  
                    if (callback != null) {
                    	callback.onProgressUpdate(fileSyncFile, 0, 0);
                	}
                }
			    
			    dirs = f.listFiles(dirFilter);  
				if (dirs.length == 0 && callback != null) {
					callback.onPostExecute(fileSyncFileList);
				}
				
				for (File dir : dirs) {
                    
                    ListLocalUploadFilesAsyncTask listLocalFilesAsyncTask = new ListLocalUploadFilesAsyncTask(dir.getName(), localDirPath + dir.getName() + "/", remoteDirPath + dir.getName() + "/", new CallbackListFiles() {
                        
                        public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                        	if(callback != null) {
                                // Child progress is forwarded with zero sizes.
                                callback.onProgressUpdate(fileSyncFile, 0, 0);
                        	}
                        }
                        
                        public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                        	synchronized (FileSyncHost.class) { taskCount--; }
                            if((executeDirsLength.incrementAndGet() == dirs.length) && callback != null) {
                            	callback.onPostExecute(fileSyncFileList);
                            }
                        }
                    });
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    listLocalFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                }
            } catch (Exception e) {
                if(callback != null){
                    callback.onPostExecute(fileSyncFileList);
                }
                e.printStackTrace();
            }
            
            return false;
        }
        
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
        }
    }
    
    /**
     * auto unsync when local files is changed
     */
    @Override
    public void autoRemoveFileSync(String oPath, String sPath, int event, final FileSyncHost fileSyncHost, CallbackAutoSync callback) {
    	
    	// Counterpart of autoUploadFileSync for local deletions: within the first local sync
    	// folder containing oPath, the deleted name sPath is looked up on OneDrive and, when
    	// found, the remote item is deleted through RemoveObserverFileList.
    	localSyncFolder = fileSyncHost.localSyncFolder;
        remoteSyncFolder  = fileSyncHost.remoteSyncFolder;
        profileID = fileSyncHost.profileID;

    	final List<FileSyncFile> removeFileListFo = new ArrayList<FileSyncFile>();
    	fileObserverHost = mDatabaseHelper.getProfileById(profileID);
    	fileObserverHost.isFileObserver = true;
    	mDatabaseHelper.setProfileHeader(fileObserverHost);
       	for(int i = 0 ;i<localSyncFolder.size();i++){
        	
        	FileSyncFolder fileSyncFolder = localSyncFolder.get(i);
        	
        	if ((oPath.startsWith(fileSyncFolder.folderPath))){
        		String folderNameTemp = getFolderName(oPath, fileSyncFolder);
        		String folderPathTemp = getFolderPath(oPath, fileSyncFolder);
        		
        		if(!localOnEventFileList.contains(remoteSyncFolder.folderPath + folderNameTemp + "/" + oPath)){
	        		listRemoveFile(removeFileListFo, remoteSyncFolder, event, sPath, folderNameTemp, folderPathTemp, new CallbackListFileObserver(){

				         	public void onProgressUpdate(FileSyncFile fileSyncFile, boolean isUpload) {
				         		if(!isUpload){
									fileSyncFile.syncType = DELETE_REMOTE;
									removeFileListFo.add(fileSyncFile);
								}
				         	}
				         	
				         	public void onPostExecute(List<FileSyncFile> removeFileListFo) {
				         		// A removal batch starts when the inherited uploadFileList or the
				         		// collected removals are non-empty.
				         		if(uploadFileList.size()>0 || removeFileListFo.size()>0){
			                		RemoveObserverFileList rmFileList = new RemoveObserverFileList(removeFileListFo, new CallbackFileList() {
			                			public void onProgressUpdate(List<FileSyncFile> completeFileList) {
			                                if(callback != null) {
			                                	removeCompleteFileList = completeFileList;
			                                    callback.onProgressUpdate(removeFileListFo, uploadFileList, removeCompleteFileList,  uploadCompleteFileList, syncTotalBytes, syncTransferedBytes);
			                                }
			                            }
			                            
			                            public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
			                            	if (callback != null) {
			                            		removeSuccessFileList = successFileList;
			                            		removeFailFileList = failFileList;
			                            		
				                				localOnEventFileList.clear();
				                				
					                			callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeFailFileList, removeSuccessFileList);
					                			// The lists are cleared right after the report, so
					                			// the callback must read them before it returns.
					                			removeFileListFo.clear();
					                			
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
        		}
	        	break;
        	}
        }
    }
    
    /**
     * Looks up the deleted name under the remote folder in the background, first among files and
     * then among folders, and reports a match as a removal with the remote item's id in the
     * folder-id slot. The local date is the current time and the local size zero, since the local
     * item is gone.
     */
    public void listRemoveFile(final List<FileSyncFile> removeFileListFo, final FileSyncFolder remoteSyncFolder, int event, final String path, final String folderNameTemp, final String folderPathTemp, final CallbackListFileObserver callback){
    	try{
			new AsyncTask<Void, Void, Boolean>() {

				protected Boolean doInBackground(Void... params) {
					// Remote folder path for the observed directory, ending with a slash.
					String remoteDirPath = remoteSyncFolder.folderPath + folderNameTemp + "/";
					try {
						String remoteDirPathId = getIdByPath(remoteDirPath, true);
				    	if(remoteDirPathId != null){
				    		String remoteFileId = getIdByTitle(path, remoteDirPathId, false);
				    		if(remoteFileId != null){
				    			JSONObject object = client.get(remoteFileId).getResult();
			            		fileSyncFile = new FileSyncFile(path, folderPathTemp, remoteDirPath, remoteFileId, new Date().getTime(), Utils.parseDate(object.optString("client_updated_time")).getTime(), 0, object.optLong("size"), 0);
			        			callback.onProgressUpdate(fileSyncFile, false);
				    		}else{
				    			// A folder of that name matches too, so deleting a local directory
				    			// removes the remote folder.
				    			remoteFileId = getIdByTitle(path, remoteDirPathId, true);
				    			if(remoteFileId != null){
				    				JSONObject object = client.get(remoteFileId).getResult();
				    				Log.i("morgan ------------------------------Utils.parseDate(object.optString('updated_time')).getTime() : ", Utils.parseDate(object.optString("updated_time")).getTime()+"");
				    				Log.i("morgan ------------------------------object.optLong('size') : ", object.optLong("size")+"");
				            		fileSyncFile = new FileSyncFile(path, folderPathTemp, remoteDirPath, remoteFileId, new Date().getTime(), Utils.parseDate(object.optString("client_updated_time")).getTime(), 0, object.optLong("size"), 0);
			                        callback.onProgressUpdate(fileSyncFile, false);
				    			}
				    		}
				    	}
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
				    return true;
				}

				protected void onPostExecute(Boolean result) {
					if(callback != null){
						callback.onPostExecute(removeFileListFo);
					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if(callback != null){
				callback.onPostExecute(removeFileListFo);
			}
    	}
    }
}
