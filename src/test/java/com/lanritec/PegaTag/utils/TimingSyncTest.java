/*
 * Checks timing sync with Robolectric. Setting up the UserSetting activity is expected to schedule
 * one alarm for FileSyncService per timed profile, its first time and interval taken from the
 * profile's daily time or frequency and from the stored time of its last sync. Firing that alarm
 * and running the service then either copies files both ways against the Samba share or, inside
 * the interval, leaves status, share and notifications untouched. lastSynced must run before the
 * activity is set up, because scheduling reads the stored last-sync time. A last test checks that
 * CheckTimingSyncService goes to the foreground and cancels its timer when destroyed.
 */
package com.lanritec.PegaTag.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanritec.PegaTag.UserSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Timing sync (J20): the start screen schedules an alarm per timed profile (FileSyncPolling); the
 * alarm's PendingIntent starts FileSyncService, which syncs unless the last sync is too recent.
 * Against the loopback Samba server of `.ci/samba start`.
 */
@RunWith(RobolectricTestRunner.class)
public class TimingSyncTest extends SyncJobBase {

    @Test
    public void dailyAlarmRunsTheSync() throws Exception {
        write(new File(localFolder, "local.txt"), "from the phone");
        File remoteFolder = new File(SAMBA_SHARE, folderName);
        write(new File(remoteFolder, "remote.txt"), "from the share");
        FileSyncHost host = sambaHost("pegatag");
        host.isTimingSync = true;
        // Type 0 is the daily kind: the alarm is expected at the profile's hour and minute,
        // repeating every DAY.
        host.timingSyncType = 0;
        host.syncTimeHour = 3;
        host.syncTimeMinute = 30;
        int profileID = addProfile(host, "NAS");
        // The last sync lies one full DAY back, at the edge of the daily interval, and the test
        // expects the run to sync rather than skip.
        lastSynced(profileID, System.currentTimeMillis() - FileSyncService.DAY);

        Robolectric.buildActivity(UserSetting.class).setup();
        ScheduledAlarm alarm = alarmFor(FileSyncService.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Only hour and minute are checked, not the date, since whether 03:30 falls today or
        // tomorrow depends on when the test runs.
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(FileSyncService.DAY, alarm.interval);

        fire(alarm);
        runSyncService();
        waitForSync(profileID, "remote.txt");

        // Each side's file is expected to reach the other, so the run has to copy in both
        // directions.
        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from the share", read(new File(localFolder, "remote.txt")));
    }

    /** A daily time already past today (00:00) goes off tomorrow, from the start screen and after a stop. */
    @Test
    public void dailyTimePassedTodayGoesOffTomorrow() {
        FileSyncHost host = sambaHost("pegatag");
        host.isTimingSync = true;
        host.timingSyncType = 0;
        // No hour or minute is set, so the daily time is 00:00, already passed on any run; both
        // checks only need a trigger still to come.
        int profileID = addProfile(host, "NAS");

        Robolectric.buildActivity(UserSetting.class).setup();
        assertTrue(alarmFor(FileSyncService.class).triggerAtTime > System.currentTimeMillis());

        // After the stop the alarm is expected to be set again, still for a future time rather
        // than the past 00:00 of today.
        app.sendBroadcast(new Intent(FileSyncReceiver.SYNC_STOP).putExtra(FileSyncReceiver.EXTRA_DATA, String.valueOf(profileID)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarmFor(FileSyncService.class).triggerAtTime > System.currentTimeMillis());
    }

    /** Skip-if-recent: an alarm within the interval after the last sync only reschedules. */
    @Test
    public void frequencyAlarmWithinTheIntervalSkipsTheSync() throws Exception {
        FileSyncHost host = sambaHost("pegatag");
        host.isTimingSync = true;
        // Type 1 with frequency 2 and unit 1 is expected to give a two-hour interval, as the
        // assertions below show.
        host.timingSyncType = 1;
        host.frequency = 2;
        host.frequencyUnit = 1;
        int profileID = addProfile(host, "NAS");
        // One hour back lies inside the two-hour interval, so the fired alarm has to skip the
        // sync.
        long lastSync = System.currentTimeMillis() - FileSyncService.HR;
        lastSynced(profileID, lastSync);

        Robolectric.buildActivity(UserSetting.class).setup();
        ScheduledAlarm alarm = alarmFor(FileSyncService.class);
        // The trigger is expected at the last-sync time without its milliseconds plus two hours: a
        // lastSync ending in 10:00:00.750 gives 12:00:00.000.
        assertEquals(lastSync / 1000 * 1000 + 2 * FileSyncService.HR, alarm.triggerAtTime);
        assertEquals(2 * FileSyncService.HR, alarm.interval);

        fire(alarm);
        runSyncService();

        // Status 1, no folder on the share and no notification show the run did nothing; the last
        // alarmFor call looks for the alarm scheduled again.
        assertEquals(1, db.getProfileById(profileID).syncStatus);
        assertFalse(new File(SAMBA_SHARE, folderName).exists());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        alarmFor(FileSyncService.class);
    }

    /** CheckTimingSyncService runs in the foreground (an id other than 0), and its timer ends when it is destroyed. */
    @Test
    public void timingServiceRunsInTheForegroundAndItsTimerEndsWithIt() {
        ServiceController<CheckTimingSyncService> service = Robolectric.buildService(CheckTimingSyncService.class).create().startCommand(0, 1);
        // The shadow reports 0 when no foreground start was made, so a non-zero id shows the
        // service went to the foreground.
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());

        service.destroy();

        assertCancelled(service.get().runCheckTimingSyncTimer);
    }

    /** Stores the time of the profile's last sync. */
    private void lastSynced(int profileID, long time) {
        FileSyncHost saved = db.getProfileById(profileID);
        // The time is kept as a string in FileSyncHost.dateFormat, so whatever precision that
        // format lacks is lost before scheduling reads it back.
        saved.lastModifiedDate = FileSyncHost.dateFormat.format(new Date(time));
        db.setProfileStatus(saved);
    }
}
