/*
 * Drives FileSyncReceiver as an outside sender would, then checks the database and the started
 * service. A SYNC_START broadcast with tag_and_go_enabled at 1 is expected to move the profile to
 * status 2 and start FileSyncService with FuncType StartFileSync and the saved profile; at 0 the
 * profile stays at 1 and nothing starts. CHECK_STATUS is sent as an ordered broadcast and read
 * back from the result extras. The NDEF intent is handed straight to onReceive, while the
 * broadcasts need the main looper idled before anything is asserted.
 */
package com.lanritec.PegaTag.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J29: the SYNC_START broadcast another app (the Settings app's Tag & Go) sends to FileSyncReceiver
 * with a profile id, gated by the global setting "tag_and_go_enabled"; its CHECK_STATUS query; and
 * the start an NDEF tag with a host name hands the receiver (J16).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStartBroadcastTest extends SyncJobBase {

    @Test
    public void syncStartMarksTheProfileRequestedAndStartsItsSync() {
        int profileID = addProfile(sambaHost("pegatag"), "NAS");
        // The setting is written before the broadcast because the receiver decides on it at
        // delivery time, as the contrast with the next test shows.
        Settings.Global.putInt(app.getContentResolver(), "tag_and_go_enabled", 1);

        sendSyncStart(profileID);

        assertEquals(2, db.getProfileById(profileID).syncStatus);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileSyncService.class.getName(), started.getComponent().getClassName());
        assertEquals("StartFileSync", started.getStringExtra("FuncType"));
        FileSyncHost profile = (FileSyncHost) started.getSerializableExtra("FileSyncHost");
        assertEquals(profileID, profile.profileID);
        // The service is expected to get the profile with its stored folders filled in: the local
        // one is the absolute path with a slash appended, the remote one "/share/".
        assertEquals(localFolder.getAbsolutePath() + "/", profile.localSyncFolder.get(0).folderPath);
        assertEquals("/share/", profile.remoteSyncFolder.folderPath);
    }

    @Test
    public void syncStartIsIgnoredWhileTagAndGoIsOff() {
        int profileID = addProfile(sambaHost("pegatag"), "NAS");
        Settings.Global.putInt(app.getContentResolver(), "tag_and_go_enabled", 0);

        sendSyncStart(profileID);

        // Status 1 is the value a profile keeps when nothing was started, and no service start may
        // be queued.
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** CHECK_STATUS answers with the ids of the running profiles (status 0), as strings under EXTRA_DATA. */
    @Test
    public void checkStatusAnswersTheRunningProfiles() {
        addProfile(sambaHost("pegatag"), "Idle");
        int running = addProfile(sambaHost("pegatag"), "NAS");
        // Only this profile is put into status 0; the "Idle" one keeps its status, so the answer
        // must list exactly one id.
        interrupt(running);

        // A one-slot array lets the anonymous receiver hand the result back, since a captured
        // local must be effectively final.
        Bundle[] answer = new Bundle[1];
        // The final result receiver sees what FileSyncReceiver put in the result extras;
        // getResultExtras(true) gives an empty Bundle when none was set, so a missing answer fails
        // at the list comparison rather than with a NullPointerException.
        app.sendOrderedBroadcast(new Intent(FileSyncReceiver.CHECK_STATUS), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(String.valueOf(running)), answer[0].getStringArrayList(FileSyncReceiver.EXTRA_DATA));
    }

    /** A tag with the start marker and a host name starts the sync of that host's profile. */
    @Test
    public void tagWithTheStartMarkerStartsTheSyncOfItsHost() {
        int profileID = addProfile(sambaHost("pegatag"), "NAS");
        // Two NDEF messages with the app's MIME type, the first carrying the start marker and the
        // second a host name; the test expects the profile added above to be found from that name.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{
                new NdefMessage(NdefRecord.createMime("application/com.lanritec.PegaTag", "NFC_StartFileSync_HostName".getBytes())),
                new NdefMessage(NdefRecord.createMime("application/com.lanritec.PegaTag", "PEGATAGSMB".getBytes()))});

        // Calling onReceive directly runs it at once on the test thread, so no looper idling is
        // needed before the checks.
        new FileSyncReceiver().onReceive(app, tag);

        assertEquals(2, db.getProfileById(profileID).syncStatus);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("StartFileSync", started.getStringExtra("FuncType"));
        assertEquals(profileID, ((FileSyncHost) started.getSerializableExtra("FileSyncHost")).profileID);
    }

    /**
     * Sends the id as a string under EXTRA_DATA and idles the main looper, so the receiver has run
     * before the caller asserts.
     */
    private void sendSyncStart(int profileID) {
        app.sendBroadcast(new Intent(FileSyncReceiver.SYNC_START)
                .putExtra(FileSyncReceiver.EXTRA_DATA, String.valueOf(profileID)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
