/*
 * Checks two rules with Robolectric. A SYNC_STOP broadcast carrying a profile id as a string is
 * expected to move that profile from status 0 to status 1. Saving a second record for the same
 * file with a later time is expected to leave the later time stored.
 */
package com.lanritec.PegaTag.utils;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Rules the sync jobs rest on, outside one host's transfers. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends SyncJobBase {

    @Test
    public void stopBroadcastEndsARunningSync() {
        FileSyncHost host = db.getProfileById(addProfile(sambaHost("pegatag"), "NAS"));
        host.syncStatus = 0;
        db.setProfileStatus(host);

        app.sendBroadcast(new Intent(FileSyncReceiver.SYNC_STOP)
                .putExtra(FileSyncReceiver.EXTRA_DATA, Integer.toString(host.profileID)));
        // Robolectric queues broadcasts on the main looper, so it is idled to run the receiver
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, db.getProfileById(host.profileID).syncStatus);
    }

    @Test
    public void aLaterDeletionReplacesTheRecordedTime() {
        db.setFileRecord(new FileSyncFileRecord(7, "notes.txt", "/Docs/", 1000, 0));
        db.setFileRecord(new FileSyncFileRecord(7, "notes.txt", "/Docs/", 2000, 0));

        // The lookup record carries time 0 and still gets the stored record, so the test expects
        // the match on profile 7, name and folder alone.
        assertEquals(2000, db.getFileRecord(new FileSyncFileRecord(7, "notes.txt", "/Docs/", 0, 0)).recordDate);
    }
}
