/*
 * Syncs a profile's local folders with folders on an SMB file server through the jcifs library,
 * and finds such servers on the local network. A full run in startFileSync lists the remote tree
 * and then the local tree for each local folder, compares modification dates, then removes,
 * downloads and uploads files in that order, each phase started from the completion callback of
 * the one before. A closing pass records the remote file names so the next run can tell deletions
 * from new files. File-observer events take a shorter path through autoUploadFileSync and
 * autoRemoveFileSync, which expect the profile to be at STOP. The many AsyncTasks share inherited
 * state (status fields, result lists, byte counters, taskCount, remoteFileMap) and re-read the
 * profile's status from the database to notice stop requests, so setAPI must supply the context
 * and database helper before any sync.
 */
package com.lanritec.PegaTag.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.FileObserver;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;
import com.lanritec.PegaTag.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.netbios.NbtAddress;
import jcifs.smb.DosFileFilter;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Each instance is either a full sync profile or, when built by the discovery code, a bare host
 * record that holds only a name and an IP address.
 */
public class FileSyncHostSamba extends FileSyncHost {

    /**
     * Synthetic parent for the shares listed by ListAllFoldersAsyncTask. Its name is empty and
     * both paths are "/", so a share listed as "docs/" hangs under it with the path "/docs/".
     */
    private FileSyncFolder rootFolder = new FileSyncFolder("", "/", "/", FileSyncFolder.REMOTE,
            null);
    /**
     * The current discovery task, kept so that stopListHosts and the next listHosts call can
     * cancel it. It is not cleared when the scan ends, so it may point at a finished task.
     */
    ListHostsAsyncTask listHostsAsyncTask;
    public String TAG = "FileSyncHostSamba";

    /**
     * Leaves the context and the database helper unset. startFileSync and stopFileSync fetch the
     * helper lazily from mContext, and only setAPI assigns mContext, so an instance built this way
     * needs setAPI before it can sync.
     */
    public FileSyncHostSamba() {

    }

    /**
     * Used by discovery to build host entries. Only the name and the IP are filled in, so such an
     * object can be listed or probed but needs setAPI and profile data before it can sync.
     */
    public FileSyncHostSamba(String hostName, String hostIP) {
        this();
        this.hostName = hostName;
        this.hostIP = hostIP;
    }

    /**
     * Has no effect: the SMB backend needs no session object.
     */
    @Override
    public void setAPI(DropboxAPI<AndroidAuthSession> mApi) {

    }

    /**
     * Keeps only the context and fetches the database helper from it; the service argument is not
     * stored. Almost every sync path reads mDatabaseHelper, so this call has to come first.
     */
    @Override
    public void setAPI(Context context, Drive mService) {
        mContext = context;
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
    }

    /**
     * No account lookup is done; credentials come from the account and password fields that
     * getAuth reads at each connection.
     */
    @Override
    public void getAccount(Context context, FileSyncHost.CallbackGetAccount callback) {

    }

    @Override
    public void getAccount(Activity activity, Context context, FileSyncHost.CallbackGetAccount callback) {

    }

    /**
     * Nothing to clear, since credentials are read from the fields at each connection rather than
     * cached here.
     */
    @Override
    public void clearAccount() {

    }

    /**
     * Builds fresh credentials for each connection from the inherited account and password fields.
     * An empty account gives an all-null authentication, which jcifs fills with its configured
     * defaults; a named account is sent with an empty domain. The account must not be null,
     * because equals is called on it.
     */
    public NtlmPasswordAuthentication getAuth() {
        NtlmPasswordAuthentication auth = null;
        if (this.account.equals("")) {
            auth = new NtlmPasswordAuthentication(null, null, null);
        } else {
            auth = new NtlmPasswordAuthentication("", this.account, this.password);
        }
        return auth;
    }

    /**
     * Reports whether hostIP answers as an SMB file server. HostActiveAsyncTask calls its callback
     * from inside doInBackground, so the callback given here runs on a worker thread, not the main
     * thread. The host object the probe builds is dropped and only the flag is passed on.
     */
    @Override
    protected void isActive(FileSyncHost.CallbackIsActive callback) {
        HostActiveAsyncTask hostActiveAsyncTask = new HostActiveAsyncTask(this.hostIP, new FileSyncHost.CallbackHostActive() {

            @Override
            public void onPostExecute(FileSyncHost fileSyncHost, boolean isActive) {
                if (callback != null) {
                    callback.onPostExecute(isActive);
                }
            }
        });
        hostActiveAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Treats the remote sync folder as available when listing its subfolders gives no error; an
     * empty folder still counts as available. The answer normally arrives on the main thread
     * through the task's onPostExecute, but when the folder has no folderPathID the error is
     * reported at once on the calling thread.
     */
    @Override
    protected void isSyncAvailable(Context context, FileSyncHost.CallbackIsSyncAvailable callback) {
        this.listFolders(context, remoteSyncFolder, new FileSyncHost.Callback() {

            @Override
            public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
                if (callback != null) {
                    callback.onPostExecute(error == null, error);
                }
            }
        });
    }

    /**
     * Starts host discovery. Any earlier scan is cancelled first, so at most one scan started
     * through this method runs at a time. Without a local IP address the callback gets
     * NETWORK_IS_NOT_CONNECTED straight away and no task is started.
     */
    public void listHosts(Context context, FileSyncHost.CallbackHost callback) {
        stopListHosts();
        String ip = getIPAddress(context);
        if (ip == null) {
            if (callback != null) {
                callback.onPostExecute(null, new FileSyncError(FileSyncError.NETWORK_IS_NOT_CONNECTED,
                        context.getString(R.string.error_network_is_not_connected)));
            }

        } else {
            // The 0, 0 range turns off the address probe in ListHostsAsyncTask, so only the SMB
            // browse list is read and the task reports as soon as that list has been walked.
            listHostsAsyncTask = new ListHostsAsyncTask(ip, 0, 0, new FileSyncHost.CallbackHost() {

                @Override
                public void onProgressUpdate(List<FileSyncHost> fileSyncHost) {
                    if (callback != null) {
                        callback.onProgressUpdate(fileSyncHost);
                    }
                }

                @Override
                public void onPostExecute(List<FileSyncHost> fileSyncHost, FileSyncError error) {
                    if (callback != null) {
                        // Any error from the task is dropped here; the caller gets the host list
                        // together with a null error.
                        callback.onPostExecute(fileSyncHost, null);
                    }
                }
            });
            listHostsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * cancel(true) also interrupts the worker thread. ListHostsAsyncTask checks isCancelled
     * between servers and between probes, and then reports the hosts found so far.
     */
    public void stopListHosts() {
        if (listHostsAsyncTask != null) {
            listHostsAsyncTask.cancel(true);
        }
    }

    /**
     * Lists the shares at the root of hostIP. The result comes back on the main thread through the
     * task's onPostExecute, with a possibly empty list and an error object when the listing
     * failed.
     */
    @Override
    public void listFolders(Context context, FileSyncHost.Callback callback) {
        ListAllFoldersAsyncTask listFoldersAsyncTask = new ListAllFoldersAsyncTask(context,
                new FileSyncHost.Callback() {

                    @Override
                    public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
                        for (int i = 0; i < fileSyncFolderList.size(); i++) {
                        }
                        if (callback != null) {
                            callback.onPostExecute(fileSyncFolderList, error);
                        }
                    }
                });
        listFoldersAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the subfolders of one remote folder. A folder whose path reduces to an empty string
     * through getPathByString is treated as the server root and all shares are listed. A non-root
     * folder without folderPathID is reported as PATH_DOES_NOT_EXIST at once, on the calling
     * thread, with a null list.
     */
    @Override
    public void listFolders(Context context, FileSyncFolder folder, FileSyncHost.Callback callback) {
        String folderPath = getPathByString(folder.folderPath);
        if (folderPath.length() == 0) {
            listFolders(context, callback);
        } else {
            if (folder.folderPathID != null) {
                ListFoldersAsyncTask listFoldersAsyncTask = new ListFoldersAsyncTask(context, folder,
                        new FileSyncHost.Callback() {

                            @Override
                            public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
                                for (int i = 0; i < fileSyncFolderList.size(); i++) {
                                }
                                if (callback != null) {
                                    callback.onPostExecute(fileSyncFolderList, error);
                                }
                            }

                        });
                listFoldersAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (callback != null) {
                    FileSyncError error = new FileSyncError(FileSyncError.PATH_DOES_NOT_EXIST,
                            context.getString(R.string.error_folders_does_not_exist));
                    callback.onPostExecute(null, error);
                }
            }

        }
    }

    /**
     * Builds the comparison list for one local and remote directory pair. run() only starts the
     * listing tasks and returns; the callback fires later, from a worker thread, once the whole
     * tree has been walked. The inherited syncType chooses between the two-pass listing and the
     * local-only listing.
     */
    @Override
    protected void listFiles(String localDirPath, String remoteDirPath, FileSyncHost.CallbackListFiles callback) {
        ListAllFiles listAllFiles = new ListAllFiles(localDirPath, remoteDirPath, syncType,
                new FileSyncHost.CallbackListFiles() {

                    @Override
                    public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {

                        if (callback != null) {
                            callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                        }
                    }

                    @Override
                    public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                        if (callback != null) {
                            callback.onPostExecute(fileSyncFileList);
                        }
                    }
                });
        listAllFiles.run();
    }

