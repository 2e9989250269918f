package com.lanritec.PegaTag.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanritec.PegaTag.Constant;
import com.lanritec.PegaTag.FileSync;
import com.lanritec.PegaTag.FileSyncSetting;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.UserSetting;
import com.lanritec.PegaTag.UserSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile editor (FileSyncSetting) as the start screen opens it: save a new profile, edit one,
 * delete one, write its name to an NFC tag, make a remote folder. The remote side is the Dropbox
 * stand-in, whose account is a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditorTest extends SyncJobBase {

    @Rule
    public TemporaryFolder account = new TemporaryFolder();

    @Before
    public void pointAtAccount() {
        System.setProperty("dropbox.stub.root", account.getRoot().getAbsolutePath());
        // "PegaTag" is the only folder in the account, so it is row 0 of the remote dialog, which
        // pickRemoteFolder ticks.
        new File(account.getRoot(), "PegaTag").mkdirs();
    }

    @After
    public void forgetAccount() {
        System.clearProperty("dropbox.stub.root");
    }

    @Test
    public void setSavesANewProfileStartsItsPollingAndCloses() throws Exception {
        // Gives the local browser at least one row to tick.
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        FileSyncSetting editor = newDropboxProfile();
        pickFolders(editor);
        // Name and auto sync on the policy page, then Set.
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");
        // A click toggles the box, and auto sync is expected on afterwards, so the box starts
        // unticked.
        editor.findViewById(R.id.set_auto_sync_checkbox).performClick();
        editor.mTagSet.performClick();

        List<FileSyncHost> profiles = db.getProfileListHeader();
        assertEquals(1, profiles.size());
        int profileID = profiles.get(0).profileID;
        assertEquals("Cloud", profiles.get(0).profileName);
        assertEquals("/PegaTag/", db.getRemoteFolder(profileID).folderPath);
        assertEquals(docs.getAbsolutePath() + "/", db.getLocalFolder(profileID).get(0).folderPath);
        assertTrue(db.getProfileById(profileID).isAutoSync);
        // Exactly one alarm starts FileSyncService, and its request code is the new profile's id.
        assertEquals(1, syncAlarms().size());
        assertEquals(profileID, shadowOf(syncAlarms().get(0).operation).getRequestCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void rowOpensTheProfileForEditingAndSetStoresTheChangedPolicy() throws Exception {
        int profileID = addProfile(dropboxHost(), "Cloud");
        FileSyncSetting editor = openFromStartScreen(Robolectric.buildActivity(UserSetting.class).setup().get());

        // The policy page shows the stored two-way policy; the user switches to one-way, Wi-Fi only.
        View policy = editor.getFragmentManager().findFragmentByTag(
                FileSyncSetting.makeFragmentName(editor.findViewById(R.id.pager).getId(), 1)).getView();
        assertTrue(((RadioButton) policy.findViewById(R.id.set_up_two_way_sync_rb)).isChecked());
        policy.findViewById(R.id.set_up_one_way_sync_rb).performClick();
        policy.findViewById(R.id.set__wifi_sync_checkbox).performClick();
        editor.mTagSet.performClick();

        FileSyncHost stored = db.getProfileById(profileID);
        assertEquals(FileSyncHost.UNI_DIRECTIONAL, stored.syncType);
        assertTrue(stored.isWifiSync);
        assertEquals("Cloud", stored.profileName);
        assertEquals(1, db.getProfileListHeader().size());
        assertEquals(localFolder.getAbsolutePath() + "/", db.getLocalFolder(profileID).get(0).folderPath);
        // The tag registration for the Settings app goes out as an update of this profile's tag
        // (PegaTagUtil.INTENT_TAG_ACTION "action" = INTENT_TAG_UPDATE 2, TAG_COLUMN_ID "_id").
        Intent tag = shadowOf(editor).getNextStartedActivity();
        assertEquals(2, tag.getIntExtra("action", -1));
        assertEquals(profileID, tag.getIntExtra("_id", -1));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void deleteRemovesTheProfileAndItsPollingAndEmptiesTheList() throws Exception {
        FileSyncHost host = dropboxHost();
        host.isAutoSync = true;
        int profileID = addProfile(host, "Cloud");
        ActivityController<UserSetting> start = Robolectric.buildActivity(UserSetting.class).setup();
        // The stored auto-sync profile has its alarm once the start screen is set up, so the
        // delete below can be seen to remove it.
        assertEquals(1, syncAlarms().size());
        FileSyncSetting editor = openFromStartScreen(start.get());

        editor.mTagDelete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posts to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        assertEquals(0, db.getProfileListHeader().size());
        assertEquals(0, db.getLocalFolder(profileID).size());
        assertTrue(syncAlarms().isEmpty());
        // Pause and resume reload the list. An empty list still shows one row, "No Item", not zero
        // rows.
        start.pause().resume();
        ListView list = (ListView) start.get().findViewById(R.id.profile_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No Item", list.getAdapter().getItem(0));
    }

    /** J15: matching button, OK, then the next tag held to the phone gets the profile name. */
    @Test
    public void matchingWritesTheProfileNameToTheDiscoveredTag() throws Exception {
        addProfile(dropboxHost(), "Cloud");
        // NFC is reported both as hardware and as a package-manager feature, so the app sees it
        // whichever of the two it checks.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<UserSetting> start = Robolectric.buildActivity(UserSetting.class).setup();
        ListView list = (ListView) start.get().findViewById(R.id.profile_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<FileSyncSetting> controller = Robolectric.buildActivity(FileSyncSetting.class,
                shadowOf(start.get()).getNextStartedActivity()).setup();
        FileSyncSetting editor = controller.get();

        // The matching button asks first; OK turns the editor's foreground dispatch to any tag.
        editor.mTagMatching.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(editor));
        // The dispatch filter is ACTION_TAG_DISCOVERED, so any tag, not only one already carrying
        // the app's record, reaches the editor.
        assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, nfc.getFilters()[0].getAction(0));

        // A writable NDEF tag is held to the phone: the NFC service fills the dispatch intent in.
        List<NdefMessage> written = new ArrayList<NdefMessage>();
        // Built from the intent saved in the dispatch's PendingIntent, so it is addressed to this
        // editor as the NFC service would send it.
        Intent discovered = new Intent(shadowOf(nfc.getIntent()).getSavedIntent())
                .setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, writableNdefTag(written));
        controller.newIntent(discovered);

        assertEquals(1, written.size());
        NdefRecord[] records = written.get(0).getRecords();
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_MIME_MEDIA, records[0].getTnf());
        // One MIME-media record of type application/com.lanritec.PegaTag, with the profile name as
        // its UTF-8 payload.
        assertEquals("application/com.lanritec.PegaTag", new String(records[0].getType(), StandardCharsets.US_ASCII));
        assertEquals("Cloud", new String(records[0].getPayload(), StandardCharsets.UTF_8));
        assertEquals("Wrote message to tag successfully.", ShadowToast.getTextOfLatestToast());
    }

    /** M6: the legacy editor FileSync, opened from the settings screen on a fresh install (no database folder), saves a profile the start screen lists. */
    @Test
    public void legacyEditorSavesAProfileTheStartScreenLists() throws Exception {
        new File(Constant.profileDBPath).delete();
        // Local browser from "/": open "tmp/", then tick a new folder there, which has none; Set.
        File leaf = new File("/tmp", "PegaTag" + System.nanoTime());
        leaf.mkdirs();
        FileSync editor = legacyEditorWithFolders(leaf);
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");
        editor.mTagSet.performClick();
        // Cleanup only: the saved profile keeps the path, not the folder.
        leaf.delete();

        ListView list = (ListView) Robolectric.buildActivity(UserSetting.class).setup().get().findViewById(R.id.profile_list);
        Object row = list.getAdapter().getItem(0);
        // A row can be a host or a plain string such as "No Item"; a string row fails with its own
        // text shown.
        assertEquals("Cloud", row instanceof FileSyncHost ? ((FileSyncHost) row).profileName : row);
        assertTrue(editor.isFinishing());
    }

    /** Issue 17.43: in the legacy editor, a new profile under a taken name gets the rename dialog; nothing is stored or sent and the editor stays open. */
    @Test
    public void legacyEditorWithATakenNameAsksForAnother() throws Exception {
        addProfile(dropboxHost(), "Cloud");
        FileSync editor = legacyEditorWithFolders(localFolder);
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");

        editor.mTagSet.performClick();

        assertEquals(app.getString(R.string.set_up_rename_tag), alertMessage());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(1, db.getProfileListHeader().size());
    }

    /** Issue 17.61: with the free-space field left empty, the legacy editor saves the profile with the value it had. */
    @Test
    public void legacyEditorWithAnEmptyFreeSpaceFieldSavesTheProfile() throws Exception {
        FileSync editor = legacyEditorWithFolders(localFolder);
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");
        ((EditText) editor.findViewById(R.id.set_space_notification_editText)).setText("");

        editor.mTagSet.performClick();

        assertEquals(1, db.getProfileListHeader().size());
        // 50 is the value the field held before it was cleared.
        assertEquals(50, db.getProfileById(db.getProfileListHeader().get(0).profileID).freeSpace);
        assertTrue(editor.isFinishing());
    }

    /** Issue 17.65: with its only local folder row deleted, Set in the legacy editor stores nothing and asks for a local folder. */
    @Test
    public void legacyEditorWithItsLocalFolderDeletedAsksForOne() throws Exception {
        FileSync editor = legacyEditorWithFolders(localFolder);
        ViewGroup rows = (ViewGroup) editor.findViewById(R.id.folder_list_layout);
        // The row's image button removes that row, the only local folder.
        rows.getChildAt(0).findViewById(R.id.SyncLocalAdapter_ImageButton_imageButton).performClick();
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");

        editor.mTagSet.performClick();

        assertEquals(0, db.getProfileListHeader().size());
        assertEquals(app.getString(R.string.set_up_data_confirm_local_folder), alertMessage());
    }

    /** Issue 17.16 (M11): choosing the Google account in the legacy editor leaves a temp.jpg at the storage root alone. */
    @Test
    public void legacyGoogleAccountChoiceLeavesTheStorageRootAlone() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        write(photo, "a photo");
        FileSync editor = openLegacyEditor();
        ((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 2, 2);

        ShadowActivity.IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
        // Answers the account chooser as if the user picked an account.
        shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));

        assertTrue(photo.exists());
        assertEquals("user@example.com", ((EditText) editor.findViewById(R.id.et_set_host_acc)).getText().toString());
    }

    /** Issue 17.3: the sync frequency picked on the settings screen stays picked. */
    @Test
    public void settingsKeepThePickedSyncFrequency() {
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        ListView list = settings.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("1", ((ListPreference) settings.findPreference("prefSyncFrequency")).getValue());
    }

    /** The legacy editor FileSync as the settings screen opens it (frequency "2"), at its type picker. */
    private FileSync openLegacyEditor() {
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        ListPreference frequency = (ListPreference) settings.findPreference("prefSyncFrequency");
        // Calls the change listener directly with "2", as a pick would, and the listener starts
        // the editor taken from the next started activity.
        frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "2");
        return Robolectric.buildActivity(FileSync.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** The legacy editor with Dropbox picked, "PegaTag" as the remote folder and leaf as the local folder, browsed to from "/". */
    private FileSync legacyEditorWithFolders(File leaf) throws Exception {
        FileSync editor = openLegacyEditor();
        ((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        pickRemoteFolder(editor);
        editor.findViewById(R.id.set_up_local_folder_rl).performClick();
        Dialog localDialog = ShadowDialog.getLatestDialog();
        ListView dirs = (ListView) localDialog.findViewById(R.id.sync_list);
        // Walks the path one name at a time without its root: "/tmp/PegaTag123" gives "tmp", then
        // "PegaTag123". Each row is matched as name plus "/", and each click acts on the list as
        // the previous click left it.
        for (Path name : leaf.toPath()) {
            ListAdapter items = dirs.getAdapter();
            int i = 0;
            while (!items.getItem(i).equals(name + "/")) i++;
            dirs.performItemClick(items.getView(i, null, dirs), i, i);
        }
        localDialog.findViewById(R.id.multi_set).performClick();
        return editor;
    }

    /** The legacy editor's first-layout profile store reads back the folders it saved with a profile: by id, name, host and in the list. */
    @Test
    public void legacyProfileStoreReadsBackTheSavedFolders() {
        // The store has to be set up before any FileSyncProfile call.
        FileSyncProfile.initProfileDB();
        FileSyncHost host = sambaHost("pegatag");
        host.profileName = "NAS";
        host.localSyncFolder = new ArrayList<FileSyncFolder>(Arrays.asList(new FileSyncFolder(folderName, localFolder.getAbsolutePath() + "/", 1, local.getRoot().getAbsolutePath() + "/")));
        host.remoteSyncFolder = new FileSyncFolder("share", "/share/", 2, "/");
        int profileID = FileSyncProfile.addProfile(host).profileID;

        // Each of the four lookups has to attach the saved folders on its own.
        for (FileSyncHost saved : Arrays.asList(FileSyncProfile.getProfileById(profileID), FileSyncProfile.getProfileByName("NAS"),
                FileSyncProfile.getProfileListByHostName(host.hostName).get(0), FileSyncProfile.getProfileList().get(0))) {
            assertEquals(1, saved.localSyncFolder.size());
            assertEquals(localFolder.getAbsolutePath() + "/", saved.localSyncFolder.get(0).folderPath);
            assertEquals("/share/", saved.remoteSyncFolder.folderPath);
        }
    }

    /**
     * A writable NDEF tag whose tag service keeps what is written to it. Robolectric's connect()
     * only marks the technology object connected, so the tag is given NDEF as its connected
     * technology, as the real connect() does.
     */
    private static Tag writableNdefTag(List<NdefMessage> written) {
        Bundle ndef = new Bundle();
        // Max length, read-write state and NDEF type are the extras Ndef reads to report a
        // writable tag of 1024 bytes.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // ndefWrite receives the message as its second argument and returns 0. Methods returning
        // boolean get true; all other methods get null.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) {
                        written.add((NdefMessage) args[1]);
                        return 0;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // One technology, NDEF, whose extras sit in the matching position of the extras array.
        Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 1, 0L, service);
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }

    /** M9: once the local browser has been open, "New folder" in the remote dialog must still create a remote folder. */
    @Test
    public void newFolderInTheRemoteDialogAfterTheLocalBrowserIsCreatedInTheAccount() throws Exception {
        FileSyncSetting editor = newDropboxProfile();
        // The local browser is opened and closed without a choice.
        editor.findViewById(R.id.set_up_local_folder_rl).performClick();
        // Closes the local browser without choosing a folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.multi_cancel).performClick();

        newRemoteFolder(editor, "Photos");

        File created = new File(account.getRoot(), "Photos");
        // The folder is created asynchronously at the account root.
        waitFor(created::isDirectory);
        assertTrue(created.isDirectory());
        // Checks the new folder went to the account, not to external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Photos").exists());
    }

    /** Issue 10.1: with the name left empty, Set stores and sends nothing and asks for a name. */
    @Test
    public void setWithAnEmptyNameSendsNothingAndAsksForAName() throws Exception {
        FileSyncSetting editor = newDropboxProfile();
        pickFolders(editor);

        editor.mTagSet.performClick();

        // No started activity means no tag registration was sent.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(0, db.getProfileListHeader().size());
        assertEquals(app.getString(R.string.set_up_data_confirm_name), alertMessage());
    }

    /** Issue 10.2: a new profile under a taken name gets the rename dialog; the editor stays open. */
    @Test
    public void setWithATakenNameAsksForAnotherAndKeepsTheEditorOpen() throws Exception {
        addProfile(dropboxHost(), "Cloud");
        FileSyncSetting editor = newDropboxProfile();
        pickFolders(editor);
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");

        editor.mTagSet.performClick();

        assertEquals(app.getString(R.string.set_up_rename_tag), alertMessage());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(1, db.getProfileListHeader().size());
        // A profile that was not stored gets no polling alarm.
        assertTrue(syncAlarms().isEmpty());
    }

    /** Issue 10.3 (M45): editing a profile onto another profile's name is a clash, not an update. */
    @Test
    public void editingOntoAnotherProfilesNameAsksForAnotherName() throws Exception {
        int cloud = addProfile(dropboxHost(), "Cloud");
        int photos = addProfile(dropboxHost(), "Photos");
        FileSyncSetting editor = openFromStartScreen(Robolectric.buildActivity(UserSetting.class).setup().get());
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Photos");

        editor.mTagSet.performClick();

        assertEquals(app.getString(R.string.set_up_rename_tag), alertMessage());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals("Cloud", db.getProfileById(cloud).profileName);
        assertEquals(photos, db.getProfileByName("Photos").profileID);
    }

    /** Issue 17.62: a profile renamed in the editor sends its tag under its own id. */
    @Test
    public void renamedProfileSendsItsTagUnderItsOwnId() throws Exception {
        int profileID = addProfile(dropboxHost(), "Cloud");
        FileSyncSetting editor = openFromStartScreen(Robolectric.buildActivity(UserSetting.class).setup().get());
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Photos");

        editor.mTagSet.performClick();

        assertEquals("Photos", db.getProfileById(profileID).profileName);
        assertEquals(profileID, shadowOf(editor).getNextStartedActivity().getIntExtra("_id", -1));
    }

    /** Issue 10.4: each row of the local browser stands for its own folder, whatever the sort. */
    @Test
    public void localBrowserRowsKeepTheirOwnFolders() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        new File(external, "a").mkdirs();
        new File(external, "a b").mkdirs();
        FileSyncSetting editor = newDropboxProfile();
        // Row 0 shows "a b/" ("a b/" sorts before "a/").
        pickFolders(editor);
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");
        editor.mTagSet.performClick();

        int profileID = db.getProfileListHeader().get(0).profileID;
        // A space (0x20) sorts before "/" (0x2F), so "a b/" is row 0 and the stored path must be
        // the "a b" folder, not "a".
        assertEquals(new File(external, "a b").getAbsolutePath() + "/", db.getLocalFolder(profileID).get(0).folderPath);
    }

    /** Issue 10.7: a new profile starts from the stored local space and notification options. */
    @Test
    public void newProfileShowsTheStoredSharedOptions() throws Exception {
        FileSyncHost host = dropboxHost();
        host.isLocalSpaceNotification = true;
        // A new profile takes these shared options from the profile already stored.
        host.localFreeSpace = 321;
        host.isHideNotification = true;
        addProfile(host, "Cloud");

        FileSyncSetting editor = newDropboxProfile();

        assertTrue(((CheckBox) editor.findViewById(R.id.set_space_notification_local_checkbox)).isChecked());
        assertEquals("321", ((EditText) editor.findViewById(R.id.set_space_notification_local_editText)).getText().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.set_notification_checkbox)).isChecked());
    }

    /** Issue 20.30: after the local browser is left with the back key, the remote dialog opens with its own list. */
    @Test
    public void remoteDialogOpensAfterTheLocalBrowserIsLeftWithBack() throws Exception {
        FileSyncSetting editor = newDropboxProfile();
        editor.findViewById(R.id.set_up_local_folder_rl).performClick();
        // Back closes the browser without going through its cancel button.
        ShadowDialog.getLatestDialog().onBackPressed();

        pickRemoteFolder(editor);

        ViewGroup hostFolder = (ViewGroup) editor.findViewById(R.id.host_folder_layout);
        // The first row of the host folder layout shows the folder picked in the remote dialog.
        assertEquals("/PegaTag/", ((TextView) hostFolder.getChildAt(0).findViewById(R.id.SyncLocalAdapter_TextView_title)).getText().toString());
    }

    /** Issue 20.63: Set with a cleared free-space field saves the profile, with the space shown before (100). */
    @Test
    public void setWithAClearedFreeSpaceFieldSavesTheProfile() throws Exception {
        FileSyncSetting editor = newDropboxProfile();
        pickFolders(editor);
        ((EditText) editor.findViewById(R.id.tag_config_label)).setText("Cloud");
        ((EditText) editor.findViewById(R.id.set_space_notification_editText)).setText("");

        editor.mTagSet.performClick();

        List<FileSyncHost> profiles = db.getProfileListHeader();
        assertEquals(1, profiles.size());
        // 100 is the value the field showed before it was cleared.
        assertEquals(100, db.getProfileById(profiles.get(0).profileID).freeSpace);
        assertTrue(editor.isFinishing());
    }

    /** Picks "PegaTag" in the remote folder dialog and the first row of the local browser (at least "Docs"). */
    private void pickFolders(FileSyncSetting editor) throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Docs").mkdirs();
        pickRemoteFolder(editor);
        // Local folder browser on external storage: tick the first row, Set.
        editor.findViewById(R.id.set_up_local_folder_rl).performClick();
        Dialog localDialog = ShadowDialog.getLatestDialog();
        ListView dirs = (ListView) localDialog.findViewById(R.id.sync_list);
        // Ticks row 0; with only "Docs" created, that row is Docs.
        dirs.performItemClick(dirs.getAdapter().getView(0, null, dirs), 0, 0);
        localDialog.findViewById(R.id.multi_set).performClick();
    }

    /** Remote folder dialog: picks "PegaTag" by its radio button, Set. */
    private void pickRemoteFolder(Activity editor) throws Exception {
        editor.findViewById(R.id.set_up_host_folder_rl).performClick();
        Dialog remote = ShadowDialog.getLatestDialog();
        ListView folders = (ListView) remote.findViewById(R.id.single_sync_list);
        // The adapter is set only once the remote listing comes back, which happens
        // asynchronously.
        waitFor(() -> folders.getAdapter() != null);
        folders.getAdapter().getView(0, null, folders).findViewById(R.id.SingleAdapter_RadioButton_radioButton).performClick();
        remote.findViewById(R.id.single_set).performClick();
    }

    /** The Dropbox type in the editor's type picker: the stand-in signs in at once and the remote folder row appears. */
    private FileSyncSetting newDropboxProfile() throws Exception {
        // Type 1 in the picker is Dropbox.
        FileSyncSetting editor = newProfile(1);
        View remoteRow = editor.findViewById(R.id.set_up_host_folder_rl);
        // The remote folder row appears only after sign-in completes.
        waitFor(() -> remoteRow.getVisibility() == View.VISIBLE);
        return editor;
    }

    /** Taps the start screen's first row and opens the editor it starts, signed in to the account. */
    private FileSyncSetting openFromStartScreen(UserSetting start) throws Exception {
        ListView list = (ListView) start.findViewById(R.id.profile_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(FileSyncSetting.class.getName(), intent.getComponent().getClassName());
        FileSyncSetting editor = Robolectric.buildActivity(FileSyncSetting.class, intent).setup().get();
        View accountField = editor.findViewById(R.id.et_set_host_acc);
        // The account field appears only once the stored account has signed in.
        waitFor(() -> accountField.getVisibility() == View.VISIBLE);
        return editor;
    }

    /** The alarms that start FileSyncService. */
    private List<ShadowAlarmManager.ScheduledAlarm> syncAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Intents with no component are skipped, as are alarms for other components.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(FileSyncService.class.getName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }
}
