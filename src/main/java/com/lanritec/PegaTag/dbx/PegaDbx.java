package com.lanritec.PegaTag.dbx;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;

import java.io.Serializable;

/**
 * Builds Dropbox sessions and keeps the access token pair of the signed-in account in the app's
 * preferences. The constructor only records the application context for the static methods.
 */
public class PegaDbx implements Serializable {
	// Placeholders: the real app key and secret are not part of the sources.
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	
	private static final String PREFS_NAME = "dropbox_prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	
	/**
	 * Static, so all instances share one context. The static methods need a PegaDbx built with a
	 * context first.
	 */
	private static Context mContext;
	
	public PegaDbx(Context context) {
		// A null context keeps the one stored before.
		if (context != null) {
			// The application context, so the static field never holds an activity.
			mContext = context.getApplicationContext();
		}
	}
	
	/**
	 * A session linked with the stored token pair, or an unlinked one when none is stored.
	 */
	public static AndroidAuthSession buildSession() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		// Both halves must be stored. One alone gives an unlinked session.
		if (key != null && secret != null) {
			return new AndroidAuthSession(APP_KEY, APP_SECRET, new TokenPair(key, secret));
		}
		return new AndroidAuthSession(APP_KEY, APP_SECRET);
	}
	
	public static void storeKeys(String key, String secret) {
		SharedPreferences.Editor edit = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);
		// commit writes synchronously, so a buildSession right after sees the new pair.
		edit.commit();
	}
	
	public static void clearKeys() {
		SharedPreferences.Editor edit = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Removes every entry of dropbox_prefs, not only the two token keys.
		edit.clear();
		edit.commit();
	}
}
