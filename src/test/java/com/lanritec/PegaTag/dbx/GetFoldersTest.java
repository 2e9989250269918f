/*
 * Runs the GetFolders and GetEntries tasks against a Dropbox API whose account root is a temporary
 * folder, named through the dropbox.stub.root property. The first test builds the API the way the
 * app does and expects the root listing to hold only its top-level folders. The second uses a
 * session that has no token pair and expects both tasks to report the access-denied message. Each
 * task runs on the thread pool, and the test pumps the main looper until every callback has fired
 * or about five seconds pass.
 */
package com.lanritec.PegaTag.dbx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.lanritec.PegaTag.R;
import com.lanritec.PegaTag.utils.FileSyncError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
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
public class GetFoldersTest {

    @Rule
    public TemporaryFolder account = new TemporaryFolder();

    @Test
    public void listsTheFoldersOfTheAccountRoot() throws Exception {
        // Set inside each test, because the property is process-wide and each test's temporary
        // root is different.
        System.setProperty("dropbox.stub.root", account.getRoot().getAbsolutePath());
        account.newFolder("Photos");
        // This creates Work/Reports. Only Work lies in the root, so Reports must not appear in the
        // root listing.
        account.newFolder("Work", "Reports");
        // A plain file in the root, which the folder listing is expected to leave out.
        account.newFile("notes.txt");

        // As FileSyncHostDropbox.getAccount builds its API: sign in when the session is not linked.
        Context context = RuntimeEnvironment.getApplication();
        // Stores the application context that PegaDbx's static methods read. It must come before
        // buildSession, which reads the preferences through that context.
        new PegaDbx(context);
        // Without a token pair stored in dropbox_prefs, this returns an unlinked session.
        AndroidAuthSession session = PegaDbx.buildSession();
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
        if (!api.getSession().isLinked()) {
            api.getSession().startAuthentication(context);
        }

        final List<String> names = new ArrayList<String>();
        // A one-element array, so the anonymous callback can set a flag that the test thread then
        // reads.
        final boolean[] done = {false};
        // The task's background work runs on the thread pool. onPostExecute is posted to the main
        // looper and runs only when that looper is idled below.
        new GetFolders(context, api, "/", new GetFolders.Callback() {
            @Override
            public void onPostExecute(List<DropboxFile> dirList, FileSyncError error) {
                for (DropboxFile file : dirList) {
                    names.add(file.name);
                }
                done[0] = true;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Waits at most 100 rounds of 50 ms, about 5 s, and idles the main looper each round so a
        // posted onPostExecute can run.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // done[0] stays false if the callback did not run within the wait.
        assertTrue(done[0]);
        // Sorted so that the check does not depend on the order of the listing.
        Collections.sort(names);
        assertEquals(Arrays.asList("Photos", "Work"), names);
    }

    /** A session that is not linked (signed out) lists folders, and folder entries, with the access error. */
    @Test
    public void unlinkedSessionListsWithTheAccessError() throws Exception {
        System.setProperty("dropbox.stub.root", account.getRoot().getAbsolutePath());
        account.newFolder("Photos");
        Context context = RuntimeEnvironment.getApplication();
        // A session built from only the app key and secret has no token pair, so it is not linked.
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession("key", "secret"));

        // Slot 0 holds the GetFolders error and slot 1 the GetEntries error. done counts the
        // callbacks until both have fired.
        final FileSyncError[] errors = new FileSyncError[2];
        final int[] done = {0};
        new GetFolders(context, api, "/", new GetFolders.Callback() {
            @Override
            public void onPostExecute(List<DropboxFile> dirList, FileSyncError error) {
                errors[0] = error;
                done[0]++;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetEntries(context, api, "/", new GetEntries.Callback() {
            @Override
            public void onPostExecute(List<DropboxFile> dirList, List<DropboxFile> fileList, FileSyncError error) {
                errors[1] = error;
                done[0]++;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (int i = 0; i < 100 && done[0] < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String denied = context.getString(R.string.error_remote_folder_access_denied);
        assertEquals(2, done[0]);
        // A null error is compared as a null message, so the assertion fails with a message
        // instead of a NullPointerException.
        assertEquals(denied, errors[0] == null ? null : errors[0].errorMessage);
        assertEquals(denied, errors[1] == null ? null : errors[1].errorMessage);
    }
}
