/*
 * Abstract base for one sync profile against a host. It holds the profile's settings (host kind,
 * schedule, credentials, space thresholds, folders) and the working lists a sync run fills.
 * Subclasses do the host-specific work: account access, folder and file listing, transfers,
 * deletion and space checks. They report back through the nested callback interfaces. The concrete
 * methods here load profile and folder settings from the database helper singleton into this
 * object, hold back work while the static taskCount is high, normalize paths, and start the space
 * check with this profile's stored thresholds.
 */
package com.lanritec.PegaTag.utils;

import android.app.Activity;
import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.services.drive.Drive;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable, but mContext, mActivity and mDatabaseHelper are not transient, so serializing an
 * instance also tries to serialize those objects.
 */
public abstract class FileSyncHost implements Serializable {

    public static final int SUCCESS = 1;
    public static final int FAIL = 0;

    public static final int MANUAL = 0;
    public static final int AUTO = 1;

    public static final int LOCAL = 0;
    public static final int REMOTE = 1;

    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;
    public static final int DELETE_LOCAL = 2;
    public static final int DELETE_REMOTE = 3;
    /**
     * Constant groups reuse values: BI_DIRECTIONAL equals DOWNLOAD (1), and SYNCING equals
     * TO_START (2). Compare each int field only against its own group.
     */
    public static final int BI_DIRECTIONAL = 1;
    public static final int UNI_DIRECTIONAL = 2;

    public static final int TIMING = 0;
    public static final int FREQUENCY = 1;

    public static final int MINUTE = 0;
    public static final int HOUR = 1;
    public static final int DAY = 2;

    public static final int SAMBA = 0;
    public static final int DROPBOX = 1;
    public static final int GOOGLEDRIVE = 2;
    public static final int ONEDRIVE = 3;

    public static final int START = 0;
    public static final int STOP = 1;
    public static final int SYNCING = 2;
    /**
     * A syncStatus of 2 reads as both SYNCING and TO_START.
     */
    public static final int TO_START = 2;
    public static final int TO_STOP = 3;


    protected Context mContext;
    public Activity mActivity;
    protected FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;
    public int fileSyncType;
    public int hostType;
    public int syncType;
    public int syncTimeHour;
    public int syncTimeMinute;
    public int timingSyncType;
    public int frequency;
    public int frequencyUnit;
    public int color = 0;
    /**
     * Starts as STOP (1).
     */
    public int syncStatus = STOP;
    public String profileImage = null;
    public List<FileSyncFolder> localSyncFolder;

    public FileSyncFolder remoteSyncFolder;
    public FileSyncHost fileObserverHost;

    /**
     * Counts folders in the current run together with isRecordListException below, and both are
     * reset together.
     */
    int localSyncFolderSize = 0;
    // Set when the record listing of any sync folder failed; reset with localSyncFolderSize.
    boolean isRecordListException = false;

    // Filled by the listing tasks of all subfolders at once, each on its own thread.
    List<FileSyncFile> analysisFileList = Collections.synchronizedList(new ArrayList<FileSyncFile>());

    //    Files to transfer
    List<FileSyncFile> downloadFileList = new ArrayList<>();
    /**
     * Plain ArrayLists, unlike analysisFileList, so only one thread at a time may change them.
     */
    List<FileSyncFile> uploadFileList = new ArrayList<>();
    List<FileSyncFile> removeFileList = new ArrayList<>();

    //    Completed transfers
    List<FileSyncFile> downloadCompleteFileList = new ArrayList<>();
    List<FileSyncFile> uploadCompleteFileList = new ArrayList<>();
    List<FileSyncFile> removeCompleteFileList = new ArrayList<>();

    // Sync results
    List<FileSyncFile> downloadSuccessFileList = new ArrayList<>();
    List<FileSyncFile> downloadFailFileList = new ArrayList<>();
    List<FileSyncFile> removeFailFileList = new ArrayList<>();
    List<FileSyncFile> uploadSuccessFileList = new ArrayList<>();
    List<FileSyncFile> removeSuccessFileList = new ArrayList<>();
    List<FileSyncFile> uploadFailFileList = new ArrayList<>();
    List<String> localOnEventFileList = new ArrayList<>();
    /**
     * Keyed by String; a repeated key replaces the earlier file but keeps its first position in
     * the order.
     */
    Map<String, FileSyncFile> localOnEventFile = new LinkedHashMap<>();


