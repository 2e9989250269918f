/*
 * Runs file-sync profiles as a started Android service and reports each run through notifications.
 * onStart reads the FuncType extra: "ReStartFileSync" goes through the stored profiles, and
 * "StartFileSync" either hands one profile to FileSyncPolling or marks it TO_START. A profile that
 * goes ahead passes through prepareFileSync, then isSyncAvailable, then startFileSync, and each
 * stage is reached from an asynchronous host callback. When a stage fails, the profile is saved as
 * TO_STOP, stopFileSync is called and a message notification is posted. onCreate sets
 * mDatabaseHelper and mContext, and onStart sets mNotificationManager, so both must run before any
 * show method or Wi-Fi check.
 */
package com.lanritec.PegaTag.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lanritec.PegaTag.HistoryActivity;
import com.lanritec.PegaTag.R;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FileSyncService extends Service {
    /**
     * This field is static, so it is shared by every instance of the service. Each AlarmManager
     * start recomputes it before the staleness test reads it. If no frequency unit matches, it
     * keeps the value from the previous call.
     */
    private static long intervalMillis;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private String TAG = "FileSyncService";
    /**
     * Parses the lastModifiedDate strings that this class writes through FileSyncHost.dateFormat.
     * A stored string in any other pattern makes parse throw inside the onStart try.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected Context mContext;
    protected NotificationManager mNotificationManager;
    /**
     * Holds the progress notification that showNotification builds once and then keeps updating.
     * onStart clears it, so it is shared by every sync started from one start request.
     */
    protected Notification notification;
    protected Notification analysisNotification;
    protected FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;
    /**
     * These are durations in milliseconds: MIN is 60,000, HR is 3,600,000 and DAY is 86,400,000.
     * They are long, so frequency times unit is computed in long arithmetic. For example,
     * frequency 3 in HOUR gives 10,800,000.
     */
    public static final long MIN = 60 * 1000;
    public static final long HR = 60 * MIN;
    public static final long DAY = 24 * HR;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        // Sets up crash reporting first, before the helper and any sync work.
        Fabric.with(this, new Crashlytics());
        mContext = getBaseContext();
        // Every later step uses this helper to read profiles, folders and the last file, and to
        // save status changes.
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound. Work arrives only through start intents.
        return null;
    }
    /**
     * Dispatches one start request. Work happens only when the intent has extras with a known
     * FuncType. Otherwise the call goes straight to super.onStart.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
        // The manager is fetched here rather than in onCreate, so the show methods depend on at
        // least one onStart having run.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing this makes the next progress update build a new notification. Without it, the
        // RemoteViews of the previous request would be reused.
        notification = null;
        analysisNotification = null;

        if (intent != null && intent.getExtras() != null) {
            String funcType = intent.getExtras().getString("FuncType");
            // SyncType is read only by the StartFileSync branch. If it is missing, SyncType.equals
            // throws inside the try, and control reaches prepareFileSync after the catch.
            String SyncType = intent.getExtras().getString("SyncType");
            if (funcType != null) {
                if (funcType.equals("ReStartFileSync")) {
                    // Restarts every stored profile whose status is not STOP. A profile whose
                    // Wi-Fi requirement is not met is saved as TO_STOP and stopped, and a
                    // connection-failed message is posted for it.
                    List<FileSyncHost> profileList = mDatabaseHelper.getProfileList();
                    for (int i = 0; i < profileList.size(); i++) {
                        int syncStatus = profileList.get(i).syncStatus;
                        final FileSyncHost fileSyncHost = profileList.get(i);
                        if (syncStatus != FileSyncHost.STOP) {
                            if (isWifiAvailabe(profileList.get(i))) {
                                prepareFileSync(profileList.get(i));
                            } else {
                                profileList.get(i).syncStatus = FileSyncHost.TO_STOP;
                                // Saves TO_STOP first, then calls stopFileSync on the object that
                                // setProfileStatus returns.
                                mDatabaseHelper.setProfileStatus(profileList.get(i)).stopFileSync(getBaseContext());
                                final String notify_id = getNotifyId();
                                showMessageNotification(R.drawable.ic_launcher, getString(R.string.error_connection_failed), notify_id, fileSyncHost);
                            }
                        }
                    }
                } else if (funcType.equals("StartFileSync")) {
                    // The intent carries a serialized copy of the profile. Its stored status and
                    // timestamps are read from the database below.
                    final FileSyncHost fileSyncHost = (FileSyncHost) intent.getSerializableExtra("FileSyncHost");
                    try {
                        // Any SyncType other than "AlarmManager" only re-registers polling for
                        // this profile and returns without syncing now.
                        if (!SyncType.equals("AlarmManager")) {
                            FileSyncPolling.startPollingServiceByID(getBaseContext(), mDatabaseHelper, fileSyncHost);
                            return;
                        }

                        // profile is the stored copy and supplies status and dates. fileSyncHost
                        // is the copy that gets synced, so its folders are refreshed from the
                        // database first.
                        FileSyncHost profile = mDatabaseHelper.getProfileById(fileSyncHost.profileID);
                        fileSyncHost.localSyncFolder = mDatabaseHelper.getLocalFolder(fileSyncHost.profileID);
                        fileSyncHost.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(fileSyncHost.profileID);

                        // The last file record is needed only for the START staleness test below.
                        FileSyncFile fileSyncFile = mDatabaseHelper.lastFileByID(fileSyncHost);
                        // Sets the interval that a STOP profile must wait. A TIMING profile gets
                        // 1000 ms. Other timed profiles get frequency times unit. A profile
                        // without timed sync gets 10 minutes.
                        if (fileSyncHost.isTimingSync == true) {
                            if(fileSyncHost.timingSyncType == FileSyncHost.TIMING) {
                                intervalMillis = 1000;
                            }else {
                                if (fileSyncHost.frequencyUnit == FileSyncHost.MINUTE) {
                                    intervalMillis = fileSyncHost.frequency * MIN;
                                } else if (fileSyncHost.frequencyUnit == FileSyncHost.HOUR) {
                                    intervalMillis = fileSyncHost.frequency * HR;
                                } else if (fileSyncHost.frequencyUnit == FileSyncHost.DAY) {
                                    intervalMillis = fileSyncHost.frequency * DAY;
                                }
                            }
                        } else {
                            intervalMillis = 10 * MIN;
                        }
                        // Each clause limits only its own status, and when all hold the request
                        // just re-registers polling. START needs the last file modified within 2
                        // minutes. TO_START needs a status set within 2 minutes. TO_STOP always
                        // proceeds to a sync. STOP must be younger than intervalMillis to stay
                        // polling. Example: STOP saved 300,000 ms ago with 10 MINUTE gives
                        // 600,000, so it keeps polling, while 3 MINUTE gives 180,000, so it syncs.
                        // Short-circuiting means fileSyncFile is read only for START.
                        if ((profile.syncStatus != FileSyncHost.START || System.currentTimeMillis() - fileSyncFile.modifiedFileDate <= 2 * MIN) && (profile.syncStatus != FileSyncHost.TO_START || System.currentTimeMillis() - dateFormat.parse(profile.lastModifiedDate).getTime() <= 2 * MIN) && profile.syncStatus != FileSyncHost.TO_STOP && (profile.syncStatus != FileSyncHost.STOP || System.currentTimeMillis() - dateFormat.parse(profile.lastModifiedDate).getTime() <intervalMillis) ){
                            FileSyncPolling.startPollingServiceByID(getBaseContext(), mDatabaseHelper, fileSyncHost);
                            return;
                        } else {
                            // A START profile that reaches this point has had no file change for
                            // over 2 minutes. Its failed files are deleted and running file
                            // records cancelled before the restart.
                            if(profile.syncStatus == FileSyncHost.START) {
                                FileSyncHostLocal.deleteFailFile(mDatabaseHelper,fileSyncHost.profileID);
                                mDatabaseHelper.cancelRunningFile();
                            }
                            // Saving TO_START with the current time makes another StartFileSync
                            // within 2 minutes satisfy the test above and only poll.
                            fileSyncHost.syncStatus = FileSyncHost.TO_START;
                            fileSyncHost.lastModifiedDate = FileSyncHost.dateFormat.format(new Date());
                            mDatabaseHelper.setProfileStatus(fileSyncHost);
                        }
                    } catch (Exception e) {
                    }

                    // Also reached when the try throws, for example on an unparsable date, because
                    // the catch does not return.
                    prepareFileSync(fileSyncHost);
                }
            }
        }
        super.onStart(intent, startId);
    }

    /**
     * Gets the host's account or API as a start needs it, then checks availability and syncs.
     */
    protected void prepareFileSync(final FileSyncHost fileSyncHost) {
        // The Dropbox and OneDrive branches fetch the account asynchronously, so isSyncAvailable
        // runs from their callbacks after this method has returned. The other branches call it
        // directly.
        if (fileSyncHost instanceof FileSyncHostDropbox) {
            fileSyncHost.getAccount(getBaseContext(), new FileSyncHost.CallbackGetAccount() {
                @Override
                public void onPostExecute(String account, boolean isSuccess) {
                    if (isSuccess) {
                        isSyncAvailable(fileSyncHost);
                    } else {
                        fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
                        mDatabaseHelper.setProfileStatus(fileSyncHost).stopFileSync(getBaseContext());
                        final String notify_id = getNotifyId();
                        showMessageNotification(R.drawable.ic_dropbox_white, getString(R.string.error_connection_failed), notify_id, fileSyncHost);
                    }
                }
            });
        } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
            // Reads the account name saved under "account_picker"/"account_name". When none is
            // saved, null is passed to the credential as is.
            SharedPreferences settings = getSharedPreferences("account_picker", Context.MODE_PRIVATE);
            String accountName = settings.getString("account_name", null);
            GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(getBaseContext(), Arrays.asList("https://www.googleapis.com/auth/drive"));
            mCredential.setSelectedAccountName(accountName);
            // Builds a Drive client with the drive scope credential and the root URL from
            // DriveEndpoint, and gives it to the host through setAPI.
            Drive mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential).setRootUrl(DriveEndpoint.rootUrl()).build();
            fileSyncHost.setAPI(getBaseContext(), mService);
            isSyncAvailable(fileSyncHost);
        } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
            // OneDrive uses the getAccount overload whose first argument is passed as null here.
            fileSyncHost.getAccount(null, getBaseContext(), new FileSyncHost.CallbackGetAccount() {
                @Override
                public void onPostExecute(String account, boolean isSuccess) {
                    if (isSuccess) {
                        isSyncAvailable(fileSyncHost);
                    } else {
                        fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
                        mDatabaseHelper.setProfileStatus(fileSyncHost).stopFileSync(getBaseContext());
                        final String notify_id = getNotifyId();
                        showMessageNotification(R.drawable.ic_onedrive_white, getString(R.string.error_connection_failed), notify_id, fileSyncHost);
                    }
                }
            });
        } else {
            // Any other host gets a null API before the availability check.
            fileSyncHost.setAPI(getBaseContext(), null);
            isSyncAvailable(fileSyncHost);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes any notification attached to a foreground state.
        stopForeground(true);
    }
    /**
     * Returns true at once for profiles that do not require Wi-Fi. Otherwise it needs Wi-Fi
     * enabled and an active, connected network whose type name is "WIFI". It reads mContext, so
     * onCreate must have run.
     */
    protected boolean isWifiAvailabe(FileSyncHost fileSyncHost) {
        boolean canSync = false;
        if (fileSyncHost.isWifiSync) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (wm.isWifiEnabled() && (mNetworkInfo != null) && mNetworkInfo.isConnected() && mNetworkInfo.getTypeName().equals("WIFI")) {
                canSync = true;
            }
        } else {
            canSync = true;
        }
        return canSync;
    }
    /**
     * Takes one notify_id for the whole run. Analysis, progress and completion notifications are
     * all posted under it, so each one replaces the previous.
     */
    protected void startFileSync(final FileSyncHost fileSyncHost) {
        final String notify_id = getNotifyId();
        int icon;
        if (fileSyncHost instanceof FileSyncHostDropbox) {
            icon = R.drawable.ic_dropbox_white;
        } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
            icon = R.drawable.ic_googledrive_white;
        } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
            icon = R.drawable.ic_onedrive_white;
        } else {
            icon = R.drawable.ic_samba_white;
        }
        try {
            // The flag is copied once, so the callbacks of this run follow the value it had at
            // start.
            final boolean hideNotification = fileSyncHost.isHideNotification;
            // Saves TO_START with a fresh timestamp before the host sync begins. The staleness
            // test in onStart reads these fields.
            fileSyncHost.syncStatus = FileSyncHost.TO_START;
            fileSyncHost.lastModifiedDate = FileSyncHost.dateFormat.format(new Date());
            mDatabaseHelper.setProfileStatus(fileSyncHost);

            // Copied into a final local so the anonymous callback can use it.
            final int icon_tmp = icon;
            fileSyncHost.startFileSync(new FileSyncHost.CallbackFileSync() {
                @Override
                public void onProgressUpdateAnalysis(List<FileSyncFile> fileSyncFileList, int totalFileSize, int remoteSize) {
                    if (!hideNotification) {
                        // Shows the analyzed count, the local list size plus remoteSize, against
                        // totalFileSize.
                        showUpdateAnalysisNotification(icon_tmp, fileSyncFileList.size()+remoteSize, notify_id, fileSyncHost, totalFileSize);
                    }
                }

                @Override
                public void onPostExecuteAnalysis(List<FileSyncFile> downloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> removeFileList) {
                    if (!hideNotification) {
                        showAnalysisCompleteNotification(icon_tmp, downloadFileList.size(), uploadFileList.size(), removeFileList.size(), notify_id, fileSyncHost);
                    }
                }

                @Override
                public void onProgressUpdate(List<FileSyncFile> downloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> downloadCompleteFileList, List<FileSyncFile> uploadCompleteFileList, List<FileSyncFile> removeFileList, List<FileSyncFile> removeCompleteFileList, long totalBytes, long transferedBytes) {
                    if (!hideNotification) {
                        showNotification(icon_tmp, downloadFileList.size(), uploadFileList.size(), downloadCompleteFileList.size() + uploadCompleteFileList.size(), downloadCompleteFileList.size(), uploadCompleteFileList.size(), removeFileList.size(), removeCompleteFileList.size(), notify_id, totalBytes, transferedBytes, fileSyncHost);
                    }
                }

                @Override
                public void onPostExecute(List<FileSyncFile> downloadSuccessFileList, List<FileSyncFile> downloadFailFileList, List<FileSyncFile> uploadSuccessFileList, List<FileSyncFile> uploadFailFileList, List<FileSyncFile> removeSuccessFileList, List<FileSyncFile> removeFailFileList) {
                    if (!hideNotification) {
                        showCompleteNotification(icon_tmp, downloadSuccessFileList.size(), downloadFailFileList.size(), uploadSuccessFileList.size(), uploadFailFileList.size(), removeSuccessFileList.size(), removeFailFileList.size(), notify_id, fileSyncHost.fileSyncType, fileSyncHost);
                    }
                }

                @Override
                public void onProgressUpdateFile(List<FileSyncFile> downloadFileList, List<FileSyncFile> uploadFileList, List<FileSyncFile> downloadCompleteFileList, List<FileSyncFile> uploadCompleteFileList, List<FileSyncFile> removeFileList, List<FileSyncFile> removeCompleteFileList, long totalBytes, long transferedBytes) {
                    // Progress in tenths of a percent: 512 of 2048 bytes gives 0.25 × 1000 = 250.
                    // The notification is redrawn only when this value changes. With totalBytes 0,
                    // the float division gives NaN, which rounds to 0, when nothing is
                    // transferred, and Infinity, which rounds to Integer.MAX_VALUE, otherwise.
                    int p_file = Math.round( transferedBytes / (float) totalBytes* 1000 );
                    if(fileSyncHost.progress != p_file){
                        fileSyncHost.progress = p_file;
                        if (!hideNotification) {
                            showNotification(icon_tmp, downloadFileList.size(), uploadFileList.size(), downloadCompleteFileList.size() + uploadCompleteFileList.size(), downloadCompleteFileList.size(), uploadCompleteFileList.size(), removeFileList.size(), removeCompleteFileList.size(), notify_id, totalBytes, transferedBytes, fileSyncHost);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown during the startFileSync call are caught here. They are
            // logged, and the profile's saved status is left at TO_START.
            e.printStackTrace();
            Log.w(TAG,"exception of startFileSync:"+e);
        }
    }

    /**
     * Drops the first 7 digits of the millisecond clock. A 13-digit value such as 1234567890123
     * gives "890123", which the show methods parse with Integer.parseInt.
     */
    protected String getNotifyId() {
        final long time = new Date().getTime();
        String notify_id = ("" + time).substring(7);
        return notify_id;
    }

    /**
     * Builds a custom-layout notification that opens HistoryActivity with the profileID under
     * "FileSyncHost". The request code is the profileID and FLAG_UPDATE_CURRENT is set, so each
     * profile keeps one PendingIntent whose extras are refreshed.
     */
    @SuppressWarnings("deprecation")
    protected void showUpdateAnalysisNotification(final int icon, final int fileListSize, final String notify_id, final FileSyncHost mfileSyncHost, final int totalFileSize) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.notification_icon, icon);
        final Notification.Builder builder = new Notification.Builder(this);

        contentView.setTextViewText(R.id.notification_title, "(" + mfileSyncHost.profileName + ")");
        contentView.setTextViewText(R.id.notification_state, getString(R.string.notification_file_analysis) + "：" + fileListSize + "/" + totalFileSize);

        Intent intent = new Intent(mContext, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        Bundle bundle = new Bundle();
        bundle.putInt("FileSyncHost", mfileSyncHost.profileID);
        intent.putExtras(bundle);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, mfileSyncHost.profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(icon);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(icon);
        builder.setContent(contentView);
        Notification nt = builder.getNotification();
        // ONLY_ALERT_ONCE keeps reposts under the same id from alerting again, and AUTO_CANCEL
        // dismisses the notification when tapped.
        nt.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(Integer.parseInt(notify_id), nt);
    }

    /**
     * Replaces the run's notification with the counts of files to download, upload and remove that
     * the analysis found.
     */
    @SuppressWarnings("deprecation")
    protected void showAnalysisCompleteNotification(final int icon, final int downloadfileListSize, final int uploadfileListSize, final int removefileListSize, final String notify_id, FileSyncHost mfileSyncHost) {

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.notification_icon, icon);
        final Notification.Builder builder = new Notification.Builder(this);

        contentView.setTextViewText(R.id.notification_title, "(" + mfileSyncHost.profileName + ")" + getString(R.string.notification_analysis_is_complete));
        contentView.setTextViewText(R.id.notification_state, getString(R.string.notification_need_to_download) + "：" + downloadfileListSize + " " + getString(R.string.notification_need_to_upload) + "：" + uploadfileListSize + " " + getString(R.string.notification_need_to_remove) + "：" + removefileListSize);

        Intent intent = new Intent(mContext, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        Bundle bundle = new Bundle();
        bundle.putInt("FileSyncHost", mfileSyncHost.profileID);
        intent.putExtras(bundle);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, mfileSyncHost.profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(icon);
        builder.setContent(contentView);
        Notification nt = builder.getNotification();
        nt.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(Integer.parseInt(notify_id), nt);
    }

    @SuppressWarnings("deprecation")
    protected void showNotification(final int icon, final int totalDownloadFileListSize, final int totalUploadFileListSize, final int completeFileListSize, final int downloadCompleteFileListSize, final int uploadCompleteFileListSize, final int totalRemoveFileListSize, final int removeCompleteFileListSize, final String notify_id, final long totalBytes, final long transferedBytes, FileSyncHost mfileSyncHost) {

        // The first call builds the notification and keeps it in the shared field. Later calls
        // edit its stored RemoteViews and post it again under the given id.
        if (notification == null) {
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_progress_layout);
            contentView.setImageViewResource(R.id.notification_progress_icon, icon);
            final Notification.Builder builder = new Notification.Builder(this);

            int p = Math.round(transferedBytes / (float) totalBytes * 1000);
            contentView.setTextViewText(R.id.notification_progress_title, "(" + mfileSyncHost.profileName + ")" + getString(R.string.notification_file_sync));
            contentView.setTextViewText(R.id.notification_progress_state, getString(R.string.notification_download_progress) + "：" + downloadCompleteFileListSize + "/" + totalDownloadFileListSize + " " + getString(R.string.notification_upload_progress) + "：" + uploadCompleteFileListSize + "/" + totalUploadFileListSize + " " + getString(R.string.notification_remove_progress) + "：" + removeCompleteFileListSize + "/" + totalRemoveFileListSize);


            Intent intent = new Intent(this, HistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            Bundle bundle = new Bundle();
            bundle.putInt("FileSyncHost", mfileSyncHost.profileID);
            intent.putExtras(bundle);

            PendingIntent contentIntent = PendingIntent.getActivity(this, mfileSyncHost.profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(icon);
            builder.setContent(contentView);
            notification = builder.getNotification();

            // Assigning rather than OR-ing replaces whatever flags the builder set, before
            // INSISTENT, ONLY_ALERT_ONCE and AUTO_CANCEL are applied.
            notification.flags = Notification.FLAG_INSISTENT;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(Integer.parseInt(notify_id), notification);
        } else {
            // Changes the RemoteViews of the kept notification in place. Re-notifying with the
            // same id then refreshes the shown text.
            RemoteViews contentView = notification.contentView;
            Notification.Builder builder = new Notification.Builder(this);
            contentView.setImageViewResource(R.id.notification_progress_icon, icon);
            contentView.setTextViewText(R.id.notification_progress_title, "(" + mfileSyncHost.profileName + ")" + getString(R.string.notification_file_sync));

            int p = Math.round(transferedBytes / (float) totalBytes * 1000);
            contentView.setTextViewText(R.id.notification_progress_state,getString(R.string.notification_download_progress)+"："+downloadCompleteFileListSize+"/"+totalDownloadFileListSize+" "+getString(R.string.notification_upload_progress)+"："+uploadCompleteFileListSize+"/"+totalUploadFileListSize+" "+getString(R.string.notification_remove_progress)+"："+removeCompleteFileListSize+"/"+totalRemoveFileListSize);


            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(Integer.parseInt(notify_id), notification);
        }
    }
    @SuppressWarnings("deprecation")
    protected void showCompleteNotification(final int icon, final int downloadSuccessFileListSize, final int downloadFailFileListSize, final int uploadSuccessFileListSize, final int uploadFailFileListSize, final int removeSuccessFileListSize, final int removeFailFileListSize, final String notify_id, final int fileSyncType, FileSyncHost mfileSyncHost) {
        // Reads the stored profile so the decision and the title use saved settings. An auto-sync,
        // non-timed, AUTO-type run with all six counts zero cancels the run's notification and
        // posts nothing.
        boolean canShow=true;
        FileSyncHost profileById = mDatabaseHelper.getProfileById(mfileSyncHost.profileID);
        if(profileById.isAutoSync && !profileById.isTimingSync && profileById.fileSyncType == FileSyncHost.AUTO && downloadSuccessFileListSize == 0 && downloadFailFileListSize == 0 && uploadSuccessFileListSize == 0
                && uploadFailFileListSize == 0 && removeSuccessFileListSize == 0 && removeFailFileListSize == 0){
            canShow=false;
            mNotificationManager.cancel(Integer.parseInt(notify_id));
        }
        if(canShow){
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
            contentView.setImageViewResource(R.id.notification_icon, icon);
            final Notification.Builder builder = new Notification.Builder(this);

            contentView.setTextViewText(R.id.notification_title, "(" + profileById.profileName + ")" + getString(R.string.notification_file_sync_is_complete));
            contentView.setTextViewText(R.id.notification_state, getString(R.string.notification_download) + "：" + getString(R.string.notification_success) + " "+downloadSuccessFileListSize+" "+getString(R.string.notification_fail)+" "+downloadFailFileListSize+" / "+getString(R.string.notification_upload)+"："+getString(R.string.notification_success)+" "+uploadSuccessFileListSize+" "+getString(R.string.notification_fail)+" "+uploadFailFileListSize+" / "+getString(R.string.notification_remove)+"："+getString(R.string.notification_success)+" "+removeSuccessFileListSize+" "+getString(R.string.notification_fail)+" "+removeFailFileListSize);

            Intent intent = new Intent(this, HistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            Bundle bundle = new Bundle();
            bundle.putInt("FileSyncHost", mfileSyncHost.profileID);
            intent.putExtras(bundle);

            PendingIntent contentIntent = PendingIntent.getActivity(this, mfileSyncHost.profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(icon);
            builder.setContent(contentView);
            Notification nt = builder.getNotification();
            nt.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(Integer.parseInt(notify_id), nt);
        }
    }

    /**
     * Posts a one-off status message. Callers pass a fresh getNotifyId value, so the message
     * normally gets its own notification slot.
     */
    @SuppressWarnings("deprecation")
    protected void showMessageNotification(final int icon, final String message, final String notify_id, FileSyncHost mfileSyncHost) {
        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.notification_layout);
        contentView.setImageViewResource(R.id.notification_icon, icon);
        final Notification.Builder builder = new Notification.Builder(this);

        contentView.setTextViewText(R.id.notification_title, "(" + mfileSyncHost.profileName + ")" + getString(R.string.notification_file_sync_status));
        contentView.setTextViewText(R.id.notification_state, message);

        Intent intent = new Intent(this, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        Bundle bundle = new Bundle();
        bundle.putInt("FileSyncHost", mfileSyncHost.profileID);
        intent.putExtras(bundle);

        PendingIntent contentIntent = PendingIntent.getActivity(this, mfileSyncHost.profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(icon);
        builder.setContentIntent(contentIntent);
        builder.setContent(contentView);
        Notification nt= builder.getNotification();
        nt.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(Integer.parseInt(notify_id), nt);
    }

    /**
     * Picks the host icon, then asks the host asynchronously whether it can sync. The Wi-Fi
     * condition is checked again in the callback before startFileSync, since it may have changed
     * meanwhile.
     */
    protected void isSyncAvailable(final FileSyncHost fileSyncHost) {
        final int icon;
        if (fileSyncHost instanceof FileSyncHostDropbox) {
            icon = R.drawable.ic_dropbox_white;
        } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
            icon = R.drawable.ic_googledrive_white;
        } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
            icon = R.drawable.ic_onedrive_white;
        } else {
            icon = R.drawable.ic_samba_white;
        }

        try {
            fileSyncHost.isSyncAvailable(getBaseContext(), new FileSyncHost.CallbackIsSyncAvailable() {
                @Override
                public void onPostExecute(boolean isSyncAvailable, FileSyncError error) {
                    if (isSyncAvailable) {
                        if (isWifiAvailabe(fileSyncHost)) {
                            startFileSync(fileSyncHost);
                        } else {
                            fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
                            mDatabaseHelper.setProfileStatus(fileSyncHost).stopFileSync(getBaseContext());

                            final String notify_id = getNotifyId();
                            showMessageNotification(icon, getString(R.string.error_connection_failed), notify_id, fileSyncHost);
                        }
                    } else {
                        // In both failure paths the profile is saved as TO_STOP, stopped, and
                        // reported with a message.
                        fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
                        mDatabaseHelper.setProfileStatus(fileSyncHost).stopFileSync(getBaseContext());

                        final String notify_id = getNotifyId();
                        if (error != null) {
                            // Shows the host's own error text when it gives one, and the generic
                            // connection-failed string otherwise.
                            showMessageNotification(icon, error.errorMessage, notify_id, fileSyncHost);
                        } else {
                            showMessageNotification(icon, getString(R.string.error_connection_failed), notify_id, fileSyncHost);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG,"e:"+e);
        }
    }
}
