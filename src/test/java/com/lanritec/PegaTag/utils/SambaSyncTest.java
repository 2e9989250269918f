package com.lanritec.PegaTag.utils;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanritec.PegaTag.FileSyncSetting;
import com.lanritec.PegaTag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Samba jobs against the loopback server that `.ci/samba start` runs (share "share" on
 * target/samba/share, user root, password pegatag).
 */
@RunWith(RobolectricTestRunner.class)
public class SambaSyncTest extends SyncJobBase {

    @Test
    public void manualTwoWaySyncUploadsDownloadsAndRecordsHistory() throws Exception {
        // Dates are left as written here, so the sync decides which way each file goes only by
        // which side is missing it.
        write(new File(localFolder, "local.txt"), "from the phone");
        File remoteFolder = new File(SAMBA_SHARE, folderName);
        write(new File(remoteFolder, "remote.txt"), "from the share");
        int profileID = addProfile("pegatag");

        startSync();
        // Returns once remote.txt is on the phone and the profile is back at status 1, the idle
        // state.
        waitForSync(profileID, "remote.txt");

        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from the share", read(new File(localFolder, "remote.txt")));
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        // Each entry is "name syncType syncStatus": local.txt was uploaded (0) and remote.txt
        // downloaded (1), both with status 1.
        assertEquals(Arrays.asList("local.txt 0 1", "remote.txt 1 1"), history(profileID));
    }

    @Test
    public void wrongPasswordStopsTheSyncWithTheLogonError() throws Exception {
        int profileID = addProfile("wrong");

        startSync();

        assertEquals(app.getString(R.string.error_logon_failure), notifiedMessage());
        // A failed logon still puts the profile back at status 1, so it is not left looking like a
        // sync under way.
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
        // waitFor does not fail when its 30 s run out, so the assertion below is what reports a
        // timeout.
        waitFor(() -> exists.equals(alertMessage()));
        assertEquals(exists, alertMessage());
    }

    @Test
    public void oneWaySyncLeavesThePhoneFiles() throws Exception {
        // The remote directory ends with "/", in the same form the sync stores in its file
        // records.
        oneWaySyncLeavesThePhoneFiles(new File(SAMBA_SHARE, folderName), "smb://127.0.0.1/share/" + folderName + "/", () -> addProfile("pegatag"));
    }

    /**
     * Issue 20.15: the connection drops while the share's tree is listed. The sync stops: the phone
     * file in the subfolder the listing did not reach stays, though the last sync saw it remotely.
     */
    @Test
    public void connectionDroppedWhileListingStopsTheSyncAndKeepsThePhoneFiles() throws Exception {
        File kept = new File(localFolder, "sub/kept.txt");
        write(kept, "from the phone");
        kept.setLastModified(System.currentTimeMillis() - FileSyncService.HR);
        File remoteFolder = new File(SAMBA_SHARE, folderName);
        write(new File(remoteFolder, "new.txt"), "from the share");
        write(new File(remoteFolder, "sub/kept.txt"), "from the share");
        // Port 0 takes any free loopback port, so the relay does not clash with the server on 445.
        try (ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            relayDroppingAfterListing(relay, folderName);
            FileSyncHost host = sambaHost("pegatag");
            // The host carries the relay's port in hostIP, so every connection of the sync goes
            // through the relay.
            host.hostIP = "127.0.0.1:" + relay.getLocalPort();
            int profileID = addProfile(host, "NAS");
            // The record's directory has to be built from the relay address, because the sync keys
            // its records by the host as it was typed in.
            db.setFileRecord(new FileSyncFileRecord(profileID, "kept.txt", "smb://" + host.hostIP + "/share/" + folderName + "/sub/",
                    System.currentTimeMillis(), 1));

            startSync();
            // Leaving the try closes the relay socket, which makes accept throw and ends the
            // relay's accept loop.
            waitFor(() -> db.getProfileById(profileID).syncStatus == 1);
        }

        assertTrue(kept.exists());
        // The listing dropped before new.txt was downloaded, and nothing of the unfinished sync
        // reaches the phone.
        assertFalse(new File(localFolder, "new.txt").exists());
    }