    /**
     * Starts one download task per file and returns at once. Results arrive later on worker
     * threads, and onPostExecute fires when every file has reported, success or failure.
     */
    @Override
    protected void downloadFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
        DownloadFileList downloadFileList = new DownloadFileList(fileSyncFileList,
                new FileSyncHost.CallbackFileList() {

                    @Override
                    public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                        if (callback != null) {
                            callback.onProgressUpdate(completeFileList);
                        }
                    }

                    @Override
                    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
                        if (callback != null) {
                            callback.onPostExecute(successFileList, failFileList);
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
     * Same pattern as downloadFileList, for uploads: run() dispatches the tasks and the callback
     * gathers their results as they come in.
     */
    @Override
    protected void uploadFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
        UploadFileList uploadFileList = new UploadFileList(fileSyncFileList, new FileSyncHost.CallbackFileList() {

            @Override
            public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                if (callback != null) {
                    callback.onProgressUpdate(completeFileList);
                }
            }

            @Override
            public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
                if (callback != null) {
                    callback.onPostExecute(successFileList, failFileList);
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
     * Runs a full sync for this profile. It proceeds only from TO_START, so any other status makes
     * the call do nothing and a second call during an active run starts nothing. The method
     * returns once the listings are launched; analysis, removals, downloads, uploads and the
     * closing record snapshot all happen in chained callbacks on worker threads.
     */
    @Override
    protected void startFileSync(FileSyncHost.CallbackFileSync callback) {
        Log.i(TAG, "=========================startFileSync=========================");
        Log.i(TAG, "startFileSync:" + this.profileName + ":" + this.syncStatus);
        if (this.syncStatus == TO_START) {
            // START is kept in memory and also written to the database below, because every worker
            // re-reads the stored profile and stops on any status other than START.
            syncStatus = START;
            // The helper is fetched lazily for instances built without setAPI; this only works
            // when mContext has been set.
            if (mDatabaseHelper == null) {
                mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
            }
            mDatabaseHelper.setProfileStatus(this);
            // One listing is launched per local folder. They run concurrently, and each bumps
            // localSyncFolderSize when it finishes, which is how the analysis below knows that all
            // folders are done.
            for (int folderIndex = 0; folderIndex < localSyncFolder.size(); folderIndex++) {
                // 检查是否需要中断同步
                FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                // A stop seen before a folder is launched ends the run. TO_STOP is the status
                // stopFileSync needs before it records STOP, and the caller receives the result
                // lists as they stand.
                if (fileSyncHost.syncStatus != START) {
                    syncStatus = TO_STOP;
                    stopFileSync();
                    callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList,
                            removeFailFileList);
                    return;
                }
                listFiles(localSyncFolder.get(folderIndex).folderPath, "smb://" + hostIP + remoteSyncFolder.folderPath
                        + localSyncFolder.get(folderIndex).folderName + "/", new FileSyncHost.CallbackListFiles() {

                    @Override
                    public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                        // 检查是否需要中断同步
                        FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                        if (fileSyncHost.syncStatus != START) {
                            syncStatus = TO_STOP;
                            stopFileSync();
                            callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList, removeSuccessFileList,
                                    removeFailFileList);
                        } else {
                            // totalSize is the number of entries in one listed directory, and
                            // remoteSize is 1 for each remote file that also exists locally, so
                            // these running totals count entries, not bytes.
                            totalFileSize = totalFileSize + totalSize;
                            totalRemoteFileSize = totalRemoteFileSize + remoteSize;
                            if (fileSyncFile != null) {
                                // Only candidate entries arrive with a file object; pure count
                                // updates pass null and add nothing to the list.
                                analysisFileList.add(fileSyncFile);
                            }

                            if (callback != null) {
                                // At most one analysis update per 500 ms reaches the caller.
                                // Updates inside that window are dropped, and the complete list
                                // follows through onPostExecuteAnalysis.
                                if (System.currentTimeMillis() - lastDate > 500)// ms
                                {
                                    callback.onProgressUpdateAnalysis(analysisFileList, totalFileSize, totalRemoteFileSize);
                                    lastDate = System.currentTimeMillis();
                                }
                            }

                        }
                    }

                    @Override
                    public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                        // Listing finishes once per local folder, so analysis waits until the
                        // counter equals the number of folders. The counter is reset to 0 only
                        // after the upload phase ends. The folders finish on their own threads.
                        boolean lastFolder;
                        synchronized (FileSyncHostSamba.this) {
                            lastFolder = ++localSyncFolderSize == localSyncFolder.size();
                        }
                        if (lastFolder) {

                            // Each candidate gets its action here. Both dates at 0 mark a deletion
                            // chosen during listing: the remote pass sets remoteFileDate to 0 for
                            // DELETE_REMOTE and the local pass sets localFileDate to 0 for
                            // DELETE_LOCAL, while the absent side was already 0.
                            for (int i = 0; i < analysisFileList.size(); i++) {
                                // 检查是否需要中断同步
                                FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                                if (fileSyncHost.syncStatus != START) {
                                    syncStatus = TO_STOP;
                                    stopFileSync();
                                    callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList,
                                            removeSuccessFileList, removeFailFileList);
                                    return;
                                }
                                fileSyncFile = analysisFileList.get(i);
                                if (fileSyncFile.localFileDate == 0 && fileSyncFile.remoteFileDate == 0) {
                                    removeFileList.add(fileSyncFile);
                                } else {
                                    // Dates within 1000 ms of each other count as equal. Example:
                                    // local 10,000 and remote 12,500 give localInterval -2,500, a
                                    // download; local 10,000 and remote 8,000 give remoteInterval
                                    // -2,000, an upload; dates 600 ms apart give neither. An
                                    // absent side has date 0, so a remote-only file downloads and
                                    // a local-only file uploads.
                                    long localInterval = fileSyncFile.localFileDate - fileSyncFile.remoteFileDate;
                                    long remoteInterval = fileSyncFile.remoteFileDate - fileSyncFile.localFileDate;

                                    // Remote newer by more than 1 s: download. syncTotalBytes
                                    // counts the remote length. Only a two-way sync downloads.
                                    if (syncType == BI_DIRECTIONAL && localInterval < -1000L) {
                                        fileSyncFile.syncType = DOWNLOAD;
                                        downloadFileList.add(fileSyncFile);
                                        syncTotalBytes = syncTotalBytes + fileSyncFile.remoteFileLength;
                                    }

                                    // Uploads happen in every sync type, not only a two-way one.
                                    // The length added to syncTotalBytes is the local length,
                                    // since that is what will be sent.
                                    if (remoteInterval < -1000L) {
                                        fileSyncFile.syncType = UPLOAD;
                                        uploadFileList.add(fileSyncFile);
                                        syncTotalBytes = syncTotalBytes + fileSyncFile.localFileLength;
                                    }

                                }

                            }

                            // The caller gets the three work lists first; the 2 s sleep then holds
                            // this worker thread before the first transfer progress report goes
                            // out.
                            if (callback != null) {
                                callback.onPostExecuteAnalysis(downloadFileList, uploadFileList, removeFileList);
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList, removeFileList,
                                        removeCompleteFileList, syncTotalBytes, syncTransferedBytes);

                                // removals run first, then downloads, then uploads
                                RemoveFileList rmFileList = new RemoveFileList(removeFileList, new FileSyncHost.CallbackFileList() {

                                    @Override
                                    public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                                        if (callback != null) {
                                            // Each phase hands back its growing complete list,
                                            // which replaces the shared field so that every
                                            // progress report shows the latest counts of all three
                                            // phases.
                                            removeCompleteFileList = completeFileList;
                                            callback.onProgressUpdate(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList,
                                                    removeFileList, removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
                                        }
                                    }

                                    @Override
                                    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
                                        // The removal results are kept in inherited fields for the
                                        // final report. The download phase starts only now, on the
                                        // thread that delivered the last removal result.
                                        removeSuccessFileList = successFileList;
                                        removeFailFileList = failFileList;
                                        // The qualified name reads the inherited field that holds
                                        // this run's download work list.
                                        DownloadFileList downloadList = new DownloadFileList(FileSyncHostSamba.this.downloadFileList,
                                                new FileSyncHost.CallbackFileList() {

                                                    @Override
                                                    public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                                                        if (callback != null) {
                                                            downloadCompleteFileList = completeFileList;
                                                            callback.onProgressUpdate(FileSyncHostSamba.this.downloadFileList, uploadFileList,
                                                                    downloadCompleteFileList, uploadCompleteFileList, removeFileList,
                                                                    removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
                                                        }
                                                    }

                                                    @Override
                                                    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
                                                        if (callback != null) {
                                                            downloadSuccessFileList = successFileList;
                                                            downloadFailFileList = failFileList;

                                                            // Uploads start only after every download has
                                                            // reported, whether it succeeded or failed.
                                                            UploadFileList uploadList = new UploadFileList(FileSyncHostSamba.this.uploadFileList,
                                                                    new FileSyncHost.CallbackFileList() {

                                                                        @Override
                                                                        public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                                                                            if (callback != null) {
                                                                                uploadCompleteFileList = completeFileList;
                                                                                callback.onProgressUpdate(FileSyncHostSamba.this.downloadFileList,
                                                                                        FileSyncHostSamba.this.uploadFileList, downloadCompleteFileList,
                                                                                        uploadCompleteFileList, FileSyncHostSamba.this.removeFileList,
                                                                                        removeCompleteFileList, syncTotalBytes, syncTransferedBytes);
                                                                            }
                                                                        }

                                                                        @Override
                                                                        public void onPostExecute(List<FileSyncFile> successFileList,
                                                                                List<FileSyncFile> failFileList) {
                                                                            if (callback != null) {
                                                                                uploadSuccessFileList = successFileList;
                                                                                uploadFailFileList = failFileList;
                                                                                // The caller's final report comes before the record
                                                                                // snapshot below, which keeps running in the
                                                                                // background after this report.
                                                                                callback.onPostExecute(downloadSuccessFileList, downloadFailFileList,
                                                                                        uploadSuccessFileList, uploadFailFileList, removeSuccessFileList,
                                                                                        removeFailFileList);
                                                                            }
                                                                            // The folder counter is reused for the snapshot
                                                                            // phase, so it must be back at zero before the first
                                                                            // record listing can finish; the exception flag
                                                                            // starts clear for the same reason.
                                                                            localSyncFolderSize = 0;
                                                                            isRecordListException = false;

                                                                            // After a run, every file now on the remote side of
                                                                            // each folder is recorded with the current time. The
                                                                            // next run compares against these records: a remote
                                                                            // file with no local copy whose date is not newer
                                                                            // than its record is deleted remotely, and a local
                                                                            // file with no remote copy whose date is older than
                                                                            // its record is deleted locally.
                                                                            for (int j = 0; j < localSyncFolder.size(); j++) {
                                                                                listFileRecord(localSyncFolder.get(j).folderPath, "smb://" + hostIP + remoteSyncFolder.folderPath
                                                                                        + localSyncFolder.get(j).folderName + "/",
                                                                                new FileSyncHost.CallbackListRecordFiles() {

                                                                                    @Override
                                                                                    public void onProgressUpdate(FileSyncFile fileSyncFile) {

                                                                                    }

                                                                                    @Override
                                                                                    public void onPostExecute(List<FileSyncFileRecord> fileSyncFileList, boolean isException) {
                                                                                        // The folders finish on their own threads.
                                                                                        boolean lastFolder;
                                                                                        synchronized (FileSyncHostSamba.this) {
                                                                                            allfileSyncFileRecordList.addAll(fileSyncFileList);
                                                                                            isRecordListException |= isException;
                                                                                            lastFolder = ++localSyncFolderSize == localSyncFolder.size();
                                                                                        }
                                                                                        if (lastFolder) {
                                                                                            Log.i(TAG, "finally list file size:" + allfileSyncFileRecordList.size() + "/" + profileID);
                                                                                            // Old records are replaced only when the new listing
                                                                                            // is non-empty and no folder reported an exception.
                                                                                            // An empty or failed listing keeps the previous
                                                                                            // snapshot.
                                                                                            if (allfileSyncFileRecordList.size() > 0 && !isRecordListException) {
                                                                                                mDatabaseHelper.removeFileRecordByProfile(profileID);
                                                                                                for (int i = 0; i < allfileSyncFileRecordList.size(); i++) {
                                                                                                    FileSyncFileRecord fileSyncFileRecord = allfileSyncFileRecordList.get(i);
                                                                                                    mDatabaseHelper.setFileRecord(fileSyncFileRecord);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                            // The run is marked finished right after the
                                                                            // snapshot listings are launched. Those listings do
                                                                            // not read the sync status, so they complete after
                                                                            // STOP has been stored.
                                                                            syncStatus = TO_STOP;
                                                                            stopFileSync();

                                                                        }

                                                                        @Override
                                                                        public void onProgressUpdateFile(long transferedBytes) {
                                                                            if (callback != null) {
                                                                                callback.onProgressUpdateFile(downloadFileList, uploadFileList,
                                                                                        downloadCompleteFileList, uploadCompleteFileList,
                                                                                        removeFileList, removeCompleteFileList, syncTotalBytes,
                                                                                        transferedBytes);
                                                                            }
                                                                        }
                                                                    });
                                                            uploadList.run();
                                                        }
                                                    }

                                                    @Override
                                                    public void onProgressUpdateFile(long transferedBytes) {
                                                        if (callback != null) {
                                                            callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList,
                                                                    uploadCompleteFileList, removeFileList, removeCompleteFileList, syncTotalBytes,
                                                                    transferedBytes);
                                                        }

                                                    }
                                                });

                                        downloadList.run();
                                    }

                                    @Override
                                    public void onProgressUpdateFile(long transferedBytes) {
                                        if (callback != null) {
                                            callback.onProgressUpdateFile(downloadFileList, uploadFileList, downloadCompleteFileList, uploadCompleteFileList,
                                                    removeFileList, removeCompleteFileList, syncTotalBytes, transferedBytes);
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
     * Finishes a run. It acts only when the status is TO_STOP, so repeated calls from the several
     * stop paths record STOP once. It stamps lastModifiedDate, sets fileSyncType to AUTO, saves
     * the profile and re-arms the polling service for it.
     */
    @Override
    public void stopFileSync() {
        if (syncStatus == TO_STOP) {
            syncStatus = STOP;
            Date date = new Date();
            lastModifiedDate = dateFormat.format(date);
            if (mDatabaseHelper == null) {
                mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
            }
            fileSyncType = AUTO;
            mDatabaseHelper.setProfileStatus(this);
            FileSyncPolling.startPollingServiceByID(mContext, mDatabaseHelper, this);
            Log.i(TAG, "=========================stopFileSync=========================");
        }

    }

    /**
     * Same as stopFileSync() but with an explicit context, for callers where mContext may not be
     * set; the context is used both for the helper and for polling.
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
            FileSyncPolling.startPollingServiceByID(context, mDatabaseHelper, this);

            Log.i(TAG, "=========================stopFileSync=========================");
        }

    }

    /**
     * Marks the run stopped and saves it through updateProfileByHostType without restarting
     * polling. mDatabaseHelper must already be set, since unlike the other stop methods this one
     * does not fetch it.
     */
    public void stopAllFileSync() {
        if (syncStatus == TO_STOP) {
            syncStatus = STOP;
            Date date = new Date();
            lastModifiedDate = dateFormat.format(date);
            Log.i(TAG, "=========================stopAllFileSync=========================");
            mDatabaseHelper.updateProfileByHostType(this);
        }

    }

    /**
     * Returns a handle only for a path that exists on the server. A null result covers both a
     * missing file and any failure while checking, such as a dropped connection or rejected
     * credentials, and callers treat null as absent.
     */
    protected SmbFile getSmbFile(String path) {
        SmbFile smbFile = null;
        try {
            NtlmPasswordAuthentication auth = getAuth();
            smbFile = new SmbFile(path, auth);
            if (smbFile.exists()) {
                return smbFile;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks that a listed name is a single plain path component. jcifs ends directory names with
     * "/", so one trailing slash is stripped first. Examples: "docs/" passes as "docs", while
     * null, "", ".", ".." and "a/b" all fail.
     */
    private static boolean isPlainEntryName(String name) {
        if (name == null) {
            return false;
        }
        String entry = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        return entry.length() > 0 && !".".equals(entry) && !"..".equals(entry) && entry.indexOf('/') < 0
                && entry.indexOf(File.separatorChar) < 0;
    }

    public static String getIPAddress(Context context) {
        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            long ip = wifiInf.getIpAddress();
            // A value of 0 means Wi-Fi has no address, and the method goes on to the interfaces.
            // An exception in the Wi-Fi lookup returns null without trying them.
            if (ip != 0)
                return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // no Wi-Fi address: fall back to the first non-loopback interface address
        try {
            for (Enumeration<NetworkInterface> en = java.net.NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no interface has a non-loopback address or the enumeration threw.
        return null;
    }

    /**
     * Starts the snapshot listing for one folder pair. Each call gets its own synchronized list,
     * shared by all the recursive subtasks beneath it; the caller merges these lists when every
     * folder has reported.
     */
    protected void listFileRecord(String localDirPath, String remoteDirPath, FileSyncHost.CallbackListRecordFiles callback) {
        List<FileSyncFileRecord> allfileSyncFileRecordList = Collections.synchronizedList(new ArrayList<FileSyncFileRecord>());

        ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(allfileSyncFileRecordList, localDirPath, remoteDirPath,
                new FileSyncHost.CallbackListRecordFiles() {

                    @Override
                    public void onProgressUpdate(FileSyncFile fileSyncFile) {
                        if (callback != null) {
                            callback.onProgressUpdate(fileSyncFile);
                        }
                    }

                    @Override
                    public void onPostExecute(List<FileSyncFileRecord> fileSyncFileList, boolean isException) {
                        if (callback != null) {
                            callback.onPostExecute(fileSyncFileList, isException);
                        }
                    }
                });

        listRemoteFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks free space at folder.folderPathID on ip against a size given in MB. The callback gets
     * null when there is room and an error otherwise, on the main thread.
     */
    @Override
    public void checkSpace(long space, long localSpace, String ip, String account, String password, FileSyncFolder folder,
            FileSyncHost.CallbackError callback) {
        CheckSpaceAsyncTask checkSpaceAsyncTask = new CheckSpaceAsyncTask(space, ip, account, password, folder, callback);
        checkSpaceAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Probes one address with a NetBIOS node status query. The callback is invoked once per run
     * from the finally block of doInBackground, on the worker thread, with a host object and true
     * when a file-server name is active, else null and false.
     */
    public class HostActiveAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncHost.CallbackHostActive callback;
        private FileSyncHost fileSyncHost;
        private boolean isActive = false;
        private String ip;

        public HostActiveAsyncTask(String ip, FileSyncHost.CallbackHostActive callback) {
            this.callback = callback;
            this.ip = ip;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                NbtAddress nbts[] = NbtAddress.getAllByAddress(ip);
                for (int i = 0; i < nbts.length; i++) {
                    NbtAddress nbt = nbts[i];
                    // name type 0x20 is the NetBIOS file server service
                    if (nbt.getNameType() == 32) {
                        if (nbt.isActive()) {
                            // The host's NetBIOS name becomes its display name; if several names
                            // qualify, the last one in the array wins.
                            fileSyncHost = new FileSyncHostSamba(nbt.getHostName(), ip);
                            isActive = true;
                        }

                    }

                }
            } catch (Exception e) {
                // an unreachable address is reported through the callback below
            } finally {
                if (callback != null) {
                    callback.onPostExecute(fileSyncHost, isActive);
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }

    }

    /**
     * Discovers SMB hosts in two phases. It first walks the SMB browse list, workgroups then their
     * servers, resolving each server name to an address. Then, when both bounds are above 0, it
     * probes every last octet from beginIP to endIP that shares its first three octets with ip.
     * fileSyncHostList collects hosts, scanFileSyncHostList counts probe replies and sendHostCount
     * counts probes sent.
     */
    public class ListHostsAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncHost.CallbackHost callback;
        private List<FileSyncHost> fileSyncHostList = new ArrayList<FileSyncHost>();
        private List<FileSyncHost> scanFileSyncHostList = new ArrayList<FileSyncHost>();
        private int sendHostCount = 0;
        private int beginIP;
        private int endIP;
        private String ip;
        private String[] splitIP;

        public ListHostsAsyncTask(String ip, int beginIP, int endIP, FileSyncHost.CallbackHost callback) {
            this.callback = callback;
            this.beginIP = beginIP;
            this.endIP = endIP;
            this.ip = ip;
            this.splitIP = ip.replace(".", "/").split("/");
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // A cancelled task still reports the hosts found so far, here and at each later
                // cancellation check.
                if (isCancelled()) {
                    if (callback != null) {
                        callback.onPostExecute(fileSyncHostList, null);
                    }
                    return false;
                }
                try {
                    SmbFile[] domains = new SmbFile("smb://").listFiles();
                    for (int i = 0; i < domains.length; i++) {
                        if (isCancelled()) {
                            if (callback != null) {
                                callback.onPostExecute(fileSyncHostList, null);
                            }
                            return false;
                        }
                        SmbFile[] servers = domains[i].listFiles();
                        for (int j = 0; j < servers.length; j++) {
                            if (isCancelled()) {
                                if (callback != null) {
                                    callback.onPostExecute(fileSyncHostList, null);
                                }
                                return false;
                            }
                            if (callback != null && !isCancelled()) {
                                try {
                                    // Each server name is resolved through NetBIOS; a name that
                                    // cannot be resolved is logged and skipped. The caller
                                    // receives the same growing list object on every update.
                                    String hostName = servers[j].getServer();
                                    NbtAddress nbtAddress = NbtAddress.getByName(hostName);
                                    InetAddress address = nbtAddress.getInetAddress();
                                    String ipAddress = address.getHostAddress();
                                    FileSyncHost fileSyncHost = new FileSyncHostSamba(hostName, ipAddress);
                                    fileSyncHostList.add(fileSyncHost);
                                    callback.onProgressUpdate(fileSyncHostList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (SmbException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With the 0, 0 range that listHosts passes, this phase is skipped and the browse
                // result is reported at once below.
                if (beginIP > 0 && endIP > 0) {
                    // probe every address of the local /24 range
                    for (int i = beginIP; i <= endIP; i++) {
                        if (isCancelled()) {
                            if (callback != null) {
                                callback.onPostExecute(fileSyncHostList, null);
                            }
                            return false;
                        }
                        String scanIP = splitIP[0] + "." + splitIP[1] + "." + splitIP[2] + "." + i;
                        Log.i("listHosts ip : ", scanIP);
                        HostActiveAsyncTask hostActiveAsyncTask = new HostActiveAsyncTask(scanIP, new FileSyncHost.CallbackHostActive() {

                            @Override
                            public void onPostExecute(FileSyncHost fileSyncHost, boolean isActive) {
                                // Callbacks come from many probe threads: the lists below are
                                // changed one callback at a time.
                                synchronized (FileSyncHost.class) { taskCount--; }
                                // Every probe reply, found or not, is added to
                                // scanFileSyncHostList, null entries included, so its size counts
                                // replies; the scan is finished when it equals the range size, for
                                // example 254 replies for 1 to 254. Hosts are deduplicated by IP,
                                // so one found by the browse list is not added twice.
                                if (callback != null && !isCancelled()) synchronized (scanFileSyncHostList) {
                                    if (isActive && !isAlreadyExist(fileSyncHost)) {
                                        fileSyncHostList.add(fileSyncHost);
                                        callback.onProgressUpdate(fileSyncHostList);
                                    }
                                    scanFileSyncHostList.add(fileSyncHost);
                                    if (scanFileSyncHostList.size() == endIP - beginIP + 1) {
                                        callback.onPostExecute(fileSyncHostList, null);
                                    }
                                }
                            }
                        });
                        // waitQueuedTasks is called before taskCount is raised, and each probe
                        // lowers the count in its callback. The same pairing is used by every
                        // lister and transfer in this class, so the count tracks their tasks in
                        // flight together.
                        waitQueuedTasks();
                        synchronized (FileSyncHost.class) { taskCount++; }
                        // Each probe gets a new cached pool, so it starts on its own thread at
                        // once rather than queueing behind other AsyncTasks.
                        hostActiveAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                        sendHostCount++;
                        try {
                            // Probes are spaced 100 ms apart, so sending a 254-address range takes
                            // about 25 s.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (callback != null) {
                    callback.onPostExecute(fileSyncHostList, null);
                }
            } catch (Exception e) {
                // An exception during the scan starts a new task covering sendHostCount + 1 up to
                // 255. Example: with beginIP 1 and 40 probes already sent, the new task starts at
                // 41. The new task forwards its results only while this task is not cancelled.
                if (beginIP > 0 && endIP > 0) {
                    // continue the scan after the last address that was sent
                    try {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        ListHostsAsyncTask retryTask = new ListHostsAsyncTask(ip, sendHostCount + 1, 255, new FileSyncHost.CallbackHost() {

                            @Override
                            public void onProgressUpdate(List<FileSyncHost> fileSyncHost) {
                                if (callback != null && !isCancelled()) {
                                    callback.onProgressUpdate(fileSyncHost);
                                }
                            }

                            @Override
                            public void onPostExecute(List<FileSyncHost> fileSyncHost, FileSyncError error) {
                                if (callback != null && !isCancelled()) {
                                    callback.onPostExecute(fileSyncHost, null);
                                }
                            }
                        });
                        retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e1) {
                        callback.onPostExecute(fileSyncHostList, null);
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        /**
         * Matches by IP alone, so a host reached by both the browse list and the probe is kept
         * once. It is called while scanFileSyncHostList is locked.
         */
        public boolean isAlreadyExist(FileSyncHost sh) {
            for (int i = 0; i < fileSyncHostList.size(); i++) {
                FileSyncHost fileSyncHost = fileSyncHostList.get(i);
                if (fileSyncHost.hostIP.equals(sh.hostIP)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Walks the remote tree below remoteDirPath, one task per directory. Remote files with no
     * local copy are added to the shared list as download or remote-delete candidates; files on
     * both sides go only into remoteFileMap, for the local pass to pair. A directory reports to
     * its parent once all its subdirectory tasks have reported, so the root's callback fires when
     * the whole tree is done.
     */
    public class ListRemoteFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncHost.CallbackListFiles callback;
        private List<FileSyncFile> fileSyncFileList;
        private String localDirPath;
        private String remoteDirPath;
        /**
         * Number of plain subdirectories; the completion check compares executeDirsLength against
         * it.
         */
        private int dirsLength = 0;
        private SmbFile[] dirs;
        private AtomicInteger executeDirsLength = new AtomicInteger();

        public ListRemoteFilesAsyncTask(List<FileSyncFile> fileSyncFileList, String localDirPath, String remoteDirPath,
                FileSyncHost.CallbackListFiles callback) {
            this.callback = callback;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.fileSyncFileList = fileSyncFileList;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                NtlmPasswordAuthentication auth = getAuth();
                // remoteDirPath must end with "/" for jcifs to treat it as a directory.
                // Subdirectory names from jcifs carry their own trailing slash, so the child paths
                // built below keep it.
                SmbFile remoteSmbFile = new SmbFile(remoteDirPath, auth);
                SmbFile[] files = remoteSmbFile.listFiles();
                // Reports the entry count of this directory, directories included, as totalSize.
                callback.onProgressUpdate(null, files.length, 0);
                for (int i = 0; i < files.length; i++) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(fileSyncFileList);
                        return false;
                    }

                    if (files[i].isFile() && isPlainEntryName(files[i].getName())) {
                        // localDirPath is expected to end with a separator, as the child paths
                        // built below do, so the name can be appended directly.
                        File file = new File(localDirPath + files[i].getName());
                        if (!file.exists()) {
                            FileSyncFile fileSyncFile = new FileSyncFile(files[i].getName(), localDirPath, remoteDirPath, remoteDirPath, 0,
                                    files[i].getLastModified(), 0, files[i].length(), 0);
                            fileSyncFile.profileID = profileID;
                            // A record for this file means it was on the remote at the last
                            // snapshot. If the remote copy changed after the record time it counts
                            // as new: the record is dropped and the file downloads. Otherwise the
                            // local copy was removed since then, so the remote copy is marked for
                            // deletion with remoteFileDate 0. Example: record 1,000,000 and remote
                            // date 900,000 give DELETE_REMOTE; remote date 1,200,000 gives a
                            // download.
                            FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 0);
                            if (mFileSyncFileRecord != null) {
                                Log.i(TAG, "ListRemote need to delete remote:" + fileSyncFile.fileName);
                                if (mFileSyncFileRecord.recordDate < fileSyncFile.remoteFileDate) {
                                    mDatabaseHelper.removeFileRecord(fileSyncFile);
                                } else {
                                    fileSyncFile.remoteFileDate = 0;
                                    fileSyncFile.syncType = DELETE_REMOTE;
                                }
                            } else {
                                Log.i(TAG, " ListRemote need to download");
                            }
                            // Add remote map
                            remoteFileMap.put(remoteDirPath + file.getName(), fileSyncFile);
                            fileSyncFileList.add(fileSyncFile);

                            if (callback != null) {
                                callback.onProgressUpdate(fileSyncFile, 0, 0);
                            }
                        } else {
                            Log.i(TAG, "file exist in local: " + file.getName());
                            // A file on both sides is not added here; the local pass adds it with
                            // both dates and lengths. The update counts it through remoteSize 1.
                            FileSyncFile fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(),
                                    files[i].getLastModified(), file.length(), files[i].length(), 0);
                            // Add remote map
                            remoteFileMap.put(remoteDirPath + file.getName(), fileSyncFile);
                            if (callback != null) {
                                callback.onProgressUpdate(null, 0, 1);
                            }
                        }
                    }

                }

                // The directory is listed a second time, now to find its subdirectories.
                dirs = remoteSmbFile.listFiles();
                for (int i = 0; i < dirs.length; i++) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(fileSyncFileList);
                        return false;
                    }
                    if (dirs[i].isDirectory() && isPlainEntryName(dirs[i].getName())) {
                        dirsLength++;
                    }
                }

                // A leaf directory has no children to wait for, so it reports immediately.
                if (dirsLength == 0 && callback != null) {
                    callback.onPostExecute(fileSyncFileList);
                }

                for (int i = 0; i < dirs.length; i++) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(fileSyncFileList);
                        return false;
                    }
                    if (dirs[i].isDirectory() && isPlainEntryName(dirs[i].getName())) {
                        // The child shares this task's list, so entries from the whole tree end up
                        // in one list object.
                        ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(fileSyncFileList, localDirPath + dirs[i].getName(),
                                remoteDirPath + dirs[i].getName(), new FileSyncHost.CallbackListFiles() {

                                    @Override
                                    public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                                        if (callback != null) {
                                            callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                                        }
                                    }

                                    @Override
                                    public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                                        // The counter is atomic because children report from their
                                        // own threads; only the child that brings it up to
                                        // dirsLength reports upward.
                                        synchronized (FileSyncHost.class) { taskCount--; }
                                        if (executeDirsLength.incrementAndGet() == dirsLength) {
                                            if (callback != null) {
                                                callback.onPostExecute(fileSyncFileList);
                                            }
                                        }
                                    }
                                });

                        waitQueuedTasks();
                        synchronized (FileSyncHost.class) { taskCount++; }
                        listRemoteFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                    }
                }
            } catch (Exception e) {
                // A folder not on the server (yet) lists as empty. Any other failure, such as a
                // dropped connection, leaves the listing short: the sync is stopped, as at a stop
                // request, so that nothing is removed or transferred on it.
                if (e.getMessage() == null || !e.getMessage().contains("The system cannot find the file specified")) {
                    syncStatus = TO_STOP;
                    mDatabaseHelper.setProfileStatus(FileSyncHostSamba.this);
                }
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
     * Lists every remote file below remoteDirPath, with no name filter, as a record stamped with
     * the current time. Subdirectories get their own tasks sharing the list. The isException flag
     * is true only when a task's own listing threw.
     */
    public class ListRemoteFileRecordAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncHost.CallbackListRecordFiles callback;
        private List<FileSyncFileRecord> fileSyncFileRecordList;
        private String localDirPath;
        private String remoteDirPath;
        private int dirsLength = 0;
        private SmbFile[] dirs;
        private AtomicInteger executeDirsLength = new AtomicInteger();

        public ListRemoteFileRecordAsyncTask(List<FileSyncFileRecord> fileSyncFileRecordList, String localDirPath, String remoteDirPath,
                FileSyncHost.CallbackListRecordFiles callback) {
            this.callback = callback;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.fileSyncFileRecordList = fileSyncFileRecordList;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                NtlmPasswordAuthentication auth = getAuth();
                SmbFile remoteSmbFile = new SmbFile(remoteDirPath, auth);
                SmbFile[] files = remoteSmbFile.listFiles();

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        // The record time is the current time, so a later remote change carries a
                        // date after it and counts as a new file on the next run.
                        FileSyncFileRecord fileSyncFileRecord = new FileSyncFileRecord(profileID, files[i].getName(), remoteDirPath, System.currentTimeMillis(),
                                1);
                        fileSyncFileRecordList.add(fileSyncFileRecord);
                    }

                }
                dirs = remoteSmbFile.listFiles();
                for (int i = 0; i < dirs.length; i++) {
                    if (dirs[i].isDirectory()) {
                        dirsLength++;
                    }
                }

                if (dirsLength == 0 && callback != null) {
                    // A directory without subdirectories completes right away.
                    callback.onPostExecute(fileSyncFileRecordList, false);
                }

                for (int i = 0; i < dirs.length; i++) {

                    if (dirs[i].isDirectory()) {
                        ListRemoteFileRecordAsyncTask listRemoteFilesAsyncTask = new ListRemoteFileRecordAsyncTask(fileSyncFileRecordList, localDirPath + dirs[i].getName(),
                                remoteDirPath + dirs[i].getName(), new FileSyncHost.CallbackListRecordFiles() {

                                    @Override
                                    public void onProgressUpdate(FileSyncFile fileSyncFile) {
                                        if (callback != null) {
                                            callback.onPostExecute(fileSyncFileRecordList, false);
                                        }
                                    }

                                    @Override
                                    public void onPostExecute(List<FileSyncFileRecord> fileSyncFileList, boolean isException) {
                                        synchronized (FileSyncHost.class) { taskCount--; }
                                        // Same bottom-up completion as the file listing: the
                                        // parent reports once every subdirectory task has
                                        // reported.
                                        if (executeDirsLength.incrementAndGet() == dirsLength) {
                                            if (callback != null) {
                                                callback.onPostExecute(fileSyncFileList, false);
                                            }
                                        }
                                    }
                                });

                        waitQueuedTasks();
                        synchronized (FileSyncHost.class) { taskCount++; }
                        listRemoteFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onPostExecute(fileSyncFileRecordList, true);
                }
                e.printStackTrace();
            }
            return false;
        }

    }


    /**
     * Walks the local tree below localDirPath, one task per directory, adding a comparison entry
     * for every local file to the shared list. In a two-way sync the remote side comes from
     * remoteFileMap, filled by the remote pass; in other sync types each file's remote copy is
     * looked up over SMB.
     */
    public class ListLocalFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncHost.CallbackListFiles callback;
        private List<FileSyncFile> fileSyncFileList;
        private File[] dirs;
        private String localDirPath;
        private String remoteDirPath;
        private int fileSyncType;
        private AtomicInteger executeDirsLength = new AtomicInteger();

        public ListLocalFilesAsyncTask(List<FileSyncFile> fileSyncFileList, String localDirPath, String remoteDirPath, int fileSyncType,
                FileSyncHost.CallbackListFiles callback) {
            this.callback = callback;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.fileSyncFileList = fileSyncFileList;
            this.fileSyncType = fileSyncType;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                File f = new File(localDirPath);
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile();
                    }
                };
                FileFilter dirFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };

                // listFiles returns null when localDirPath is not a readable directory; the
                // exception that follows is caught below and the list is reported as it stands.
                File[] files = f.listFiles(fileFilter);
                // Here totalSize counts files only, since the filter has already left out
                // directories.
                callback.onProgressUpdate(null, files.length, 0);
                for (File file : files) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(fileSyncFileList);
                        return false;
                    }
                    FileSyncFile fileSyncFile;
                    if (fileSyncType == BI_DIRECTIONAL) {
                        // An empty map is treated the same as a missing key: the file counts as
                        // absent on the remote side.
                        if (!remoteFileMap.isEmpty()) {
                            String key = remoteDirPath + file.getName();
                            if (remoteFileMap.containsKey(remoteDirPath + file.getName())) {
                                FileSyncFile remoteFile = remoteFileMap.get(key);
                                // Paired with its remote entry, the file carries both dates and
                                // both lengths for the analysis step.
                                fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), remoteFile.remoteFileDate,
                                        file.length(), remoteFile.remoteFileLength, 0);
                                fileSyncFileList.add(fileSyncFile);
                            } else {
                                // 远端文件不存在,需要删除本地文件或从远端下载
                                fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0);
                                fileSyncFile.profileID = profileID;
                                // A record newer than the local change time means the file was on
                                // the remote after its last local edit and has been removed there
                                // since, so the local copy is deleted; localFileDate 0 marks this.
                                // Otherwise the local-only file uploads. Example: record 5,000
                                // with local date 3,000 gives DELETE_LOCAL; local date 7,000 gives
                                // an upload.
                                FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 1);
                                if (mFileSyncFileRecord != null) {
                                    if (mFileSyncFileRecord.recordDate > fileSyncFile.localFileDate) {
                                        fileSyncFile.localFileDate = 0;
                                        fileSyncFile.syncType = DELETE_LOCAL;
                                    }
                                }
                                fileSyncFileList.add(fileSyncFile);
                            }
                        } else {
                            fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0);
                            // 远端文件不存在,需要删除本地文件或从远端下载
                            fileSyncFile.profileID = profileID;
                            FileSyncFileRecord mFileSyncFileRecord = mDatabaseHelper.getFileRecord(fileSyncFile, 1);
                            if (mFileSyncFileRecord != null) {
                                if (mFileSyncFileRecord.recordDate > fileSyncFile.localFileDate) {
                                    fileSyncFile.localFileDate = 0;
                                    fileSyncFile.syncType = DELETE_LOCAL;
                                }
                            }
                            fileSyncFileList.add(fileSyncFile);
                        }

                    } else {
                        // A one-way sync has no remote pass, so the remote copy is looked up for
                        // each file; a missing copy leaves the remote date at 0, which makes the
                        // file upload.
                        SmbFile smbFile = getSmbFile(remoteDirPath + file.getName());
                        if (smbFile != null) {
                            fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), smbFile.getLastModified(),
                                    file.length(), smbFile.length(), 0);
                            fileSyncFileList.add(fileSyncFile);
                        } else {
                            fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0);
                            fileSyncFile.profileID = profileID;
                            fileSyncFileList.add(fileSyncFile);
                        }
                    }

                    if (callback != null) {
                        // Every local file is reported as a candidate, including ones already in
                        // sync; the analysis step filters them by their dates.
                        callback.onProgressUpdate(fileSyncFile, 0, 0);
                    }

                }

                dirs = f.listFiles(dirFilter);
                // No subdirectories: this directory is complete and reports at once.
                if (dirs.length == 0 && callback != null) {
                    callback.onPostExecute(fileSyncFileList);
                }

                for (File dir : dirs) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(fileSyncFileList);
                        return false;
                    }
                    // File.getName has no trailing slash, so one is added to both child paths.
                    ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(fileSyncFileList, localDirPath + dir.getName() + "/",
                            remoteDirPath + dir.getName() + "/", fileSyncType, new FileSyncHost.CallbackListFiles() {

                        @Override
                        public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                            if (callback != null) {
                                callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                            }
                        }

                        @Override
                        public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                            // Each child reports on its own thread; only the last one, which
                            // brings the atomic count to dirs.length, reports upward.
                            if (executeDirsLength.incrementAndGet() == dirs.length) {
                                if (callback != null) {
                                    callback.onPostExecute(fileSyncFileList);
                                }
                            }
                        }
                    });

                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    listLocalFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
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
     * Lists one folder pair in the order the analysis needs. In a two-way sync the remote pass
     * runs first and fills remoteFileMap, and the local pass starts only from its completion,
     * because it pairs local files against that map. Other sync types list the local side only.
     */
    public class ListAllFiles {
        private FileSyncHost.CallbackListFiles callback;
        /**
         * Shared by every task of the listing and written from their threads, hence the
         * synchronized wrapper.
         */
        private List<FileSyncFile> allFileSyncFileList = Collections.synchronizedList(new ArrayList<FileSyncFile>());
        private String localDirPath;
        private String remoteDirPath;
        private int fileSyncType;

        public ListAllFiles(String localDirPath, String remoteDirPath, int fileSyncType, FileSyncHost.CallbackListFiles callback) {
            this.callback = callback;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
            this.fileSyncType = fileSyncType;
        }

        protected void run() {
            try {
                if (fileSyncType == BI_DIRECTIONAL) {
                    ListRemoteFilesAsyncTask listRemoteFilesAsyncTask = new ListRemoteFilesAsyncTask(allFileSyncFileList, localDirPath, remoteDirPath,
                            new FileSyncHost.CallbackListFiles() {

                                @Override
                                public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                                    if (callback != null) {
                                        callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                                    }

                                }

                                @Override
                                public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                                    if (callback != null) {
                                        // The list handed back is the same shared object the
                                        // remote tasks filled, and the local pass appends to it.
                                        allFileSyncFileList = fileSyncFileList;
                                        ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(allFileSyncFileList, localDirPath, remoteDirPath,
                                                fileSyncType, new FileSyncHost.CallbackListFiles() {

                                            @Override
                                            public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                                                if (callback != null) {
                                                    callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                                                }

                                            }

                                            @Override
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
                            });
                    listRemoteFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // The local-only pass reports straight to the caller once its tree is done.
                    ListLocalFilesAsyncTask listLocalFilesAsyncTask = new ListLocalFilesAsyncTask(allFileSyncFileList, localDirPath, remoteDirPath, fileSyncType,
                            new FileSyncHost.CallbackListFiles() {

                                @Override
                                public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                                    if (callback != null) {
                                        callback.onProgressUpdate(fileSyncFile, totalSize, remoteSize);
                                    }

                                }

                                @Override
                                public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                                    if (fileSyncType == BI_DIRECTIONAL) {
                                        if (callback != null) {
                                            allFileSyncFileList = fileSyncFileList;
                                        }
                                    } else {
                                        if (callback != null) {
                                            allFileSyncFileList = fileSyncFileList;
                                            callback.onPostExecute(allFileSyncFileList);
                                        }
                                    }
                                }
                            });
                    listLocalFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
     * Downloads a list of files, one task per file on its own thread, started 50 ms apart. Results
     * are gathered under the lock on completeFileList, and the final callback fires when the
     * completed count equals the list size. An empty list reports at once.
     */
    public class DownloadFileList {
        private FileSyncHost.CallbackFileList callback;
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> fileSyncFileList;

        public DownloadFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        protected void run() {
            try {
                for (int i = 0; i < fileSyncFileList.size(); i++) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    // A stop request ends the launching and reports the lists as they are; tasks
                    // already started still report through the callback later.
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(successFileList, failFileList);
                        return;
                    }

                    // Each task gets one file object; the callbacks change that object and add the
                    // same object to the result lists.
                    DownloadFileAsyncTask downloadFileAsyncTask = new DownloadFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {

                        @Override
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                            if (callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                                // Each outcome is written to the database, but only successes send
                                // a progress update.
                                if (result == true) {
                                    fileSyncFile.syncStatus = SUCCESS;
                                    mDatabaseHelper.updateFile(fileSyncFile);
                                    successFileList.add(fileSyncFile);
                                    callback.onProgressUpdate(completeFileList);
                                } else {
                                    fileSyncFile.syncStatus = FAIL;
                                    mDatabaseHelper.updateFile(fileSyncFile);
                                    failFileList.add(fileSyncFile);
                                }

                                // Completion is judged by count, so the final callback fires once,
                                // from whichever task finishes last.
                                if (completeFileList.size() == fileSyncFileList.size()) {
                                    callback.onPostExecute(successFileList, failFileList);
                                }
                            }

                        }

                        @Override
                        public void onProgressUpdateFile(long transferedBytes) {
                            if (callback != null) {
                                callback.onProgressUpdateFile(transferedBytes);
                            }

                        }
                    });
                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    downloadFileAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // An empty input would never reach the completion count, so it is reported here.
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
     * Observer-driven remote deletions, launched and gathered like RemoveFileList but expecting
     * the profile to be at STOP.
     */
    public class RemoveObserverFileList {
        private FileSyncHost.CallbackFileList callback;
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> fileSyncFileList;

        public RemoveObserverFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        protected void run() {
            try {
                // 检查是否需要中断同步
                FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                // Here the expected status is STOP rather than START; any other status sends the
                // still empty result lists to the caller.
                if (fileSyncHost.syncStatus != STOP) {
                    callback.onPostExecute(successFileList, failFileList);
                }

                Log.i(TAG, "RemoveFileList.size() : " + fileSyncFileList.size());
                for (int i = 0; i < fileSyncFileList.size(); i++) {
                    RemoveObserverFileAsyncTask removeFileAsyncTask = new RemoveObserverFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {

                        @Override
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                            if (callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                                if (result == true) {
                                    fileSyncFile.profileID = profileID;
                                    // Each result is saved with a fresh change time and its
                                    // outcome, success or not.
                                    fileSyncFile.modifiedFileDate = new Date().getTime();
                                    fileSyncFile.syncStatus = SUCCESS;
                                    // keep only the path after the smb://host prefix
                                    fileSyncFile.remoteDirPath = fileSyncFile.remoteDirPath.substring(fileSyncFile.remoteDirPath.indexOf("/", 6));
                                    mDatabaseHelper.setFile(fileSyncFile);

                                    successFileList.add(fileSyncFile);
                                    callback.onProgressUpdate(completeFileList);
                                } else {
                                    fileSyncFile.profileID = profileID;
                                    fileSyncFile.modifiedFileDate = new Date().getTime();
                                    fileSyncFile.syncStatus = FAIL;
                                    mDatabaseHelper.setFile(fileSyncFile);
                                    failFileList.add(fileSyncFile);
                                }

                                if (completeFileList.size() == fileSyncFileList.size()) {
                                    Log.i(TAG, "remove S: " + successFileList.size() + "/F:" + failFileList.size());
                                    callback.onPostExecute(successFileList, failFileList);
                                }
                            }

                        }

                        @Override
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
     * Free-space check whose result reaches the callback on the main thread through onPostExecute,
     * with a null error when there is enough room.
     */
    public class CheckSpaceAsyncTask extends AsyncTask<Void, Long, Boolean> {
        private FileSyncHost profile;
        private FileSyncFolder folder;
        private String ip;
        private String account;
        private String password;
        private long space;
        private String remoteFileURL;
        private FileSyncError error = null;
        private FileSyncHost.CallbackError callback;

        public CheckSpaceAsyncTask(long space, String ip, String account, String password, FileSyncFolder fileSyncFolder, FileSyncHost.CallbackError callback) {
            this.space = space;
            this.folder = fileSyncFolder;
            this.ip = ip;
            this.account = account;
            this.password = password;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                NtlmPasswordAuthentication auth = getAuth();
                remoteFileURL = "smb://" + ip + folder.folderPathID + "/";
                SmbFile remoteSmbFile = new SmbFile(remoteFileURL, auth);
                // getDiskFreeSpace reports the bytes free on the share that holds the folder.
                long freeSpace = remoteSmbFile.getDiskFreeSpace();
                Log.i(TAG, "samba freeSpace : " + freeSpace + "/" + space);

                // space is given in MB
                if (freeSpace < (space * 1024 * 1024)) {
                    // With space 100 the share needs at least 104,857,600 free bytes; fewer gives
                    // NOT_ENOUGH_FREE_SPACE.
                    error = new FileSyncError(FileSyncError.NOT_ENOUGH_FREE_SPACE, mContext.getString(R.string.error_not_enough_free_space));
                    Log.i(TAG, error + "");
                }
            } catch (SmbException e) {
                e.printStackTrace();

                // SmbException and any other failure both end as OTHER_ERRORS, so the caller
                // cannot tell them apart.
                error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
            } catch (Exception e) {
                e.printStackTrace();
                error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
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
     * Creates a remote folder, parents included. An existing folder is reported as
     * FOLDER_ALREADY_EXISTS and left as it is; on success the callback gets null, on the main
     * thread.
     */
    public class CreateFolderAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String hostIP;
        private String folder;
        private FileSyncError error = null;
        private FileSyncHost.CallbackError callback;

        public CreateFolderAsyncTask(String hostIP, String folder, FileSyncHost.CallbackError callback) {
            this.hostIP = hostIP;
            this.folder = folder;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.i("samba CreateFolderAsyncTask() : ", "folder:" + folder);
                String path = "smb://" + hostIP + folder;
                Log.i("samba CreateFolderAsyncTask() : ", "path:" + path);
                NtlmPasswordAuthentication auth = getAuth();
                SmbFile dir = new SmbFile(path, auth);
                if (dir.exists()) {

                    error = new FileSyncError(FileSyncError.FOLDER_ALREADY_EXISTS, mContext.getString(R.string.error_folder_already_exists));
                } else {
                    dir.mkdirs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = new FileSyncError(FileSyncError.OTHER_ERRORS, mContext.getString(R.string.error_unknown_error));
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
     * Lists the shares at the server root. Each entry name from jcifs ends with "/", which the
     * display name drops and the path keeps, so "docs/" becomes the name "docs" with the path
     * "/docs/". Failures become a FileSyncError chosen from the exception's message text.
     */
    public class ListAllFoldersAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncHost.Callback callback;
        private Context context;
        private List<FileSyncFolder> fileSyncFolderList;
        private FileSyncError error = null;

        public ListAllFoldersAsyncTask(Context context, FileSyncHost.Callback callback) {
            this.callback = callback;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                fileSyncFolderList = new ArrayList<FileSyncFolder>();

                try {
                    NtlmPasswordAuthentication auth = getAuth();
                    String remoteFileURL = "smb://" + hostIP + "/";
                    SmbFile remoteSmbFile = new SmbFile(remoteFileURL, auth);

                    SmbFile[] files = remoteSmbFile.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        String folderName = files[i].getName();
                        fileSyncFolderList.add(new FileSyncFolder(folderName.replace("/", ""), "/" + folderName, "/" + folderName, FileSyncFolder.REMOTE,
                                rootFolder));
                    }
                } catch (SmbAuthException e) {
                    // SmbAuthException extends SmbException, so this handler must stay before the
                    // general one. The texts matched here are jcifs message texts.
                    e.printStackTrace();
                    if (e.getMessage().contains("Logon failure")) {

                        error = new FileSyncError(FileSyncError.LOGON_FAILURE, context.getString(R.string.error_logon_failure));
                    } else if (e.getMessage().contains("Access is denied")) {

                        error = new FileSyncError(FileSyncError.ACCESS_IS_DENIED, context.getString(R.string.error_remote_folder_access_denied));
                    } else {
                        error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                    }
                } catch (SmbException e) {

                    if (e.getMessage() == null) {

                        // An exception without a message is treated as a failed connection.
                        error = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
                    } else if (e.getMessage().contains("Connection in error")) {

                        error = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
                    } else if (e.getMessage().contains("The system cannot find the file specified")) {

                        error = new FileSyncError(FileSyncError.PATH_DOES_NOT_EXIST, context.getString(R.string.error_folders_does_not_exist));
                    } else if (e.getMessage().contains("timedout waiting for response") || e.getMessage().contains("Connection timeout")) {

                        error = new FileSyncError(FileSyncError.TIMEOUT_WAITING_FOR_RESPONSE, context.getString(R.string.error_timeout_waiting_for_response));
                    } else {
                        error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                    }
                    if (e != null) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                    e.printStackTrace();
                }

            } catch (Exception e) {
                error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                // Runs on the main thread; when error is set the list may be empty or partial.
                callback.onPostExecute(fileSyncFolderList, error);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Lists the direct subfolders of one folder. The root case lists shares with the given folder
     * as their parent; otherwise a DOS attribute filter keeps directories only. The error mapping
     * is the same as in ListAllFoldersAsyncTask.
     */
    public class ListFoldersAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncFolder folder;
        private FileSyncHost.Callback callback;
        private Context context;
        private List<FileSyncFolder> fileSyncFolderList = new ArrayList<FileSyncFolder>();
        private FileSyncError error = null;

        public ListFoldersAsyncTask(Context context, FileSyncFolder folder, FileSyncHost.Callback callback) {
            this.folder = folder;
            this.callback = callback;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                String folderPath = getPathByString(folder.folderPath);
                if (folderPath.length() == 0) {
                    try {
                        NtlmPasswordAuthentication auth = getAuth();
                        String remoteFileURL = "smb://" + hostIP + "/";
                        SmbFile remoteSmbFile = new SmbFile(remoteFileURL, auth);
                        SmbFile[] files = remoteSmbFile.listFiles();
                        for (int i = 0; i < files.length; i++) {
                            String folderName = files[i].getName();
                            fileSyncFolderList.add(new FileSyncFolder(folderName.replace("/", ""), "/" + folderName, "/" + folderName, FileSyncFolder.REMOTE,
                                    folder));
                        }
                    } catch (SmbAuthException e) {
                        e.printStackTrace();
                        if (e.getMessage().contains("Logon failure")) {

                            error = new FileSyncError(FileSyncError.LOGON_FAILURE, context.getString(R.string.error_logon_failure));
                        } else if (e.getMessage().contains("Access is denied")) {

                            error = new FileSyncError(FileSyncError.ACCESS_IS_DENIED, context.getString(R.string.error_remote_folder_access_denied));
                        } else {
                            error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                        }
                    } catch (SmbException e) {

                        if (e.getMessage() == null) {

                            error = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
                        } else if (e.getMessage().contains("Connection in error")) {

                            error = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
                        } else if (e.getMessage().contains("The system cannot find the file specified")) {

                            error = new FileSyncError(FileSyncError.PATH_DOES_NOT_EXIST, context.getString(R.string.error_folders_does_not_exist));
                        } else if (e.getMessage().contains("timedout waiting for response") || e.getMessage().contains("Connection timeout")) {

                            error = new FileSyncError(FileSyncError.TIMEOUT_WAITING_FOR_RESPONSE, context.getString(R.string.error_timeout_waiting_for_response));
                        } else {
                            error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                        }
                        if (e != null) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                        e.printStackTrace();
                    }

                } else {
                    try {
                        NtlmPasswordAuthentication auth = getAuth();
                        String remoteFileURL = "smb://" + hostIP + folderPath + "/";
                        SmbFile remoteSmbFile = new SmbFile(remoteFileURL, auth);
                        SmbFile[] files = remoteSmbFile.listFiles(new DosFileFilter("*", SmbFile.ATTR_DIRECTORY));
                        for (int i = 0; i < files.length; i++) {
                            String folderName = files[i].getName();
                            // Child paths append the entry name to the parent path: "/docs" and
                            // "photos/" give "/docs/photos/".
                            fileSyncFolderList.add(new FileSyncFolder(folderName.replace("/", ""), folderPath + "/" + folderName, folderPath + "/" + folderName,
                                    FileSyncFolder.REMOTE, folder));
                        }
                    } catch (SmbAuthException e) {
                        e.printStackTrace();
                        if (e.getMessage().contains("Logon failure")) {

                            error = new FileSyncError(FileSyncError.LOGON_FAILURE, context.getString(R.string.error_logon_failure));
                        } else if (e.getMessage().contains("Access is denied")) {

                            error = new FileSyncError(FileSyncError.ACCESS_IS_DENIED, context.getString(R.string.error_remote_folder_access_denied));
                        } else {
                            error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                        }
                    } catch (SmbException e) {

                        if (e.getMessage() == null) {

                            error = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
                        } else if (e.getMessage().contains("Connection in error")) {

                            error = new FileSyncError(FileSyncError.FAILED_TO_CONNECT, context.getString(R.string.error_connection_failed));
                        } else if (e.getMessage().contains("The system cannot find the file specified")) {

                            error = new FileSyncError(FileSyncError.PATH_DOES_NOT_EXIST, context.getString(R.string.error_folders_does_not_exist));
                        } else if (e.getMessage().contains("timedout waiting for response") || e.getMessage().contains("Connection timeout")) {

                            error = new FileSyncError(FileSyncError.TIMEOUT_WAITING_FOR_RESPONSE, context.getString(R.string.error_timeout_waiting_for_response));
                        } else {
                            error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                        }
                        if (e != null) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                error = new FileSyncError(FileSyncError.OTHER_ERRORS, context.getString(R.string.error_unknown_error));
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onPostExecute(fileSyncFolderList, error);
            }
            super.onPostExecute(result);

        }
    }

    /**
     * Downloads one file. doInBackground calls the callback once from its finally block, on the
     * worker thread, with true only when downloadFileFromSamba succeeded.
     */
    public class DownloadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncFile fileSyncFile;
        private FileSyncHost.CallbackFile callback;

        private boolean result = false;
        private long udpTime = 0;

        public DownloadFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback) {
            this.callback = callback;
            this.fileSyncFile = fileSyncFile;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                boolean result = downloadFileFromSamba(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID);
                if (result) {
                    this.result = true;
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
         * Copies one remote file into localDirPath in 8 KB chunks. Before copying, the file is
         * saved as SYNCING with zero bytes; during the copy every chunk re-reads the profile
         * status and saves the byte count, so a 1 MiB file costs 128 status reads and 128 updates.
         * Blank arguments and names that are not one plain component give false at once.
         */
        public boolean downloadFileFromSamba(String fileName, String localDirPath, String remoteDirPath) {
            boolean result = false;
            if (fileName == null || "".equals(fileName.trim())) {
                return result;
            }

            if (localDirPath == null || "".equals(localDirPath.trim())) {
                return result;
            }

            if (remoteDirPath == null || "".equals(remoteDirPath.trim())) {
                return result;
            }

            // Rejecting ".." and names with a separator keeps the target inside localDirPath.
            if (!isPlainEntryName(fileName)) {
                return result;
            }

            InputStream input = null;
            OutputStream output = null;
            SmbFile remoteSmbFile = null;
            File localFile = null;

            try {
                // A stop seen before any change returns at once, though the finally block still
                // runs.
                if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                    return false;
                }
                NtlmPasswordAuthentication auth = getAuth();
                remoteSmbFile = new SmbFile(remoteDirPath + fileName, auth);

                File destDirFile = new File(localDirPath);
                if (!destDirFile.exists()) {
                    // The local directory tree is created on demand for files from new remote
                    // subfolders.
                    destDirFile.mkdirs();
                }

                fileSyncFile.profileID = profileID;
                fileSyncFile.syncStatus = SYNCING;
                fileSyncFile.fileTransferedBytes = 0;
                fileSyncFile.modifiedFileDate = new Date().getTime();
                // keep only the path after the smb://host prefix
                fileSyncFile.remoteDirPath = fileSyncFile.remoteDirPath.substring(fileSyncFile.remoteDirPath.indexOf("/", 6));
                // setFile returns the stored object, which replaces the field so later updates go
                // through it.
                fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);

                localFile = new File(localDirPath + fileName);
                input = new BufferedInputStream(new SmbFileInputStream(remoteSmbFile));
                output = new BufferedOutputStream(new FileOutputStream(localFile));
                byte data[] = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        // A stop mid-transfer closes and deletes the partial file, and the check
                        // after the loop then returns false.
                        output.close();
                        localFile.delete();
                        break;
                    }
                    if (callback != null) {
                        // Progress goes out at most once per second and carries the run-wide byte
                        // counter, not this file's count.
                        if (System.currentTimeMillis() - udpTime > 1000) {
                            udpTime = System.currentTimeMillis();
                            callback.onProgressUpdateFile(syncTransferedBytes);
                        }
                    }
                    output.write(data, 0, count);
                    data = new byte[8192];
                    syncTransferedBytes = syncTransferedBytes + count;
                    fileSyncFile.fileTransferedBytes = fileSyncFile.fileTransferedBytes + count;
                    mDatabaseHelper.updateFile(fileSyncFile);
                }
                // This return still runs the finally block, which marks the file FAIL and deletes
                // the local copy even when every byte has arrived.
                if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                    return false;
                }
                result = true;
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } finally {
                try {
                    output.flush();
                    output.close();
                    input.close();
                    if (result) {
                        // The remote change time is set to the new local file's time, so both
                        // sides carry the same date and the next analysis neither downloads nor
                        // uploads the file.
                        remoteSmbFile.setLastModified(localFile.lastModified());
                        fileSyncFile.localFileDate = localFile.lastModified();
                        fileSyncFile.syncStatus = SUCCESS;
                    } else {
                        // On failure FAIL is saved and the local file deleted; a success is saved
                        // by DownloadFileList's callback instead.
                        fileSyncFile.syncStatus = FAIL;
                        mDatabaseHelper.updateFile(fileSyncFile);
                        localFile.delete();
                    }

                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }

            return result;
        }
    }

    /**
     * Runs the removal phase, launched and gathered like DownloadFileList.
     */
    public class RemoveFileList {
        private FileSyncHost.CallbackFileList callback;
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> fileSyncFileList;

        public RemoveFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        protected void run() {
            try {
                Log.i(TAG, "RemoveFileList.size() : " + fileSyncFileList.size());
                for (int i = 0; i < fileSyncFileList.size(); i++) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(successFileList, failFileList);
                        return;
                    }
                    RemoveFileAsyncTask removeFileAsyncTask = new RemoveFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {

                        @Override
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                            if (callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                                fileSyncFile.remoteDirPath = fileSyncFile.remoteDirPath.substring(fileSyncFile.remoteDirPath.indexOf("/", 6));
                                if (result == true) {
                                    fileSyncFile.profileID = profileID;
                                    fileSyncFile.modifiedFileDate = new Date().getTime();
                                    fileSyncFile.syncStatus = SUCCESS;
                                    mDatabaseHelper.setFile(fileSyncFile);

                                    successFileList.add(fileSyncFile);
                                    callback.onProgressUpdate(completeFileList);
                                } else {
                                    fileSyncFile.profileID = profileID;
                                    fileSyncFile.modifiedFileDate = new Date().getTime();
                                    fileSyncFile.syncStatus = FAIL;
                                    mDatabaseHelper.setFile(fileSyncFile);
                                    failFileList.add(fileSyncFile);
                                }

                                if (completeFileList.size() == fileSyncFileList.size()) {
                                    callback.onPostExecute(successFileList, failFileList);
                                }
                            }

                        }

                        @Override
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
     * Deletes one file on the side chosen by its syncType; the callback is invoked once from the
     * finally block, on the worker thread.
     */
    public class RemoveFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncFile fileSyncFile;
        private FileSyncHost.CallbackFile callback;

        private boolean result = false;
        private long udpTime = 0;

        public RemoveFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback) {
            this.callback = callback;
            this.fileSyncFile = fileSyncFile;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // Unlike downloads and uploads, removal uses the remoteDirPath field, which is
                // still a full URL at this point.
                boolean result = removeFile(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPath, fileSyncFile.syncType);
                if (result) {
                    this.result = true;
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
         * Returns true only when the file existed and the delete call did not throw, so a file
         * already gone gives false. Only a remote deletion drops the file's record.
         */
        public boolean removeFile(String fileName, String localDirPath, String remoteDirPath, int removeType) {
            boolean result = false;
            if (fileName == null || "".equals(fileName.trim())) {
                return result;
            }

            if (localDirPath == null || "".equals(localDirPath.trim())) {
                return result;
            }

            if (remoteDirPath == null || "".equals(remoteDirPath.trim())) {
                return result;
            }
            try {
                // 检查是否需要中断同步
                FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                // A stop request leaves the file in place and reports failure.
                if (fileSyncHost.syncStatus != START) {
                    return false;
                }
                // type 3 deletes the remote copy, anything else the local one
                if (removeType == DELETE_REMOTE) {
                    NtlmPasswordAuthentication auth = getAuth();
                    SmbFile file = new SmbFile(remoteDirPath + fileName, auth);

                    if (file.exists()) {
                        file.delete();
                        result = true;
                    }
                } else {
                    File file = new File(localDirPath + fileName);
                    if (file.exists()) {
                        file.delete();
                        result = true;
                    }
                }

            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } finally {
                if (result) {
                    if (removeType == DELETE_REMOTE) {
                        mDatabaseHelper.removeFileRecord(fileSyncFile);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Deletes one remote file for the observer path. The delete happens before the status check,
     * so a status change does not undo it; success is reported only if the profile is still at
     * STOP afterwards, and a file that was already gone still counts as success.
     */
    public class RemoveObserverFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncFile fileSyncFile;
        private FileSyncHost.CallbackFile callback;

        private boolean result = false;
        private long udpTime = 0;

        public RemoveObserverFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback) {
            this.callback = callback;
            this.fileSyncFile = fileSyncFile;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                boolean result = removeFileFromSamba(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPath);
                if (result) {
                    this.result = true;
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

        public boolean removeFileFromSamba(String fileName, String localDirPath, String remoteDirPath) {
            boolean result = false;
            if (fileName == null || "".equals(fileName.trim())) {
                return result;
            }

            if (localDirPath == null || "".equals(localDirPath.trim())) {
                return result;
            }

            if (remoteDirPath == null || "".equals(remoteDirPath.trim())) {
                return result;
            }
            try {
                Log.i(TAG, "removeFileFromSamba : " + remoteDirPath + "---" + fileName);
                NtlmPasswordAuthentication auth = getAuth();
                SmbFile file = new SmbFile(remoteDirPath + fileName, auth);
                // A missing remote file is not treated as an error here.
                if (file.exists()) {
                    file.delete();
                }
                // 检查是否需要中断同步
                FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                if (fileSyncHost.syncStatus != STOP) {
                    return false;
                }
                result = true;
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Local lister for observer uploads, like ListLocalFilesAsyncTask but with no status checks or
     * records, and each task keeps its own list. Files reach the caller through onProgressUpdate,
     * which is how listUploadFile collects them.
     */
    public class ListLocalUploadFilesAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncHost.CallbackListFiles callback;
        private List<FileSyncFile> fileSyncFileList = new ArrayList<FileSyncFile>();
        private File[] dirs;
        private String localDirPath;
        private String remoteDirPath;
        private AtomicInteger executeDirsLength = new AtomicInteger();

        public ListLocalUploadFilesAsyncTask(String localDirPath, String remoteDirPath, FileSyncHost.CallbackListFiles callback) {
            this.callback = callback;
            this.localDirPath = localDirPath;
            this.remoteDirPath = remoteDirPath;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                File f = new File(localDirPath);
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isFile();
                    }
                };
                FileFilter dirFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };
                File[] files = f.listFiles(fileFilter);
                for (File file : files) {

                    // Each local file's remote copy is looked up over SMB; a missing copy leaves
                    // the remote date at 0.
                    SmbFile smbFile = getSmbFile(remoteDirPath + file.getName());
                    FileSyncFile fileSyncFile;
                    if (smbFile != null) {
                        fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), smbFile.getLastModified(),
                                file.length(), smbFile.length(), 0);
                        fileSyncFileList.add(fileSyncFile);
                    } else {
                        fileSyncFile = new FileSyncFile(file.getName(), localDirPath, remoteDirPath, remoteDirPath, file.lastModified(), 0, file.length(), 0, 0);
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
                    ListLocalUploadFilesAsyncTask listLocalUploadFilesAsyncTask = new ListLocalUploadFilesAsyncTask(localDirPath + dir.getName() + "/", remoteDirPath
                            + dir.getName() + "/", new FileSyncHost.CallbackListFiles() {

                        @Override
                        public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                            if (callback != null) {
                                callback.onProgressUpdate(fileSyncFile, totalSize, 0);
                            }

                        }

                        @Override
                        public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                            if (executeDirsLength.incrementAndGet() == dirs.length) {
                                if (callback != null) {
                                    callback.onPostExecute(fileSyncFileList);
                                }
                            }

                        }
                    });

                    waitQueuedTasks();
                    synchronized (FileSyncHost.class) { taskCount++; }
                    listLocalUploadFilesAsyncTask.executeOnExecutor(Executors.newCachedThreadPool());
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
     * Runs the upload phase, launched and gathered like DownloadFileList.
     */
    public class UploadFileList {
        private FileSyncHost.CallbackFileList callback;
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> fileSyncFileList;

        public UploadFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        protected void run() {
            try {
                for (int i = 0; i < fileSyncFileList.size(); i++) {
                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    if (fileSyncHost.syncStatus != START) {
                        callback.onPostExecute(successFileList, failFileList);
                        return;
                    }
                    UploadFileAsyncTask uploadFileAsyncTask = new UploadFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {

                        @Override
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                            if (callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                                if (result == true) {
                                    fileSyncFile.syncStatus = SUCCESS;
                                    mDatabaseHelper.updateFile(fileSyncFile);
                                    successFileList.add(fileSyncFile);
                                    callback.onProgressUpdate(completeFileList);
                                } else {
                                    fileSyncFile.syncStatus = FAIL;
                                    mDatabaseHelper.updateFile(fileSyncFile);
                                    failFileList.add(fileSyncFile);
                                }

                                if (completeFileList.size() == fileSyncFileList.size()) {
                                    callback.onPostExecute(successFileList, failFileList);
                                }
                            }

                        }

                        @Override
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
     * Observer uploads, launched like UploadFileList but expecting the profile to be at STOP;
     * per-file byte progress is not forwarded.
     */
    public class UploadObserverFileList {
        private FileSyncHost.CallbackFileList callback;
        private List<FileSyncFile> completeFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> successFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> failFileList = new ArrayList<FileSyncFile>();
        private List<FileSyncFile> fileSyncFileList;

        public UploadObserverFileList(List<FileSyncFile> fileSyncFileList, FileSyncHost.CallbackFileList callback) {
            this.callback = callback;
            this.fileSyncFileList = fileSyncFileList;
        }

        protected void run() {
            try {
                for (int i = 0; i < fileSyncFileList.size(); i++) {

                    // 检查是否需要中断同步
                    FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                    // Any status other than STOP ends the batch with the lists as they stand, so a
                    // full sync starting meanwhile halts further observer uploads.
                    if (fileSyncHost.syncStatus != STOP) {
                        callback.onPostExecute(successFileList, failFileList);
                        return;
                    }

                    UploadObserverFileAsyncTask uploadFileAsyncTask = new UploadObserverFileAsyncTask(fileSyncFileList.get(i), new FileSyncHost.CallbackFile() {

                        @Override
                        public void onPostExecute(FileSyncFile fileSyncFile, boolean result) {
                            synchronized (FileSyncHost.class) { taskCount--; }
                            if (callback != null) synchronized (completeFileList) {
                                completeFileList.add(fileSyncFile);
                                if (result == true) {
                                    fileSyncFile.profileID = profileID;
                                    fileSyncFile.modifiedFileDate = new Date().getTime();
                                    // The task has already cut the path to the part after the host.
                                    fileSyncFile.syncStatus = SUCCESS;
                                    mDatabaseHelper.updateFile(fileSyncFile);
                                    successFileList.add(fileSyncFile);
                                    callback.onProgressUpdate(completeFileList);
                                } else {
                                    fileSyncFile.syncStatus = FAIL;
                                    mDatabaseHelper.updateFile(fileSyncFile);
                                    failFileList.add(fileSyncFile);
                                }

                                if (completeFileList.size() == fileSyncFileList.size()) {
                                    callback.onPostExecute(successFileList, failFileList);
                                }
                            }

                        }

                        @Override
                        public void onProgressUpdateFile(long transferedBytes) {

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
     * Uploads one file; the callback is invoked once from the finally block, on the worker thread.
     */
    public class UploadFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncFile fileSyncFile;
        private FileSyncHost.CallbackFile callback;

        private boolean result = false;
        private long udpTime = 0;

        public UploadFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback) {
            this.callback = callback;
            this.fileSyncFile = fileSyncFile;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                boolean result = uploadFileToSamba(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID);
                if (result) {
                    this.result = true;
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
         * Copies a local file into the remote directory in 8 KB chunks, creating the remote
         * directory first. Like the download, it saves SYNCING up front, re-reads the status and
         * saves the byte count for every chunk, and returns true only if the profile is still at
         * START at the end.
         */
        public boolean uploadFileToSamba(String fileName, String localDirPath, String remoteDirPath) {
            boolean result = false;
            if (fileName == null || "".equals(fileName.trim())) {
                return result;
            }
            if (localDirPath == null || "".equals(localDirPath.trim())) {
                return result;
            }
            if (remoteDirPath == null || "".equals(remoteDirPath.trim())) {
                return result;
            }
            InputStream input = null;
            OutputStream output = null;
            File localFile = null;
            SmbFile remoteSmbFile = null;
            try {
                // 检查是否需要中断同步
                FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(profileID);
                if (fileSyncHost.syncStatus != START) {
                    return false;
                }
                fileSyncFile.profileID = profileID;
                fileSyncFile.syncStatus = SYNCING;
                fileSyncFile.fileTransferedBytes = 0;
                fileSyncFile.modifiedFileDate = new Date().getTime();
                // The stored path becomes host-relative; the transfer itself uses the
                // remoteDirPath argument, which keeps the full URL.
                fileSyncFile.remoteDirPath = fileSyncFile.remoteDirPath.substring(fileSyncFile.remoteDirPath.indexOf("/", 6));
                fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);

                localFile = new File(localDirPath + fileName);
                NtlmPasswordAuthentication auth = getAuth();
                SmbFile remoteDir = new SmbFile(remoteDirPath, auth);
                // Missing remote directories, parents included, are created before the file is
                // opened.
                if (!remoteDir.exists()) {
                    remoteDir.mkdirs();
                }
                remoteSmbFile = new SmbFile(remoteDirPath + fileName, auth);
                input = new BufferedInputStream(new FileInputStream(localFile));
                output = new BufferedOutputStream(new SmbFileOutputStream(remoteSmbFile));
                byte data[] = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    // 检查是否需要中断同步
                    // A stop request mid-upload deletes the partial remote file.
                    if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                        output.close();
                        remoteSmbFile.delete();
                        break;
                    }
                    if (callback != null) {
                        if (System.currentTimeMillis() - udpTime > 1000) {
                            udpTime = System.currentTimeMillis();
                            callback.onProgressUpdateFile(syncTransferedBytes);
                        }
                    }
                    output.write(data, 0, count);
                    data = new byte[8192];
                    syncTransferedBytes = syncTransferedBytes + count;
                    fileSyncFile.fileTransferedBytes = fileSyncFile.fileTransferedBytes + count;

                    mDatabaseHelper.updateFile(fileSyncFile);
                }
                // As with the download, a stop after the last chunk also fails the file, and the
                // finally block then deletes the remote copy.
                if (mDatabaseHelper.getProfileById(profileID).syncStatus != START) {
                    return false;
                }
                result = true;
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } finally {
                try {
                    output.flush();
                    output.close();
                    input.close();
                    // The change time is refreshed whatever the outcome; only the failure path
                    // saves it here, while a success is saved by UploadFileList's callback.
                    fileSyncFile.modifiedFileDate = new Date().getTime();
                    if (result) {
                        // Setting the remote time to the local one leaves both dates equal, so the
                        // next analysis skips the file.
                        remoteSmbFile.setLastModified(localFile.lastModified());
                        fileSyncFile.syncStatus = SUCCESS;
                    } else {
                        fileSyncFile.syncStatus = FAIL;
                        mDatabaseHelper.updateFile(fileSyncFile);
                        // On failure the remote copy is deleted so no partial file stays on the
                        // server.
                        remoteSmbFile.delete();
                    }
                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Observer variant of the upload: no status checks during the copy, and success only if the
     * profile is at STOP once the copy ends. It saves the final status itself in the finally
     * block.
     */
    public class UploadObserverFileAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private FileSyncFile fileSyncFile;
        private FileSyncHost.CallbackFile callback;

        private boolean result = false;
        private long udpTime = 0;

        public UploadObserverFileAsyncTask(FileSyncFile fileSyncFile, FileSyncHost.CallbackFile callback) {
            this.callback = callback;
            this.fileSyncFile = fileSyncFile;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                // As in UploadFileAsyncTask, the copy target is remoteDirPathID while the stored
                // path is cut to its host-relative part.
                boolean result = uploadFileToSamba(fileSyncFile.fileName, fileSyncFile.localDirPath, fileSyncFile.remoteDirPathID);
                if (result) {
                    this.result = true;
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

        public boolean uploadFileToSamba(String fileName, String localDirPath, String remoteDirPath) {
            boolean result = false;
            if (fileName == null || "".equals(fileName.trim())) {
                return result;
            }
            if (localDirPath == null || "".equals(localDirPath.trim())) {
                return result;
            }
            if (remoteDirPath == null || "".equals(remoteDirPath.trim())) {
                return result;
            }
            InputStream input = null;
            OutputStream output = null;
            File localFile = null;
            SmbFile remoteSmbFile = null;
            try {
                localFile = new File(localDirPath + fileName);
                fileSyncFile.profileID = profileID;
                fileSyncFile.syncStatus = SYNCING;
                fileSyncFile.fileTransferedBytes = 0;
                fileSyncFile.modifiedFileDate = new Date().getTime();
                fileSyncFile.remoteDirPath = fileSyncFile.remoteDirPath.substring(fileSyncFile.remoteDirPath.indexOf("/", 6));
                fileSyncFile = mDatabaseHelper.setFile(fileSyncFile);
                NtlmPasswordAuthentication auth = getAuth();
                SmbFile remoteDir = new SmbFile(remoteDirPath, auth);
                if (!remoteDir.exists()) {
                    remoteDir.mkdirs();
                }
                remoteSmbFile = new SmbFile(remoteDirPath + fileName, auth);
                input = new BufferedInputStream(new FileInputStream(localFile));
                output = new BufferedOutputStream(new SmbFileOutputStream(remoteSmbFile));
                byte data[] = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    if (callback != null) {
                        if (System.currentTimeMillis() - udpTime > 1000) {
                            udpTime = System.currentTimeMillis();
                            callback.onProgressUpdateFile(syncTransferedBytes);
                        }
                    }
                    output.write(data, 0, count);
                    data = new byte[8192];
                    syncTransferedBytes = syncTransferedBytes + count;
                    fileSyncFile.fileTransferedBytes = fileSyncFile.fileTransferedBytes + count;

                    mDatabaseHelper.updateFile(fileSyncFile);
                }
                // A full sync that started during the copy makes this upload count as failed, and
                // the remote copy is then deleted below.
                if (mDatabaseHelper.getProfileById(profileID).syncStatus == STOP) {
                    result = true;
                }
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            } finally {
                try {
                    output.flush();
                    output.close();
                    input.close();
                    fileSyncFile.modifiedFileDate = new Date().getTime();
                    if (result) {
                        remoteSmbFile.setLastModified(localFile.lastModified());
                        fileSyncFile.syncStatus = SUCCESS;
                        mDatabaseHelper.updateFile(fileSyncFile);
                    } else {
                        fileSyncFile.syncStatus = FAIL;
                        mDatabaseHelper.updateFile(fileSyncFile);
                        remoteSmbFile.delete();
                    }

                } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
            return result;
        }
    }

    /**
     * Rebuilds the folder chain for a profile from its folder path, one FileSyncFolder per path
     * component, each pointing to the one above it, then stores it with addFolder. Example: "/a/b"
     * splits into {"", "a", "b"}; index 1 gives "/a/" with a root parent, index 2 gives "/a/b/"
     * with "/a/" as parent, and fileSyncFolder ends as "/a/b/".
     */
    @Override
    public void upgradeDB(FileSyncHost fileSyncHost) {
        // create folder path if not exist
        Log.i(TAG, "upgradeDB samba : " + "samba");
        Map<String, FileSyncFolder> folderMap = new HashMap<String, FileSyncFolder>();
        String folderPath = fileSyncHost.fileSyncFolder.folderPath;
        int folderType = fileSyncHost.fileSyncFolder.folderType;
        int profileID = fileSyncHost.profileID;
        // split drops trailing empty strings, so "/a/b/" gives the same parts as "/a/b"; index 0
        // is the empty string before the first slash, which the loop skips.
        String[] folders = folderPath.split("/");
        String folderPathTemp = "";
        for (int j = 1; j < folders.length; j++) {
            FileSyncFolder fileSyncFolder = new FileSyncFolder();
            if (folders[j].length() > 0) {
                // The first component gets a new root parent; deeper ones look up the folder built
                // in the step before, keyed by its path without a trailing slash.
                if (folderMap.containsKey(folderPathTemp) && j > 1) {
                    fileSyncFolder.parentFolder = folderMap.get(folderPathTemp);
                } else {
                    fileSyncFolder.parentFolder = new FileSyncFolder("", "/", "/", FileSyncFolder.REMOTE, null);
                }
                folderPathTemp = folderPathTemp + "/" + folders[j];
                fileSyncFolder.folderName = folders[j];
                fileSyncFolder.profileID = profileID;
                fileSyncFolder.folderPath = folderPathTemp + "/";
                fileSyncFolder.folderPathID = folderPathTemp + "/";
                fileSyncFolder.folderType = folderType;
                folderMap.put(folderPathTemp, fileSyncFolder);
            }
            // The host's folder is replaced on every step, so after the loop it holds the last
            // component's folder; a path with no components leaves it unchanged.
            fileSyncHost.fileSyncFolder = fileSyncFolder;
        }
        FileSyncDatabaseHelper.DatabaseHelper.addFolder(fileSyncHost);
    }

    @Override
    public void newFolder(String hostIP, String folderName, FileSyncFolder folder, FileSyncHost.CallbackError callback) {
        CreateFolderAsyncTask createFolderAsyncTask = new CreateFolderAsyncTask(hostIP, folder.folderPath + folderName, callback);
        createFolderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Maps an observed local directory to its folder name under the remote sync folder. Example:
     * folder path "/data/Photos/" with name "Photos" and observed path "/data/Photos/trip/" give
     * "Photos/trip"; the observed path must end with one separator, which the substring drops.
     */
    public String getFolderName(String observerLocalDirPath, FileSyncFolder localFileFolder) {
        String folderName;
        if (observerLocalDirPath.equals(localFileFolder.folderPath)) {
            folderName = localFileFolder.folderName;
        } else {
            folderName = localFileFolder.folderName + "/" + observerLocalDirPath.substring(localFileFolder.folderPath.length(), observerLocalDirPath.length() - 1);
        }
        return folderName;
    }

    /**
     * Both branches give a string equal to observerLocalDirPath.
     */
    public String getFolderPath(String observerLocalDirPath, FileSyncFolder localFileFolder) {
        String folderPath;
        if (observerLocalDirPath.equals(localFileFolder.folderPath)) {
            folderPath = localFileFolder.folderPath;
        } else {
            folderPath = observerLocalDirPath;
        }
        return folderPath;
    }

    /**
     * Handles one observer event that may need uploads. It adopts the given profile's folders and
     * ID, flags the stored profile as observed, and acts on the first local folder whose path
     * prefixes the observed directory. Candidates come from listUploadFile and go out through
     * UploadObserverFileList.
     */
    @Override
    public void autoUploadFileSync(String observerLocalDirPath, String observerPath, int action, FileSyncHost fileSyncHost, final FileSyncHost.CallbackAutoSync callback) {
        Log.i(TAG, "autoUploadFileSync");
        // These fields are overwritten on this instance, so a later full sync on the same instance
        // works on the adopted folders and ID.
        this.localSyncFolder = fileSyncHost.localSyncFolder;
        this.remoteSyncFolder = fileSyncHost.remoteSyncFolder;
        this.profileID = fileSyncHost.profileID;
        final List<FileSyncFile> uploadFileListFo = new ArrayList<FileSyncFile>();
        // fileObserverHost is an inherited field, set from the database copy of the profile rather
        // than from the argument.
        fileObserverHost = mDatabaseHelper.getProfileById(profileID);
        fileObserverHost.isFileObserver = true;
        mDatabaseHelper.setProfileHeader(fileObserverHost);
        for (int i = 0; i < localSyncFolder.size(); i++) {
            FileSyncFolder localFileFolder = localSyncFolder.get(i);
            if (observerLocalDirPath.startsWith(localFileFolder.folderPath)) {
                final String folderName = getFolderName(observerLocalDirPath, localFileFolder);
                final String folderPath = getFolderPath(observerLocalDirPath, localFileFolder);
                // localOnEventFileList acts as a skip list: an event whose directory key is
                // already in it is ignored.
                if (!localOnEventFileList.contains(remoteSyncFolder.folderPath + folderName + "/" + observerLocalDirPath)) {
                    listUploadFile(uploadFileListFo, remoteSyncFolder, action, observerPath, folderName, folderPath, new FileSyncHost.CallbackListFileObserver() {

                        @Override
                        public void onProgressUpdate(FileSyncFile fileSyncFile, boolean isUpload) {
                            if (isUpload) {
                                fileSyncFile.syncType = UPLOAD;
                                uploadFileListFo.add(fileSyncFile);
                            }
                        }

                        @Override
                        public void onPostExecute(final List<FileSyncFile> uploadFileListFo) {
                            // The batch also runs when only the inherited removeFileList has
                            // entries; the upload list is then empty and reports at once.
                            if (uploadFileListFo.size() > 0 || removeFileList.size() > 0) {
                                UploadObserverFileList ulFileList = new UploadObserverFileList(uploadFileListFo, new FileSyncHost.CallbackFileList() {
                                    @Override
                                    public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                                        if (callback != null) {
                                            uploadCompleteFileList = completeFileList;
                                            // Progress for observer uploads sends this batch's
                                            // list together with the inherited download lists.
                                            callback.onProgressUpdate(downloadFileList, uploadFileListFo, downloadCompleteFileList, uploadCompleteFileList,
                                                    syncTotalBytes, syncTransferedBytes);
                                        }
                                    }

                                    @Override
                                    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
                                        if (callback != null) {
                                            uploadSuccessFileList = successFileList;
                                            uploadFailFileList = failFileList;
                                            Log.i(TAG, "upload true S size:" + uploadSuccessFileList.size() + "-" + uploadSuccessFileList);
                                            Log.i(TAG, "upload true F size:" + uploadFailFileList.size() + "-" + uploadFailFileList);
                                            // Clearing the event maps lets later events for the
                                            // same files be handled again.
                                            localOnEventFileList.clear();
                                            localOnEventFile.clear();
                                            callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList,
                                                    removeFailFileList, removeSuccessFileList);
                                            // The lists are cleared right after the caller's
                                            // report, so a caller that keeps them has to copy them
                                            // during the callback.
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
                // Only the first matching local folder is handled, even if another also matches.
                break;
            }
        }
    }

    /**
     * Turns one observer event into upload candidates. A file is a candidate when it is newer
     * locally by more than 1 s, or absent remotely. A directory is listed recursively.
     * localOnEventFile keeps one entry per remote key, so repeated events for the same file are
     * ignored until the batch is done.
     */
    public void listUploadFile(final List<FileSyncFile> uploadFileListFo, FileSyncFolder remoteSyncFolder, final int event, final String path, final String folderName,
            final String folderPath, final FileSyncHost.CallbackListFileObserver callback) {
        // The masked value is compared for equality with the single-event constants below, so only
        // an event that reduces to exactly one of them is handled.
        final int eventType = event & 0x00000fff;
        // Only these five events can start an upload; any other event leaves the loop without
        // work.
        final int uplodFileEvent[] = {FileObserver.MODIFY, FileObserver.ATTRIB, FileObserver.CLOSE_WRITE, FileObserver.MOVED_TO,
                FileObserver.CREATE};
        try {
            for (int i = 0; i < uplodFileEvent.length; i++) {
                if (uplodFileEvent[i] == eventType && path != null) {
                    File file = new File(folderPath + path);

                    // The key is remote folder path, folder name and file name; an entry means
                    // this file was already handled in the current batch.
                    if (!(localOnEventFile.containsKey(remoteSyncFolder.folderPath + folderName + "/" + file.getName()))) {
                        if (file.isFile()) {
                            try {
                                String remoteDirPath = "smb://" + hostIP + remoteSyncFolder.folderPath + folderName + "/";
                                SmbFile smbFile = getSmbFile(remoteDirPath + file.getName());
                                if (smbFile != null) {
                                    fileSyncFile = new FileSyncFile(file.getName(), folderPath, remoteDirPath, remoteDirPath, file.lastModified(),
                                            smbFile.getLastModified(), file.length(), smbFile.length(), 0);
                                    fileSyncFile.syncType = UPLOAD;
                                    long modifiedInterval = fileSyncFile.remoteFileDate - fileSyncFile.localFileDate;
                                    // Uploads when the local copy is newer by more than 1 s. With
                                    // no remote copy the remote date is 0, so any local date above
                                    // 1,000 ms uploads.
                                    if (modifiedInterval < -1000L) {
                                        callback.onProgressUpdate(fileSyncFile, true);
                                    }
                                } else {
                                    fileSyncFile = new FileSyncFile(file.getName(), folderPath, remoteDirPath, remoteDirPath, file.lastModified(), 0,
                                            file.length(), 0, 0);
                                    fileSyncFile.syncType = UPLOAD;
                                    long modifiedInterval = fileSyncFile.remoteFileDate - fileSyncFile.localFileDate;
                                    if (modifiedInterval < -1000L) {
                                        callback.onProgressUpdate(fileSyncFile, true);
                                    }
                                }
                                // The key is stored whether or not the file qualified, so later
                                // events for it are ignored until a batch clears the map.
                                localOnEventFile.put(remoteSyncFolder.folderPath + folderName + "/" + file.getName(), fileSyncFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // The caller's completion runs once per file event, even when
                                // nothing qualified.
                                if (callback != null) {
                                    callback.onPostExecute(uploadFileListFo);
                                }
                            }

                        }

                        if (file.isDirectory()) {
                            // Each file under a new or changed directory is collected through the
                            // shared analysisFileList and then checked with the same 1 s rule.
                            listLocalUploadFiles(folderPath + file.getName() + "/",
                                    "smb://" + hostIP + remoteSyncFolder.folderPath + folderName + "/" + file.getName() + "/", new FileSyncHost.CallbackListModifiedFiles() {

                                        @Override
                                        public void onProgressUpdate(FileSyncFile fileSyncFile) {
                                            analysisFileList.add(fileSyncFile);
                                        }

                                        @Override
                                        public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                                            for (int i = 0; i < analysisFileList.size(); i++) {
                                                fileSyncFile = analysisFileList.get(i);
                                                long modifiedInterval = fileSyncFile.remoteFileDate - fileSyncFile.localFileDate;
                                                if (modifiedInterval < -1000L) {
                                                    callback.onProgressUpdate(fileSyncFile, true);
                                                    // Every qualifying file is stored under the
                                                    // directory's key, so any new event for the
                                                    // directory is ignored until the batch is done.
                                                    localOnEventFile.put(remoteSyncFolder.folderPath + folderName + "/" + file.getName(), fileSyncFile);
                                                }
                                            }
                                            if (callback != null) {
                                                callback.onPostExecute(uploadFileListFo);
                                            }

                                        }
                                    });
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Adapter that runs the upload lister and drops its counts, passing on only file entries and
     * the final list.
     */
    public void listLocalUploadFiles(String localDirPath, String remoteDirPath, FileSyncHost.CallbackListModifiedFiles callback) {
        ListLocalUploadFilesAsyncTask listLocalUploadFilesAsyncTask = new ListLocalUploadFilesAsyncTask(localDirPath, remoteDirPath, new FileSyncHost.CallbackListFiles() {

            @Override
            public void onProgressUpdate(FileSyncFile fileSyncFile, int totalSize, int remoteSize) {
                if (callback != null) {
                    callback.onProgressUpdate(fileSyncFile);
                }
            }

            @Override
            public void onPostExecute(List<FileSyncFile> fileSyncFileList) {
                if (callback != null) {
                    callback.onPostExecute(fileSyncFileList);
                }
            }
        });
        listLocalUploadFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles one observer event that may need remote deletions, mirroring autoUploadFileSync:
     * candidates come from listRemoveFile and are deleted through RemoveObserverFileList.
     */
    @Override
    public void autoRemoveFileSync(String observerLocalDirPath, String observerPath, int action, FileSyncHost fileSyncHost, final FileSyncHost.CallbackAutoSync callback) {
        Log.i(TAG, "autoRemoveFileSync");
        this.localSyncFolder = fileSyncHost.localSyncFolder;
        this.remoteSyncFolder = fileSyncHost.remoteSyncFolder;
        this.profileID = fileSyncHost.profileID;
        List<FileSyncFile> removeFileListFo = new ArrayList<FileSyncFile>();
        fileObserverHost = mDatabaseHelper.getProfileById(profileID);
        fileObserverHost.isFileObserver = true;
        mDatabaseHelper.setProfileHeader(fileObserverHost);
        for (int i = 0; i < localSyncFolder.size(); i++) {
            FileSyncFolder localFileFolder = localSyncFolder.get(i);
            if (observerLocalDirPath.startsWith(localFileFolder.folderPath)) {
                final String folderName = getFolderName(observerLocalDirPath, localFileFolder);
                final String folderPath = getFolderPath(observerLocalDirPath, localFileFolder);
                if (!localOnEventFileList.contains(remoteSyncFolder.folderPath + folderName + "/" + observerLocalDirPath)) {
                    listRemoveFile(removeFileListFo, remoteSyncFolder, action, observerPath, folderName, folderPath, new FileSyncHost.CallbackListFileObserver() {

                        @Override
                        public void onProgressUpdate(FileSyncFile fileSyncFile, boolean isUpload) {
                            if (!isUpload) {
                                fileSyncFile.syncType = DELETE_REMOTE;
                                removeFileListFo.add(fileSyncFile);
                            }
                        }

                        @Override
                        public void onPostExecute(List<FileSyncFile> removeFileListFo) {
                            Log.i(TAG, "RemoveFileList : " + removeFileListFo.size());
                            // The batch also runs when only the inherited uploadFileList has
                            // entries; the removal list is then empty and reports at once.
                            if (uploadFileList.size() > 0 || removeFileListFo.size() > 0) {

                                RemoveObserverFileList rmFileList = new RemoveObserverFileList(removeFileListFo, new FileSyncHost.CallbackFileList() {
                                    @Override
                                    public void onProgressUpdate(List<FileSyncFile> completeFileList) {
                                        if (callback != null) {
                                            removeCompleteFileList = completeFileList;
                                            callback.onProgressUpdate(removeFileListFo, uploadFileList, removeCompleteFileList, uploadCompleteFileList, syncTotalBytes,
                                                    syncTransferedBytes);
                                        }
                                    }

                                    @Override
                                    public void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList) {
                                        if (callback != null) {
                                            removeSuccessFileList = successFileList;
                                            removeFailFileList = failFileList;
                                            localOnEventFileList.clear();
                                            localOnEventFile.clear();
                                            callback.onPostExecute(downloadSuccessFileList, downloadFailFileList, uploadSuccessFileList, uploadFailFileList,
                                                    removeFailFileList, removeSuccessFileList);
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
                // Only the first matching local folder is handled.
                break;
            }
        }
    }

    /**
     * Turns a delete or move-away event into a remote deletion when the remote copy still exists;
     * path is the file's name relative to folderPath. The finally block calls onPostExecute once
     * per call when a callback is given, match or not.
     */
    public void listRemoveFile(List<FileSyncFile> removeFileListFo, FileSyncFolder remoteSyncFolder, int event, String path, String folderName, String folderPath,
            FileSyncHost.CallbackListFileObserver callback) {
        try {
            // Same event masking as in listUploadFile.
            final int eventType = event & 0x00000fff;
            // Only these four events can start a removal.
            final int removeFileEvent[] = {FileObserver.MOVED_FROM, FileObserver.DELETE, FileObserver.DELETE_SELF, FileObserver.MOVE_SELF};
            for (int i = 0; i < removeFileEvent.length; i++) {
                if (removeFileEvent[i] == eventType && path != null) {
                    // Events for a name already handled in this batch are ignored.
                    if (!(localOnEventFile.containsKey(remoteSyncFolder.folderPath + folderName + "/" + path))) {
                        Log.i(TAG, "autoFileSync : onEvent event:");
                        String remoteDirPath = "smb://" + hostIP + remoteSyncFolder.folderPath + folderName + "/";
                        SmbFile smbFile = getSmbFile(remoteDirPath + path);
                        if (smbFile != null) {
                            // Local date and length are 0 because the local file is gone.
                            fileSyncFile = new FileSyncFile(path, folderPath, remoteDirPath, remoteDirPath, 0, smbFile.getLastModified(), 0,
                                    smbFile.length(), 0);
                            callback.onProgressUpdate(fileSyncFile, false);
                            // Only names that matched a remote file are recorded, so a later event
                            // for a name with no remote copy is checked again.
                            localOnEventFile.put(remoteSyncFolder.folderPath + folderName + "/" + path, fileSyncFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.onPostExecute(removeFileListFo);
            }
        }

    }

}
