/*
 * Watches the local folders of stored sync profiles and sends each settled file change or removal
 * on its own to that profile's cloud or network host. A timer task started from onStart checks the
 * profiles every 30 s, marks each one as observed in the database and attaches an SDCardListener
 * to each of its folders and subfolders. A listener filters events, waits for writes to settle and
 * checks the profile's status, auto-sync flag and Wi-Fi rule, then calls autoUploadFileSync or
 * autoRemoveFileSync. Those methods choose by host type, prepare its account or API client and, on
 * completion, add the results to running totals kept per type, which feed one replaceable
 * notification per type. The observer list, the two path lists and the four totals are shared by
 * all listeners and timer tasks, and a second timer task starts a full sync through
 * FileSyncService for profiles idle ten minutes or more.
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
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.lanritec.PegaTag.HistoryActivity;
import com.lanritec.PegaTag.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckAutoSyncService extends Service {
	private static String TAG = "CheckAutoSyncService";
	protected Context mContext;
	protected Timer runAutoSyncTimer = new Timer(true);
	/**
	 * Parses each profile's lastModifiedDate in the cloud timer task; a stored value in any other
	 * pattern throws ParseException, and that profile is skipped for the pass.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss.SSS");
	/**
	 * Singleton helper that supplies profiles and folder lists and stores each profile's
	 * isFileObserver flag, which the timer tasks and onDestroy read and write.
	 */
	private FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;
	/**
	 * Holds every active SDCardListener, so the observers stay strongly reachable; a FileObserver
	 * stops sending events once it is garbage collected. The local timer task also scans this list
	 * to tell which profiles this instance already watches.
	 */
	private List<SDCardListener> mFileObserverList = new ArrayList<SDCardListener>();
	protected NotificationManager mNotificationManager;
	protected Notification notification;
	protected String notifyId;
	/**
	 * Set once per start in onStart, so every completion notice for a host type reuses one id and
	 * replaces the last notice instead of adding another.
	 */
	protected String dropboxNotifyId;
	protected String googleDriveNotifyId;
	protected String oneDriveNotifyId;
	protected String localNotifyId;
	protected String sambaNotifyId;
	protected Intent mIntent;
	/**
	 * Entries are "path:lastModified" keys shared by the listeners of all profiles; nothing here
	 * removes them except onDestroy, so a key blocks a repeat upload for the life of the service.
	 */
	List<String> localUploadFileList = new ArrayList<String>();
	/**
	 * Plain full paths; an entry blocks further remove syncs for that path until an upload of the
	 * same path takes it out again.
	 */
	List<String> localRemoveFileList = new ArrayList<String>();
	private long udpTime = 0;
	private String profileName;
	/**
	 * One running total per host type, not per profile, so two profiles of the same type add into
	 * the same object and share one notification.
	 */
	FileSyncSize fileSyncSizeDropbox = new FileSyncSize();
	FileSyncSize fileSyncSizeGoogleDrive = new FileSyncSize();
	FileSyncSize fileSyncSizeOneDrive = new FileSyncSize();
	FileSyncSize fileSyncSizeSamba = new FileSyncSize();

	/**
	 * Four counters that onPostExecute callbacks add to and setSize zeroes; the outer class reads
	 * and writes the private fields directly.
	 */
	static class FileSyncSize implements Serializable {
		private int uploadSuccessSize = 0, uploadFailSize = 0,
				removeSuccessSize = 0, removeFailSize = 0;

		public FileSyncSize(int uploadSuccessSize, int uploadFailSize,
				int removeSuccessSize, int removeFailSize) {
			super();
			this.uploadSuccessSize = uploadSuccessSize;
			this.uploadFailSize = uploadFailSize;
			this.removeSuccessSize = removeSuccessSize;
			this.removeFailSize = removeFailSize;
		}

		public FileSyncSize() {
			super();
		}

	}

	/**
	 * Runs once per service instance, before any onStart, so the database helper is ready when the
	 * timer task first runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Registers Crashlytics through Fabric before the rest of setup, so crashes later in this
		// process are reported.
		Fabric.with(this, new Crashlytics());
		mContext = this.getBaseContext();
		mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
		// onStart sets the flag to 1, so a nonzero value here means a run took place before this
		// instance was created. The observed flags left in storage are then cleared for all
		// profiles, and the local timer task rebuilds the observers.
		if (Utils.getPreferences("IsAutoSync", mContext) != 0) {
			Log.i(TAG, "did not close normal");
			mDatabaseHelper.cancelFileObserver(0, false); // profileID:0 for all.
			Utils.setPreferences("IsAutoSync", 0,
					this.getBaseContext());
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Sets up the notification ids and the 30 s local check schedule; it also runs on every start
	 * request through super.onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// The ids are derived from the current time, so each start gives new ids, and notices
		// posted before the restart are no longer replaced.
		notifyId = getNotifyId();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		dropboxNotifyId = getNotifyId(1);
		googleDriveNotifyId = getNotifyId(2);
		oneDriveNotifyId = getNotifyId(3);
		sambaNotifyId = getNotifyId(4);
		// The timer is a daemon Timer. The local check first runs 30 s after start and then every
		// 30 s, so new or restored profiles get observers within about half a minute. A repeated
		// start replaces the schedule of the last one instead of adding another.
		runAutoSyncTimer.cancel();
		runAutoSyncTimer = new Timer(true);
		// The schedule call runs on a short-lived thread; the timer task itself then runs on the
		// Timer's own thread, off the main thread.
		Runnable mrunCheckLocalAutoSyncThread = new Runnable() {
			public void run() {
				runAutoSyncTimer.schedule(new runCheckLocalAutoSyncTimerTask(), 30000,
						30000);
			}
		};
		new Thread(mrunCheckLocalAutoSyncThread).start();
		// Read back by the next onCreate to detect that an earlier run had started.
		Utils.setPreferences("IsAutoSync", 1,
				mContext);
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Service.onStartCommand calls onStart by default, so the timer setup in onStart runs here
		// before startForeground.
		super.onStartCommand(intent, flags, startId);
		notification = new Notification();
		// A foreground id must not be 0; this one lies above the six-digit ids of getNotifyId.
		startForeground(1000001, notification);
		// START_STICKY: the system recreates the service after killing it.
		return START_STICKY;
	}

	/**
	 * Stops the timer, then clears each observed profile's flag in storage, so a later start
	 * rebuilds its observers from scratch.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		runAutoSyncTimer.cancel();
		for (SDCardListener observer : mFileObserverList) {
			// One stored profile per observer; a profile with several folders is loaded and saved
			// once for each of them.
			FileSyncHost fileObserverHost = mDatabaseHelper.getProfileById(observer.getProfileId());
			fileObserverHost.isFileObserver = false;
			mDatabaseHelper.setProfileHeader(fileObserverHost);
			// Removes the foreground notification; this call sits inside the loop, so it runs only
			// when at least one observer exists.
			stopForeground(true);
			observer.stopWatching();
		}
		// Emptying the lists lets the paths they held be synced again after a restart.
		localUploadFileList.clear();
		localRemoveFileList.clear();

	}

	/**
	 * Returns true at once for profiles without the Wi-Fi-only setting; otherwise Wi-Fi must be
	 * enabled and the active network must be connected and report the type name "WIFI". A
	 * connection over mobile data with Wi-Fi switched on still gives false.
	 */
	protected boolean isWifiAvailabe(FileSyncHost fileSyncHost) {
		boolean canSync = false;
		if (fileSyncHost.isWifiSync) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			WifiManager wm = (WifiManager) mContext
					.getSystemService(Service.WIFI_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (wm.isWifiEnabled() && mNetworkInfo != null
					&& mNetworkInfo.isConnected()
					&& mNetworkInfo.getTypeName().equals("WIFI")) {
				canSync = true;
			}
		} else {
			canSync = true;
		}

		return canSync;
	}

	/**
	 * Adds id (1 to 4 here) to the millisecond clock before cutting, so the four ids built in one
	 * call sequence differ even when read in the same millisecond.
	 */
	protected String getNotifyId(int id) {
		final long now = (new Date()).getTime() + id;
		// A 13-digit millisecond count loses its first 7 digits, leaving the last six, such as
		// "654321", which Integer.parseInt in showCompleteNotification accepts.
		String notifyId = ("" + now).substring(7);
		return notifyId;
	}

	protected String getNotifyId() {
		final long now = (new Date()).getTime();
		String notifyId = ("" + now).substring(7);
		return notifyId;
	}

	/**
	 * Posts or replaces a custom-layout notice with a title of the profile name and a line of
	 * counts. Tapping it opens HistoryActivity for that profile, and notifyId decides which
	 * earlier notice it replaces.
	 */
	protected void showCompleteNotification(int smallIcon, int downloadSuccessFileListSize,
			int downloadFailFileListSize, int uploadSuccessFileListSize,
			int uploadFailFileListSize, int removeSuccessFileListSize,
			int removeFailFileListSize, String notifyId, String profileName, int profileID) {
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_layout);
		contentView.setImageViewResource(R.id.notification_icon, smallIcon);
		Notification.Builder builder = new Notification.Builder(this);
		String stateStr = null;
		contentView.setTextViewText(R.id.notification_title, "(" + profileName + ")"
				+ getString(R.string.notification_file_sync_is_complete));
		// Each of the three parts is left out when both of its counts are 0; the download and
		// upload parts end in " / " so the next part can follow.
		String DL = 
				( (downloadSuccessFileListSize==0) && (downloadFailFileListSize==0) ) ?
					"" :  
						( getString(R.string.notification_download) + "：" + getString(R.string.notification_success) + " " +
						downloadSuccessFileListSize + " " + getString(R.string.notification_fail) + " " +
						downloadFailFileListSize + " / " );
		String UL = 
				((uploadSuccessFileListSize==0) && (uploadFailFileListSize==0)) ? 
						"" : ( getString(R.string.notification_upload) + "：" + getString(R.string.notification_success) + " " +
						uploadSuccessFileListSize + " " + getString(R.string.notification_fail) + " " +
						uploadFailFileListSize + " / " );

		String RM = 
				((removeSuccessFileListSize==0) && (removeFailFileListSize==0)) ? 
						"" : ( getString(R.string.notification_remove) + "：" + getString(R.string.notification_success) + " " +
						removeSuccessFileListSize + " " + getString(R.string.notification_fail) + " " +
						removeFailFileListSize );

		// With uploads 3 succeeded and 1 failed and every other count 0, DL and RM are empty and
		// UL ends in " / ", which the trim below cuts off; with all counts 0 the line is empty.
		stateStr = DL + UL + RM;
		if(stateStr.endsWith(" / ")){
			stateStr = stateStr.substring(0, stateStr.length() - 3);
		}
		
		contentView.setTextViewText(R.id.notification_state, stateStr);

		// The profile id travels as an int extra under the key "FileSyncHost"; SINGLE_TOP reuses
		// HistoryActivity if it is already on top.
		Intent i = new Intent(mContext, HistoryActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		Bundle bundle = new Bundle();
        bundle.putInt("FileSyncHost", profileID);
        i.putExtras(bundle);

		
		// Using profileID as the request code keeps one PendingIntent per profile, and
		// FLAG_UPDATE_CURRENT replaces its extras with those of the latest notice.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, profileID, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		builder.setSmallIcon(smallIcon);
		builder.setContent(contentView);

		// Post the notification

		Notification nt = builder.getNotification();

		// Tapping removes the notice, and ONLY_ALERT_ONCE keeps a replaced notice with the same id
		// from sounding or vibrating again.
		nt.flags |= Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_ONLY_ALERT_ONCE;
		// Posting under an id already shown replaces that notice, which is why the totals passed
		// in are cumulative.
		mNotificationManager.notify(Integer.parseInt(notifyId), nt);
	}

	/**
	 * Walks the tree under dir breadth first and adds one SDCardListener for each subdirectory,
	 * since a FileObserver watches one directory and not its children. dir itself gets no observer
	 * here; the caller makes that one.
	 */
	private List<File> setFileObserver(String dir, FileSyncHost fileSyncHost) {
		List<File> fileList = new ArrayList<File>();
		LinkedList<File> list = new LinkedList<File>();

		File fileDir = new File(dir);
		File[] file = fileDir.listFiles();
		// listFiles gives null when dir is not a readable directory, and the method then adds
		// nothing.
		if (file != null) {
			for (int i = 0; i < file.length; i++) {
				if (file[i].isDirectory()) {
					list.add(file[i]);
					// The trailing "/" lets onEvent join the directory and the event's file name
					// into a full path.
					SDCardListener fileObserver = new SDCardListener(file[i].getPath()
							+ "/", fileSyncHost);
					mFileObserverList.add(fileObserver);
				}
			}
		}
		File tmp;
		// For dir A holding B, which holds C, the first loop queues B; the loop then takes B and
		// queues C, then takes C and finds nothing, ending with observers for B and C.
		while (!list.isEmpty()) {
			tmp = list.removeFirst();// 首个目录
			if (tmp.isDirectory()) {
				file = tmp.listFiles();
				if (file == null)
					continue;
				for (int i = 0; i < file.length; i++) {
					if (file[i].isDirectory()) {
						list.add(file[i]);// 目录则加入目录列表，关键
						SDCardListener fileObserver = new SDCardListener(
								file[i].getPath() + "/", fileSyncHost);
						mFileObserverList.add(fileObserver);
					}
				}
			}
		}
		return fileList;
	}

	/**
	 * FileObserver bound to one directory path and one profile object; the profile's folder lists
	 * are refreshed from the database before each sync it starts.
	 */
	class SDCardListener extends FileObserver {
		private String mAbsolutePath;
		private final FileSyncHost mfileSyncHost;
		private FileSyncFile lastFileSyncFile;

		public SDCardListener(String path, FileSyncHost fileSyncHost) {
			super(path);
			mAbsolutePath = path;
			mfileSyncHost = fileSyncHost;

		}

		/**
		 * Lets onDestroy and the local timer task match observers to stored profiles.
		 */
		public int getProfileId() {
			return mfileSyncHost.profileID;
		}

		/**
		 * Runs on the FileObserver event thread, and the 2 s waits below hold that thread while
		 * they last. An upload event and a remove event are handled in separate loops, and each
		 * loop calls at most one sync per event.
		 */
		@Override
		public void onEvent(final int event, final String path) {
			// Only an exact match with one of these codes counts; other events, such as plain
			// opens or reads, do nothing.
			final int[] uplodFileEvent = { FileObserver.MODIFY,
					FileObserver.ATTRIB, FileObserver.CLOSE_WRITE, FileObserver.MOVED_TO, FileObserver.CREATE };
			final int[] removeFileEvent = { FileObserver.MOVED_FROM,
					FileObserver.DELETE, FileObserver.DELETE_SELF,
					FileObserver.MOVE_SELF };
			// Masking keeps only the event bits, so extra flag bits such as the one marking a
			// directory do not stop the matches below.
			int action = event & FileObserver.ALL_EVENTS;
			final File file = new File(mAbsolutePath + path);

			for (int j = 0; j < uplodFileEvent.length; j++) {

				// localUploadFileList holds each path with the modified time it was sent with, so
				// the rest of one event burst is skipped while a later change is sent again.
				if (uplodFileEvent[j] == action && path != null
						&& !localUploadFileList.contains(mAbsolutePath + path + ":" + file.lastModified())) {
					// Refreshes the folder lists from storage before the wait, so the host object
					// reflects folder changes made since the observer was created.
					mfileSyncHost.remoteSyncFolder = mDatabaseHelper
							.getRemoteFolder(mfileSyncHost.profileID);
					mfileSyncHost.localSyncFolder = mDatabaseHelper
							.getLocalFolder(mfileSyncHost.profileID);
					// Snapshot taken before the wait; if the time or size differs after it, the
					// file is still being written and this event is dropped.
					final long lastModified = file.lastModified(), length = file.length();
					try {
						Thread.sleep(2000);// sleep 2s
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Uploads only regular files that did not change during the wait, and only
					// when the stored profile has syncStatus 1, auto-sync is on and the Wi-Fi rule
					// allows it. Otherwise the path is not recorded, so a later event (such as the
					// next write to a file still being written) can still trigger it.
					if (mDatabaseHelper.getProfileById(mfileSyncHost.profileID).syncStatus == FileSyncHost.STOP
							&& mfileSyncHost.isAutoSync && file.isFile()
							&& file.lastModified() == lastModified && file.length() == length
							&& isWifiAvailabe(mfileSyncHost)) {
						Log.i(TAG, "SDCardListener onEvent upload fileEvent:"
								+ action + "\t/" + mfileSyncHost.profileID + mAbsolutePath + ":" +
								path);
						// Recorded with the modified time read after the wait, so a later write,
						// which changes that time, makes a new key and is uploaded again.
						localUploadFileList.add(mAbsolutePath + path + ":" + file.lastModified());
						// A path made again may be removed again.
						localRemoveFileList.remove(mAbsolutePath + path);
						mfileSyncHost.localSyncFolder = mDatabaseHelper
								.getLocalFolder(mfileSyncHost.profileID);
						mfileSyncHost.remoteSyncFolder = mDatabaseHelper
								.getRemoteFolder(mfileSyncHost.profileID);
						autoUploadFileSync(mfileSyncHost, mAbsolutePath, path, action);
						// Stops checking the rest of the upload codes, since one event matches one
						// code at most.
						break;
					}
				}
			}
			// Every remove event with a name is recorded in the file record table first, before
			// and apart from the dedup, status and Wi-Fi checks below.
			for (int j = 0; j < removeFileEvent.length; j++) {
				if (removeFileEvent[j] == action && path!= null) {
					// The record holds the profile, the file name, the directory and the current
					// time in ms, with 0 as its last value.
					FileSyncFileRecord fileSyncFileRecord = new FileSyncFileRecord(
							mfileSyncHost.profileID,
							path,
							mAbsolutePath,
							System.currentTimeMillis(),
							0);
					// Not recorded when the helper reports this record as a failed download.
					if (!mDatabaseHelper
							.isDownloadFileFail(fileSyncFileRecord)) {
						mDatabaseHelper.setFileRecord(fileSyncFileRecord);
					}
				}
				// A path already sent for removal is skipped until an upload takes it out of
				// localRemoveFileList.
				if (removeFileEvent[j] == action && path != null
						&& !localRemoveFileList.contains(mAbsolutePath + path)) {
					try {
						Thread.sleep(2000);// sleep 2s
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mDatabaseHelper.getProfileById(mfileSyncHost.profileID).syncStatus == FileSyncHost.STOP
							&& mfileSyncHost.isAutoSync
							&& isWifiAvailabe(mfileSyncHost)) {
						Log.i(TAG, "SDCardListener onEvent remove fileEvent:"
								+ action + "\t/" + mfileSyncHost.profileID + mAbsolutePath + ":" +
								path);
						// Added before the sync starts, so a second remove event for the same path
						// during the call is skipped.
						localRemoveFileList.add(mAbsolutePath + path);
						mfileSyncHost.localSyncFolder = mDatabaseHelper
								.getLocalFolder(mfileSyncHost.profileID);
						mfileSyncHost.remoteSyncFolder = mDatabaseHelper
								.getRemoteFolder(mfileSyncHost.profileID);
						autoRemoveFileSync(mfileSyncHost, mAbsolutePath, path, action);
						break;
					}
				}
			}

		}

		/**
		 * Runs when the collector reclaims a listener no longer held in mFileObserverList, and
		 * clears that profile's observer state in storage so the local timer task can set it up
		 * again.
		 */
		@Override
		protected void finalize() {
			Log.i(TAG,
					"finalize SDCardListener finalize:"
							+ mAbsolutePath);
			mDatabaseHelper.cancelFileObserver(mfileSyncHost.profileID, true);

		}
	}

	/**
	 * Chooses by host type, prepares the account or API client and asks the host to remove one
	 * path remotely. A host of any other type is ignored.
	 */
	protected void autoRemoveFileSync(final FileSyncHost mfileSyncHost,
									  final String mAbsolutePath, final String path, final int action) {

		if (mfileSyncHost instanceof FileSyncHostDropbox) {
			final int smallIcon = R.drawable.ic_dropbox_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			// Dropbox asks for the account first; the remove call runs inside the callback and
			// does not look at accountName or isActive.
			mfileSyncHost.getAccount(mContext, new FileSyncHost.CallbackGetAccount() {

				@Override
				public void onPostExecute(final String accountName, final boolean isActive) {
					mfileSyncHost.autoRemoveFileSync(mAbsolutePath, path, action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {

						@Override
						public void onProgressUpdate(
								List<FileSyncFile> downloadFileList,
								List<FileSyncFile> uploadFileList,
								List<FileSyncFile> downloadCompleteFileList,
								List<FileSyncFile> uploadCompleteFileList,
								long downloadTotalLength, long uploadTotalLength) {

						}

						@Override
						public void onPostExecute(
								List<FileSyncFile> downloadSuccessFileList,
								List<FileSyncFile> downloadFailFileList,
								List<FileSyncFile> uploadSuccessFileList,
								List<FileSyncFile> uploadFailFileList,
								List<FileSyncFile> removeFailFileList,
								List<FileSyncFile> removeSuccessFileList) {

							// Adds this call's results to the Dropbox totals, so the notice shows
							// counts gathered since they were last reset.
							fileSyncSizeDropbox.uploadSuccessSize += uploadSuccessFileList
									.size();
							fileSyncSizeDropbox.uploadFailSize += uploadFailFileList
									.size();
							fileSyncSizeDropbox.removeSuccessSize += removeSuccessFileList
									.size();
							fileSyncSizeDropbox.removeFailSize += removeFailFileList
									.size();

							if (mfileSyncHost.isHideNotification == false) {
								// Download counts come from this call only, while upload and
								// remove counts are the running totals; dropboxNotifyId makes each
								// notice replace the last one.
								showCompleteNotification(
										smallIcon,
										downloadSuccessFileList.size(),
										downloadFailFileList.size(),
										fileSyncSizeDropbox.uploadSuccessSize,
										fileSyncSizeDropbox.uploadFailSize,
										fileSyncSizeDropbox.removeSuccessSize,
										fileSyncSizeDropbox.removeFailSize,
										dropboxNotifyId, profileName, profileID);
							}
						}
					});
				}
			});
		}else if (mfileSyncHost instanceof FileSyncHostGoogleDrive) {
			final int smallIcon = R.drawable.ic_googledrive_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			// The Google account name is read from the "account_picker" preferences and applied to
			// an OAuth2 credential with the full Drive scope.
			SharedPreferences prefs = getSharedPreferences("account_picker", MODE_PRIVATE);
			String accountName = prefs.getString("account_name", null);
			GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(getBaseContext(),
					Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
			mCredential.setSelectedAccountName(accountName);
			// A new Drive client is built for every event, with its root URL taken from
			// DriveEndpoint, and is handed to the host through setAPI before the sync call.
			com.google.api.services.drive.Drive mService = new com.google.api.services.drive.Drive.Builder(
					AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential)
					.setRootUrl(DriveEndpoint.rootUrl()).build();
			mfileSyncHost.setAPI(getBaseContext(), mService);
			
			mfileSyncHost.autoRemoveFileSync(mAbsolutePath, path, action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {

				@Override
				public void onProgressUpdate(
						List<FileSyncFile> downloadFileList,
						List<FileSyncFile> uploadFileList,
						List<FileSyncFile> downloadCompleteFileList,
						List<FileSyncFile> uploadCompleteFileList,
						long downloadTotalLength, long uploadTotalLength) {
				}
	
				@Override
				public void onPostExecute(
						List<FileSyncFile> downloadSuccessFileList,
						List<FileSyncFile> downloadFailFileList,
						List<FileSyncFile> uploadSuccessFileList,
						List<FileSyncFile> uploadFailFileList,
						List<FileSyncFile> removeFailFileList,
						List<FileSyncFile> removeSuccessFileList) {

					fileSyncSizeGoogleDrive.uploadSuccessSize += uploadSuccessFileList
							.size();
					fileSyncSizeGoogleDrive.uploadFailSize += uploadFailFileList
							.size();
					fileSyncSizeGoogleDrive.removeSuccessSize += removeSuccessFileList
							.size();
					fileSyncSizeGoogleDrive.removeFailSize += removeFailFileList
							.size();

					if (mfileSyncHost.isHideNotification == false) {
						showCompleteNotification(
								smallIcon,
								downloadSuccessFileList.size(),
								downloadFailFileList.size(),
								fileSyncSizeGoogleDrive.uploadSuccessSize,
								fileSyncSizeGoogleDrive.uploadFailSize,
								fileSyncSizeGoogleDrive.removeSuccessSize,
								fileSyncSizeGoogleDrive.removeFailSize,
								googleDriveNotifyId, profileName, profileID);
					}
				};
			});
			
		} else if (mfileSyncHost instanceof FileSyncHostOneDrive) {
			final int smallIcon = R.drawable.ic_onedrive_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			// The OneDrive host's getAccount takes a first argument, passed as null here, before
			// the context.
			mfileSyncHost.getAccount(null, getBaseContext(), new FileSyncHost.CallbackGetAccount() {

				@Override
				public void onPostExecute(final String accountName, final boolean isActive) {
					mfileSyncHost.autoRemoveFileSync(mAbsolutePath, path, action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {

						@Override
						public void onProgressUpdate(
								List<FileSyncFile> downloadFileList,
								List<FileSyncFile> uploadFileList,
								List<FileSyncFile> downloadCompleteFileList,
								List<FileSyncFile> uploadCompleteFileList,
								long downloadTotalLength, long uploadTotalLength) {

							// Logs the running count of completed uploads reported during a
							// remove.
							Log.i("devuser ------SDCardListener onEvent onProgressUpdate: ",
									"size:" + uploadCompleteFileList.size());
						}

						@Override
						public void onPostExecute(
								List<FileSyncFile> downloadSuccessFileList,
								List<FileSyncFile> downloadFailFileList,
								List<FileSyncFile> uploadSuccessFileList,
								List<FileSyncFile> uploadFailFileList,
								List<FileSyncFile> removeFailFileList,
								List<FileSyncFile> removeSuccessFileList) {							

							fileSyncSizeOneDrive.uploadSuccessSize += uploadSuccessFileList
									.size();
							fileSyncSizeOneDrive.uploadFailSize += uploadFailFileList
									.size();
							fileSyncSizeOneDrive.removeSuccessSize += removeSuccessFileList
									.size();
							fileSyncSizeOneDrive.removeFailSize += removeFailFileList
									.size();
							if (mfileSyncHost.isHideNotification == false) {
								showCompleteNotification(
										smallIcon,
										downloadSuccessFileList.size(),
										downloadFailFileList.size(),
										fileSyncSizeOneDrive.uploadSuccessSize,
										fileSyncSizeOneDrive.uploadFailSize,
										fileSyncSizeOneDrive.removeSuccessSize,
										fileSyncSizeOneDrive.removeFailSize,
										oneDriveNotifyId, profileName, profileID);
							}
						}
					});
				}
			});
		} else if (mfileSyncHost instanceof FileSyncHostSamba) {
			// The Samba host reloads its stored profile before its fields are read, so profileName
			// and profileID below come from that reload.
			mfileSyncHost.getProfile(mfileSyncHost, getBaseContext());
			final int smallIcon = R.drawable.ic_samba_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			// Samba gets no client object; setAPI is called with null.
			mfileSyncHost.setAPI(getBaseContext(), null);
			mfileSyncHost.autoRemoveFileSync(mAbsolutePath, path, action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {
	
				@Override
				public void onProgressUpdate(
						List<FileSyncFile> downloadFileList,
						List<FileSyncFile> uploadFileList,
						List<FileSyncFile> downloadCompleteFileList,
						List<FileSyncFile> uploadCompleteFileList,
						long downloadTotalLength, long uploadTotalLength) {
				}
	
				@Override
				public void onPostExecute(
						List<FileSyncFile> downloadSuccessFileList,
						List<FileSyncFile> downloadFailFileList,
						List<FileSyncFile> uploadSuccessFileList,
						List<FileSyncFile> uploadFailFileList,
						List<FileSyncFile> removeFailFileList,
						List<FileSyncFile> removeSuccessFileList) {

					fileSyncSizeSamba.uploadSuccessSize += uploadSuccessFileList
							.size();
					fileSyncSizeSamba.uploadFailSize += uploadFailFileList.size();
					fileSyncSizeSamba.removeSuccessSize += removeSuccessFileList
							.size();
					fileSyncSizeSamba.removeFailSize += removeFailFileList.size();
					if (mfileSyncHost.isHideNotification == false) {
						showCompleteNotification(smallIcon,
								downloadSuccessFileList.size(),
								downloadFailFileList.size(),
								fileSyncSizeSamba.uploadSuccessSize,
								fileSyncSizeSamba.uploadFailSize,
								fileSyncSizeSamba.removeSuccessSize,
								fileSyncSizeSamba.removeFailSize, sambaNotifyId,
								profileName, profileID);
					}
				}
			});
	
		}

	}

	/**
	 * Same dispatch as autoRemoveFileSync, but asks the host to upload one path; its results go
	 * into the same per-type totals and the same notice ids.
	 */
	protected void autoUploadFileSync(final FileSyncHost mfileSyncHost, final String mAbsolutePath,
									  final String path, final int action) {
		if (mfileSyncHost instanceof FileSyncHostDropbox) {
			final int smallIcon = R.drawable.ic_dropbox_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			mfileSyncHost.getAccount(mContext, new FileSyncHost.CallbackGetAccount() {

				@Override
				public void onPostExecute(final String accountName, final boolean isActive) {
					mfileSyncHost.autoUploadFileSync(mAbsolutePath, path, action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {

						@Override
						public void onProgressUpdate(
								List<FileSyncFile> downloadFileList,
								List<FileSyncFile> uploadFileList,
								List<FileSyncFile> downloadCompleteFileList,
								List<FileSyncFile> uploadCompleteFileList,
								long downloadTotalLength, long uploadTotalLength) {

						}

						@Override
						public void onPostExecute(
								List<FileSyncFile> downloadSuccessFileList,
								List<FileSyncFile> downloadFailFileList,
								List<FileSyncFile> uploadSuccessFileList,
								List<FileSyncFile> uploadFailFileList,
								List<FileSyncFile> removeFailFileList,
								List<FileSyncFile> removeSuccessFileList) {

							fileSyncSizeDropbox.uploadSuccessSize += uploadSuccessFileList
									.size();
							fileSyncSizeDropbox.uploadFailSize += uploadFailFileList
									.size();
							fileSyncSizeDropbox.removeSuccessSize += removeSuccessFileList
									.size();
							fileSyncSizeDropbox.removeFailSize += removeFailFileList
									.size();

							if (mfileSyncHost.isHideNotification == false) {
								showCompleteNotification(
										smallIcon,
										downloadSuccessFileList.size(),
										downloadFailFileList.size(),
										fileSyncSizeDropbox.uploadSuccessSize,
										fileSyncSizeDropbox.uploadFailSize,
										fileSyncSizeDropbox.removeSuccessSize,
										fileSyncSizeDropbox.removeFailSize,
										dropboxNotifyId, profileName, profileID);
							}
						}
					});
				}
			});
		} else if (mfileSyncHost instanceof FileSyncHostGoogleDrive) {
			final int smallIcon = R.drawable.ic_googledrive_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			SharedPreferences prefs = getSharedPreferences("account_picker", MODE_PRIVATE);
			String accountName = prefs.getString("account_name", null);
			GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(getBaseContext(),
					Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
			mCredential.setSelectedAccountName(accountName);
			com.google.api.services.drive.Drive mService = new com.google.api.services.drive.Drive.Builder(
					AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential)
					.setRootUrl(DriveEndpoint.rootUrl()).build();
			mfileSyncHost.setAPI(getBaseContext(), mService);
			
			mfileSyncHost.autoUploadFileSync(mAbsolutePath, path, action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {

				@Override
				public void onProgressUpdate(
						List<FileSyncFile> downloadFileList,
						List<FileSyncFile> uploadFileList,
						List<FileSyncFile> downloadCompleteFileList,
						List<FileSyncFile> uploadCompleteFileList,
						long downloadTotalLength, long uploadTotalLength) {
				}
	
				@Override
				public void onPostExecute(
						List<FileSyncFile> downloadSuccessFileList,
						List<FileSyncFile> downloadFailFileList,
						List<FileSyncFile> uploadSuccessFileList,
						List<FileSyncFile> uploadFailFileList,
						List<FileSyncFile> removeFailFileList,
						List<FileSyncFile> removeSuccessFileList) {

					fileSyncSizeGoogleDrive.uploadSuccessSize += uploadSuccessFileList
							.size();
					fileSyncSizeGoogleDrive.uploadFailSize += uploadFailFileList
							.size();
					fileSyncSizeGoogleDrive.removeSuccessSize += removeSuccessFileList
							.size();
					fileSyncSizeGoogleDrive.removeFailSize += removeFailFileList
							.size();
	
					if (mfileSyncHost.isHideNotification == false) {
						showCompleteNotification(smallIcon,
								downloadSuccessFileList.size(),
								downloadFailFileList.size(),
								fileSyncSizeGoogleDrive.uploadSuccessSize,
								fileSyncSizeGoogleDrive.uploadFailSize,
								fileSyncSizeGoogleDrive.removeSuccessSize,
								fileSyncSizeGoogleDrive.removeFailSize,
								googleDriveNotifyId, profileName, profileID);
					}
				};
			});
			
		} else if (mfileSyncHost instanceof FileSyncHostOneDrive) {
			final int smallIcon = R.drawable.ic_onedrive_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			mfileSyncHost.getAccount(null, getBaseContext(), new FileSyncHost.CallbackGetAccount() {

				@Override
				public void onPostExecute(final String accountName, final boolean isActive) {
					mfileSyncHost.autoUploadFileSync(mAbsolutePath, path, action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {

						@Override
						public void onProgressUpdate(
								List<FileSyncFile> downloadFileList,
								List<FileSyncFile> uploadFileList,
								List<FileSyncFile> downloadCompleteFileList,
								List<FileSyncFile> uploadCompleteFileList,
								long downloadTotalLength, long uploadTotalLength) {

						}

						@Override
						public void onPostExecute(
								List<FileSyncFile> downloadSuccessFileList,
								List<FileSyncFile> downloadFailFileList,
								List<FileSyncFile> uploadSuccessFileList,
								List<FileSyncFile> uploadFailFileList,
								List<FileSyncFile> removeFailFileList,
								List<FileSyncFile> removeSuccessFileList) {							

							fileSyncSizeOneDrive.uploadSuccessSize += uploadSuccessFileList
									.size();
							fileSyncSizeOneDrive.uploadFailSize += uploadFailFileList
									.size();
							fileSyncSizeOneDrive.removeSuccessSize += removeSuccessFileList
									.size();
							fileSyncSizeOneDrive.removeFailSize += removeFailFileList
									.size();							

							// Logs the OneDrive running totals after each upload completes.
							Log.i("devuser ------SDCardListener onEvent onPostExecute RM: ",
								"US:" +
								fileSyncSizeOneDrive.uploadSuccessSize +
								"/UF:" +
								fileSyncSizeOneDrive.uploadFailSize +
								"/RS:" +
								fileSyncSizeOneDrive.removeSuccessSize +
								"/RF:" +
								fileSyncSizeOneDrive.removeFailSize);

							if (mfileSyncHost.isHideNotification == false) {
								showCompleteNotification(
										smallIcon,
										downloadSuccessFileList.size(),
										downloadFailFileList.size(),
										fileSyncSizeOneDrive.uploadSuccessSize,
										fileSyncSizeOneDrive.uploadFailSize,
										fileSyncSizeOneDrive.removeSuccessSize,
										fileSyncSizeOneDrive.removeFailSize,
										oneDriveNotifyId, profileName, profileID);
							}
						}
					});
				}
			});
		} else if (mfileSyncHost instanceof FileSyncHostSamba) {
			mfileSyncHost.getProfile(mfileSyncHost, getBaseContext());
			final int smallIcon = R.drawable.ic_samba_white;
			final String profileName = mfileSyncHost.profileName;
			final int profileID = mfileSyncHost.profileID;
			mfileSyncHost.setAPI(getBaseContext(), null);
			mfileSyncHost.autoUploadFileSync(mAbsolutePath, path,action, mfileSyncHost,new FileSyncHost.CallbackAutoSync() {
	
				@Override
				public void onProgressUpdate(
						List<FileSyncFile> downloadFileList,
						List<FileSyncFile> uploadFileList,
						List<FileSyncFile> downloadCompleteFileList,
						List<FileSyncFile> uploadCompleteFileList,
						long downloadTotalLength, long uploadTotalLength) {
				}
	
				@Override
				public void onPostExecute(
						List<FileSyncFile> downloadSuccessFileList,
						List<FileSyncFile> downloadFailFileList,
						List<FileSyncFile> uploadSuccessFileList,
						List<FileSyncFile> uploadFailFileList,
						List<FileSyncFile> removeFailFileList,
						List<FileSyncFile> removeSuccessFileList) {

					fileSyncSizeSamba.uploadSuccessSize += uploadSuccessFileList
							.size();
					fileSyncSizeSamba.uploadFailSize += uploadFailFileList.size();
					fileSyncSizeSamba.removeSuccessSize += removeSuccessFileList
							.size();
					fileSyncSizeSamba.removeFailSize += removeFailFileList.size();

					if (mfileSyncHost.isHideNotification == false) {
						showCompleteNotification(smallIcon,
								downloadSuccessFileList.size(),
								downloadFailFileList.size(),
								fileSyncSizeSamba.uploadSuccessSize,
								fileSyncSizeSamba.uploadFailSize,
								fileSyncSizeSamba.removeSuccessSize,
								fileSyncSizeSamba.removeFailSize, sambaNotifyId,
								profileName, profileID);
					}
				}
			});
		}
	}

	/**
	 * Zeroes the counters in place and returns the same object, so the callers' assignments leave
	 * the field pointing at the same object.
	 */
	public FileSyncSize setSize(FileSyncSize fileSyncSize) {
		fileSyncSize.uploadSuccessSize = 0;
		fileSyncSize.uploadFailSize = 0;
		fileSyncSize.removeSuccessSize = 0;
		fileSyncSize.removeFailSize = 0;
		return fileSyncSize;
	}

	/**
	 * Starts a full automatic sync through FileSyncService for each profile whose lastModifiedDate
	 * is ten minutes old or more and that does not use timed sync.
	 */
	public class runCheckCloudAutoSyncTimerTask extends TimerTask {
		@Override
		public void run() {
			Date nowDate, lastDate;
			Long lastD, nowD, timeP;
			List<FileSyncHost> mFileSyncHostList = mDatabaseHelper
					.getProfileList();
			List<Integer> pauseSyncList = new ArrayList<Integer>();
			// A null or empty profile list makes the pass do nothing.
			if (!(mFileSyncHostList == null || mFileSyncHostList.size() <= 0)) {
				for (int i = 0; i < mFileSyncHostList.size(); i++) {
					// A date that fails to parse skips only that profile; the others are still
					// checked.
					try {
						FileSyncHost mFileSyncHost = mFileSyncHostList.get(i);
						nowDate = new Date();
						lastDate = dateFormat
								.parse(mFileSyncHost.lastModifiedDate);
						lastD = lastDate.getTime();
						nowD = nowDate.getTime();
						timeP = nowD - lastD;
						// 10 mins = 600000
						//用来确定数据变更时间是否超过十分钟
						if ((timeP >= 600000) && (!mFileSyncHost.isTimingSync)) {
							pauseSyncList.add(mFileSyncHost.profileID);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				try {
					if (pauseSyncList.size() > 0) {
						for (int i = 0; i < pauseSyncList.size(); i++) {
							// Reloads each queued profile from storage, so its status and Wi-Fi
							// setting are current when checked.
							FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(pauseSyncList.get(i));
							try {
								if (isWifiAvailabe(fileSyncHost)) {
									// Only a profile with status STOP is started, so one already
									// running or starting is left as it is.
									if (fileSyncHost.syncStatus == FileSyncHost.STOP) {
										fileSyncHost.syncStatus = FileSyncHost.TO_START;
										fileSyncHost.fileSyncType = FileSyncHost.AUTO;
										// Resetting the date to now restarts the ten-minute
										// window, so the profile is not queued again on the next
										// pass.
										fileSyncHost.lastModifiedDate = FileSyncHost.dateFormat
												.format(new Date());
										mDatabaseHelper
												.setProfileHeader(fileSyncHost);
										// Zeroes the totals of this host type, so the next notices
										// count from the start of this sync.
										if (fileSyncHost instanceof FileSyncHostDropbox) {
											fileSyncSizeDropbox = setSize(fileSyncSizeDropbox);
										} else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
											fileSyncSizeGoogleDrive = setSize(fileSyncSizeGoogleDrive);
										} else if (fileSyncHost instanceof FileSyncHostOneDrive) {
											fileSyncSizeOneDrive = setSize(fileSyncSizeOneDrive);
										} else if (fileSyncHost instanceof FileSyncHostSamba) {
											fileSyncSizeSamba = setSize(fileSyncSizeSamba);
										} 
										// The profile goes to FileSyncService as a Serializable
										// extra with FuncType "StartFileSync".
										Intent intent = new Intent(
												mContext,
												FileSyncService.class);
										Bundle bundle = new Bundle();
										bundle.putSerializable(
												"FileSyncHost", fileSyncHost);
										intent.putExtras(bundle);
										intent.putExtra("FuncType",
												"StartFileSync");
										mContext.startService(intent);
									}
								} else {
									// Without the Wi-Fi the profile requires, the profile is set
									// to stop instead of started.
									fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
									fileSyncHost.stopFileSync();
								}
							} catch (Exception e) {
								// Any failure while starting also sets the profile to stop, and
								// the loop goes on with the next queued id.
								e.printStackTrace();
								Log.w(TAG, fileSyncHost.profileID + "e:" + e);
								fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
								fileSyncHost.stopFileSync();
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.w(TAG,pauseSyncList + "e:" + e);
				}

			}

		}
	}

	/**
	 * Every 30 s, sets up observers for profiles not yet observed, and rebuilds them when the flag
	 * is set but this instance holds none for the profile.
	 */
	public class runCheckLocalAutoSyncTimerTask extends TimerTask {
		@Override
		public void run() {
			// Reads only profile headers, which carry the isFileObserver flag checked below.
			List<FileSyncHost> mFileSyncHostList = mDatabaseHelper.getProfileListHeader();
			List<FileSyncFolder> localSyncFolder;
			if (!(mFileSyncHostList == null || mFileSyncHostList.size() <= 0)) {
				for (int i = 0; i < mFileSyncHostList.size(); i++) {
					try {
						FileSyncHost fileSyncHost = mFileSyncHostList.get(i);
						// A profile not yet marked as observed gets its totals reset and observers
						// created for every local folder.
						if (!fileSyncHost.isFileObserver) {
							// reset the counters of this host's type before observing its folders
							if (fileSyncHost instanceof FileSyncHostDropbox) {
								fileSyncSizeDropbox = setSize(fileSyncSizeDropbox);
							} else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
								fileSyncSizeGoogleDrive = setSize(fileSyncSizeGoogleDrive);
							} else if (fileSyncHost instanceof FileSyncHostOneDrive) {
								fileSyncSizeOneDrive = setSize(fileSyncSizeOneDrive);
							} else if (fileSyncHost instanceof FileSyncHostSamba) {
								fileSyncSizeSamba = setSize(fileSyncSizeSamba);
							} 
							
							// Read before the flag is saved; the flag is written first, so an
							// exception while creating observers leaves the profile marked, and
							// the rebuild check below handles it on a later pass.
							localSyncFolder = mDatabaseHelper.getLocalFolder(fileSyncHost.profileID);
							fileSyncHost.isFileObserver = true;
							mDatabaseHelper.setProfileHeader(fileSyncHost);
							
							
							for (int j = 0; j < localSyncFolder.size(); j++) {
								FileSyncFolder localFileFolder = localSyncFolder.get(j);
								Log.i(TAG,fileSyncHost.profileName + ":" + localFileFolder.folderPath + "/"
												+ fileSyncHost.profileID);
								// The folder root gets its own observer, and setFileObserver adds
								// one for each subfolder beneath it.
								SDCardListener fileObserver = new SDCardListener(
										localFileFolder.folderPath,
										fileSyncHost);
								mFileObserverList.add(fileObserver);
								setFileObserver(localFileFolder.folderPath,fileSyncHost);
								// Starts every observer in the list, including those of other
								// profiles, after each folder is added.
								for (SDCardListener observer : mFileObserverList) {
									observer.startWatching();
								}
							}
						}
						// Catches profiles flagged as observed in storage while this service has
						// no observers for them, e.g. after the system recreated it. The totals are
						// not reset on this path.
						boolean isObserved = false;
						// True when any observer in this instance belongs to the profile.
						for (SDCardListener observer : mFileObserverList) {
							isObserved = isObserved || observer.getProfileId() == fileSyncHost.profileID;
						}
						// After the block above, this matches only when the profile has no local
						// folders, in which case the flag is saved again on each pass with nothing
						// to watch, or when its flag was already set in storage with no observers
						// here.
						if ((fileSyncHost.isFileObserver) && !isObserved) {
							localSyncFolder = mDatabaseHelper.getLocalFolder(fileSyncHost.profileID);
							fileSyncHost.isFileObserver = true;
							mDatabaseHelper.setProfileHeader(fileSyncHost);
							
							
							for (int j = 0; j < localSyncFolder.size(); j++) {
								FileSyncFolder localFileFolder = localSyncFolder.get(j);
								Log.i(TAG,fileSyncHost.profileName + ":" + localFileFolder.folderPath + "/"
												+ fileSyncHost.profileID);
								SDCardListener fileObserver = new SDCardListener(
										localFileFolder.folderPath,
										fileSyncHost);
								mFileObserverList.add(fileObserver);
								setFileObserver(localFileFolder.folderPath,fileSyncHost);
								for (SDCardListener observer : mFileObserverList) {
									observer.startWatching();
								}
							}
						}
						

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

	}


}
