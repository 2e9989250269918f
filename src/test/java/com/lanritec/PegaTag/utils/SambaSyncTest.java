package com.lanritec.PegaTag.utils;

import android.widget.EditText;
import android.widget.ListView;

import com.lanritec.PegaTag.FileSyncSetting;
import com.lanritec.PegaTag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Samba jobs against the loopback server that `.ci/samba start` runs (share "share" on
 * target/samba/share, user root, password pegatag).
 */
@RunWith(RobolectricTestRunner.class)
public class SambaSyncTest extends SyncJobBase {

    @Test
    public void manualTwoWaySyncUploadsDownloadsAndRecordsHistory() throws Exception {
        write(new File(localFolder, "local.txt"), "from the phone");
        File remoteFolder = new File(SAMBA_SHARE, folderName);
        write(new File(remoteFolder, "remote.txt"), "from the share");
        int profileID = addProfile("pegatag");

        startSync();
        waitForSync(profileID, "remote.txt");

        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from the share", read(new File(localFolder, "remote.txt")));
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertEquals(Arrays.asList("local.txt 0 1", "remote.txt 1 1"), history(profileID));
    }

    @Test
    public void wrongPasswordStopsTheSyncWithTheLogonError() throws Exception {
        int profileID = addProfile("wrong");

        startSync();

        assertEquals(app.getString(R.string.error_logon_failure), notifiedMessage());
        assertEquals(1, db.getProfileById(profileID).syncStatus);
    }

    /** Issue 10.6: "New folder" in the editor's remote dialog under a taken name says it exists. */
    @Test
    public void newFolderUnderATakenNameInTheEditorSaysItExists() throws Exception {
        FileSyncSetting editor = newProfile(0);
        // The host scan's dialog: "Add a host manually".
        ((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ((EditText) editor.findViewById(R.id.et_set_host_name)).setText("PEGATAGSMB");
        ((EditText) editor.findViewById(R.id.et_set_host_ip)).setText("127.0.0.1");
        ((EditText) editor.findViewById(R.id.et_set_host_acc)).setText("root");
        ((EditText) editor.findViewById(R.id.et_set_host_pwd)).setText("pegatag");

        newRemoteFolder(editor, "share");

        String exists = app.getString(R.string.error_folder_already_exists);
        waitFor(() -> exists.equals(alertMessage()));
        assertEquals(exists, alertMessage());
    }

    @Test
    public void oneWaySyncLeavesThePhoneFiles() throws Exception {
        oneWaySyncLeavesThePhoneFiles(new File(SAMBA_SHARE, folderName), "smb://127.0.0.1/share/" + folderName + "/", () -> addProfile("pegatag"));
    }

    private int addProfile(String password) {
        return addProfile(sambaHost(password), "NAS");
    }
}
