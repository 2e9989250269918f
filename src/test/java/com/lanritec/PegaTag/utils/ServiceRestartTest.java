/*
 * Checks what the app does after a boot broadcast and when its watchdog alarm fires, on top of the
 * fresh profile database and synced local folder that SyncJobBase sets up for each test. Each test
 * saves Samba profiles, sends BOOT_COMPLETED, then inspects the shadow application's queue of
 * started services, the scheduled alarms or the posted notifications. assertStarted takes that
 * queue one intent at a time, so its calls must follow the order in which the services were
 * started. The resume test really runs FileSyncService after the boot, so it needs the loopback
 * Samba server.
 */
package com.lanritec.PegaTag.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boot (J27) and the CHECKSERVICE watchdog (J28), both through FileSyncReceiver; the resumed sync
 * runs against the loopback Samba server of `.ci/samba start`.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRestartTest extends SyncJobBase {

    @Test
    public void bootStartsTheServicesAndSchedulesThePollings() {
        FileSyncHost host = sambaHost("pegatag");
        // With timing sync on, the boot is expected to leave a FileSyncService alarm whose intent
        // carries StartFileSync.
        host.isTimingSync = true;
        addProfile(host, "NAS");

        boot();

        // Each assertStarted takes the next intent off the queue, so these three checks also fix
        // the order of the starts.
        assertStarted(FileSyncService.class, "ReStartFileSync");
        assertStarted(CheckSpaceService.class, "runCheckSpace");
        assertStarted(CheckAutoSyncService.class, "runAutoSync");
        assertEquals("StartFileSync", shadowOf(alarmFor(FileSyncService.class).operation).getSavedIntent().getStringExtra("FuncType"));
        // The watchdog is expected as a repeating CHECKSERVICE broadcast back to FileSyncReceiver
        // every 10000 ms.
        ScheduledAlarm watchdog = alarmFor(FileSyncReceiver.class);
        assertEquals(FileSyncReceiver.CHECKSERVICE, shadowOf(watchdog.operation).getSavedIntent().getAction());
        assertEquals(10000, watchdog.interval);
    }

    /** ReStartFileSync: a sync the shutdown cut off (status 0) runs again after the boot. */
    @Test
    public void bootResumesAnInterruptedSync() throws Exception {
        write(new File(localFolder, "local.txt"), "from the phone");
        File remoteFolder = new File(SAMBA_SHARE, folderName);
        write(new File(remoteFolder, "remote.txt"), "from the share");
        int profileID = addProfile(sambaHost("pegatag"), "NAS");
        interrupt(profileID);

        boot();
        // runSyncService passes over the other services the boot started and runs the next
        // FileSyncService start; waitForSync then waits up to 30 s for remote.txt and status 1.
        runSyncService();
        waitForSync(profileID, "remote.txt");

        assertEquals("from the phone", read(new File(remoteFolder, "local.txt")));
        assertEquals("from the share", read(new File(localFolder, "remote.txt")));
    }

    /** Each boot's Wi-Fi message (Wi-Fi-only profile, no Wi-Fi) opens the history of its own profile. */
    @Test
    public void eachWifiMessageOpensTheHistoryOfItsProfile() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        List<Integer> profiles = new ArrayList<Integer>();
        // One boot per profile, so each boot has one Wi-Fi-only profile left at status 0 and posts
        // its own message.
        for (String name : new String[]{"NAS", "NAS2"}) {
            FileSyncHost host = sambaHost("pegatag");
            host.isWifiSync = true;
            int profileID = addProfile(host, name);
            interrupt(profileID);
            profiles.add(profileID);
            boot();
            runSyncService();
        }

        List<Integer> opened = new ArrayList<Integer>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // A content intent without the FileSyncHost extra adds -1 to the list.
            opened.add(shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("FileSyncHost", -1));
        }
        // Only opened is sorted, so the comparison needs the second profile to get a larger ID
        // than the first.
        Collections.sort(opened);
        assertEquals(profiles, opened);
    }

    @Test
    public void watchdogRestartsOnlyTheMissingService() {
        boot();
        // Drops the boot's starts so that only the watchdog's starts are left to check.
        shadowOf(app).clearStartedServices();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CheckSpaceService.class);
        // Only CheckSpaceService is reported as running, so the watchdog should start
        // CheckAutoSyncService and nothing more.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        fire(alarmFor(FileSyncReceiver.class));

        assertStarted(CheckAutoSyncService.class, "runAutoSync");
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void assertStarted(Class<?> service, String funcType) {
        // On an empty queue this is null, and the next line fails with a NullPointerException
        // rather than an assertion error.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(funcType, intent.getStringExtra("FuncType"));
    }
}
