/*
 * Edits one file-sync profile and can write its name to an NFC tag. For a new profile, a dialog
 * picks a host class (FileSyncHostSamba with a network scan, or FileSyncHostDropbox,
 * FileSyncHostGoogleDrive or FileSyncHostOneDrive). A ViewPager then shows a folder tab and a
 * policy tab, and the save button stores the profile through FileSyncDatabaseHelper and starts its
 * polling service. The working profile lives in hostFolder, which the dialogs, the account and
 * image results, the fragment callbacks and the save, delete and tag-write paths all read or
 * replace. maintainFlag separates editing a profile passed in the intent from creating one. The
 * pager must be built by pagerSlidingTab before any fragment lookup by its switcher tag.
 */
package com.lanritec.PegaTag;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lanritec.PegaTag.adapter.FolderAdapter;
import com.lanritec.PegaTag.dbx.PegaDbx;
import com.lanritec.PegaTag.tag.TagConfiguration;
import com.lanritec.PegaTag.utils.ChooseFolderFragment;
import com.lanritec.PegaTag.utils.ChoosePolicyFragment;
import com.lanritec.PegaTag.utils.DriveEndpoint;
import com.lanritec.PegaTag.utils.FileSyncDatabaseHelper;
import com.lanritec.PegaTag.utils.FileSyncError;
import com.lanritec.PegaTag.utils.FileSyncFolder;
import com.lanritec.PegaTag.utils.FileSyncHost;
import com.lanritec.PegaTag.utils.FileSyncHostDropbox;
import com.lanritec.PegaTag.utils.FileSyncHostGoogleDrive;
import com.lanritec.PegaTag.utils.FileSyncHostOneDrive;
import com.lanritec.PegaTag.utils.FileSyncHostSamba;
import com.lanritec.PegaTag.utils.FileSyncPolling;
import com.lanritec.PegaTag.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The activity listens to its two tab fragments: the folder fragment reports through
 * onFolderSelected and onFragmentClickListener, and the policy fragment reports through
 * onPolicySelected.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FileSyncSetting extends TagConfiguration implements ChooseFolderFragment.OnFolderSelectedListener, ChooseFolderFragment.FragmentListener, ChoosePolicyFragment.OnPolicySelectedListener{
	/**
	 * Static, and fetched again from the FragmentManager by the page-0 switcher tag before each
	 * use, so it always points at the fragment the pager currently holds.
	 */
	private static ChooseFolderFragment mChooseFolderFragment;
	private static ChoosePolicyFragment mChoosePolicyFragment;
	/**
	 * Latest host list from the scan callback; positions 0..size-1 match the scan dialog rows, and
	 * the row after them is the manual-entry row.
	 */
	private List<FileSyncHost> sFileSyncHost;
	/**
	 * Folder selection as single-entry maps of parent path with trailing slash to folder name with
	 * trailing slash, e.g. {"/sdcard/": "Music/"}; initMap fills it and modifyMap adjusts it.
	 */
	private List<Map<String, String>> map = new ArrayList<Map<String, String>>();
	/**
	 * Drive client built after an account is picked and handed to hostFolder.setAPI.
	 */
	private static Drive mService;
	private GoogleAccountCredential mCredential;
	// 1 and 2 are the camera and the gallery in onActivityResult.
	private static final int REQUEST_ACCOUNT_PICKER = 3;
	/**
	 * The type or host dialog on screen; its item clicks dismiss it before acting.
	 */
	private Dialog mDialog;
	private AlertDialog.Builder mBuilderSingle;
	private ArrayAdapter<String> mArrayAdapter;
	private ListView lv;
	private ImageView viewImage;
	private ViewPager pager;
	private MyPagerAdapter pagerAdapter;
	private FragmentManager fm;
	private Bitmap bitmap;
	/**
	 * Appended on every instantiateItem call, so it can hold repeated tags; update reads it by
	 * page position.
	 */
	private List<String> tagList;
	private Bitmap mBitmap;
	private FolderAdapter mMultiSelectAdapter;
	private ProgressBar sambaProgressbar;
	private LinearLayout tgContainer;
	private RelativeLayout headerRoot;
	private PagerSlidingTabStrip tabs;
	private EditText tagName;
	private Dialog dialog;
	private static final String TAG = "FileSyncSetting";
	/**
	 * Profile passed in the "FileSyncHost" intent extra; null means a new profile is being
	 * created.
	 */
	private FileSyncHost fileSyncHost = null;
	/**
	 * Working profile shared by every path in the activity; it is replaced by the type dialog, by
	 * onFolderSelected and by the saved copy after addProfile.
	 */
	private FileSyncHost hostFolder;
	private Context context;
	protected FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;
	/**
	 * Used only to start and stop the host scan; its own profile fields are not read.
	 */
	FileSyncHostSamba listFileSyncHost = new FileSyncHostSamba();
	
	private NfcAdapter gNfcAdapter;
	private PendingIntent gNfcPendingIntent;
	/**
	 * Holds one filter for NDEF messages of the app's MIME type, used while not in write mode.
	 */
	private IntentFilter[] gNdefExchangeFilters;
	/**
	 * Holds one filter for any discovered tag, used in write mode.
	 */
	private IntentFilter[] gWriteTagFilters;
	/**
	 * Set true by enableTagWriteMode; onNewIntent writes a tag only while it is true.
	 */
	private boolean gWriteMode = false;
	/**
	 * True when editing a profile from the intent. It chooses setProfile over addProfile and is
	 * passed to both fragments.
	 */
	private boolean maintainFlag = false;
	/**
	 * Text last written to a formatted tag by writeTag; the save path compares it with the profile
	 * name.
	 */
	private String writeTagName = null;
	private RelativeLayout nfcRL;
	private ProgressBar mProgress ;
	private ImageView mTagMatchingAnim ;
	/**
	 * widthPixels, heightPixels and density are filled by pagerSlidingTab and read by the scan row
	 * click to size the host fields.
	 */
	private int widthPixels;
	private int heightPixels;
	private float density;
	
	/**
	 * Last policy reported by the policy fragment; onFolderSelected copies its sync fields into
	 * hostFolder.
	 */
	private FileSyncHost fileSyncHostPolicy;
	
	public static final String PREFS_PRIVATE = "PREFS_PRIVATE";
	public static final String KEY_PRIVATE = "KEY_PRIVATE";
	private SharedPreferences prefsPrivate;

	// start the matching animation and ask to write the profile name to a tag
	private View.OnClickListener gTagWriter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mTagMatchingAnim = (ImageView) tgContainer.findViewById(R.id.tag_matching_wave);
			mTagMatchingAnim.setBackgroundResource(R.drawable.tag_matching_anim);
			mProgress = (ProgressBar) tgContainer.findViewById(R.id.tag_matching_bar);
			mProgress.setMax(100);
			mProgress.setProgress(0);
			AnimationDrawable frameAnimation = (AnimationDrawable) mTagMatchingAnim.getBackground();
			frameAnimation.start();
			// The matching animation starts before this check, so it also runs when the device has
			// no NFC adapter and only the setup message follows.
			if (gNfcAdapter != null) {
				String profileName = tagName.getText().toString();
				// The confirm dialog, and through it write mode, is reached only with a non-empty
				// name, since that name is the tag payload.
				if (profileName != null && !profileName.equals("")) {
					showWriteTagConfirmDialog();
				} else {
					emptyProfileName();
				}
			} else {
				showMessageDialog(R.string.set_up_nfc_confirm, R.string.set_up_nfc_confirm_detail);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before content is set, so this runs before
		// super.onCreate; the view lookups below come after it.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        
        tgContainer = (LinearLayout) findViewById(R.id.tagandgo_config_container);
        headerRoot = (RelativeLayout) findViewById(R.id.tagandgo_config_header);		
		tagList = new ArrayList<String>();
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		// Created before init() because the edit path in init calls pagerSlidingTab, which
		// attaches this adapter to the pager.
		pagerAdapter = new MyPagerAdapter(getFragmentManager());
		context = this;
		mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);

		init();	
		
		gNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (gNfcAdapter != null) {
			// SINGLE_TOP makes foreground dispatch deliver tags to onNewIntent of the running
			// instance instead of starting a new activity.
			gNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					0);
			IntentFilter ndefDetected = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				// Same MIME type that getNoteAsNdef writes, so tags this screen wrote match the
				// exchange filter.
				ndefDetected.addDataType("application/com.lanritec.PegaTag");
			} catch (IntentFilter.MalformedMimeTypeException e) {
			}
			gNdefExchangeFilters = new IntentFilter[] { ndefDetected };
		}
		// Placeholder summary; a successful save replaces it with the profile name.
		setTagSummary("The \"Test\" application.");
			
	}
	
	@Override
	protected void onResume() {
	super.onResume();
	// Push and dispatch are enabled again on every resume; onPause turns off only the push.
	if (gNfcAdapter != null)
	enableNdefExchangeMode();
	// When returning from the Dropbox login, the session reports success; the auth is then
	// completed, the token pair is stored through PegaDbx and the API is given to hostFolder.
	PegaDbx dbx = new PegaDbx( getBaseContext() );
	AndroidAuthSession session = dbx.buildSession();
	DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(session);
	AndroidAuthSession apiSession = mApi.getSession();
	if (mApi != null && apiSession.authenticationSuccessful()) {
		try {
			// Mandatory call to complete the auth
			apiSession.finishAuthentication();
	
			// Store it locally in our app for later use
			TokenPair tokens = apiSession.getAccessTokenPair();
			PegaDbx DBX = new PegaDbx(getBaseContext());
			DBX.storeKeys(tokens.key, tokens.secret);
			// hostFolder is still null if no host type has been chosen, and then only the keys are
			// stored.
			if(hostFolder !=null){
				hostFolder.setAPI(mApi);
			}
		} catch (IllegalStateException e) {
		}
	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (gNfcAdapter != null)
			gNfcAdapter.disableForegroundNdefPush(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only ACTION_TAG_DISCOVERED intents in write mode are handled; other intents, such as
		// app-MIME NDEF dispatch, fall through.
		if (gNfcAdapter != null) // in case Nfc is not available
			if (gWriteMode
					&& NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent
							.getAction())) {
				Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// The overlay is hidden and the vibration and sound follow once writeTag returns,
				// whatever result it gives.
				writeTag(getNoteAsNdef(), detectedTag);
				nfcRL.setVisibility(View.GONE);
				
				//here's the vibrate command
				Vibrator v = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
				v.vibrate(500);
				try {
			        // Sound comes from a raw resource URI; any failure to load or play it is
			        // ignored.
			        Uri notification = Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.sonic1);       
			        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			        r.play();
			    } catch (Exception e) {}
			}
	}
	
	// scan SAMBA host list
	public void initScanList(){
		// Each progress callback carries the whole list found so far, so the list and the adapter
		// are rebuilt from scratch each time, not extended.
		listFileSyncHost.listHosts(getBaseContext(),new FileSyncHost.CallbackHost(){
			public void onProgressUpdate(final List<FileSyncHost> fileSyncHostList) {
				sFileSyncHost = null;
				sFileSyncHost = fileSyncHostList;
	            // UI work goes through runOnUiThread; when it is posted from another thread, it
	            // runs after the click handler that started the scan, and by then initScanAdapter
	            // has created mArrayAdapter, lv and sambaProgressbar.
	            runOnUiThread(new Runnable() {
	                public void run() {
	        			mArrayAdapter.clear();
	        			for (int i = 0; i < fileSyncHostList.size(); i++) {
	        				mArrayAdapter.add(fileSyncHostList.get(i).hostName);
	        			}
	        			// The manual row is always appended last, so its position equals
	        			// sFileSyncHost.size().
	        			mArrayAdapter.add("Add a host manually");
	        			mArrayAdapter.notifyDataSetChanged();
	        			Log.i("FileSyncSettingmChooseFolderFragment 1: ", makeFragmentName(pager.getId(), (int) pagerAdapter.getItemId(0))); 
						// set list click listener
	        			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        				
	        				@Override
	        				public void onItemClick(AdapterView<?> arg0, View v, int which, long id) {
	        					
	        					// The pager is built first so the folder fragment exists before it
	        					// is looked up by tag below.
	        					pagerSlidingTab();
	        					String strName = mArrayAdapter.getItem(which);
	        					mDialog.dismiss();
	        					mChooseFolderFragment = (ChooseFolderFragment) getFragmentManager().findFragmentByTag( makeFragmentName(pager.getId(), (int) pagerAdapter.getItemId(0)) );
		        		        View folderView = mChooseFolderFragment.getView();
		        		        EditText hostNameEt = (EditText) folderView.findViewById(R.id.et_set_host_name);
		        		        EditText hostIpEt = (EditText) folderView.findViewById(R.id.et_set_host_ip);
	        					
		        		        // With two hosts found, rows 0 and 1 fill name and IP; row 2, the
		        		        // manual row, leaves the fields empty for typing.
		        		        if (which < sFileSyncHost.size()){
		        		        	FileSyncHost mFileSyncHost = sFileSyncHost.get(which);
		        		        	String hostName = mFileSyncHost.hostName;
			        				String hostIp = mFileSyncHost.hostIP;
			        				hostNameEt.setText(hostName);
			        				hostIpEt.setText(hostIp);
			        				// Field width is the screen width minus 170dp; e.g. 1080px at
			        				// density 3 gives 1080 - 510 = 570px.
			        				hostNameEt.getLayoutParams().width = (int) (widthPixels - 170*density);
			        				hostIpEt.getLayoutParams().width = (int) (widthPixels - 170*density);
		        				}
		        				checkConfigMask();
	        				}
	        			});
	                }
	        	});	
			}
			// Runs once the scan ends. It hides the spinner and reports a FileSyncError message,
			// if any, through invalidMessage.
			public void onPostExecute(final List<FileSyncHost> fileSyncHostList, final FileSyncError error) {
				runOnUiThread(new Runnable() {
	                public void run() {
	                	sambaProgressbar.setVisibility(View.INVISIBLE);	      
	                	if (error != null)
	                		invalidMessage(error.errorMessage);
	                }
	        	});
			}
		});	
	}
	
	private void init() {
		
		nfcRL=(RelativeLayout) tgContainer.findViewById(R.id.nfcMatchingLayout);
		viewImage = (ImageView) headerRoot.findViewById(R.id.tag_config_default_bg);
		tagName = (EditText) headerRoot.findViewById(R.id.tag_config_label);
		fileSyncHost = (FileSyncHost) getIntent().getSerializableExtra("FileSyncHost");
		// A new profile starts with an empty name and the host-type dialog.
		if( fileSyncHost == null ){
			tagName.setText("");
			tagName.setHint( getResources().getString(R.string.set_up_enter_tag_name ) );
			maintainFlag = false;
			initTypeAdapter();
		}else{
			maintainFlag = true;
			hostFolder = fileSyncHost;
			tagName.setText(fileSyncHost.profileName);
			distoryBitmap();
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inSampleSize = 2;
			if(hostFolder.profileImage != null){
				// The stored image is decoded first, and setProfileImage runs only if the file
				// decodes.
				profileImage = BitmapFactory.decodeFile(hostFolder.profileImage);
				if( profileImage != null ){
					setProfileImage(hostFolder.profileImage);
				}
			}
			mPegaTagInfo.color = fileSyncHost.color;
			// The saved color is an index into mColorArray.
			mTagBar.setBackgroundColor(mColorArray[fileSyncHost.color]);
			// Editing skips the type dialog, so the tabs are built here with hostFolder already
			// set.
			pagerSlidingTab();
			Button button = (Button)findViewById(R.id.tag_config_button_delete);
			button.setVisibility(View.VISIBLE);
		}
		nfcRL.setVisibility(View.GONE);
		mTagMatching.setOnClickListener(gTagWriter);
		mTagSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// The folder fragment is asked to report its selection before hostFolder is
				// checked below.
				mChooseFolderFragment = (ChooseFolderFragment) getFragmentManager().findFragmentByTag( makeFragmentName(pager.getId(), (int) pagerAdapter.getItemId(0)) );
				mChooseFolderFragment.onFolderSelected();
				
				String profileName = tagName.getText().toString();
				// Every listed field must be set, the name not empty, for anything to be stored
				// or sent.
				if (hostFolder != null && hostFolder.hostName != null && hostFolder.hostIP != null && hostFolder.account != null && hostFolder.password != null && profileName != null && profileName.length() > 0 && hostFolder.remoteSyncFolder != null && hostFolder.localSyncFolder != null )
				{
					hostFolder.profileName = profileName;
					// A profileID above zero marks an existing row with this name; any other value
					// is treated as a free name.
					FileSyncHost fileSyncHost = mDatabaseHelper.getProfileByName(hostFolder.profileName);
					
					// a profile with this name already exists in the DB
					if(fileSyncHost.profileID >0)
					{
						// For a new profile, or when editing onto another profile's name, a name
						// clash only shows the rename dialog: nothing is saved or sent and the
						// editor stays open. A match on the edited profile itself updates it in place.
						if(!maintainFlag || fileSyncHost.profileID != hostFolder.profileID) 
						{
							renameProfileName();
							return;
						}else{
							hostFolder.color = mPegaTagInfo.color;
							// Image path is the profile directory plus the name, e.g. "Work" gives
							// ".../Work.png"; saveProfileImage writes it on a background thread,
							// so the file may appear after this method returns.
							hostFolder.profileImage = Constant.profileImagePath + "/" + hostFolder.profileName + ".png";
							saveProfileImage(profileImage, hostFolder.profileImage);
							if (hostFolder.profileName != null && hostFolder.profileName.length() > 0) 
							{					
								int n = hostFolder.localSyncFolder.size();			
								// Walks backwards so remove(i) shifts only entries already
								// visited; e.g. [A, B with no path, C] keeps C, removes B, keeps
								// A.
								for (int i = n-1; i >= 0; i--) 
								{
									FileSyncFolder item = hostFolder.localSyncFolder.get(i);
									if (item != null && (item.folderName == null || item.folderPath == null) ) 
									{
										hostFolder.localSyncFolder.remove(i);
									}				
								}
								if(maintainFlag == false){
									Date lastModifiedDate = new Date();					
									hostFolder.lastModifiedDate = FileSyncHost.dateFormat.format(lastModifiedDate);											
									fileSyncHost = mDatabaseHelper.addProfile(hostFolder);
									setUpdateAction(false);
								}else{
									mDatabaseHelper.setProfile(hostFolder);
									setUpdateAction(true);
								}
							}							
							// The row found by name is this profile itself, so its ID is the
							// edited profile's ID.
							setTagId( fileSyncHost.profileID );
							mDatabaseHelper.getProfileByName(hostFolder.profileName);  
							setTagSummary(fileSyncHost.profileName); 	
							distoryBitmap();						
						}
					}else{
						// The name is free, so this is either a new profile or an edit that
						// renamed it.
						hostFolder.color = mPegaTagInfo.color;
						hostFolder.profileImage = Constant.profileImagePath + "/" + hostFolder.profileName + ".png";
						saveProfileImage(profileImage, hostFolder.profileImage);
						if (hostFolder.profileName != null && hostFolder.profileName.length() > 0) 
						{					
							int n = hostFolder.localSyncFolder.size();			
							for (int i = n-1; i >= 0; i--) 
							{
								FileSyncFolder item = hostFolder.localSyncFolder.get(i);
								if (item != null && (item.folderName == null || item.folderPath == null) ) 
								{
									hostFolder.localSyncFolder.remove(i);
								}				
							}
							if(maintainFlag == false)
							{							
								Date lastModifiedDate = new Date();	
								hostFolder.lastModifiedDate = FileSyncHost.dateFormat.format(lastModifiedDate);											
								// addProfile returns the stored copy with its assigned ID; its
								// folder lists are read back from the database by that ID.
								fileSyncHost = mDatabaseHelper.addProfile(hostFolder);
								fileSyncHost.localSyncFolder = mDatabaseHelper.getLocalFolder(fileSyncHost.profileID);  
								fileSyncHost.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(fileSyncHost.profileID);  															
								// hostFolder becomes the stored copy, so setTagId and polling
								// below use the new ID.
								hostFolder = fileSyncHost;
								setUpdateAction(false);
							}else{
								mDatabaseHelper.setProfile(hostFolder);
								setUpdateAction(true);
							}
						}				
						if (mBitmap != null && !mBitmap.isRecycled()) 
						{
							mBitmap.recycle();
							System.gc();
						}
						setTagId( hostFolder.profileID );
						setTagSummary(hostFolder.profileName);
						distoryBitmap();
					}
					// If the tag name in db is different from the tag name in nfc
					// Give up setting
					if ( writeTagName!=null && !writeTagName.equals( hostFolder.profileName) ){
						// A name change after a tag write asks for confirmation first; otherwise
						// setButtonOperation applies the settings now.
						changeProfileName();
					}else{
						setButtonOperation();
					}	      
					// This runs whenever the profile was stored.
					FileSyncPolling.startPollingServiceByID(context, mDatabaseHelper, hostFolder);
				}
				
				// These checks run after the save whether it happened or not and show only the
				// first gap; e.g. name "Home" with a remote folder but an empty local list shows
				// the local-folder message. A name clash returns earlier and skips them.
				if (tagName.getText().toString().length() <= 0)
					showDataEmptyDialog(getString(R.string.set_up_data_confirm_name));
				else if ( hostFolder.remoteSyncFolder == null)
					showDataEmptyDialog(getString(R.string.set_up_data_confirm_remote_folder));
				else if ( hostFolder.localSyncFolder == null || (hostFolder.localSyncFolder != null && hostFolder.localSyncFolder.size() == 0))
					showDataEmptyDialog(getString(R.string.set_up_data_confirm_local_folder));
				else 
				{
					// On a tag-name mismatch the screen stays open; the OK button of
					// changeProfileName then finishes it.
					if ( writeTagName==null || writeTagName.equals( hostFolder.profileName) ){
						finish();
					}
				}
			}
		});
		// The delete button is made visible only in edit mode, so hostFolder here is a stored
		// profile.
		mTagDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(FileSyncSetting.this);
				builder.setTitle(R.string.set_up_delete_dialog_title);
						
				builder.setMessage(R.string.set_up_delete_dialog_description);
						
				// Add the button
				builder.setPositiveButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The row is removed and polling for its ID is stopped before closing.
						mDatabaseHelper.removeProfile(hostFolder);
						FileSyncPolling.stopPollingServiceByID(context,hostFolder.profileID );
			        	finish();
					}
				});
				builder.setNegativeButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{	
								
					}
				});
				// Create the AlertDialog object and show it
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		mTagCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Settings are reverted through cancelButtonOperation and both bitmaps are
				// recycled before the screen closes.
				cancelButtonOperation();
				distoryBitmap();
				
				finish();
			}
		});
		initPreference();
	}
	
	/**
	 * Informs the user of a name clash; the button only closes the dialog and nothing is saved.
	 */
	private void renameProfileName() {
		AlertDialog.Builder tagBuilder = new AlertDialog.Builder(FileSyncSetting.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		tagBuilder.setInverseBackgroundForced(true);
		tagBuilder.setTitle(R.string.set_up_rename_tag_title);
		tagBuilder.setMessage(R.string.set_up_rename_tag);
		tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		tagBuilder.show();
	}
	
	/**
	 * Does nothing while the dialog field is null; otherwise that dialog is dismissed and the
	 * error is shown in a new one.
	 */
	private void invalidMessage(String message) {
		if (dialog!=null){
			dialog.dismiss();
			AlertDialog.Builder tagBuilder = new AlertDialog.Builder(FileSyncSetting.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			tagBuilder.setInverseBackgroundForced(true);
			tagBuilder.setTitle(R.string.set_up_invalid_acc_pw_title);
			tagBuilder.setMessage(message);
			tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			tagBuilder.show();
		}
	}
	
	/**
	 * A fixed value is written under KEY_PRIVATE, then the preferences are re-read through
	 * getPreference.
	 */
	private void initPreference() {
		prefsPrivate = getSharedPreferences(PREFS_PRIVATE, 0);
		SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
		prefsPrivateEditor.putString(KEY_PRIVATE, "test");
		prefsPrivateEditor.commit();
		getPreference();
	}
	

	/**
	 * Builds the host-scan dialog. Until the first scan update arrives, the list holds only the
	 * manual-entry row.
	 */
	private void initScanAdapter() {

		// Set dialog
		String mystring = getResources().getString(R.string.set_up_host);
		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(mystring);
		StyleSpan span = new StyleSpan(Typeface.DEFAULT.getStyle());
		// Scales the title to 92% of its normal width.
		ScaleXSpan span1 = new ScaleXSpan((float) 0.92);
		ssBuilser.setSpan(span, 0, mystring.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ssBuilser.setSpan(span1, 0, mystring.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		// scan dialog
		mBuilderSingle = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		mBuilderSingle.setInverseBackgroundForced(true);
		mBuilderSingle.setTitle(ssBuilser);
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.custom, null);
		
		mBuilderSingle.setView(convertView);
		
		lv = (ListView) convertView.findViewById(R.id.listView1);
		
		// scan samba progressbar
		sambaProgressbar = (ProgressBar) convertView.findViewById(R.id.scan_samba_progress);
		
		
		mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		mArrayAdapter.add("Add a host manually");
		lv.setAdapter(mArrayAdapter);
		mBuilderSingle.setNegativeButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel stops the scan and closes the whole activity, since no profile can be set
				// up without a host.
				listFileSyncHost.stopListHosts();
				dialog.dismiss();
				finish();
			}
		});
		mDialog = mBuilderSingle.show();
		// dialog cannot be touched outside
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		
		Log.i("FileSyncSettingmChooseFolderFragment 2: ", makeFragmentName(pager.getId(), (int) pagerAdapter.getItemId(0)));
		// Used until the first scan update, which installs a listener that also fills the host
		// fields.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int which, long id) {
				String strName = mArrayAdapter.getItem(which);
				mDialog.dismiss();
				
				sambaProgressbar.setVisibility(View.INVISIBLE);
				checkConfigMask();
				pagerSlidingTab();
			}
		});		
	}

	/**
	 * Builds the host-type dialog. The four rows are added in the order the switch below expects:
	 * 0 Samba, 1 Dropbox, 2 Google Drive, 3 OneDrive.
	 */
	private void initTypeAdapter() {

		// Set dialog		
		String mystring = getResources().getString(R.string.set_up_type);
		String sambaString = getResources().getString(R.string.set_up_type_samba);
		String dropboxString = getResources().getString(R.string.set_up_type_dropbox);
		String googleDriveString = getResources().getString(R.string.set_up_type_googledrive);
		String oneDriveString = getResources().getString(R.string.set_up_type_onedrive);
		
		SpannableStringBuilder ssBuilser = new SpannableStringBuilder(mystring);
		StyleSpan span = new StyleSpan(Typeface.DEFAULT.getStyle());
		ScaleXSpan span1 = new ScaleXSpan((float) 0.92);
		ssBuilser.setSpan(span, 0, mystring.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ssBuilser.setSpan(span1, 0, mystring.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		// scan dialog
		mBuilderSingle = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		mBuilderSingle.setInverseBackgroundForced(true);
		mBuilderSingle.setTitle(ssBuilser);

		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.custom, null);
		
		mBuilderSingle.setView(convertView);
		
		lv = (ListView) convertView.findViewById(R.id.listView1);
		
		// scan samba progressbar
		sambaProgressbar = (ProgressBar) convertView.findViewById(R.id.scan_samba_progress);
		// No scan runs in this dialog, so its spinner stays hidden.
		sambaProgressbar.setVisibility(View.INVISIBLE);
		
		
		mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		mArrayAdapter.add(sambaString);
		mArrayAdapter.add(dropboxString);
		mArrayAdapter.add(googleDriveString);
		mArrayAdapter.add(oneDriveString);
		lv.setAdapter(mArrayAdapter);
		mBuilderSingle.setNegativeButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listFileSyncHost.stopListHosts();
				dialog.dismiss();
				finish();
			}
		});
		mDialog = mBuilderSingle.show();
		// dialog cannot be touched outside
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int which, long id) {
				mDialog.dismiss();
				
				sambaProgressbar.setVisibility(View.INVISIBLE);
				// Samba sets hostFolder and then shows the scan dialog, which builds the tabs
				// later. The cloud rows show the hint overlay, set hostFolder and build the tabs
				// at once, so getItem hands the new host to the fragments.
				switch(which) {
				case 0:
					hostFolder = new FileSyncHostSamba();
					initScanList();
					initScanAdapter();
					break;
				case 1:
					checkCloudConfigMask();
					hostFolder = new FileSyncHostDropbox();
					pagerSlidingTab();
					break;
				case 2:
					checkCloudConfigMask();
					hostFolder = new FileSyncHostGoogleDrive();
					pagerSlidingTab();
					break;
				case 3:
					checkCloudConfigMask();
					hostFolder = new FileSyncHostOneDrive();
					pagerSlidingTab();
					break;
				}

			}
		});		
	}
	
	/**
	 * Styles the tab strip, records the display metrics and sizes the pager before attaching the
	 * adapter.
	 */
	private void pagerSlidingTab() {
		tabs.setTextColor(Color.WHITE);
		tabs.setUnderlineColor(getResources().getColor(R.color.light_grey));
		tabs.setDividerColor(getResources().getColor(R.color.light_grey));
		tabs.setIndicatorColor(Color.parseColor("#bb00B0F0"));
		DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;
		density = dm.density;
		
		// Pager height is the screen height minus 58dp, 222dp and the status bar; e.g. 1920px at
		// density 3 with a 72px bar gives 1920 - 174 - 666 - 72 = 1008px.
		pager.getLayoutParams().height = (int) (heightPixels - 58*density - 222*density - getStatusBarHeight(getBaseContext()));
		pager.setAdapter(pagerAdapter);
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>", which
		// makeFragmentName rebuilds for the lookups.
		tabs.setViewPager(pager);
	}
	
	/**
	 * Handles three request codes: 1 for a camera photo, 2 for a gallery pick and
	 * REQUEST_ACCOUNT_PICKER for the Drive account.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Earlier bitmaps are recycled first, since a new image replaces them.
		distoryBitmap();
		if (resultCode == Activity.RESULT_OK) {
			ViewGroup.LayoutParams layoutParams = viewImage.getLayoutParams();
			
			viewImage.setLayoutParams(layoutParams);
			if (requestCode == 1) {
				File f = new File(android.os.Environment
						.getExternalStorageDirectory().toString());
				// Searches the external storage root for the camera output named temp.jpg.
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}
				try {
					
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					// A sample size of 2 halves each side, e.g. 4000x3000 decodes as 2000x1500, a
					// quarter of the pixels.
					bitmapOptions.inSampleSize = 2;
					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),bitmapOptions);
					viewImage.setImageBitmap(bitmap); 
					String path = android.os.Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ getPackageName();
					// The temp file is deleted and the image is saved again as JPEG at quality 85
					// under <external storage>/<package>/<current millis>.jpg; hostFolder keeps
					// that path.
					f.delete();
					OutputStream outFile = null;

					String timeStemp = String.valueOf(System.currentTimeMillis());
					File file = new File(path, timeStemp+ ".jpg");

					try {
						outFile = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
						outFile.flush();
						outFile.close();

						hostFolder.profileImage = path+File.separator+timeStemp+".jpg";

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

	
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 2) {
				// The file path is read from the MediaStore DATA column, and hostFolder keeps the
				// original path without copying it.
				Uri selectedImage = data.getData();
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage, filePath,
						null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				c.close();
				
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inSampleSize = 2;
				bitmap = BitmapFactory.decodeFile(picturePath, bitmapOptions);
				viewImage.setImageBitmap(bitmap);
				hostFolder.profileImage = picturePath;			
			}
		}
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// The chosen account name goes to the credential, a Drive client is built from it, and
			// the name is stored for reuse before the client is handed to hostFolder.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					mCredential.setSelectedAccountName(accountName);
					mService = getDriveService(mCredential);
					storeAccountPicker(accountName);
					hostFolder.setAPI( getBaseContext(), mService);
				}
			}
			break;
		}
	}
	
	private void getPreference() {
		prefsPrivate = getSharedPreferences(PREFS_PRIVATE, 0);
	}

	
	/**
	 * Casts the intent's parcelable NDEF messages. A tag with none yields one empty TNF_UNKNOWN
	 * record, and any other action closes the activity and returns null.
	 */
	NdefMessage[] getNdefMessages(Intent intent) {
		   NdefMessage[] msgs = null;
		   String action = intent.getAction();
		   if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
		     || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
		       Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
		           NfcAdapter.EXTRA_NDEF_MESSAGES);
		       if (rawMsgs != null) {
		           msgs = new NdefMessage[rawMsgs.length];
		           for (int i = 0; i < rawMsgs.length; i++) {
		               msgs[i] = (NdefMessage) rawMsgs[i];
		           }
		       } else {
		           // Unknown tag type
		           byte[] empty = new byte[0];
		           NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
		           NdefMessage msg = new NdefMessage(new NdefRecord[] {
		               record
		           });
		           msgs = new NdefMessage[] {
		               msg
		           };
		       }
		   } else {
		       finish();
		   }
		   return msgs;
		}
	
	
	/**
	 * Builds a one-record message: the MIME type as US-ASCII, an empty ID and the profile name's
	 * bytes in the platform default charset as payload.
	 */
	private NdefMessage getNoteAsNdef() {
		NdefRecord textRecord = null;
		
		String profileName = tagName.getText().toString();
		if( profileName != null ){
			byte[] hostBytes = profileName.getBytes();
			textRecord = new NdefRecord(
					NdefRecord.TNF_MIME_MEDIA,
					"application/com.lanritec.PegaTag".getBytes(Charset.forName("US-ASCII")),
					new byte[0], hostBytes);
		}else if( hostFolder != null ){
			byte[] hostBytes = hostFolder.profileName.getBytes();
			textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
	            "application/com.lanritec.PegaTag".getBytes(Charset.forName("US-ASCII")),
	            new byte[0], hostBytes);
		}
		return new NdefMessage(new NdefRecord[] {
				textRecord});
	}
	
	/**
	 * The push message is built now from the current name, so later edits are not pushed until
	 * this runs again, e.g. on the next resume.
	 */
	private void enableNdefExchangeMode() {
		gNfcAdapter.enableForegroundNdefPush(this, getNoteAsNdef());
		gNfcAdapter.enableForegroundDispatch(this, gNfcPendingIntent,
				gNdefExchangeFilters, null);
	}

	/**
	 * Both must be off before write mode installs its own dispatch filter.
	 */
	private void disableNdefExchangeMode() {
		gNfcAdapter.disableForegroundNdefPush(this);
		gNfcAdapter.disableForegroundDispatch(this);
	}

	/**
	 * Dispatches every discovered tag, not only app-MIME ones, so any tag the user touches is sent
	 * to onNewIntent to be written.
	 */
	private void enableTagWriteMode() {
		gWriteMode = true;
		IntentFilter tagDetected = new IntentFilter(
				NfcAdapter.ACTION_TAG_DISCOVERED);
		gWriteTagFilters = new IntentFilter[] { tagDetected };
		gNfcAdapter.enableForegroundDispatch(this, gNfcPendingIntent,
				gWriteTagFilters, null);
	}
		
	private void emptyProfileName() {
		AlertDialog.Builder tagBuilder = new AlertDialog.Builder(FileSyncSetting.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		tagBuilder.setInverseBackgroundForced(true);
		tagBuilder.setTitle(R.string.set_up_empty_tag_title);
		tagBuilder.setMessage(R.string.set_up_empty_tag);
		tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		tagBuilder.show();
	}
	
	/**
	 * Not cancelable; the only button just closes it, leaving the user on the screen to fill the
	 * named field.
	 */
	private void showDataEmptyDialog( String errorMessage) {		
		   new AlertDialog.Builder(this).setTitle(R.string.set_up_data_confirm)
		   .setMessage(errorMessage)
		   .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })		  
		   	.setCancelable(false)
		   	.show();
	}
	
	
	/**
	 * Asks for confirmation when the profile name differs from the name
	 * written to the tag; on OK the settings are applied and the screen closes.
	 */
	private void changeProfileName() {
		String title = getString(R.string.set_up_change_tag_confirm);
		String btn1 = getString(R.string.set_up_rename_tag_ok);
		String btn2 = getString(R.string.set_up_cancel);
		String message = getString(R.string.set_up_change_tag_confirm_detail);
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
 		builder.setTitle(title);
 		builder.setMessage(message);
 		builder.setPositiveButton(btn1,new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				setButtonOperation();
				finish();
 			}
 		});
      
 		builder.setNegativeButton(btn2,new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 			}
 		});
 		AlertDialog alertDialog = builder.create();
 		alertDialog.show();
	}
	
	private void showMessageDialog(int title, int message) {		
		   new AlertDialog.Builder(this).setTitle(title)
		   .setMessage(message)
		   .setPositiveButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
              }
          })		  
		   	.setCancelable(true)
		   	.show();
	}
	
	/**
	 * OK shows the matching overlay and swaps exchange mode for write mode; onNewIntent hides the
	 * overlay after the next tag.
	 */
	public void showWriteTagConfirmDialog() {
		String title = getString(R.string.set_up_write_tag_confirm);
		String btn1 = getString(R.string.set_up_rename_tag_ok);
		String btn2 = getString(R.string.set_up_cancel);
		String message = getString(R.string.set_up_write_tag_confirm_detail);
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
 		builder.setTitle(title);
 		builder.setMessage(message);
 		builder.setPositiveButton(btn1,new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				nfcRL.setVisibility(View.VISIBLE);
 				if (gNfcAdapter != null) {
					disableNdefExchangeMode();
					enableTagWriteMode();
				} 
 			}
 		});
      
 		builder.setNegativeButton(btn2,new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 			}
 		});
 		AlertDialog alertDialog = builder.create();
 		alertDialog.show();
	}
	
	
	
	/**
	 * Returns true only when a message was written. An NDEF tag must be writable and large enough,
	 * e.g. a 40-byte message fits a 48-byte tag but not a 32-byte one. Unformatted tags are
	 * formatted with the message, which does not set writeTagName. Any exception becomes a generic
	 * failure toast and false.
	 */
	boolean writeTag(NdefMessage message, Tag tag) {
		boolean ret = false;
		int size = message.toByteArray().length;
		try {
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();
				if (!ndef.isWritable()) {
					toast("Tag is read-only.");
				} else if (ndef.getMaxSize() < size) {
					toast("Tag capacity is " + ndef.getMaxSize()
							+ " bytes, message is " + size + " bytes.");
				} else {
					ndef.writeNdefMessage(message);
					mProgress.setProgress(100);
					toast("Wrote message to tag successfully.");
					writeTagName = tagName.getText().toString();
					ret = true;
				}
			} else {
				NdefFormatable format = NdefFormatable.get(tag);
				if (format != null) {
					try {
						format.connect();
						format.format(message);
						toast("Formatted tag and wrote message");
						ret = true;
					} catch (IOException e) {
						toast("Failed to format tag.");
					}
				} else {
					toast("Tag doesn't support NDEF.");
				}
			}
		} catch (Exception e) {
			toast("Failed to write tag");
		}
		return ret;
	}
	
	/**
	 * Two pages, folder and policy. FragmentPagerAdapter calls getItem only when no fragment with
	 * the page's tag exists yet, so hostFolder and maintainFlag reach a fragment when it is
	 * created, and later changes reach it through update.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { getString(R.string.title_folder),
				getString(R.string.title_sync_policy) };

		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return ChooseFolderFragment
						.newInstance(position, hostFolder, maintainFlag, pager.getId());
			} else if (position == 1) {
				return ChoosePolicyFragment
						.newInstance(position, hostFolder, maintainFlag);
			} else {
				return ChooseFolderFragment
						.newInstance(position, hostFolder, maintainFlag, pager.getId());
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Records each page's switcher tag so update can find the fragment again.
			tagList.add(makeFragmentName(container.getId(), (int) getItemId(position)));
			return super.instantiateItem(container, position);
		}

		/**
		 * Only the policy page, item 1, acts: the folder fragment reports its selection first,
		 * then the policy fragment gets the current hostFolder.
		 */
		public void update(int item) {
			fm = getFragmentManager();
			Fragment fragment = fm.findFragmentByTag(tagList.get(item));
			if (fragment != null) {
				switch (item) {
				case 1:
					mChooseFolderFragment = (ChooseFolderFragment) getFragmentManager().findFragmentByTag( makeFragmentName(pager.getId(), (int) pagerAdapter.getItemId(0)) );
					mChooseFolderFragment.onFolderSelected();
					((ChoosePolicyFragment) fragment).update(hostFolder);					
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Recycles both decoded bitmaps if still live; System.gc only requests a collection.
	 */
	public void distoryBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			System.gc();
		}
		if( bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			System.gc();
		}	
	}
	
	/**
	 * Runs on a new thread: it creates the profile image directory if needed, deletes any old file
	 * and writes the bitmap as PNG, for which the quality value has no effect. Errors are only
	 * printed.
	 */
	private void saveProfileImage( final Bitmap mBitmap, final String mSaveFilePath){
		new Thread() 
		{
			@Override
			public void run() 
			{
				super.run();
				File file = new File(Constant.profileImagePath);
				if(!file.exists())
				{
					file.mkdirs();
				}	
				File myDrawFile = new File( mSaveFilePath );
		    	if(myDrawFile.exists())
		    	{
		    		myDrawFile.delete();
		    	}
		    	try
		    	{
		    		BufferedOutputStream bos =new BufferedOutputStream(new FileOutputStream(myDrawFile));
		    		mBitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
		    		bos.flush();
		    		bos.close();
		    	}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();
		    	}
			}
		}.start();
	}
	
	
	
	/**
	 * Builds the Drive client on the Android HTTP transport with Gson JSON parsing and the picked
	 * account's credential, against the root URL from DriveEndpoint.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setRootUrl(DriveEndpoint.rootUrl()).build();
	}
	
	
	
	/**
	 * Reads "account_name" from the "account_picker" preferences and returns null when it was
	 * never stored.
	 */
	public String getAccountPicker() {
		SharedPreferences settings = getSharedPreferences("account_picker", 0);
	    String accountName = settings.getString("account_name", null);
		return (accountName == null ? null: accountName);
	}

	public void storeAccountPicker(String accountName) {
		SharedPreferences prefs = getSharedPreferences("account_picker", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("account_name", accountName);
		edit.commit();
	}
	
	/**
	 * Clears every key in the "account_picker" file, not only the account name.
	 */
	public void clearAccountPicker() {
		SharedPreferences prefs = getSharedPreferences("account_picker", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}
	
	/**
	 * Reads the status bar dimen through reflection and returns 0 if any step throws.
	 */
	public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
                        Class<?> c = Class.forName("com.android.internal.R$dimen");
                        Object obj = c.newInstance();
                        Field field = c.getField("status_bar_height");
                        int x = Integer.parseInt(field.get(obj).toString());
                        statusBarHeight = context.getResources().getDimensionPixelSize(x);
                } catch (Exception e1) {
                        e1.printStackTrace();
                }

        return statusBarHeight;
	}
	
	/**
	 * Checked items are removed and then added, which moves them to the end without duplicates.
	 * Each removed item's key is rebuilt into initMap's form: "[/sdcard/Music/]" splits on "/"
	 * into "[", "sdcard", "Music", "]", giving key "/sdcard/" and value "Music/", and that pair is
	 * removed.
	 */
	public void modifyMap() {
		
		if (!(mMultiSelectAdapter == null))  {
			for (int i = 0; i < mMultiSelectAdapter.getCheckedItems().size(); i++) {
				map.remove(mMultiSelectAdapter.getCheckedItems().get(i));
				map.add(mMultiSelectAdapter.getCheckedItems().get(i));
			}
			
			String tmpMapValue = "";
			String folderPath = "";
			for (int i = 0; i < mMultiSelectAdapter.getRemoveItems().size(); i++) {
				map.remove(mMultiSelectAdapter.getRemoveItems().get(i));
				Map<String, String> tmpMap = new HashMap<String, String>();
				Set tmpKey = mMultiSelectAdapter.getRemoveItems().get(i).keySet();
				String splitPath[] = tmpKey.toString().replace("//", "/").split("/");
					for (int j = 0; j < splitPath.length; j++) {					
						if (splitPath[j].length() > 0 && !splitPath[j].equals("[") && !splitPath[j].equals("]")){							
							if (j < splitPath.length-2)
								folderPath += "/" + splitPath[j];
							else if (j == splitPath.length-2)
								tmpMapValue = splitPath[j] + "/";
						}
					}
					String tmpMapKey = folderPath + "/";
					tmpMap.put(tmpMapKey, tmpMapValue);
					map.remove(tmpMap);
			}
			
		}
	}
	
	/**
	 * Each local folder becomes {parent + "/" : name + "/"}, with "//" collapsed, e.g. parent "/"
	 * and name "DCIM" gives {"/": "DCIM/"}. Remove-then-add keeps one copy of each pair.
	 */
	public void initMap() {
		
		if ((hostFolder != null && hostFolder.localSyncFolder != null && hostFolder.localSyncFolder.size() > 0 )){
			for (int i = 0; i < hostFolder.localSyncFolder.size(); i++){
				Map<String, String> tmpMap = new HashMap<String, String>();
				
				String tmpMapKey = hostFolder.localSyncFolder.get(i).folderParent +  "/";
				tmpMapKey = tmpMapKey.replace("//", "/");
				String tmpMapValue = hostFolder.localSyncFolder.get(i).folderName +  "/";
				tmpMap.put(tmpMapKey, tmpMapValue);
				map.remove(tmpMap);
				map.add(tmpMap);
			}
		}
	}
	
	/**
	 * One rotated hand image, 30 degrees with filtering, is shared by the camera and matching hint
	 * views.
	 */
	public void initConfigMask(){
		Matrix matrix = new Matrix();
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
		matrix.setRotate(30); 
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ImageView ivCameraMask = (ImageView) findViewById(R.id.iv_camera_mask_hand);  
        ivCameraMask.setImageBitmap(bitmap);
        
		ImageView ivMatchingMask = (ImageView) findViewById(R.id.iv_maching_mask_hand);  
        ivMatchingMask.setImageBitmap(bitmap);
	}
	
	/**
	 * The back hint uses the hand rotated 315 degrees and the select hint uses it rotated 30; both
	 * views are looked up in the dialog field.
	 */
	public void initFolderMask(){
		Matrix matrix = new Matrix();
		Bitmap backBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
		Bitmap selectBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
		matrix.setRotate(315); 
		backBitmap = Bitmap.createBitmap(backBitmap, 0, 0, backBitmap.getWidth(), backBitmap.getHeight(), matrix, true);
        matrix.setRotate(30); 
		selectBitmap = Bitmap.createBitmap(selectBitmap, 0, 0, selectBitmap.getWidth(), selectBitmap.getHeight(), matrix, true);
        

        ImageView ivBackMask = (ImageView) dialog.findViewById(R.id.iv_back_mask_hand);  
        ivBackMask.setImageBitmap(backBitmap);
        ImageView ivSelectMask = (ImageView) dialog.findViewById(R.id.iv_select_mask_hand);  
        ivSelectMask.setImageBitmap(selectBitmap);
        
	}
	
	
	/**
	 * Shows the overlay while the "ConfigMask" preference is 0; tapping it hides it and stores 1,
	 * so later calls skip it.
	 */
	public void checkConfigMask() {
		if (Utils.getPreferences("ConfigMask", context) == 0) {
			initConfigMask();
			
			final RelativeLayout tvMask = (RelativeLayout) findViewById(R.id.rl_config_mask);
	        	tvMask.setVisibility(View.VISIBLE);
	        	tvMask.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					tvMask.setVisibility(View.GONE);
					Utils.setPreferences("ConfigMask", 1, context);
				}
	        });
		}
	}
	
	/**
	 * Cloud hosts show the switch hint and the config hint together; one tap hides both and stores
	 * 1 under "CloudConfigMask".
	 */
	public void checkCloudConfigMask() {
		if (Utils.getPreferences("CloudConfigMask", context) == 0) {
			initConfigMask();
			
			final RelativeLayout tvSwitchMask = (RelativeLayout) findViewById(R.id.rl_switch_mask);
            tvSwitchMask.setVisibility(View.VISIBLE);
			
            final RelativeLayout tvMask = (RelativeLayout) findViewById(R.id.rl_config_mask);
            tvMask.setVisibility(View.VISIBLE);
            tvMask.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					tvSwitchMask.setVisibility(View.GONE);
					tvMask.setVisibility(View.GONE);
					Utils.setPreferences("CloudConfigMask", 1, context);
				}
        });
		}
	}
	
	/**
	 * A tap on either the title overlay or the local-folder overlay hides both and stores 1 under
	 * "LocalFolderMask".
	 */
	public void checkLocalFolderMask() {
		if (Utils.getPreferences("LocalFolderMask", context) == 0) {
				initFolderMask();
				
				final RelativeLayout tvTitleMask = (RelativeLayout) dialog.findViewById(R.id.rl_folder_title_mask);
				final RelativeLayout tvMask = (RelativeLayout) dialog.findViewById(R.id.rl_local_folder_mask);
				tvTitleMask.setVisibility(View.VISIBLE);
	        	tvTitleMask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						tvTitleMask.setVisibility(View.GONE);
						tvMask.setVisibility(View.GONE);
						Utils.setPreferences("LocalFolderMask", 1, context);
					}
	        });

				tvMask.setVisibility(View.VISIBLE);
	        	tvMask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						tvTitleMask.setVisibility(View.GONE);
						tvMask.setVisibility(View.GONE);
						Utils.setPreferences("LocalFolderMask", 1, context);
					}
	        });
		}
	}
	
	/**
	 * Same as the local version, for the remote-folder overlay and the "RemoteFolderMask"
	 * preference.
	 */
	public void checkRemoteFolderMask() {
		if (Utils.getPreferences("RemoteFolderMask", context) == 0) {
				initFolderMask();
				
				final RelativeLayout tvTitleMask = (RelativeLayout) dialog.findViewById(R.id.rl_folder_title_mask);
				final RelativeLayout tvMask = (RelativeLayout) dialog.findViewById(R.id.rl_remote_folder_mask);
				tvTitleMask.setVisibility(View.VISIBLE);
	        	tvTitleMask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						tvTitleMask.setVisibility(View.GONE);
						tvMask.setVisibility(View.GONE);
						Utils.setPreferences("RemoteFolderMask", 1, context);
					}
	        });

				
	        	tvMask.setVisibility(View.VISIBLE);
	        	tvMask.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						tvTitleMask.setVisibility(View.GONE);
						tvMask.setVisibility(View.GONE);
						Utils.setPreferences("RemoteFolderMask", 1, context);
					}
	        });
		}
	}

	
	
	@Override	
	public void setUpdateAction(final boolean value){
		mIsUpdate=value;		
	}
	@Override
	public void onFolderSelected(FileSyncHost FileSyncHostFolder) {
		
        mChoosePolicyFragment = (ChoosePolicyFragment) getFragmentManager().findFragmentByTag( makeFragmentName(pager.getId(), (int) pagerAdapter.getItemId(1)) );
        
        hostFolder = FileSyncHostFolder;
        mChoosePolicyFragment.onPolicySelected();
        
        if (fileSyncHostPolicy != null) {
	        hostFolder.syncType = fileSyncHostPolicy.syncType;
	        hostFolder.isWifiSync = fileSyncHostPolicy.isWifiSync;
	        hostFolder.isAutoSync = fileSyncHostPolicy.isAutoSync;
	        hostFolder.isTimingSync = fileSyncHostPolicy.isTimingSync;
	        hostFolder.timingSyncType = fileSyncHostPolicy.timingSyncType;
	        hostFolder.frequency = fileSyncHostPolicy.frequency;
	        hostFolder.frequencyUnit = fileSyncHostPolicy.frequencyUnit;
	        hostFolder.syncTimeHour = fileSyncHostPolicy.syncTimeHour;
	        hostFolder.syncTimeMinute = fileSyncHostPolicy.syncTimeMinute;
        }
		
	}
	
	/**
	 * Rebuilds FragmentPagerAdapter's tag; e.g. pager id 42 and item 0 give
	 * "android:switcher:42:0".
	 */
	public static String makeFragmentName(int viewId, int index) {
	    return "android:switcher:" + viewId + ":" + index;
	}

	@Override
	public void onPolicySelected(FileSyncHost FileSyncHostPolicy) {
		this.fileSyncHostPolicy = FileSyncHostPolicy;
		
	}

	@Override	
	public void onFragmentClickListener(int item) {
		pagerAdapter.update(item);
	}


}
