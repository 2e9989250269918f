package com.lanritec.PegaTag.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritec.PegaTag.Constant;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Samba jobs against the loopback server that `.ci/samba start` runs (share "share" on
 * target/samba/share, user root, password pegatag).
 */
@RunWith(RobolectricTestRunner.class)
public class SambaSyncTest {

    private static final File SHARE = new File("target/samba/share");

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private FileSyncDatabaseHelper.DatabaseHelper db;
    private String folderName;
    private File localFolder;

    @Before
    public void createFolders() throws Exception {
        new File(Constant.profileDBPath).mkdirs();
        db = FileSyncDatabaseHelper.DatabaseHelper.getInstance(app);
        folderName = "Docs" + System.nanoTime();
        localFolder = local.newFolder(folderName);
    }

    @After
    public void dropDatabase() {
        db.close();
        new File(Constant.profileDBPath, "profile.db").delete();
    }

    @Test
    public void manualTwoWaySyncUploadsDownloadsAndRecordsHistory() throws Exception {
        Files.write(new File(localFolder, "local.txt").toPath(), "from the phone".getBytes(StandardCharsets.UTF_8));
        File remoteFolder = new File(SHARE, folderName);
        remoteFolder.mkdirs();
        Files.write(new File(remoteFolder, "remote.txt").toPath(), "from the share".getBytes(StandardCharsets.UTF_8));
        int profileID = addProfile("pegatag");

        startSync();
        for (int i = 0; i < 300 && !(new File(localFolder, "remote.txt").exists() && db.getProfileById(profileID).syncStatus == 1); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("from the phone", new String(Files.readAllBytes(new File(remoteFolder, "local.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("from the share", new String(Files.readAllBytes(new File(localFolder, "remote.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        List<String> history = new ArrayList<String>();
        for (FileSyncFile file : db.getFileById(profileID)) {
            history.add(file.fileName + " " + file.syncType + " " + file.syncStatus);
        }
        Collections.sort(history);
        // syncType 0 upload, 1 download; syncStatus 1 success
        assertEquals(Arrays.asList("local.txt 0 1", "remote.txt 1 1"), history);
    }

    @Test
    public void wrongPasswordStopsTheSyncWithTheLogonError() throws Exception {
        int profileID = addProfile("wrong");

        startSync();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 300 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        View content = notification.contentView.apply(app, null);
        assertEquals(app.getString(R.string.error_logon_failure),
                ((TextView) content.findViewById(R.id.notification_state)).getText().toString());
        assertEquals(1, db.getProfileById(profileID).syncStatus);
    }

    /** A two-way Samba profile as the profile editor saves it, with the host typed as 127.0.0.1. */
    private int addProfile(String password) {
        FileSyncHost host = new FileSyncHostSamba();
        host.profileName = "NAS";
        host.hostName = "PEGATAGSMB";
        host.hostIP = "127.0.0.1";
        host.account = "root";
        host.password = password;
        host.syncType = FileSyncHost.BI_DIRECTIONAL;
        host.lastModifiedDate = FileSyncHost.dateFormat.format(new java.util.Date());
        host.remoteSyncFolder = new FileSyncFolder("share", "/share/", "/share/", 2, new FileSyncFolder("", "/", "/", 2, null));
        host.localSyncFolder = new ArrayList<FileSyncFolder>(Collections.singletonList(new FileSyncFolder(
                folderName, localFolder.getAbsolutePath() + "/", 1, local.getRoot().getAbsolutePath() + "/")));
        return db.addProfile(host).profileID;
    }

    /** Taps the profile's sync icon on the start screen and runs the service it starts. */
    private void startSync() {
        UserSetting start = Robolectric.buildActivity(UserSetting.class).setup().get();
        ListView list = (ListView) start.findViewById(R.id.profile_list);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ProfileAdapter_sync_icon).performClick();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(FileSyncService.class.getName()));
        Robolectric.buildService(FileSyncService.class, intent).create().startCommand(0, 1);
    }
}
