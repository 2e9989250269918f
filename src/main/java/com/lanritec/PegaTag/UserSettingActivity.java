/*
 * Shows the preference screen from the settings XML. When the sync-frequency list changes to the
 * value "2", it opens FileSync for a result.
 */
package com.lanritec.PegaTag;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class UserSettingActivity extends PreferenceActivity {

    protected static final int RESULT_SETTINGS = 1;
    ListPreference dpref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);

        dpref = (ListPreference) findPreference("prefSyncFrequency");

        dpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Intent i;
                // newValue is compared as text through String.valueOf. Returning true lets the new
                // value be saved whether or not FileSync was opened.
                if (String.valueOf(newValue).equals("2")) {
                    i = new Intent(UserSettingActivity.this, FileSync.class);
                    startActivityForResult(i, RESULT_SETTINGS);
                }
                return true;
            }
        });

    }

}