    /**
     * A synchronized LinkedHashMap keeps insertion order and guards single calls. Iterating it
     * still needs a synchronized block on the map itself.
     */
    Map<String, FileSyncFile> remoteFileMap = Collections.synchronizedMap(new LinkedHashMap<String, FileSyncFile>());
    List<FileSyncFileRecord> allfileSyncFileRecordList = new ArrayList<>();

    long syncTotalBytes = 0;
    long syncTransferedBytes = 0;
    int progress = 0;
    int totalFileSize = 0;
    int totalRemoteFileSize = 0;

    public boolean isWifiSync = false;
    public boolean isAutoSync = false;
    public boolean isTimingSync = false;
    public boolean isSpaceNotification = false;
    /**
     * The default threshold is 50, passed to checkSpace as remoteFreeSpace by runCheckSpace.
     */
    public int freeSpace = 50;
    public boolean isLocalSpaceNotification = false;
    /**
     * The default threshold is 50, passed to checkSpace as localFreeSpace by runCheckSpace.
     */
    public int localFreeSpace = 50;
    public boolean isHideNotification = false;
    public boolean isFileObserver = false;
    public long lastDate = 0;

    public int folderID;
    public int profileID;
    public String hostName;
    public String hostIP;
    public String profileName;
    public String account;
    public String password;
    public String lastModifiedDate;
    public FileSyncHost fileSyncProfile;
    public List<FileSyncHost> fileSyncProfileList;
    public FileSyncFolder fileSyncFolder;
    public FileSyncFolder syncFolder;
    FileSyncFile fileSyncFile;

    /**
     * Static, so one count is shared by every host instance; waitQueuedTasks holds callers while
     * it is 6 or more.
     */
    public static int taskCount = 0;

    /**
     * One static formatter for every instance; SimpleDateFormat keeps internal state, so it must
     * not be used from two threads at once.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String TAG = "FileSyncHost";

    public interface CallbackFileList {
        void onPostExecute(List<FileSyncFile> successFileList, List<FileSyncFile> failFileList);

        void onProgressUpdate(List<FileSyncFile> progressFileList);

        void onProgressUpdateFile(long transferedFileBytes);
    }

    public interface CallbackFile {

        void onPostExecute(FileSyncFile fileSyncFile, boolean success);

        void onProgressUpdateFile(long transferedFileBytes);

    }

    /**
     * The Analysis methods report the comparison result. The other three carry the same three
     * pending lists, three success lists and, for progress, byte counts.
     */
    public interface CallbackFileSync {
        void onPostExecuteAnalysis(List<FileSyncFile> localDownloadFileList, List<FileSyncFile> remoteDownloadFileList, List<FileSyncFile> uploadFileList);

        void onProgressUpdateAnalysis(List<FileSyncFile> fileList, int size, int current);

        void onPostExecute(List<FileSyncFile> localDownloadFileList, List<FileSyncFile> remoteDownloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> localDownloadSuccessFileList, List<FileSyncFile> remoteDownloadSuccessFileList, List<FileSyncFile> uploadSuccessFileList);

        void onProgressUpdate(List<FileSyncFile> localDownloadFileList, List<FileSyncFile> remoteDownloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> localDownloadSuccessFileList, List<FileSyncFile> remoteDownloadSuccessFileList, List<FileSyncFile> uploadSuccessFileList, long transferedBytes, long totalBytes);

        void onProgressUpdateFile(List<FileSyncFile> localDownloadFileList, List<FileSyncFile> remoteDownloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> localDownloadSuccessFileList, List<FileSyncFile> remoteDownloadSuccessFileList, List<FileSyncFile> uploadSuccessFileList, long transferedBytes, long totalBytes);

    }

    public interface CallbackAutoSync {

        void onPostExecute(List<FileSyncFile> localDownloadFileList, List<FileSyncFile> remoteDownloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> localDownloadSuccessFileList, List<FileSyncFile> remoteDownloadSuccessFileList, List<FileSyncFile> uploadSuccessFileList);

