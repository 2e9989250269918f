/*
 * Runs as a sticky foreground service that, every 10 seconds, checks free space on the device and
 * on Dropbox, Google Drive, OneDrive and each Samba profile, and posts a warning notification for
 * a backend whose check reports NOT_ENOUGH_FREE_SPACE. onStart builds one notification id per
 * backend, replaces the timer and records in preferences that checking is on. Each tick creates
 * fresh host objects, loads their profiles and skips any whose space notification setting is off.
 * It then prepares the remote API or account and runs the host's space check, whose callback
 * formats the message and calls showNotification.
 */
package com.lanritec.PegaTag.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lanritec.PegaTag.R;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CheckSpaceService extends Service {
	protected Context mContext;
	protected Notification notification;
	protected NotificationManager mNotificationManager;
	/**
	 * Per-backend notification ids set in onStart; reusing one id makes a new warning for that
	 * backend replace its previous one.
	 */
	protected String dropboxNotifyId;
	protected String googleDriveNotifyId;
	protected String oneDriveNotifyId;
	protected String sambaNotifyId;
	protected String localNotifyId;
	/**
	 * Daemon timer, so it alone does not keep the process running; onStart swaps in a new one and
	 * onDestroy cancels it.
	 */
	protected Timer runCheckSpaceTimer = new Timer(true);
	private SimpleDateFormat dateFormat;
	private String TAG = "CheckSpaceService";

	public CheckSpaceService() {
		super();
		dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
	}

	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		// Kept for the timer callbacks and showNotification, which run later on the timer thread.
		mContext = this.getBaseContext();

	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		dropboxNotifyId = getNotifyId(1);
		googleDriveNotifyId = getNotifyId(2);
		oneDriveNotifyId = getNotifyId(3);
		sambaNotifyId = getNotifyId(4);
		localNotifyId = getNotifyId(5);
		// A repeated start replaces the schedule of the last one instead of adding another.
		runCheckSpaceTimer.cancel();
		runCheckSpaceTimer = new Timer(true);
		Runnable runCheckSpaceThread = new Runnable() {

			@Override
			public void run() {
				// The first check runs 10 seconds after scheduling and then about every 10
				// seconds, measured from when the previous tick actually ran, since a Timer runs
				// all its tasks on one thread.
				runCheckSpaceTimer.schedule(new runCheckSpaceTimerTask(),
						10000, 10000);
			}

		};

		Thread thread = new Thread(runCheckSpaceThread);
		thread.start();
		Utils.setPreferences("IsSpaceChecking", 1, mContext);
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		// The base onStartCommand calls onStart, so the ids, timer and preference flag are set up
		// here, before startForeground runs.
		super.onStartCommand(intent, flags, startId);

		notification = new Notification();
		// A foreground id must not be 0; this one lies above the six-digit ids of getNotifyId.
		startForeground(1000002, notification);
		// START_STICKY asks the system to recreate the service after it is killed, which repeats
		// onStart and so rebuilds the timer.
		return START_STICKY;
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks before the foreground notification is removed.
		runCheckSpaceTimer.cancel();

		stopForeground(true);
	}

	/**
	 * Adds id to the current time in milliseconds and drops the first seven digits, so a 13-digit
	 * count such as 1234567890123 with id 2 becomes 1234567890125, cut to "890125". Within one
	 * onStart the clock never goes back and id grows, so the five ids differ unless the last
	 * digits roll over between calls.
	 */
	protected String getNotifyId(int id) {
		Long tsLong = (new Date().getTime()) + id;
		String ts = tsLong.toString();
		ts = ts.substring(7);
		return ts;
	}
	
	/**
	 * Builds the notification from the custom layout with the given title and message, attaches a
	 * pending intent built from an empty intent, and posts it under notifyId, which must be a
	 * decimal string that fits an int, as getNotifyId returns.
	 */
	protected void showNotification(String notifyId,
			String title, String message) {
		RemoteViews contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_message);
		Notification.Builder builder = new Notification.Builder(mContext);

		contentView.setTextViewText(R.id.notification_message_title, title);
		contentView.setTextViewText(R.id.notification_message_text, message);

		builder.setAutoCancel(true);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContent(contentView);

		Intent startIntent = new Intent();
		
		PendingIntent appIntent = PendingIntent.getActivity(mContext, 0,
				startIntent, 0);
		builder.setContentIntent(appIntent);

		notification = builder.getNotification();
		// FLAG_INSISTENT repeats the alert sound until the notification is cancelled or the
		// notification shade is opened.
		notification.flags = Notification.FLAG_INSISTENT;
		mNotificationManager.notify(Integer.parseInt(notifyId), notification);
	}
	
	/**
	 * Runs once per timer tick on the timer thread; each backend is handled independently, and
	 * only a NOT_ENOUGH_FREE_SPACE result leads to a notification, while null and other errors are
	 * ignored.
	 */
	public class runCheckSpaceTimerTask extends TimerTask {

		@Override
		public void run() {
			FileSyncHostLocal localHost = new FileSyncHostLocal();
			localHost.getProfile(getBaseContext());
			if(localHost.isLocalSpaceNotification) {
				localHost.setAPI(mContext, null);
				localHost.runCheckSpace(new FileSyncHost.CallbackError() {
					
					@Override
					public void onPostExecute(FileSyncError error) {
						if(error != null && error.errorCode == FileSyncError.NOT_ENOUGH_FREE_SPACE){
							String titleStr = (String) getResources().getText(R.string.error_local_not_enough_free_space);
							String messageStr = (String) getResources().getText(R.string.notification_available_space_less);
							String mbStr = (String) getResources().getText(R.string.global_mb);
							// The message is the label, a space, the free space and the MB suffix,
							// so a localFreeSpace of 120 gives the label followed by " 120" and
							// the MB text.
							messageStr = messageStr + " " + localHost.localFreeSpace + mbStr;
							showNotification(localNotifyId, titleStr,
									messageStr	);
						}
					}
				});					
				
			}
			
			FileSyncHostDropbox dropboxHost = new FileSyncHostDropbox();
			dropboxHost.getProfile(getBaseContext());
			if (dropboxHost.isSpaceNotification) {
				// The space check starts from the account callback whether or not isSuccess is
				// true.
				dropboxHost.getAccount(mContext, new FileSyncHost.CallbackGetAccount() {

					@Override
					public void onPostExecute(String account,boolean isSuccess) {
						dropboxHost
								.runCheckSpace(new FileSyncHost.CallbackError() {

									@Override
									public void onPostExecute(
											FileSyncError error) {
										if(error != null && error.errorCode == FileSyncError.NOT_ENOUGH_FREE_SPACE){
											String titleStr = (String) getResources().getText(R.string.error_not_enough_free_space);
											String dropboxStr = (String) getResources().getText(R.string.global_dropbox);
											titleStr = dropboxStr + " " + titleStr;
											String messageStr = (String) getResources().getText(R.string.notification_available_space_less);
											String mbStr = (String) getResources().getText(R.string.global_mb);
											messageStr = messageStr + " " + dropboxHost.freeSpace + mbStr;
											showNotification(dropboxNotifyId, titleStr,
													messageStr	);
										}
									}
								});
					}
				});

			}

			FileSyncHostGoogleDrive googleDriveHost = new FileSyncHostGoogleDrive();
			googleDriveHost.getProfile(getBaseContext());
			if (googleDriveHost.isSpaceNotification) {
				// The account chosen earlier is read from the account_picker preferences and given
				// to an OAuth2 credential with the full Drive scope; the Drive client built from
				// it is handed to the host through setAPI before the check.
				SharedPreferences settings = getSharedPreferences(
						"account_picker",
						Context.MODE_PRIVATE);
				String accountName = settings.getString(
						"account_name", null);
				GoogleAccountCredential mCredential = GoogleAccountCredential
						.usingOAuth2(mContext, Arrays
								.asList(new String[] { "https://www.googleapis.com/auth/drive" }));
				mCredential.setSelectedAccountName(accountName);
				Drive mService = new Drive.Builder(
						AndroidHttp.newCompatibleTransport(),
						new GsonFactory(), mCredential).setRootUrl(DriveEndpoint.rootUrl()).build();
				googleDriveHost.setAPI(mContext, mService);
				
				googleDriveHost.runCheckSpace(new FileSyncHost.CallbackError() {

					@Override
					public void onPostExecute(FileSyncError error) {
						if (error != null && error.errorCode == FileSyncError.NOT_ENOUGH_FREE_SPACE) {
							String titleStr = (String) getResources().getText(
									R.string.error_not_enough_free_space);
							String googledriveStr = (String) getResources()
									.getText(R.string.set_up_type_googledrive_nonspace);
							titleStr = googledriveStr + " " + titleStr;
							String messageStr = (String) getResources().getText(
									R.string.notification_available_space_less);
							String mbStr = (String) getResources().getText(
									R.string.global_mb);
							messageStr = messageStr + " "
									+ googleDriveHost.freeSpace + mbStr;
							showNotification(googleDriveNotifyId, titleStr,
									messageStr);
						}
					}
				});
			}

			FileSyncHostOneDrive oneDriveHost = new FileSyncHostOneDrive();
			oneDriveHost.getProfile(getBaseContext());
			if (oneDriveHost.isSpaceNotification) {

				// As with Dropbox, the account is fetched first and the space check runs inside
				// its callback regardless of isSuccess.
				oneDriveHost.getAccount(null, mContext,
						new FileSyncHost.CallbackGetAccount() {

							@Override
							public void onPostExecute(String account,boolean isSuccess) {
								oneDriveHost
										.runCheckSpace(new FileSyncHost.CallbackError() {

											@Override
											public void onPostExecute(
													FileSyncError error) {
												if(error != null && error.errorCode == FileSyncError.NOT_ENOUGH_FREE_SPACE){
													String titleStr = (String) getResources().getText(R.string.error_not_enough_free_space);
													String onedriveStr = (String) getResources().getText(R.string.global_onedrive);
													titleStr = onedriveStr + " " + titleStr;
													String messageStr = (String) getResources().getText(R.string.notification_available_space_less);
													String mbStr = (String) getResources().getText(R.string.global_mb);
													messageStr = messageStr + " " + oneDriveHost.freeSpace + mbStr;
													showNotification(oneDriveNotifyId, titleStr,
															messageStr	);
												}
											}
										});
							}
						});

			}

			FileSyncHostSamba sambaHost = new FileSyncHostSamba();
			// Loads every Samba profile into fileSyncProfileList; each is then loaded in turn into
			// the same sambaHost before its check.
			sambaHost.getProfileList(getBaseContext());

			if (sambaHost.fileSyncProfileList != null
					&& sambaHost.fileSyncProfileList.size() > 0) {

				for (int i = 0; i < sambaHost.fileSyncProfileList.size(); i++) {
					final FileSyncHost fileSyncHost = (FileSyncHostSamba) sambaHost.fileSyncProfileList
							.get(i);
					sambaHost.getProfile(fileSyncHost, getBaseContext());
					if (sambaHost.isSpaceNotification) {
						sambaHost.setAPI(mContext, null);
						sambaHost.runCheckSpace(new FileSyncHost.CallbackError() {

							@Override
							public void onPostExecute(FileSyncError error) {
								if (error != null
										&& error.errorCode == FileSyncError.NOT_ENOUGH_FREE_SPACE) {
									String titleStr = (String) getResources()
											.getText(
													R.string.error_not_enough_free_space);
									String sambaStr = (String) getResources()
											.getText(R.string.set_up_type_samba);
									titleStr = sambaStr + " " + titleStr;
									String messageStr = (String) getResources()
											.getText(
													R.string.notification_available_space_less);
									String mbStr = (String) getResources()
											.getText(R.string.global_mb);
									messageStr = messageStr + " "
											+ sambaHost.freeSpace + mbStr;

									// All Samba profiles share sambaNotifyId, so a warning for one
									// profile replaces an earlier warning for another.
									showNotification(sambaNotifyId, titleStr,
											messageStr);
								}
							}
						});
					}
				}
			}
		}
	}

}
