/*
 * An Android screen, built on TagConfiguration, for creating or editing one file-sync profile. The
 * user picks a host type (Samba, Dropbox, Google Drive or OneDrive), signs in or types the host
 * details, picks one remote folder in a browse dialog and several local folders in a second browse
 * dialog, and sets schedule, space and Wi-Fi options. The profile being built is held in
 * hostFolder; the two folder dialogs share the single dialog field, and checked local folders are
 * kept in map until Set turns them into a list. The Set button validates the profile, adds it to
 * or updates it in the profile database, and can end the screen. A confirm dialog can also switch
 * NFC into write mode, so the next tag that is touched gets the profile label as an NDEF record.
 */
package com.lanritec.PegaTag;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.lanritec.PegaTag.adapter.FolderAdapter;
import com.lanritec.PegaTag.adapter.SingleSelectAdapter;
import com.lanritec.PegaTag.dbx.PegaDbx;
import com.lanritec.PegaTag.tag.TagConfiguration;
import com.lanritec.PegaTag.utils.DriveEndpoint;
import com.lanritec.PegaTag.utils.FileSyncDatabaseHelper;
import com.lanritec.PegaTag.utils.FileSyncError;
import com.lanritec.PegaTag.utils.FileSyncFolder;
import com.lanritec.PegaTag.utils.FileSyncHost;
import com.lanritec.PegaTag.utils.FileSyncHost.CallbackGetAccount;
import com.lanritec.PegaTag.utils.FileSyncHost.CallbackHost;
import com.lanritec.PegaTag.utils.FileSyncHostDropbox;
import com.lanritec.PegaTag.utils.FileSyncHostGoogleDrive;
import com.lanritec.PegaTag.utils.FileSyncHostOneDrive;
import com.lanritec.PegaTag.utils.FileSyncHostSamba;
import com.lanritec.PegaTag.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lint's API-level and null-parent inflation warnings are silenced for the whole class, which
 * covers calls such as the themed AlertDialog constructor and inflate(..., null) used throughout.
 */
@SuppressLint({ "NewApi", "InflateParams" })
public class FileSync extends TagConfiguration  {

    // Log tag prefix, used only by the log call in appendHostFolder.
    private static final String TAG = "Morgan ------------ ";
	
	// Both views are looked up by the gTagWriter click listener, not in init. writeTag sets
	// mProgress to 100 on success, so a write is expected to follow that listener having run.
	private ProgressBar mProgress;
	private ImageView mTagMatchingAnim; 
	
	
	// PREFS_PRIVATE names the preference file and KEY_PRIVATE the key that initPreference writes
	// on every init.
	public final static String KEY_PRIVATE = "KEY_PRIVATE";
	public final static String PREFS_PRIVATE = "PREFS_PRIVATE";
	
	// Handle to the PREFS_PRIVATE preference file, set by initPreference and again by
	// getPreference.
	private SharedPreferences prefsPrivate;
	// Singleton profile store, obtained at the end of init(); the Set and Delete listeners read
	// and write profiles through it.
	private FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;
	
	// NFC fields
	private NfcAdapter gNfcAdapter; 
	// Holds one NDEF-discovered filter for the app's own MIME type. It is built in onCreate only
	// when the device has an NFC adapter and is used by enableNdefExchangeMode.
	private IntentFilter[] gNdefExchangeFilters; 
	// Re-delivers NFC intents to this same activity instance because of FLAG_ACTIVITY_SINGLE_TOP,
	// so discovered tags arrive in onNewIntent instead of starting a new screen.
	private PendingIntent gNfcPendingIntent;
	// Set true in onResume and false in onPause.
	private boolean gResumed = false; 
	// True only between enableTagWriteMode and disableTagWriteMode; onNewIntent writes to a tag
	// only while it is set.
	private boolean gWriteMode = false; 
	// A tag-discovered filter that catches any tag, installed by enableTagWriteMode in place of
	// the NDEF exchange filters.
	private IntentFilter[] gWriteTagFilters; // Secondary
	
	
	/**
     * request code to launch account picker; 1 and 2 are the camera and the gallery
     */
    private static final int REQUEST_ACCOUNT_PICKER = 3;
	
	private List<String> pathList = null;
	// path and item are parallel lists rebuilt by getDir for one directory: path holds each
	// visible, readable subdirectory's full path, and item holds its name followed by a slash.
	private List<String> path = null;
	private List<String> item = null;
	// Stack of path pieces for the local folder browser. It starts with the root and a slash, each
	// descent pushes the tapped title, and the back button pops one piece and joins the rest.
	private List<String> pathRecord = null;
    
	// The profile being created or edited. Its concrete type follows the chosen host type; the
	// form listeners write into it, and Set saves it.
	private FileSyncHost hostFolder;
	// The remote folder currently radio-selected in the remote browser. It is handed to each new
	// SingleSelectAdapter so the mark survives moving between levels, and Set copies it into
	// hostFolder.remoteSyncFolder.
	private FileSyncFolder selectSyncFolder;
	// Filled by the Set handler that initSingleSelection installs, from the adapter's selected
	// row.
	private FileSyncFolder remoteSyncFolder;
	private FileSyncFolder localSyncFolder;
	private FileSyncFolder openFolder;
	// Latest host list from the Samba scan. Its indexes match the first rows of mArrayAdapter,
	// because the scan callback adds the manual-entry row after them.
	private List<FileSyncHost> sFileSyncHost;
	// Used only to start host discovery in initScanList and to stop it from the Cancel buttons of
	// the chooser dialogs.
	FileSyncHostSamba listFileSyncHost = new FileSyncHostSamba();
	
	private LinearLayout folderListLL;
	
	private RelativeLayout twowayRL;
	private RelativeLayout onewayRLa;
	private RelativeLayout onewayRLb;
	
	private EditText tagName;
	private EditText spaceEt;
	private EditText localSpaceEt;
	private RadioButton oneWaySync;
	private RadioButton twoWaySync;
	private TextView twoWaySyncTv;
	private CheckBox autoSyncChxBox;
	private CheckBox spaceChxBox;
	private CheckBox localSpaceChxBox;
	private CheckBox timingSyncChxBox;
	
	private RadioButton timingSync;
	private TimePicker timePicker;
	private RadioButton frequencySync;
	private EditText frequencyEt;
	private Spinner frequencySpinner;
	private ArrayAdapter<CharSequence> frequencyUnitAdapter;
	private CheckBox wifiChxBox;
	
	private EditText hostNameEt;
	private EditText hostIpEt;
	private EditText hostAcc;
	private LinearLayout hostAccLl;
	private TextView hostAccTv;
	private ProgressBar hostAccPb;
	private EditText hostPwd;
	private ImageButton hostFolderBtn;
	private ImageButton localFolderBtn;
	private RelativeLayout hostNameRLa;
	private RelativeLayout hostIpRLa;
	private RelativeLayout localFolderRL;
	private RelativeLayout hostFolderRL;
	private RelativeLayout hostPwdRLa;
	private LinearLayout my_root;
	private LinearLayout tgContainer;
	private RelativeLayout headerRoot;
	private ScrollView mScrollView;
	private ImageView viewImage;
	
	private TextView folderListTitle;
	private ImageButton backTo;
	
    // Set to this activity in onCreate before init(), which needs it for the database helper and
    // the first-run hint preferences.
    private Context context;
    private int bundleInteger = -1;
    private LayoutInflater myInflater;
    // The one dialog shared by the remote folder browser (single_list layout) and the local folder
    // browser (scanlist layout). Its layout is fixed when it is created, so every path that closes
    // a browser also sets it to null, and the next opener then builds a dialog with its own
    // layout.
    private Dialog dialog;
    private ProgressBar hostProgressbar;
    private ProgressBar sambaProgressbar;
    private SingleSelectAdapter mSingleSelectAdapter;
    private FolderAdapter mMultiSelectAdapter;
	private Button singleSet, singleCancel;
	private Button multiSet, multiCancel;
	// Builder and shown dialog for the host-type chooser and the Samba host scan list; only one of
	// them is up at a time, and each replaces the previous.
	private AlertDialog.Builder mBuilderSingle;
	private Dialog mDialog;
    private ListView lv;
    private ListView scanList;
    private ArrayAdapter<String> mArrayAdapter;
    // Screen size and density, read once in onCreate. They size the form fields, the folder rows
    // and the full-screen folder dialogs.
    private int heightPixels;
    private int widthPixels;
	private float density;
	// Base prefix for local browsing. init() sets it to an empty string, so browsing starts at the
	// file system root, and replace(root, "") when building titles leaves paths unchanged.
	private String root;
	private FileSyncFolder rootFolder = new FileSyncFolder("","/","/", 2, null);
	private RelativeLayout nfcRL;
    
    // distoryBitmap recycles both bitmaps; bitmap holds the picture taken or picked in
    // onActivityResult.
    private Bitmap mBitmap;
    private Bitmap bitmap;
    
    private Activity mActivity;
    
    // finalList and lFileSyncFolderList hold local folders as FileSyncFolder objects; addToList
    // builds lFileSyncFolderList from map and hands it to hostFolder.
    private List<FileSyncFolder> finalList;
    private List<FileSyncFolder> lFileSyncFolderList;
    // Checked local folders, each stored as a single-entry map from parent path to folder name
    // with a trailing slash, for example {"/A/" : "B/"} for folder /A/B. Entries compare by
    // content, so remove followed by add keeps a single copy.
    private List<Map<String, String>> map; 
    private boolean colloapseFlag = false;
    
    private int hour;
    private int minute;
    
    // True when the activity was opened with a stored profile to edit. On Set it decides between
    // updating that profile and adding a new one.
    private boolean maintainFlag = false;
    
    // Label written to the most recent tag by writeTag. Set compares it with the saved name and
    // asks for confirmation when they differ.
    private String writeTagName = null;

    // Drive client built from mCredential once an account name is known; getAccount and the
    // account-picker result both set it.
    private static Drive mService;
    private GoogleAccountCredential mCredential;

    private static final String[] listItems =
    {"My Laptop", 
     "Pega's AIO", 
     "Pega's iPad Mini Retina", 
     "Add a host manually"};

    // Click handler for the tag-matching button. It starts the wave animation and resets the
    // progress bar to 0 before any check. With NFC and a non-empty label it asks to confirm the
    // write; an empty label gets a prompt, and no NFC adapter gets a setup message.
    private View.OnClickListener gTagWriter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTagMatchingAnim = (ImageView) tgContainer.findViewById(R.id.tag_matching_wave);
            mTagMatchingAnim.setBackgroundResource(R.drawable.tag_matching_anim);
            mProgress = (ProgressBar) tgContainer.findViewById(R.id.tag_matching_bar);
            mProgress.setMax(100);
            mProgress.setProgress(0);
            // The cast works because the background was just set to the tag_matching_anim drawable
            // two lines above.
            AnimationDrawable frameAnimation = (AnimationDrawable) mTagMatchingAnim.getBackground();
            frameAnimation.start();
            if (gNfcAdapter != null) {
                String profileName = tagName.getText().toString();
                // An empty label stops here with a prompt, because the label is the payload that
                // getNoteAsNdef puts on the tag.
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

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        
    	// The no-title feature is requested before super.onCreate, because Android rejects window
    	// features once content has been set. The views looked up next are used only after
    	// super.onCreate has returned.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        tgContainer = ( LinearLayout ) findViewById(R.id.tagandgo_config_container );
        
        my_root = ( LinearLayout ) findViewById(R.id.tagandgo_config_body );
        headerRoot =  ( RelativeLayout ) findViewById(R.id.tagandgo_config_header);
        
        // The profile form is inflated without a parent and added to the body container; the
        // my_root lookups in init() find its views only after this addView.
        View child = getLayoutInflater().inflate(R.xml.tagandgo_config_parental, null);     
        my_root.addView(child);  //add content
        
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;
		density  = dm.density;
		// Body height is the screen height minus 58 dp, minus 222 dp and minus the status bar.
		// Example: 1920 px at density 3 with a 75 px status bar gives 1920 − 174 − 666 − 75 = 1005
		// px.
		my_root.getLayoutParams().height = (int) (heightPixels - 58*density - 222*density - getStatusBarHeight(getBaseContext()));
        
        // context, mActivity and myInflater are set before init(). init uses context for the
        // database helper, and myInflater for appendHostFolder when editing a profile.
        context = this;
        mActivity = this;
        
        myInflater = LayoutInflater.from(context);
    	
        init();
        
		

		// Implicit intent filter & secondary NFC adapter
		gNfcAdapter = NfcAdapter.getDefaultAdapter(this);
				
		// All NFC setup happens only when an adapter exists. Otherwise the NFC fields stay null,
		// and every later NFC call is guarded by the same null check.
		if (gNfcAdapter != null) {
			// Request code 0 and flags 0. The intent targets this activity class, so dispatched
			// tags come back to this instance.
			gNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			
			IntentFilter ndefDetected = new IntentFilter(
					NfcAdapter.ACTION_NDEF_DISCOVERED);
			
			// The MIME type is a fixed literal. A malformed-type exception is ignored, and the
			// filter is still installed.
			try {
				ndefDetected.addDataType("application/com.lanritec.PegaTag");
			} catch (IntentFilter.MalformedMimeTypeException e) {} 
			
			gNdefExchangeFilters = new IntentFilter[] { ndefDetected };
		}
		
		// Initial summary passed to the inherited setTagSummary; a successful Set replaces it with
		// the profile name.
		setTagSummary("The \"Test\" application.");
    }
    