        void onProgressUpdate(List<FileSyncFile> localDownloadFileList, List<FileSyncFile> remoteDownloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> localDownloadSuccessFileList, long transferedBytes, long totalBytes);

    }

    public interface CallbackListFiles {

        void onPostExecute(List<FileSyncFile> fileList);

        void onProgressUpdate(FileSyncFile fileSyncFile, int fileSize, int current);

    }

    public interface CallbackListFileObserver {

        void onPostExecute(List<FileSyncFile> fileSyncFile);

        void onProgressUpdate(FileSyncFile fileSyncFile, boolean status);

    }

    public interface CallbackListRecordFiles {

        void onPostExecute(List<FileSyncFileRecord> fileRecordList, boolean status);

        void onProgressUpdate(FileSyncFile fileSyncFile);

    }

    public interface CallbackListModifiedFiles {

        void onPostExecute(List<FileSyncFile> fileList);

        void onProgressUpdate(FileSyncFile fileSyncFile);

    }

    public interface CallbackGetId {

        void onPostExecute(String id);

    }

    public interface CallbackHost {

        void onPostExecute(List<FileSyncHost> fileSyncFile, FileSyncError fileSyncError);

        void onProgressUpdate(List<FileSyncHost> fileSyncFile);

    }

    public interface CallbackHostActive {

        void onPostExecute(FileSyncHost fileSyncHost, boolean actived);

    }

    public interface CallbackError {

        void onPostExecute(FileSyncError fileSyncError);

    }

    public interface CallbackResult {

        void onPostExecute(boolean result);

    }

    public interface CallbackIsActive {

        void onPostExecute(boolean result);

    }

    public interface CallbackIsSyncAvailable {

        void onPostExecute(boolean result, FileSyncError fileSyncError);

    }

    public interface CallbackGetAccount {

        void onPostExecute(String password, boolean result);

    }

    public interface Callback {

