/*
 * Runs as a sticky foreground service that every 10 seconds reads all sync profiles from the
 * database. It picks those due either at a daily set time or after their interval since
 * lastModifiedDate, and starts FileSyncService for each due profile that is stopped and allowed on
 * the current network. onCreate treats a nonzero IsTimingSync preference, which onStart sets to 1
 * and only onCreate clears, as a run that did not end normally; it then deletes failed files and
 * cancels running file records before any tick.
 */
package com.lanritec.PegaTag.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CheckTimingSyncService extends Service {
	private String TAG = "CheckTimingSyncService";
	protected Context mContext;
	protected Notification notification;
	protected NotificationManager mNotificationManager;
	protected String dropboxNotifyId;
	protected String googleDriveNotifyId;
	protected String oneDriveNotifyId;
	protected String sambaNotifyId;
	protected Timer runCheckTimingSyncTimer = new Timer(true);
	/**
	 * Must match the text stored in lastModifiedDate; a parse failure skips only that profile for
	 * this tick.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Parses only hours and minutes, so both the set time and the current time land on the same
	 * base day and compare as times of day.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm");
	private FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;

	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		Fabric.with(this, new Crashlytics());
		mContext = this.getBaseContext();
		mDatabaseHelper =FileSyncDatabaseHelper.DatabaseHelper.getInstance(mContext);
		if(Utils.getPreferences("IsTimingSync", mContext) != 0){
			Log.i(TAG, "did not close normal");
			deleteFailFile();
			// Cleanup runs before the flag is cleared, so a crash during it leaves the flag set
			// and repeats the cleanup on the next create.
			mDatabaseHelper.cancelRunningFile();
			
			Utils.setPreferences("IsTimingSync", 0, getBaseContext());
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		dropboxNotifyId = getNotifyId(1);
		googleDriveNotifyId = getNotifyId(2);
		oneDriveNotifyId = getNotifyId(3);
		sambaNotifyId = getNotifyId(4);
		
		// A repeated start replaces the schedule of the last one instead of adding another.
		runCheckTimingSyncTimer.cancel();
		runCheckTimingSyncTimer = new Timer(true);
		
		Runnable runCheckTimingSyncThread = new Runnable() {

			@Override
			public void run() {
				// First tick after 10 seconds, then about every 10 seconds, measured from when the
				// previous tick actually ran.
				runCheckTimingSyncTimer.schedule(
						new runCheckTimingSyncTimerTask(), 10000, 10000);
			}

		};

		Thread thread = new Thread(runCheckTimingSyncThread);
		thread.start();
		Utils.setPreferences("IsTimingSync", 1, mContext);
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(TAG, "onStartCommand");
		// The base onStartCommand calls onStart, so the timer and flag are set up before
		// startForeground.
		super.onStartCommand(intent, flags, startId);

		notification = new Notification();
		// A foreground id must not be 0; this one lies above the six-digit ids of getNotifyId.
		startForeground(1000003, notification);
		return START_STICKY;
	}
	
	public void onDestroy() {
		Log.i(TAG, "Destroy");
		super.onDestroy();
		runCheckTimingSyncTimer.cancel();
		stopForeground(true);
	}
	
	protected String getNotifyId(int id) {
		Long tsLong = (new Date().getTime()) + id;
		String ts = tsLong.toString();
		ts = ts.substring(7);
		return ts;
	}

	public class runCheckTimingSyncTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i("alex ------runCheckTimingSyncTimerTask : ","run..." + dateFormat.format(new Date()) );
			// Every profile is checked on every tick; due ids are collected first and each profile
			// is reloaded by id before starting.
			List<FileSyncHost> mFileSyncHostList = mDatabaseHelper.getProfileList();
			ArrayList<Integer> list = new ArrayList<Integer>();
			if (mFileSyncHostList != null && mFileSyncHostList.size() > 0) {
				for (int i = 0; i < mFileSyncHostList.size(); i++) {
					try {
						FileSyncHost mFileSyncHost = mFileSyncHostList.get(i);
						Long frequency = 0L;
						// last update time
						Date nowDate = new Date();
						Date lastDate = dateFormat
								.parse(mFileSyncHost.lastModifiedDate);
						Long lastD = lastDate.getTime();
						// current time
						Long nowD = nowDate.getTime();
						// calculates the time interval
						Long timeP = nowD - lastD;
						if (mFileSyncHost.timingSyncType == FileSyncHost.TIMING) {
							String nowTimeText = timeFormat.format(nowDate);
							Long setTimeDate = timeFormat
									.parse(mFileSyncHost.syncTimeHour
											+ ":" + mFileSyncHost.syncTimeMinute).getTime();
							Long nowTime = timeFormat.parse(nowTimeText).getTime();
							// due if the set time passed within the last minute
							if(nowTime >= setTimeDate && (nowTime - setTimeDate) <= 60000){
								list.add(mFileSyncHost.profileID);
							}
						}
						else{
							// The long literal keeps each product in long arithmetic; 2 hours
							// gives 2*60*60*1000 = 7200000 ms. An unknown unit leaves frequency at
							// 0, so the profile is due on every tick whenever lastModifiedDate is
							// not in the future.
							if (mFileSyncHost.frequencyUnit == FileSyncHost.MINUTE) {
								// minute
								frequency = mFileSyncHost.frequency * 60L * 1000;
							} else if (mFileSyncHost.frequencyUnit == FileSyncHost.HOUR) {
								// hour
								frequency = mFileSyncHost.frequency * 60L * 60 * 1000;

							} else if (mFileSyncHost.frequencyUnit == FileSyncHost.DAY) {
								// day
								frequency = mFileSyncHost.frequency * 24L * 60 * 60 * 1000;
							}
							
							if (timeP >= frequency) {
								list.add(mFileSyncHost.profileID);
							}
						}
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				try {
					if (list != null && list.size() > 0) {
						Log.i("alex ------check service 1: ","need to run list:" + list);
						
						for (int i = 0; i < list.size(); i++) {
							// Reloading by id gives the stored state, so a profile already moved
							// out of STOP by an earlier tick is not started again.
							FileSyncHost fileSyncHost = mDatabaseHelper.getProfileById(list
									.get(i));
							try {
								if (isWifiAvailabe(fileSyncHost)) {
									if (fileSyncHost.syncStatus == FileSyncHost.STOP) {
										fileSyncHost.syncStatus = FileSyncHost.TO_START;
										// Stamping lastModifiedDate with now and saving it before
										// starting the service restarts the interval count, so the
										// next interval check measures from this start.
										fileSyncHost.lastModifiedDate = FileSyncHost.dateFormat
												.format(new Date());
										mDatabaseHelper.setProfileHeader(fileSyncHost);
										//get the latest local folder and remote folder
										fileSyncHost.localSyncFolder = mDatabaseHelper.getLocalFolder(fileSyncHost.profileID);
										fileSyncHost.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(fileSyncHost.profileID);

										Log.i("alex ------check service 2: ","start run:" + fileSyncHost.profileID + ":" +fileSyncHost.profileName);
										// FileSyncService receives the whole profile as a
										// serialized extra and the action in FuncType.
										Intent intent = new Intent(mContext,FileSyncService.class);
										Bundle bundle = new Bundle(); 
										bundle.putSerializable("FileSyncHost", fileSyncHost); 
										intent.putExtras( bundle); 
										intent.putExtra("FuncType", "StartFileSync");
								
										mContext.startService(intent);
									}
								} else {
									Log.i("alex ------check service 2: ", "2:"+ "wifi not avialable");
									// When Wi-Fi is required but absent, a due profile is set to
									// TO_STOP and stopFileSync is called, whatever its current
									// status.
									fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
									fileSyncHost.stopFileSync();
								}
							} catch(Exception e){
								e.printStackTrace();
								Log.w("alex ------runCheckTimingSyncTimerTask 1: ", fileSyncHost.profileID + "e:" +e);
								fileSyncHost.syncStatus = FileSyncHost.TO_STOP;
								fileSyncHost.stopFileSync();
							}
						}
					}
				} catch (Exception e) {
					 e.printStackTrace();
					 Log.w("alex ------runCheckTimingSyncTimerTask 2: ", list + "e:"+e);
				} 
			}
		}
	}
	
	/**
	 * Deletes every path returned by getFailFile(0); the try wraps the whole loop, so one
	 * exception stops the remaining deletions, and a false result from delete is ignored.
	 */
	private void deleteFailFile(){
		try{
			List<String> failFileList = mDatabaseHelper.getFailFile(0);
			Log.i(TAG, "size:" + failFileList.size());
			for (int i = 0; i < failFileList.size(); i++) {
				File localFile = new File(failFileList.get(i));
				localFile.delete();
			}
		}
		catch (Exception e)
        {
                e.printStackTrace();
        }
	}
	
	/**
	 * Returns true when the profile does not require Wi-Fi; otherwise only when Wi-Fi is enabled
	 * and the active network is connected and reports the type name WIFI. Any exception yields
	 * false.
	 */
	protected boolean isWifiAvailabe(FileSyncHost fileSyncHost) {
		boolean canSync = false;
		try {
			if (fileSyncHost.isWifiSync) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				WifiManager wm = (WifiManager) mContext
						.getSystemService(Context.WIFI_SERVICE);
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
		} catch(Exception e){
			e.printStackTrace();
			Log.w("alex ------isWifiAvailabe: ","e:" + e);
		}
		return canSync;
	}
}
