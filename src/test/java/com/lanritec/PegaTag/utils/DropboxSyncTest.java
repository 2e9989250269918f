package com.lanritec.PegaTag.utils;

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

import static org.junit.Assert.assertEquals;

/**
 * Dropbox jobs against the Dropbox stand-in, whose account is a temporary folder (system property
 * dropbox.stub.root); its sign-in approves at once.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest extends SyncJobBase {

    @Rule
    public TemporaryFolder account = new TemporaryFolder();

    @Before
    public void pointAtAccount() {
        System.setProperty("dropbox.stub.root", account.getRoot().getAbsolutePath());
    }

    @After
    public void forgetAccount() {
        System.clearProperty("dropbox.stub.root");
    }

    @Test
    public void manualTwoWaySyncUploadsDownloadsAndRecordsHistory() throws Exception {
        write(new File(localFolder, "local.txt"), "from the phone");
        File remoteFolder = new File(account.getRoot(), "PegaTag/" + folderName);
        write(new File(remoteFolder, "remote.txt"), "from the cloud");
        int profileID = addProfile();

        startSync();
        waitForSync(profileID, "remote.txt");

        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from the cloud", read(new File(localFolder, "remote.txt")));
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertEquals(Arrays.asList("local.txt 0 1", "remote.txt 1 1"), history(profileID));
    }

    @Test
    public void missingDropboxFolderStopsTheSyncWithTheFolderError() throws Exception {
        // The chosen Dropbox folder "/PegaTag/" is not in the account (removed since it was chosen).
        int profileID = addProfile();

        startSync();

        assertEquals(app.getString(R.string.error_folders_does_not_exist), notifiedMessage());
        assertEquals(1, db.getProfileById(profileID).syncStatus);
    }

    @Test
    public void oneWaySyncLeavesThePhoneFiles() throws Exception {
        oneWaySyncLeavesThePhoneFiles(new File(account.getRoot(), "PegaTag/" + folderName), "/PegaTag/" + folderName + "/", this::addProfile);
    }

    /** ReStartFileSync: a Dropbox sync the shutdown cut off (status 0) runs again after the boot, signed in. */
    @Test
    public void bootResumesAnInterruptedSyncWithItsAccount() throws Exception {
        write(new File(account.getRoot(), "PegaTag/" + folderName + "/remote.txt"), "from the cloud");
        int profileID = addProfile();
        interrupt(profileID);

        boot();
        runSyncService();
        waitForSync(profileID, "remote.txt");

        assertEquals("from the cloud", read(new File(localFolder, "remote.txt")));
    }

    private int addProfile() {
        return addProfile(dropboxHost(), "Cloud");
    }
}
