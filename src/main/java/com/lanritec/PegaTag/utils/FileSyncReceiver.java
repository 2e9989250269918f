/*
 * Receives broadcasts and turns system events and app actions into work for the sync services. On
 * boot it starts the sync, space-check and auto-sync services and reschedules all alarms through
 * FileSyncPolling. An NDEF tag naming a host starts a manual sync of every profile for that host.
 * CHECK_STATUS, SYNC_START and SYNC_STOP let other components list running profiles and start or
 * stop one by id. CHECKSERVICE, fired every ten seconds by FileSyncPolling.startPollingBroadcast,
 * restarts whichever watchdog service is not running.
 */
package com.lanritec.PegaTag.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileSyncReceiver extends BroadcastReceiver {
	private static final String TAG = "FileSyncReceiver";

	public static final String SYNC_START="com.android.settings.FileSyncSetting.SYNC_START";
	public static final String SYNC_STOP="com.android.settings.FileSyncSetting.SYNC_STOP";
	public static final String CHECK_STATUS="com.android.settings.FileSyncSetting.CHECK_STATUS";
	public static final String EXTRA_DATA="com.android.settings.FileSyncSetting.EXTRA_DATA";
	public static final String CHECKSERVICE= "com.lanritec.PegaTag.CHECKSERVICE";
	/**
	 * Fully qualified class names are required, because isServiceExisted compares them exactly
	 * with running services' class names; CHECKSERVICE then picks the intent by substring.
	 */
	public static final String [] SERVICE = {
		"com.lanritec.PegaTag.utils.CheckAutoSyncService",
		"com.lanritec.PegaTag.utils.CheckSpaceService"
	};
	public com.lanritec.PegaTag.utils.FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;

	/**
	 * API 17 is needed for Settings.Global in the SYNC_START branch.
	 */
	@TargetApi(17)
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Fetched on every receive, before any branch uses it.
		mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
			Intent sIntent = new Intent(context, FileSyncService.class);
			Intent cIntent = new Intent(context, CheckSpaceService.class);
			Intent autoSyncIntent = new Intent(context, CheckAutoSyncService.class);

			sIntent.putExtra("FuncType", "ReStartFileSync");
			cIntent.putExtra("FuncType", "runCheckSpace");
			autoSyncIntent.putExtra("FuncType", "runAutoSync");
			context.startService(sIntent);
			context.startService(cIntent);
			context.startService(autoSyncIntent);
			FileSyncPolling.startPollingService(context);
			FileSyncPolling.startPollingBroadcast(context);
		}else if(intent.getAction().equals("android.nfc.action.NDEF_DISCOVERED")){

			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if(rawMsgs != null){
				NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage) rawMsgs[i];
				}
				
				// Exactly two messages are expected. The first record of the first must carry the
				// marker payload, and the first record of the second carries the host name. new
				// String decodes the bytes with the platform default charset.
				if(msgs.length == 2){
					if (new String(msgs[0].getRecords()[0].getPayload()).equals("NFC_StartFileSync_HostName")){
						String hostName = new String(msgs[1].getRecords()[0].getPayload());

						List<FileSyncHost> profileList = mDatabaseHelper.getProfileListByHostName(hostName);
						
						for (int i=0 ; i < profileList.size() ; i++){
							FileSyncHost profile = profileList.get(i);
							profile.syncStatus = FileSyncHost.TO_START;
							profile.fileSyncType = FileSyncHost.MANUAL;
							profile.lastModifiedDate = com.lanritec.PegaTag.utils.FileSyncHost.dateFormat.format(new Date());
							// setProfileHeader saves TO_START, MANUAL and the new timestamp and
							// returns the profile used from here on. The folders are then loaded
							// by id so the service receives them with it.
							profile = mDatabaseHelper.setProfileHeader(profile);
							profile.localSyncFolder = mDatabaseHelper.getLocalFolder(profile.profileID);
							profile.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(profile.profileID);
							Intent sintent = new Intent(context, FileSyncService.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("FileSyncHost", profile);
							sintent.putExtras(bundle);
							sintent.putExtra("FuncType", "StartFileSync");
							context.startService(sintent);

						}
					}
				}
			}
		}else if (action.equals(CHECK_STATUS)){
			ArrayList<String> idList = new ArrayList<String>();
			List<FileSyncHost> profileList = mDatabaseHelper.getProfileListHeader();
			for(int i=0;i<profileList.size();i++){
				int syncStatus = profileList.get(i).syncStatus;
				FileSyncHost host = profileList.get(i);

				if(syncStatus == FileSyncHost.START){					
					idList.add(String.valueOf(profileList.get(i).profileID));
				}
			}
			// getResultExtras(true) creates the result bundle if none exists. An ordered-broadcast
			// sender thus gets the ids of profiles in START state as strings, e.g. ["3", "7"].
			getResultExtras(true).putStringArrayList(EXTRA_DATA, idList);
		}else if (action.equals(SYNC_START)) {
			// The global setting tag_and_go_enabled gates the start; an absent setting reads as 0
			// and nothing happens.
			int syncOn = Settings.Global.getInt(context.getContentResolver(),"tag_and_go_enabled",0);
			if(syncOn==1) {
			String extraString=intent.getStringExtra(EXTRA_DATA);
			// EXTRA_DATA holds the profile id as a decimal string, e.g. "3"; Integer.parseInt
			// throws on anything else.
			FileSyncHost mFileSyncHost = mDatabaseHelper.getProfileById(Integer.parseInt(extraString));
			mFileSyncHost.syncStatus = FileSyncHost.TO_START;
			mFileSyncHost.lastModifiedDate = com.lanritec.PegaTag.utils.FileSyncHost.dateFormat.format(new Date());
			mFileSyncHost = mDatabaseHelper.setProfileHeader(mFileSyncHost);
			mFileSyncHost.localSyncFolder = mDatabaseHelper.getLocalFolder(mFileSyncHost.profileID);
			mFileSyncHost.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(mFileSyncHost.profileID);
			Intent sintent = new Intent(context, FileSyncService.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("FileSyncHost", mFileSyncHost);
			sintent.putExtras(bundle);
			sintent.putExtra("FuncType", "StartFileSync");
			context.startService(sintent);
			}
		}else if (action.equals(SYNC_STOP)) {
			String extraString=intent.getStringExtra(EXTRA_DATA);
			FileSyncHost mFileSyncHost = mDatabaseHelper.getProfileById(Integer.parseInt(extraString));
			mFileSyncHost.syncStatus = FileSyncHost.TO_STOP;
			// setProfileStatus stores TO_STOP and returns a host whose stopFileSync(context) is
			// then called.
			mDatabaseHelper.setProfileStatus(mFileSyncHost).stopFileSync(context);
		}else if(intent.getAction().equals(CHECKSERVICE)){ //確認Service是否啟動
			for(int i = 0 ; i < SERVICE.length ; i++){	
				String serviceName = SERVICE[i];
				if(!isServiceExisted(context,serviceName)) {
				Log.i(TAG, "CHECKSERVICE not exist serviceName:"+serviceName );
					Intent sIntent = null;
					String extraService = null;
					
					// Only the two names in SERVICE reach here, so one of these branches always
					// sets sIntent and its FuncType.
					if(serviceName.contains("CheckSpaceService")){
						sIntent = new Intent(context, CheckSpaceService.class);
						extraService = "runCheckSpace";			
					} else if(serviceName.contains("CheckAutoSyncService")){
						sIntent = new Intent(context, CheckAutoSyncService.class);
						extraService = "runAutoSync";
					} 					
					sIntent.putExtra("FuncType", extraService);
	                context.startService(sIntent);
				}
			}
		}
	
	}

	/**
	 * 判斷某個服務是否啟動
	 * @param context
	 * @param className
	 * @return
	 */
	public static boolean isServiceExisted(Context context, String className) {
		 
	    boolean isExisted = false;
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service the system will report.
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
	    
	    ActivityManager.RunningServiceInfo serviceInfo;
	 
	    if(serviceList.size()>0){
	    	for(int i=0; i<serviceList.size(); i++){
	 
		        serviceInfo = serviceList.get(i);
		        ComponentName serviceName = serviceInfo.service;
		 
		        if(serviceName.getClassName().equals(className)){
		        	isExisted = true;
		            break;
		        }
	    	}
	    }
	        return isExisted;
	}
	
}
