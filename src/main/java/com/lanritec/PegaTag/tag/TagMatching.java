/*
 * Shows a matching screen whose image runs a frame animation, and ties NFC foreground dispatch to
 * resume and pause, using the public adapter, pending intent, filter and tech-list fields only
 * when an adapter has been set.
 */
package com.lanritec.PegaTag.tag;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanritec.PegaTag.R;

public class TagMatching extends Activity {
	private String LOGTAG = "pegatag";

	SQLiteDatabase db;

	public NfcAdapter mAdapter;
	public PendingIntent mPendingIntent;
	public IntentFilter[] mFilters;
	public String[][] mTechLists;

	private ImageView mTagMatchingAnim;
	private ProgressBar mProgress;
	private String mErrorTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.xml.tagandgo_matching);

		mTagMatchingAnim = (ImageView) findViewById(R.id.tag_matching_wave);
		mTagMatchingAnim.setBackgroundResource(R.drawable.tag_matching_anim);

		mProgress = (ProgressBar) findViewById(R.id.tag_matching_bar);

		

		// The cast holds because the background was set to the animation drawable just above; the
		// animation must be started explicitly to play.
		AnimationDrawable frameAnimation = (AnimationDrawable) mTagMatchingAnim
				.getBackground();
		frameAnimation.start();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dispatch is turned off before the activity loses the foreground, pairing with the enable
		// in onResume; the null check lets the screen run without an adapter.
		if (mAdapter != null)
			mAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null)
			mAdapter.enableForegroundDispatch(this, mPendingIntent,
					mFilters, mTechLists);
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(LOGTAG, "TagMatching onDestroy");
	}

	
}