        void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError fileSyncError);

    }

    // Blocks while too many tasks are queued, re-checking every 30 seconds
    public void waitQueuedTasks() {
        // Each wait is a new recursive call, so the stack grows by one frame every 30 s for as
        // long as six or more tasks remain. An interrupt (a cancelled task) ends the wait and stays
        // set for the caller.
        if (taskCount >= 6) {
            try {
                Thread.sleep(30000);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Catching the InterruptedException clears the thread's interrupt flag; this call
                // sets it again before returning.
                Thread.currentThread().interrupt();
                return;
            }
            // Called only after a full 30 s sleep, so the count is checked again.
            waitQueuedTasks();
        }
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public abstract void getAccount(Context context, CallbackGetAccount callbackGetAccount);

    public abstract void getAccount(Activity activity, Context context, CallbackGetAccount callbackGetAccount);

    public abstract void setAPI(DropboxAPI<AndroidAuthSession> mAPI);

    public abstract void setAPI(Context context, Drive service);

    public abstract void clearAccount();

    public abstract void listFolders(Context context, FileSyncFolder parentFolder, Callback callback);

    public abstract void listFolders(Context context, Callback callback);

    protected abstract void isSyncAvailable(Context context, CallbackIsSyncAvailable callbackIsSyncAvailable);

    protected abstract void isActive(CallbackIsActive callbackIsActive);

    protected abstract void listFiles(String localPath, String remotePath, CallbackListFiles callbackListFiles);

    protected abstract void startFileSync(CallbackFileSync callbackFileSync);

    protected abstract void downloadFileList(List<FileSyncFile> fileList, CallbackFileList callbackFileList);

    public abstract void newFolder(String remotePath, String remoteName, FileSyncFolder fileSyncParentFolder, CallbackError callbackError);

    public abstract void autoUploadFileSync(final String observerLocalDirPath, String observerPath, int action, FileSyncHost fileSyncHost, CallbackAutoSync callbackAutoSync);

    public abstract void autoRemoveFileSync(final String observerLocalDirPath, String observerPath, int action, FileSyncHost fileSyncHost, CallbackAutoSync callbackAutoSync);

    protected abstract void uploadFileList(List<FileSyncFile> fileList, CallbackFileList callbackFileList);

    public abstract void stopFileSync();

    public abstract void stopFileSync(Context context);

    public abstract void upgradeDB(FileSyncHost fileSyncHost);

    /**
     * Looks this host up in the database helper singleton. On a match it copies only folderID,
     * profileID and syncFolder; on null it leaves this object unchanged.
     */
    public void getFolder(Context context) {
        // This also stores the helper in mDatabaseHelper for later use by subclasses.
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
        FileSyncHost fileSyncHost = mDatabaseHelper.getFolder(this);

        if (fileSyncHost != null) {
            this.folderID = fileSyncHost.folderID;
            this.profileID = fileSyncHost.profileID;
            this.syncFolder = fileSyncHost.syncFolder;
        }
    }

    /**
     * Copies profileID, both space notification flags and thresholds, fileSyncFolder, account,
     * password and hostIP. Other fields, such as hostType and the schedule, keep their current
     * values. A null result changes nothing.
     */
    public void getProfile(Context context) {
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
        FileSyncHost fileSyncHost = mDatabaseHelper.getProfile(this);

        if (fileSyncHost != null) {
            this.profileID = fileSyncHost.profileID;
            this.isSpaceNotification = fileSyncHost.isSpaceNotification;
            this.freeSpace = fileSyncHost.freeSpace;
            this.isLocalSpaceNotification = fileSyncHost.isLocalSpaceNotification;
            this.localFreeSpace = fileSyncHost.localFreeSpace;
            this.fileSyncFolder = fileSyncHost.fileSyncFolder;
            this.account = fileSyncHost.account;
            this.password = fileSyncHost.password;
            this.hostIP = fileSyncHost.hostIP;
        }


    }

    /**
     * Looks up syncHost instead of this and copies its values into this object. Unlike
     * getProfile(Context), it leaves isLocalSpaceNotification and localFreeSpace unchanged.
     */
    public void getProfile(FileSyncHost syncHost, Context context) {
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
        FileSyncHost fileSyncHost = mDatabaseHelper.getProfile(syncHost);

        if (fileSyncHost != null) {
            this.profileID = fileSyncHost.profileID;
            this.isSpaceNotification = fileSyncHost.isSpaceNotification;
            this.freeSpace = fileSyncHost.freeSpace;
            this.fileSyncFolder = fileSyncHost.fileSyncFolder;
            this.account = fileSyncHost.account;
            this.password = fileSyncHost.password;
            this.hostIP = fileSyncHost.hostIP;
        }


    }

    /**
     * Replaces fileSyncProfileList with the helper's getSambaProfileList result, whatever profiles
     * this host already held.
     */
    public void getProfileList(Context context) {
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
        this.fileSyncProfileList = mDatabaseHelper.getSambaProfileList();
    }

    // Normalizes a path by dropping empty segments, e.g. "a//b/" -> "/a/b"
    public String getPathByString(String path) {
        String newPath = "";
        String paths[] = path.split("/");

        for (int i = 0; i < paths.length; i++) {
            if (paths[i].length() > 0) {
                // Every kept segment gets a leading slash, so any non-empty result starts with "/"
                // and never ends with one.
                newPath += "/" + paths[i];
            }
        }

        return newPath;
    }

    public abstract void checkSpace(long remoteFreeSpace, long localFreeSpace, String syncHost, String account, String password, FileSyncFolder fileSyncFolder, CallbackError callbackError);

    /**
     * Passes freeSpace as the remote threshold and localFreeSpace as the local one, both widened
     * to long, along with hostIP and the stored credentials and folder. The subclass's result goes
     * to callbackError unchanged. If callbackError is null, a NullPointerException is thrown only
     * when the result arrives.
     */
    public void runCheckSpace(final CallbackError callbackError) {
        checkSpace(this.freeSpace, this.localFreeSpace, this.hostIP, this.account, this.password, this.fileSyncFolder, new CallbackError() {
            @Override
            public void onPostExecute(FileSyncError fileSyncError) {
                callbackError.onPostExecute(fileSyncError);
            }
        });
    }
}
