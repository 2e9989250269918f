/*
 * Robolectric tests of Dropbox sync jobs, built on SyncJobBase's helpers for profiles, sync runs,
 * waiting and history. Before each test the account root is pointed at a fresh temporary folder,
 * and afterwards the property is cleared. A test lays out files on the phone and in the account,
 * adds a Dropbox profile, runs a sync, boot resume or change handler, and then checks both
 * folders, the profile's status and its recorded history.
 */
package com.lanritec.PegaTag.utils;

import android.os.FileObserver;

import com.lanritec.PegaTag.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dropbox jobs against the Dropbox stand-in, whose account is a temporary folder (system property
 * dropbox.stub.root); its sign-in approves at once.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest extends SyncJobBase {

    /**
     * The rule gives each test an empty account folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder account = new TemporaryFolder();

    @Before
    public void pointAtAccount() {
        // Set before any test body, so every profile and sync made in the test reaches this
        // folder.
        System.setProperty("dropbox.stub.root", account.getRoot().getAbsolutePath());
    }

    @After
    public void forgetAccount() {
        // Cleared so later tests do not reach a folder the rule has already deleted.
        System.clearProperty("dropbox.stub.root");
    }

    @Test
    public void manualTwoWaySyncUploadsDownloadsAndRecordsHistory() throws Exception {
        write(new File(localFolder, "local.txt"), "from the phone");
        // The remote side of a profile is PegaTag/<folderName> under the account root, matching
        // the local folder's name.
        File remoteFolder = new File(account.getRoot(), "PegaTag/" + folderName);
        write(new File(remoteFolder, "remote.txt"), "from the cloud");
        int profileID = addProfile();

        startSync();
        waitForSync(profileID, "remote.txt");

        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from the cloud", read(new File(localFolder, "remote.txt")));
        // After a finished run the profile's status is back at 1.
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        // The history lists the upload of local.txt before the download of remote.txt.
        assertEquals(Arrays.asList("local.txt 0 1", "remote.txt 1 1"), history(profileID));
    }

    @Test
    public void missingDropboxFolderStopsTheSyncWithTheFolderError() throws Exception {
        // The chosen Dropbox folder "/PegaTag/" is not in the account (removed since it was chosen).
        int profileID = addProfile();

        // Unlike the other tests, nothing here writes under PegaTag, so that folder does not exist
        // in the account.
        startSync();

        assertEquals(app.getString(R.string.error_folders_does_not_exist), notifiedMessage());
        // The sync stops with the error shown, yet the status still returns to 1.
        assertEquals(1, db.getProfileById(profileID).syncStatus);
    }

    @Test
    public void oneWaySyncLeavesThePhoneFiles() throws Exception {
        oneWaySyncLeavesThePhoneFiles(new File(account.getRoot(), "PegaTag/" + folderName), "/PegaTag/" + folderName + "/", this::addProfile);
    }

    @Test
    public void failedDownloadKeepsThePhoneFile() throws Exception {
        failedDownloadKeepsThePhoneFile(new File(account.getRoot(), "PegaTag/" + folderName), this::addProfile);
    }

    /**
     * Auto sync on change (J22) of a folder moved into the watched folder, as CheckAutoSyncService
     * hands the event to the host: only its files newer than on Dropbox are uploaded.
     */
    @Test
    public void folderMovedInUploadsOnlyItsNewerFiles() throws Exception {
        File remoteSame = new File(account.getRoot(), "PegaTag/" + folderName + "/sub/same.txt");
        write(remoteSame, "newer on Dropbox");
        File moved = local.newFolder("sub");
        write(new File(moved, "same.txt"), "older on the phone");
        // The phone copy is backdated by FileSyncService.HR, so the Dropbox copy is the newer one.
        new File(moved, "same.txt").setLastModified(System.currentTimeMillis() - FileSyncService.HR);
        write(new File(moved, "new.txt"), "new on the phone");
        FileSyncHost saved = dropboxHost();
        saved.isAutoSync = true;
        int profileID = addProfile(saved, "Cloud");
        // The folder is moved in only after the profile is added, as a folder arriving in the
        // watched folder would.
        assertTrue(moved.renameTo(new File(localFolder, "sub")));

        FileSyncHost host = db.getProfileById(profileID);
        // The profile's folders are loaded apart from its header and set on the host before the
        // change handler is called directly.
        host.localSyncFolder = db.getLocalFolder(profileID);
        host.remoteSyncFolder = db.getRemoteFolder(profileID);
        List<List<String>> reports = new CopyOnWriteArrayList<List<String>>();
        // The upload runs in the sign-in callback, once the account is available.
        host.getAccount(app, (accountName, isActive) -> host.autoUploadFileSync(localFolder.getAbsolutePath() + "/", "sub",
                FileObserver.MOVED_TO, host, recordingReports(reports)));
        waitFor(() -> !reports.isEmpty());

        assertEquals("new on the phone", read(new File(remoteSame.getParentFile(), "new.txt")));
        assertEquals("newer on Dropbox", read(remoteSame));
        // Only new.txt is recorded; same.txt is neither uploaded nor recorded.
        assertEquals(Collections.singletonList("new.txt 0 1"), history(profileID));
    }

    /** ReStartFileSync: a Dropbox sync the shutdown cut off (status 0) runs again after the boot, signed in. */
    @Test
    public void bootResumesAnInterruptedSyncWithItsAccount() throws Exception {
        write(new File(account.getRoot(), "PegaTag/" + folderName + "/remote.txt"), "from the cloud");
        int profileID = addProfile();
        // Marking the profile interrupted leaves its status at 0, as a sync cut off by shutdown
        // would.
        interrupt(profileID);

        boot();
        // The boot only schedules the resumed sync; running the sync service carries it out.
        runSyncService();
        waitForSync(profileID, "remote.txt");

        assertEquals("from the cloud", read(new File(localFolder, "remote.txt")));
    }

    private int addProfile() {
        return addProfile(dropboxHost(), "Cloud");
    }
}
