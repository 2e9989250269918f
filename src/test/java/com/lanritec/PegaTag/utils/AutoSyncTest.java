package com.lanritec.PegaTag.utils;

import android.os.Looper;

import com.lanritec.PegaTag.UserSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Auto sync on change (J22): the start screen starts CheckAutoSyncService, whose timer task puts
 * FileObservers on the local folders of the profiles; a file change there goes to the profile's
 * host at once. Against the Dropbox stand-in, whose account is a temporary folder (system property
 * dropbox.stub.root). Robolectric's FileObserver reports real changes of the folder (through
 * java.nio's WatchService), so the tests change files and the app's observers see it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncTest extends SyncJobBase {

    /**
     * A new folder for each test holds the Dropbox account, so no files carry over between tests.
     */
    @Rule
    public TemporaryFolder account = new TemporaryFolder();

    private ServiceController<CheckAutoSyncService> service;

    @Before
    public void pointAtAccount() {
        // This is set before any host is made, so the Dropbox client reads this root.
        System.setProperty("dropbox.stub.root", account.getRoot().getAbsolutePath());
    }

    @After
    public void stopService() {
        // The service is null when the test has already destroyed it itself.
        if (service != null) {
            service.destroy();
        }
        // This is cleared so later test classes do not point at a deleted folder.
        System.clearProperty("dropbox.stub.root");
    }

    @Test
    public void fileWrittenInTheWatchedFolderIsUploadedAndRecorded() throws Exception {
        // Uploads of the profile land under PegaTag/<folder name> in the account.
        File remoteFolder = new File(account.getRoot(), "PegaTag/" + folderName);
        int profileID = addProfile();

        startAutoSyncService();
        // Running the timer task directly puts the observers in place before any file is written,
        // with no wait for the timer.
        service.get().new runCheckLocalAutoSyncTimerTask().run();
        // The task flags a profile once it has set its observer.
        assertTrue(db.getProfileById(profileID).isFileObserver);
        write(new File(localFolder, "new.txt"), "written on the phone");
        // The upload runs on another thread after the observer fires, so the history is polled.
        waitFor(() -> history(profileID).equals(Collections.singletonList("new.txt 0 1")));

        assertEquals("written on the phone", read(new File(remoteFolder, "new.txt")));
        assertEquals(Collections.singletonList("new.txt 0 1"), history(profileID));
    }

    /** A delete is recorded as a local file record (type 0) and removes the file from the account. */
    @Test
    public void fileDeletedInTheWatchedFolderIsRemovedAndRecorded() throws Exception {
        File remoteFolder = new File(account.getRoot(), "PegaTag/" + folderName);
        write(new File(remoteFolder, "old.txt"), "synced before");
        // The same content on both sides makes the file count as synced before it is deleted.
        write(new File(localFolder, "old.txt"), "synced before");
        int profileID = addProfile();

        startAutoSyncService();
        service.get().new runCheckLocalAutoSyncTimerTask().run();
        // It is the delete, not a write, that triggers the observer here.
        assertTrue(new File(localFolder, "old.txt").delete());
        waitFor(() -> history(profileID).equals(Collections.singletonList("old.txt 3 1")));

        assertFalse(new File(remoteFolder, "old.txt").exists());
        assertEquals(Collections.singletonList("old.txt 3 1"), history(profileID));
        // The record is keyed by profile, name and the local folder path with its trailing slash.
        assertNotNull(db.getFileRecord(new FileSyncFileRecord(profileID, "old.txt", localFolder.getAbsolutePath() + "/", 0, 0)));
    }

    /** A later change of a synced path is synced again: an edit, and a delete after a re-create (Samba share). */
    @Test
    public void laterChangesOfTheSamePathAreSyncedAgain() throws Exception {
        // A Samba host checks the same behaviour on a second host type.
        File remote = new File(SAMBA_SHARE, folderName + "/again.txt");
        File file = new File(localFolder, "again.txt");
        remote.getParentFile().mkdirs();
        FileSyncHost host = sambaHost("pegatag");
        host.isAutoSync = true;
        int profileID = addProfile(host, "NAS");

        startAutoSyncService();
        service.get().new runCheckLocalAutoSyncTimerTask().run();
        write(file, "first");
        waitFor(() -> history(profileID).equals(Collections.singletonList("again.txt 0 1")));
        write(file, "second");
        // The remote file already exists, so the wait is on its length: 6 bytes for "second"
        // against 5 for "first".
        waitFor(() -> remote.length() == "second".length());
        assertEquals("second", read(remote));
        assertTrue(file.delete());
        waitFor(() -> !remote.exists());
        write(file, "third");
        // The remote file was deleted, so its length is 0 until "third" (5 bytes) arrives.
        waitFor(() -> remote.length() == "third".length());
        assertEquals("third", read(remote));
        assertTrue(file.delete());
        waitFor(() -> !remote.exists());

        assertFalse(remote.exists());
    }

    /** A file written for more than the 2-s wait is sent once complete, not while it is written. */
    @Test
    public void fileStillBeingWrittenIsSentWhenComplete() throws Exception {
        File remote = new File(account.getRoot(), "PegaTag/" + folderName + "/long.txt");
        File file = new File(localFolder, "long.txt");
        int profileID = addProfile();

        startAutoSyncService();
        service.get().new runCheckLocalAutoSyncTimerTask().run();
        boolean sentWhileWritten = false;
        // 40 appends 100 ms apart take about 4 s, longer than the 2-s wait, so an upload after any
        // single pause would be seen.
        for (int i = 0; i < 40; i++) {
            Files.write(file.toPath(), ("part " + i + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            Thread.sleep(100);
            // Idling the main looper lets delayed work posted there run while the file is still
            // being written.
            shadowOf(Looper.getMainLooper()).idle();
            sentWhileWritten |= remote.exists();
        }
        // Equal lengths mean the whole file has arrived.
        waitFor(() -> remote.length() == file.length());

        assertFalse(sentWhileWritten);
        assertEquals(read(file), read(remote));
        assertEquals(Collections.singletonList("long.txt 0 1"), history(profileID));
    }

    /** Profiles left flagged as observed by an earlier run get observers each, not only the first. */
    @Test
    public void everyProfileFlaggedAsObservedIsWatchedAgain() throws Exception {
        File firstFolder = localFolder;
        int first = addProfile();
        // The name is unique per run so the second profile's folder does not clash with the first.
        folderName = "Other" + System.nanoTime();
        localFolder = local.newFolder(folderName);
        int second = addProfile();
        // Both profiles are flagged before the service starts, as an earlier run would leave them.
        for (int profileID : new int[]{first, second}) {
            FileSyncHost observed = db.getProfileById(profileID);
            observed.isFileObserver = true;
            db.setProfileHeader(observed);
        }

        startAutoSyncService();
        service.get().new runCheckLocalAutoSyncTimerTask().run();
        write(new File(firstFolder, "first.txt"), "first");
        write(new File(localFolder, "second.txt"), "second");
        waitFor(() -> history(first).size() == 1 && history(second).size() == 1);

        assertEquals(Collections.singletonList("first.txt 0 1"), history(first));
        assertEquals(Collections.singletonList("second.txt 0 1"), history(second));
    }

    /** The service runs in the foreground (an id other than 0), and its timer ends when it is destroyed. */
    @Test
    public void serviceRunsInTheForegroundAndItsTimerEndsWithIt() {
        startAutoSyncService();
        // Robolectric records the id given to startForeground. 0 would mean the service never went
        // to the foreground.
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());

        // The timer is kept so it can still be checked after the service is gone.
        Timer timer = service.get().runAutoSyncTimer;
        service.destroy();
        // Clearing the field keeps @After from destroying the service a second time.
        service = null;

        assertCancelled(timer);
    }

    /** An auto-sync profile on the root-level Dropbox folder "PegaTag". */
    private int addProfile() {
        // The root folder must exist in the account, or the profile's remote folder is missing.
        new File(account.getRoot(), "PegaTag").mkdirs();
        FileSyncHost host = dropboxHost();
        host.isAutoSync = true;
        return addProfile(host, "Cloud");
    }

    /** Opens the start screen, which starts the auto sync service, and starts that service. */
    private void startAutoSyncService() {
        // The start screen is built first, as in the app, before the service is run.
        Robolectric.buildActivity(UserSetting.class).setup();
        service = runStartedService(CheckAutoSyncService.class);
    }
}
