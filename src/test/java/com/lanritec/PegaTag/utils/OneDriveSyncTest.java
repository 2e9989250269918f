package com.lanritec.PegaTag.utils;

import android.os.FileObserver;

import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.UserSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * OneDrive jobs against the Live SDK stand-in, whose account is a temporary folder (system
 * property onedrive.stub.root).
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveSyncTest extends SyncJobBase {

    @Rule
    public TemporaryFolder account = new TemporaryFolder();

    private File remoteFolder;

    @Before
    public void pointAtAccount() throws Exception {
        // Set before anything signs in, so every host built in the test uses this test's folder as
        // the OneDrive account.
        System.setProperty("onedrive.stub.root", account.getRoot().getAbsolutePath());
        // addProfile finds the root-level "Sync" folder by name when the folders are listed, so it
        // has to exist before the first listing.
        remoteFolder = new File(account.newFolder("Sync"), folderName);
    }

    @After
    public void forgetAccount() {
        // The rule deletes the folder after each test, so the property must not outlive it.
        System.clearProperty("onedrive.stub.root");
    }

    @Test
    public void manualTwoWaySyncUploadsDownloadsAndRecordsHistory() throws Exception {
        write(new File(localFolder, "local.txt"), "from the phone");
        write(new File(remoteFolder, "remote.txt"), "from OneDrive");
        int profileID = addProfile(signIn());

        startSync();
        // Waits for the downloaded file rather than a status, so the checks below only run once
        // remote.txt has reached the phone.
        waitForSync(profileID, "remote.txt");

        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from OneDrive", read(new File(localFolder, "remote.txt")));
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertEquals(Arrays.asList("local.txt 0 1", "remote.txt 1 1"), history(profileID));
    }

    @Test
    public void signedOutAccountStopsTheSyncWithConnectionFailed() throws Exception {
        FileSyncHostOneDrive editor = signIn();
        int profileID = addProfile(editor);
        // The account screen's sign-out.
        editor.clearAccount();

        startSync();

        assertEquals(app.getString(R.string.error_connection_failed), notifiedMessage());
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertTrue(db.getFileById(profileID).isEmpty());
    }

    @Test
    public void oneWaySyncLeavesThePhoneFiles() throws Exception {
        oneWaySyncLeavesThePhoneFiles(remoteFolder, "/Sync/" + folderName + "/", () -> addProfile(signIn()));
    }

    @Test
    public void failedDownloadKeepsThePhoneFile() throws Exception {
        failedDownloadKeepsThePhoneFile(remoteFolder, () -> addProfile(signIn()));
    }

    /**
     * A file deleted on the phone since the last sync is removed from OneDrive by the next one;
     * when it is gone from OneDrive too before its removal, the removal fails and the sync ends.
     */
    @Test
    public void removalOfAFileGoneFromOneDriveEndsTheSync() throws Exception {
        File old = new File(remoteFolder, "old.txt");
        write(old, "synced before");
        // Backdated by FileSyncService.HR, so the OneDrive copy is older than the phone's delete
        // recorded below, which is stamped with the current time.
        old.setLastModified(System.currentTimeMillis() - FileSyncService.HR);
        int profileID = addProfile(signIn());
        // The phone's delete, as the file observer records it (type 0).
        db.setFileRecord(new FileSyncFileRecord(profileID, "old.txt", localFolder.getAbsolutePath() + "/", System.currentTimeMillis(), 0));

        startSync();
        // OneDrive's copy is deleted only after analysis, so the sync has already planned the
        // removal and then finds the file gone.
        waitForAnalysis();
        assertTrue(old.delete());
        waitFor(() -> db.getProfileById(profileID).syncStatus == 1);

        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertEquals(Collections.singletonList("old.txt 3 0"), history(profileID));
    }

    /**
     * An observer removal (J22) that starts while a sync of the profile runs (status 0) reports
     * once and deletes nothing.
     */
    @Test
    public void observerRemovalWhileASyncRunsReportsOnceAndDeletesNothing() throws Exception {
        File old = new File(remoteFolder, "old.txt");
        write(old, "synced before");
        int profileID = addProfile(signIn());
        // From here on the profile counts as having a sync running, which the removal below must
        // respect.
        interrupt(profileID);
        FileSyncHost host = db.getProfileById(profileID);
        // The removal works on the host's folders, so they are loaded from the database, as on a
        // host handed over by auto sync.
        host.localSyncFolder = db.getLocalFolder(profileID);
        host.remoteSyncFolder = db.getRemoteFolder(profileID);

        // As CheckAutoSyncService hands a delete to the host, signed in without an activity.
        List<List<String>> reports = new CopyOnWriteArrayList<List<String>>();
        // A null activity means no interactive login: the stored account is used.
        host.getAccount(null, app, (accountName, isActive) -> host.autoRemoveFileSync(localFolder.getAbsolutePath() + "/", "old.txt",
                FileObserver.DELETE, host, recordingReports(reports)));
        waitFor(() -> !reports.isEmpty());
        // Keeps running after the first report, so a second report or a late delete would still
        // show up.
        runFor(3000);

        assertTrue(old.exists());
        assertEquals(1, reports.size());
    }

    /** Signs in as the profile editor does, with its activity (interactive login). */
    private FileSyncHostOneDrive signIn() throws Exception {
        UserSetting activity = Robolectric.buildActivity(UserSetting.class).setup().get();
        String[] name = new String[1];
        // name[0] stays null until the callback runs; a failed sign-in sets "" so the wait still
        // ends, and the check below then fails.
        FileSyncHostOneDrive host = new FileSyncHostOneDrive(activity, app, (account, isSuccess) -> name[0] = isSuccess ? account : "");
        waitFor(() -> name[0] != null);
        // The account name is the name of the account's root folder.
        assertEquals(account.getRoot().getName(), name[0]);
        return host;
    }

    /** The root-level folder "Sync" as the editor's folder chooser lists it. */
    private int addProfile(FileSyncHostOneDrive editor) throws Exception {
        List<FileSyncFolder> folders = new ArrayList<FileSyncFolder>();
        // The error is ignored: on failure the list stays empty and the callback does not end the
        // wait.
        editor.listFolders(app, new FileSyncFolder("", "/", "/", 2, null), (list, error) -> folders.addAll(list));
        waitFor(() -> !folders.isEmpty());
        // A fresh host that holds only the account and folder a saved profile carries, not the
        // signed-in editor.
        FileSyncHost host = new FileSyncHostOneDrive();
        host.account = account.getRoot().getName();
        // The last "Sync" in the list wins; with none, remoteSyncFolder is left unset.
        for (FileSyncFolder folder : folders) {
            if (folder.folderName.equals("Sync")) {
                host.remoteSyncFolder = folder;
            }
        }
        return addProfile(host, "OneDrive");
    }
}
