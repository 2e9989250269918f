/*
 * Schedules AlarmManager alarms that start FileSyncService for sync profiles, plus a repeating
 * broadcast that lets FileSyncReceiver restart its watchdog services. Each profile gets its own
 * PendingIntent keyed by profileID, carrying the serialized FileSyncHost and FuncType
 * StartFileSync. Any earlier alarm for that id is cancelled before a new one is set, and profiles
 * with neither timing nor auto sync are cancelled instead. Timing profiles fire daily at a set
 * hour and minute, or every N minutes, hours or days after lastModifiedDate. Auto-sync-only
 * profiles fire every ten minutes after it. The static manager, pendingIntent, triggerAtTime and
 * intervalMillis are scratch values that each call overwrites.
 */
package com.lanritec.PegaTag.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;

public class FileSyncPolling {

	private static PendingIntent pendingIntent;
	private static AlarmManager manager;
	private static long triggerAtTime, intervalMillis;	
	/**
	 * lastModifiedDate must match this pattern, or parse throws and that profile gets no alarm.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static String TAG = FileSyncPolling.class.getSimpleName();
	private static FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;

	protected Context mContext;
	/**
	 * Daemon timer, so its thread does not by itself keep the VM running.
	 */
	protected Timer runCheckSpaceTimer = new Timer(
			true);
	protected NotificationManager mNotificationManager;
	protected Notification notification;
	protected String localNotifyId;
	protected String sambaNotifyId;
	protected String dropboxNotifyId;
	protected String googleDriveNotifyId;
	protected String oneDriveNotifyId;

