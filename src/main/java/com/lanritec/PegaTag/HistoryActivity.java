package com.lanritec.PegaTag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.lanritec.PegaTag.adapter.HistoryAdapter;
import com.lanritec.PegaTag.utils.FileSyncDatabaseHelper;

/**
 * Sync history of one profile, opened from the profile list and from the sync notifications with
 * the profile id as the int extra "FileSyncHost". The list is re-queried every 2000 ms while the
 * screen is visible, so running transfers show their progress.
 */
public class HistoryActivity extends Activity {

    private int profileID;
    private HistoryAdapter mHistoryAdapter;
    private FileSyncDatabaseHelper.DatabaseHelper mDatabaseHelper;

    private Handler handler = new Handler();
    /**
     * Reposts itself every 2000 ms; onPause stops it through removeCallbacks.
     */
    private Runnable setHistoryAdapter = new Runnable() {
        @Override
        public void run() {
            // The Handler was created on the main thread, so this query and the refresh run on the
            // UI thread.
            mHistoryAdapter.refresh(mDatabaseHelper.getFileById(profileID));
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        mDatabaseHelper = FileSyncDatabaseHelper.DatabaseHelper.getInstance(this);
        // An intent without extras throws here. Extras without "FileSyncHost" read as id 0.
        profileID = getIntent().getExtras().getInt("FileSyncHost");
        mHistoryAdapter = new HistoryAdapter(this, mDatabaseHelper.getFileById(profileID), null);
        ((ListView) findViewById(R.id.lv_history)).setAdapter(mHistoryAdapter);
    }

    /**
     * The notifications start this screen single top, so a tap while it is shown arrives here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so that getIntent() matches the profile now shown.
        setIntent(intent);
        profileID = intent.getExtras().getInt("FileSyncHost");
        mHistoryAdapter.refresh(mDatabaseHelper.getFileById(profileID));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first refresh runs right away and starts the 2000 ms loop.
        handler.post(setHistoryAdapter);
    }

    @Override
    protected void onPause() {
        // Removed before super, so no refresh is still queued while the screen is paused.
        handler.removeCallbacks(setHistoryAdapter);
        super.onPause();
    }

    /**
     * The menu is shared with UserSetting; only the clear-history item is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_clear_history);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_history) {
            // Rows are removed through the profile, then re-read by id, so the list empties at
            // once rather than at the next tick.
            mDatabaseHelper.removeFile(mDatabaseHelper.getProfileById(profileID));
            mHistoryAdapter.refresh(mDatabaseHelper.getFileById(profileID));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
