package com.lanritec.PegaTag.utils;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritec.PegaTag.Constant;
import com.lanritec.PegaTag.FileSyncSetting;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.UserSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the sync job tests of every host share: a fresh profile database, a local folder to sync,
 * the start of a sync as the app starts it, and the results it leaves.
 */
abstract class SyncJobBase {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    /** The share of the loopback Samba server that `.ci/samba start` runs. */
    static final File SAMBA_SHARE = new File("target/samba/share");

    final Application app = RuntimeEnvironment.getApplication();
    FileSyncDatabaseHelper.DatabaseHelper db;
    String folderName;
    File localFolder;
    /** The sync type addProfile saves. */
    int syncType = FileSyncHost.BI_DIRECTIONAL;

    @Before
    public void openDatabase() throws Exception {
        // The profile database file lives in this directory, and SQLite cannot create a file in a
        // directory that does not exist.
        new File(Constant.profileDBPath).mkdirs();
        db = FileSyncDatabaseHelper.DatabaseHelper.getInstance(app);
        // The Samba share outlives each test, so a name unique by nanoTime keeps remote folders
        // from earlier tests or runs out of this one.
        folderName = "Docs" + System.nanoTime();
        localFolder = local.newFolder(folderName);
    }

    /** The helper keeps its connections in static fields: leave an empty database to the next test. */
    @After
    public void dropDatabase() {
        db.close();
        new File(Constant.profileDBPath, "profile.db").delete();
    }

    /** Saves a profile (two-way unless syncType says otherwise) syncing localFolder as the profile editor saves it. */
    int addProfile(FileSyncHost host, String profileName) {
        host.profileName = profileName;
        host.syncType = syncType;
        host.lastModifiedDate = FileSyncHost.dateFormat.format(new Date());
        // Both paths end with "/", in the same form the sync joins file names onto.
        host.localSyncFolder = new ArrayList<FileSyncFolder>(Collections.singletonList(new FileSyncFolder(
                folderName, localFolder.getAbsolutePath() + "/", 1, local.getRoot().getAbsolutePath() + "/")));
        // The returned id is the one the database assigned, and every later lookup of the profile
        // goes by it.
        return db.addProfile(host).profileID;
    }

    /** A host on the loopback Samba server, with the share's root as the remote folder, typed in as 127.0.0.1. */
    static FileSyncHost sambaHost(String password) {
        FileSyncHost host = new FileSyncHostSamba();
        host.hostName = "PEGATAGSMB";
        host.hostIP = "127.0.0.1";
        host.account = "root";
        host.password = password;
        // The share is the remote folder, with the server's root "/" as its parent, as the folder
        // dialog builds it.
        host.remoteSyncFolder = new FileSyncFolder("share", "/share/", "/share/", 2, new FileSyncFolder("", "/", "/", 2, null));
        return host;
    }

