package com.lanritec.PegaTag.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.lanritec.PegaTag.R;

import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance carries one profile's state (profileID, syncStatus, folders, result lists)
 * inherited from FileSyncHost. The inner tasks and callbacks read and write those fields directly
 * instead of passing results through parameters, so all tasks of one run share them.
 */
public class FileSyncHostGoogleDrive extends FileSyncHost {
	/**
	 * The service handed to this instance's setAPI call.
	 */
	private com.google.api.services.drive.Drive mService;
	/**
	 * Prefix for most Log calls in this class; several calls append a method name to it.
	 */
	public String TAG = "FileSyncHostGoogleDrive";
	private GoogleApiClient mGoogleApiClient;
	private DriveId mSelectedFileId;

	public FileSyncHostGoogleDrive() {
		super();
	}

	/**
	 * Keeps the activity so that a folder listing that needs the user's consent can start the
	 * authorization screen from it.
	 */
	public FileSyncHostGoogleDrive(Activity mActivity) {
		super();
		this.mActivity = mActivity;
	}

	/**
	 * This override has no body, so the callback is never called. The same holds for both
	 * getAccount overloads, the Dropbox setAPI and clearAccount below.
	 */
	@Override
	protected void isActive(final CallbackIsActive callback) {

	}

	@Override
	public void getAccount(Context context, CallbackGetAccount callback) {

	}

	@Override
	public void getAccount(Activity activity, Context context,
			CallbackGetAccount callback) {

	}

	@Override
	public void setAPI(DropboxAPI<AndroidAuthSession> mApi) {

	}

	@Override
	public void clearAccount() {

	}

	/**
	 * Must run before any Drive work: it supplies mService and mDatabaseHelper, which every task
	 * in this class dereferences without a null check.
	 */
	@Override
	public void setAPI(Context context, com.google.api.services.drive.Drive mService) {
		this.mContext = context;
		this.mService = mService;
		// The database helper comes from a shared getInstance, so all hosts using the same context
		// work on one helper.
		this.mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
		// Starts a background listing of the Drive's top-level folders whose result is not used;
		// the empty callback ignores both the list and the error.
		listFolders(context, new Callback() {
			@Override
			public void onPostExecute(
					List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
			}
		});
	}

