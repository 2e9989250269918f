package com.lanritec.PegaTag.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.UserSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The space check against the loopback Samba server that `.ci/samba start` runs (share "share",
 * user root, password pegatag).
 */
@RunWith(RobolectricTestRunner.class)
public class SpaceCheckTest extends SyncJobBase {

    /** A Samba profile that wants to be warned below 100 TB of free space on its share. */
    @Test
    public void sambaShareWithLessFreeSpaceThanItsThresholdGetsTheLowSpaceNotification() throws Exception {
        FileSyncHost host = sambaHost("pegatag");
        host.isSpaceNotification = true;
        // freeSpace is in MB: 100 * 1024 * 1024 = 104,857,600 MB, which is 100 TB and still fits
        // in an int. No test share has that much free space.
        host.freeSpace = 100 * 1024 * 1024;
        addProfile(host, "NAS");

        CheckSpaceService service = startCheckSpaceService();
        try {
            // The timer task is run directly, so the test does not wait for the service's timer.
            service.new runCheckSpaceTimerTask().run();

            waitFor(() -> !alerts(service).isEmpty());
            List<Notification> notifications = alerts(service);
            assertEquals(1, notifications.size());
            View content = notifications.get(0).contentView.apply(app, null);
            assertEquals(app.getString(R.string.set_up_type_samba) + " " + app.getString(R.string.error_not_enough_free_space),
                    ((TextView) content.findViewById(R.id.notification_message_title)).getText().toString());
            // The text shows the profile's threshold, host.freeSpace, followed by the MB unit, not
            // the space measured on the share.
            assertEquals(app.getString(R.string.notification_available_space_less) + " " + host.freeSpace + app.getString(R.string.global_mb),
                    ((TextView) content.findViewById(R.id.notification_message_text)).getText().toString());
        } finally {
            // Cancelled in finally so the service's timer does not go on running into later tests.
            service.runCheckSpaceTimer.cancel();
        }
    }

    /** A Dropbox account with more free space than its threshold (but less than 8 times it) gets no warning. */
    @Test
    public void dropboxAccountWithMoreFreeSpaceThanItsThresholdGetsNoLowSpaceNotification() throws Exception {
        // The Dropbox stub is pointed at the temporary folder, so its free space is the local
        // disk's. The property is cleared in finally.
        System.setProperty("dropbox.stub.root", local.getRoot().getAbsolutePath());
        // The check's AsyncTasks run in place, so idling the main looper ends the whole pass.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FileSyncHost host = dropboxHost();
        host.isSpaceNotification = true;
        // Half the usable space in MB makes the free space twice the threshold. For example,
        // 40,000 MB usable gives a threshold of 20,000 MB, which is above the threshold and below
        // 8 times it.
        host.freeSpace = (int) (local.getRoot().getUsableSpace() / 1024 / 1024 / 2);
        addProfile(host, "Cloud");

        CheckSpaceService service = startCheckSpaceService();
        try {
            service.new runCheckSpaceTimerTask().run();
            // With the AsyncTasks running in place, one idle of the main looper completes the
            // whole check.
            shadowOf(Looper.getMainLooper()).idle();

            // The service's own foreground notification is removed by alerts, so any low-space
            // warning would show up here.
            assertEquals(Collections.emptyList(), alerts(service));
        } finally {
            service.runCheckSpaceTimer.cancel();
            System.clearProperty("dropbox.stub.root");
        }
    }

    /** The service runs in the foreground (an id other than 0), and its timer ends when it is destroyed. */
    @Test
    public void serviceRunsInTheForegroundAndItsTimerEndsWithIt() {
        Robolectric.buildActivity(UserSetting.class).setup();
        ServiceController<CheckSpaceService> service = runStartedService(CheckSpaceService.class);
        // Android rejects a foreground notification with id 0, so a non-zero id shows
        // startForeground was called.
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotificationId());

        service.destroy();

        assertCancelled(service.get().runCheckSpaceTimer);
    }

    /** The notifications posted besides the service's own foreground one. */
    private List<Notification> alerts(CheckSpaceService service) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> alerts = new ArrayList<Notification>(shadowOf(manager).getAllNotifications());
        // This removes the service's own foreground notification by identity, leaving only the
        // alerts.
        alerts.remove(shadowOf(service).getLastForegroundNotification());
        return alerts;
    }

    /** Opens the start screen, which starts the space check service, and starts that service. */
    private CheckSpaceService startCheckSpaceService() {
        Robolectric.buildActivity(UserSetting.class).setup();
        return runStartedService(CheckSpaceService.class).get();
    }
}