	/**
	 * Reads every stored profile and reschedules or cancels each one; an exception for one profile
	 * is printed and the loop moves on to the next.
	 */
	public static void startPollingService(Context context) {
		
		mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
		List<FileSyncHost> mFileSyncHostList = mDatabaseHelper.getSyncProfileList();

		//AlarmManagerService
		if(mFileSyncHostList != null && mFileSyncHostList.size() >0){
			for(int i= 0;i< mFileSyncHostList.size();i++){
				FileSyncHost mFileSyncHost = null;
				try {

					mFileSyncHost = mFileSyncHostList.get(i);
					if(mFileSyncHost.isTimingSync || mFileSyncHost.isAutoSync){
						manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						Intent intent = new Intent(context, FileSyncService.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("FileSyncHost", mFileSyncHost);
						intent.putExtras(bundle);
						intent.putExtra("FuncType", "StartFileSync");
						intent.putExtra("SyncType", "AlarmManager");
						// The request code profileID keeps each profile's PendingIntent distinct.
						// FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and cancel
						// then clears any alarm already set with it.
						pendingIntent = PendingIntent.getService(context, mFileSyncHost.profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						manager.cancel(pendingIntent);
						
						if(mFileSyncHost.isTimingSync){
							if(mFileSyncHost.timingSyncType == FileSyncHost.TIMING){//Daily
							    // Example: with 08:30 set and the time now 09:00, today's 08:30
							    // has passed, so the first alarm is 08:30 tomorrow, repeating
							    // every 86,400,000 ms. Seconds and milliseconds keep the current
							    // time's values.
							    Calendar c = Calendar.getInstance(); 
							    c.set(Calendar.HOUR_OF_DAY,mFileSyncHost.syncTimeHour);  
							    c.set(Calendar.MINUTE,mFileSyncHost.syncTimeMinute);  
							    if(c.getTimeInMillis() <= System.currentTimeMillis()){
							    	c.add(Calendar.DATE, 1);
							    }
								manager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), 1000 * 60 * 60 * 24 , pendingIntent);
							}else{
								if(mFileSyncHost.frequencyUnit == FileSyncHost.MINUTE){
									// The 1000L keeps the math in long: 30 DAY units are
									// 2,592,000,000 ms, past the int range; 2 HOUR units give
									// 7,200,000 ms. A unit matching none of the three leaves
									// intervalMillis at the value from an earlier profile or call.
									intervalMillis = 1000L * 60 * mFileSyncHost.frequency; //Minute
								}else if(mFileSyncHost.frequencyUnit == FileSyncHost.HOUR){
									intervalMillis =  1000L * 60 * 60 * mFileSyncHost.frequency; //Hour
	
								}else if(mFileSyncHost.frequencyUnit == FileSyncHost.DAY){
									intervalMillis =  1000L * 60 * 60 * 24 * mFileSyncHost.frequency; //Date
								}
								// The first alarm is one interval after the last modification; if
								// that moment is already past, AlarmManager fires it at once.
								triggerAtTime = dateFormat.parse(mFileSyncHost.lastModifiedDate).getTime();
								manager.setRepeating(AlarmManager.RTC, triggerAtTime + intervalMillis, intervalMillis, pendingIntent);
							}
						}
						else{
							triggerAtTime = dateFormat.parse(mFileSyncHost.lastModifiedDate).getTime();
		            		// Auto sync alone polls every 600,000 ms, ten minutes, counted from
		            		// lastModifiedDate.
		            		intervalMillis = 1000 * 60 * 10;

							manager.setRepeating(AlarmManager.RTC, triggerAtTime + intervalMillis, intervalMillis, pendingIntent);
						}
					}
					else{
						stopPollingServiceByID(context,mFileSyncHost.profileID);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Applies the same scheduling to one profile, reloaded by id so the alarm carries the stored
	 * settings rather than the passed-in copy. A failed load or date parse is printed and ignored.
	 */
	public static void startPollingServiceByID(Context context, FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper, FileSyncHost fileSyncHost) {

		FileSyncHost mFileSyncHost = null;

		try {
			mFileSyncHost = mDatabaseHelper.getProfileById(fileSyncHost.profileID);
			Log.i(TAG, "startPollingService:" + mFileSyncHost.profileID + "/" + mFileSyncHost.isTimingSync);

			if(mFileSyncHost.isTimingSync || mFileSyncHost.isAutoSync){
			
				manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
				Intent intent = new Intent(context, FileSyncService.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("FileSyncHost", mFileSyncHost);
				intent.putExtras(bundle);
				intent.putExtra("FuncType", "StartFileSync");
				intent.putExtra("SyncType", "AlarmManager");
				pendingIntent = PendingIntent.getService(context, mFileSyncHost.profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				manager.cancel(pendingIntent);
				
				if(mFileSyncHost.isTimingSync){
					if(mFileSyncHost.timingSyncType == FileSyncHost.TIMING){//Daily
					    Calendar c = Calendar.getInstance(); 
					    c.set(Calendar.HOUR_OF_DAY,mFileSyncHost.syncTimeHour);  
					    c.set(Calendar.MINUTE,mFileSyncHost.syncTimeMinute);  
					    if(c.getTimeInMillis() <= System.currentTimeMillis()){
					    	c.add(Calendar.DATE, 1);
					    }
						
						Log.i(TAG, "startPollingService TIMING:" + mFileSyncHost.profileID + "/" + c.getTimeInMillis() +  "/1440");
						manager.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), 1000 * 60 * 60 * 24 , pendingIntent);
					}else{
						if(mFileSyncHost.frequencyUnit == FileSyncHost.MINUTE){
							intervalMillis = 1000L * 60 * mFileSyncHost.frequency; //Minute
						}else if(mFileSyncHost.frequencyUnit == FileSyncHost.HOUR){
							intervalMillis =  1000L * 60 * 60 * mFileSyncHost.frequency; //Hour

						}else if(mFileSyncHost.frequencyUnit == FileSyncHost.DAY){
							intervalMillis =  1000L * 60 * 60 * 24 * mFileSyncHost.frequency; //Date
						}
						triggerAtTime = dateFormat.parse(mFileSyncHost.lastModifiedDate).getTime();
						Log.i(TAG, "startPollingService FERQUENCY:" + mFileSyncHost.profileID + "/" + triggerAtTime +  "/" + intervalMillis/1000/60);

						manager.setRepeating(AlarmManager.RTC, triggerAtTime + intervalMillis, intervalMillis, pendingIntent);
					}
				}
				else{
					triggerAtTime = dateFormat.parse(mFileSyncHost.lastModifiedDate).getTime();
            		intervalMillis = 1000 * 60 * 10;
					Log.i(TAG, "startPollingService AUTO:" + mFileSyncHost.profileID + "/" + triggerAtTime +  "/" + intervalMillis/1000/60);

					manager.setRepeating(AlarmManager.RTC, triggerAtTime + intervalMillis, intervalMillis, pendingIntent);

				}
				
			}else{
				stopPollingServiceByID(context, fileSyncHost.profileID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PendingIntent matching ignores extras, so this intent without the profile bundle, with the
	 * same component and request code, still finds and cancels the alarm set above.
	 */
	public static void stopPollingServiceByID(Context context, int profileID) {
		Log.i(TAG, "stopPollingServiceByID:" + profileID);

		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, FileSyncService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, profileID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		manager.cancel(pendingIntent);
	}
	
	/**
	 * Broadcasts CHECKSERVICE to FileSyncReceiver at once and then every 10,000 ms. The fixed
	 * request code 0 plus the cancel keep a single such alarm.
	 */
	public static void startPollingBroadcast(Context context) {

		manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, FileSyncReceiver.class);
		intent.setAction(FileSyncReceiver.CHECKSERVICE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		manager.cancel(pendingIntent);
		manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
				10000, pendingIntent);

	}

	/**
	 * Labels a host by subclass; anything not Dropbox, Google Drive or OneDrive, including the
	 * local host, is reported as SAMBA.
	 */
	private static String getHostType(FileSyncHost mFileSyncHost){
		String host;		
		
		if(mFileSyncHost instanceof FileSyncHostDropbox){
			host = "DROPBOX";
		}else if(mFileSyncHost instanceof FileSyncHostGoogleDrive){
			host = "GOOGLEDRIVE";		
		}else if(mFileSyncHost instanceof FileSyncHostOneDrive){
			host = "ONEDRIVE";		
		}else{
			host = "SAMBA";		
		}
		
		return host;
	}
}