    @Override
	protected void onResume() {
		
		super.onResume();
		
		// Once resumed, the screen turns on NDEF push and foreground dispatch. The pushed message
		// is built from the label as it reads at this moment.
		gResumed = true;
		
		if (gNfcAdapter != null) {
			enableNdefExchangeMode();
		}
		
		// On every resume a fresh Dropbox session is built. It reports success only right after
		// the user returns from the Dropbox sign-in flow, and then the tokens are finished and
		// stored for later runs. A PegaDbx is constructed with the base context before its static
		// methods are used, and the instance is not kept.
		new PegaDbx(getBaseContext());
		AndroidAuthSession session = PegaDbx.buildSession();
		DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(session);
        AndroidAuthSession apiSession = mApi.getSession();
        if (mApi != null && apiSession.authenticationSuccessful()) {
	        // finishAuthentication can throw IllegalStateException, which is ignored below; in
	        // that case no tokens are stored and the host gets no API.
	        try {
	        	// Mandatory call to complete the auth
	        	apiSession.finishAuthentication();
	
	        	// Store it locally in our app for later use
	        	TokenPair tokens = apiSession.getAccessTokenPair();
	        	new PegaDbx(getBaseContext());
	        	PegaDbx.storeKeys(tokens.key, tokens.secret);
	        	
	        	// hostFolder is null when no host type has been chosen yet. The tokens are still
	        	// stored, but no host receives the API object.
	        	if (hostFolder != null) {
	        		hostFolder.setAPI(mApi);
	        	}
	        	
	        } catch (IllegalStateException e) {

			} 
	    }
		
	}
	
    
    @Override
    protected void onPause() {
    	super.onPause();
 
    	gResumed = false;

    	if (gNfcAdapter != null) {
    		// Turns off the foreground NDEF push set up in onResume while the screen is paused.
    		gNfcAdapter.disableForegroundNdefPush(this);
    	}
    }
    
    
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();

	}
    
    @Override
	protected void onNewIntent(Intent intent) {
		
		// It could be Tag intent
		
		if ((gNfcAdapter != null) && (gWriteMode) && (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))) {
			// Reached only while write mode is on and a tag intent arrives. The tag is written
			// with the current label and the overlay is hidden. The result of writeTag is not
			// checked here: the 500 ms vibration and the sound follow in every case, while
			// writeTag's own toasts report the outcome.
			Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			writeTag(getNoteAsNdef(), detectedTag);
			
			nfcRL.setVisibility(View.GONE);
			
			Vibrator v = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
			try {
				// The sound is loaded from a raw resource through an android.resource URI; any
				// failure to load or play it is ignored.
				Uri notification = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.sonic1);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			} catch (Exception e) {
			}
			
		}
	}

    // Starts Samba host discovery. The progress callback refills the scan list shown by
    // initScanAdapter, and the post-execute callback hides its spinner. View work is posted with
    // runOnUiThread, because the callbacks are not assumed to run on the UI thread.
    public void initScanList(){
    	
    	Log.i("casey ------initScanList() : ", "Here");
    	listFileSyncHost.listHosts(getBaseContext(), new CallbackHost() {
			
			@Override
			public void onProgressUpdate(final List<FileSyncHost> fileSyncHostList) {

				// Each progress update replaces the whole host list, and the adapter is rebuilt
				// from it. This keeps list positions lined up with sFileSyncHost, with the manual
				// row always last.
				sFileSyncHost = null;
				sFileSyncHost = fileSyncHostList;
				
				runOnUiThread(new Runnable()
				{
				     public void run()
				     {
				    	 mArrayAdapter.clear();
				    	 for(int i = 0;i<fileSyncHostList.size();i++){
				    		 mArrayAdapter.add(fileSyncHostList.get(i).hostName);
				    	 }
				    	 mArrayAdapter.add("Add a host manually");
				    	 mArrayAdapter.notifyDataSetChanged(); 
				    	 // The item listener is installed again on every update, replacing the
				    	 // manual-only listener that initScanAdapter set up.
				    	 lv.setOnItemClickListener(new OnItemClickListener() {
				 			 @Override
				 			 public void onItemClick(AdapterView<?> arg0, View v, int which, long id) {
				 					String item = mArrayAdapter.getItem(which);
				 					mDialog.dismiss();
				 					mScrollView.setVisibility(View.VISIBLE);
				 					
				 					// Rows below the host count pick a discovered host; the final
				 					// row is manual entry. Example: with three hosts found,
				 					// positions 0–2 choose a host and position 3 is "Add a host
				 					// manually".
				 					if(which<sFileSyncHost.size()){
				 						FileSyncHost mFileSyncHost = sFileSyncHost.get(which);
					 					// The host's name and IP are copied into the editable
					 					// fields. The object overload sets up the folder buttons
					 					// around this host.
					 					initImgFolderButtons(mFileSyncHost);
					 					
					 					String hostName = mFileSyncHost.hostName;
											
					 					String hostIp = mFileSyncHost.hostIP;
					 					
					 					Log.i("casey ------initScanList() : ", "hostName:" + hostName  +"\thostIp"+ hostIp);
					 					hostNameEt.setText(hostName);
					 					hostIpEt.setText(hostIp);
					 					
					 					// Field width is the screen width minus 170 dp. Example:
					 					// 1080 px at density 3 gives 1080 − 510 = 570 px.
					 					hostNameEt.getLayoutParams().width = (int) (widthPixels -170*density);
					 			    	hostIpEt.getLayoutParams().width = (int) (widthPixels -170*density);
				 					}else{
				 						Log.i("casey ------initScanList() 1: ", "hostName:");
				 						// Manual entry goes through the int overload. Because
				 						// initTypeAdapter already created hostFolder for the Samba
				 						// case, that overload only binds the listeners that copy
				 						// the typed name, IP, account and password.
				 						initImgFolderButtons(FileSyncHost.SAMBA);
				 					}
				 					
				 					// Shows the one-time form hint if it has not been dismissed
				 					// before.
				 					checkConfigMask();
				 			 }
				 		});
				    	 
				     }
				});
					
			}

			// Runs when the scan ends. invalidMessage shows its alert only while the shared folder
			// dialog exists, so it also closes any open folder browser.
			@Override
			public void onPostExecute(final List<FileSyncHost> fileSyncHostList, final FileSyncError error) {
				
				runOnUiThread(new Runnable() {
				     public void run() {
				    	 sambaProgressbar.setVisibility(View.INVISIBLE);
				    	 
						if (error != null) {
							invalidMessage(error.errorMessage);
						}
				     }
				});
				
					
			}
		});
    }
    // Sets up the folder buttons for a host picked from the scan list. For cloud host types
    // hostFolder becomes a fresh instance of that type, wired to fill the account field. Otherwise
    // the passed host becomes hostFolder only if none exists yet. Unlike the int overload, the
    // listeners here copy just the account and password fields, not the name and IP.
    private void initImgFolderButtons(final FileSyncHost mFileSyncHost){
    	
    	Log.i("casey ------initImgFolderButtons : ", "initImgFolderButtons"+ mFileSyncHost.fileSyncFolder);
    	if(mFileSyncHost instanceof FileSyncHostDropbox){
			hostFolder = new FileSyncHostDropbox(getBaseContext(), new CallbackGetAccount() {
				@Override
				public void onPostExecute(String account, boolean isLogin) {
					setAccount(account);
				}
			});
			// hideAccount runs after the host is created, so the manual fields stay hidden and the
			// account-loading row shows until setAccount swaps them back.
			hideAccount();
		}else if(mFileSyncHost instanceof FileSyncHostGoogleDrive){
			hostFolder = new FileSyncHostGoogleDrive(this);
			hideAccount();
			getAccount();
		}else if(mFileSyncHost instanceof FileSyncHostOneDrive){
			hostFolder = new FileSyncHostOneDrive(this, getBaseContext(), new CallbackGetAccount() {
				@Override
				public void onPostExecute(String account, boolean isLogin) {
					setAccount(account);
				}
			});
			hideAccount();
		}
    	
    	// When hostFolder already exists, as in the Samba path from initTypeAdapter, it is kept.
    	// The picked host then only supplied the name and IP text and the top-level listing done
    	// by the row listener.
    	if(hostFolder == null){
    		hostFolder = mFileSyncHost;
    	}
    	
    	
    	// Copies the account and password fields into hostFolder, opens the remote browser with
    	// its spinner, and lets initFolders choose the starting level.
    	hostFolderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String hostAccValue = hostAcc.getText().toString();
				String hostPwdValue = hostPwd.getText().toString();
				if( hostAccValue!=null && hostPwdValue!=null ) {
					hostFolder.account = hostAccValue;
					hostFolder.password = hostPwdValue;
					showFolderListDialog();
					initHostProgressBar();
					initFolders();

					
				}
			}
		});
		
    	
		// Opens the local browser. initMap first rebuilds map from the folders already on the
		// profile so they show as checked; then the path stack is reset to the root and the root
		// is listed.
		localFolderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				map = new ArrayList<Map<String,String>>();
				initMap();
				
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
		        pathRecord = new ArrayList<String>();
		        pathRecord.add(root +"/");
	            getDir(root +"/");
				
			}
		});
		
		// Lists the picked host's top-level folders only to decide whether to browse. With a
		// non-empty result it browses from hostFolder.remoteSyncFolder; with an empty result it
		// shows the no-shared-folder alert; an error goes to invalidMessage.
		hostFolderRL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String hostAccValue = hostAcc.getText().toString();
				String hostPwdValue = hostPwd.getText().toString();
				if( hostAccValue!=null && hostPwdValue!=null ) {
				  hostFolder.account = hostAccValue;
				  hostFolder.password = hostPwdValue;
				  showFolderListDialog();
				  initHostProgressBar();
				  
				  mFileSyncHost.listFolders(getBaseContext(), new FileSyncHost.Callback() {
						@Override
						public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
							if(error == null){
								if( fileSyncFolderList!=null && fileSyncFolderList.size() > 0 ) {
										  
									pathList = new ArrayList<String>();
									if(hostProgressbar != null)hostProgressbar.setVisibility(View.INVISIBLE);
									Log.i("casey ------listFolders 2 : ", "listFolders"+ hostFolder.remoteSyncFolder.folderName);
									listFolders(hostFolder.remoteSyncFolder);
								} else {
									haveNoSharedFolder();
								}
							}else{
								invalidMessage(error.errorMessage);
							}
						}
				  });
				  

				}
			}
		});
		
		localFolderRL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				map = new ArrayList<Map<String,String>>();
				initMap();
				
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
		        pathRecord = new ArrayList<String>();
		         pathRecord.add(root +"/");
	            getDir(root +"/");
			}
		});
    	
    	
    }

	// Chooses where the remote browser opens. It opens the parent of the remote folder already
	// chosen, else the parent of hostFolder.syncFolder, else the root. In the first two cases
	// selectSyncFolder is preset, so that folder appears marked among its siblings.
	// hostFolder.getFolder(null) is called first, before its folder fields are read.
	public void initFolders(){
		hostFolder.getFolder(null);
		Log.i("casey -------initFolders : ", "initFolders-"+ hostFolder);
		if(hostFolder.remoteSyncFolder!=null){
			selectSyncFolder = hostFolder.remoteSyncFolder;
			Log.i("casey -------initFolders 1: ", "not null" + selectSyncFolder.folderPathID);
			listFolders(selectSyncFolder.parentFolder);
		}else if(hostFolder.syncFolder!=null){
			Log.i("casey -------initFolders 2: ", "not null");
			selectSyncFolder = hostFolder.syncFolder;
			
			Log.i("casey -------initFolders : ", "child-"+hostFolder.syncFolder.folderName
					+"##"+ hostFolder.syncFolder.folderPath +"##"+ hostFolder.syncFolder.folderPathID +"##"+ hostFolder.syncFolder.folderType);
			Log.i("casey -------initFolders : ", "parent-"+hostFolder.syncFolder.parentFolder.folderName
					+"##"+ hostFolder.syncFolder.parentFolder.folderPath
					+"##"+ hostFolder.syncFolder.parentFolder.folderPathID 
					+"##"+ hostFolder.syncFolder.parentFolder.folderType);
			listFolders(selectSyncFolder.parentFolder);
		}else{
			Log.i("casey -------initFolders 3: ", "is null");
			listFolders(rootFolder);
		}
	}
    
    // Creates the remote browser dialog once, with the single_list layout. It cannot be cancelled
    // by back or outside touches, so it closes only through Set, Cancel or an error alert.
    // requestWindowFeature must come before setContentView, and the custom title layout is
    // attached after show(). An existing dialog is only shown again, and its view lookups are
    // kept.
    public void showFolderListDialog(){
    	
    	if(dialog == null){
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
	        dialog.setContentView(R.layout.single_list); 
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	        dialog.show();
	        dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_list_title);  
	        backTo = (ImageButton)dialog.findViewById(R.id.back_to_previous);
	    	folderListTitle = (TextView)dialog.findViewById(R.id.list_title);
	    	singleSet = (Button) dialog.findViewById(R.id.single_set);
	    	singleCancel = (Button) dialog.findViewById(R.id.single_cancel);
		}else{
			if(!dialog.isShowing()){
				dialog.show();
			}
		}
    	
    }
    // Shows one level of the remote folder tree. Set and Cancel are bound again for this level,
    // the listing is fetched through hostFolder, and in the callback the adapter, back target and
    // title are filled. The dialog is then sized to the full screen below the status bar, and the
    // first-run hint may appear.
    public void listFolders(final FileSyncFolder folder){
    	    
    	showFolderListDialog();
    	// Set starts enabled only when the profile already has a remote folder; a radio click in
    	// setFolderlistAdapter enables it otherwise.
    	if(hostFolder == null || hostFolder.remoteSyncFolder == null ){
    		singleSet.setEnabled(false);
    	}else{
    		singleSet.setEnabled(true);
    	}
    	
    	singleSet.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Set commits selectSyncFolder, the radio-selected folder, rather than the folder
				// whose level is being viewed. It then draws that folder's row and discards the
				// dialog.
				if(folder!=null){
					Log.i("Morgan ------------ singleSet onClick: ", "Set, the path is : " + selectSyncFolder.folderName);
					hostFolder.remoteSyncFolder = selectSyncFolder;
					appendHostFolder(selectSyncFolder);
					dialog.dismiss();
					dialog = null;
				}
			}
			
    	});
    	
    	singleCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Setting the dialog to null makes the next browser opening build a new dialog
				// with its own layout.
				dialog.dismiss();
				dialog = null;
			}
    	});
    	
    	scanList = (ListView) dialog.findViewById(R.id.single_sync_list);
    	
    	initHostProgressBar();
    	
    	// The listing is asynchronous. The spinner is hidden in the callback, and the title and
    	// back button change only when a list arrives, so an error leaves the previous level's
    	// title and back target in place.
    	hostFolder.listFolders(getBaseContext(), folder, new FileSyncHost.Callback() {
			
			@Override
			public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
				
				Log.i("riley ------------------------------files.length : ", (fileSyncFolderList != null ? fileSyncFolderList.size() : 0) + "");
				Log.i("casey ------folder : ", folder.folderPathID + "");
				
				if(hostProgressbar != null)hostProgressbar.setVisibility(View.INVISIBLE);
				
				if(error == null ){
					if(fileSyncFolderList!=null){
						Log.i("casey ------fileSyncFolderList : ", fileSyncFolderList+"");
						setFolderlistAdapter(fileSyncFolderList);
						setBackButton(folder.parentFolder);
						folderListTitle.setText(folder.folderPath);
					}
				}
				else{
					// Any listing error shows the no-shared-folder alert; the error text itself
					// only goes to the log.
					haveNoSharedFolder();
					Log.i("riley ------------------------------listFolders error.errorMessage : ", error.errorMessage + "");
				}
			}
			
    	});
		
    	// Example: a 1080×1920 screen with a 75 px status bar gives a 1080×1845 dialog.
    	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = widthPixels;
        lp.height = heightPixels-getStatusBarHeight(getBaseContext());
        dialog.getWindow().setAttributes(lp);
        
        
        // The host-folder section is made visible only if the current layout contains it.
        final LinearLayout hostFolderll = (LinearLayout)dialog.findViewById(R.id.scan_host_folder_ll);
		if(hostFolderll!=null)hostFolderll.setVisibility(View.VISIBLE);

        checkRemoteFolderMask();
        
    }
    
    // Builds the adapter for one level, marking selectSyncFolder. A radio click stores the folder
    // and enables Set; tapping the row itself descends into that folder through listFolders.
    // Because selectSyncFolder is a field, a choice made on one level is still marked when that
    // level is listed again.
    public void setFolderlistAdapter(final List<FileSyncFolder> fileSyncFolderList){
    	
    	
    	mSingleSelectAdapter = new SingleSelectAdapter(this, fileSyncFolderList, selectSyncFolder, new SingleSelectAdapter.Callback(){

			@Override
			public void onRadioButtonClick(FileSyncFolder fileSyncFolder) {
				singleSet.setEnabled(true);
				Log.i("casey ------onRadioButtonClick fileSyncFolder.folderPath : ", fileSyncFolder.folderName + "");
				selectSyncFolder = fileSyncFolder;
			}
			
		});
    	
    	Log.i("casey ------mSingleSelectAdapter : ", "" + mSingleSelectAdapter.getCount());
    	scanList.setAdapter(mSingleSelectAdapter);
    	
    	scanList.setTextFilterEnabled(true);
    	
    	scanList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, final int position, long id) {
				Log.i("riley ------------------------------position : ", position + "");
				FileSyncFolder folder = mSingleSelectAdapter.getItem(position);
				Log.i("riley ------------------------------folder.folderPathID : ", folder.folderPathID + "");
				listFolders(folder);
			}
		});
    	
    }
    
    
    // Binds the form for a host chosen by type. With no hostFolder yet, an instance of that type
    // is created; the cloud types hide the manual fields and start fetching the account. With an
    // existing hostFolder (manual Samba entry or an edited profile), it is kept and only the cloud
    // types fetch their account again. The listeners here copy the name, IP, account and password
    // fields before browsing.
    private void initImgFolderButtons(int fileSyncHostType){
    	
    	Log.i("casey -------initImgFolderButtons : ", "initImgFolderButtons(int fileSyncHostType)"+ fileSyncHostType);
    	if(hostFolder == null){
    		switch(fileSyncHostType){
    		case FileSyncHost.SAMBA:
    			hostFolder = new FileSyncHostSamba();
    			break;
    		case FileSyncHost.DROPBOX:
    			hostFolder = new FileSyncHostDropbox(getBaseContext(), new CallbackGetAccount() {
    				@Override
    				public void onPostExecute(String account, boolean isLogin) {
    					setAccount(account);
    				}
    			});
    			
    			hideAccount();
    			break;
    		case FileSyncHost.GOOGLEDRIVE:
    			hostFolder = new FileSyncHostGoogleDrive(this);
    			hideAccount();
    			// hideAccount comes before getAccount because getAccount may call setAccount at
    			// once, when an account is already stored. setAccount makes the account field and
    			// folder row visible, and the reverse order would hide them again.
    			getAccount();
    			break;
    		case FileSyncHost.ONEDRIVE:
    			hostFolder = new FileSyncHostOneDrive(this, getBaseContext(), new CallbackGetAccount() {
    				@Override
    				public void onPostExecute(String account, boolean isLogin) {
    					setAccount(account);
    				}
    			});
    			hideAccount();
    			break;
    		}
    	}else{
    		// Editing an existing cloud profile: the stored host object itself is asked for its
    		// account, and the field is filled when its callback fires.
    		if(fileSyncHostType == FileSyncHost.DROPBOX){
    			hostFolder.getAccount(getBaseContext(), new CallbackGetAccount() {
    				@Override
    				public void onPostExecute(String account, boolean isLogin) {
    					setAccount(account);
    				}
    			});
    			hideAccount();
    		}else if(fileSyncHostType == FileSyncHost.GOOGLEDRIVE){
    			hideAccount();
    			getAccount();
    		}else if(fileSyncHostType == FileSyncHost.ONEDRIVE){
    			hostFolder.getAccount(this, getBaseContext(), new CallbackGetAccount() {
    				@Override
    				public void onPostExecute(String account, boolean isLogin) {
    					setAccount(account);
    				}
    			});
    			hideAccount();
    		}
    	}
    	
    	
    	// Unlike the object overload, all four text fields are copied into hostFolder here, so a
    	// manually typed Samba host is used for browsing.
    	hostFolderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Log.i("casey -------hostFolderBtn : ", "onClick");
				String hostNameValue = hostNameEt.getText().toString();
				String hostIpValue = hostIpEt.getText().toString();
				String hostAccValue = hostAcc.getText().toString();
				String hostPwdValue = hostPwd.getText().toString();
				if( hostNameValue!=null && hostIpValue!=null && hostAccValue!=null && hostPwdValue!=null ) {
					hostFolder.hostName = hostNameValue;
					hostFolder.hostIP = hostIpValue;
					hostFolder.account = hostAccValue;
					hostFolder.password = hostPwdValue;
					showFolderListDialog();
					initHostProgressBar();
					initFolders();

					
				}
			}
		});
		// Same local-browser entry as the other overload: map is rebuilt from existing folders,
		// the path stack is reset to the root, and the root is listed.
		localFolderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				map = new ArrayList<Map<String,String>>();
				initMap();
				
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
		        pathRecord = new ArrayList<String>();
		         pathRecord.add(root +"/");
	            getDir(root +"/");
			}
		});
		
		// The folder row behaves like the folder button in this overload, instead of running a
		// separate top-level listing.
		hostFolderRL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String hostNameValue = hostNameEt.getText().toString();
				String hostIpValue = hostIpEt.getText().toString();
				String hostAccValue = hostAcc.getText().toString();
				String hostPwdValue = hostPwd.getText().toString();
				if( hostNameValue!=null && hostIpValue!=null && hostAccValue!=null && hostPwdValue!=null ) {
				  hostFolder.hostName = hostNameValue;
				  hostFolder.hostIP = hostIpValue;
				  hostFolder.account = hostAccValue;
				  hostFolder.password = hostPwdValue;
				  showFolderListDialog();
				  initHostProgressBar();
				  initFolders();
				  

				}
			}
		});
		
		localFolderRL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				map = new ArrayList<Map<String,String>>();
				initMap();
				
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
		        pathRecord = new ArrayList<String>();
		         pathRecord.add(root +"/");
	            getDir(root +"/");
			}
		});
    }
    
    public void setBackButton(final FileSyncFolder folder){
    	backTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(folder == null){
					listFolders(rootFolder);
				}else{
					listFolders(folder);
				}
			}
		});
    }
   
	// Shows the profile's single remote folder as one row in host_folder_layout, replacing any
	// earlier row. The row's delete button clears hostFolder.remoteSyncFolder, so Set then asks
	// for a remote folder again.
	private void appendHostFolder(final FileSyncFolder remoteSyncFolder) {
		
		final ViewGroup myViewGroup = (ViewGroup) my_root.findViewById(R.id.host_folder_layout);
		myViewGroup.removeAllViews();
		View convertView = myInflater.inflate(R.layout.sync_folder_list, null);  
        TextView title = (TextView) convertView.findViewById(R.id.SyncLocalAdapter_TextView_title);  
        // Title width is the screen width minus 80 dp. Example: 1080 px at density 3 gives 840 px.
        title.getLayoutParams().width = (int) (widthPixels - 80*density);
        ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
        
        Log.i(TAG + "AAAAAAAAAAAAAAAA : ", "" + remoteSyncFolder.folderName);
        title .setText(""+remoteSyncFolder.folderPath);
        deleteBtn.setTag(0);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageButton ibt = (ImageButton) v.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
				int position = (Integer) ibt.getTag();
				hostFolder.remoteSyncFolder = null;
				View parent = (View) v.getParent();
				myViewGroup.removeView(parent);
			}
		});
        
        myViewGroup.addView(convertView);

	}
	
	// Lists one local directory in the multi-select browser. Visible, readable subdirectories are
	// collected into path and item. The shared dialog is created with the scanlist layout or shown
	// again, and a FolderAdapter is built that pre-checks the folders in map. Tapping a row either
	// descends into it or checks it.
	private void getDir(String dirPath){
        
		item = new ArrayList<String>();
		path = new ArrayList<String>();
        
        // Entries come in File.listFiles order, which is not sorted.
        File f = new File(dirPath);
        File[] files = f.listFiles();
        
        for (int i=0; i < files.length; i++)
        {
             File file = files[i];

             // Hidden entries, unreadable entries and plain files are skipped; a directory named
             // DCIM would appear as "DCIM/" in item and by its full path in path.
             if (!file.isHidden() && file.canRead() && file.isDirectory()){
            	path.add(file.getPath());
            	item.add(file.getName() + "/");
            }
	    }
        
        // Unlike the remote browser, this dialog can be cancelled. The back listener is installed
        // only when the dialog is created, and it works from the shared path stack.
        if(dialog == null){
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
	        dialog.setContentView(R.layout.scanlist); 
	        dialog.setCancelable(true);
	        dialog.show();
	        dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_list_title);  
	        backTo = (ImageButton)dialog.findViewById(R.id.back_to_previous);
			folderListTitle = (TextView)dialog.findViewById(R.id.list_title);
			
			folderListTitle.setText("/");
			
			backTo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Back first saves this level's check changes with modifyMap, then pops one
					// piece and lists the joined remainder. Example: stack "/", "A/", "B/" pops to
					// "/", "A/", which is listed as "/A/". With only the root left, the root is
					// listed again.
					modifyMap();
					if(pathRecord!=null){
						int pathSize = pathRecord.size();
						if(pathSize>1){
							
							pathRecord.remove(pathSize-1);

							if(pathRecord.size()!=1){
								String backPath = "";
								for(int k=0;k<pathRecord.size();k++){
									backPath += pathRecord.get(k);
								}
								getDir(backPath);
								
								folderListTitle.setText(backPath.replace(root + "/", "/"));
								
							}else{
								folderListTitle.setText("/");
								getDir(root + "/");
							}
							
						}else{
							// At the root, back relists the root; path is set to null before
							// getDir builds it again.
							path = null;
							folderListTitle.setText("/");
							getDir(root + "/");
						}
					}
				}
				
			});

		}else{
			
			if(!dialog.isShowing()){
				dialog.show();
			}
		}
    
        // Set and Cancel are looked up again on each listing, so they always come from whatever
        // layout the shared dialog currently has.
        multiSet = (Button) dialog.findViewById(R.id.multi_set);
    	multiCancel = (Button) dialog.findViewById(R.id.multi_cancel);
    	
    	initMultiSelection();
                
        scanList = (ListView) dialog.findViewById(R.id.sync_list);
		
        // Turns each map entry into a FileSyncFolder so the adapter can show earlier checks on any
        // level. Example: {"/A/" : "B/"} becomes name "B", path "/A/B/", type 1, parent "/A/".
        List<FileSyncFolder> listFileSyncFolder = new ArrayList<FileSyncFolder>();
        
        for(int i = 0;i<map.size();i++){
			Map<String,String> tmpMap = map.get(i);
			Iterator it = tmpMap.keySet().iterator();

			while (it.hasNext()) {
				Object key = it.next();
				listFileSyncFolder.add(new FileSyncFolder(tmpMap.get(key).replace("/", ""),key.toString() + tmpMap.get(key), 1, key.toString()));
			}
			
		}
        
		// The adapter gets the preselected list only when there is something to preselect.
		if( listFileSyncFolder.size()>0 ) {
			  mMultiSelectAdapter = new FolderAdapter(this, item, dirPath, listFileSyncFolder, multiSet);
		}else{
			mMultiSelectAdapter = new FolderAdapter(this, item, dirPath, multiSet);
		}

        scanList.setAdapter(mMultiSelectAdapter);
        scanList.setItemsCanFocus(false);
        // Rows are made non-focusable so that a row tap reaches the item listener instead of the
        // checkbox.
        scanList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        scanList.setTextFilterEnabled(true);
        scanList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int position, long id) {
                				
               CheckBox cbx = (CheckBox) v.findViewById(R.id.MyAdapter_CheckBox_checkBox);
               TextView title = (TextView) v.findViewById(R.id.MyAdapter_TextView_title);
               String folderName = title.getText().toString();
               // The tapped title is appended at the end of path, so the earlier indexes still
               // hold the full paths of the rows; path.get(position) below reads the tapped row's
               // path.
               path.add(folderName);
               String totalPath = "";
               for(int i = 0; i<path.size();i++){
            	   totalPath+=path.get(i);
               }
               
               if(!totalPath.equals("")){
            	   String fPath = path.get(position);
            	   File ff = new File(fPath);
            	   File[] files = ff.listFiles();
            	   
            	   int tmpCounter = 0;
            	   // Counts visible, readable subdirectories of the tapped folder; an empty folder
            	   // is checked at once.
            	   if(files.length>0){
            		   
                	   for (int i=0; i < files.length; i++)
                       {
                            File file = files[i];
                            if (!file.isHidden() && file.canRead() && file.isDirectory()){
                                tmpCounter++;
                            }
                       }
            	   }else{
            		   cbx.setChecked(true);
            	   }
            	   
            	   // A folder that has subdirectories is opened after saving this level's checks;
            	   // its title is pushed on the stack. A folder with none is a leaf, so it is
            	   // checked and the adapter marks its path with a trailing slash.
            	   if(tmpCounter>0){
            		   modifyMap();
            		   pathRecord.add(folderName);
                	   folderListTitle.setText(fPath.replace(root, ""));
                	   getDir(fPath);
            	   }else{
            		   cbx.setChecked(true);
            		   mMultiSelectAdapter.setCheckStatus(fPath+"/", true);
            	   }
            	   
            	   
               }
               
            }
        });

        
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = widthPixels;
        lp.height = heightPixels-getStatusBarHeight(getBaseContext());
        dialog.getWindow().setAttributes(lp);

        // Shows the one-time hint for the local browser.
        checkLocalFolderMask();
    }
    
    // Looks up the form views and sets defaults, then fills the form either for a new profile, by
    // opening the host-type chooser, or from the stored profile passed in the intent. It then
    // installs the radio, checkbox, Set, Delete and Cancel listeners, opens the profile database
    // and loads preferences.
    private void init() {
        
    	// Supplies the current hour and minute as the time picker default.
    	Calendar c = Calendar.getInstance();
    	
    	nfcRL = (RelativeLayout) tgContainer.findViewById(R.id.nfcMatchingLayout);
    	
    	twowayRL = (RelativeLayout) my_root.findViewById(R.id.set_up_two_way_sync_rl);
    	onewayRLa = (RelativeLayout) my_root.findViewById(R.id.set_up_one_way_sync_rl_a);
    	folderListLL = (LinearLayout) findViewById(R.id.folder_list_layout);
    	mScrollView = (ScrollView) findViewById(R.id.set_up_layout_sv);
    	
    	viewImage = (ImageView) headerRoot.findViewById(R.id.tag_config_default_bg);
    	
    	oneWaySync = (RadioButton) my_root.findViewById(R.id.set_up_one_way_sync_rb);
    	twoWaySync = (RadioButton) my_root.findViewById(R.id.set_up_two_way_sync_rb); 
    	twoWaySyncTv = (TextView) my_root.findViewById(R.id.tv_set_up_two_way_sync); 
    	autoSyncChxBox = (CheckBox) my_root.findViewById(R.id.set_auto_sync_checkbox);
    	
    	timingSyncChxBox = (CheckBox) my_root.findViewById(R.id.set_time_sync_checkbox);
    	
    	timingSync = (RadioButton) my_root.findViewById(R.id.set_up_sync_time_rb); 
        timePicker = (TimePicker) my_root.findViewById(R.id.set_up_sync_timePicker);
    	
        frequencySync = (RadioButton) my_root.findViewById(R.id.set_up_sync_frequency_rb); 
        frequencyEt = (EditText) my_root.findViewById(R.id.set_up_sync_frequency_editText);
        frequencySpinner = (Spinner) findViewById(R.id.set_up_sync_frequency_unit_spinner);
        frequencyUnitAdapter = ArrayAdapter.createFromResource(this, R.array.frequency_array, android.R.layout.simple_spinner_item);
        frequencyUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequencySpinner.setAdapter(frequencyUnitAdapter);
        
        wifiChxBox = (CheckBox) my_root.findViewById(R.id.set__wifi_sync_checkbox);
        
        hostNameRLa = (RelativeLayout) my_root.findViewById(R.id.set_up_host_name_rl);
        hostIpRLa = (RelativeLayout) my_root.findViewById(R.id.set_up_host_ip_rl);
        hostAccLl = (LinearLayout) my_root.findViewById(R.id.set_up_host_acc_ll);
        hostPwdRLa = (RelativeLayout) my_root.findViewById(R.id.set_up_host_pwd_rl);
        
        hostNameEt = (EditText) my_root.findViewById(R.id.et_set_host_name);
        hostIpEt = (EditText) my_root.findViewById(R.id.et_set_host_ip);
        hostAcc = (EditText) my_root.findViewById(R.id.et_set_host_acc);
        hostAccPb = (ProgressBar) my_root.findViewById(R.id.lpb_set_host_acc);
        hostAccTv = (TextView) my_root.findViewById(R.id.ltv_set_host_acc);
        hostPwd = (EditText) my_root.findViewById(R.id.et_set_host_pwd);
        
        hostFolderBtn = (ImageButton) my_root.findViewById(R.id.set_up_host_folder_img);
        localFolderBtn = (ImageButton) my_root.findViewById(R.id.set_up_local_folder_img);
        
        hostFolderRL = (RelativeLayout) my_root.findViewById(R.id.set_up_host_folder_rl);
        localFolderRL = (RelativeLayout) my_root.findViewById(R.id.set_up_local_folder_rl);
        

        spaceChxBox = (CheckBox) my_root.findViewById(R.id.set_space_notification_checkbox);
        spaceEt = (EditText) my_root.findViewById(R.id.set_space_notification_editText);
        localSpaceChxBox = (CheckBox) my_root.findViewById(R.id.set_space_notification_local_checkbox);
        localSpaceEt = (EditText) my_root.findViewById(R.id.set_space_notification_local_editText);
        
        hostNameEt.getLayoutParams().width = (int) (widthPixels -170*density);
        hostIpEt.getLayoutParams().width = (int) (widthPixels -170*density);
        hostAcc.getLayoutParams().width = (int) (widthPixels -170*density);
        hostPwd.getLayoutParams().width = (int) (widthPixels -170*density);
        
        tagName = (EditText) headerRoot.findViewById(R.id.tag_config_label);
        // The form stays hidden until a host type is chosen; when editing, it is shown further
        // down.
        mScrollView.setVisibility(View.INVISIBLE);
        
        timePicker.setIs24HourView(true);
        
        // get root info
    	root = "";
    	
    	
    

        Bundle extras = getIntent().getExtras();
        // The profile to edit comes as the serializable extra "FileSyncHost"; when it is absent, a
        // new profile is being created.
        FileSyncHost fileSyncHost = (FileSyncHost) getIntent().getSerializableExtra("FileSyncHost");

        if( fileSyncHost == null ) {
            tagName.setText("");
            tagName.setHint(getResources().getString(R.string.set_up_enter_tag_name));
            
            maintainFlag = false;
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
            
            timingSync.setEnabled(timingSyncChxBox.isChecked());
    		frequencySync.setEnabled(timingSyncChxBox.isChecked());
            
            // Opens the host-type chooser, which cannot be cancelled; its Cancel button ends the
            // activity.
            initTypeAdapter();
           

        } else {
            // maintain config
            maintainFlag = true;
            
            // Editing: hostFolder is the stored profile itself, and every field below is filled
            // from it.
            hostFolder = fileSyncHost;
            hostNameEt.setText(fileSyncHost.hostName);
            hostIpEt.setText(fileSyncHost.hostIP);
            hostAcc.setText(fileSyncHost.account);
            hostPwd.setText(fileSyncHost.password);
            
            timingSyncChxBox.setChecked(fileSyncHost.isTimingSync);
            
            timingSync.setEnabled(timingSyncChxBox.isChecked());
    		frequencySync.setEnabled(timingSyncChxBox.isChecked());
    		
            // A TIMING profile restores its stored time. Any other type uses the frequency fields,
            // and the picker shows the current time.
            if( fileSyncHost.timingSyncType == FileSyncHost.TIMING ) {
            	frequencySync.setChecked(false);
                timingSync.setChecked(true);
                timePicker.setCurrentHour(fileSyncHost.syncTimeHour);
                timePicker.setCurrentMinute(fileSyncHost.syncTimeMinute);
            } else {
            	frequencySync.setChecked(true);
                timingSync.setChecked(false);
                timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
                frequencyEt.setText(Integer.toString( fileSyncHost.frequency ));
                // frequencyUnit is stored as the spinner position, an index into frequency_array.
                frequencySpinner.setSelection( fileSyncHost.frequencyUnit );
            }
            
            autoSyncChxBox.setChecked(fileSyncHost.isAutoSync);
            spaceChxBox.setChecked(fileSyncHost.isSpaceNotification);
            spaceEt.setText(Integer.toString(fileSyncHost.freeSpace));
            localSpaceChxBox.setChecked(fileSyncHost.isLocalSpaceNotification);
            localSpaceEt.setText(Integer.toString(fileSyncHost.localFreeSpace));
            wifiChxBox.setChecked(fileSyncHost.isWifiSync);
            
            // BI_DIRECTIONAL selects two-way; any other stored value selects one-way.
            if( fileSyncHost.syncType == FileSyncHost.BI_DIRECTIONAL ) {
                oneWaySync.setChecked(false);
                twoWaySync.setChecked(true);
            } else {
                oneWaySync.setChecked(true);
                twoWaySync.setChecked(false);
            }
            
            hostNameEt.getLayoutParams().width = (int) (widthPixels -170*density);
	        hostIpEt.getLayoutParams().width = (int) (widthPixels -170*density);
	        hostAcc.getLayoutParams().width = (int) (widthPixels -170*density);
	        hostPwd.getLayoutParams().width = (int) (widthPixels -170*density);
            
            tagName.setText(fileSyncHost.profileName);
            
            // Earlier bitmaps are recycled before the profile image is loaded.
            distoryBitmap();
            
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 2;
            
            // The image path is decoded first, and setProfileImage runs only when that decode
            // succeeds.
            if(fileSyncHost.profileImage != null){
            	profileImage = BitmapFactory.decodeFile(fileSyncHost.profileImage);
            	
            	if(profileImage != null){
	                setProfileImage(fileSyncHost.profileImage);
	            }
            }
            
            
            
            // The stored colour is an index into the inherited mColorArray.
            mPegaTagInfo.color = fileSyncHost.color;
            mTagBar.setBackgroundColor(mColorArray[fileSyncHost.color]);
            
            mScrollView.setVisibility(View.VISIBLE);
            
            // Rebinds the folder listeners with the existing hostFolder; the cloud types fetch
            // their account again.
            if(fileSyncHost instanceof FileSyncHostSamba){
            	initImgFolderButtons(FileSyncHost.SAMBA);
            }else if(fileSyncHost instanceof FileSyncHostDropbox){
            	initImgFolderButtons(FileSyncHost.DROPBOX);
            }else if(fileSyncHost instanceof FileSyncHostGoogleDrive){
            	initImgFolderButtons(FileSyncHost.GOOGLEDRIVE);
            }else if(fileSyncHost instanceof FileSyncHostOneDrive){
            	initImgFolderButtons(FileSyncHost.ONEDRIVE);
            }
            
            // Draws the stored local folders, then the stored remote folder.
            initSyncList();
            
            appendHostFolder(fileSyncHost.remoteSyncFolder);
            
            // The Delete button is shown only when editing.
            Button button = (Button) findViewById( R.id.tag_config_button_delete );
            button.setVisibility(View.VISIBLE);

        }
        
        // The NFC matching overlay is hidden until a write is confirmed.
        nfcRL.setVisibility(View.GONE);

        mTagMatching.setOnClickListener(gTagWriter);
        
        // The sync radio buttons are not in a RadioGroup, so each click unchecks the other by
        // hand. The raw syncType set here is replaced by a constant on Set, derived from the
        // two-way button.
        oneWaySync.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hostFolder.syncType = 1;
				if(oneWaySync.isChecked()){
					twoWaySync.setChecked(false);
				}
			}
        	
        });
        
        twoWaySync.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hostFolder.syncType = 2;
				if(twoWaySync.isChecked()){
					oneWaySync.setChecked(false);
				}
				
			}
        	
        });
        
        // Both schedule choices are enabled only while timed sync is checked.
        timingSyncChxBox.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				timingSync.setEnabled(timingSyncChxBox.isChecked());
        		frequencySync.setEnabled(timingSyncChxBox.isChecked());
			}
        	
        });
        
        // The time and frequency radios are also kept exclusive by hand.
        timingSync.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(timingSync.isChecked()){
					frequencySync.setChecked(false);
				}
			}
        	
        });
        frequencySync.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(frequencySync.isChecked()){
					timingSync.setChecked(false);
				}
			}
        	
        });
        
        // Set saves the profile, then prompts for the first missing piece of data, or closes the
        // screen.
        mTagSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	Log.i("casey ------mTagSet() : ", "mTagSet click set");
            	
            	String profileName = tagName.getText().toString();
             
            	// Saving needs the host, every host field, a label, a remote folder and a local
            	// folder list. Without them the save is skipped, and the prompts below name what
            	// is missing.
            	if( hostFolder!=null && hostFolder.hostName!=null && hostFolder.hostIP!=null && 
            		hostFolder.account!=null && hostFolder.password!=null && profileName!=null &&
            		hostFolder.remoteSyncFolder!=null && hostFolder.localSyncFolder!=null ) {
            		
            		hostFolder.profileName = profileName;
            		hostFolder.isSpaceNotification = spaceChxBox.isChecked();
            		// An empty or non-numeric field keeps the value the host had.
            		try {
            			hostFolder.freeSpace = Integer.parseInt(spaceEt.getText().toString());
            		} catch (NumberFormatException e) {
            			e.printStackTrace();
            		}
            		hostFolder.isLocalSpaceNotification = localSpaceChxBox.isChecked();
            		try {
            			hostFolder.localFreeSpace = Integer.parseInt(localSpaceEt.getText().toString());
            		} catch (NumberFormatException e) {
            			e.printStackTrace();
            		}
            		hostFolder.isAutoSync = autoSyncChxBox.isChecked();
            		hostFolder.isTimingSync = timingSyncChxBox.isChecked();
            		
            		if(timingSync.isChecked()) {
            			hostFolder.timingSyncType = FileSyncHost.TIMING;
            			hostFolder.syncTimeHour = timePicker.getCurrentHour();
            			hostFolder.syncTimeMinute = timePicker.getCurrentMinute();
            		} else {
            			hostFolder.timingSyncType = FileSyncHost.FREQUENCY;
            			try {
            				hostFolder.frequency = Integer.parseInt(frequencyEt.getText().toString());
            			} catch (NumberFormatException e) {
            				e.printStackTrace();
            			}
            			// The unit is stored as the spinner position.
            			hostFolder.frequencyUnit = frequencySpinner.getSelectedItemPosition();
            		}
            		hostFolder.isWifiSync = wifiChxBox.isChecked();
            		
            		FileSyncHost fileSyncHost = mDatabaseHelper.getProfileByName(hostFolder.profileName);
            		
            		// profileID > 0 means a stored profile already has this name. When adding, or
            		// when editing onto another profile's name, that is a duplicate: nothing is
            		// saved or sent and the editor stays open. Otherwise it is the profile being
            		// updated.
            		if ( fileSyncHost.profileID > 0 ) {
                         if (!maintainFlag || fileSyncHost.profileID != hostFolder.profileID) {
                             // show duplicate tag name
                        	renameProfileName();
                        	return;
                         } else {
                             // only update
                        	 if(twoWaySync.isChecked()){
                              	// The sync type is taken from the two-way button at save time.
                              	hostFolder.syncType = FileSyncHost.BI_DIRECTIONAL;
                              }else{
                              	hostFolder.syncType = FileSyncHost.UNI_DIRECTIONAL;
                              }
                        	 hostFolder.color = mPegaTagInfo.color;
                             // The image is saved as a PNG named after the profile under
                             // Constant.profileImagePath. saveProfileImage writes it on a
                             // background thread, so Set does not wait for the file.
                             hostFolder.profileImage = (Constant.profileImagePath + "/"+ hostFolder.profileName +".png");
                             saveProfileImage(profileImage,hostFolder.profileImage);

                 			if(hostFolder.profileName!=null && hostFolder.profileName.length()>0){
                 				
                 				// Walks backwards through the local folders, removing entries that
                 				// a row's delete button cleared. Going backwards keeps the
                 				// remaining indexes valid. Example: [A, cleared, C] with n = 3
                 				// checks index 2, then removes index 1, then checks index 0,
                 				// leaving [A, C].
                 				int n = hostFolder.localSyncFolder.size();
                 				for(int i = n-1;i>=0;i--){
                 					FileSyncFolder fileSyncFolder = hostFolder.localSyncFolder.get(i);
                 					if( fileSyncFolder!=null && (fileSyncFolder.folderName == null || fileSyncFolder.folderPath == null) ) {
                 						hostFolder.localSyncFolder.remove(i);
                 					}
                 				}
                 				
                 				// In this branch maintainFlag is true, so the stored profile is
                 				// updated in place with setProfile and setUpdateAction(true).
                 				if(!maintainFlag){
                 					hostFolder.lastModifiedDate = FileSyncHost.dateFormat.format(new Date());
                 					Log.i("casey ------lastModifiedDate : ",FileSyncHost.dateFormat.format(new Date())+":date");
                 					fileSyncHost = mDatabaseHelper.addProfile(hostFolder);
                 					setUpdateAction(false);
                 				}else{
                 					
                 					mDatabaseHelper.setProfile(hostFolder);
                 					setUpdateAction(true);
                 				}
                 			}
                 			// The tag ID comes from the stored profile that was found under this
                 			// name.
                 			setTagId(fileSyncHost.profileID);

                 			mDatabaseHelper.getProfileByName(hostFolder.profileName);
                 			setTagSummary(fileSyncHost.profileName);
                 			distoryBitmap();
                         }
                     } else {
                    	 // new tag, save the profile
                    	 if(twoWaySync.isChecked()){
                          	// No stored profile has this name, so the sync type, colour and image
                          	// path are set before saving.
                          	hostFolder.syncType = FileSyncHost.BI_DIRECTIONAL;
                          }else{
                          	hostFolder.syncType = FileSyncHost.UNI_DIRECTIONAL;
                          }
                    	 hostFolder.color = mPegaTagInfo.color;
                    	 hostFolder.profileImage = (Constant.profileImagePath + "/"+ hostFolder.profileName +".png");
                    	 saveProfileImage(profileImage,hostFolder.profileImage);

            			if(hostFolder.profileName!=null && hostFolder.profileName.length()>0){
            				
            				int n = hostFolder.localSyncFolder.size();
            				for(int i = n-1;i>=0;i--){
            					FileSyncFolder fileSyncFolder = hostFolder.localSyncFolder.get(i);
            					if( fileSyncFolder!=null && (fileSyncFolder.folderName == null || fileSyncFolder.folderPath == null) ) {
            						hostFolder.localSyncFolder.remove(i);
            					}
            				}
            				
            				// A new profile is added, its folders are read back under the new ID,
            				// and hostFolder becomes that stored copy. When editing, a rename to
            				// an unused name updates the existing profile instead.
            				if(!maintainFlag){
            					hostFolder.lastModifiedDate = FileSyncHost.dateFormat.format(new Date());
            					Log.i("casey ------lastModifiedDate : ",FileSyncHost.dateFormat.format(new Date())+":date");
            					fileSyncHost = mDatabaseHelper.addProfile(hostFolder);
            					fileSyncHost.localSyncFolder = mDatabaseHelper.getLocalFolder(fileSyncHost.profileID);
            					fileSyncHost.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(fileSyncHost.profileID);
            					// After adding, hostFolder becomes the stored profile with its folders,
            					// which carries the new ID used below.
            					hostFolder = fileSyncHost;
            					setUpdateAction(false);
            				}else{
            					
            					mDatabaseHelper.setProfile(hostFolder);
            					setUpdateAction(true);
            				}
                			
                		}

            			// Recycles the picked-image bitmap once the profile has been saved.
            			if(mBitmap!=null && !mBitmap.isRecycled()){
        					mBitmap.recycle();
        					System.gc();
        				}
            			setTagId(hostFolder.profileID);
            			setTagSummary(hostFolder.profileName);
            			distoryBitmap();
                     }
            		
            		// If a tag was written under a different label than the one saved,
            		// changeProfileName asks for confirmation before setButtonOperation runs.
            		if( writeTagName!=null && !writeTagName.equals(hostFolder.profileName) ) {
            			changeProfileName();
                    } else {
                    	setButtonOperation();
                    }
            		
            	}
            	
            	// These prompts run whether or not the save above happened, except after a
            	// duplicate-name return. They check in order: empty label, no remote folder, no
            	// local folders.
            	if(tagName.getText().toString().length() <= 0){
            		showDataEmptyDialog(getString(R.string.set_up_data_confirm_name));
            	} else if(hostFolder.remoteSyncFolder==null){
            		showDataEmptyDialog(getString(R.string.set_up_data_confirm_remote_folder));
            	} else if(hostFolder.localSyncFolder!=null && (hostFolder.localSyncFolder==null || 
            			  hostFolder.localSyncFolder.size()!=0) ) {
            		// Reaching here requires a non-null, non-empty local folder list, which is
            		// what the condition above reduces to. The screen closes only if no tag was
            		// written under another label; otherwise the OK button of changeProfileName
            		// closes it.
            		if( writeTagName==null || writeTagName.equals(hostFolder.profileName) ) {
            			finish();
    				}
            	} else {
            		showDataEmptyDialog(getString(R.string.set_up_data_confirm_local_folder));
            	}
            }
        });
        
        // Delete asks for confirmation, then removes the current profile and closes the screen.
        mTagDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DDD", "PegaTag Click Delete");
                AlertDialog.Builder builder = new AlertDialog.Builder(FileSync.this);
                builder.setTitle(R.string.set_up_delete_dialog_title);
                builder.setMessage(R.string.set_up_delete_dialog_description);
                builder.setPositiveButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mDatabaseHelper.removeProfile( hostFolder );
                        FileSync.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        

        // Cancel runs the inherited cancel handling, recycles bitmaps and closes the screen
        // without saving.
        mTagCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DDD", "PegaTag Click Cancel");
                
                cancelButtonOperation();
        		distoryBitmap();
                finish();
            }
        });
        
        // The profile store is set up here, before any click can reach it. SQLite does not make
        // the missing folders of the database path.
        new File(Constant.profileDBPath).mkdirs();
        // The helper is a shared instance. It is obtained only after the database folders exist,
        // and before any listener can use it.
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
     
        // Loads the preferences once the database helper is ready.
        initPreference();
    }
    
    // Shown when the label matches another stored profile; Set then returns without saving and
    // leaves the form open.
    private void renameProfileName(){
    	
    	AlertDialog.Builder tagBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	tagBuilder.setInverseBackgroundForced(true);
    	tagBuilder.setTitle(R.string.set_up_rename_tag_title);
        tagBuilder.setMessage(R.string.set_up_rename_tag);
        tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                }
            }
        );
        tagBuilder.show();
    	
    }
    
    // Closes the folder browser and discards it before the alert, so the next browse opens a new
    // dialog.
    private void invalidAccountOrPassword(){
    	
    	dialog.dismiss();
    	dialog = null;
    	
    	AlertDialog.Builder tagBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	tagBuilder.setInverseBackgroundForced(true);
    	tagBuilder.setTitle(R.string.set_up_invalid_acc_pw_title);
        tagBuilder.setMessage(R.string.set_up_invalid_acc_pw_msg);
        tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                }
            }
        );
        tagBuilder.show();
    	
    }
    
    // Acts only when a folder browser exists. It closes and discards that browser, then shows the
    // message under the invalid-account title.
    private void invalidMessage(String message) {
    	if(dialog!=null){
    		
    		dialog.dismiss();
    		dialog = null;
        	
        	AlertDialog.Builder tagBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        	tagBuilder.setInverseBackgroundForced(true);
        	tagBuilder.setTitle(R.string.set_up_invalid_acc_pw_title);
            tagBuilder.setMessage(message);
            tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    }
                }
            );
            tagBuilder.show();
    	}
    }
    
    // Alert for a host with no folders to offer, or a failed listing. The folder browser stays
    // open behind it.
    private void haveNoSharedFolder(){
    	
    	AlertDialog.Builder tagBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	tagBuilder.setInverseBackgroundForced(true);
    	tagBuilder.setTitle(R.string.set_up_no_shared_folder_title);
        tagBuilder.setMessage(R.string.set_up_no_shared_folder_msg);
        tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                }
            }
        );
        tagBuilder.show();
    	
    }
    
    // Alternative Set/Cancel binding for the remote browser. Set reads the adapter's selected
    // position, where −1 means nothing is selected, then stores and draws that folder and discards
    // the dialog.
    private void initSingleSelection(){
    	Log.i("Morgan ------------ initSingleSelection : ", "Set, the path is : ");
    	singleSet.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				if(mSingleSelectAdapter!=null){
					
					int position = mSingleSelectAdapter.getSelectPosition();
					if(position!=-1){
						remoteSyncFolder = mSingleSelectAdapter.getItem(position);
						if(hostFolder!=null){
							Log.i("Morgan ------------ singleSet : ", maintainFlag + "Set, the path is : " + remoteSyncFolder.folderPath);
				        	hostFolder.remoteSyncFolder = remoteSyncFolder;
				        	appendHostFolder(hostFolder.remoteSyncFolder);
				        	dialog.dismiss();
				            dialog = null;
						}
					}
				}

			}
    		
    	});
    	
    	singleCancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				dialog.dismiss();
	            dialog = null;
			}
    		
    	});
    	
    }
    
    // Binds the local browser's buttons. Set saves this level's checks and builds the folder list;
    // Cancel drops all pending checks and closes the dialog.
    private void initMultiSelection(){
    	
    	multiSet.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				modifyMap();
				addToList();
			}
    	});
    	
    	multiCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				resetMultiSelection();
			}
    	});
    }
    
    // Turns map into the profile's local folder list and draws one row per folder. An entry is
    // skipped when its parent folder is itself checked, so a checked folder hides its checked
    // descendants. Example: with {"/A/" : "B/"} checked, the entry {"/A/B/" : "C/"} is dropped.
    // Entries whose value is "null/" are skipped as well.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void addToList(){
    	for(int i = 0;i<map.size();i++){
    		Map<String,String> tmpMap = map.get(i);
			Iterator it = tmpMap.keySet().iterator();

			while (it.hasNext()) {
				Object key = it.next();
				Log.i("Morgan ------- key.toString() : ", key.toString());
				Log.i("Morgan ------- tmpMap.get(key) : ", tmpMap.get(key));

				String folderPath = "";
				Map<String,String> parentMap = new HashMap<String,String>();
				String parentMapValue = "";
				// Splits the entry's parent path to find its own parent entry. Example: key
				// "/A/B/" yields folderPath "/A" and parentMapValue "B/", so parentMap becomes
				// {"/A/" : "B/"}.
				String[] splitPath = key.toString().split("/");
				
				for(int j = 0; j< splitPath.length ; j++){
					if( splitPath[j].length()>0 && !splitPath[j].equals("[") && !splitPath[j].equals("]") ){
							if( j < splitPath.length-1 ){
								folderPath+="/"+splitPath[j];
							}else if( j == splitPath.length-1 ){
							parentMapValue=splitPath[j]+"/";
						
					}
				}

			}
					
					String parentMapKey = folderPath + "/";
					parentMap.put(parentMapKey, parentMapValue);
					if(!map.contains(parentMap)){
						if(!tmpMap.get(key).equals("null/")){
							// The new folder gets a name without slashes, a path made of parent
							// and name, type 1, and the parent path.
							lFileSyncFolderList.add(new FileSyncFolder(tmpMap.get(key).replace("/", ""),key.toString() + tmpMap.get(key), 1, key.toString()));
						}
					}
				
			}

		}
    	
    	finalList = new ArrayList<FileSyncFolder>();
 		// The profile now holds this exact list object; finalList is the same list.
 		hostFolder.localSyncFolder = lFileSyncFolderList;
 		finalList = lFileSyncFolderList;
 		 	            
 		myInflater = LayoutInflater.from(context);

 		if( finalList!=null && finalList.size()>0 ) {
 			final ViewGroup myViewGroup = (ViewGroup) findViewById(R.id.folder_list_layout);
 			myViewGroup.removeAllViews();
 			
            // Updates the two-way option from where the chosen folders are stored before the rows
            // are drawn.
            checkLocalFolder(finalList);
            for(int j = 0; j<finalList.size();j++){
				if(finalList.get(j).folderPath!=null){
					View convertView = myInflater.inflate(R.layout.sync_folder_list, null);  
		            TextView title = (TextView) convertView.findViewById(R.id.SyncLocalAdapter_TextView_title);  
		            title.getLayoutParams().width = (int) (widthPixels - 80*density);
		            ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
			        
		            title .setText(finalList.get(j).folderPath.replace(root, ""));
		            // Each row's tag is its index in hostFolder.localSyncFolder. Delete therefore
		            // clears name and path instead of removing the entry, so the other rows'
		            // indexes stay valid; Set drops the cleared entries later.
		            deleteBtn.setTag(j);
		            deleteBtn.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				ImageButton ibt = (ImageButton) v.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
		    				int position = (Integer) ibt.getTag();
		    				if(hostFolder.localSyncFolder!=null && hostFolder.localSyncFolder.size()>0){
		    					hostFolder.localSyncFolder.get(position).folderName = null;
		    					hostFolder.localSyncFolder.get(position).folderPath = null;
		    					checkLocalFolder(hostFolder.localSyncFolder);
		    				}
		    				// Deleted entries stay in the list with a null path, so only the others count.
		    				int left = 0;
		    				for(FileSyncFolder fileSyncFolder : hostFolder.localSyncFolder){
		    					if(fileSyncFolder.folderPath!=null) left++;
		    				}
		    				// Once no folder is left, the list becomes null and two-way sync is
		    				// allowed again.
		    				if(left<=0){
		    					Log.i("casey ------local <= 0 : ", "<= 0");
		    					hostFolder.localSyncFolder = null;
		    					
		    					twoWaySync.setEnabled(true);
		    					twoWaySyncTv.setTextColor(getResources().getColor(R.color.white));
		    				}
		    				
		    				View parent = (View) v.getParent();
		    				myViewGroup.removeView(parent);
		    			}
		    		});
		            
		            myViewGroup.addView(convertView);
				}
		            
			}
		}

        // Closes the dialog and starts new pending collections; hostFolder.localSyncFolder keeps
        // the list just built, because only the field is replaced.
        resetMultiSelection();
    }
    
    // Disables two-way sync for folders on a removable card. With two or more storage volumes, the
    // card path is the external storage directory when a system property reads 0, and the second
    // volume otherwise. Each folder under that path forces one-way; other folders re-enable
    // two-way, and the entry checked last decides the final state.
    private void checkLocalFolder(List<FileSyncFolder> finalList){
		String sdPath = null;
		boolean isExternalSD = false;

		try{
			StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			// getVolumePaths is reached through reflection on StorageManager. The reflection
			// exceptions caught below only log, and leave isExternalSD false, so two-way stays
			// enabled.
			Method mMethodGetPaths = sm.getClass().getMethod("getVolumePaths");
			String[] volumePaths;
			volumePaths = (String[]) mMethodGetPaths.invoke(sm);
			
			if(volumePaths.length>=2){
				
				sdPath = Environment.getExternalStorageDirectory().getPath();
				
				
				for(int i = 0;i<volumePaths.length;i++){
					Log.i("casey ------local folder : ", volumePaths[i]+"");
				}
				
				sdPath = volumePaths[0];
				
				Class<?> c = Class.forName("android.os.SystemProperties");
	       	 	Method methodState = c.getMethod("getInt", String.class, int.class);
	       	 	// Reads the named system property through reflection, with 0 as the default.
	       	 	int result = (Integer)methodState.invoke(null, "persist.sys.emmcsdcard.enabled", 0);
	       	 	if(result == 0){
	       	 		sdPath = Environment.getExternalStorageDirectory().toString();
	       	 		
	       	 		isExternalSD = true;
	       	 	}else{
	       	 		sdPath = volumePaths[1];
	       	 		isExternalSD = true;
	       	 	}
	       	 	
	       	 	Log.i("casey ------local SDCardPath : ", sdPath+"");
				
			}else{
				isExternalSD = false;
			}
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		catch(IllegalAccessException e){
			e.printStackTrace();
		}
		catch(InvocationTargetException e){
			e.printStackTrace();
		}
		catch(NoSuchMethodException e){
			e.printStackTrace();
		}
		
		for(int j = 0; j<finalList.size();j++){
			if(finalList.get(j).folderPath!=null){
				Log.i("casey ------sd is exist isExternalSD:", ""+isExternalSD);
				Log.i("casey ------sd is exist folderPath:", ""+finalList.get(j).folderPath);
					if(isExternalSD){
						Log.i("casey ------sd is exist sdPath:", sdPath);
						if(finalList.get(j).folderPath.contains(sdPath)){
							Log.i("casey ------sd is exist:", "contains");
							oneWaySync.setChecked(true);
							twoWaySync.setChecked(false);
							twoWaySync.setEnabled(false);
							twoWaySyncTv.setTextColor(getResources().getColor(R.color.gray));
						}else{
							twoWaySync.setEnabled(true);
							twoWaySyncTv.setTextColor(getResources().getColor(R.color.white));
						}
					}else{
						twoWaySync.setEnabled(true);
						twoWaySyncTv.setTextColor(getResources().getColor(R.color.white));
					}
				
			}else{
				twoWaySync.setEnabled(true);
				twoWaySyncTv.setTextColor(getResources().getColor(R.color.white));
			}
		}
    }
    // Removes every local folder row from the form.
    private void clearSyncList(){
    	ViewGroup myViewGroup = (ViewGroup) findViewById(R.id.folder_list_layout);
		myViewGroup.removeAllViews();
    }
    // Discards pending checks and built folders, and closes and discards the shared dialog if it
    // is open.
    private void resetMultiSelection(){
    	
    	lFileSyncFolderList = new ArrayList<FileSyncFolder>();
        map = new ArrayList<Map<String,String>>();
        
        if(dialog!=null){
        	dialog.dismiss();
            dialog = null;
        }
    }

    // When editing, draws one row for each stored local folder, with the same delete behaviour as
    // addToList: an entry is cleared in place, and the list becomes null once no folder is left.
    // For a new profile the list is empty and nothing is drawn.
    private void initSyncList(){
    	
    	finalList = new ArrayList<FileSyncFolder>();
     
        if(maintainFlag){
            finalList = hostFolder.localSyncFolder;
        }
		myInflater = LayoutInflater.from(context);

		if( finalList!=null && finalList.size()>0 ) {
			final ViewGroup myViewGroup = (ViewGroup) findViewById(R.id.folder_list_layout);
			
			for(int j = 0; j<finalList.size();j++){
				View convertView = myInflater.inflate(R.layout.sync_folder_list, null);  
	            TextView title = (TextView) convertView.findViewById(R.id.SyncLocalAdapter_TextView_title);  
	            title.getLayoutParams().width = (int) (widthPixels - 80*density);
	            ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
		        
	            title .setText(finalList.get(j).folderPath.replace(root, ""));
	            deleteBtn.setTag(j);
	            deleteBtn.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				ImageButton ibt = (ImageButton) v.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
	    				int position = (Integer) ibt.getTag();
	    				if(hostFolder.localSyncFolder!=null && hostFolder.localSyncFolder.size()>0){
	    					hostFolder.localSyncFolder.get(position).folderName = null;
	    					hostFolder.localSyncFolder.get(position).folderPath = null;
	    				}
	    				
	    				int left = 0;
	    				for(FileSyncFolder fileSyncFolder : hostFolder.localSyncFolder){
	    					if(fileSyncFolder.folderPath!=null) left++;
	    				}
	    				if(left<=0){
	    					hostFolder.localSyncFolder = null;
	    				}
	    				
	    				View parent = (View) v.getParent();
	    				myViewGroup.removeView(parent);
	    			}
	    		});
	            
	            myViewGroup.addView(convertView);
	                
			}
			
		}

        resetMultiSelection();
    }
    
    // Writes a fixed value under KEY_PRIVATE into the private PREFS_PRIVATE file each time the
    // form is set up, then reloads the handle. Mode 0 is MODE_PRIVATE.
    private void initPreference() {
        prefsPrivate = getSharedPreferences(PREFS_PRIVATE, 0);
        SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
        prefsPrivateEditor.putString(KEY_PRIVATE, "test");
        prefsPrivateEditor.commit();
        
        getPreference();
    }
    
    // Shows the Samba host list that initScanList fills. At first it holds only the manual-entry
    // row, and its listener handles only that row until the first scan update replaces it. The
    // dialog cannot be cancelled; its Cancel button stops the scan and closes the screen.
    private void initScanAdapter(){
    	
    	Log.i("casey ------initScanAdapter() : ", "initScanAdapter:");
    	String mystring = getResources().getString(R.string.set_up_host); 
    	SpannableStringBuilder ssBuilser = new SpannableStringBuilder(mystring);
    	StyleSpan span = new StyleSpan(Typeface.DEFAULT.getStyle());
    	// Narrows the title to 92% of its normal width.
    	ScaleXSpan span1 = new ScaleXSpan(92f/(float) 100);
    	ssBuilser.setSpan(span, 0, mystring.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    	ssBuilser.setSpan(span1, 0, mystring.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    	mBuilderSingle = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	mBuilderSingle.setInverseBackgroundForced(true);
        mBuilderSingle.setTitle(ssBuilser);

        View convertView = getLayoutInflater().inflate(R.layout.custom, null);
        mBuilderSingle.setView(convertView);
        
        lv = (ListView) convertView.findViewById(R.id.listView1);
        sambaProgressbar = (ProgressBar) convertView.findViewById(R.id.scan_samba_progress);
        
        mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mArrayAdapter.add("Add a host manually");
        lv.setAdapter(mArrayAdapter);
        
        mBuilderSingle.setNegativeButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	listFileSyncHost.stopListHosts();
                dialog.dismiss();
                finish();
            }
        });
        
        // show() returns the dialog, which is then made non-cancelable, so only a row or the
        // Cancel button closes it.
        mDialog = mBuilderSingle.show();
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
 		
 		lv.setOnItemClickListener(new OnItemClickListener() {
 			 
 			 @Override
 			 public void onItemClick(AdapterView<?> arg0, View v, int which, long id) {
 				    String item = mArrayAdapter.getItem(which);
 				    mDialog.dismiss();
 				    mScrollView.setVisibility(View.VISIBLE);
 				    initImgFolderButtons(FileSyncHost.SAMBA);
 				   sambaProgressbar.setVisibility(View.INVISIBLE);
 				    checkConfigMask();
 			 }
 		});
    	
    }

    
    // Shows the host-type chooser. Row positions 0–3 map to Samba, Dropbox, Google Drive and
    // OneDrive in the switch below, so the order of the adapter rows and the cases must stay the
    // same.
    private void initTypeAdapter(){
    	final String mystring = getResources().getString(R.string.set_up_type); 
    	
    	final String sambaString = getResources().getString(R.string.set_up_type_samba); 
    	final String dropboxString = getResources().getString(R.string.set_up_type_dropbox); 
    	final String googleDriveString = getResources().getString(R.string.set_up_type_googledrive); 
    	final String oneDriveString = getResources().getString(R.string.set_up_type_onedrive); 
    	final SpannableStringBuilder ssBuilser = new SpannableStringBuilder(mystring);
    	final StyleSpan span = new StyleSpan(Typeface.DEFAULT.getStyle());
    	final ScaleXSpan span1 = new ScaleXSpan(92f/(float) 100);
    	ssBuilser.setSpan(span, 0, mystring.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    	ssBuilser.setSpan(span1, 0, mystring.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        mBuilderSingle = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        mBuilderSingle.setInverseBackgroundForced(true);
        mBuilderSingle.setTitle(ssBuilser);

        View convertView = getLayoutInflater().inflate(R.layout.custom, null);
        mBuilderSingle.setView(convertView);
        
        lv = (ListView) convertView.findViewById(R.id.listView1);
        sambaProgressbar = (ProgressBar) convertView.findViewById(R.id.scan_samba_progress);
        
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
            	// Cancel closes the screen, because nothing can be set up without a host type.
            	listFileSyncHost.stopListHosts();
                dialog.dismiss();
                finish();
            }
        });
        
        mDialog = mBuilderSingle.show();
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
 		
 		lv.setOnItemClickListener(new OnItemClickListener() {
 			 
 			 @Override
 			 public void onItemClick(AdapterView<?> arg0, View v, final int which, long id) {
 				
 				 mDialog.dismiss();
 				
 				mScrollView.setVisibility(View.VISIBLE);
 				sambaProgressbar.setVisibility(View.INVISIBLE);
 				
 				 switch(which){
 				 case 0:
 					 // Samba: a new host is created, the scan is started, and then the scan list
 					 // dialog is opened.
 					 hostFolder = new FileSyncHostSamba();
 					 initScanList();
 					 initScanAdapter();
 					 break;
 				 case 1:
 					// Cloud types show their first-run hint and then create the host through the
 					// int overload, since hostFolder is still null for a new profile.
 					checkCloudConfigMask();
 					 initImgFolderButtons(FileSyncHost.DROPBOX);
 					 break;
 				 case 2:
 					checkCloudConfigMask();
 					 initImgFolderButtons(FileSyncHost.GOOGLEDRIVE);
 					 break;
 				 case 3:
 					checkCloudConfigMask();
 					 initImgFolderButtons(FileSyncHost.ONEDRIVE);
 					 break;
 				 }
 			 }
 				
 		});
    		
    }
    
    // Finds the spinner in the current dialog. Its layout may not contain one, hence the null
    // check here and where it is hidden.
    private void initHostProgressBar(){
    	hostProgressbar = (ProgressBar) dialog.findViewById(R.id.scan_host_folder_progress);
    	if(hostProgressbar != null)hostProgressbar.setVisibility(View.VISIBLE);
    }
    
    // Offers camera or gallery for the profile picture, using request codes 1 and 2. The camera
    // writes temp.jpg in the root of external storage, where onActivityResult looks for it.
    private void selectImage() {
        final CharSequence[] options = { "Take Photo", "Choose from Gallery", "Cancel" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);      

        builder.setTitle(R.string.set_up_take_photo_title);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
        		distoryBitmap();
        		
        		if (options[item].equals("Take Photo"))
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, 1);
                    
                }
                else if (options[item].equals("Choose from Gallery"))
                {               	
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                }
                else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }
    
    // Handles the picture results, then the Google account picker result. Bitmaps are recycled on
    // every result, including cancelled ones.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        distoryBitmap();

        if(resultCode == RESULT_OK) {
            ViewGroup.LayoutParams params = viewImage.getLayoutParams();
            viewImage.setLayoutParams(params);
             
            if (requestCode == 1) {
                // Scans external storage for temp.jpg written by the camera.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // inSampleSize 2 halves each side: a 4000×3000 photo decodes as 2000×1500.
                    bitmapOptions.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);
                    viewImage.setImageBitmap(bitmap);
                    String path = Environment.getExternalStorageDirectory() + File.separator + getPackageName();
                    // The camera file is deleted after decoding. The bitmap is saved as JPEG at
                    // quality 85 under a folder named after the package, with the current
                    // milliseconds as the file name, and that path becomes the profile image.
                    f.delete();
                    String timeStemp = String.valueOf(System.currentTimeMillis());
                    File file = new File(path,timeStemp+".jpg");
                    try {
                    	OutputStream outFile = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outFile);
                        outFile.flush();
                        outFile.close();
                        
                        hostFolder.profileImage = path + File.separator + timeStemp+".jpg";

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

            }
            else if (requestCode == 2) {
                 
            	// The gallery URI is turned into a file path through the media DATA column; that
            	// path itself becomes the profile image.
            	Uri selectedImage = data.getData();
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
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
        // A separate switch, so the account result is handled regardless of the picture branches
        // above.
        switch (requestCode) {
        case REQUEST_ACCOUNT_PICKER:
          if (resultCode == RESULT_OK && data != null &&
              data.getExtras() != null) {
            String accountName =
                data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
              // The chosen account builds the Drive client and is stored for next time; the host
              // receives the client and the field shows the name.
              mCredential.setSelectedAccountName(accountName);
              mService = getDriveService(mCredential);

              storeAccountPicker(accountName);
              hostFolder.setAPI(getBaseContext(), mService);
              setAccount(accountName);

            }
          }
          break;
      }
    }
    
    // Reloads the handle to the private preference file.
    private void getPreference() {

        prefsPrivate = getSharedPreferences(PREFS_PRIVATE, 0);
        
    }
    

    // send or receive, extract Ndef Message
    NdefMessage[] getNdefMessages(Intent intent) {

    	// Returns the NDEF messages carried by a tag or NDEF intent. If the intent has no message
    	// extra, a single empty TNF_UNKNOWN record is returned; any other action closes the screen
    	// and returns null.
    	NdefMessage[] msgs = null;
    	String action = intent.getAction();

    	if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) ||
				NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
					NfcAdapter.EXTRA_NDEF_MESSAGES);

    		if (rawMsgs != null) {
    			msgs = new NdefMessage[rawMsgs.length];
    			for (int i = 0; i < rawMsgs.length; i++) {
    				msgs[i] = (NdefMessage) rawMsgs[i];				
    			}
    		} else {
    			// Unknown tag type
				byte[] empty = new byte[] {};
				NdefRecord record =
                        new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, empty, empty);
				
				NdefMessage msg = new NdefMessage(new NdefRecord[] {record});
				msgs = new NdefMessage[] { msg };
			}
		} else {
			finish();
		}

		return msgs;
	}



   // Builds a one-record NDEF message with the app's MIME type, an empty ID, and the label bytes
   // in the platform default charset as payload.
   private NdefMessage getNoteAsNdef() {
	   NdefRecord textRecord = null;
	   String hostName = tagName.getText().toString();
	   
	   if( hostName!=null ) {
		   byte[] hostBytes = hostName.getBytes();
		   textRecord = new NdefRecord(
			   		NdefRecord.TNF_MIME_MEDIA,
			   		"application/com.lanritec.PegaTag".getBytes(Charset.forName("US-ASCII")),
			   		new byte[0], hostBytes);
	   } else if( hostFolder!=null ) {
		   byte[] hostBytes = hostFolder.profileName.getBytes();
		   textRecord = new NdefRecord(
		   		NdefRecord.TNF_MIME_MEDIA,
		   		"application/com.lanritec.PegaTag".getBytes(Charset.forName("US-ASCII")),
		   		new byte[0], hostBytes);
	   }
       
       return new NdefMessage(new NdefRecord[] { textRecord });
   }

   // Pushes the current label to peer devices and routes NDEF intents for the app's MIME type to
   // this screen while it is in front.
   private void enableNdefExchangeMode() {
       gNfcAdapter.enableForegroundNdefPush(FileSync.this, getNoteAsNdef());
       gNfcAdapter.enableForegroundDispatch(FileSync.this, gNfcPendingIntent, gNdefExchangeFilters, null);
   }

   private void disableNdefExchangeMode() {
       gNfcAdapter.disableForegroundNdefPush(this);
       gNfcAdapter.disableForegroundDispatch(this);
   }

   // Replaces the exchange dispatch with one for any discovered tag; onNewIntent then writes while
   // gWriteMode is set.
   private void enableTagWriteMode() {
       gWriteMode = true;

       IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
       gWriteTagFilters = new IntentFilter[] { tagDetected };

       gNfcAdapter.enableForegroundDispatch(this, gNfcPendingIntent, gWriteTagFilters, null);
   }

   // Leaves write mode and drops foreground dispatch.
   private void disableTagWriteMode() {
       gWriteMode = false;
       gNfcAdapter.disableForegroundDispatch(this);
   }
   
   // Alert shown when writing is requested with an empty label.
   private void emptyProfileName(){
   	
   	AlertDialog.Builder tagBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
   	tagBuilder.setInverseBackgroundForced(true);
   	tagBuilder.setTitle(R.string.set_up_empty_tag_title);
       tagBuilder.setMessage(R.string.set_up_empty_tag);
       tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
               }
           }
       );
       tagBuilder.show();
   	
   }
   
   // Modal alert naming missing profile data; its only button just closes it.
   private void showDataEmptyDialog(String errorMessage) {
       new AlertDialog.Builder(this)
               .setTitle(R.string.set_up_data_confirm)
               .setMessage(errorMessage)
               .setPositiveButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   }
               })
               .setCancelable(false)
               .show();
   }
   // Asks whether to go on when the saved label differs from the label last written to a tag. OK
   // runs setButtonOperation and closes the screen; Cancel keeps the form open.
   private void changeProfileName(){
   	
   	String title = getString(R.string.set_up_change_tag_confirm);
       String btn1 = getString(R.string.set_up_rename_tag_ok);
       String btn2 = getString(R.string.set_up_cancel);
       String message = getString(R.string.set_up_change_tag_confirm_detail);
       
       // show alert view
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(title);
       builder.setMessage(message);
       builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
           setButtonOperation();
           finish();
       } });
       
       builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
       } });

       AlertDialog alertDialog = builder.create();
       alertDialog.show();
   	
   }
   
   // Simple cancelable alert with one closing button.
   private void showMessageDialog(int title, int message) {
       new AlertDialog.Builder(this)
               .setTitle(title)
               .setMessage(message)
               .setPositiveButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                   }
               })
               .setCancelable(true)
               .show();
   }
   
   // Confirms a tag write. OK shows the matching overlay and, with NFC present, swaps NDEF
   // exchange mode for tag write mode, so the next tag touched is written.
   public void showWriteTagConfirmDialog() {
     	
       String title = getString(R.string.set_up_write_tag_confirm);
       String btn1 = getString(R.string.set_up_rename_tag_ok);
       String btn2 = getString(R.string.set_up_cancel);
       String message = getString(R.string.set_up_write_tag_confirm_detail);
       
       // show alert view
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(title);
       builder.setMessage(message);
       builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
       	// start setup
 		   nfcRL.setVisibility(View.VISIBLE);
       	   if( gNfcAdapter!=null ) {
       		   disableNdefExchangeMode();
       		   enableTagWriteMode();
 		   }
       } });
       
       builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
       } });

       AlertDialog alertDialog = builder.create();
       alertDialog.show();
   }

   // Writes the message to a tag and returns true on success. An NDEF tag must be writable and
   // large enough; a tag that is not NDEF is formatted with the message if it can be. Failures are
   // reported by toast, and any exception gives false. Example: a 46-byte tag and a 60-byte
   // message toast "Tag capacity is 46 bytes, message is 60 bytes."
   boolean writeTag(NdefMessage message, Tag tag) {
       // The size is measured before connecting, for the capacity check.
       int size = message.toByteArray().length;

       try {
           Ndef ndef = Ndef.get(tag);

           if( ndef!=null ) {
           	   ndef.connect(); 

               if(!ndef.isWritable()) {
                   toast("Tag is read-only.");
                   return false;
               }

               if(ndef.getMaxSize() < size) {
                   toast("Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size
                           + " bytes.");
                   return false;
               }
               
               // write
               ndef.writeNdefMessage(message);
               
               mProgress.setProgress(100);
               toast( "Wrote message to tag successfully." );
               
                // keep write tag name
               writeTagName = tagName.getText().toString();
               
               return true;
           } else {
           	   NdefFormatable format = NdefFormatable.get(tag);
           	   if( format!=null ) {
           		   try {
           			   format.connect(); 
           			   format.format(message);
           			   toast("Formatted tag and wrote message");
                      return true;
           		   } catch (IOException e) {
           			   toast("Failed to format tag.");
                 	   return false;
           		   }
           	   } else {
           		   toast("Tag doesn't support NDEF.");
       		       return false;
           	   }
           }
       } catch (Exception e) {
           toast("Failed to write tag");
       }
       return false;
   }

   private void toast( String text ) {
       Toast.makeText(this,text, Toast.LENGTH_SHORT ).show();
   }
    
    // Recycles both bitmaps when present and not yet recycled. The fields are not cleared, so the
    // isRecycled check is what keeps a second call from recycling again.
    public void distoryBitmap(){
    	if(mBitmap!=null && !mBitmap.isRecycled()){
			mBitmap.recycle();
			System.gc();
		}
    	if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
			System.gc();
		}
    }
    
    // Writes the bitmap as PNG on a new thread. It makes the image directory, replaces any file at
    // the target path, and only logs failures; callers do not wait for it. PNG is lossless, so the
    // quality value 90 has no effect.
    private void saveProfileImage(final Bitmap mBitmap,final String  mSaveFilePath) {
    	   
        new Thread() {  
            @Override  
    
            public void run() {  
                super.run();  
                final File file = new File(Constant.profileImagePath);  
                if (!file.exists()) {  
                    file.mkdirs();  
                      
                }
                File myDrawFile = new File(mSaveFilePath);  
                if (myDrawFile.exists()) {  
                    myDrawFile.delete();  
                  
                }  
                try {  
                    BufferedOutputStream bos = new BufferedOutputStream(  
                            new FileOutputStream(myDrawFile));  
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);  
                    bos.flush();  
                    bos.close();  
                     
                } catch (Exception e) {  
                    e.printStackTrace();  
                  
                }  
    
            }  
              
        }.start();  
  
      
    
    }

    // Builds a Drive client from the compatible HTTP transport, Gson and the account credential,
    // with the root URL taken from DriveEndpoint.
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(DriveEndpoint.rootUrl()).build();
    }

    // Returns the stored Google account name, or null when none has been stored.
    public String getAccountPicker() {
      SharedPreferences prefs =
          getSharedPreferences("account_picker", Context.MODE_PRIVATE);
      String accountName = prefs.getString("account_name", null);
      return (accountName != null) ? accountName : null;
    }
    
    // Stores the picked account name so that later getAccount calls skip the picker.
    public void storeAccountPicker(String accountName) {
      SharedPreferences prefs =
          getSharedPreferences("account_picker", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = prefs.edit();
      edit.putString("account_name", accountName);
      edit.commit();
    }
    
    // Clears every key in the account_picker file, so the next getAccount opens the picker.
    public void clearAccountPicker() {
        SharedPreferences prefs =
            getSharedPreferences("account_picker", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    // Sets up Google Drive access with the full DRIVE scope. A stored account is used at once;
    // otherwise the account picker opens, and onActivityResult completes the setup under
    // REQUEST_ACCOUNT_PICKER.
    public void getAccount(){
    	
        mCredential = GoogleAccountCredential.usingOAuth2(this,
                Arrays.asList(DriveScopes.DRIVE));

    	String accountName = getAccountPicker();
    	if( accountName!=null ) {
            mCredential.setSelectedAccountName(accountName);
            mService = getDriveService(mCredential);
            hostFolder.mActivity = this;
            hostFolder.setAPI(getBaseContext(), mService);
            setAccount(accountName);
    	} else {
            startActivityForResult(mCredential.newChooseAccountIntent(),
                    REQUEST_ACCOUNT_PICKER);
    	}
    }
    
    // Shows the signed-in account in a field that cannot be edited, because the key listener is
    // removed and the cursor hidden. It then restores the account and folder rows that hideAccount
    // hid. Each call installs a new touch listener with its own counter.
    public void setAccount(String account){
    	
    	hostAcc.setText(account);

	    hostAcc.getLayoutParams().width = (int) (widthPixels -170*density);
	    
	    hostAcc.setCursorVisible(false);
	    hostAcc.setKeyListener(null);
	    hostAcc.setOnTouchListener(new OnTouchListener(){
	    	
	    	int touchFlag = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				touchFlag++;
	            // Counts touch events, not taps: one tap sends a down event and an up event, so
	            // the dialog opens on the up event of the first tap. Example: down makes the count
	            // 1, up makes it 2, and the dialog opens; OK or Cancel resets the count to 0.
	            if(touchFlag == 2){
	            	
	            	android.app.AlertDialog.Builder builder = new AlertDialog.Builder(FileSync.this);
	            	
	            	builder.setTitle(R.string.set_up_change_account_dialog_title);
	                builder.setMessage(R.string.set_up_change_account_dialog_description);
	                
	                builder.setPositiveButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	touchFlag = 0;
	            			// Switching account forgets the current one and signs in again for the
	            			// host type: Dropbox and OneDrive clear and refetch through the host,
	            			// and Google Drive clears the stored name and opens the picker.
	            			if( hostFolder instanceof FileSyncHostDropbox ) {
	                        	
	            				hostFolder.clearAccount();
	                        	hostFolder.getAccount(getBaseContext(), new CallbackGetAccount() {
	        						@Override
	        						public void onPostExecute(String account, boolean isLogin) {
	        							setAccount(account);
	        						}
	        					});                       	
	                        	hideAccount();
	                        	
	            			} else if( hostFolder instanceof FileSyncHostGoogleDrive ) {
	            				clearAccountPicker();
	                        	hideAccount();
	                        	getAccount();
	            			} else if( hostFolder instanceof FileSyncHostOneDrive ) {
	                        	
	            				hostFolder.clearAccount();
	                        	hostFolder.getAccount(mActivity, getBaseContext(), new CallbackGetAccount() {
	        						@Override
	        						public void onPostExecute(String account, boolean isLogin) {
	        							setAccount(account);
	        						}
	        					});                       	
	                        	hideAccount();
	            			}
	                    }
	                });
	                builder.setNegativeButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	touchFlag = 0;
	                    }
	                });
	                AlertDialog alert = builder.create();
	                
	                alert.show();
	                alert.setCanceledOnTouchOutside(false);
	            }
				return false;
			}
	    });
	    
	    hostAcc.setVisibility(View.VISIBLE);
    	hostAccLl.setVisibility(View.GONE);
    	hostFolderRL.setVisibility(View.VISIBLE);

    }
    
    // Hides the manual host fields, the folder row and the account field, and shows the
    // account-loading row until setAccount reverses this.
    public void hideAccount(){
    	hostNameRLa.setVisibility(View.GONE);
    	hostIpRLa.setVisibility(View.GONE);
    	hostFolderRL.setVisibility(View.GONE);
    	hostAcc.setVisibility(View.GONE);
    	hostAccLl.setVisibility(View.VISIBLE);
    	hostPwdRLa.setVisibility(View.GONE);
    }
    
    
    // Reads the status bar height from the internal dimension resource through reflection. Any
    // failure is logged and gives 0, which makes dialogs and the body full screen height.
    @SuppressWarnings("rawtypes")
	public static int getStatusBarHeight(final Context context) { 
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
	
	// Syncs map with the adapter's current checks. Checked items are moved to the end by removing
	// and then adding them, which avoids duplicates. Each unchecked item is removed together with
	// its parent folder's entry.
	public void modifyMap(){
		
		String tmpMapValue = "";
		String folderPath = "";
		if(mMultiSelectAdapter!=null){
			
			for(int i = 0;i<mMultiSelectAdapter.getCheckedItems().size();i++){
	    		map.remove(mMultiSelectAdapter.getCheckedItems().get(i));
	    		map.add(mMultiSelectAdapter.getCheckedItems().get(i));
	    	}
	    	
	    	for(int i = 0;i<mMultiSelectAdapter.getRemoveItems().size();i++){
	    		map.remove(mMultiSelectAdapter.getRemoveItems().get(i));
	    		Map<String,String> tmpMap = new HashMap<String,String>();
	    		folderPath = "";
	    		Set tmpKey = mMultiSelectAdapter.getRemoveItems().get(i).keySet();
		    	// The key set's string has brackets, which the split keeps as "[" and "]" pieces,
		    	// and these are skipped. Example: unchecking {"/A/B/" : "C/"} gives "[/A/B/]",
		    	// split as [, A, B, ], which builds {"/A/" : "B/"}; that entry, folder B, is
		    	// removed too.
		    	String[] splitPath = tmpKey.toString().replace("//", "/").split("/");
		    	for(int j = 0; j< splitPath.length ; j++){

					if( splitPath[j].length()>0 && !splitPath[j].equals("[") && !splitPath[j].equals("]") ){
						if( j < splitPath.length - 2 ){
							folderPath+="/"+splitPath[j];
						}else if( j == splitPath.length - 2 ){
							tmpMapValue=splitPath[j]+"/";
						}
					}

				}
		    	String tmpMapKey = folderPath+"/";
		    	tmpMap.put(tmpMapKey, tmpMapValue);
	    		map.remove(tmpMap);
	    	}
		}
	}
	
	// Rebuilds map from the profile's saved local folders, using the parent path with doubled
	// slashes collapsed and the name with a slash. Example: parent "/A/" and name "B" give {"/A/"
	// : "B/"}. Removing before adding keeps one copy of each entry.
	public void initMap(){
		if(hostFolder!=null && hostFolder.localSyncFolder!=null && hostFolder.localSyncFolder.size()>0) {
			for(int i = 0;i<hostFolder.localSyncFolder.size();i++){
    			Map<String,String> tmpMap = new HashMap<String,String>();
    			String tmpMapKey = hostFolder.localSyncFolder.get(i).folderParent+"/";
    			tmpMapKey = tmpMapKey.replace("//", "/");
    			String tmpMapValue = hostFolder.localSyncFolder.get(i).folderName+"/";
    			tmpMap.put(tmpMapKey, tmpMapValue);
    			map.remove(tmpMap);
    			map.add(tmpMap);
    		}
		}
	}
	
	// Rotates the hand drawable by 30° into a new bitmap and puts it in the camera and matching
	// hint images.
	public void initConfigMask(){
		
		Matrix matrix = new Matrix();
		Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.hand)).getBitmap();
		matrix.setRotate(30f);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		ImageView ivCameraMask = (ImageView) this.findViewById(R.id.iv_camera_mask_hand);
		ivCameraMask.setImageBitmap(bitmap);
		
		ImageView ivMatchingMask = (ImageView) this.findViewById(R.id.iv_maching_mask_hand);
		ivMatchingMask.setImageBitmap(bitmap);
		
	
	}
	
	// Uses the hand drawable turned 315° for the back hint and 30° for the select hint, both
	// inside the current dialog, which must exist when this runs.
	public void initFolderMask(){
		
		Matrix matrix = new Matrix();
		Bitmap backBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.hand)).getBitmap();
		Bitmap selectBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.hand)).getBitmap();
		matrix.setRotate(315f);
		backBitmap = Bitmap.createBitmap(backBitmap, 0, 0, backBitmap.getWidth(), backBitmap.getHeight(), matrix, true);
		matrix.setRotate(30f);
		selectBitmap = Bitmap.createBitmap(selectBitmap, 0, 0, selectBitmap.getWidth(), selectBitmap.getHeight(), matrix, true);
		
		ImageView ivBackMask = (ImageView) dialog.findViewById(R.id.iv_back_mask_hand);
		ivBackMask.setImageBitmap(backBitmap);
		
		ImageView ivSelectMask = (ImageView) dialog.findViewById(R.id.iv_select_mask_hand);
		ivSelectMask.setImageBitmap(selectBitmap);
		
	
	}
	
	// Shows the form hint until it is first tapped. Tapping hides it and stores 1 under
	// ConfigMask, and any value other than 0 keeps it hidden later.
	public void checkConfigMask(){
		
		if(Utils.getPreferences("ConfigMask", context)==0){
			initConfigMask();
			final RelativeLayout tvMask = (RelativeLayout) this.findViewById(R.id.rl_config_mask);
			tvMask.setVisibility(View.VISIBLE);
			tvMask.setOnClickListener(new OnClickListener() {
			    @Override
				
			    public void onClick(View arg0) {
			    	
			    	tvMask.setVisibility(View.GONE);
			    	
			    	Utils.setPreferences("ConfigMask", 1, context);
			    	
			    }
			});
		}
		
	}
	
	// Like checkConfigMask, but for cloud hosts it also shows the switch hint, and both are
	// dismissed together under the CloudConfigMask flag.
	public void checkCloudConfigMask(){
		
		if(Utils.getPreferences("CloudConfigMask", context)==0){
			initConfigMask();
			final RelativeLayout tvSwitchMask = (RelativeLayout) this.findViewById(R.id.rl_switch_mask);
			tvSwitchMask.setVisibility(View.VISIBLE);
			final RelativeLayout tvMask = (RelativeLayout) this.findViewById(R.id.rl_config_mask);
			tvMask.setVisibility(View.VISIBLE);
			tvMask.setOnClickListener(new OnClickListener() {
			    @Override
				
			    public void onClick(View arg0) {
			    	
			    	tvSwitchMask.setVisibility(View.GONE);
			    	tvMask.setVisibility(View.GONE);
			    	
			    	Utils.setPreferences("CloudConfigMask", 1, context);
			    	
			    }
			});
		}
		
	}
	
	// Shows the local browser's title and list hints until either is tapped; that hides both and
	// stores the LocalFolderMask flag.
	public void checkLocalFolderMask(){
		
		if(Utils.getPreferences("LocalFolderMask", context)==0){
			initFolderMask();
			
			final RelativeLayout tvTitleMask = (RelativeLayout) dialog.findViewById(R.id.rl_folder_title_mask);
			final RelativeLayout tvMask = (RelativeLayout) dialog.findViewById(R.id.rl_local_folder_mask);
			
			tvTitleMask.setVisibility(View.VISIBLE);
			tvTitleMask.setOnClickListener(new OnClickListener() {
			    @Override
				
			    public void onClick(View arg0) {
			    	
			    	tvTitleMask.setVisibility(View.GONE);
			    	tvMask.setVisibility(View.GONE);
			    	
			    	Utils.setPreferences("LocalFolderMask", 1, context);
			    	
			    }
			});
			
			tvMask.setVisibility(View.VISIBLE);
			tvMask.setOnClickListener(new OnClickListener() {
			    @Override
				
			    public void onClick(View arg0) {
			    	
			    	tvTitleMask.setVisibility(View.GONE);
			    	tvMask.setVisibility(View.GONE);
			    	
			    	Utils.setPreferences("LocalFolderMask", 1, context);
			    	
			    }
			});
		}
		
	}
	
	// Same as the local hint, for the remote browser, using the RemoteFolderMask flag and the
	// remote list overlay.
	public void checkRemoteFolderMask(){
		
		if(Utils.getPreferences("RemoteFolderMask", context)==0){
			initFolderMask();
			
			final RelativeLayout tvTitleMask = (RelativeLayout) dialog.findViewById(R.id.rl_folder_title_mask);
			final RelativeLayout tvMask = (RelativeLayout) dialog.findViewById(R.id.rl_remote_folder_mask);
			
			tvTitleMask.setVisibility(View.VISIBLE);
			tvTitleMask.setOnClickListener(new OnClickListener() {
			    @Override
				
			    public void onClick(View arg0) {
			    	
			    	tvTitleMask.setVisibility(View.GONE);
			    	tvMask.setVisibility(View.GONE);
			    	
			    	Utils.setPreferences("RemoteFolderMask", 1, context);
			    	
			    }
			});
			
			tvMask.setVisibility(View.VISIBLE);
			tvMask.setOnClickListener(new OnClickListener() {
			    @Override
				
			    public void onClick(View arg0) {
			    	
			    	tvTitleMask.setVisibility(View.GONE);
			    	tvMask.setVisibility(View.GONE);
			    	
			    	Utils.setPreferences("RemoteFolderMask", 1, context);
			    	
			    }
			});
		}
		
	}
}