    /** The scheduled alarm whose PendingIntent starts or sends to the given component. */
    ScheduledAlarm alarmFor(Class<?> component) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(component.getName())) {
                return alarm;
            }
        }
        // Failing with the component's name tells which alarm was never scheduled.
        throw new AssertionError("no alarm for " + component.getSimpleName());
    }

    /** Lets the alarm go off, as AlarmManager sends its PendingIntent. */
    void fire(ScheduledAlarm alarm) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // The broadcast or service start only happens when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A Dropbox host on the root-level folder "PegaTag" of the account, as listFolders gives it. */
    static FileSyncHost dropboxHost() {
        FileSyncHost host = new FileSyncHostDropbox();
        host.remoteSyncFolder = new FileSyncFolder("PegaTag", "/PegaTag/", "/PegaTag/", 2, new FileSyncFolder("", "/", "/", 2, null));
        return host;
    }

    /** Runs the next started service of this class, passing over the other services started before it. */
    <T extends Service> ServiceController<T> runStartedService(Class<T> service) {
        Intent intent;
        // The skipped intents are consumed, so later calls only see services started after this
        // one. The service must have been started.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        // The command is given flags 0 and startId 1, as for the first start of a service.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Runs the next started FileSyncService. */
    void runSyncService() {
        runStartedService(FileSyncService.class);
    }

    /** Taps the profile's sync icon on the start screen and runs the service it starts. */
    void startSync() {
        // Row 0 is tapped, so this starts the sync of the first profile in the list, the only one
        // in most tests.
        UserSetting start = Robolectric.buildActivity(UserSetting.class).setup().get();
        ListView list = (ListView) start.findViewById(R.id.profile_list);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ProfileAdapter_sync_icon).performClick();
        runSyncService();
    }

    /** Opens the editor from the start screen's add control and picks the type (0 Samba, 1 Dropbox, 2 Google Drive, 3 OneDrive). */
    FileSyncSetting newProfile(int type) {
        UserSetting start = Robolectric.buildActivity(UserSetting.class).setup().get();
        start.findViewById(R.id.tv_add_tag).performClick();
        FileSyncSetting editor = Robolectric.buildActivity(FileSyncSetting.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        ((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, type, type);
        return editor;
    }

    /** Opens the editor's remote folder dialog at its top level and asks for a new folder there. */
    void newRemoteFolder(FileSyncSetting editor, String name) throws InterruptedException {
        editor.findViewById(R.id.set_up_host_folder_rl).performClick();
        Dialog remote = ShadowDialog.getLatestDialog();
        ListView folders = (ListView) remote.findViewById(R.id.single_sync_list);
        // The folder list is filled in the background, and the new-folder control is only tapped
        // once it is there.
        waitFor(() -> folders.getAdapter() != null);
        remote.findViewById(R.id.single_new_folder).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check for a taken name ends on the main looper, and only then is its alert shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest alert dialog. */
    static String alertMessage() {
        // String.valueOf turns a missing message into "null", so the comparisons in waitFor never
        // throw.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Leaves the profile running (status 0), as a sync under way or one a shutdown cut off leaves it. */
    void interrupt(int profileID) {
        FileSyncHost interrupted = db.getProfileById(profileID);
        interrupted.syncStatus = 0;
        db.setProfileStatus(interrupted);
    }

    /** Sends BOOT_COMPLETED as the system does after a start. */
    void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A one-way sync (phone to remote) of the profile addProfile saves, whose remote same.txt is
     * newer than the phone's, and whose gone.txt the last sync saw on the remote side (fileRecord
     * type 1) and is gone there since: the phone's files stay as they are, gone.txt is uploaded.
     */
    void oneWaySyncLeavesThePhoneFiles(File remoteFolder, String remoteDir, Callable<Integer> addProfile) throws Exception {
        File same = new File(localFolder, "same.txt");
        File gone = new File(localFolder, "gone.txt");
        write(same, "from the phone");
        write(gone, "from the phone");
        // One hour older than the remote same.txt written below, so the remote copy counts as
        // newer.
        same.setLastModified(System.currentTimeMillis() - FileSyncService.HR);
        // Also older than the record added below, which was taken at the current time.
        gone.setLastModified(System.currentTimeMillis() - FileSyncService.HR);
        write(new File(remoteFolder, "same.txt"), "newer on the remote side");
        syncType = FileSyncHost.UNI_DIRECTIONAL;
        int profileID = addProfile.call();
        // Type 1 records that the last sync saw gone.txt on the remote side, though it no longer
        // exists there.
        db.setFileRecord(new FileSyncFileRecord(profileID, "gone.txt", remoteDir, System.currentTimeMillis(), 1));

        startSync();
        // Over when the run's remote snapshot (fileRecord type 1) has same.txt too.
        waitFor(() -> db.getProfileById(profileID).syncStatus == 1
                && db.getFileRecord(new FileSyncFileRecord(profileID, "same.txt", remoteDir, 0, 1)) != null);

        assertEquals("from the phone", read(same));
        assertEquals("from the phone", read(gone));
        assertEquals("from the phone", read(new File(remoteFolder, "gone.txt")));
        // Only gone.txt is transferred. same.txt is newer remotely but is neither uploaded nor
        // downloaded in a one-way sync.
        assertEquals(Collections.singletonList("gone.txt 0 1"), history(profileID));
    }

    /**
     * A two-way sync whose remote kept.txt is newer than the phone's and is gone from the remote
     * side when its download starts (removed after the analysis, as from another device): the
     * download fails and the phone's copy stays as it was.
     */
    void failedDownloadKeepsThePhoneFile(File remoteFolder, Callable<Integer> addProfile) throws Exception {
        File kept = new File(localFolder, "kept.txt");
        write(kept, "from the phone");
        kept.setLastModified(System.currentTimeMillis() - FileSyncService.HR);
        File remote = new File(remoteFolder, "kept.txt");
        write(remote, "newer on the remote side");
        int profileID = addProfile.call();

        startSync();
        // The file is deleted in the 2 s between the end of the analysis and the start of the
        // transfers.
        waitForAnalysis();
        assertTrue(remote.delete());
        waitFor(() -> db.getProfileById(profileID).syncStatus == 1);

        assertEquals("from the phone", read(kept));
        // The failed download leaves no partial or temporary file beside kept.txt.
        assertArrayEquals(new String[] {"kept.txt"}, localFolder.list());
        // A download (1) that failed (status 0).
        assertEquals(Collections.singletonList("kept.txt 1 0"), history(profileID));
    }

    /** Waits for the notification that the sync's analysis is over; its transfers start 2 s later. */
    void waitForAnalysis() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String complete = app.getString(R.string.notification_analysis_is_complete);
        waitFor(() -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                View content = notification.contentView.apply(app, null);
                if (((TextView) content.findViewById(R.id.notification_title)).getText().toString().contains(complete)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * An auto sync callback, as CheckAutoSyncService hands one to a host, that keeps the names of
     * the files each report of the host counts as uploaded.
     */
    static FileSyncHost.CallbackAutoSync recordingReports(List<List<String>> reports) {
        return new FileSyncHost.CallbackAutoSync() {
            @Override
            public void onPostExecute(List<FileSyncFile> downloadSuccessFileList, List<FileSyncFile> downloadFailFileList,
                    List<FileSyncFile> uploadSuccessFileList, List<FileSyncFile> uploadFailFileList,
                    List<FileSyncFile> removeFailFileList, List<FileSyncFile> removeSuccessFileList) {
                List<String> uploaded = new ArrayList<String>();
                for (FileSyncFile file : uploadSuccessFileList) {
                    uploaded.add(file.fileName);
                }
                reports.add(uploaded);
            }

            @Override
            public void onProgressUpdate(List<FileSyncFile> downloadFileList, List<FileSyncFile> uploadFileList,
                    List<FileSyncFile> downloadCompleteFileList, List<FileSyncFile> uploadCompleteFileList,
                    long downloadTotalLength, long uploadTotalLength) {
            }
        };
    }

    /** Runs the main looper for the given time, for work that leaves no sign when it is over. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // This polls the clock through waitFor, so the main looper keeps running for the whole
        // time.
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** A service's timer that was cancelled: it takes no task any more. */
    static void assertCancelled(Timer timer) {
        // A cancelled java.util.Timer throws IllegalStateException on any schedule, which is what
        // shows the cancel.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /** Runs the main looper for at most 30 s until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 100 ms, so 30 s in all. It returns without failing when time runs
        // out, so callers assert afterwards.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Work that background threads post to the main looper only runs when it is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a sync until it is over, with a file downloaded, and back at status 1. */
    void waitForSync(int profileID, String downloaded) throws InterruptedException {
        // Waiting only for the file would return before the sync has finished. Waiting only for
        // status 1 could return before the sync has started.
        waitFor(() -> new File(localFolder, downloaded).exists() && db.getProfileById(profileID).syncStatus == 1);
    }

    /** The message of the first notification the sync shows. */
    String notifiedMessage() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Only the first notification is read, which is the state message the sync posts first.
        View content = shadowOf(manager).getAllNotifications().get(0).contentView.apply(app, null);
        return ((TextView) content.findViewById(R.id.notification_state)).getText().toString();
    }

    /** The profile's history as "name syncType syncStatus" (syncType 0 upload, 1 download). */
    List<String> history(int profileID) {
        List<String> history = new ArrayList<String>();
        for (FileSyncFile file : db.getFileById(profileID)) {
            history.add(file.fileName + " " + file.syncType + " " + file.syncStatus);
        }
        // Sorted so the result does not depend on the order the database returns the records in.
        Collections.sort(history);
        return history;
    }

    static void write(File file, String text) throws Exception {
        // Creates any missing folders, so paths such as "sub/kept.txt" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
