/*
 * Lists the stored sync profiles from the shared database helper and keeps the list current with a
 * runnable that re-posts itself every two seconds on the activity's handler. onCreate first makes
 * sure the profile database folder exists and runs the one-off folder and table migration. It then
 * builds the list, shows the version dialog when the stored version code differs from the
 * installed one, and starts the space-check, auto-sync and polling services. Tapping a profile
 * opens its settings only while its status is STOP. First-run hint overlays are shown or hidden
 * through integer preference flags, which the navigation menu item resets.
 */
package com.lanritec.PegaTag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lanritec.PegaTag.adapter.ProfileAdapter;
import com.lanritec.PegaTag.utils.CheckAutoSyncService;
import com.lanritec.PegaTag.utils.CheckSpaceService;
import com.lanritec.PegaTag.utils.DriveEndpoint;
import com.lanritec.PegaTag.utils.FileSyncDatabaseHelper;
import com.lanritec.PegaTag.utils.FileSyncHost;
import com.lanritec.PegaTag.utils.FileSyncHostDropbox;
import com.lanritec.PegaTag.utils.FileSyncHostGoogleDrive;
import com.lanritec.PegaTag.utils.FileSyncHostLocal;
import com.lanritec.PegaTag.utils.FileSyncHostOneDrive;
import com.lanritec.PegaTag.utils.FileSyncHostSamba;
import com.lanritec.PegaTag.utils.FileSyncPolling;
import com.lanritec.PegaTag.utils.FileSyncReceiver;
import com.lanritec.PegaTag.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class UserSetting extends Activity {

    private static final String TAG = "Robin ---------- UserSetting ";
    /**
     * Request code used when opening FileSyncSetting to add a tag; the list is rebuilt when
     * onResume calls init on return.
     */
    protected static final int RESULT_SETTINGS = 1;
    /**
     * Header rows from getProfileListHeader, replaced on every init and indexed by list position
     * in the item click handler.
     */
    private List<FileSyncHost> profileList;
    private ListView mListView;
    private TextView addMoreTag;
    private ArrayAdapter<String> mArrayAdapter;
    private ProfileAdapter mProfileAdapter;

    private FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;
    /**
     * Static, so it is shared by every instance of this activity; getAccount assigns it.
     */
    private static Drive mService;
    private GoogleAccountCredential mCredential;
    private Context context;
    private FileSyncReceiver receiver;
    /**
     * Public fields; onUpgradeDB declares locals of the same names that shadow them.
     */
    public int oldVersion;
    public int newVersion;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread, where
     * the adapter may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Self-rescheduling refresh: each run reloads the header rows into the adapter and posts
     * itself again 2000 ms later, so it keeps repeating until onDestroy removes it.
     */
    private Runnable setProfileAdapter = new Runnable() {
        @Override
        public void run() {
            mProfileAdapter.notifyDataSetChanged();
            mProfileAdapter.refresh(mDatabaseHelper.getProfileListHeader());
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is registered through Fabric before the layout is set, so crashes in the
        // rest of onCreate are reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.user_setting);
        context = this;

        //create the folder
        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(context);

        // mkdirs also creates missing parent directories; its result is ignored. This must happen
        // before onUpgradeDB, which looks for profile.db in this folder.
        File folderDB = new File(Constant.profileDBPath);
        if (!folderDB.exists())
            folderDB.mkdirs();

        //upgrade to higher DB version
        onUpgradeDB();

        //profileDB start
        init();
        // checkVersion must come after onUpgradeDB because it stores the current version code.
        // onUpgradeDB compares the stored code with the installed one, so reversing the order
        // would make the migration never run.
        checkVersion();

        //space sleep thread
        if (Utils.getPreferences("IsSpaceChecking", UserSetting.this.context)
                == 0) {
            // The check starts only when IsSpaceChecking is 0; onDestroy resets the flag to 0, so
            // a later onCreate starts it again.
            final Intent sIntent = new Intent(UserSetting.this.context, CheckSpaceService.class);
            sIntent.putExtra("FuncType", "runCheckSpace");
            context.startService(sIntent);
        }

        //auto sync service
        if (Utils.getPreferences("IsAutoSync", UserSetting.this.context)
                == 0) {

            // Same flag pattern as the space check, using IsAutoSync, which onDestroy also resets
            // to 0.
            final Intent aIntent = new Intent(UserSetting.this.context, CheckAutoSyncService.class);
            aIntent.putExtra("FuncType", "runAutoSync");
            context.startService(aIntent);
        }

        // Polling is started on every create; onDestroy starts the polling service again as the
        // activity goes away.
        FileSyncPolling.startPollingService(UserSetting.this.context);
        FileSyncPolling.startPollingBroadcast(UserSetting.this.context);
    }

    /**
     * The order matters. The list refresh is stopped, and the temp files are cleared and running
     * entries cancelled while the database is still open. The helper is closed only after that.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(setProfileAdapter);

        //Cancel space sleep thread
        Utils.setPreferences("IsSpaceChecking", 0, getBaseContext());

        //Cancel auto sync thread
        Utils.setPreferences("IsAutoSync", 0, getBaseContext());

        //Cancel upload temp files
        FileSyncHostLocal.deleteFailFile(mDatabaseHelper,0);
        mDatabaseHelper.cancelRunningFile();

        //Start the polling service
        FileSyncPolling.startPollingService(UserSetting.this.context);

        //Close the data connection
        mDatabaseHelper.close();
        super.onDestroy();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // init runs on every resume, so profiles added or edited in FileSyncSetting appear when
        // the user comes back.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The clear-history entry of the shared menu resource is hidden on this screen.
        menu.findItem(R.id.action_clear_history).setVisible(false);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_navigation:
                // Resets every hint flag to 0 and rebuilds the list; init then calls
                // checkProfileMask or checkTagMask, which read those flags and show the overlays
                // again.
                clearMask();
                init();
                break;
            case R.id.action_about:
                showVersionDialog();
                break;

            default:
                break;
        }
        // Always delegates to the superclass after handling the item, so the return value comes
        // from there.
        return super.onMenuItemSelected(featureId, item);
    }

    private void init() {
        initElements();
        profileList = mDatabaseHelper.getProfileListHeader();

        // A non-empty list gets a ProfileAdapter, a click handler and a scheduled refresh. An
        // empty one gets a one-row placeholder and only the add-tag hint.
        if (profileList.size() > 0) {
            checkProfileMask();

            // The adapter callback restarts the refresh timer. Removing pending posts first leaves
            // a single scheduled run, so the next refresh happens 2000 ms after the last click.
            mProfileAdapter = new ProfileAdapter(this, profileList,mDatabaseHelper, new ProfileAdapter.Callback() {
                @Override
                public void onClick() {
                    //Update adapter
                    handler.removeCallbacks(setProfileAdapter);
                    handler.postDelayed(setProfileAdapter, 2000);
                }
            });
            mListView.setAdapter(mProfileAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

                    //Open the profile settings if sync is set up, otherwise tell the user
                    final FileSyncHost mFileSyncHost = profileList.get(position);
                    // The header row is used only for its profileID. The full profile and its
                    // remote and local folders are loaded from the database and passed to
                    // FileSyncSetting as a Serializable extra.
                    final FileSyncHost mProfile = mDatabaseHelper.getProfileById(mFileSyncHost.profileID);
                    mProfile.remoteSyncFolder = mDatabaseHelper.getRemoteFolder(mProfile.profileID);
                    mProfile.localSyncFolder = mDatabaseHelper.getLocalFolder(mProfile.profileID);

                    // Editing is allowed only while the profile is stopped; any other syncStatus
                    // shows the message dialog instead.
                    if (mProfile.syncStatus == FileSyncHost.STOP) {
                        Intent i = new Intent(UserSetting.this, FileSyncSetting.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("FileSyncHost", mProfile);
                        i.putExtras(bundle);
                        startActivity(i);
                    } else {
                        showSnycStatusDialog();
                    }
                }
            });

            // The first refresh runs 2000 ms after the list is built.
            handler.postDelayed(setProfileAdapter, 2000);
        } else {
            checkTagMask();
            // A plain adapter with a single "No Item" row; this branch sets no item click
            // listener.
            mArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            mArrayAdapter.add("No Item");
            mListView.setAdapter(mArrayAdapter);
        }
    }

    /**
     * Views are looked up again on every init. The add-tag click opens FileSyncSetting with no
     * extras, unlike the item click, which passes the profile.
     */
    private void initElements() {
        mListView = (ListView) findViewById(R.id.profile_list);
        addMoreTag = (TextView) findViewById(R.id.tv_add_tag);
        addMoreTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(UserSetting.this, FileSyncSetting.class);
                startActivityForResult(i, RESULT_SETTINGS);
            }
        });
    }

    public void checkVersion() {
        // The stored code is 0 when absent, so a fresh install also shows the dialog. For example,
        // stored 2 and installed 3 shows the dialog and stores 3, so it appears once per version
        // change.
        if (getVersionCode() != getCurrentVersionCode()) {
            showVersionDialog();
            setVersionCode(getCurrentVersionCode());
        }
    }

    public void showVersionDialog() {
        String versionName = getCurrentVersionName();
        String appName = getString(R.string.pref_tap_go);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.menu_version) + " " + appName + " V" + versionName)
                .setMessage(getText(R.string.version_dialog_message))
                .show();
    }

    /**
     * Reads the private "DATA" preferences with a default of 0; any exception also yields 0.
     */
    public int getVersionCode() {
        int code = 0;
        try {
            SharedPreferences prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
            code = prefs.getInt("VersionCode", 0);
        } catch (Exception e) {
        }
        return code;
    }

    public void setVersionCode(int code) {
        try {
            SharedPreferences prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);
            // commit writes synchronously, so the value is stored before checkVersion returns; its
            // boolean result is ignored.
            prefs.edit().putInt("VersionCode", code).commit();
        } catch (Exception e) {
        }
    }

    public int getCurrentVersionCode() {
        PackageInfo info = null;
        PackageManager manager = this.getPackageManager();
        String pkgName = this.getPackageName();
        // Stays -1 when the package lookup fails. That differs from any stored code, and it makes
        // the oldVersion < newVersion test in onUpgradeDB fail.
        int code = -1;
        try {
            info = manager.getPackageInfo(pkgName, 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return code;
    }

    public String getCurrentVersionName() {
        PackageInfo info = null;
        PackageManager manager = this.getPackageManager();
        String pkgName = this.getPackageName();
        // Stays empty when the lookup fails; it is only used in the dialog title.
        String name = "";
        try {
            info = manager.getPackageInfo(pkgName, 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return name;
    }

    public void initMask() {

        final Matrix matrix = new Matrix();
        // Both bitmaps come from the same hand drawable. The matrix is reused because setRotate
        // replaces the previous rotation: 330 degrees tilts the tag hand one way and 30 degrees
        // tilts the profile hand the other.
        Bitmap rotateTag = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
        Bitmap rotateProfile = ((BitmapDrawable) getResources().getDrawable(R.drawable.hand)).getBitmap();
        matrix.setRotate(330);
        rotateTag = Bitmap.createBitmap(rotateTag, 0, 0,
                rotateTag.getWidth(), rotateTag.getHeight(), matrix, true);

        matrix.setRotate(30);
        rotateProfile = Bitmap.createBitmap(rotateProfile, 0, 0,
                rotateProfile.getWidth(), rotateProfile.getHeight(), matrix, true);

        ImageView ivTagMask = (ImageView) findViewById(R.id.iv_tag_mask_hand);
        ivTagMask.setImageBitmap(rotateTag);

        // The run and history hand views share the one 30-degree bitmap.
        ImageView ivRunProfileMask = (ImageView) findViewById(R.id.iv_run_profile_mask_hand);
        ivRunProfileMask.setImageBitmap(rotateProfile);

        ImageView ivHistoryProfileMask = (ImageView) findViewById(R.id.iv_history_profile_mask_hand);
        ivHistoryProfileMask.setImageBitmap(rotateProfile);
    }

    /**
     * The tag hint shows only while AddTagMask is 0. Tapping the overlay hides it and stores 1, so
     * it stays hidden until clearMask resets it.
     */
    public void checkTagMask() {
        //set user setting mask
        if (Utils.getPreferences("AddTagMask", UserSetting.this.context) == 0) {
            initMask();
            final RelativeLayout tvMask = (RelativeLayout) findViewById(R.id.rl_mask);
            final RelativeLayout tvTagMask = (RelativeLayout) findViewById(R.id.rl_tag_mask);
            tvMask.setVisibility(View.VISIBLE);
            tvTagMask.setVisibility(View.VISIBLE);
            tvMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    tvMask.setVisibility(View.GONE);
                    tvTagMask.setVisibility(View.GONE);
                    Utils.setPreferences("AddTagMask", 1, UserSetting.this.context);
                }
            });
        }
    }

    /**
     * Three cases by the two flags: both 0 shows the tag and profile hints, only AddTagMask 0
     * shows the tag hint, and only ProfileMask 0 shows the profile hint. A tap hides the parts
     * shown and sets only their flags to 1. When both flags are non-zero, visibility is left as it
     * is.
     */
    public void checkProfileMask() {
        final RelativeLayout tvMask = (RelativeLayout) findViewById(R.id.rl_mask);
        final RelativeLayout tvTagMask = (RelativeLayout) findViewById(R.id.rl_tag_mask);
        final RelativeLayout tvProfileMask = (RelativeLayout) findViewById(R.id.rl_profile_mask);
        if (Utils.getPreferences("AddTagMask", UserSetting.this.context) == 0
                && Utils.getPreferences("ProfileMask", UserSetting.this.context) == 0) {
            initMask();
            tvMask.setVisibility(View.VISIBLE);
            tvTagMask.setVisibility(View.VISIBLE);
            tvProfileMask.setVisibility(View.VISIBLE);
            tvMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    tvMask.setVisibility(View.GONE);
                    tvTagMask.setVisibility(View.GONE);
                    tvProfileMask.setVisibility(View.GONE);
                    Utils.setPreferences("AddTagMask", 1, UserSetting.this.context);
                    Utils.setPreferences("ProfileMask", 1, UserSetting.this.context);
                }
            });
        } else if (Utils.getPreferences("AddTagMask", UserSetting.this.context) == 0
                && Utils.getPreferences("ProfileMask", UserSetting.this.context) != 0) {
            initMask();
            tvMask.setVisibility(View.VISIBLE);
            tvTagMask.setVisibility(View.VISIBLE);
            tvMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    tvMask.setVisibility(View.GONE);
                    tvTagMask.setVisibility(View.GONE);
                    Utils.setPreferences("AddTagMask", 1, UserSetting.this.context);
                }
            });
        } else if (Utils.getPreferences("AddTagMask", UserSetting.this.context) != 0
                && Utils.getPreferences("ProfileMask", UserSetting.this.context) == 0) {
            initMask();
            tvMask.setVisibility(View.VISIBLE);
            tvProfileMask.setVisibility(View.VISIBLE);
            tvMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    tvMask.setVisibility(View.GONE);
                    tvProfileMask.setVisibility(View.GONE);
                    Utils.setPreferences("ProfileMask", 1, UserSetting.this.context);
                }
            });
        }
    }

    /**
     * Resets six hint flags to 0; only AddTagMask and ProfileMask are read in this activity.
     */
    public void clearMask() {
        Utils.setPreferences("AddTagMask", 0, UserSetting.this.context);
        Utils.setPreferences("ProfileMask", 0, UserSetting.this.context);
        Utils.setPreferences("ConfigMask", 0, UserSetting.this.context);
        Utils.setPreferences("CloudConfigMask", 0, UserSetting.this.context);
        Utils.setPreferences("LocalFolderMask", 0, UserSetting.this.context);
        Utils.setPreferences("RemoteFolderMask", 0, UserSetting.this.context);
    }

    public void onUpgradeDB() {
        //upgrade to higher DB version
        int oldVersion = getVersionCode();
        int newVersion = getCurrentVersionCode();
        // Runs only when a code was stored (positive), it is lower than the installed code, and it
        // is below 3. For example, stored 2 and installed 5 runs the migration, while stored 0 or
        // 3 skips it. profile.db must also exist in the profile folder.
        if (oldVersion > 0 && oldVersion < newVersion && oldVersion < 3) {
            File oldDB = new File(Constant.profileDBPath + "/profile.db");
            if (oldDB.exists()) {
                //Get old remote folder
                List<FileSyncHost> fileSyncHostList = FileSyncDatabaseHelper.DatabaseHelper.getOldFolder();

                //Upgrade db
                mDatabaseHelper.onUpgradeFolder();
                // One instance per host type is reused for every old folder of that type.
                final FileSyncHostSamba sambaHost = new FileSyncHostSamba();
                final FileSyncHostDropbox dropboxHost = new FileSyncHostDropbox();
                final FileSyncHostGoogleDrive googleDriveHost = new FileSyncHostGoogleDrive();
                final FileSyncHostOneDrive oneDriveHost = new FileSyncHostOneDrive();
                if (fileSyncHostList != null && fileSyncHostList.size() > 0) {
                    for (int i = 0; i < fileSyncHostList.size(); i++) {

                        //Old remote folders are upgraded by their host type, others are added as they are
                        final FileSyncHost fileSyncHost = fileSyncHostList.get(i);
                        // Folders with folderType 2 go through the host-specific upgradeDB; all
                        // others are re-added unchanged through addFolder.
                        if (fileSyncHostList.get(i).fileSyncFolder.folderType == 2) {
                            if (fileSyncHost instanceof FileSyncHostSamba) {
                                sambaHost.upgradeDB(fileSyncHost);
                            } else if (fileSyncHost instanceof FileSyncHostDropbox) {
                                dropboxHost.upgradeDB(fileSyncHost);
                            } else if (fileSyncHost instanceof FileSyncHostGoogleDrive) {
                                //Need set Google API
                                final SharedPreferences prefs = getSharedPreferences("account_picker", Context.MODE_PRIVATE);
                                String accountName = prefs.getString("account_name", null);

                                GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                                        UserSetting.this, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));

                                mCredential.setSelectedAccountName(accountName);

                                Drive mService = new Drive.Builder(
                                        AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential)
                                        .setRootUrl(DriveEndpoint.rootUrl()).build();

                                googleDriveHost.setAPI(UserSetting.this, mService);
                                googleDriveHost.upgradeDB(fileSyncHost);
                            } else if (fileSyncHost instanceof FileSyncHostOneDrive) {
                                //OneDrive need get access token
                                oneDriveHost.getAccount(UserSetting.this, UserSetting.this.getBaseContext(), new FileSyncHost.CallbackGetAccount() {
                                    public void onPostExecute(String accessToken, boolean isSuccess) {
                                        oneDriveHost.upgradeDB(fileSyncHost);
                                    }
                                });
                            }
                        } else {
                            FileSyncDatabaseHelper.DatabaseHelper.addFolder(fileSyncHost);
                        }
                    }
                }

                //Upgrade profile table
                mDatabaseHelper.onUpgradeProfile();

                //Upgrade file table
                mDatabaseHelper.onUpgradeFile();
            }
        }
    }

    /**
     * Sets mCredential and the static mService, and hands the API to the host, only when an
     * account name is saved; otherwise the host is left untouched.
     */
    public void getAccount(FileSyncHost fileSyncHost) {

        mCredential = GoogleAccountCredential.usingOAuth2(
                this, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));

        String accountName = getAccountPicker();

        if (accountName != null) {
            mCredential.setSelectedAccountName(accountName);

            mService = getDriveService(mCredential);

            fileSyncHost.mActivity = this;
            fileSyncHost.setAPI(UserSetting.this.getBaseContext(), mService);
        }

    }

    public String getAccountPicker() {
        final SharedPreferences prefs = getSharedPreferences("account_picker", Context.MODE_PRIVATE);
        String accountName = prefs.getString("account_name", null);
        if (accountName == null)
            return null;
        else
            return accountName;

    }

    /**
     * Same builder as in onUpgradeDB: Android HTTP transport, Gson parsing and the root URL from
     * DriveEndpoint.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(DriveEndpoint.rootUrl()).build();
    }


    private void showSnycStatusDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.set_up_sync_confirm)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    // The OK handler is empty, so the button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }
}