	/**
	 * Walks a slash path one title at a time from "root": each segment reuses the first folder
	 * with that title under the current parent, or inserts a new one, and the id of the last
	 * segment is returned. The path must start with "/", since index 0 is skipped. If an insert
	 * throws, the id reached so far is returned, which is "root" when the first insert fails; a
	 * path with no segments, such as "/", returns null.
	 */
	protected String createFolderByPath(String newFolderPath) {
		String folderId = null;
		String parent = null;
		try {
			// A leading slash makes element 0 empty and String.split drops trailing empties, so
			// "/A/B/" becomes ["", "A", "B"] and the loop visits A, then B.
			String[] ArrayPath = newFolderPath.split("/");
			for (int i = 1; i < ArrayPath.length; i++) {
				if (i == 1) {
					parent = "root";
				}
				// Looks up a folder only (isFolder true), so a plain file with the same title does
				// not stop a folder from being created beside it.
				folderId = getIdByTitle(ArrayPath[i], parent, true);
				if (folderId != null) {
					parent = folderId;
				} else {
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(ArrayPath[i]);
					body.setMimeType("application/vnd.google-apps.folder");
					if (parent != null && parent.length() > 0) {
						body.setParents(Arrays.asList(new ParentReference()
								.setId(parent)));
					}
					// The inserted folder's id becomes the parent of the next segment, so a
					// missing chain such as B under a missing A is created top-down in one pass.
					com.google.api.services.drive.model.File file = mService
							.files().insert(body).execute();
					folderId = file.getId();
					parent = folderId;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// parent, not folderId, is returned; after a successful loop both hold the last segment's
		// id.
		return parent;
	}

	/**
	 * Single-level form: returns the id of an existing non-trashed folder with this title under
	 * parent, or of a newly inserted one, and null if the insert throws. A null or empty parent
	 * inserts the folder without a parents list.
	 */
	protected String createFolderByPath(String newFolderName, String parent) {
		String folderId = null;
		try {
			folderId = getIdByTitle(newFolderName, parent, true);
			if (folderId == null) {
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(newFolderName);
				body.setMimeType("application/vnd.google-apps.folder");
				if (parent != null && parent.length() > 0) {
					body.setParents(Arrays.asList(new ParentReference()
							.setId(parent)));
				}
				com.google.api.services.drive.model.File file = mService
						.files().insert(body).execute();
				folderId = file.getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folderId;
	}

	/**
	 * Collects every non-trashed direct child of parentId, either folders only or non-folders
	 * only, by following nextPageToken until Drive returns none. The parent id is placed inside
	 * the single-quoted query literal as given.
	 */
	protected List<com.google.api.services.drive.model.File> listFilesById(
			String parentId, boolean isFolder) throws IOException {
		List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
		
		com.google.api.services.drive.Drive.Files.List request = mService
				.files().list();
		// The two queries differ only in = against != on the folder MIME type, so between them
		// they cover each non-trashed child exactly once.
		if (isFolder) {
			request.setQ("'" + parentId
					+ "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
		} else {
			request.setQ("'" + parentId
					+ "' in parents and mimeType!='application/vnd.google-apps.folder' and trashed=false");
		}

		// The first request has no page token, so the body always runs at least once; it repeats
		// while the last page supplied a non-empty token.
		do {
			try {
				com.google.api.services.drive.model.FileList files = request.execute();
				result.addAll(files.getItems());
				request.setPageToken(files.getNextPageToken());
			} catch (IOException e) {
				// A failed page stops paging and is thrown, so a partial list is never taken for
				// the whole folder. A folder that was not found (no id) lists as empty.
				request.setPageToken(null);
				e.printStackTrace();
				if (parentId != null) {
					throw e;
				}
			}
		} while (request.getPageToken() != null
				&& request.getPageToken().length() > 0);

		return result;
	}

	/**
	 * Returns the id of the first child of parent whose title equals the given name and whose kind
	 * (folder or not) matches isFolder; otherwise null. Drive allows several files with one title
	 * in a folder, and then the first one listed wins. Every failure is printed and swallowed, so
	 * a caller cannot tell a missing title from a failed request, and both give null.
	 */
	protected String getIdByTitle(String openFilePath, String parent,
			boolean isFolder) {
		String id = null;
		// backslashes and single quotes must be escaped inside a Drive query literal
		String escapedTitle = openFilePath == null ? null
				: openFilePath.replace("\\", "\\\\").replace("'", "\\'");
		try {
			com.google.api.services.drive.Drive.Children.List request = null;
			try {
				// If building the request throws, request stays null; the first execute in the
				// loop then throws into the outer catch and null is returned.
				request = mService.children().list(parent);
				if (isFolder) {
					request.setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and title='"
							+ escapedTitle + "'");
				} else {
					request.setQ("mimeType!='application/vnd.google-apps.folder' and trashed=false and title='"
									+ escapedTitle + "'");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			do {
				try {
					com.google.api.services.drive.model.ChildList children = request.execute();
					// Returns from inside the loop on the first matching child, so at most one
					// item is read and no further pages are fetched.
					for (ChildReference child : children.getItems()) {
						id = child.getId();
						return id;
					}
					// Only reached when a page had no match, so paging continues until Drive has
					// no pages left.
					request.setPageToken(children.getNextPageToken());
				} catch (IOException e) {
					// A failed page ends the search instead of retrying; id is still null, so the
					// title counts as absent.
					request.setPageToken(null);
					e.printStackTrace();
				}
			} while (request.getPageToken() != null
					&& request.getPageToken().length() > 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Accepts only one non-empty path component. It rejects null, "", "." and "..", and any name
	 * containing '/' or the platform separator. Remote titles are checked with it before they are
	 * joined to a local directory, so a title such as "../x" or "a/b" is skipped and never
	 * resolved outside the sync folder.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf(java.io.File.separatorChar) < 0;
	}

	/**
	 * Resolves a slash path by calling getIdByTitle for each segment, starting under "root".
	 * Middle segments are always looked up as folders, and only the last one uses isFolder. For
	 * "/A/b.txt" with isFolder false, A is found as a folder under root and then b.txt as a
	 * non-folder under A. "" and "/" have no segments and return null.
	 */
	protected String getIdByPath(String openFilePath, boolean isFolder) {
		String[] ArrayPath = openFilePath.split("/");
		String parent = null;
		String fileId = null;
		for (int i = 1; i < ArrayPath.length; i++) {
			if (i == 1) {
				parent = "root";
			}
			// Only the last segment may be a plain file; with a trailing slash, as in "/A/B/", the
			// last segment is B.
			if (i == ArrayPath.length - 1) {
				fileId = getIdByTitle(ArrayPath[i], parent, isFolder);
			} else {
				fileId = getIdByTitle(ArrayPath[i], parent, true);
			}
			// Once a segment is missing, fileId is null and the next lookup runs with a null
			// parent, which fails inside getIdByTitle and again gives null. Any missing segment
			// therefore makes the whole path resolve to null.
			parent = fileId;
		}
		return fileId;
	}

	/**
	 * Runs getIdByPath off the UI thread and passes the id, or null, to callback in onPostExecute
	 * on the UI thread. The Boolean result is always false and carries no meaning.
	 */
	public class GetIdByPathAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private String path;
		private boolean isFolder;
		private String id = null;
		private CallbackGetId callback;

		public GetIdByPathAsyncTask(String path, boolean isFolder,
				CallbackGetId callback) {
			this.path = path;
			this.isFolder = isFolder;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			id = getIdByPath(path, isFolder);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (callback != null) {
				callback.onPostExecute(id);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sync counts as available when listing the subfolders of remoteSyncFolder gives no error. The
	 * list itself is discarded, so an empty remote folder still counts as available.
	 */
	@Override
	protected void isSyncAvailable(Context context, final CallbackIsSyncAvailable callback) {

		listFolders(context, remoteSyncFolder, new Callback() {

			@Override
			public void onPostExecute(
					List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
				if (callback != null) {
					callback.onPostExecute(error == null, error);
				}
			}
		});
	}

	/**
	 * Lists the Drive's top-level folders by running ListFoldersAsyncTask on a made-up root
	 * FileSyncFolder with id "root" and a null parentFolder. That null parent is what makes each
	 * child's path "/name/".
	 */
	@Override
	public void listFolders(Context context, final Callback callback) {
		ListFoldersAsyncTask listFoldersAsyncTask = new ListFoldersAsyncTask(
				context, new FileSyncFolder("", "/", "root",
						FileSyncFolder.REMOTE, null), new Callback() {

					@Override
					public void onPostExecute(
							List<FileSyncFolder> fileSyncFolderList,
							FileSyncError error) {
						for (int i = 0; i < fileSyncFolderList.size(); i++) {
						}
						if (callback != null) {
							callback.onPostExecute(fileSyncFolderList, error);
						}
					}

				});
		// Runs on AsyncTask's shared thread pool rather than the serial executor, so several
		// listings can proceed at once.
		listFoldersAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Handles three cases. A path that getPathByString turns into an empty string lists the Drive
	 * root. A folder whose id is known lists its subfolders. A folder without an id is reported as
	 * PATH_DOES_NOT_EXIST with a null list.
	 */
	@Override
	public void listFolders(Context context, FileSyncFolder rootFolder,
			final Callback callback) {
		String path = getPathByString(rootFolder.folderPath);
		Log.i("alex ------------------------------listFolders path: ", rootFolder.folderPath + "");

		if (path.length() == 0) {

			listFolders(context, callback);
			
		} else if (rootFolder.folderPathID != null) {
			ListFoldersAsyncTask listFoldersAsyncTask;
			listFoldersAsyncTask = new ListFoldersAsyncTask(context,
					rootFolder, new Callback() {

						@Override
						public void onPostExecute(
								List<FileSyncFolder> fileSyncFolderList,
								FileSyncError error) {
							for (int i = 0; i < fileSyncFolderList.size(); i++) {
							}
							if (callback != null) {
								callback.onPostExecute(fileSyncFolderList,
										error);
							}
						}

					});
			listFoldersAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} else {

			if (callback != null) {
				// This error is delivered synchronously on the caller's thread with a null list,
				// unlike the other two branches, which answer later from onPostExecute.
				FileSyncError error = new FileSyncError(
						FileSyncError.PATH_DOES_NOT_EXIST,
						context.getString(R.string.error_folders_does_not_exist));
				callback.onPostExecute(null, error);
			}
		}

	}

	/**
	 * Lists the direct, non-trashed subfolders of folder.folderPathID in the background and turns
	 * each one into a REMOTE FileSyncFolder whose parentFolder is folder. The list and the last
	 * error set reach the callback on the UI thread. After a failed page the list still holds the
	 * folders from the pages read before it.
	 */
	public class ListFoldersAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private FileSyncFolder folder;
		/**
		 * Filled only from doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns, so no lock is needed.
		 */
		private List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
		private Callback callback;
		private FileSyncError error = null;
		private Context context;

		public ListFoldersAsyncTask(Context context, FileSyncFolder folder,
				Callback callback) {
			this.folder = folder;
			this.callback = callback;
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				com.google.api.services.drive.Drive.Files.List request = null;
				try {
					// The query filters on parent id, folder MIME type and trashed=false, so files
					// and trashed folders never appear in the list.
					request = mService.files().list();
					request.setQ("'"
							+ folder.folderPathID
							+ "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
				} catch (IOException e) {
					// An IOException whose message contains "NetworkError" is reported as a
					// connection failure; every other IOException is reported as a missing folder.
					if (e.getMessage().contains("NetworkError")) {
						error = new FileSyncError(
								FileSyncError.FAILED_TO_CONNECT,
								context.getString(R.string.error_connection_failed));
					} else {
						error = new FileSyncError(
								FileSyncError.PATH_DOES_NOT_EXIST,
								context.getString(R.string.error_folders_does_not_exist));
					}
					e.printStackTrace();
				}

				do {
					try {
						// keep the same request so the page token carries over
						if (request == null) {
							request = mService.files().list();
							request.setQ("'"
									+ folder.folderPathID
									+ "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
						}
						// Each execute returns one page; its items are added before the next page
						// token is read.
						com.google.api.services.drive.model.FileList files = request.execute();
						for (com.google.api.services.drive.model.File file : files.getItems()) {
							String name = file.getTitle();
							String id = file.getId();
							// A child of the made-up root (parentFolder null) gets "/name/";
							// deeper children append the name and a slash to the parent's path.
							// For example, parent "/Photos/" and child "Trips" give
							// "/Photos/Trips/", so every folderPath ends with '/'.
							if(folder.parentFolder==null){
								fileSyncFolderList.add(new FileSyncFolder(name,"/"+ name + "/", id,
										FileSyncFolder.REMOTE, folder));
							}else{
								fileSyncFolderList.add(new FileSyncFolder(name, folder.folderPath
										+ name + "/", id, FileSyncFolder.REMOTE, folder));
							}
						}
						// An empty or null next token ends the do-while below.
						request.setPageToken(files.getNextPageToken());
					} catch (UserRecoverableAuthIOException e) {
						error = new FileSyncError(
								FileSyncError.ACCESS_IS_DENIED_RETRY,
								context.getString(R.string.error_remote_folder_access_denied_retry));
						// Clears the page token so the loop ends after the authorization screen
						// has been requested; the error stays ACCESS_IS_DENIED_RETRY.
						request.setPageToken(null);
						// mActivity is set only by the Activity constructor. With the no-argument
						// constructor this call has no activity to run on. The request code is not 0,
						// which the editor screens take for a chosen tag name.
						mActivity.startActivityForResult(e.getIntent(), 4);
					} catch (IOException e) {
						if (e.getMessage().contains("NetworkError")) {
							error = new FileSyncError(
									FileSyncError.FAILED_TO_CONNECT,
									context.getString(R.string.error_connection_failed));
						} else {
							error = new FileSyncError(
									FileSyncError.PATH_DOES_NOT_EXIST,
									context.getString(R.string.error_folders_does_not_exist));
						}
						request.setPageToken(null);
						e.printStackTrace();
					}
				} while (request.getPageToken() != null
						&& request.getPageToken().length() > 0);
			} catch (Exception e) {
				// Any exception not caught per page, such as one from the authorization branch,
				// replaces an earlier error with OTHER_ERRORS.
				error = new FileSyncError(
						FileSyncError.OTHER_ERRORS,
						context.getString(R.string.error_unknown_error));
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Runs on the UI thread after doInBackground, so the callback sees the finished list and
		 * the final error.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (callback != null) {
				callback.onPostExecute(fileSyncFolderList, error);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * This three-argument form has no body and never calls callback. startFileSync uses the
	 * five-argument overload below, which also takes the folder name and the remote parent id.
	 */
	@Override
	protected void listFiles(final String localDirPath,
			final String remoteDirPath, final CallbackListFiles callback) {

	}

	/**
	 * Builds the analysis entries for one local sync folder by running ListAllFiles with the
	 * profile's syncType. run() returns once the tasks are queued, and results arrive through
	 * callback, often from worker threads rather than the UI thread.
	 */
	protected void listFiles(final String localDirName,final String localDirPath,
			final String remoteDirPath, final String remotePathID,
			final CallbackListFiles callback) {

		ListAllFiles listAllFiles = new ListAllFiles(localDirName, localDirPath,
				remoteDirPath, remotePathID, syncType, new CallbackListFiles() {

					@Override
					public void onProgressUpdate(FileSyncFile fileSyncFile,
							int totalSize, int remoteSize) {

						if (callback != null) {
							callback.onProgressUpdate(fileSyncFile, totalSize,
									remoteSize);
						}

					}

					@Override
					public void onPostExecute(
							List<FileSyncFile> fileSyncFileList) {
						if (callback != null) {
							callback.onPostExecute(fileSyncFileList);
						}
					}

				});
		// ListAllFiles.run only starts tasks, so this method returns before any file has been
		// listed.
		listAllFiles.run();

	}

	/**
	 * For BI_DIRECTIONAL it first lists the remote tree, which fills remoteFileMap and adds
	 * remote-only files to the shared list, and then lists the local tree against that map. Other
	 * sync types list only the local tree, asking Drive about each file directly.
	 */
	public class ListAllFiles {

		private String localDirPath;
		private String localDirName;
		private String remoteDirPath;
		private String remotePathID;
		private CallbackListFiles callback;
		/**
		 * Synchronized because nested scan tasks add to it from several threads at once.
		 */
		private List<FileSyncFile> allFileSyncFileList = Collections.synchronizedList(new ArrayList<FileSyncFile>());
		private int fileSyncType;

		public ListAllFiles(String localDirName,String localDirPath, String remoteDirPath,
				String remotePathID, int fileSyncType, CallbackListFiles callback) {
			this.callback = callback;
			this.localDirPath = localDirPath;
			this.localDirName = localDirName;
			this.remoteDirPath = remoteDirPath;
			this.remotePathID = remotePathID;
			this.fileSyncType = fileSyncType;
		}

		protected void run() {
			try {
				// Only a two-way sync needs the remote listing; one-way scans query Drive per file
				// inside ListLocalFilesAsyncTask.
				if (fileSyncType == BI_DIRECTIONAL) {
					ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(
							allFileSyncFileList, localDirName, localDirPath, remoteDirPath,
							remotePathID, new CallbackListFiles() {

								@Override
								public void onProgressUpdate(
										FileSyncFile fileSyncFile,
										int totalSize, int remoteSize) {
									if (callback != null) {
										callback.onProgressUpdate(fileSyncFile,
												totalSize, remoteSize);
									}

								}

								@Override
								public void onPostExecute(
										List<FileSyncFile> fileSyncFileList) {
									if (callback != null) {
										// The remote stage hands back the same list object it was
										// given, so this assignment keeps the reference used by
										// the local stage.
										allFileSyncFileList = fileSyncFileList;
										// The local stage reads remoteFileMap, so it is started
										// from the remote stage's completion callback and never
										// alongside it. With a null callback the local stage is
										// not started at all.
										ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(
												allFileSyncFileList,
												localDirPath, remoteDirPath, fileSyncType,
												new CallbackListFiles() {

													@Override
													public void onProgressUpdate(
															FileSyncFile fileSyncFile,
															int totalSize,
															int remoteSize) {
														if (callback != null) {
															callback.onProgressUpdate(
																	fileSyncFile,
																	totalSize,
																	remoteSize);
														}

													}

													@Override
													public void onPostExecute(
															List<FileSyncFile> fileSyncFileList) {
														if (callback != null) {
															allFileSyncFileList = fileSyncFileList;
															callback.onPostExecute(allFileSyncFileList);
														}
													}

												});
										listLocalFilesAsyncTask
												.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								}

							});
					listRemoteFilesAsyncTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					// Non-two-way sync types skip the remote stage and go straight to the local
					// scan.
					ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(
							allFileSyncFileList, localDirPath, remoteDirPath,
							fileSyncType, new CallbackListFiles() {

								@Override
								public void onProgressUpdate(
										FileSyncFile fileSyncFile,
										int totalSize, int remoteSize) {
									if (callback != null) {
										callback.onProgressUpdate(fileSyncFile,
												totalSize, remoteSize);
									}

								}

								@Override
								public void onPostExecute(
										List<FileSyncFile> fileSyncFileList) {
									if (callback != null) {
										allFileSyncFileList = fileSyncFileList;
										callback.onPostExecute(allFileSyncFileList);
									}
								}

							});
					listLocalFilesAsyncTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} catch (Exception e) {
				if (callback != null) {
					callback.onPostExecute(allFileSyncFileList);
				}

				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks one local directory. Each regular file becomes a FileSyncFile added to the shared
	 * list, and each subdirectory is scanned by a child task whose remote path mirrors the local
	 * one. Completion is reported when the directory has no subdirectories, or when the last child
	 * finishes. These callbacks run on worker threads. A stored status other than START ends the
	 * scan early with the list gathered so far.
	 */
	public class ListLocalFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private String localDirPath;
		private String remoteDirPath;
		private CallbackListFiles callback;
		private List<FileSyncFile> fileSyncFileList;
		private java.io.File[] dirs;
		/**
		 * Counts finished child scans; the child whose completion brings it to dirs.length reports
		 * completion upward.
		 */
		private AtomicInteger executeDirsLength = new AtomicInteger();
		private int fileSyncType;

		public ListLocalFilesAsyncTask(List<FileSyncFile> fileSyncFileList,
				String localDirPath, String remoteDirPath, int fileSyncType,
				CallbackListFiles callback) {
			this.callback = callback;
			this.localDirPath = localDirPath;
			this.remoteDirPath = remoteDirPath;
			this.fileSyncFileList = fileSyncFileList;
			this.fileSyncType = fileSyncType;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			try {
				// localDirPath must end with a separator, because file paths and child paths are
				// built by plain string concatenation.
				java.io.File f = new java.io.File(localDirPath);
				
				FileFilter fileFilter = new FileFilter() {
					public boolean accept(java.io.File file) {
						return file.isFile();
					}
				};
				FileFilter dirFilter = new FileFilter() {
					public boolean accept(java.io.File file) {
						return file.isDirectory();
					}
				};

				// File.listFiles returns null when the path is not a readable directory; the next
				// line then throws into the catch, which reports the list as it stands.
				java.io.File[] files = f.listFiles(fileFilter);
				// The first progress call carries only this directory's file count as totalSize,
				// which startFileSync adds to totalFileSize.
				callback.onProgressUpdate(null, files.length, 0);
				// Looked up once per directory. It stays null when the mirrored remote folder does
				// not exist, and the files here then carry a null or zero remote side.
				String remoteDirPathId = getIdByPath(remoteDirPath,
						true);
				for (java.io.File file : files) {
					// The status is re-read from the database for every file, so a stop requested
					// elsewhere takes effect within one file.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
						callback.onPostExecute(fileSyncFileList);
						return false;
					}
					FileSyncFile fileSyncFile;
					
					// In a two-way sync the remote side comes from remoteFileMap, which the remote
					// stage has already filled, instead of from a request per file.
					if (fileSyncType == BI_DIRECTIONAL) {
						if (!remoteFileMap.isEmpty()) {
							// The key is the remote directory path plus the file name, for example
							// "/Sync/Docs/" + "a.txt" gives "/Sync/Docs/a.txt", matching the keys
							// put in by ListRemoteFilesAsyncTask.
							String mapKey = remoteDirPath+file.getName();
							if (remoteFileMap.containsKey(remoteDirPath
									+ file.getName())) {
								FileSyncFile remoteFile = remoteFileMap
										.get(mapKey);
								// Present on both sides. The remote stage left such files out of
								// the list, so they enter it here with the local date and length
								// next to the remote ones from the map.
								fileSyncFile = new FileSyncFile(file.getName(),
										localDirPath, remoteDirPath,
										remoteFile.remoteDirPathID,
										file.lastModified(),
										remoteFile.remoteFileDate,
										file.length(), remoteFile.remoteFileLength, 0);
								fileSyncFileList.add(fileSyncFile);
							} else {
								// Local-only file: the remote date and length are 0, so the
								// analysis uploads it unless the record check below marks it for
								// deletion.
								fileSyncFile = new FileSyncFile(file.getName(),
										localDirPath, remoteDirPath,
										remoteDirPathId, file.lastModified(), 0,
										file.length(), 0, 0);
								fileSyncFile.profileID = profileID;
								// The record is looked up with type 1, the same value
								// ListRemoteFileRecordAsyncTask writes when it records the remote
								// files after a run.
								FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper
										.getFileRecord(
												fileSyncFile,
												1);

								if (mFileSyncFileRecord != null) {
									// A record newer than the local file means the file was seen
									// on Drive after its last local change and is now gone there.
									// For example, record 5,000 and local 4,000 set DELETE_LOCAL;
									// a local edit at 6,000 keeps the file for upload.
									if (mFileSyncFileRecord.recordDate > fileSyncFile.localFileDate) {
										fileSyncFile.localFileDate = 0;
										fileSyncFile.syncType = DELETE_LOCAL;
									}
								}
								fileSyncFileList.add(fileSyncFile);
							}
						} else {
							// An empty map means the remote stage found nothing, so every local
							// file goes through the same local-only handling.
							fileSyncFile = new FileSyncFile(file.getName(),
									localDirPath, remoteDirPath, remoteDirPathId,
									file.lastModified(), 0, file.length(), 0, 0);
							fileSyncFile.profileID = profileID;
							FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper
									.getFileRecord(fileSyncFile,
											1);

							if (mFileSyncFileRecord != null) {
								if (mFileSyncFileRecord.recordDate > fileSyncFile.localFileDate) {
									fileSyncFile.localFileDate = 0;
									fileSyncFile.syncType = DELETE_LOCAL;
								}
							}
							fileSyncFileList.add(fileSyncFile);
						}
					} else {
						// For other sync types each file is matched on Drive by title under the
						// mirrored folder, and files.get supplies its modified date and size.
						if (remoteDirPathId != null) {
							String remoteFileId = getIdByTitle(file.getName(),
									remoteDirPathId, false);
							if (remoteFileId != null) {
								// One metadata request per existing remote file;
								// getModifiedDate().getValue() is milliseconds, the same unit as
								// File.lastModified.
								com.google.api.services.drive.model.File googleFile = mService
										.files().get(remoteFileId).execute();
								fileSyncFile = new FileSyncFile(file.getName(),
										localDirPath, remoteDirPath,
										remoteDirPathId, file.lastModified(),
										googleFile.getModifiedDate().getValue(),
										file.length(), googleFile.getFileSize(), 0);
								fileSyncFileList.add(fileSyncFile);
							} else {
								fileSyncFile = new FileSyncFile(file.getName(),
										localDirPath, remoteDirPath,
										remoteDirPathId, file.lastModified(), 0,
										file.length(), 0, 0);
								fileSyncFile.profileID = profileID;
								fileSyncFileList.add(fileSyncFile);
							}
						} else {
							// With no mirrored remote folder the file is local-only with a null
							// remote id; CreateAllFolderAsyncTask or the upload fills in the
							// folder later.
							fileSyncFile = new FileSyncFile(file.getName(),
									localDirPath, remoteDirPath, null,
									file.lastModified(), 0, file.length(), 0, 0);
							fileSyncFile.profileID = profileID;
							fileSyncFileList.add(fileSyncFile);
						}
					}

					// Each file is reported once, with zero sizes, so startFileSync adds it to
					// analysisFileList without changing the totals.
					if (callback != null) {
						callback.onProgressUpdate(fileSyncFile, 0, 0);
					}
				}
				// Subdirectories are scanned only after all files at this level, so a stop during
				// the file loop skips the whole subtree.
				dirs = f.listFiles(dirFilter);

				// A directory without subdirectories is finished once its files are listed.
				if (dirs.length == 0) {
					if (callback != null) {
						callback.onPostExecute(fileSyncFileList);
					}
				}

				for (java.io.File dir : dirs) {
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
						callback.onPostExecute(fileSyncFileList);
						return false;
					}
					// Child paths append the directory name and a slash on both sides, for example
					// "/sd/Docs/" with "a" gives "/sd/Docs/a/" locally and "/Sync/Docs/a/"
					// remotely.
					ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(
							fileSyncFileList, localDirPath + dir.getName() + "/",
							 remoteDirPath + dir.getName() + "/",
							 fileSyncType, new CallbackListFiles() {

								@Override
								public void onProgressUpdate(
										FileSyncFile fileSyncFile, int totalSize,
										int remoteSize) {
									if (callback != null) {
										callback.onProgressUpdate(fileSyncFile,
												totalSize, remoteSize);
									}
								}

								@Override
								public void onPostExecute(
										List<FileSyncFile> fileSyncFileList) {
									synchronized (FileSyncHost.class) { taskCount--; }
									// Counts every child, including one that failed, since each
									// child reports through the same callback from its catch as
									// well.
									if (executeDirsLength.incrementAndGet() == dirs.length) {
										if (callback != null) {
											callback.onPostExecute(fileSyncFileList);
										}
									}
								}
							});
					// The child is counted in taskCount, under the FileSyncHost class lock, only
					// after waitQueuedTasks returns; its completion callback lowers the count
					// again.
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
					// Each child gets a fresh cached thread pool, so it does not wait behind other
					// work on AsyncTask's shared executors.
					listLocalFilesAsyncTask
							.executeOnExecutor(Executors.newCachedThreadPool());
				}
			} catch (Exception e) {
				if (callback != null) {
					callback.onPostExecute(fileSyncFileList);
				}
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}
	}

	/**
	 * Observer form of the local scan: it compares every local file in the tree with Drive by
	 * title and runs only while the stored status is STOP. Any other status returns an empty list
	 * at once. Callers collect files from onProgressUpdate, because each task keeps its own list.
	 */
	public class ListLocalUploadFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private String localDirPath;
		private String remoteDirPath;
		private String folderName;
		private CallbackListFiles callback;
		/**
		 * Each task has its own list, so the list passed to onPostExecute holds only one
		 * directory's files.
		 */
		private List<FileSyncFile> fileSyncFileList = new ArrayList<FileSyncFile>();
		private java.io.File[] dirs;
		private AtomicInteger executeDirsLength = new AtomicInteger();

		public ListLocalUploadFilesAsyncTask(String folderName,String localDirPath,
				String remoteDirPath, CallbackListFiles callback) {
			this.callback = callback;
			this.localDirPath = localDirPath;
			this.remoteDirPath = remoteDirPath;
			this.folderName = folderName;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			try {
				// The observer scan is allowed only when no manual run holds the profile, which is
				// when its stored status is STOP.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP) {
					callback.onPostExecute(fileSyncFileList);
					return false;
				}
				java.io.File f = new java.io.File(localDirPath);
				FileFilter fileFilter = new FileFilter() {
					public boolean accept(java.io.File file) {
						return file.isFile();
					}
				};
				FileFilter dirFilter = new FileFilter() {
					public boolean accept(java.io.File file) {
						return file.isDirectory();
					}
				};

				// One lookup per directory; null when the mirrored remote folder is missing, which
				// leaves every file here with a zero remote side.
				String remoteDirPathId = getIdByPath(remoteDirPath,
						true);

				java.io.File[] files = f.listFiles(fileFilter);
				for (java.io.File file : files) {
					FileSyncFile fileSyncFile;
					// Files with a remote copy get the Drive date and size, so the caller can keep
					// only those more than 1000 ms newer locally.
					if (remoteDirPathId != null) {
						String remoteFileId = getIdByTitle(file.getName(),
								remoteDirPathId, false);
						if (remoteFileId != null) {
							com.google.api.services.drive.model.File googleFile = mService.files()
									.get(remoteFileId).execute();
							fileSyncFile = new FileSyncFile(file.getName(),
									localDirPath, remoteDirPath,
									remoteDirPathId, file.lastModified(),
									googleFile.getModifiedDate().getValue(),
									file.length(), googleFile.getFileSize(), 0);
							fileSyncFileList.add(fileSyncFile);
						} else {
							fileSyncFile = new FileSyncFile(file.getName(),
									localDirPath, remoteDirPath,
									remoteDirPathId, file.lastModified(), 0,
									file.length(), 0, 0);
							fileSyncFileList.add(fileSyncFile);
						}
					} else {
						fileSyncFile = new FileSyncFile(file.getName(),
								localDirPath, remoteDirPath, null,
								file.lastModified(), 0, file.length(), 0, 0);
						fileSyncFileList.add(fileSyncFile);
					}
					if (callback != null) {
						callback.onProgressUpdate(fileSyncFile, 0, 0);
					}
				}
				dirs = f.listFiles(dirFilter);

				// A directory without subdirectories reports its own list at once.
				if (dirs.length == 0) {
					if (callback != null) {
						callback.onPostExecute(fileSyncFileList);
					}
				}

				for (java.io.File dir : dirs) {
					// The child is given the subdirectory's name and the mirrored local and remote
					// paths, each ending in "/".
					ListLocalUploadFilesAsyncTask listLocalUploadFilesAsyncTask = new ListLocalUploadFilesAsyncTask(
							dir.getName(),
							localDirPath + dir.getName() + "/", remoteDirPath
									+ dir.getName() + "/", new CallbackListFiles() {

								@Override
								public void onProgressUpdate(
										FileSyncFile fileSyncFile, int totalSize,
										int remoteSize) {
									// Child progress is passed on with zero sizes, since only the
									// file matters to the observer.
									if (callback != null) {
										callback.onProgressUpdate(fileSyncFile,
												0, 0);
									}
								}

								@Override
								public void onPostExecute(
										List<FileSyncFile> fileSyncFileList) {
									synchronized (FileSyncHost.class) { taskCount--; }
									// Only the last child's completion reports upward, and with
									// that child's own list.
									if (executeDirsLength.incrementAndGet() == dirs.length) {
										if (callback != null) {
											callback.onPostExecute(fileSyncFileList);
										}
									}
								}
							});
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
					listLocalUploadFilesAsyncTask
							.executeOnExecutor(Executors.newCachedThreadPool());
				}
			} catch (Exception e) {
				if (callback != null) {
					callback.onPostExecute(fileSyncFileList);
				}
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}
	}

	/**
	 * Scans the remote tree that mirrors one local sync folder. It finds the folder by title under
	 * remotePathID, puts every remote file in remoteFileMap, adds files missing locally to the
	 * shared list, and recurses into subfolders with child tasks. Files that exist locally go only
	 * into the map, and ListLocalFilesAsyncTask adds them later with both dates.
	 */
	public class ListRemoteFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private String localDirPath;
		private String localDirName;
		private String remoteDirPath;
		private String remotePathID;
		private CallbackListFiles callback;
		/**
		 * Shared with the parent and every child task, so all levels add to one list.
		 */
		private List<FileSyncFile> fileSyncFileList;
		/**
		 * Number of subfolders that get a child task; completion compares finished children
		 * against it.
		 */
		private int dirsLength = 0;
		private AtomicInteger executeDirsLength = new AtomicInteger();

		public ListRemoteFilesAsyncTask(List<FileSyncFile> fileSyncFileList,
				String localDirName, String localDirPath, String remoteDirPath,
				String remotePathID, CallbackListFiles callback) {
			this.callback = callback;
			this.localDirPath = localDirPath;
			this.localDirName = localDirName;
			this.remoteDirPath = remoteDirPath;
			this.remotePathID = remotePathID;
			this.fileSyncFileList = fileSyncFileList;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			try {
				// The remote folder is found by localDirName under remotePathID, so it must have
				// the same title as the local folder. If none exists the id is null, and
				// listFilesById then yields an empty listing.
				String remoteDirPathID = getIdByTitle(localDirName,remotePathID,
						true);

				// Lists non-folder children only; subfolders are listed separately below.
				List<com.google.api.services.drive.model.File> files = listFilesById(
						remoteDirPathID, false);
				// Reports this folder's remote file count as totalSize before the per-file
				// entries.
				callback.onProgressUpdate(null, files.size(), 0);
				for (int i = 0; i < files.size(); i++) {
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
						callback.onPostExecute(fileSyncFileList);
						return false;
					}
					// Titles that are not one plain name are neither mapped nor listed, so no
					// local path is ever built from them.
					if (!isPlainFileName(files.get(i).getTitle())) {
						continue;
					}
					java.io.File file = new java.io.File(localDirPath + files.get(i).getTitle());

					// Remote-only file: the local date and length are 0, so the analysis downloads
					// it unless the record check marks it otherwise.
					if (!file.exists()) {
						FileSyncFile fileSyncFile = new FileSyncFile(files.get(
								i).getTitle(), localDirPath, remoteDirPath,
								remoteDirPathID, 0, files.get(i)
										.getModifiedDate().getValue(), 0, files
										.get(i).getFileSize(), 0);
						fileSyncFile.profileID = profileID;
						// The record is looked up with type 0, unlike the type 1 used for
						// local-only files.
						FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper
								.getFileRecord(fileSyncFile,
										0);
		
						if (mFileSyncFileRecord != null) {
							// If the remote copy changed after the record, the record is removed
							// and the file stays a download. Otherwise remoteFileDate becomes 0
							// and the file is marked DELETE_REMOTE, which the analysis sends to
							// removal. For example, record 5,000 with remote 4,000 gives
							// DELETE_REMOTE, and remote 7,000 gives a download.
							if (mFileSyncFileRecord.recordDate < fileSyncFile.remoteFileDate) {
								mDatabaseHelper.removeFileRecord(fileSyncFile);
							} else {
								fileSyncFile.remoteFileDate = 0;
								fileSyncFile.syncType = DELETE_REMOTE;
							}
						}
						// Sibling tasks write the shared map at the same time, so each put holds
						// the map's lock.
						synchronized (remoteFileMap) { remoteFileMap.put(remoteDirPath + file.getName(), fileSyncFile); }
						fileSyncFileList.add(fileSyncFile);
						if (callback != null) {
							callback.onProgressUpdate(fileSyncFile, 0, 0);
						}
					} else {
						// Present on both sides. The entry goes only to the map, where the local
						// scan later takes the remote date and length from it.
						FileSyncFile fileSyncFile = new FileSyncFile(files.get(
								i).getTitle(), localDirPath, remoteDirPath,
								remoteDirPathID, file.lastModified(), files.get(i)
										.getModifiedDate().getValue(),
								file.length(), files.get(i).getFileSize(), 0);
						synchronized (remoteFileMap) { remoteFileMap.put(remoteDirPath + file.getName(), fileSyncFile); }
						if (callback != null) {
							// Counts a file present on both sides by adding 1 to
							// totalRemoteFileSize, without adding an entry to analysisFileList.
							callback.onProgressUpdate(null, 0, 1);
						}
					}
				}

				// A failure here, or in the file listing above, reaches the catch, which stops the
				// run.
				List<com.google.api.services.drive.model.File> dirs = listFilesById(
						remoteDirPathID, true);
				for (int i = 0; i < dirs.size(); i++) {
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
						callback.onPostExecute(fileSyncFileList);
						return false;
					}
					// Counted with the same isPlainFileName test used when launching children, so
					// dirsLength equals the number of children actually started.
					if (isPlainFileName(dirs.get(i).getTitle())) {
						dirsLength++;
					}
				}
				// With no eligible subfolders this level is finished once its files are processed.
				if (dirsLength == 0) {
					if (callback != null) {
						callback.onPostExecute(fileSyncFileList);
					}
				}
				for (int i = 0; i < dirs.size(); i++) {
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
						callback.onPostExecute(fileSyncFileList);
						return false;
					}
					String name = dirs.get(i).getTitle();
					if (!isPlainFileName(name)) {
						continue;
					}
					// The child passes this folder's id as remotePathID and the subfolder's title
					// as localDirName, so it finds its folder by title just as this task did.
					ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(
							fileSyncFileList, name, localDirPath + name + "/",
							 remoteDirPath + name + "/",
							 remoteDirPathID, new CallbackListFiles() {

								@Override
								public void onProgressUpdate(
										FileSyncFile fileSyncFile, int totalSize,
										int remoteSize) {
									if (callback != null) {
										callback.onProgressUpdate(fileSyncFile,
												totalSize, remoteSize);
									}
								}

								@Override
								public void onPostExecute(
										List<FileSyncFile> fileSyncFileList) {
									synchronized (FileSyncHost.class) { taskCount--; }
									// The child that brings the count to dirsLength reports
									// completion upward with the shared list.
									if (executeDirsLength.incrementAndGet() == dirsLength) {
										if (callback != null) {
											callback.onPostExecute(fileSyncFileList);
										}
									}
								}
							});
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
					listRemoteFilesAsyncTask
							.executeOnExecutor(Executors.newCachedThreadPool());
				}

			} catch (Exception e) {
				// A failed listing is not the whole folder: the run stops, so that no local file
				// is taken for one deleted on the Drive.
				syncStatus = TO_STOP;
				mDatabaseHelper.setProfileStatus(FileSyncHostGoogleDrive.this);
				if (callback != null) {
					callback.onPostExecute(fileSyncFileList);
				}
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}
	}

	/**
	 * Runs the downloads of fileSyncFileList in parallel and forwards list progress, byte progress
	 * and the final success and fail lists to callback.
	 */
	@Override
	protected void downloadFileList(List<FileSyncFile> fileSyncFileList,
			final CallbackFileList callback) {
		DownloadFileList downloadFileList = new DownloadFileList(
				fileSyncFileList, new CallbackFileList() {

					@Override
					public void onProgressUpdate(
							List<FileSyncFile> completeFileList) {
						if (callback != null) {
							callback.onProgressUpdate(completeFileList);
						}

					}

					@Override
					public void onPostExecute(
							List<FileSyncFile> successFileList,
							List<FileSyncFile> failFileList) {
						if (callback != null) {
							callback.onPostExecute(successFileList,
									failFileList);
						}
					}

					@Override
					public void onProgressUpdateFile(long transferedBytes) {
						if (callback != null) {
							callback.onProgressUpdateFile(transferedBytes);
						}

					}
				});
		downloadFileList.run();
	}

	/**
	 * Starts one DownloadFileAsyncTask per file, each from its own thread that waits in
	 * waitQueuedTasks, adds to taskCount and then runs the task on a fresh cached pool. Completion
	 * callbacks record each result in the database and sort the file into the success or fail
	 * list. The callback that brings completeFileList to the input size reports the end.
	 */
	public class DownloadFileList {
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		/**
		 * Also used as the lock that serializes completion callbacks arriving from different
		 * download threads.
		 */
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private CallbackFileList callback;

		public DownloadFileList(List<FileSyncFile> fileSyncFileList,
				CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}

		protected void run() {
			try {
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					// A stop seen while starting downloads reports the lists at once; downloads
					// already started still report through their own callbacks.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
						callback.onPostExecute(successFileList, failFileList);
						return;
					}
					final DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(
							fileSyncFileList.get(i), new CallbackFile() {
								@Override
								public void onPostExecute(FileSyncFile file,
										boolean result) {
									synchronized (FileSyncHost.class) { taskCount--; }
									if (callback != null) synchronized (completeFileList) {
										completeFileList.add(file);
										if (result) {
											file.syncStatus = SUCCESS;
											mDatabaseHelper.updateFile(file);
											successFileList.add(file);
											callback.onProgressUpdate(completeFileList);
										} else {
											file.syncStatus = FAIL;
											mDatabaseHelper.updateFile(file);
											failFileList.add(file);
										}
										if (completeFileList.size() == fileSyncFileList.size()) {
											callback.onPostExecute(successFileList, failFileList);
										}
									}
								}

								@Override
								public void onProgressUpdateFile(
										long transferedBytes) {
									if (callback != null) {
										callback.onProgressUpdateFile(transferedBytes);
									}
								}
							});
					// The wait in waitQueuedTasks happens on this extra thread, so the loop can go
					// on to the next file without blocking.
					Thread threadServer = new Thread() {
						@Override
						public void run() {
							super.run();
							waitQueuedTasks();
							synchronized (FileSyncHost.class) { taskCount++; }
							downloadFileAsyncTask
									.executeOnExecutor(Executors
											.newCachedThreadPool());
						};
					};
					threadServer.start();
					try {
						// The 50 ms pause spaces out the start of each download thread.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// An empty list would never get a completion from a task, so it is reported here.
				if (fileSyncFileList.size() == 0) {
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
	 * Downloads one file. The callback is called from the finally block on the worker thread, so a
	 * thrown exception still reports the file as failed.
	 */
	public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private FileSyncFile fileSyncFile;
		private CallbackFile callback;
		private boolean result = false;
		private long mBytes = 0;
		private long udpTime = 0;

		public DownloadFileAsyncTask(FileSyncFile fileSyncFile,
				CallbackFile callback) {
			this.callback = callback;
			this.fileSyncFile = fileSyncFile;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (downloadFileFromGoogleDrive(fileSyncFile.fileName,
						fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID)) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// result is still false if downloadFileFromGoogleDrive threw, so the file is
				// reported as failed.
				if (callback != null) {
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}

		/**
		 * Returns false without touching disk or database unless the name, local path and remote
		 * folder id are non-blank, the stored status is START and the name is plain. On success
		 * the Drive copy's modified date is set to the new local file's date, so the next analysis
		 * finds the two dates equal and moves neither copy.
		 */
		public boolean downloadFileFromGoogleDrive(String fileName,
				String localDirPath, String remoteDirPathID) {
			boolean result = false;
			File file = null;
			OutputStream outputStream = null;
			java.io.File localFile = null;
			java.io.File partFile = null;
			String fileId = null;
			try {
				if (fileName == null || "".equals(fileName.trim())) {
					return false;
				}
				if (localDirPath == null || "".equals(localDirPath.trim())) {
					return false;
				}
				if (remoteDirPathID == null || "".equals(remoteDirPathID.trim())) {
					return false;
				}
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
					return false;
				}
				// The name is checked before it is joined to localDirPath, so a download can never
				// write outside that directory.
				if (!isPlainFileName(fileName)) {
					return false;
				}
				// The local directory is created for remote-only files whose folder does not yet
				// exist locally.
				java.io.File dirFile = new java.io.File(localDirPath);
				if (!dirFile.exists()) {
					dirFile.mkdirs();
				}

				// The file row is stored as SYNCING with zero bytes before any transfer.
				// fileSyncFile is then replaced by the object setFile returns, and later updates
				// and the completion callback use that object.
				fileSyncFile.profileID = profileID;
				fileSyncFile.modifiedFileDate = new Date().getTime();
				fileSyncFile.syncStatus = SYNCING;
				fileSyncFile.fileTransferedBytes = 0;
				fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);

				localFile = new java.io.File(localDirPath + fileName);
				// The remote copy is written to a temporary file beside the local one and takes its
				// place only when complete, so a failed download leaves the local copy as it was.
				partFile = java.io.File.createTempFile(".download", ".part", dirFile);
				// The stream opened here is closed in the finally block, which also decides
				// between renaming and deleting the temporary file.
				outputStream = new FileOutputStream(partFile);

				// A file no longer on Drive gives a null id; the files.get call then fails, result
				// stays false, and the empty temporary file is deleted in the finally block.
				fileId = getIdByTitle(fileName,
						remoteDirPathID, false);
				file = mService.files().get(fileId).execute();

				// Google-native documents have no download URL. For them the loop is skipped,
				// result stays false and the empty temporary file is deleted below.
				if (file.getDownloadUrl() != null
						&& file.getDownloadUrl().length() > 0) {
					// The content is fetched from the file's downloadUrl with the service's own
					// request factory, so the same credentials apply.
					HttpResponse resp = mService.getRequestFactory()
							.buildGetRequest(new GenericUrl(file.getDownloadUrl()))
							.execute();
					InputStream inputStream = resp.getContent();

					// Content is copied in 1024-byte chunks, and the status check below runs for
					// every chunk.
					byte[] bytes = new byte[1024];
					int count;
					while ((count = inputStream.read(bytes)) != -1) {
						// A stop seen mid-download closes the stream and leaves result false, so
						// the finally block deletes the partial temporary file.
						if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
							outputStream.close();
							result = false;
							break;
						}
						outputStream.write(bytes, 0, count);
						// syncTransferedBytes counts bytes for the whole run across all parallel
						// transfers, not for this file only.
						syncTransferedBytes += count;
						if (callback != null) {
							// Byte progress is reported at most once per second per task; udpTime
							// starts at 0, so the first chunk always reports.
							if (System.currentTimeMillis() - udpTime > 1000L) {
								udpTime = System.currentTimeMillis();
								callback.onProgressUpdateFile(syncTransferedBytes);
							}
						}
						result = true;

						// The file row is updated after every chunk with its running byte count.
						fileSyncFile.fileTransferedBytes += count;
						mDatabaseHelper.updateFile(fileSyncFile);
					}
				}
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			} finally {
				// Completion work runs only when the stream was opened; earlier failures leave no
				// temporary file to clean up.
				if (outputStream != null) {
					try {
						outputStream.close();
						fileSyncFile.modifiedFileDate = new Date().getTime();
						// The rename happens only when the copy succeeded, so the local file is
						// replaced only by a complete download.
						result = result && partFile.renameTo(localFile);
						if (result) {
							// Drive's modified date is set to the local file's date after the
							// rename, making both dates equal for the next comparison.
							file.setModifiedDate(new DateTime(new Date(localFile
									.lastModified())));
							mService.files().update(fileId, file)
									.setSetModifiedDate(true).execute();

							fileSyncFile.syncStatus = SUCCESS;
							// localFileDate is taken from the renamed file, so the stored row
							// matches what is on disk.
							fileSyncFile.localFileDate = localFile.lastModified();

							mDatabaseHelper.updateFile(fileSyncFile);
						} else {
							fileSyncFile.syncStatus = FAIL;
							mDatabaseHelper.updateFile(fileSyncFile);
							partFile.delete();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
	}


	/**
	 * Runs the uploads of fileSyncFileList after creating their remote folders, and forwards all
	 * progress and the final lists to callback.
	 */
	@Override
	protected void uploadFileList(List<FileSyncFile> fileSyncFileList,
			final CallbackFileList callback) {
		UploadFileList uploadFileList = new UploadFileList(fileSyncFileList,
				new CallbackFileList() {

					@Override
					public void onProgressUpdate(
							List<FileSyncFile> completeFileList) {
						if (callback != null) {
							callback.onProgressUpdate(completeFileList);
						}

					}

					@Override
					public void onPostExecute(
							List<FileSyncFile> successFileList,
							List<FileSyncFile> failFileList) {
						if (callback != null) {
							callback.onPostExecute(successFileList,
									failFileList);
						}
					}

					@Override
					public void onProgressUpdateFile(long transferedBytes) {
						if (callback != null) {
							callback.onProgressUpdateFile(transferedBytes);
						}

					}
				});
		uploadFileList.run();
	}

	/**
	 * Makes sure each distinct remoteDirPath in the list exists on Drive before the uploads start,
	 * creating missing folders with createFolderByPath. Only the first file of each path receives
	 * the id in remoteDirPathID; UploadFileAsyncTask resolves the folder itself when that field is
	 * null.
	 */
	public class CreateAllFolderAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private List<FileSyncFile> fileSyncFileList;
		private String remoteDirPath;
		private String id = null;
		private CallbackResult callback;
		private boolean isSuccess = false;
		private List<String> remoteDirPathList = new ArrayList<String>();

		public CreateAllFolderAsyncTask(List<FileSyncFile> fileSyncFileList,
				CallbackResult callback) {
			this.fileSyncFileList = fileSyncFileList;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			for (int i = 0; i < fileSyncFileList.size(); i++) {
				remoteDirPath = fileSyncFileList.get(i).remoteDirPath;
				// Paths are compared as exact strings, so "/A/B/" and "/A/B" count as two
				// different paths.
				if (remoteDirPathList.indexOf(remoteDirPath) < 0) {
					remoteDirPathList.add(remoteDirPath);
					// createFolderByPath reuses existing folders, so this only inserts the
					// segments that are missing.
					id = createFolderByPath(remoteDirPath);
					if (id == null) {
						isSuccess = false;
						return false;
					} else {
						// Written only on the first file of each path, because later files with
						// the same path skip this block.
						fileSyncFileList.get(i).remoteDirPathID = id;
					}
				}
			}
			// isSuccess is true only when every distinct path produced an id.
			isSuccess = true;
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (callback != null) {
				callback.onPostExecute(isSuccess);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs CreateAllFolderAsyncTask first and starts the uploads from its completion, one thread
	 * per file, like DownloadFileList. The uploads start whatever isSuccess is.
	 */
	public class UploadFileList {
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private CallbackFileList callback;

		public UploadFileList(List<FileSyncFile> fileSyncFileList,
				CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}

		protected void run() {
			try {
				CreateAllFolderAsyncTask createAllFolderAsyncTask = new CreateAllFolderAsyncTask(
						fileSyncFileList, new CallbackResult() {
							@Override
							public void onPostExecute(boolean isSuccess) {
								// This loop runs in CreateAllFolderAsyncTask's onPostExecute, so
								// the 50 ms pause per file and the status reads happen on that
								// callback's thread.
								for (int i = 0; i < fileSyncFileList.size(); i++) {
									// A stop seen while starting uploads reports the current lists
									// and starts no further uploads.
									if (mDatabaseHelper
											.getProfileById(profileID).syncStatus != START) {
										callback.onPostExecute(successFileList,
												failFileList);
										break;
									}
									final UploadFileAsyncTask uploadFileAsyncTask = new UploadFileAsyncTask(
											fileSyncFileList.get(i),
											new CallbackFile() {
												@Override
												public void onPostExecute(
														FileSyncFile file,
														boolean result) {
													synchronized (FileSyncHost.class) { taskCount--; }
													// completeFileList serializes completions from the
													// upload threads and decides when the last file has
													// finished.
													if (callback != null) synchronized (completeFileList) {
														completeFileList
																.add(file);
														file.modifiedFileDate = new Date()
																.getTime();
														if (result) {
															file.syncStatus = SUCCESS;
															mDatabaseHelper
																	.updateFile(file);
															successFileList
																	.add(file);
															callback.onProgressUpdate(completeFileList);
														} else {
															file.syncStatus = FAIL;
															mDatabaseHelper
																	.updateFile(file);
															failFileList
																	.add(file);
														}
														if (completeFileList
																.size() == fileSyncFileList
																.size()) {
															callback.onPostExecute(
																	successFileList,
																	failFileList);
														}
													}
												}

												@Override
												public void onProgressUpdateFile(
														long transferedBytes) {
													if (callback != null) {
														callback.onProgressUpdateFile(transferedBytes);
													}

												}
											});
									// Each upload waits for queue room on its own thread, so the
									// start loop is not held up by waitQueuedTasks.
									Thread threadServer = new Thread() {
										@Override
										public void run() {
											super.run();
											waitQueuedTasks();
											synchronized (FileSyncHost.class) { taskCount++; }
											uploadFileAsyncTask
													.executeOnExecutor(Executors
															.newCachedThreadPool());
										};
									};
									threadServer.start();

									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

							}
						});
				// The folder task runs in the background; the uploads start from its callback, not
				// from this method.
				createAllFolderAsyncTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// An empty list is reported as finished at once, since no upload will report it.
				if (fileSyncFileList.size() == 0) {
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
	 * Uploads one file; the callback is called from doInBackground's finally block, on the worker
	 * thread, with the final result.
	 */
	public class UploadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private FileSyncFile fileSyncFile;
		private CallbackFile callback;
		private boolean result = false;
		private long mBytes = 0;
		private long udpTime = 0;

		public UploadFileAsyncTask(FileSyncFile fileSyncFile,
				CallbackFile callback) {
			this.callback = callback;
			this.fileSyncFile = fileSyncFile;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (uploadFileToGoogleDrive(fileSyncFile.fileName,
						fileSyncFile.localDirPath, fileSyncFile.remoteDirPath,
						fileSyncFile.remoteDirPathID)) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (callback != null) {
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}

		/**
		 * AsyncTask calls onCancelled instead of onPostExecute after cancel(true) from the
		 * progress listener; this override only logs the file name.
		 */
		@Override
		protected void onCancelled() {
			Log.i(TAG, "UploadFile cancelled:" + fileSyncFile.fileName);
			super.onCancelled();
		}

		/**
		 * Inserts the local file as a new Drive file with a resumable upload, setting its title,
		 * parent and modified date to the local file's date so the next analysis finds the two
		 * equal. An existing remote copy with the same title is looked up before the insert and
		 * trashed only after the new one succeeds. On failure or cancel the newly inserted file,
		 * if there is one, is trashed instead.
		 */
		public boolean uploadFileToGoogleDrive(String fileName,
				String localDirPath, String remoteDirPath, String remoteDirPathID) {
			String remoteFileId = null;
			boolean result = false;
			com.google.api.services.drive.model.File file = null;
			if (fileName == null || "".equals(fileName.trim())) {
				return false;
			}
			if (localDirPath == null || "".equals(localDirPath.trim())) {
				return false;
			}
			if (remoteDirPath == null || "".equals(remoteDirPath.trim())) {
				return false;
			}
			try {
				// A run that has already stopped uploads nothing and reports a failure.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
					return false;
				}

				fileSyncFile.profileID = profileID;
				fileSyncFile.modifiedFileDate = new Date().getTime();
				fileSyncFile.syncStatus = SYNCING;
				fileSyncFile.fileTransferedBytes = 0;
				// Stores the row as SYNCING with zero bytes; fileSyncFile then refers to the
				// object setFile returns.
				fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);

				java.io.File localFile = new java.io.File(localDirPath
						+ fileName);

				// The MIME type comes from the content type of the file: URL connection, and the
				// same value is used for the metadata and the upload content.
				String mimeType = localFile.toURL().openConnection()
						.getContentType();

				// Files that CreateAllFolderAsyncTask did not give an id resolve or create their
				// folder here by path.
				if (remoteDirPathID == null) {
					remoteDirPathID = createFolderByPath(remoteDirPath);
				}
				// Looked up before the insert so that the new file is not mistaken for the old
				// copy.
				remoteFileId = getIdByTitle(fileName,
						remoteDirPathID, false);
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setTitle(fileName);
				body.setMimeType(mimeType);
				body.setModifiedDate(new DateTime(new Date(localFile
						.lastModified())));

				// The parent is set only when an id is known; otherwise the file is inserted
				// without a parents list.
				if (remoteDirPathID != null && remoteDirPathID.length() > 0) {
					body.setParents(Arrays
							.asList(new ParentReference().setId(remoteDirPathID)));
				}
				FileContent mediaContent = new FileContent(mimeType, localFile);
				com.google.api.services.drive.Drive.Files.Insert insert = mService.files()
						.insert(body, mediaContent);
				MediaHttpUploader uploader = insert.getMediaHttpUploader();
				// Turning direct upload off selects the resumable protocol, which calls the
				// progress listener as chunks are sent.
				uploader.setDirectUploadEnabled(false);
				uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
					@Override
					public void progressChanged(MediaHttpUploader uploader)
							throws IOException {

						// A stop request cancels the task. The failure is reported once, from the
						// finally block of doInBackground.
						if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
							cancel(true);
						} else {
							// Only the bytes sent since the last callback are added to the
							// run-wide total. For example, readings of 2 MB and then 5 MB add 2 MB
							// and then 3 MB, so parallel uploads sum correctly.
							syncTransferedBytes += uploader.getNumBytesUploaded()
									- mBytes;
							if (callback != null) {
								if (System.currentTimeMillis() - udpTime > 1000L) {
									udpTime = System.currentTimeMillis();
									callback.onProgressUpdateFile(syncTransferedBytes);
								}
							}
							mBytes = uploader.getNumBytesUploaded();
							fileSyncFile.fileTransferedBytes = uploader
									.getNumBytesUploaded();
							mDatabaseHelper.updateFile(fileSyncFile);
						}
					}
				});
				// execute returns the created file's metadata; a non-null id is what counts as
				// success.
				file = insert.execute();
				if (file.getId() != null) {
					result = true;
				}
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			} finally {
				// A cancelled task counts as failed even if execute returned.
				if (isCancelled()) {
					result = false;
				}
				if (!result) {
					try {
						// When the insert itself failed, file is null, this line throws into the
						// catch below, and nothing is trashed.
						if (file.getId() != null) {
							Log.i(TAG
									+ "uploadFileToGoogleDrive finally remoteFileId: ",
									"file.getId():" + file.getId());
							mService.files().trash(file.getId()).execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// After a successful upload the old copy found before the insert is trashed,
					// so only the new file stays.
					if (remoteFileId != null) {
						try {
							Log.i(TAG
									+ "uploadFileToGoogleDrive finally remoteFileId: ",
									"remoteFileId:" + remoteFileId);
							mService.files().trash(remoteFileId).execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return result;
		}

	}

	/**
	 * Runs one manual sync, and only from TO_START; any other status makes the call do nothing. It
	 * marks the profile START, scans every local sync folder against its remote mirror in
	 * parallel, and when the last scan finishes it sorts analysisFileList and runs removals, then
	 * downloads, then uploads. After the uploads it relists the remote trees to rebuild the
	 * profile's file records and ends the run with stopFileSync.
	 */
	@Override
	protected void startFileSync(final CallbackFileSync callback) {
		Log.i(TAG,"=========================startFileSync=========================");
		Log.i(TAG,"startFileSync:" + profileName + ":" + syncStatus);
		if (syncStatus == TO_START) {
			// START is written to the database at once, since every task checks the stored status
			// rather than this field.
			syncStatus = START;
			if (mDatabaseHelper == null) {
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
			}
			mDatabaseHelper.setProfileStatus(this);

			// Each local folder maps to remoteSyncFolder.folderPath plus its name and a slash, for
			// example "/Backup/" with "Docs" gives "/Backup/Docs/".
			for (int i = 0; i < localSyncFolder.size(); i++) {
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
					syncStatus = TO_STOP;
					stopFileSync();
					callback.onPostExecute(downloadSuccessFileList,
							downloadFailFileList, uploadSuccessFileList,
							uploadFailFileList, removeSuccessFileList,
							removeFailFileList);
					break;
				}
				// All folders are started without waiting; their completions arrive in any order
				// and are counted in localSyncFolderSize.
				listFiles(localSyncFolder.get(i).folderName,localSyncFolder.get(i).folderPath,
						remoteSyncFolder.folderPath+localSyncFolder.get(i).folderName+"/",remoteSyncFolder.folderPathID,
						new CallbackListFiles() {

							@Override
							public void onProgressUpdate(
									FileSyncFile fileSyncFile, int totalSize,
									int remoteSize) {
								// Every progress event re-reads the stored status, so a stop seen
								// during scanning ends the run and reports the lists as they are.
								if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
									syncStatus = TO_STOP;
									stopFileSync();
									callback.onPostExecute(
											downloadSuccessFileList,
											downloadFailFileList,
											uploadSuccessFileList,
											uploadFailFileList,
											removeSuccessFileList,
											removeFailFileList);
								} else synchronized (analysisFileList) {
									// Progress arrives from many scan threads at once, so the
									// totals and analysisFileList are updated under the list's
									// lock.
									totalFileSize += totalSize;
									totalRemoteFileSize += remoteSize;
									if (fileSyncFile != null) {
										analysisFileList.add(fileSyncFile);
									}
									if (callback != null) {
										// The analysis view is refreshed at most every 500 ms;
										// events in between only add to the list and totals.
										if ((System.currentTimeMillis() - lastDate) > 500L) {
											callback.onProgressUpdateAnalysis(
													analysisFileList,
													totalFileSize,
													totalRemoteFileSize);
											lastDate = System
													.currentTimeMillis();
										}
									}
								}
							}

							@Override
							public void onPostExecute(
									List<FileSyncFile> remoteFileList) {
								boolean lastFolder;
								// The instance lock makes the increment and the comparison one
								// step, so exactly one completion sees the last folder and runs
								// the analysis.
								synchronized (FileSyncHostGoogleDrive.this) {
									lastFolder = ++localSyncFolderSize == localSyncFolder.size();
								}

								if (lastFolder) {
									for (int i = 0; i < analysisFileList.size(); i++) {
										if (mDatabaseHelper
												.getProfileById(profileID).syncStatus != START) {
											syncStatus = TO_STOP;
											stopFileSync();
											callback.onPostExecute(
													downloadSuccessFileList,
													downloadFailFileList,
													uploadSuccessFileList,
													uploadFailFileList,
													removeSuccessFileList,
													removeFailFileList);
											return;
										} else {
											fileSyncFile = analysisFileList
													.get(i);

											// The scans set both dates to 0 exactly for files they
											// mark DELETE_LOCAL or DELETE_REMOTE, so this collects
											// the removals.
											if (fileSyncFile.localFileDate == 0
													&& fileSyncFile.remoteFileDate == 0) {
												removeFileList
														.add(fileSyncFile);
											} else {
												// Download when the remote copy is more than 1000 ms
												// newer. For example, local 10,000 and remote 12,500
												// gives -2,500. Differences within a second are
												// treated as equal because file systems and Drive
												// store times at different precision. Only a two-way
												// sync downloads.
												if (syncType == BI_DIRECTIONAL && fileSyncFile.localFileDate
														- fileSyncFile.remoteFileDate < -1000) {
													fileSyncFile.syncType = DOWNLOAD;
													downloadFileList
															.add(fileSyncFile);
													// syncTotalBytes sums the size of the side that will
													// be copied, here the remote length.
													syncTotalBytes += fileSyncFile.remoteFileLength;
												}
												// Uploads in every sync type when the local copy is
												// more than 1000 ms newer. For example, local 12,500
												// and remote 10,000 give 10,000 - 12,500 = -2,500. A
												// file missing on Drive has remote date 0, so any
												// local date above 1000 uploads it.
												if (fileSyncFile.remoteFileDate
														- fileSyncFile.localFileDate < -1000) {
													fileSyncFile.syncType = UPLOAD;
													uploadFileList
															.add(fileSyncFile);
													syncTotalBytes += fileSyncFile.localFileLength;
												}
											}
										}
									}
									// The analysis result and the first transfer progress are
									// reported only when a callback exists; without one no
									// transfer starts.
									if (callback != null) {
										callback.onPostExecuteAnalysis(
												downloadFileList,
												uploadFileList, removeFileList);
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}

										callback.onProgressUpdate(
												downloadFileList, uploadFileList,
												downloadCompleteFileList,
												uploadCompleteFileList,
												removeFileList,
												removeCompleteFileList,
												syncTotalBytes,
												syncTransferedBytes);
										// Removals come first. Downloads start from their
										// completion, and uploads from the downloads' completion.
										RemoveFileList rmFileList = new RemoveFileList(
												removeFileList,
												new CallbackFileList() {

													@Override
													public void onProgressUpdate(
															List<FileSyncFile> completeFileList) {
														if (callback != null) {
															removeCompleteFileList=completeFileList;
															callback.onProgressUpdate(
																	downloadFileList,
																	uploadFileList,
																	downloadCompleteFileList,
																	uploadCompleteFileList,
																	removeFileList,
																	removeCompleteFileList,
																	syncTotalBytes,
																	syncTransferedBytes);
														}

													}

													@Override
													public void onPostExecute(
															List<FileSyncFile> successFileList,
															List<FileSyncFile> failFileList) {
														// Removal results are kept in the host fields so the
														// final report can include them after the later
														// stages.
														removeSuccessFileList = successFileList;
														removeFailFileList = failFileList;

														// Downloads take downloadFileList as built by the
														// analysis; DownloadFileList.run reports at once
														// when it is empty.
														DownloadFileList dlFileList = new DownloadFileList(
																downloadFileList,
																new CallbackFileList() {

																	@Override
																	public void onProgressUpdate(
																			List<FileSyncFile> completeFileList) {
																		if (callback != null) {
																			downloadCompleteFileList = completeFileList;
																			callback.onProgressUpdate(
																					downloadFileList,
																					uploadFileList,
																					downloadCompleteFileList,
																					uploadCompleteFileList,
																					removeFileList,
																					removeCompleteFileList,
																					syncTotalBytes,
																					syncTransferedBytes);

																		}

																	}

																	@Override
																	public void onPostExecute(
																			final List<FileSyncFile> successFileList,
																			final List<FileSyncFile> failFileList) {
																		if (callback != null) {
																			downloadSuccessFileList = successFileList;
																			downloadFailFileList = failFileList;
																			// Uploads start only after every download has
																			// reported, so a file is never downloaded and
																			// uploaded at the same time.
																			UploadFileList ulFileList = new UploadFileList(
																					uploadFileList,
																					new CallbackFileList() {

																						@Override
																						public void onProgressUpdate(
																								List<FileSyncFile> completeFileList) {
																							if (callback != null) {
																								uploadCompleteFileList = completeFileList;
																								callback.onProgressUpdate(
																										downloadFileList,
																										uploadFileList,
																										downloadCompleteFileList,
																										uploadCompleteFileList,
																										removeFileList,
																										removeCompleteFileList,
																										syncTotalBytes,
																										syncTransferedBytes);

																							}

																						}

																						@Override
																						public void onPostExecute(
																								List<FileSyncFile> successFileList,
																								List<FileSyncFile> failFileList) {

																							if (callback != null) {
																								// The upload results complete the six lists passed
																								// to the final onPostExecute.
																								uploadSuccessFileList = successFileList;
																								uploadFailFileList = failFileList;
																								callback.onPostExecute(
																										downloadSuccessFileList,
																										downloadFailFileList,
																										uploadSuccessFileList,
																										uploadFailFileList,
																										removeSuccessFileList,
																										removeFailFileList);
																							}

																							// Resets the folder counter and the error flag so
																							// the record listing can reuse them to find its own
																							// last folder.
																							localSyncFolderSize = 0;
																							isRecordListException = false;
																							for (int i = 0; i < localSyncFolder
																									.size(); i++) {
																								// Each sync folder's remote tree is listed again to
																								// record which files exist on Drive after this run.
																								listFileRecord(
																										localSyncFolder
																												.get(i).folderName,
																										localSyncFolder
																												.get(i).folderPath,
																												remoteSyncFolder.folderPath+localSyncFolder
																												.get(i).folderName+"/",remoteSyncFolder.folderPathID,
																										new CallbackListRecordFiles() {

																											@Override
																											public void onProgressUpdate(
																													FileSyncFile fileSyncFile) {

																											}

																											@Override
																											public void onPostExecute(
																													List<FileSyncFileRecord> fileSyncFileRecordList,
																													boolean isException) {
																												boolean lastFolder;
																												synchronized (FileSyncHostGoogleDrive.this) {
																													// Records from all folders are merged, and an error
																													// in any folder is remembered, under the instance
																													// lock.
																													allfileSyncFileRecordList.addAll(fileSyncFileRecordList);
																													isRecordListException |= isException;
																													lastFolder = ++localSyncFolderSize == localSyncFolder.size();
																												}
																												if (lastFolder) {
																													// Records are replaced only when at least one came
																													// back and no folder failed. The old records of the
																													// profile are deleted first and the new ones
																													// written, so a partial listing leaves the old
																													// records in place.
																													if (allfileSyncFileRecordList.size() > 0) {
																														if (!isRecordListException) {
																															mDatabaseHelper.removeFileRecordByProfile(profileID);

																															for (int i = 0; i < allfileSyncFileRecordList
																																	.size(); i++) {
																																FileSyncFileRecord fileSyncFileRecord = allfileSyncFileRecordList
																																		.get(i);
																																mDatabaseHelper
																																		.setFileRecord(fileSyncFileRecord);
																															}
																														}
																													}
																												}
																											}

																										});
																							}
																							// The run is stopped once the record listings have
																							// been queued; their results are written whenever
																							// they complete.
																							syncStatus = TO_STOP;
																							stopFileSync();

																						}

																						@Override
																						public void onProgressUpdateFile(
																								long transferedBytes) {
																							if (callback != null) {
																								callback.onProgressUpdateFile(
																										downloadFileList,
																										uploadFileList,
																										downloadCompleteFileList,
																										uploadCompleteFileList,
																										removeFileList,
																										removeCompleteFileList,
																										syncTotalBytes,
																										transferedBytes);
																							}

																						}
																					});
																			ulFileList.run();
																		}

																	}

																	@Override
																	public void onProgressUpdateFile(
																			long transferedBytes) {
																		if (callback != null) {
																			callback.onProgressUpdateFile(
																					downloadFileList,
																					uploadFileList,
																					downloadCompleteFileList,
																					uploadCompleteFileList,
																					removeFileList,
																					removeCompleteFileList,
																					syncTotalBytes,
																					transferedBytes);
																		}

																	}
																});
														dlFileList.run();
													}

													@Override
													public void onProgressUpdateFile(
															long transferedBytes) {
														if (callback != null) {
															callback.onProgressUpdateFile(
																	downloadFileList,
																	uploadFileList,
																	downloadCompleteFileList,
																	uploadCompleteFileList,
																	removeFileList,
																	removeCompleteFileList,
																	syncTotalBytes,
																	transferedBytes);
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

	/**
	 * Ends a run only from status 3. It stores the finish time, marks later runs as AUTO and
	 * restarts polling for this profile. Calls in any other status do nothing.
	 */
	@Override
	public void stopFileSync() {
		if (syncStatus == TO_STOP) {
			syncStatus = STOP;
			Date date = new Date();
			// The stop time is stored as text through dateFormat in lastModifiedDate before the
			// profile is saved.
			lastModifiedDate = dateFormat.format(date);
			if (mDatabaseHelper == null) {
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
			}
			// Later runs count as automatic until a manual start sets MANUAL again.
			fileSyncType = AUTO;
			mDatabaseHelper.setProfileStatus(this);

			// Polling is restarted with this host after the profile has been saved with its new
			// status.
			FileSyncPolling.startPollingServiceByID(mContext, mDatabaseHelper,
					this);
			Log.i(TAG,"=========================stopFileSync=========================");

		}

	}

	/**
	 * Same as stopFileSync(), but the given context is used for the database helper and for
	 * restarting polling.
	 */
	@Override
	public void stopFileSync(Context context) {
		if (syncStatus == TO_STOP) {
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			if (mDatabaseHelper == null) {
				mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
			}
			fileSyncType = AUTO;
			mDatabaseHelper.setProfileStatus(this);

			FileSyncPolling.startPollingServiceByID(context, mDatabaseHelper,
					this);
			Log.i(TAG,"=========================stopFileSync=========================");

		}

	}


	/**
	 * Ends a TO_STOP run like stopFileSync, but leaves fileSyncType unchanged, saves through
	 * updateProfileByHostType and does not restart polling. mDatabaseHelper must already be set.
	 */
	public void stopAllFileSync() {
		if (syncStatus == TO_STOP) {
			syncStatus = STOP;
			Date date = new Date();
			lastModifiedDate = dateFormat.format(date);
			mDatabaseHelper.updateProfileByHostType(this);
			Log.i(TAG,"=========================stopAllFileSync=========================");

		}

	}

	/**
	 * Runs every removal of a manual run in parallel and reports each result to the database with
	 * setFile. Unlike the download and upload lists, each task is started on the calling thread
	 * after waitQueuedTasks returns.
	 */
	public class RemoveFileList {
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private CallbackFileList callback;

		public RemoveFileList(List<FileSyncFile> fileSyncFileList,
				CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}

		protected void run() {
			try {
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					// A stop seen while starting removals reports the lists at once; removals
					// already started still report.
					if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
						callback.onPostExecute(successFileList, failFileList);
						return;
					}
					final RemoveFileAsyncTask removeFileAsyncTask = new RemoveFileAsyncTask(
							fileSyncFileList.get(i), new CallbackFile() {

								@Override
								public void onPostExecute(FileSyncFile file,
										boolean result) {
									synchronized (FileSyncHost.class) { taskCount--; }
									if (callback != null) synchronized (completeFileList) {
										completeFileList.add(file);
										// profileID is set before setFile because removal entries
										// built by the scans may not carry it.
										file.profileID = profileID;
										file.modifiedFileDate = new Date()
												.getTime();
										if (result) {
											file.syncStatus = SUCCESS;

											// setFile is used here instead of updateFile, since a
											// removed file may never have had a row stored.
											mDatabaseHelper.setFile(file);
											successFileList.add(file);
											callback.onProgressUpdate(completeFileList);
										} else {
											file.syncStatus = FAIL;
											mDatabaseHelper.setFile(file);
											failFileList.add(file);
										}
										if (completeFileList.size() == fileSyncFileList
												.size()) {
											callback.onPostExecute(successFileList,
													failFileList);
										}
									}
								}

								@Override
								public void onProgressUpdateFile(
										long transferedBytes) {
									if (callback != null) {
										callback.onProgressUpdateFile(transferedBytes);
									}

								}
							});
					// Unlike the download and upload lists, this waits on the calling thread
					// before each start.
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
					removeFileAsyncTask.executeOnExecutor(Executors
							.newCachedThreadPool());
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// An empty removal list is reported as finished here, which lets the downloads
				// start.
				if (fileSyncFileList.size() == 0) {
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
	 * Observer form of RemoveFileList: it trashes the files and folders found by listRemoveFile in
	 * parallel and stores each result with setFile.
	 */
	public class RemoveObserverFileList {
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private CallbackFileList callback;

		public RemoveObserverFileList(List<FileSyncFile> fileSyncFileList,
				CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}

		protected void run() {
			try {
				// A status other than 1 reports completion at once and removes nothing.
				if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP) {
					callback.onPostExecute(successFileList, failFileList);
					return;
				}
				
				// No per-file status check: once the STOP check above has passed, every listed
				// entry is started.
				for (int i = 0; i < fileSyncFileList.size(); i++) {
					final RemoveObserverFileAsyncTask removeFileAsyncTask = new RemoveObserverFileAsyncTask(
							fileSyncFileList.get(i), new CallbackFile() {

								@Override
								public void onPostExecute(FileSyncFile file,
										boolean result) {
									synchronized (FileSyncHost.class) { taskCount--; }
									if (callback != null) synchronized (completeFileList) {
										completeFileList.add(file);
										file.profileID = profileID;
										file.modifiedFileDate = new Date()
												.getTime();
										if (result) {
											file.syncStatus = SUCCESS;
											Log.i(TAG + "RemoveFileList : ",
													"id:" + file.profileID);
											mDatabaseHelper.setFile(file);
											successFileList.add(file);
											callback.onProgressUpdate(completeFileList);
										} else {
											file.syncStatus = FAIL;
											mDatabaseHelper.setFile(file);
											failFileList.add(file);
										}
										if (completeFileList.size() == fileSyncFileList
												.size()) {
											callback.onPostExecute(successFileList,
													failFileList);
										}
									}
								}

								@Override
								public void onProgressUpdateFile(
										long transferedBytes) {
									if (callback != null) {
										callback.onProgressUpdateFile(transferedBytes);
									}

								}
							});
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
					removeFileAsyncTask.executeOnExecutor(Executors
							.newCachedThreadPool());
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (fileSyncFileList.size() == 0) {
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
	 * Performs one removal decided by the analysis; the callback is called from the finally block
	 * with the result.
	 */
	public class RemoveFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private FileSyncFile fileSyncFile;
		private CallbackFile callback;
		private boolean result = false;
		private long udpTime = 0;

		public RemoveFileAsyncTask(FileSyncFile fileSyncFile,
				CallbackFile callback) {
			this.callback = callback;
			this.fileSyncFile = fileSyncFile;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// syncType chooses the side: DELETE_REMOTE trashes on Drive, and any other value
				// deletes the local file.
				if (removeFile(fileSyncFile.fileName, fileSyncFile.localDirPath,
						fileSyncFile.remoteDirPathID, fileSyncFile.syncType)) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (callback != null) {
					Log.i(TAG + "remove remote F: ", fileSyncFile.fileName
							+ "/" + result);
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}

		/**
		 * A DELETE_REMOTE entry trashes the Drive file found by title under remoteDirPathID and
		 * removes the file's record. Any other removeType deletes the local file and succeeds only
		 * if the file existed. A blank remoteDirPathID fails the call even for a local delete.
		 */
		public boolean removeFile(String fileName, String localDirPath,
				String remoteDirPathID, int removeType) {
			boolean result = false;
			String remoteFileId = null;
			if (fileName == null || "".equals(fileName.trim())) {
				return false;
			}
			if (localDirPath == null || "".equals(localDirPath.trim())) {
				return false;
			}
			if (remoteDirPathID == null || "".equals(remoteDirPathID.trim())) {
				return false;
			}
			if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
				return false;
			}
			try {
				// The title lookup runs for both removal types; a missing remote file makes the
				// trash call fail and returns false.
				remoteFileId = getIdByTitle(fileName,
						remoteDirPathID, false);
				// Drive's trash moves the file to the trash instead of deleting it permanently.
				if (removeType == DELETE_REMOTE) {
					Log.i(TAG + "remove remote S: ", fileSyncFile.fileName + "");
					mService.files().trash(remoteFileId).execute();
					result = true;
				} else {
					// The local path is built by plain concatenation, so localDirPath must end
					// with a separator.
					java.io.File localFile = new java.io.File(localDirPath
							+ fileName);
					if (localFile.exists()) {
						localFile.delete();
						result = true;
					}
				}
			} catch (Exception e) {
				Log.i(TAG + "remove remote F: ", fileSyncFile.fileName + "");
				result = false;
				e.printStackTrace();
			} finally {
				if (result) {
					if (removeType == DELETE_REMOTE) {
						// Only a remote delete removes the record; a local delete keeps it.
						mDatabaseHelper.removeFileRecord(fileSyncFile);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Trashes one Drive file or folder reported by listRemoveFile and passes the result to
	 * callback from the finally block.
	 */
	public class RemoveObserverFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private FileSyncFile fileSyncFile;
		private CallbackFile callback;
		private boolean result = false;
		private long udpTime = 0;

		public RemoveObserverFileAsyncTask(FileSyncFile fileSyncFile,
				CallbackFile callback) {
			this.callback = callback;
			this.fileSyncFile = fileSyncFile;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Log.i(TAG + "RemoveFile : ", "filename:"
						+ fileSyncFile.fileName + "/" + fileSyncFile.remoteDirPath);
				// listRemoveFile puts the id of the file or folder itself into remoteDirPathID, so
				// that id is what gets trashed.
				if (removeFileFromGoogleDrive(
						fileSyncFile.remoteDirPathID)) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (callback != null) {
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}

		/**
		 * Trashes the given id with no title lookup; a blank id returns false without any request.
		 */
		public boolean removeFileFromGoogleDrive(String remoteFileId) {
			boolean result = false;
			if (remoteFileId == null || "".equals(remoteFileId.trim())) {
				return false;
			}
			try {
				// Trashing a folder id moves the whole folder, with its contents, to the Drive
				// trash.
				mService.files().trash(remoteFileId).execute();
				result = true;
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			} 
			return result;
		}
	}

	/**
	 * Lists one remote sync-folder tree into a new record list and passes it on with an error
	 * flag. Each call has its own list, so each folder's records arrive separately and
	 * startFileSync merges them.
	 */
	protected void listFileRecord(final String localDirName,final String localDirPath,
			final String remoteDirPath, final String remotePathID, 
			final CallbackListRecordFiles callback) {
		// This local variable shadows the inherited allfileSyncFileRecordList, which startFileSync
		// merges into.
		List<FileSyncFileRecord> allfileSyncFileRecordList = new ArrayList<FileSyncFileRecord>();
		ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(
				allfileSyncFileRecordList, localDirName, localDirPath, remoteDirPath,remotePathID,
				new CallbackListRecordFiles() {

					@Override
					public void onProgressUpdate(FileSyncFile fileSyncFile) {
						if (callback != null) {
							callback.onProgressUpdate(fileSyncFile);
						}
					}

					@Override
					public void onPostExecute(
							List<FileSyncFileRecord> fileSyncFileList,
							boolean isException) {
						if (callback != null) {
							callback.onPostExecute(fileSyncFileList, isException);
						}
					}

				});

		// The top-level task runs on AsyncTask's shared pool; its children run on fresh cached
		// pools.
		listRemoteFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Records one FileSyncFileRecord per remote file in the tree, with type 1 and the current
	 * time, and recurses into every subfolder. It does not filter titles with isPlainFileName and
	 * does not check the sync status. Any exception reports the list with the error flag set.
	 */
	public class ListRemoteFileRecordAsyncTask extends
			AsyncTask<Void, Void, Boolean> {

		private String localDirPath;
		private String remoteDirPath;
		private CallbackListRecordFiles callback;
		private List<FileSyncFileRecord> fileSyncFileRecordList;
		private String localDirName;
		private String remotePathID;
		private int dirsLength = 0;
		private AtomicInteger executeDirsLength = new AtomicInteger();
		private boolean isChildException = false;

		public ListRemoteFileRecordAsyncTask(
				List<FileSyncFileRecord> fileSyncFileRecordList,
				String localDirName,String localDirPath, String remoteDirPath,String remotePathID,
				CallbackListRecordFiles callback) {
			this.callback = callback;
			this.localDirPath = localDirPath;
			this.remoteDirPath = remoteDirPath;
			this.fileSyncFileRecordList = fileSyncFileRecordList;
			this.localDirName = localDirName;
			this.remotePathID = remotePathID;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			try {
				// The folder is found by title under the parent id, as in
				// ListRemoteFilesAsyncTask, so records follow the same folders the scan used.
				String remoteDirPathID = getIdByTitle(localDirName, remotePathID,
						true);

				List<com.google.api.services.drive.model.File> files = listFilesById(
						remoteDirPathID, false);
				
				for (int i = 0; i < files.size(); i++) {
					// The record time is the listing time, not the file's date;
					// ListLocalFilesAsyncTask later compares it with a local file's lastModified
					// to choose DELETE_LOCAL.
					FileSyncFileRecord fileSyncFileRecord = new FileSyncFileRecord(
							profileID, files.get(i).getTitle(), remoteDirPath,
							System.currentTimeMillis(),
							1);
					fileSyncFileRecordList.add(fileSyncFileRecord);
				}

				// Every subfolder is counted and recursed into, with no name filter.
				List<com.google.api.services.drive.model.File> dirs = listFilesById(remoteDirPathID, true);
				for (int i = 0; i < dirs.size(); i++) {
					dirsLength++;
				}
				// No subfolders: this level reports its records without error.
				if (dirsLength == 0) {
					if (callback != null) {
						callback.onPostExecute(fileSyncFileRecordList, false);
					}
				}
				for (int i = 0; i < dirs.size(); i++) {
					String name = dirs.get(i).getTitle();
					// Children share fileSyncFileRecordList, so the list the last child reports
					// holds every level's records.
					ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(
							fileSyncFileRecordList, name,localDirPath + name + "/",remoteDirPath
									+ name + "/", remoteDirPathID,
							new CallbackListRecordFiles() {

								@Override
								public void onProgressUpdate(FileSyncFile fileSyncFile) {
								}

								@Override
								public void onPostExecute(List<FileSyncFileRecord> fileSyncFileList,boolean isException) {
									// Each child's completion frees a slot and is counted. The
									// last one reports to the parent, failed if any level failed.
									synchronized (FileSyncHost.class) { taskCount--; }
									if (isException) {
										isChildException = true;
									}
									if (executeDirsLength.incrementAndGet() == dirsLength) {
										if (callback != null) {
											callback.onPostExecute(fileSyncFileList, isChildException);
										}
									}
								}
							});
					waitQueuedTasks();
					synchronized (FileSyncHost.class) { taskCount++; }
					listRemoteFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
				}
			} catch (Exception e) {
				if (callback != null) {
					// The error flag makes startFileSync keep the old records instead of replacing
					// them.
					callback.onPostExecute(fileSyncFileRecordList, true);
				}
				e.printStackTrace();
			}
			return false;
		}


	}

	/**
	 * Only space and callback are used here. The error, or null when there is room, reaches
	 * callback on the UI thread.
	 */
	@Override
	public void checkSpace(long space, long localSpcae, String ip,
			String account, String password,FileSyncFolder fileSyncFolder,
			final CallbackError callback) {

		// The remaining parameters are ignored for Drive.
		CheckSpaceAsyncTask checkSpaceAsyncTask = new CheckSpaceAsyncTask(
				space, callback);
		checkSpaceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Compares the account's free quota with the requested size in the background and reports one
	 * error or null.
	 */
	public class CheckSpaceAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private long space;
		private FileSyncError error = null;
		private CallbackError callback;

		public CheckSpaceAsyncTask(long space, CallbackError callback) {
			this.space = space;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			try {
				About about = mService.about().get().execute();
				// Free space is total quota minus used quota. For example, 16,106,127,360 minus
				// 15,032,385,536 leaves 1,073,741,824 bytes (1024 MB), which is less than
				// 2,097,152,000 for space 2000, so NOT_ENOUGH_FREE_SPACE is reported.
				long freeSpace = about.getQuotaBytesTotal()
						- about.getQuotaBytesUsed();
				Log.i(TAG + " CheckSpaceService", freeSpace + "");
				// space is given in MB
				if (freeSpace < space * 1024L * 1024L) {
					error = new FileSyncError(
							FileSyncError.NOT_ENOUGH_FREE_SPACE,
							mContext.getString(R.string.error_not_enough_free_space));
					Log.i(TAG, " CheckSpaceService:" + error);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException without a message is reported as a missing folder rather than a
				// network failure.
				if (e.getMessage() != null) {
					if (e.getMessage().contains("NetworkError")) {
						error = new FileSyncError(
								FileSyncError.FAILED_TO_CONNECT,
								mContext.getString(R.string.error_connection_failed));
					} else {
						error = new FileSyncError(
								FileSyncError.PATH_DOES_NOT_EXIST,
								mContext.getString(R.string.error_folders_does_not_exist));
					}
				} else {
					error = new FileSyncError(
							FileSyncError.PATH_DOES_NOT_EXIST,
							mContext.getString(R.string.error_folders_does_not_exist));
				}

			} catch (Exception e) {
				e.printStackTrace();
				// With no context no error object is built, and the callback then receives null.
				if (mContext != null) {
					error = new FileSyncError(
							FileSyncError.OTHER_ERRORS,
							mContext.getString(R.string.error_unknown_error));
				}

			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The callback runs after the super call, on the UI thread, with null meaning there is
			// enough space.
			if (callback != null) {
				callback.onPostExecute(error);
			}

		}
	}

	/**
	 * folderPath is not used; the parent comes from fileSyncFolder.folderPathID.
	 */
	@Override
	public void newFolder(String folderPath, String folderName,
			FileSyncFolder fileSyncFolder, final CallbackError callback) {
		CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(
				folderName, fileSyncFolder, callback);
		createFolderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Creates folderName under the given folder and refuses with FOLDER_ALREADY_EXISTS when a
	 * non-trashed folder with that title is already there. error stays null on success.
	 */
	public class CreateFolderAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private String folderName;
		private FileSyncFolder folder;
		private FileSyncError error = null;
		private CallbackError callback;

		public CreateFolderAsyncTask(String folderName,
				FileSyncFolder folder, CallbackError callback) {
			this.folderName = folderName;
			this.folder = folder;
			this.callback = callback;
		}

		@Override
		protected Boolean doInBackground(Void... arg) {
			try {
				// The browser's top level has the id "/"; Drive names it "root".
				String parent = "/".equals(folder.folderPathID) ? "root" : folder.folderPathID;
				String folderId = getIdByTitle(folderName,
						parent, true);
				// The duplicate check matches folders only, so a plain file with the same title
				// does not block the new folder.
				if (folderId != null) {
					error = new FileSyncError(
							FileSyncError.FOLDER_ALREADY_EXISTS,
							mContext.getString(R.string.error_folder_already_exists));
				} else {
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(folderName);
					body.setMimeType("application/vnd.google-apps.folder");
					if (parent != null && parent.length() > 0) {
						body.setParents(Arrays.asList(new ParentReference()
								.setId(parent)));
					}
					com.google.api.services.drive.model.File file = mService
							.files().insert(body).execute();
					folderId = file.getId();
				}
				// Reached with a null id only when the insert returned no id.
				if (folderId == null) {
					error = new FileSyncError(
							FileSyncError.OTHER_ERRORS,
							mContext.getString(R.string.error_unknown_error));
				}
			} catch (UserRecoverableAuthIOException e) {
				e.printStackTrace();
				error = new FileSyncError(
						FileSyncError.ACCESS_IS_DENIED_RETRY,
						mContext.getString(R.string.error_remote_folder_access_denied_retry));
			} catch (IOException e) {
				e.printStackTrace();
				// getMessage() may be null here as well; such an error is not a network error.
				if (e.getMessage() != null && e.getMessage().contains("NetworkError")) {
					error = new FileSyncError(
							FileSyncError.FAILED_TO_CONNECT,
							mContext.getString(R.string.error_connection_failed));
				} else {
					error = new FileSyncError(
							FileSyncError.PATH_DOES_NOT_EXIST,
							mContext.getString(R.string.error_folders_does_not_exist));
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = new FileSyncError(
						FileSyncError.OTHER_ERRORS,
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
	 * Rebuilds the folder chain of fileSyncHost in the background and saves it; nothing is
	 * reported back.
	 */
	@Override
	public void upgradeDB(FileSyncHost fileSyncHost) {
		UpgradeDBAsyncTask upgradeDBAsyncTask = new UpgradeDBAsyncTask(
				fileSyncHost);
		upgradeDBAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Turns fileSyncHost.fileSyncFolder.folderPath into a chain of FileSyncFolder objects, one per
	 * segment, each with its Drive id looked up by title under the previous segment's id. For
	 * "/A/B/", A gets a made-up root with id "/" as parent and is looked up under "root", and B
	 * gets A as parent and is looked up under A's id; the host ends holding B.
	 */
	public class UpgradeDBAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private FileSyncHost fileSyncHost;

		public UpgradeDBAsyncTask(FileSyncHost fileSyncHost) {
			this.fileSyncHost = fileSyncHost;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Map<String, FileSyncFolder> folderMap = new HashMap<String, FileSyncFolder>();
				String folderPath = fileSyncHost.fileSyncFolder.folderPath;
				int folderType = fileSyncHost.fileSyncFolder.folderType;
				int profileID = fileSyncHost.profileID;
				String path = "";
				String folderID;
				// A leading slash leaves element 0 empty, so the loop starts at index 1.
				String[] ArrayPath = folderPath.split("/");
				for (int i = 1; i < ArrayPath.length; i++) {
					FileSyncFolder fileSyncFolder = new FileSyncFolder();
					if (ArrayPath[i].length() > 0) {
						// The map is keyed by the path built so far, so each segment finds the
						// folder object created for the segment before it.
						if (folderMap.containsKey(path) && i > 1) {
							fileSyncFolder.parentFolder = folderMap.get(path);
						} else {
							fileSyncFolder.parentFolder = new FileSyncFolder(
									"", "/", "/", FileSyncFolder.REMOTE, null);
						}
						path += "/" + ArrayPath[i];
						fileSyncFolder.folderName = ArrayPath[i];
						fileSyncFolder.profileID = profileID;
						fileSyncFolder.folderPath = path + "/";
						// Only the first segment is looked up under "root"; deeper ones use the
						// parent's id, which is null when a lookup above failed.
						if (i == 1) {
							folderID = "root";
						} else {
							folderID = fileSyncFolder.parentFolder.folderPathID;
						}
						// Lookups match folders only; a missing folder leaves folderPathID null.
						fileSyncFolder.folderPathID = getIdByTitle(ArrayPath[i],
								folderID, true);
						fileSyncFolder.folderType = folderType;
						folderMap.put(path, fileSyncFolder);
					}
					// Assigned on every pass, so after the loop the host holds the deepest
					// segment's folder.
					fileSyncHost.fileSyncFolder = fileSyncFolder;
				}
				// The rebuilt host is saved once, after the whole chain is resolved.
				FileSyncDatabaseHelper.DatabaseHelper
						.addFolder(fileSyncHost);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}
	}

	/**
	 * Returns the sync folder's name joined with the observed directory's path below the sync
	 * folder, without a trailing slash. For example, folder "/sd/Docs/" named "Docs" and observed
	 * "/sd/Docs/a/b" give "Docs/a/b", and the sync folder itself gives "Docs".
	 * observerLocalDirPath must start with localFileFolder.folderPath.
	 */
	public String getFolderName(String observerLocalDirPath,
			FileSyncFolder localFileFolder) {
		if (!observerLocalDirPath.endsWith("/")) {
			observerLocalDirPath = observerLocalDirPath + "/";
		}
		if (observerLocalDirPath.equals(localFileFolder.folderPath)) {
			return localFileFolder.folderName;
		}
		// substring strips the sync folder's prefix and the trailing slash added above.
		return localFileFolder.folderName + "/"
				+ observerLocalDirPath.substring(localFileFolder.folderPath.length(),
						observerLocalDirPath.length() - 1);
	}

	/**
	 * Returns the observed directory with a trailing slash added.
	 */
	public String getFolderPath(String observerLocalDirPath,
			FileSyncFolder localFileFolder) {
		if (!observerLocalDirPath.endsWith("/")) {
			observerLocalDirPath = observerLocalDirPath + "/";
		}
		if (observerLocalDirPath.equals(localFileFolder.folderPath)) {
			return localFileFolder.folderPath;
		}
		return observerLocalDirPath;
	}

	/**
	 * Handles one file-observer event for upload. It takes the given host's folders and profile
	 * id, marks the stored profile isFileObserver, and finds the first local sync folder
	 * containing the observed directory. It then collects candidates with listUploadFile and
	 * uploads them with UploadObserverFileList.
	 */
	@Override
	public void autoUploadFileSync(final String observerLocalDirPath,final String observerPath, final int action, FileSyncHost fileSyncHost,
			final CallbackAutoSync callback){
		Log.i(TAG + "autoFileSync googledrive: ", "autoUploadFileSync");
		// The observed host's folders and profile id replace this instance's own before any
		// lookup.
		localSyncFolder = fileSyncHost.localSyncFolder;
		remoteSyncFolder = fileSyncHost.remoteSyncFolder;
		profileID = fileSyncHost.profileID;
		final List<FileSyncFile> uploadFileListFo = new ArrayList<FileSyncFile>();
		// The stored profile is reloaded, flagged as observer-driven and saved again before any
		// file is examined.
		fileObserverHost = mDatabaseHelper.getProfileById(profileID);
		fileObserverHost.isFileObserver = true;
		mDatabaseHelper.setProfileHeader(fileObserverHost);
			for (int i = 0; i < localSyncFolder.size(); i++) {
				FileSyncFolder localFileFolder = localSyncFolder.get(i);
				// A prefix test, so only the first sync folder in list order that contains the
				// path is used; the break below skips the rest.
				if (observerLocalDirPath.startsWith(localFileFolder.folderPath)) {
					String folderName = getFolderName(observerLocalDirPath, localFileFolder);
					final String folderPath = getFolderPath(observerLocalDirPath, localFileFolder);
					if (!localOnEventFileList
							.contains(remoteSyncFolder.folderPath + folderName + "/"
									+ observerLocalDirPath)) {
						// Candidates are added through onProgressUpdate into uploadFileListFo, and
						// the upload starts from onPostExecute.
						listUploadFile(uploadFileListFo,remoteSyncFolder,action,observerPath,folderName,folderPath,new CallbackListFileObserver(){

							@Override
							public void onProgressUpdate(FileSyncFile fileSyncFile,boolean isUpload) {
								// Only entries flagged as uploads are kept; the upload listing
								// never reports any others.
								if(isUpload){
									fileSyncFile.syncType = UPLOAD;
									uploadFileListFo.add(fileSyncFile);
								}
							}

							@Override
							public void onPostExecute(final List<FileSyncFile> uploadFileListFo) {
								// An empty candidate list starts no upload and reports nothing to
								// callback.
								if (uploadFileListFo.size() > 0) {
									UploadObserverFileList ulFileList = new UploadObserverFileList(uploadFileListFo, new CallbackFileList() {

										@Override
										public void onProgressUpdate(List<FileSyncFile> completeFileList) {
											if (callback != null) {
												uploadCompleteFileList = completeFileList;
														callback.onProgressUpdate(
																downloadFileList,
																uploadFileListFo,
																downloadCompleteFileList,
																uploadCompleteFileList,
																syncTotalBytes,
																syncTransferedBytes);
											}

										}

										@Override
										public void onPostExecute(
												List<FileSyncFile> successFileList,
												List<FileSyncFile> failFileList) {

											if (callback != null) {
												uploadSuccessFileList = successFileList;
												uploadFailFileList = failFileList;
												// All pending event keys are cleared once the batch
												// finishes, so later events for the same files are
												// handled again.
												localOnEventFileList.clear();		
										                    callback.onPostExecute(
														downloadSuccessFileList,
														downloadFailFileList,
														uploadSuccessFileList,
														uploadFailFileList,
														removeFailFileList,
														removeSuccessFileList);
												// The lists are cleared after callback.onPostExecute
												// returns, so the callback must use or copy them
												// before returning.
												uploadFileListFo.clear();
												uploadSuccessFileList.clear();
												uploadFailFileList.clear();
											}

										}

										@Override
										public void onProgressUpdateFile(long transferedBytes) {

										}
									});
									ulFileList.run();}
							}
							
						});
					}
					// Ends the search after the first sync folder that contains the observed path,
					// whether or not it was handled.
					break;
				}
			}
	}
	
	/**
	 * Acts only on create, close-write, modify, attrib and moved-to events with a non-null path. A
	 * regular file becomes a candidate when it is more than 1000 ms newer than its Drive copy, or
	 * has none, and its key goes into localOnEventFileList. A directory is scanned with
	 * listLocalUploadFiles, and every file found is filtered the same way.
	 */
	public void listUploadFile(final List<FileSyncFile> uploadFileListFo, final FileSyncFolder remoteSyncFolder,final int event,String path,final String folderName,
			String folderPath, final CallbackListFileObserver callback) {
		// The event is compared for equality with each constant, so an event value that combines
		// several flags matches none of them.
		int uplodFileEvent[] ={FileObserver.CREATE,FileObserver.CLOSE_WRITE,FileObserver.MODIFY,FileObserver.ATTRIB,FileObserver.MOVED_TO};
		try {
			for (int j = 0 ;j < uplodFileEvent.length ;j++){
				if(uplodFileEvent[j] == event && path!=null) {
					final java.io.File file = new java.io.File(folderPath+path);
					// The key is the remote folder path, folderName, "/" and the file name;
					// UploadObserverFileList removes the same key when the file's upload ends.
					if(!localOnEventFileList.contains(remoteSyncFolder.folderPath+folderName+"/"+path)){
						if (file.isFile()) {
							try{
							// The mirrored folder is resolved by path for every event; a missing
							// folder leaves the remote id null and remote date 0.
							String remoteDirPathId = getIdByPath(remoteSyncFolder.folderPath+folderName, true);
							if(remoteDirPathId!=null){
								String remoteFileId = getIdByTitle(file.getName(), remoteDirPathId,
										false);
								if(remoteFileId!=null){
									com.google.api.services.drive.model.File googleFile = mService.files().get(remoteFileId).execute();
									fileSyncFile = new FileSyncFile(
											file.getName(),folderPath,
											remoteSyncFolder.folderPath+folderName+"/",remoteDirPathId, file
													.lastModified(), googleFile
													.getModifiedDate().getValue(),
											file.length(), googleFile.getFileSize(),
											0);
									// For example, local 20,000 and remote 18,500 give 18,500 -
									// 20,000 = -1,500, so the file is a candidate; with remote
									// 19,500 the difference of -500 keeps it out.
									if(fileSyncFile.remoteFileDate - fileSyncFile.localFileDate < -1000){
										callback.onProgressUpdate(fileSyncFile,true);
									}
								}
								else{
									fileSyncFile = new FileSyncFile(
											file.getName(),folderPath,
											remoteSyncFolder.folderPath+folderName+"/",remoteDirPathId, file
													.lastModified(), 0,
											file.length(), 0,
											0);
									// With no remote copy the remote date is 0, so any local date
									// above 1000 makes the file a candidate.
									if(fileSyncFile.remoteFileDate - fileSyncFile.localFileDate < -1000){
										callback.onProgressUpdate(fileSyncFile,true);
									}								
								}
							}else{
								fileSyncFile = new FileSyncFile(
										file.getName(),folderPath,
										remoteSyncFolder.folderPath+folderName+"/",null, file
												.lastModified(), 0,
										file.length(), 0,
										0);
								if(fileSyncFile.remoteFileDate - fileSyncFile.localFileDate < -1000){
									callback.onProgressUpdate(fileSyncFile,true);
								}								
							}
							// Marks the file as handled even when it was not newer, so repeated
							// events for it are skipped until the key is cleared.
							localOnEventFileList.add(remoteSyncFolder.folderPath+folderName+"/"+file.getName());
						}catch(Exception e){
							e.printStackTrace();
						}finally {
							if(callback!=null){
								callback.onPostExecute(uploadFileListFo);
							}
						}
					}
						// A new or moved-in directory is scanned as a whole tree, with the same
						// date filter applied when the scan completes.
						if (file.isDirectory()) {
							final List<FileSyncFile> folderFileList = Collections.synchronizedList(new ArrayList<FileSyncFile>());
							listLocalUploadFiles(file.getName(), folderPath+file.getName()+"/",
									 remoteSyncFolder.folderPath+folderName+"/"+file.getName()+"/", new CallbackListModifiedFiles(){
								@Override
								public void onProgressUpdate(
										FileSyncFile fileSyncFile) {
									// Folder results are collected in this event's own list and
									// filtered by date when the scan completes.
									folderFileList.add(fileSyncFile);
								}
								@Override
								public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
			
									// The directory's key is added when its scan completes, before
									// its files are filtered.
									localOnEventFileList.add(remoteSyncFolder.folderPath+folderName+"/"+file.getName());
									for(int i = 0;i<folderFileList.size();i++){
										fileSyncFile = folderFileList.get(i);
											if (fileSyncFile.remoteFileDate- fileSyncFile.localFileDate < -1000) {
												callback.onProgressUpdate(fileSyncFile, true);
											}
										}
										if (callback != null) {
											callback.onPostExecute(uploadFileListFo);
										}
								}
									
							} );
						  }
					}
				}
				if (localOnEventFileList.isEmpty()) {
					if (callback != null) {
						callback.onPostExecute(uploadFileListFo);
					}
				}
			}
			}catch(Exception e){
				e.printStackTrace();
				}
	}
	
	/**
	 * Starts a background upload scan of one directory tree and forwards each file and the
	 * completion, both from worker threads, to callback.
	 */
	public void listLocalUploadFiles(final String folderName,final String localDirPath, final String remoteDirPath,
			final CallbackListModifiedFiles callback ) {


		ListLocalUploadFilesAsyncTask listLocalUploadFilesAsyncTask = new ListLocalUploadFilesAsyncTask(folderName, localDirPath, remoteDirPath,
				new CallbackListFiles() {

					@Override
					public void onProgressUpdate(FileSyncFile fileSyncFile,
							int totalSize, int remoteSize) {

						if (callback != null) {
							callback.onProgressUpdate(fileSyncFile);
						}

					}

					@Override
					public void onPostExecute(
							List<FileSyncFile> fileSyncFileList) {
						if (callback != null) {
							callback.onPostExecute(fileSyncFileList);
						}
					}

				});
		listLocalUploadFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Observer form of UploadFileList: it creates the remote folders first and then uploads every
	 * file in parallel. It has no per-file status check, and it removes each finished file's key
	 * from localOnEventFileList.
	 */
	public class UploadObserverFileList {
		private List<FileSyncFile> fileSyncFileList;
		private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
		private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
		private CallbackFileList callback;

		public UploadObserverFileList(List<FileSyncFile> fileSyncFileList,
				CallbackFileList callback) {
			this.callback = callback;
			this.fileSyncFileList = fileSyncFileList;
		}

		protected void run() {
			try {
				CreateAllFolderAsyncTask createAllFolderAsyncTask = new CreateAllFolderAsyncTask(
						fileSyncFileList, new CallbackResult() {
							@Override
							public void onPostExecute(boolean isSuccess) {
								// Started from CreateAllFolderAsyncTask's completion, whatever
								// isSuccess is.
								for (int i = 0; i < fileSyncFileList.size(); i++) {
									final UploadObserverFileAsyncTask uploadmodfiedFileAsyncTask = new UploadObserverFileAsyncTask(
											fileSyncFileList.get(i),
											new CallbackFile() {
												@Override
												public void onPostExecute(
														FileSyncFile file,
														boolean result) {
													synchronized (FileSyncHost.class) { taskCount--; }
													if (callback != null) synchronized (completeFileList) {
														completeFileList
																.add(file);
														file.modifiedFileDate = new Date()
																.getTime();
														if (result) {
															file.syncStatus = SUCCESS;
															mDatabaseHelper
																	.updateFile(file);
															successFileList
																	.add(file);
															callback.onProgressUpdate(completeFileList);
														} else {
															file.syncStatus = FAIL;
															mDatabaseHelper
																	.updateFile(file);
															failFileList
																	.add(file);
														}
														// The key removed is the remote directory path plus
														// file name, the same key listUploadFile added, so
														// the file can trigger uploads again.
														localOnEventFileList.remove(file.remoteDirPath + file.fileName);
														if (completeFileList
																.size() == fileSyncFileList
																.size()) {
															callback.onPostExecute(
																	successFileList,
																	failFileList);
														}
													}
												}

												@Override
												public void onProgressUpdateFile(
														long transferedBytes) {
													if (callback != null) {
														callback.onProgressUpdateFile(transferedBytes);
													}

												}
											});
									// As in UploadFileList, each upload waits for queue room on
									// its own thread before starting.
									Thread threadServer = new Thread() {
										@Override
										public void run() {
											super.run();
											waitQueuedTasks();
											synchronized (FileSyncHost.class) { taskCount++; }
											uploadmodfiedFileAsyncTask
													.executeOnExecutor(Executors
															.newCachedThreadPool());
										};
									};
									threadServer.start();

									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

							}
						});
				createAllFolderAsyncTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				if (fileSyncFileList.size() == 0) {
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
	 * Uploads one observer candidate and reports the result from the finally block on the worker
	 * thread.
	 */
	public class UploadObserverFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private FileSyncFile fileSyncFile;
		private CallbackFile callback;
		private boolean result = false;
		private long mBytes = 0;
		private long udpTime = 0;

		public UploadObserverFileAsyncTask(FileSyncFile fileSyncFile,
				CallbackFile callback) {
			this.callback = callback;
			this.fileSyncFile = fileSyncFile;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (uploadFileToGoogleDrive(fileSyncFile.fileName,
						fileSyncFile.localDirPath, fileSyncFile.remoteDirPath,
						fileSyncFile.remoteDirPathID)) {
					result = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (callback != null) {
					callback.onPostExecute(fileSyncFile, result);
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
		}

		/**
		 * Runs only while the stored status is STOP. It resolves the parent by path before
		 * creating it, and its progress listener never cancels the upload.
		 */
		public boolean uploadFileToGoogleDrive(String fileName,
				String localDirPath, String remoteDirPath, String remoteDirPathID) {
			boolean result = false;
			// The status check comes before the argument checks, so no file row is written while a
			// manual run holds the profile.
			if (mDatabaseHelper.getProfileById(profileID).syncStatus != STOP) {
				return false;
			}
			if (fileName == null || "".equals(fileName.trim())) {
				return false;
			}
			if (localDirPath == null || "".equals(localDirPath.trim())) {
				return false;
			}
			if (remoteDirPath == null || "".equals(remoteDirPath.trim())) {
				return false;
			}
			try {
				fileSyncFile.profileID = profileID;
				fileSyncFile.modifiedFileDate = new Date().getTime();
				fileSyncFile.syncStatus = SYNCING;
				fileSyncFile.fileTransferedBytes = 0;
				fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);

				java.io.File localFile = new java.io.File(localDirPath
						+ fileName);

				String mimeType = localFile.toURL().openConnection()
						.getContentType();

				String parentId;
				// A missing id is first resolved by path, and the folder chain is created only
				// when that lookup finds nothing.
				if (remoteDirPathID == null) {
					parentId = getIdByPath(remoteDirPath, true);
					if (parentId == null) {
						parentId = createFolderByPath(remoteDirPath);
					}
				} else {
					parentId = remoteDirPathID;
				}
				// an existing remote copy is trashed before the new one is uploaded
				String remoteFileId = getIdByTitle(fileName, parentId, false);
				if (remoteFileId != null) {
					mService.files().trash(remoteFileId).execute();
				}
				File body = new File();
				body.setTitle(fileName);
				body.setMimeType(mimeType);
				body.setModifiedDate(new DateTime(new Date(localFile
						.lastModified())));

				if (parentId != null && parentId.length() > 0) {
					body.setParents(Arrays
							.asList(new ParentReference().setId(parentId)));
				}
				FileContent mediaContent = new FileContent(mimeType, localFile);
				Drive.Files.Insert insert = mService.files()
						.insert(body, mediaContent);
				MediaHttpUploader uploader = insert.getMediaHttpUploader();
				uploader.setDirectUploadEnabled(false);
				uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
					@Override
					public void progressChanged(MediaHttpUploader uploader)
							throws IOException {
						// Same delta counting as the manual upload: only bytes sent since the last
						// callback are added to the run-wide total.
						syncTransferedBytes += uploader.getNumBytesUploaded()
								- mBytes;
						if (callback != null) {
							if (System.currentTimeMillis() - udpTime > 1000L) {
								udpTime = System.currentTimeMillis();
								callback.onProgressUpdateFile(syncTransferedBytes);
							}
						}
						mBytes = uploader.getNumBytesUploaded();
						fileSyncFile.fileTransferedBytes = uploader
								.getNumBytesUploaded();
						mDatabaseHelper.updateFile(fileSyncFile);
					}
				});
				File uploadedFile = insert.execute();
				if (uploadedFile.getId() != null) {
					result = true;
				}
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
			return result;
		}
	}
	
	/**
	 * Handles one file-observer event for removal. It takes the given host's folders and profile
	 * id, marks the stored profile isFileObserver, and for the first local sync folder containing
	 * the observed directory it finds the matching Drive file or folder with listRemoveFile. It
	 * then trashes it through RemoveObserverFileList.
	 */
	@Override
	public void autoRemoveFileSync(final String observerLocalDirPath,final String observerPath, final int action, FileSyncHost fileSyncHost,
			final CallbackAutoSync callback){
		Log.i(TAG + "autoFileSync googledrive: ", "autoFileSync");
		localSyncFolder = fileSyncHost.localSyncFolder;
		remoteSyncFolder = fileSyncHost.remoteSyncFolder;
		profileID = fileSyncHost.profileID;
		final List<FileSyncFile> removeFileListFo = new ArrayList<FileSyncFile>();
		fileObserverHost = mDatabaseHelper.getProfileById(profileID);
		fileObserverHost.isFileObserver = true;
		mDatabaseHelper.setProfileHeader(fileObserverHost);
			for (int i = 0; i < localSyncFolder.size(); i++) {
				FileSyncFolder localFileFolder = localSyncFolder.get(i);
				if (observerLocalDirPath.startsWith(localFileFolder.folderPath)) {
					String folderName = getFolderName(observerLocalDirPath, localFileFolder);
					final String folderPath = getFolderPath(observerLocalDirPath, localFileFolder);
					// indexOf below 0 is the same test as !contains in the upload handler.
					if ((localOnEventFileList.indexOf(remoteSyncFolder.folderPath + folderName + "/"+ observerLocalDirPath)<0)) {
						listRemoveFile(removeFileListFo, remoteSyncFolder, action, observerPath, folderName, folderPath,new CallbackListFileObserver(){

							@Override
							public void onProgressUpdate(FileSyncFile fileSyncFile,boolean isUpload) {
								// Only entries not flagged as uploads are kept, and they are
								// marked DELETE_REMOTE.
								if(!isUpload){
									fileSyncFile.syncType = DELETE_REMOTE;
									removeFileListFo.add(fileSyncFile);
								}
							}

							@Override
							public void onPostExecute(final List<FileSyncFile> removeFileListFo) {
								// The removal starts when either the inherited uploadFileList or
								// this event's removal list is non-empty; RemoveObserverFileList
								// reports an empty list at once.
								if (uploadFileList.size() > 0 || removeFileListFo.size() > 0) {
										RemoveObserverFileList rmFileList = new RemoveObserverFileList(removeFileListFo, new CallbackFileList() {
		
											@Override
											public void onProgressUpdate(List<FileSyncFile> completeFileList) {
												if (callback != null) {
													removeCompleteFileList = completeFileList;
																callback.onProgressUpdate(
																		removeFileListFo,
																		uploadFileList,
																		removeCompleteFileList,
																		uploadCompleteFileList,
																		syncTotalBytes,
																		syncTransferedBytes);
												}
		
											}
		
											@Override
											public void onPostExecute(
													List<FileSyncFile> successFileList,
													List<FileSyncFile> failFileList) {
		
												if (callback != null) {
													removeSuccessFileList = successFileList;
													removeFailFileList = failFileList;
													// All pending event keys are cleared once the
													// removal batch finishes.
													localOnEventFileList.clear();		
											                    callback.onPostExecute(
																downloadSuccessFileList,
																downloadFailFileList,
																uploadSuccessFileList,
																uploadFailFileList,
																removeFailFileList,
																removeSuccessFileList);
																removeFileListFo.clear();		
																removeFailFileList.clear();
																removeSuccessFileList.clear();
												}
		
											}
		
											@Override
											public void onProgressUpdateFile(long transferedBytes) {
		
											}
										});
										rmFileList.run();}
							}
							
						});
					}
					// Only the first sync folder containing the observed path is handled.
					break;
				}
			}
	}
	
	/**
	 * Acts on delete, delete-self, moved-from and move-self events. path is looked up first as a
	 * file and then as a folder under the remote mirror of the observed directory. A match is
	 * reported as a non-upload entry carrying its own id in remoteDirPathID, and its key goes into
	 * localOnEventFileList.
	 */
	public void listRemoveFile(final List<FileSyncFile> removeFileListFo, FileSyncFolder remoteSyncFolder,final int event,String path,final String folderName,
			String folderPath, final CallbackListFileObserver callback) {
		// As with uploads, the event must equal one of these constants exactly.
		int removeFileEvent[] ={FileObserver.DELETE,FileObserver.DELETE_SELF,FileObserver.MOVED_FROM,FileObserver.MOVE_SELF};
		try {	
			for (int j = 0 ;j < removeFileEvent.length ;j++){
				if(removeFileEvent[j] == event && path!=null) {
					// The remote mirror is folderName under the remote sync folder, ending in "/",
					// the same form the upload handler uses.
					String remoteDirPath = remoteSyncFolder.folderPath+folderName+"/";
					String remoteDirPathID = getIdByPath(remoteDirPath, true);
					if(remoteDirPathID != null){
					    // path is used as a title, so only a direct child of the observed
					    // directory can match.
					    String removeFileId = getIdByTitle(path, remoteDirPathID,false);
					    if(removeFileId !=null){
					    	com.google.api.services.drive.model.File googleFile = mService.files().get(removeFileId).execute();
								// The local date and length are 0 because the local file is gone;
								// the remote date and size are kept for reporting.
								fileSyncFile = new FileSyncFile(
										path,folderPath,
										remoteDirPath,removeFileId, 0, googleFile
												.getModifiedDate().getValue(),
												0,
												googleFile.getFileSize(), 0);
								callback.onProgressUpdate(fileSyncFile,false);
								localOnEventFileList.add(remoteSyncFolder.folderPath+folderName+"/"+path);
					    }else{
					    	// When no file has that title, a folder with it is tried, so removing
					    	// a local directory trashes its Drive folder.
					    	String removeFolderId = getIdByTitle(path, remoteDirPathID,true);
					    	if(removeFolderId !=null){
									// A folder entry carries zero dates and sizes; only its id is
									// used by the removal.
									fileSyncFile = new FileSyncFile(
											path,folderPath,
											remoteDirPath,removeFolderId, 0, 0,
													0,
													0, 0);
									callback.onProgressUpdate(fileSyncFile,false);
									localOnEventFileList.add(remoteSyncFolder.folderPath+folderName+"/"+path);
							    	}
						    	}
					    	}
					    }
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			// Completion is reported from finally whether or not anything matched or a lookup
			// threw, so the event handler always gets onPostExecute.
			if (callback != null) {
				callback.onPostExecute(removeFileListFo);
			}
		}
	}

}
