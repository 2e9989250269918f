/*
 * Drives a setup screen for one sync profile: a remote host (a Samba share or a cloud account),
 * one remote folder, several local folders, and space and notification options. The static
 * hostFolder is set by newInstance. For a new profile, initImgFolderButtons replaces it with a
 * fresh instance of the matching FileSyncHost subtype, and the handlers then read and write that
 * one object until onFolderSelected hands it to the activity. Remote folders are browsed one level
 * at a time in a single-select dialog (listFolders), and local folders in a multi-select dialog
 * (getDir). The two browsers share the dialog field and rebuild it when it holds the other one's
 * layout. Local choices live in map as one-entry maps from parent path to folder name, which
 * addToList turns into FileSyncFolder entries and screen rows.
 */
package com.lanritec.PegaTag.utils;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.adapter.FolderAdapter;
import com.lanritec.PegaTag.adapter.SingleSelectAdapter;
import com.lanritec.PegaTag.utils.FileSyncHost.Callback;
import com.lanritec.PegaTag.utils.FileSyncHost.CallbackError;
import com.lanritec.PegaTag.utils.FileSyncHost.CallbackGetAccount;
import com.lanritec.PegaTag.utils.FileSyncHost.CallbackHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment that builds and edits the host, its folders and its notification options. The attaching
 * activity must implement both OnFolderSelectedListener and FragmentListener.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ChooseFolderFragment extends Fragment {
	OnFolderSelectedListener mCallback;
	FragmentListener listener;
	private List<String> pathList = null;
	/**
	 * One dialog object is shared by the remote and local folder browsers. It is set to null after
	 * Set or Cancel so that the next opening builds a new one.
	 */
	private Dialog dialog;
	/**
	 * Drive client built in getAccount or onActivityResult once an account name is known. It is
	 * also given to the FileSyncHostLocal that showNewFolderDialog creates.
	 */
	private static Drive mService;
	private static final String TAG = "Mira------FolderFragment：";
	private List<FileSyncFolder> lFileSyncFolderList;
	private Button singleNew;
	private AlertDialog.Builder mBuilderSingle;
    private ListView scanList;
    private LayoutInflater myInflater;
	public static final String KEY_PRIVATE = "KEY_PRIVATE";
	public static final String PREFS_PRIVATE = "PREFS_PRIVATE";
	private SharedPreferences prefsPrivate;
	private EditText hostNameEt, hostIpEt, hostAcc, hostPwd, spaceEt, localSpaceEt;
	private RadioButton twoWaySync;
	private RadioButton oneWaySync;
    /**
     * Folder picked with a radio button in the remote list. The remote Set button copies it into
     * hostFolder.remoteSyncFolder.
     */
    private FileSyncFolder selectSyncFolder;
    /**
     * Remote folder whose listing last arrived without error. A new remote folder is created
     * inside it, and the list is then reloaded from it.
     */
    private FileSyncFolder openFolder;
	private Button singleSet;
	private CheckBox spaceChxBox, localSpaceChxBox, hideNotification;
	private Button singleCancel;
	private ImageButton hostFolderBtn;
	/**
	 * Static so that newInstance can set it before the fragment exists. It is therefore shared by
	 * all instances of this class.
	 */
	private static FileSyncHost hostFolder;
	private View rootView;
	private RelativeLayout hostNameRLa, hostIpRLa, hostPwdRLa, hostFolderRL, localFolderRL;
	private LinearLayout hostAccLl;
	private ProgressBar sambaProgressbar, hostProgressbar;
	private ListView lv;
	private List<FileSyncHost> sFileSyncHost;
	private Dialog mDialog;
	private ArrayAdapter<String> mArrayAdapter;
	/**
	 * Samba host used only to run the network scan in initScanList.
	 */
	FileSyncHostSamba listFileSyncHost = new FileSyncHostSamba();
	private List<FileSyncFolder> finalList;
	/**
	 * Full paths of the local list rows, filled in the same order as item so that a row position
	 * indexes both lists.
	 */
	private List<String> path = null;
    private SingleSelectAdapter mSingleSelectAdapter;
	private FolderAdapter mMultiSelectAdapter;
	private ImageButton localFolderBtn;
	private TextView folderListTitle;
	private ImageButton backTo;
	protected FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;
	private Activity mActivity;
	/**
	 * Read from the arguments. True fills the widgets from the passed host and keeps that host;
	 * false sets up a new host of the same type.
	 */
	private boolean maintainFlag = false;
	private float density;
	private static final String PAGER_ID ="pagerId" ;
	private static final String MAINTAIN_FLAG = "maintainFlag";
	private static final int REQUEST_ACCOUNT_PICKER = 1;
    public Bitmap profileImage = null;
    private String root;
	private List<String> item = null;
	/**
	 * Local selection as single-key maps from parent path to folder name, both ending in "/", e.g.
	 * {"/sdcard/": "Music/"} for /sdcard/Music.
	 */
	private List<Map<String,String>> map;
	/**
	 * Segments of the directory open in the local browser: "/" first, then one entry per name
	 * ending in "/". Joining them in order gives the directory path back.
	 */
	private List<String> pathRecord = null;
	private Button multiSet, multiCancel, multiNew;
	/**
	 * Directory shown by the local browser, where the new-folder action creates a local folder.
	 */
	private String localNewFolder;
	/**
	 * True while the local browser was the last one opened. It decides whether showNewFolderDialog
	 * creates the folder locally or on the host.
	 */
	private boolean isLcoalNewFolder = false;
	/**
	 * Remote root with path "/". It is listed when the host has no saved folder and when the back
	 * target has no parent.
	 */
	private FileSyncFolder rootFolder = new FileSyncFolder("", "/", "/", FileSyncFolder.REMOTE, null);
	private GoogleAccountCredential mCredential;
	private Bitmap mBitmap;
	private Bitmap bitmap;
    private int widthPixels,heightPixels;
    private static final String ARG_POSITION = "position";
	private Context context;
	/**
	 * Puts position, maintainFlag and pagerId into the arguments. The host goes into the static
	 * field instead of the bundle, so it is set at once and seen by any instance.
	 */
	public static ChooseFolderFragment newInstance(int position, FileSyncHost setfileSyncHost, boolean maintainFlag, int pagerId) {
		ChooseFolderFragment f = new ChooseFolderFragment();

		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putBoolean(MAINTAIN_FLAG, maintainFlag);
		b.putInt(PAGER_ID, pagerId);
		f.setArguments(b);
		hostFolder = setfileSyncHost;
		return f;
	}
	public interface OnFolderSelectedListener {
		public void onFolderSelected(FileSyncHost folder);
	}
	/**
	 * Casts the activity to both listener interfaces. A failed cast of either is rethrown as a
	 * ClassCastException carrying the activity's text.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnFolderSelectedListener) activity;
			listener = (FragmentListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFolderSelectedListener");
		}
	}

	
	/**
	 * Copies the option widgets into the host before passing it on. A space field that holds no
	 * whole number, such as a cleared one, leaves the host's value as it is.
	 */
	public void onFolderSelected() {
		// Before onAttach there is no callback, so nothing is copied or sent.
		if (mCallback != null) {
			hostFolder.isSpaceNotification = spaceChxBox.isChecked();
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
			hostFolder.isHideNotification = hideNotification.isChecked();
			mCallback.onFolderSelected(hostFolder);
		}
	}

	/**
	 * Caches screen size and density for the field, row and dialog widths computed later. Also
	 * keeps the application context used by the adapters and hint preferences.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
	    dm = getResources().getDisplayMetrics();
	    this.widthPixels = dm.widthPixels;
	    this.heightPixels = dm.heightPixels;
		this.density = dm.density;
		context = getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		return inflater.inflate(R.xml.tagandgo_config_parental_folder, null);
	}

	/**
	 * Finds the widgets and then takes one of two paths. A new profile prepares a host of the
	 * passed type; an existing one fills the widgets from hostFolder and shows its saved folders.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rootView = getView();
		hostNameRLa = (RelativeLayout) rootView.findViewById(R.id.set_up_host_name_rl);
		hostIpRLa = (RelativeLayout) rootView.findViewById(R.id.set_up_host_ip_rl);
		hostAccLl = (LinearLayout) rootView.findViewById(R.id.set_up_host_acc_ll);
		hostPwdRLa = (RelativeLayout) rootView.findViewById(R.id.set_up_host_pwd_rl);
		hostNameEt = (EditText) rootView.findViewById(R.id.et_set_host_name);
		hostIpEt = (EditText) rootView.findViewById(R.id.et_set_host_ip);
		hostAcc = (EditText) rootView.findViewById(R.id.et_set_host_acc);
		hostPwd = (EditText) rootView.findViewById(R.id.et_set_host_pwd);
		hostFolderBtn = (ImageButton) rootView.findViewById(R.id.set_up_host_folder_img);
		localFolderBtn = (ImageButton) rootView.findViewById(R.id.set_up_local_folder_img);
		hostFolderRL = (RelativeLayout) rootView.findViewById(R.id.set_up_host_folder_rl);
		localFolderRL = (RelativeLayout) rootView.findViewById(R.id.set_up_local_folder_rl);
		// Each host text field is the screen width less 170 dp. For example, 1080 px at density 3
		// gives 1080 - 510 = 570 px.
		hostNameEt.getLayoutParams().width = (int) (widthPixels - 170 * density);
		hostIpEt.getLayoutParams().width = (int) (widthPixels - 170 * density);
		hostAcc.getLayoutParams().width = (int) (widthPixels - 170 * density);
		hostPwd.getLayoutParams().width = (int) (widthPixels - 170 * density);
		spaceChxBox = (CheckBox) rootView.findViewById(R.id.set_space_notification_checkbox);
		spaceEt = (EditText) rootView.findViewById(R.id.set_space_notification_editText);
		localSpaceChxBox = (CheckBox) rootView.findViewById(R.id.set_space_notification_local_checkbox);
		localSpaceEt = (EditText) rootView.findViewById(R.id.set_space_notification_local_editText);
		hideNotification = (CheckBox) rootView.findViewById(R.id.set_notification_checkbox);
		// The local browser starts at the external storage root.
		root = Environment.getExternalStorageDirectory().getPath();
		maintainFlag = getArguments().getBoolean(MAINTAIN_FLAG);
		mActivity = getActivity();
		myInflater = LayoutInflater.from(context);
    	// The policy layout is inflated only to reach its sync option widgets; it is not added to
    	// any view here.
    	View view = myInflater.inflate(R.xml.tagandgo_config_parental_policy, null);
    	twoWaySync = (RadioButton) view.findViewById(R.id.set_up_two_way_sync_rb);
		twoWaySyncTv = (TextView) view.findViewById(R.id.tv_set_up_two_way_sync);
    	oneWaySync = (RadioButton) view.findViewById(R.id.set_up_one_way_sync_rb);
		if(!maintainFlag) {
			// The local space and notification options are stored alike on every profile: a new
			// profile shows the stored ones, so that saving it keeps them.
			mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);
			List<FileSyncHost> storedHosts = mDatabaseHelper.getProfileListHeader();
			if (storedHosts.size() > 0) {
				localSpaceChxBox.setChecked(storedHosts.get(0).isLocalSpaceNotification);
				localSpaceEt.setText(Integer.toString(storedHosts.get(0).localFreeSpace));
				hideNotification.setChecked(storedHosts.get(0).isHideNotification);
			}
			// With maintainFlag false, initImgFolderButtons creates a new host of the same type,
			// so only the type of the passed host is kept.
			if(hostFolder instanceof FileSyncHostSamba) {
				initImgFolderButtons(FileSyncHost.SAMBA);
	    	} else if (hostFolder instanceof FileSyncHostDropbox) {
	    		initImgFolderButtons(FileSyncHost.DROPBOX);
	    	} else if (hostFolder instanceof FileSyncHostGoogleDrive) {
	    		initImgFolderButtons(FileSyncHost.GOOGLEDRIVE);
	    	} else if (hostFolder instanceof FileSyncHostOneDrive) {
	    		initImgFolderButtons(FileSyncHost.ONEDRIVE);
	    	}
		}
		else {
			hostNameEt.setText(hostFolder.hostName);
			hostIpEt.setText(hostFolder.hostIP);
			hostAcc.setText(hostFolder.account);
			hostPwd.setText(hostFolder.password);
			hostNameEt.getLayoutParams().width = (int) (widthPixels - 170 * density);
			hostIpEt.getLayoutParams().width = (int) (widthPixels - 170 * density);
			hostAcc.getLayoutParams().width = (int) (widthPixels - 170 * density);
			hostPwd.getLayoutParams().width = (int) (widthPixels - 170 * density);
			spaceChxBox.setChecked(hostFolder.isSpaceNotification);
			spaceEt.setText(Integer.toString(hostFolder.freeSpace));
			localSpaceChxBox.setChecked(hostFolder.isLocalSpaceNotification);
			localSpaceEt.setText(Integer.toString(hostFolder.localFreeSpace));
			hideNotification.setChecked(hostFolder.isHideNotification);

			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = 2;

			if(hostFolder instanceof FileSyncHostSamba) {
				initImgFolderButtons(FileSyncHost.SAMBA);
	    	} else if (hostFolder instanceof FileSyncHostDropbox) {
	    		initImgFolderButtons(FileSyncHost.DROPBOX);
	    	} else if (hostFolder instanceof FileSyncHostGoogleDrive) {
	    		initImgFolderButtons(FileSyncHost.GOOGLEDRIVE);
	    	} else if (hostFolder instanceof FileSyncHostOneDrive) {
	    		initImgFolderButtons(FileSyncHost.ONEDRIVE);
	    	}

			// Shows the saved local folders as rows, then the saved remote folder as the single
			// host folder row.
			initSyncList();
			appendHostFolder(hostFolder.remoteSyncFolder);
		}
		initPreference();
	}
	
	/**
	 * Completes the account choice that getAccount started when no name was stored. The name is
	 * stored so that later getAccount calls skip the picker, and the Drive service is built and
	 * given to the host. A cancelled pick or a result without a name leaves the host without a
	 * service.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
            case REQUEST_ACCOUNT_PICKER:
            	Activity activity = getActivity();

                if(resultCode == activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						mCredential.setSelectedAccountName(accountName);
						mService = getDriveService(mCredential);
						storeAccountPicker(accountName);
						hostFolder.setAPI(getActivity().getApplicationContext(), mService);
						setAccount(accountName);
					}
                }
                break;
        }
    }
	
	/**
	 * For a new profile, creates the host of the given type; for an existing one, keeps hostFolder
	 * and only fetches its account. Cloud types hide the server fields and show the account once
	 * setAccount receives it. Afterwards it wires the folder buttons and rows. The host buttons
	 * copy the four text fields into hostFolder before opening the remote browser, and the local
	 * ones open the local browser at the storage root.
	 */
	private void initImgFolderButtons(int fileSyncHostType) {
		
		if(!maintainFlag) {
			switch(fileSyncHostType) {
				case FileSyncHost.SAMBA:
					hostFolder = new FileSyncHostSamba();
					break;
				case FileSyncHost.DROPBOX:
					hostFolder = new FileSyncHostDropbox(getActivity().getApplicationContext(), new CallbackGetAccount() {
	        			@Override
	        	    	public void onPostExecute(String account, boolean isSuccess) {
	        				setAccount(account);
	        	        }
	        	    });
					hideAccount();
					break;
				case FileSyncHost.GOOGLEDRIVE:
					hostFolder = new FileSyncHostGoogleDrive(getActivity());
					hideAccount();
					// Either uses the stored account at once or starts the picker, whose result
					// arrives in onActivityResult.
					getAccount();
					break;
				case FileSyncHost.ONEDRIVE:
					hostFolder = new FileSyncHostOneDrive(getActivity(), getActivity().getApplicationContext(),new CallbackGetAccount() {
	        			@Override
	        	    	public void onPostExecute(String account, boolean isSuccess) {
	        	        	setAccount(account);
	        	        }
	        	    });
	        		hideAccount();
					break;
			}
		}
		else {
			if (fileSyncHostType == FileSyncHost.DROPBOX) {
				hostFolder.getAccount(getActivity().getApplicationContext(), new CallbackGetAccount() {
        	    	@Override
        	    	public void onPostExecute(String account, boolean isSuccess) {
        	        	setAccount(account);
        	        }
        	    });
				hideAccount();
        	} else if (fileSyncHostType == FileSyncHost.GOOGLEDRIVE) {
        		hideAccount();
        		getAccount();
        	} else if (fileSyncHostType == FileSyncHost.ONEDRIVE) {
        		hostFolder.getAccount(getActivity(), getActivity().getApplicationContext(), new CallbackGetAccount() {
        			@Override
        	    	public void onPostExecute(String account, boolean isSuccess) {
        	        	setAccount(account);
        	        }
        	    });
        		hideAccount();
        	}
		}
		// Samba's folder tasks take their messages from the host's context.
		if (fileSyncHostType == FileSyncHost.SAMBA) {
			hostFolder.setContext(getActivity().getApplicationContext());
		}
		
		hostFolderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String hostNameValue = hostNameEt.getText().toString();
				final String hostIpValue = hostIpEt.getText().toString();
				final String hostAccValue = hostAcc.getText().toString();
				final String hostPwdValue = hostPwd.getText().toString();
				if (hostNameValue != null && hostIpValue != null && hostAccValue != null && hostPwdValue != null) {
					hostFolder.hostName = hostNameValue;
					hostFolder.hostIP = hostIpValue;
					hostFolder.account = hostAccValue;
					hostFolder.password = hostPwdValue;
					// The dialog must exist before initHostProgressBar looks up its spinner and
					// before initFolders lists into it.
					showFolderListDialog();
					initHostProgressBar();
					initFolders();
				}
			}
		});
		
		localFolderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each opening restarts the local selection. map is refilled from the host's saved
				// local folders so getDir can hand them to the adapter, the result list is
				// emptied, and browsing starts at the storage root.
				map = new ArrayList<Map<String, String>>();
				initMap();
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
				// pathRecord must hold the root's segments before getDir, because the back button
				// rebuilds paths from them.
				initPathRecord(root);
				getDir(root + "/");
			}
		});
		
		hostFolderRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String hostNameValue = hostNameEt.getText().toString();
				final String hostIpValue = hostIpEt.getText().toString();
				final String hostAccValue = hostAcc.getText().toString();
				final String hostPwdValue = hostPwd.getText().toString();
				if (hostNameValue != null && hostIpValue != null && hostAccValue != null && hostPwdValue != null) {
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
			@Override
			public void onClick(View v) {
				map = new ArrayList<Map<String, String>>();
				initMap();
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
				initPathRecord(root);
				getDir(root + "/");
			}
		});
	}
	
	/**
	 * This overload is for a host found by the network scan. Cloud types are replaced by fresh
	 * instances. A scanned Samba host becomes the shared host, with its name and IP.
	 */
	private void initImgFolderButtons(FileSyncHost mFileSyncHost) {
		
		if (mFileSyncHost instanceof FileSyncHostDropbox) {
			hostFolder = new FileSyncHostDropbox(getActivity().getApplicationContext(), new CallbackGetAccount() {
    			@Override
    	    	public void onPostExecute(String account, boolean isSuccess) {
    				setAccount(account);
    	        }
    	    });
			hideAccount();
    	} else if (mFileSyncHost instanceof FileSyncHostGoogleDrive) {
    		hostFolder = new FileSyncHostGoogleDrive(getActivity());
    		hideAccount();
    		getAccount();
    	} else if (mFileSyncHost instanceof FileSyncHostOneDrive) {
    		hostFolder = new FileSyncHostOneDrive(getActivity(), getActivity().getApplicationContext(),new CallbackGetAccount() {
    			@Override
    	    	public void onPostExecute(String account, boolean isSuccess) {
    	        	setAccount(account);
    	        }
    	    });
    		hideAccount();
    	}
		
		if(mFileSyncHost instanceof FileSyncHostSamba) {
			hostFolder = mFileSyncHost;
			hostFolder.setContext(getActivity().getApplicationContext());
		}
		
		// Only account and password are copied here, since name and IP came from the scan.
		hostFolderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String hostAccValue = hostAcc.getText().toString();
				final String hostPwdValue = hostPwd.getText().toString();
				if (hostAccValue != null && hostPwdValue != null) {
					hostFolder.account = hostAccValue;
					hostFolder.password = hostPwdValue;
					showFolderListDialog();
					initHostProgressBar();
					initFolders();
				}
			}
		});
		
		localFolderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map = new ArrayList<Map<String, String>>();
				initMap();
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
				initPathRecord(root);
				getDir(root + "/");
			}
		});
		
		hostFolderRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String hostAccValue = hostAcc.getText().toString();
				final String hostPwdValue = hostPwd.getText().toString();
				if (hostAccValue != null && hostPwdValue != null) {
					hostFolder.account = hostAccValue;
					hostFolder.password = hostPwdValue;
					showFolderListDialog();
					initHostProgressBar();
					// The row handler lists the scanned host's shares, and then opens the shared
					// host's syncFolder, or the root without one. An empty result shows the
					// no-shared-folder dialog, and an error shows the credentials dialog.
					mFileSyncHost.listFolders(getActivity().getApplicationContext(), new Callback() {
						@Override
						public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
							if (error == null) {
								if (fileSyncFolderList != null && fileSyncFolderList.size() > 0) {
									pathList = new ArrayList<String>();
									if (hostProgressbar != null) {
										hostProgressbar.setVisibility(View.INVISIBLE);
									}
									listFolders(hostFolder.syncFolder != null ? hostFolder.syncFolder : rootFolder);
								}
								else {
									haveNoSharedFolder();
								}
							}
							else {
								invalidMessage(error.errorMessage);
							}
						}
					});
				}
			}
		});
		
		localFolderRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map = new ArrayList<Map<String, String>>();
				initMap();
				lFileSyncFolderList = new ArrayList<FileSyncFolder>();
				initPathRecord(root);
				getDir(root + "/");
			}
		});
	}

	/**
	 * Shows the account as read-only text, with no cursor and no key listener, and makes the
	 * remote folder row visible. Touching the field offers to switch account. A switch clears the
	 * stored account for the host's type and fetches a new one, which calls back here.
	 */
	public void setAccount(String account) {
		hostAcc.setText(account);
		hostAcc.getLayoutParams().width = (int) (widthPixels - 170 * density);
		hostAcc.setCursorVisible(false);
		hostAcc.setKeyListener(null);
		
		hostAcc.setOnTouchListener(new View.OnTouchListener() {

			// Each setAccount call installs a new listener, so the count starts again at 0.
			int touchFlag = 0;
			
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	touchFlag++;
            	
            	// Counts every touch event the field delivers, and the dialog opens when the count
            	// reaches 2. Both buttons set the count back to 0, so the question can come again.
            	if(touchFlag == 2) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    			builder.setTitle(R.string.set_up_change_account_dialog_title);
	    			builder.setMessage(R.string.set_up_change_account_dialog_description);
	    			builder.setPositiveButton(R.string.set_up_rename_tag_ok,new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int id) {
	    					touchFlag = 0;
	    					if (hostFolder instanceof FileSyncHostDropbox) {
	    						hostFolder.clearAccount();
	    						hostFolder.getAccount(getActivity().getApplicationContext(), new CallbackGetAccount() {
	    				    		@Override
	    				        	public void onPostExecute(String account, boolean isSuccess) {
	    				    			setAccount(account);
	    				            }
	    				        });
	    						hideAccount();
	    					} else if (hostFolder instanceof FileSyncHostGoogleDrive) {
	    						// The Drive account lives only in the "account_picker"
	    						// preferences, so clearing them makes getAccount open the picker.
	    						clearAccountPicker();
	    						hideAccount();
	    						getAccount();
	    					} else if (hostFolder instanceof FileSyncHostOneDrive) {
	    						hostFolder.clearAccount();
	    						hostFolder.getAccount(getActivity(), getActivity().getApplicationContext(), new CallbackGetAccount() {
	    				    		@Override
	    				        	public void onPostExecute(String account, boolean isSuccess) {
	    				    			setAccount(account);
	    				            }
	    				        });
	    						hideAccount();
	    					}
	    				}
	    			});
	    			builder.setNegativeButton(R.string.set_up_cancel, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int id) {
	    					touchFlag = 0;
	    				}
	    			});
	    			AlertDialog alert = builder.create();
	    			alert.show();
	    			alert.setCanceledOnTouchOutside(false);
            	}
                // Returning false lets the field handle the event as well.
                return false;
            }
        });
		// Undoes hideAccount for the account field and the remote folder row.
		hostAcc.setVisibility(View.VISIBLE);
		hostAccLl.setVisibility(View.GONE);
		hostFolderRL.setVisibility(View.VISIBLE);
	}

	/**
	 * Used for cloud hosts, which need no server name, IP or password. hostAccLl stands in for the
	 * account field until setAccount swaps them back.
	 */
	public void hideAccount() {
		hostNameRLa.setVisibility(View.GONE);
		hostIpRLa.setVisibility(View.GONE);
		hostFolderRL.setVisibility(View.GONE);
		hostAcc.setVisibility(View.GONE);
		hostAccLl.setVisibility(View.VISIBLE);
		hostPwdRLa.setVisibility(View.GONE);
	}
	
	/**
	 * Builds a Drive credential with the full Drive scope. With a stored account name, the service
	 * is built and given to the host at once. Otherwise the account picker is started, and
	 * onActivityResult repeats the same steps.
	 */
	public void getAccount() {
    	mCredential = GoogleAccountCredential.usingOAuth2(getActivity().getApplicationContext(),
    	Arrays.asList(DriveScopes.DRIVE));
    	String accountName = getAccountPicker();
    	if (accountName != null) {
        	mCredential.setSelectedAccountName(accountName);
			mService = getDriveService(mCredential);
			hostFolder.mActivity = getActivity();
			hostFolder.setAPI(getActivity().getApplicationContext(), mService);
			setAccount(accountName);
    	} else {
    		startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    	}
    }
	
	/**
	 * Writes the key that getAccountPicker reads and clearAccountPicker removes. commit writes
	 * synchronously, so the name is saved when this returns.
	 */
	public void storeAccountPicker(String accountName) {
		SharedPreferences prefs = getActivity().getSharedPreferences("account_picker", Activity.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("account_name", accountName);
		edit.commit();
	}
	
    /**
     * Passes the output URI both as an extra and as clip data, with read and write grants. The
     * grant flags apply to URIs held in the clip data.
     */
    private void appendOutputExtra(Intent intent, Uri pictureUri) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, pictureUri));
    }
	
	private void initPreference(){
		prefsPrivate = getActivity().getSharedPreferences(PREFS_PRIVATE,Context.MODE_PRIVATE);
		Editor prefsPrivateEditor = prefsPrivate.edit();
		prefsPrivateEditor.putString(KEY_PRIVATE, "test");
		prefsPrivateEditor.commit();
		getPreference();
	}
	
	/**
	 * Adds one single-key map per saved local folder. For example, parent "/sdcard/Music" and name
	 * "Rock" give {"/sdcard/Music/": "Rock/"}. Collapsing "//" turns the parent "/" into key "/"
	 * instead of "//". A folder whose name is null gives the value "null/", which addToList skips.
	 */
	public void initMap(){
		if(hostFolder != null && hostFolder.localSyncFolder != null && hostFolder.localSyncFolder.size()>0){
			for (int i=0; i<hostFolder.localSyncFolder.size(); i++){
				Map<String,String> tmpMap = new HashMap<String,String>();
				String tmpMapKey;
				String tmpMapValue;
				tmpMapKey = hostFolder.localSyncFolder.get(i).folderParent + "/";
				tmpMapKey = tmpMapKey.replace("//", "/");
				tmpMapValue = hostFolder.localSyncFolder.get(i).folderName + "/";
				tmpMap.put(tmpMapKey,tmpMapValue);
				// List.remove compares with equals, and maps with the same entry are equal, so the
				// earlier copy is removed before the add.
				map.remove(tmpMap); // 這裡是因為不想讓同一個key 值裡面的map 一直往下加
				map.add(tmpMap);
			}
		}
	}
	
	/**
	 * Lists the visible, readable subdirectories of dirPath into item (display names ending in
	 * "/") and path (full paths). listFiles returns null when the path cannot be listed, so
	 * dirPath must be a readable directory. Opening this dialog switches the new-folder action
	 * to local mode; the remote listing (listFolders) switches it back.
	 */
	private void getDir(String dirPath){
		Log.i(TAG + "getDir", " " + dirPath);
		localNewFolder = dirPath;
		isLcoalNewFolder = true;
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		File f = new File(dirPath);
    	File[] files = f.listFiles();
    	// Sorted once by the shown name, so that item and path stay paired row by row.
    	Arrays.sort(files, new Comparator<File>() {
    		public int compare(File a, File b) {
    			return String.CASE_INSENSITIVE_ORDER.compare(a.getName() + "/", b.getName() + "/");
    		}
    	});
    	for(int i=0; i < files.length; i++)
        {
    		File file = files[i];
    		// Files, hidden entries and unreadable entries get no row, so the list can be shorter
    		// than files.
    		if(!file.isHidden() && file.canRead() && file.isDirectory()){
    			path.add(file.getPath());	
    			item.add(file.getName() + "/");
    		}
        }

		 // The dialog and its back handler are built once. Later calls reuse the dialog and only
		 // refill the list; a dialog left with the remote layout is replaced.
		 if(dialog == null || dialog.findViewById(R.id.sync_list) == null)	{
               	dialog = new Dialog(getActivity());
               	dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
               	dialog.setContentView(R.layout.scanlist);
					dialog.setCancelable(true);
               	dialog.show();
               	dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_list_title);
               	backTo = (ImageButton)dialog.findViewById(R.id.back_to_previous);
               	folderListTitle = (TextView)dialog.findViewById(R.id.list_title);
               	folderListTitle.setText(dirPath);
               	
               	// Back saves the current checks into map, drops the last pathRecord segment and
               	// opens the join of the rest. For example, ["/", "storage/", "emulated/", "0/"]
               	// becomes "/storage/emulated/". When only "/" would remain, or pathRecord has one
               	// entry, the root "/" is opened.
               	backTo.setOnClickListener(new View.OnClickListener()
                { 
                      	@Override
                      	public void onClick(View v) {
							modifyMap();
							String backPath = "";
							if(pathRecord != null) {
								int pathSize = pathRecord.size();
								if(pathSize > 1) {
									pathRecord.remove(pathSize - 1);
									if(pathRecord.size() != 1){
										for (int k=0; k < pathRecord.size(); k++) {
											backPath = backPath + pathRecord.get(k);
										}
										getDir(backPath);
										folderListTitle.setText(backPath);
									} else {
										folderListTitle.setText("/");
										getDir("/");
									}
								} else {
									path = null;
									folderListTitle.setText("/");
									getDir("/");
								}

							}
                        }
                });
               	
               	}else if(!dialog.isShowing())   {
               		dialog.show();
               	}

		 // Looked up again on each call, since the dialog may have just been built.
		 multiSet = (Button)dialog.findViewById(R.id.multi_set);
		 multiCancel = (Button)dialog.findViewById(R.id.multi_cancel);
		 multiNew = (Button)dialog.findViewById(R.id.multi_new_folder);
			 
         //init the button selection
         initMultiSelection();
        
         scanList = (ListView)dialog.findViewById(R.id.sync_list);
			// Turns map back into FileSyncFolder entries for the adapter. The name has its slashes
			// removed, and the path is key plus value. For example, {"/sdcard/": "Music/"} gives
			// name "Music" and path "/sdcard/Music/".
			List<FileSyncFolder> listFileSyncFolder = new ArrayList<FileSyncFolder>();
			for (int k=0; k<map.size(); k++) {
				Map<String,String> tmpMap = map.get(k);
				
				Set<String> keySet = tmpMap.keySet();
				for (Object key : keySet) {
					listFileSyncFolder.add(new FileSyncFolder(tmpMap.get(key).replace("/", ""),key.toString() + tmpMap.get(key),FileSyncFolder.LOCAL,key.toString()));
				}
			}
			// With no selection yet, the adapter is built without a checked list.
			if(listFileSyncFolder.size() > 0) {
				mMultiSelectAdapter = new FolderAdapter(getActivity().getApplicationContext(), item, dirPath, listFileSyncFolder, multiSet);
			} else {
				mMultiSelectAdapter = new FolderAdapter(getActivity().getApplicationContext(), item, dirPath, multiSet);
			}
			scanList.setAdapter(mMultiSelectAdapter);
			scanList.setItemsCanFocus(false);
			scanList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			scanList.setTextFilterEnabled(true);
            // A row with at least one visible, readable subfolder is opened after its checks are
            // saved and its name is pushed onto pathRecord. A row without one is checked instead,
            // and the adapter records it under its full path plus "/".
            scanList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    CheckBox cbx = (CheckBox)v.findViewById(R.id.MyAdapter_CheckBox_checkBox);
                    TextView title = (TextView) v.findViewById(R.id.MyAdapter_TextView_title);
                    String folderName = title.getText().toString();
                    path.add(folderName);
                    String totalPath = "";
                    for(int i = 0; i < path.size(); i++) {
                    	totalPath = totalPath + path.get(i);	
                    }
                    
                    if(totalPath.equals("")){
                        return;
                    }
                    String fPath = "";
                    // item and path were filled in step, so the row's position picks its full
                    // path.
                    fPath = path.get(position);
                    File ff = new File(fPath);
                    File[] files = ff.listFiles();
                    	int tmpCounter = 0;
                    	// A directory with no entries, or only files, falls through to the branch
                    	// below that checks it.
                    	if(files.length > 0){
		                    for(int i=0; i < files.length; i++)
		                    {
		                    	File file = files[i];
		                    	if(!file.isHidden() && file.canRead() && file.isDirectory()){
		                    		tmpCounter = tmpCounter + 1;	
		                    	}
		                    }
                    	}
                    	else{ 
                    		cbx.setChecked(true);
                    	}
		                if(tmpCounter>0){
		                	modifyMap();
		                	pathRecord.add(folderName);
		                	folderListTitle.setText(fPath);
		                    getDir(fPath);
		                }
		                else{
		                	cbx.setChecked(true);
		                	mMultiSelectAdapter.setCheckStatus(fPath + "/", true);
		                }
                    }
            });
            
            // The dialog takes the full width and the height less the status bar. For example, a
            // 1920 px screen with a 63 px status bar gives 1857 px.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = widthPixels;
            lp.height = heightPixels - getStatusBarHeight(getActivity().getApplicationContext());
            dialog.getWindow().setAttributes(lp); 
    }
	
	/**
	 * The dialog field is shared with the local browser. A dialog that already holds this layout
	 * is only reshown; one left with the local browser's layout is replaced.
	 */
	public void showFolderListDialog() {
		if (dialog == null || dialog.findViewById(R.id.single_sync_list) == null) {
			dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			dialog.setContentView(R.layout.single_list);
			// Back presses and outside touches do not close it. The Set and Cancel buttons, or
			// invalidMessage on an error, dismiss it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.folder_list_title);
			// backTo and folderListTitle are pointed at this dialog's views, in place of any from
			// the local browser.
			backTo = (ImageButton) dialog.findViewById(R.id.back_to_previous);
			folderListTitle = (TextView) dialog.findViewById(R.id.list_title);
			singleSet = (Button) dialog.findViewById(R.id.single_set);
			singleCancel = (Button) dialog.findViewById(R.id.single_cancel);
			singleNew = (Button) dialog.findViewById(R.id.single_new_folder);
		} else if (!dialog.isShowing()) {
			dialog.show();
		}
	}
	
	// Single select: lists the remote subfolders of the given folder
	public void listFolders(final FileSyncFolder folder){
		// Makes the new-folder action create remote folders from now on.
		isLcoalNewFolder = false;
		showFolderListDialog();
		
		Log.i(TAG, folder.folderPath + "/" + folder.folderPathID);
		
		singleNew.setOnClickListener(new View.OnClickListener() {
			@Override
         	public void onClick(View v) {
				showNewFolderDialog();
            }
		});

		// Set starts enabled only when the host already has a remote folder. A radio click in
		// setFolderlistAdapter enables it later.
		if (hostFolder != null && hostFolder.remoteSyncFolder != null) {
			singleSet.setEnabled(true);
		} else {
			singleSet.setEnabled(false);
		}
		
		// Set stores the radio choice as the remote folder and shows it as the host folder row.
		// Nulling dialog makes the next opening build a new one.
		singleSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (folder != null) {
					hostFolder.remoteSyncFolder = selectSyncFolder;
					appendHostFolder(selectSyncFolder);
					dialog.dismiss();
					dialog = null;
				}
			}
		});
		
		singleCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
				dialog = null;
            }
		});
		scanList = (ListView)dialog.findViewById(R.id.single_sync_list);
		initHostProgressBar();
		// The callback hides the spinner on any result. On success, the rows, back target and
		// title switch to this folder, and it becomes openFolder. Any error shows the
		// no-shared-folder dialog.
		hostFolder.listFolders(getActivity().getApplicationContext(), folder, new Callback() {
			@Override
			public void onPostExecute(List<FileSyncFolder> fileSyncFolderList, FileSyncError error) {
				if (hostProgressbar != null) {
					hostProgressbar.setVisibility(View.INVISIBLE);
				}
				if (error == null) {
					if (fileSyncFolderList != null) {					
						setFolderlistAdapter(fileSyncFolderList);
						setBackButton(folder.parentFolder);
						folderListTitle.setText(folder.folderPath);
						openFolder = folder;
					}
				} else {
					haveNoSharedFolder();
					Log.i("tobin ------------------------------listFolders error.errorMessage : ", error.errorMessage + "");
				}
			}
		});
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = widthPixels;
        lp.height = heightPixels - getStatusBarHeight(getActivity().getApplicationContext());
        dialog.getWindow().setAttributes(lp); 
        // The folder area with the spinner is shown only when this layout has it.
        LinearLayout hostFolderll = (LinearLayout)dialog.findViewById(R.id.scan_host_folder_ll);
        if (hostFolderll != null) {
			hostFolderll.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * The adapter gets the current selectSyncFolder as its selection. A radio click makes a folder
	 * the new selection and enables Set, while a row click opens that folder one level deeper
	 * through listFolders.
	 */
	public void setFolderlistAdapter(List<FileSyncFolder> fileSyncFolderList) {
		mSingleSelectAdapter = new SingleSelectAdapter(getActivity().getApplicationContext(), fileSyncFolderList, selectSyncFolder, new SingleSelectAdapter.Callback() {
			@Override
			public void onRadioButtonClick(FileSyncFolder fileSyncFolder) {
				singleSet.setEnabled(true);
				Log.i("Mira------FolderFragment：onRadioButtonClick fileSyncFolder.folderPath : ", fileSyncFolder.folderName + "");
				selectSyncFolder = fileSyncFolder;
			}
		});
		Log.i("Mira------FolderFragment：mSingleSelectAdapter : ", mSingleSelectAdapter.getCount() + "");
		scanList.setAdapter(mSingleSelectAdapter);
		scanList.setTextFilterEnabled(true);
		scanList.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				final FileSyncFolder folder = mSingleSelectAdapter.getItem(position);
				listFolders(folder);
			}
		});
	}

	/**
	 * Back opens the folder passed in, or rootFolder when it is null. Each listing that arrives
	 * without error rebinds this handler to the parent of the folder shown.
	 */
	public void setBackButton(final FileSyncFolder folder) {
		backTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (folder == null) {
					listFolders(rootFolder);
				} else {
					listFolders(folder);
				}
			}
		});
	}
	
	/**
	 * Clears the whole "account_picker" file, so getAccountPicker returns null and getAccount
	 * starts the picker.
	 */
	public void clearAccountPicker() {
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("account_picker", Activity.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}
	
	/**
	 * Merges the adapter's checked items into map, removing each before adding it so none is added
	 * twice. Unchecked items are removed too. The key of an unchecked item is read as a full
	 * folder path and turned into parent-and-name form. For example, the key set text
	 * "[/sdcard/Music/]" splits into "[", "sdcard", "Music" and "]". The brackets are skipped,
	 * which gives {"/sdcard/": "Music/"}, and that map is removed as well.
	 */
	public void modifyMap(){
		if(mMultiSelectAdapter != null) {
			String folderPath = "";
			String tmpMapKey = "";
			String tmpMapValue = "";
			for(int i=0; i<mMultiSelectAdapter.getCheckedItems().size(); i++){
				map.remove(mMultiSelectAdapter.getCheckedItems().get(i)); // 這裡是因為不想讓同一個key 值裡面的map 一直往下加
				map.add(mMultiSelectAdapter.getCheckedItems().get(i));
			}
			for(int i=0; i<mMultiSelectAdapter.getRemoveItems().size(); i++){
				folderPath = "";
				map.remove(mMultiSelectAdapter.getRemoveItems().get(i));
				Map<String,String> tmpMap = new HashMap<String,String>();
				Set<String> tmpKey = mMultiSelectAdapter.getRemoveItems().get(i).keySet();
				String[] splitPath = tmpKey.toString().replace("//", "/").split("/");
				for(int j=0; j < splitPath.length; j++){
					if(splitPath[j].length()>0 && !splitPath[j].equals("[") && !splitPath[j].equals("]")){
						if(j < splitPath.length - 2){
							folderPath = folderPath + "/" + splitPath[j];
						}
						else if(j == splitPath.length - 2){
							tmpMapValue = splitPath[j] + "/";
						}
					}
				}
				tmpMapKey = folderPath + "/";
				tmpMap.put(tmpMapKey,tmpMapValue);
				map.remove(tmpMap);
			}
		}
	}
	
	/**
	 * Shows the spinner only if the current dialog's layout contains it.
	 */
	private void initHostProgressBar(){
		hostProgressbar = (ProgressBar)dialog.findViewById(R.id.scan_host_folder_progress);
		if (hostProgressbar != null) {
			hostProgressbar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set saves the checks and builds the folder list. Cancel drops the selection and closes the
	 * dialog. New asks for a folder name, created locally because getDir set isLcoalNewFolder.
	 */
	private void initMultiSelection() {
		multiSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modifyMap();
				addToList();
			}
		});
		  
		  multiCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	resetMultiSelection();
            }
		  });
		  
		  multiNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewFolderDialog();
			}
		  });
	}
	
	/**
	 * Clears the selection state and closes the dialog. Nulling it makes the next browser build
	 * its own.
	 */
	private void resetMultiSelection() {
    	lFileSyncFolderList = new ArrayList<FileSyncFolder>();
		map = new ArrayList<Map<String, String>>();
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	private void addToList(){
		/* map 有一個key值與裡面的values 包含所有選擇的folder; 
		 * 這裡執行的工作是解開這個map 把有勾選的key值 所組合成的folderPath，與此key值的value 所將成的 folderName 組合起來成為一個新的map  
		 * 判斷組合的結果若在剛原始的map中不存在 那就表示我們需要把它加到要被建立的list中
		 */
		String folderPath = "";
		String tmpMapKey = "";
		String tmpMapValue = "";
		// Splits each key into its own parent and last segment. For example, key "/sdcard/Music/"
		// splits into "", "sdcard" and "Music", which gives parentMap {"/sdcard/": "Music/"}. An
		// entry whose directory is itself selected in map is skipped, so a folder inside a
		// selected folder is not added separately. Values of "null/" are skipped as well.
		for (int k=0; k<map.size(); k++) {
			Map<String,String> tmpMap = map.get(k);
			
			Set<String> keySet = tmpMap.keySet();
			for (Object key : keySet) {
				folderPath = "";
				tmpMapKey = "";
				tmpMapValue = "";
				Map<String,String> parentMap = new HashMap<String,String>();
				String[] splitPath = key.toString().split("/");
				for (int i=0; i < splitPath.length; i++) {
					if(splitPath[i].length()>0 && !splitPath[i].equals("[") && !splitPath[i].equals("]")){
						if(i < splitPath.length - 1){
							folderPath = folderPath + "/" + splitPath[i];
						}
						else if(i == splitPath.length - 1){
							tmpMapValue = splitPath[i] + "/";
						}
					}
				}
				tmpMapKey = folderPath + "/";
				parentMap.put(tmpMapKey,tmpMapValue);
				if(!map.contains(parentMap) && !tmpMap.get(key).equals("null/")){
					lFileSyncFolderList.add(new FileSyncFolder(tmpMap.get(key).replace("/", ""),key.toString() + tmpMap.get(key),FileSyncFolder.LOCAL, key.toString()));
				}
			}
		}
		
		finalList = new ArrayList<FileSyncFolder>();
		// The host's local folders are replaced by this list. Earlier saved folders are in it only
		// because initMap put them into map.
		hostFolder.localSyncFolder = lFileSyncFolderList;
		finalList = lFileSyncFolderList;
		
		if(finalList != null && finalList.size()>0){
			View folderView = getView();
			final ViewGroup myViewGroup = (ViewGroup)folderView.findViewById(R.id.folder_list_layout);
          // The rows are rebuilt from scratch for the new list.
          myViewGroup.removeAllViews();
          
          if(listener!=null){
          	listener.onFragmentClickListener(1);
			}

			for (int j=0; j<finalList.size();j++){
				// Rows are made only for entries that have a path.
				if (finalList.get(j).folderPath != null){
					View convertView = myInflater.inflate(R.layout.sync_folder_list, null);
					TextView title = (TextView) convertView.findViewById(R.id.SyncLocalAdapter_TextView_title);
					title.getLayoutParams().width = (int) (widthPixels - 80 * density);
					ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
					title.setText(finalList.get(j).folderPath + "");
					// The tag is the index into finalList, which is the same list as
					// hostFolder.localSyncFolder, so the delete handler reaches the matching
					// entry. Deleting nulls the name and path instead of removing the entry, which
					// keeps the other rows' indexes valid.
					deleteBtn.setTag(j);
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageButton ibt = (ImageButton) v.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
							int position = (Integer) ibt.getTag();
		          	
			      			if(hostFolder.localSyncFolder != null && hostFolder.localSyncFolder.size()>0){
			      				hostFolder.localSyncFolder.get(position).folderName = null;
			      				hostFolder.localSyncFolder.get(position).folderPath = null;
			      				if(listener!=null){
			      		          	listener.onFragmentClickListener(1);
			      				}
			      			}
			      			
			      			if(hostFolder.localSyncFolder.size() <= 0) {
			      				hostFolder.localSyncFolder = null;
								twoWaySync.setEnabled(true);
								twoWaySyncTv.setTextColor(getResources().getColor(R.color.white));
							}
			      			
			      			View parent =(View)v.getParent();
			          myViewGroup.removeView(parent); 	
			      		}
					});
					myViewGroup.addView(convertView);
				}
			}
		}
		// lFileSyncFolderList gets a new list here, while hostFolder keeps the one just built.
		resetMultiSelection();
	}

	/**
	 * Lets the host load its saved folder through getFolder. With one, the listing opens at its
	 * parent with that folder preselected; without one, it opens at the root.
	 */
	public void initFolders() {	
		hostFolder.getFolder(getActivity().getApplicationContext());
		if(hostFolder.syncFolder != null) {
			selectSyncFolder = hostFolder.syncFolder;
			listFolders(hostFolder.syncFolder.parentFolder);	
		}
		else {
			listFolders(rootFolder);
		}
	}
	
	/**
	 * Reads the platform's internal status_bar_height dimension id by reflection and converts it
	 * to pixels. Any failure, such as a missing class or field, returns 0, and the dialogs then
	 * take the full screen height.
	 */
	public static int getStatusBarHeight(Context context){
        int statusBarHeight = 0;  
        try{  
             Class<?> c = Class.forName("com.android.internal.R$dimen");  
             Object obj = c.newInstance();  
             Field field = c.getField("status_bar_height");  
             int x = Integer.parseInt(field.get(obj).toString());  
             statusBarHeight = context.getResources().getDimensionPixelSize(x);  
        } catch(Exception e1){  
             e1.printStackTrace();  
        }  
        return statusBarHeight;  
	}
	
	/**
	 * Also shown by listFolders for any listing error.
	 */
	private void haveNoSharedFolder() {
		AlertDialog.Builder tagBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    	tagBuilder.setInverseBackgroundForced(true);
    	tagBuilder.setTitle(R.string.set_up_no_shared_folder_title); 
    	tagBuilder.setMessage(R.string.set_up_no_shared_folder_msg); 
        tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
        tagBuilder.show();
	}
	private void getPreference() {
		prefsPrivate = getActivity().getSharedPreferences(PREFS_PRIVATE,Context.MODE_PRIVATE);
	}
	
	/**
	 * The folder dialog is dismissed but kept, so the next showFolderListDialog shows it again.
	 * With no dialog set, the message is not shown.
	 */
	private void invalidMessage(String message) {
		if (dialog != null) {
			dialog.dismiss();

			AlertDialog.Builder tagBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			tagBuilder.setInverseBackgroundForced(true);
			tagBuilder.setTitle(R.string.set_up_invalid_acc_pw_title);
			tagBuilder.setMessage(message);
			tagBuilder.setNegativeButton(R.string.set_up_rename_tag_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			tagBuilder.show();
		}
	}
	
	/**
	 * Returns the name saved by storeAccountPicker, or null after clearAccountPicker or before any
	 * choice.
	 */
	public String getAccountPicker() {
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("account_picker", Activity.MODE_PRIVATE);
		String accountName = prefs.getString("account_name", null);
		if (accountName != null) {
			return accountName;
		} else {
			return null;
		}
	}
	
	/**
	 * Builds the Drive client on the chosen account's credential, with its root URL taken from
	 * DriveEndpoint.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
            .setRootUrl(DriveEndpoint.rootUrl()).build();
    }
	
	/**
	 * Label of the two-way sync option from the policy layout. The local delete handler in
	 * addToList turns it back to white when it enables twoWaySync.
	 */
	private TextView twoWaySyncTv;
	
	/**
	 * For an existing profile, shows a row with a delete button for each saved local folder; a new
	 * profile gets no rows. Deleting nulls the entry's name and path, so the tags stay valid
	 * indexes. It ends by resetting the selection state.
	 */
	private void initSyncList() {
		finalList = new ArrayList<FileSyncFolder>();
		
		if(maintainFlag)
			finalList = hostFolder.localSyncFolder;
		
		if(finalList != null && finalList.size()>0) {
			final ViewGroup myViewGroup = (ViewGroup)rootView.findViewById(R.id.folder_list_layout);
			
			for (int j=0; j<finalList.size();j++){
				View convertView = myInflater.inflate(R.layout.sync_folder_list, null);
				TextView title = (TextView) convertView.findViewById(R.id.SyncLocalAdapter_TextView_title);
				title.getLayoutParams().width = (int) (widthPixels - 80 * density);
				ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
				title.setText(finalList.get(j).folderPath);
				deleteBtn.setTag(j);
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageButton ibt = (ImageButton) v.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
						int position = (Integer) ibt.getTag();
						
						if(hostFolder.localSyncFolder != null && hostFolder.localSyncFolder.size()>0) {
							hostFolder.localSyncFolder.get(position).folderName = null;
							hostFolder.localSyncFolder.get(position).folderPath = null;
			      		}
						
						if(hostFolder.localSyncFolder.size() <= 0) {
			      			hostFolder.localSyncFolder = null;
			      		}
						
			          	View parent =(View)v.getParent();
			          	myViewGroup.removeView(parent);
					}
				});
				myViewGroup.addView(convertView);
			}
		}
		resetMultiSelection();	
	}
	
	/**
	 * Shows the remote folder as the only row of host_folder_layout, replacing any earlier row.
	 * Its delete button clears hostFolder.remoteSyncFolder.
	 */
	private void appendHostFolder(FileSyncFolder remoteSyncFolder) {
		final ViewGroup myViewGroup = (ViewGroup)getView().findViewById(R.id.host_folder_layout);
		myViewGroup.removeAllViews();
		
		View convertView = myInflater.inflate(R.layout.sync_folder_list, null);
		TextView title = (TextView) convertView.findViewById(R.id.SyncLocalAdapter_TextView_title);
		title.getLayoutParams().width = (int) (widthPixels - 80 * density);
		ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
		title.setText(remoteSyncFolder.folderPath + "");
		deleteBtn.setTag(0);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton ibt = (ImageButton) v.findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton);
				int position = (Integer) ibt.getTag();
				hostFolder.remoteSyncFolder = null;
				View parent =(View)v.getParent();
				myViewGroup.removeView(parent); 	
			}
		});
		myViewGroup.addView(convertView);
	}
	
	/**
	 * Shows the scan dialog, its spinner and its list. Each progress update replaces the list with
	 * the hosts found so far, plus a final "Add a host manually" entry.
	 */
	public void initScanList(){
		View convertView = myInflater.inflate(R.layout.custom, null);
		lv = (ListView) convertView.findViewById(R.id.listView1);
		sambaProgressbar = (ProgressBar) convertView.findViewById(R.id.scan_samba_progress);
		mArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		lv.setAdapter(mArrayAdapter);
		mBuilderSingle = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		mBuilderSingle.setView(convertView);
		mDialog = mBuilderSingle.show();
		// The scan runs on the spare Samba host, not on hostFolder.
		listFileSyncHost.listHosts(getActivity().getApplicationContext(), new CallbackHost() {
			@Override
			public void onProgressUpdate(List<FileSyncHost> fileSyncHostList) {
				// The latest host list is kept so that a click can map its row back to a host. For
				// example, with three hosts, rows 0 to 2 are hosts and row 3 is the manual entry.
				sFileSyncHost = null;
				sFileSyncHost = fileSyncHostList;
				// The adapter and the click handler are changed only through runOnUiThread.
				getActivity().runOnUiThread(new Runnable() {
	                public void run() {
	    				mArrayAdapter.clear();
	    				for(int i = 0; i < fileSyncHostList.size(); i++) {
	    					mArrayAdapter.add(fileSyncHostList.get(i).hostName);
	    		        }
	    				mArrayAdapter.add("Add a host manually");
	    				mArrayAdapter.notifyDataSetChanged();
	    				lv.setOnItemClickListener(new OnItemClickListener() {
	    	                @Override
	    	                public void onItemClick(AdapterView<?> arg0, View v, int which, long id) {
        						String item = mArrayAdapter.getItem(which);
        						
        						mDialog.dismiss();
        						if (which < sFileSyncHost.size()) {
			        				FileSyncHost mFileSyncHost = sFileSyncHost.get(which);
			        				initImgFolderButtons(mFileSyncHost); //samba
			                		String hostName = mFileSyncHost.hostName;
			                		String hostIp = mFileSyncHost.hostIP;
			                		
			                		Log.i("Reyna ---------- hostName : ", hostName);
			                		
			                		hostNameEt.setText(hostName);
			                		hostIpEt.setText(hostIp);
			                		hostNameEt.getLayoutParams().width = (int) (widthPixels - 170 * density);
			                		hostIpEt.getLayoutParams().width = (int) (widthPixels - 170 * density);
			                	} else {
			                		// The manual entry goes through the type overload. With
			                		// maintainFlag false, this creates an empty Samba host whose
			                		// name and IP the user types.
			                		initImgFolderButtons(FileSyncHost.SAMBA);
			                	}
        						
        						// After a choice, the first-use hint overlay may be shown.
        						checkConfigMask();
	    	                }
	    	            });            
					}
				});
			}
			@Override
			public void onPostExecute(List<FileSyncHost> fileSyncHostList, FileSyncError error) {
				getActivity().runOnUiThread(new Runnable() {
	                public void run() {
	                	// A scan error is shown through invalidMessage, which shows it only while
	                	// the dialog field is set.
	                	sambaProgressbar.setVisibility(View.INVISIBLE);

	    				if(error != null) {
	    					invalidMessage(error.errorMessage);
	    				}
				    }
				});
			}
		});
	}
	
	/**
	 * Recycles mBitmap and bitmap when they are set and not yet recycled, requesting a garbage
	 * collection after each.
	 */
	public void distoryBitmap() {
		
		if(mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
    		System.gc();
		}
		
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
    		System.gc();
		}
	}
	
	/**
	 * Rotates the hand drawable 30 degrees for the two hint images in the fragment view. The
	 * rotated copy is larger than the source. For example, 100 x 100 px becomes about 137 x 137
	 * px, since 100 x (cos 30 + sin 30) is about 137.
	 */
	public void initConfigMask() {
    	Matrix matrix = new Matrix();
    	Bitmap bitmap = ((BitmapDrawable) (getActivity().getResources().getDrawable(R.drawable.hand))).getBitmap();
    	float rotation = 30;
    	
        matrix.setRotate(rotation);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
        	bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        
        ImageView ivCameraMask = (ImageView) rootView.findViewById(R.id.iv_camera_mask_hand);
        ivCameraMask.setImageBitmap(bitmap);
        
        ImageView ivMatchingMask = (ImageView) rootView.findViewById(R.id.iv_maching_mask_hand);
        ivMatchingMask.setImageBitmap(bitmap);
    }
    
    /**
     * Makes two hand copies, one turned 315 degrees for the back hint and one turned 30 degrees
     * for the select hint. setRotate replaces the previous angle, so one matrix serves both. The
     * images are looked up in the current dialog, so a folder dialog with these views must be
     * open.
     */
    public void initFolderMask() {
    	Matrix matrix = new Matrix();
    	Bitmap backBitmap = ((BitmapDrawable) (getResources().getDrawable(R.drawable.hand))).getBitmap();
    	Bitmap selectBitmap = ((BitmapDrawable) (getResources().getDrawable(R.drawable.hand))).getBitmap();
    	
    	float rotation = 315;
    	matrix.setRotate(rotation);
        backBitmap = Bitmap.createBitmap(backBitmap, 0, 0,
            backBitmap.getWidth(), backBitmap.getHeight(), matrix, true);
        rotation = 30;
        matrix.setRotate(rotation);
        selectBitmap = Bitmap.createBitmap(selectBitmap, 0, 0,
                selectBitmap.getWidth(), selectBitmap.getHeight(), matrix, true);
        
        ImageView ivBackMask = (ImageView) dialog.findViewById(R.id.iv_back_mask_hand);
        ivBackMask.setImageBitmap(backBitmap);
        
        ImageView ivSelectMask = (ImageView) dialog.findViewById(R.id.iv_select_mask_hand);
        ivSelectMask.setImageBitmap(selectBitmap);
    }
    
    /**
     * Shows the hint overlay only while the "ConfigMask" preference is 0. Tapping the overlay
     * hides it and stores 1, so later calls skip it.
     */
    public void checkConfigMask() {
		int config = Utils.getPreferences("ConfigMask", context);
		
		if(config == 0) {
			initConfigMask();
			
			final RelativeLayout tvMask = (RelativeLayout) rootView.findViewById(R.id.rl_config_mask);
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
     * Same as checkConfigMask, under "CloudConfigMask". It also shows the switch overlay, and one
     * tap hides both.
     */
    public void checkCloudConfigMask() {
		int config = Utils.getPreferences("CloudConfigMask", context);
		
		if(config == 0) {
			initConfigMask();
			
			final RelativeLayout tvSwitchMask = (RelativeLayout) rootView.findViewById(R.id.rl_switch_mask);
			tvSwitchMask.setVisibility(View.VISIBLE);
			
			final RelativeLayout tvMask = (RelativeLayout) rootView.findViewById(R.id.rl_config_mask);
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
     * Shows the title and local folder hints inside the dialog while "LocalFolderMask" is 0.
     * Tapping either hides both and stores 1.
     */
    public void checkLocalFolderMask() {
		int config = Utils.getPreferences("LocalFolderMask", context);
		
		if(config == 0) {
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
     * Same as checkLocalFolderMask for the remote folder hint, under "RemoteFolderMask".
     */
    public void checkRemoteFolderMask() {
		int config = Utils.getPreferences("RemoteFolderMask", context);
		
		if(config == 0) {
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
    
	/**
	 * Asks for a name and creates the folder where the last browser was opened. A local folder is
	 * made in localNewFolder through FileSyncHostLocal, and a remote one under openFolder on
	 * hostFolder. Success reloads the same place so the new folder shows; failure shows the error
	 * message.
	 */
	private void showNewFolderDialog() {
		final EditText editText = new EditText(getActivity().getApplicationContext());
		editText.setHint(R.string.dialog_message_input_folder_name);
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.global_new_folder)
				.setView(editText).setPositiveButton(R.string.global_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if(isLcoalNewFolder){
								FileSyncHostLocal localHost = new FileSyncHostLocal();
								localHost.setAPI(getActivity().getApplicationContext(), mService);
								localHost.newFolder(editText.getText().toString(), localNewFolder, new CallbackError() {
									@Override
									public void onPostExecute(FileSyncError error) {
										if(error != null) {
											showMessageDialog(getActivity().getApplicationContext().getResources().getText(R.string.dialog_new_folder_fail).toString(), error.errorMessage);
										}
										else {
											  Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.dialog_new_folder_success), Toast.LENGTH_LONG).show();
											  getDir(localNewFolder);
										}
									}
						    	});							
						}
						else{
								hostFolder.newFolder(hostFolder.hostIP, editText.getText().toString(), openFolder, new CallbackError() {
									@Override
									public void onPostExecute(FileSyncError error) {
										if(error != null) {
											showMessageDialog(getActivity().getApplicationContext().getResources().getText(R.string.dialog_new_folder_fail).toString(), error.errorMessage);
										}
										else {
											  Toast.makeText(getActivity().getApplicationContext(), getActivity().getApplicationContext().getString(R.string.dialog_new_folder_success), Toast.LENGTH_LONG).show();
											  listFolders(openFolder);

										}
									}
						    	});
						}
					}
				}).setNegativeButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).setCancelable(true).show();
		
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable arg0)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				// Add is enabled only while the field holds at least one character.
				if (editText.getText().length() > 0) {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
		});
		
		// getButton returns the button only after show, so Add is disabled here, after the
		// builder's show call.
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}	
	
	private void showMessageDialog(String title,String message)
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.set_up_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			}).setCancelable(true).show();
	}
	
	/**
	 * Splits the root into segments. For example, "/storage/emulated/0" splits into "", "storage",
	 * "emulated" and "0", which gives ["/", "storage/", "emulated/", "0/"]. Joined, that is
	 * "/storage/emulated/0/", the directory getDir opens first.
	 */
	private void initPathRecord(String root) { //show path string
		String[] splitPath = root.split("/");
		if(root != null) {
			pathRecord = new ArrayList<String>();
			pathRecord.add("/");
			if(splitPath.length > 0) {
				for(int i = 1; i < splitPath.length; i++) {
					pathRecord.add(splitPath[i] + "/");
				}
			}
		}
	}
	
	/**
	 * Implemented by the activity. It is called with 1 when the local folder rows are rebuilt or
	 * one is deleted.
	 */
	public interface FragmentListener {
        public void onFragmentClickListener(int a);
	}
}
