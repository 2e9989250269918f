/*
 * Tests the start screen and the profile editor it opens. With no stored profiles, the start
 * screen lists one placeholder entry and starts two services in a fixed order. Its add control
 * starts FileSyncSetting, which is then built from the recorded intent. Picking the Dropbox type
 * there yields a two-page pager holding the folder and policy fragments. The last test stores a
 * profile, destroys the start screen and deletes profile.db. It then lets five seconds of
 * main-looper time pass and expects that nothing reopens the database file.
 */
package com.lanritec.PegaTag;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lanritec.PegaTag.utils.CheckAutoSyncService;
import com.lanritec.PegaTag.utils.CheckSpaceService;
import com.lanritec.PegaTag.utils.ChooseFolderFragment;
import com.lanritec.PegaTag.utils.ChoosePolicyFragment;
import com.lanritec.PegaTag.utils.FileSyncDatabaseHelper;
import com.lanritec.PegaTag.utils.FileSyncFolder;
import com.lanritec.PegaTag.utils.FileSyncHost;
import com.lanritec.PegaTag.utils.FileSyncHostDropbox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {

    /**
     * The Dropbox client is pointed at this folder through dropbox.stub.root. JUnit deletes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    @Test
    public void startScreenShowsTheProfileListAndStartsItsServices() {
        UserSetting activity = Robolectric.buildActivity(UserSetting.class).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.profile_list);
        // With no profiles, the adapter holds the single string "No Item" instead of being empty,
        // so the count is 1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No Item", list.getAdapter().getItem(0));
        // getNextStartedService returns services in start order, so the two checks also require
        // CheckSpaceService to start before CheckAutoSyncService.
        assertEquals(CheckSpaceService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(CheckAutoSyncService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void addControlOpensTheProfileEditorWithFolderAndPolicyPages() {
        System.setProperty("dropbox.stub.root", dropbox.getRoot().getAbsolutePath());
        UserSetting start = Robolectric.buildActivity(UserSetting.class).setup().get();
        // The click only records the intent and does not start the editor, so the editor is built
        // from that intent below.
        start.findViewById(R.id.tv_add_tag).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(FileSyncSetting.class.getName(), intent.getComponent().getClassName());

        FileSyncSetting editor = Robolectric.buildActivity(FileSyncSetting.class, intent).setup().get();
        // FileSyncSetting shows the profile-type dialog while it starts. getLatestDialog returns
        // the most recently shown dialog.
        AlertDialog typeDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView types = (ListView) typeDialog.findViewById(R.id.listView1);
        assertEquals(editor.getString(R.string.set_up_type_dropbox), types.getAdapter().getItem(1));
        // Clicks position 1, the Dropbox entry checked above. The view argument may be null here.
        types.performItemClick(null, 1, 1);
        // Runs the main-looper tasks the click posted, so the pager and its pages exist before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        assertEquals(editor.getString(R.string.title_folder), pager.getAdapter().getPageTitle(0));
        assertEquals(editor.getString(R.string.title_sync_policy), pager.getAdapter().getPageTitle(1));
        // Each page's fragment is looked up under the tag that makeFragmentName builds from the
        // pager id and the page position.
        assertTrue(editor.getFragmentManager().findFragmentByTag(
                FileSyncSetting.makeFragmentName(pager.getId(), 0)) instanceof ChooseFolderFragment);
        assertTrue(editor.getFragmentManager().findFragmentByTag(
                FileSyncSetting.makeFragmentName(pager.getId(), 1)) instanceof ChoosePolicyFragment);
    }

    /**
     * Issue 17.10: with a profile listed, the start screen refreshes its list from the database
     * every 2 s until it is destroyed and closes the database, and not after.
     */
    @Test
    public void destroyedStartScreenNoLongerReadsTheDatabase() {
        File database = new File(Constant.profileDBPath, "profile.db");
        database.getParentFile().mkdirs();
        FileSyncHost host = new FileSyncHostDropbox();
        host.profileName = "Cloud";
        // lastModifiedDate is the current time, written in the host's own dateFormat.
        host.lastModifiedDate = FileSyncHost.dateFormat.format(new Date());
        host.remoteSyncFolder = new FileSyncFolder("PegaTag", "/PegaTag/", "/PegaTag/", 2, null);
        host.localSyncFolder = new ArrayList<FileSyncFolder>();
        // One stored profile, so the start screen has a real list to refresh from the database.
        FileSyncDatabaseHelper.DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addProfile(host);
        ActivityController<UserSetting> start = Robolectric.buildActivity(UserSetting.class).setup();
        // Runs the whole teardown, onPause, onStop and onDestroy, before the file is removed.
        start.pause().stop().destroy();
        // Once the file is gone, any later open of the database would create it again.
        database.delete();

        // Five seconds of looper time span two of the 2 s refresh periods. A refresh still posted
        // after destroy would reopen the database and recreate the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertFalse(database.exists());
    }
}
