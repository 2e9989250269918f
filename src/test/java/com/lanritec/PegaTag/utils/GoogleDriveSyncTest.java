package com.lanritec.PegaTag.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.FileObserver;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.lanritec.PegaTag.FileSyncSetting;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.stub.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Drive jobs against the local Drive server (stubs/.../LocalDriveServer) on a temporary
 * folder that stands for the account's Drive, reached through the system property gdrive.rootUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest extends SyncJobBase {

    /**
     * The same name goes to AccountManager, the prefs and the credential. They must match for the
     * app to find its account.
     */
    private static final String ACCOUNT = "user@example.com";

    private File drive;
    private LocalDriveServer server;

    @Before
    public void signIn() throws Exception {
        // Each test gets its own Drive folder.
        drive = local.newFolder("drive");
        // The account as the app's chooser leaves it: picked in AccountManager, stored in prefs.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // commit writes at once, so the app reads the account on its first look.
        app.getSharedPreferences("account_picker", Context.MODE_PRIVATE).edit()
                .putString("account_name", ACCOUNT).commit();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // This is cleared so no later test reaches a stopped server.
        System.clearProperty("gdrive.rootUrl");
    }

    @Test
    public void manualTwoWaySyncUploadsDownloadsAndRecordsHistory() throws Exception {
        write(new File(localFolder, "local.txt"), "from the phone");
        File remoteFolder = new File(drive, "Sync/" + folderName);
        write(new File(remoteFolder, "remote.txt"), "from the drive");
        startServer();
        int profileID = addProfile();

        startSync();
        // The run's remote snapshot (fileRecord type 1) is written after the status is back at 1:
        // wait for it too, so the server is not stopped under it.
        String remoteDir = "/Sync/" + folderName + "/";
        waitFor(() -> new File(localFolder, "remote.txt").exists() && db.getProfileById(profileID).syncStatus == 1
                && db.getFileRecord(new FileSyncFileRecord(profileID, "local.txt", remoteDir, 0, 1)) != null
                && db.getFileRecord(new FileSyncFileRecord(profileID, "remote.txt", remoteDir, 0, 1)) != null);

        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from the drive", read(new File(localFolder, "remote.txt")));
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertEquals(Arrays.asList("local.txt 0 1", "remote.txt 1 1"), history(profileID));
    }

    @Test
    public void deletedRemoteFolderStopsTheSyncWithTheFolderError() throws Exception {
        // The folder is made before the server starts, so the profile's listing finds "Sync".
        new File(drive, "Sync").mkdirs();
        startServer();
        int profileID = addProfile();
        // The chosen folder is deleted from the Drive for good while the server is down.
        server.stop();
        new File(drive, "Sync").delete();
        // The new server may have another URL. startServer sets the property again from it.
        startServer();

        startSync();

        assertEquals(app.getString(R.string.error_folders_does_not_exist), notifiedMessage());
        assertEquals(1, db.getProfileById(profileID).syncStatus);
    }

    /** Issue 10.5: "New folder" at the top of the editor's remote dialog makes it in the Drive's root. */
    @Test
    public void newFolderAtTheTopOfTheEditorsRemoteDialogIsMadeInTheRoot() throws Exception {
        startServer();
        FileSyncSetting editor = newProfile(2);

        newRemoteFolder(editor, "Photos");

        File created = new File(drive, "Photos");
        // The folder is made asynchronously, so the test waits for it.
        waitFor(created::isDirectory);
        assertTrue(created.isDirectory());
    }

    @Test
    public void oneWaySyncLeavesThePhoneFiles() throws Exception {
        // The server starts inside the supplier, only when the shared test asks for the profile.
        oneWaySyncLeavesThePhoneFiles(new File(drive, "Sync/" + folderName), "/Sync/" + folderName + "/", () -> {
            startServer();
            return addProfile();
        });
    }

    @Test
    public void failedDownloadKeepsThePhoneFile() throws Exception {
        failedDownloadKeepsThePhoneFile(new File(drive, "Sync/" + folderName), () -> {
            startServer();
            return addProfile();
        });
    }

    /**
     * The Drive answers the listing of the synced folder with an error (a file of it is gone from
     * the Drive's disk behind the server): the sync stops, and the phone's file that the last sync
     * saw on the Drive is not taken for one deleted there.
     */
    @Test
    public void failedDriveListingLeavesThePhoneFiles() throws Exception {
        File remoteFolder = new File(drive, "Sync/" + folderName);
        File synced = new File(localFolder, "synced.txt");
        write(synced, "synced before");
        // The phone copy is made older than the record below, so it counts as unchanged since the
        // last sync.
        synced.setLastModified(System.currentTimeMillis() - FileSyncService.HR);
        write(new File(remoteFolder, "synced.txt"), "synced before");
        write(new File(remoteFolder, "gone.txt"), "listed by the server");
        startServer();
        int profileID = addProfile();
        // The record says the file was on the Drive at the last sync. Its absence from a failed
        // listing must not be read as a delete there.
        db.setFileRecord(new FileSyncFileRecord(profileID, "synced.txt", "/Sync/" + folderName + "/", System.currentTimeMillis(), 1));
        assertTrue(new File(remoteFolder, "gone.txt").delete());

        startSync();
        waitFor(() -> db.getProfileById(profileID).syncStatus == 1);

        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertEquals("synced before", read(synced));
    }

    /**
     * Of a profile's two synced folders, the first one's listing after the transfers fails (its
     * file to download is gone from the Drive's disk behind the server) and the second one's,
     * finishing later, succeeds: the records of the last sync are kept, not replaced by the
     * second folder's alone.
     */
    @Test
    public void failedRecordListingOfOneFolderKeepsTheRecords() throws Exception {
        File gone = new File(drive, "Sync/" + folderName + "/gone.txt");
        write(gone, "listed by the server");
        File other = local.newFolder("Other" + System.nanoTime());
        write(new File(drive, "Sync/" + other.getName() + "/sub/deep.txt"), "from the drive");
        startServer();
        int profileID = addProfile();
        FileSyncHost host = db.getProfileById(profileID);
        host.localSyncFolder = db.getLocalFolder(profileID);
        host.remoteSyncFolder = db.getRemoteFolder(profileID);
        // A second synced folder is added to the profile, with the temporary root as its parent.
        host.localSyncFolder.add(new FileSyncFolder(other.getName(), other.getAbsolutePath() + "/", 1, local.getRoot().getAbsolutePath() + "/"));
        db.setProfile(host);
        FileSyncFileRecord synced = new FileSyncFileRecord(profileID, "synced.txt", "/Sync/" + folderName + "/", System.currentTimeMillis(), 1);
        db.setFileRecord(synced);

        startSync();
        // gone.txt is deleted only after the analysis, so the listing after the transfers fails,
        // not the first one.
        waitForAnalysis();
        assertTrue(gone.delete());
        waitFor(() -> new File(other, "sub/deep.txt").exists() && db.getProfileById(profileID).syncStatus == 1);
        // Time keeps running so that record writes finishing late happen before the check.
        runFor(3000);

        assertTrue(new File(other, "sub/deep.txt").exists());
        // The record from before the sync must still be there.
        assertTrue(db.getFileRecord(synced) != null);
    }

    /**
     * An observer removal (J22) that starts while a sync of the profile runs (status 0) reports
     * once and trashes nothing.
     */
    @Test
    public void observerRemovalWhileASyncRunsReportsOnceAndTrashesNothing() throws Exception {
        File remote = new File(drive, "Sync/" + folderName + "/old.txt");
        write(remote, "synced before");
        startServer();
        int profileID = addProfile();
        // Status 0 marks a sync of the profile as running.
        interrupt(profileID);
        FileSyncHost host = db.getProfileById(profileID);
        host.localSyncFolder = db.getLocalFolder(profileID);
        host.remoteSyncFolder = db.getRemoteFolder(profileID);
        // The host gets the Drive client directly, with no sign-in.
        host.setAPI(app, driveService(server.rootUrl()));

        // From the file observer's thread, as CheckAutoSyncService calls it.
        List<List<String>> reports = new CopyOnWriteArrayList<List<String>>();
        Thread observer = new Thread(() -> host.autoRemoveFileSync(localFolder.getAbsolutePath() + "/", "old.txt",
                FileObserver.DELETE, host, recordingReports(reports)));
        observer.start();
        // join waits only for the call, not for the work it starts, hence the runFor after it.
        observer.join();
        runFor(3000);

        assertTrue(remote.exists());
        assertEquals(1, reports.size());
    }

    /** Two folders moved into the watched folder one after the other (J22): each one's file is uploaded once. */
    @Test
    public void foldersMovedInOneAfterTheOtherUploadEachFileOnce() throws Exception {
        new File(drive, "Sync/" + folderName).mkdirs();
        startServer();
        int profileID = addProfile();
        FileSyncHost host = db.getProfileById(profileID);
        host.localSyncFolder = db.getLocalFolder(profileID);
        host.remoteSyncFolder = db.getRemoteFolder(profileID);
        host.setAPI(app, driveService(server.rootUrl()));

        List<List<String>> reports = new CopyOnWriteArrayList<List<String>>();
        for (String folder : new String[] {"first", "second"}) {
            write(new File(localFolder, folder + "/" + folder + ".txt"), "from the phone");
            // The count is taken first, so the wait is for this folder's report alone.
            int reported = reports.size();
            // From the file observer's thread, as CheckAutoSyncService calls it.
            Thread observer = new Thread(() -> host.autoUploadFileSync(localFolder.getAbsolutePath() + "/", folder,
                    FileObserver.MOVED_TO, host, recordingReports(reports)));
            observer.start();
            observer.join();
            waitFor(() -> reports.size() > reported);
        }

        // One report per folder, each naming its one file. An upload repeated would add a name or
        // a report.
        assertEquals(Arrays.asList(Collections.singletonList("first.txt"), Collections.singletonList("second.txt")), reports);
    }

    /** Each Drive host lists through the service handed to it, also after another host got another one. */
    @Test
    public void eachHostListsThroughItsOwnDriveService() throws Exception {
        new File(drive, "Mine").mkdirs();
        startServer();
        File otherDrive = local.newFolder("other");
        new File(otherDrive, "Theirs").mkdirs();
        LocalDriveServer other = LocalDriveServer.start(otherDrive);
        try {
            FileSyncHost host = new FileSyncHostGoogleDrive();
            host.setAPI(app, driveService(server.rootUrl()));
            // A second host gets another server. If hosts shared one service, the first would list
            // "Theirs".
            new FileSyncHostGoogleDrive().setAPI(app, driveService(other.rootUrl()));
            List<String> names = new ArrayList<String>();
            // An array, because the callback cannot assign a local variable.
            boolean[] done = {false};
            host.listFolders(app, new FileSyncFolder("", "/", "/", 2, null), (list, error) -> {
                for (FileSyncFolder folder : list) {
                    names.add(folder.folderName);
                }
                done[0] = true;
            });
            waitFor(() -> done[0]);

            assertEquals(Collections.singletonList("Mine"), names);
        } finally {
            other.stop();
        }
    }

    private void startServer() throws Exception {
        server = LocalDriveServer.start(drive);
        System.setProperty("gdrive.rootUrl", server.rootUrl());
    }

    /** The app's Drive client for the account, on the given root URL. */
    private Drive driveService(String rootUrl) {
        // The DRIVE scope with the account picked by name, as the app signs in.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app, Arrays.asList(DriveScopes.DRIVE));
        credential.setSelectedAccountName(ACCOUNT);
        // Replacing the root URL sends every request to the local server.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(rootUrl).build();
    }

    /** The root-level folder "Sync" as the folder dialog lists it through the app's Drive client. */
    private int addProfile() throws Exception {
        FileSyncHost host = new FileSyncHostGoogleDrive();
        host.setAPI(app, driveService(DriveEndpoint.rootUrl()));
        List<FileSyncFolder> folders = new ArrayList<FileSyncFolder>();
        host.listFolders(app, new FileSyncFolder("", "/", "/", 2, null), (list, error) -> folders.addAll(list));
        // The listing answers asynchronously, so the test waits for its results.
        waitFor(() -> !folders.isEmpty());
        for (FileSyncFolder folder : folders) {
            // Only "Sync" is taken. If it is missing, remoteSyncFolder stays unset.
            if (folder.folderName.equals("Sync")) {
                host.remoteSyncFolder = folder;
            }
        }
        // The account is set so the profile's sync signs in with it.
        host.account = ACCOUNT;
        return addProfile(host, "Drive");
    }
}