    /** Issue 20.36: the folder page's own host scan shows its dialog and stops its spinner at the end. */
    @Test
    public void folderPageHostScanShowsItsListAndEnds() throws Exception {
        FileSyncSetting editor = newProfile(0);
        ((ListView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        ChooseFolderFragment page = (ChooseFolderFragment) editor.getFragmentManager().findFragmentByTag(
                FileSyncSetting.makeFragmentName(editor.findViewById(R.id.pager).getId(), 0));

        // The editor's scan dialog is kept so the wait can tell the page's own dialog apart from
        // it.
        Dialog editorScan = ShadowDialog.getLatestDialog();
        page.initScanList();
        waitFor(() -> ShadowDialog.getLatestDialog() != editorScan
                && ShadowDialog.getLatestDialog().findViewById(R.id.scan_samba_progress).getVisibility() == View.INVISIBLE);

        // waitFor gives up silently after 30 s, so both conditions are asserted again here.
        assertNotSame(editorScan, ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.scan_samba_progress).getVisibility());
    }

    private int addProfile(String password) {
        return addProfile(sambaHost(password), "NAS");
    }

    /**
     * Relays the loopback server's port 445 through the given socket and drops the connection, as a
     * failing network does, once the server has answered the folder's second listing (the sync
     * lists a folder for its files, then for its subfolders) and the request that closes it; later
     * connections are closed at once.
     */
    private static void relayDroppingAfterListing(ServerSocket relay, String folder) {
        // SMB sends path names as UTF-16LE, and ISO-8859-1 maps each byte to one char, so a search
        // for the encoded bytes becomes a String.contains on the raw traffic.
        String name = new String(("\\" + folder + "\\*").getBytes(StandardCharsets.UTF_16LE), StandardCharsets.ISO_8859_1);
        AtomicInteger step = new AtomicInteger();
        daemon(() -> {
            try {
                while (true) {
                    Socket phone = relay.accept();
                    // Once the connection has been dropped, the sync's reconnects are refused as
                    // well, so it cannot finish the listing.
                    if (step.get() == 5) {
                        phone.close();
                        continue;
                    }
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), 445);
                    // Only the phone-to-server direction gets the name, so only requests move the
                    // step from 0 to 4.
                    daemon(() -> pipe(phone, server, step, name));
                    // The server-to-phone direction is the one that takes the step from 4 to 5 and
                    // drops the connection.
                    daemon(() -> pipe(server, phone, step, null));
                }
            } catch (IOException closed) {
            }
        });
    }

    /** One direction of the relay: a listing of the folder, then the next request, move the step on; the answer after step 4 drops all. */
    private static void pipe(Socket from, Socket to, AtomicInteger step, String name) {
        byte[] buffer = new byte[65536];
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                if (name != null) {
                    int at = step.get();
                    // Even steps wait for a request that holds the folder's name, and odd steps
                    // for the next request that does not. That gives 0 to 1 on the first listing,
                    // 1 to 2 on its follow-up, 2 to 3 on the second listing and 3 to 4 on the
                    // request after it.
                    if (at < 4 && new String(buffer, 0, n, StandardCharsets.ISO_8859_1).contains(name) == (at % 2 == 0)) {
                        step.incrementAndGet();
                    }
                }
                to.getOutputStream().write(buffer, 0, n);
                // The chunk is passed on before the drop, so the phone gets the server's answer
                // and only then loses the connection.
                if (name == null && step.compareAndSet(4, 5)) {
                    break;
                }
            }
            // Closing both sockets also fails the read of the opposite pipe, so that thread ends
            // too.
            from.close();
            to.close();
        } catch (IOException dropped) {
        }
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        // Daemon threads left blocked in accept or read do not keep the test JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
