/*
 * Runs HistoryActivity on a real profile database. The test stores a Samba profile with two file
 * rows and opens the screen with that profile's id as the "FileSyncHost" extra. It checks that the
 * list shows both files, then clears the history through the menu. It then checks that both the
 * list and the file table are empty for that profile. After each test the helper is closed and
 * profile.db is deleted, so the next test starts with no profiles or rows.
 */
package com.lanritec.PegaTag;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.lanritec.PegaTag.utils.FileSyncDatabaseHelper;
import com.lanritec.PegaTag.utils.FileSyncFile;
import com.lanritec.PegaTag.utils.FileSyncFolder;
import com.lanritec.PegaTag.utils.FileSyncHost;
import com.lanritec.PegaTag.utils.FileSyncHostSamba;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /** The helper keeps its connections in static fields: leave an empty database to the next test. */
    @After
    public void dropDatabase() {
        FileSyncDatabaseHelper.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        new File(Constant.profileDBPath, "profile.db").delete();
    }

    @Test
    public void showsTheProfileHistoryAndClearsIt() {
        // The helper opens profile.db inside this folder, so the folder has to exist first.
        new File(Constant.profileDBPath).mkdirs();
        FileSyncDatabaseHelper.DatabaseHelper db =
                FileSyncDatabaseHelper.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        FileSyncHost host = new FileSyncHostSamba();
        host.profileName = "Share";
        host.hostName = "NAS";
        host.hostIP = "127.0.0.1";
        host.account = "user";
        host.password = "secret";
        host.lastModifiedDate = "0";
        host.remoteSyncFolder = new FileSyncFolder("docs", "/docs/", "/docs/", 2, null);
        host.localSyncFolder = new ArrayList<FileSyncFolder>();
        // addProfile returns the stored host with the id the database assigned. That id keys the
        // file rows and the intent extra.
        int profileID = db.addProfile(host).profileID;
        // Stores one row for each syncType value, 0 and 1, with names that tell the two apart.
        for (int syncType = 0; syncType < 2; syncType++) {
            db.setFile(new FileSyncFile(0, profileID, "report" + syncType + ".txt", "/sdcard/docs", "/docs", "/docs",
                    1000, 1000, 10, 10, syncType, 1000, 0, 1, 10));
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        intent.putExtra("FileSyncHost", profileID);
        // setup runs onCreate, which fills the adapter from getFileById for this id, and then
        // onResume.
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_history);
        assertEquals(2, list.getAdapter().getCount());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileSyncFile) list.getAdapter().getItem(i)).fileName);
        }
        // Sorted so that the check does not depend on the order the query returns rows.
        Collections.sort(names);
        assertEquals(Arrays.asList("report0.txt", "report1.txt"), names);

        // clickMenuItem returns the value of onOptionsItemSelected. true shows that the
        // clear-history branch handled the click.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_clear_history));
        // The count is 0 at once, because onOptionsItemSelected refreshes the adapter right after
        // removeFile.
        assertEquals(0, list.getAdapter().getCount());
        // A Samba profile's rows are deleted, not only hidden.
        Cursor rows = db.getReadDB().rawQuery("SELECT * FROM file WHERE profileID = ?",
                new String[]{Integer.toString(profileID)});
        // Queries the file table directly, so the removal is checked in the database and not only
        // in the adapter.
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
