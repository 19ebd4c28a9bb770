/*
 * Shows a preference screen built from R.xml.preferences and copies each change to eight retry and
 * notification keys into AppConfig through savePreference. resetPreferences clears the default
 * shared preferences, writes the XML defaults back, then copies the value of each of those eight
 * keys into AppConfig so that both stores hold the defaults.
 */
package com.alrora.autolink.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.alrora.autolink.R;
import com.alrora.autolink.util.AppConfig;
import com.alrora.autolink.helper.ScheduleHelper;

public class SettingsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing into android.R.id.content lets the fragment fill the window without a layout
        // file.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static void resetPreferences(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk in the background, but the cleared in-memory values are visible at
        // once to the reads below.
        sharedPreferences.edit().clear().apply();
        // The readAgain flag set to true makes the XML defaults be written again even though they
        // were applied before.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);

        // Each key is read back with the type given as the class argument and saved to AppConfig
        // under the same key name.
        AppConfig.savePreference(context, "KEY_PREF_FAILURE_RETRY_DELAY", ScheduleHelper.getPreference(context, "KEY_PREF_FAILURE_RETRY_DELAY", Integer.class));
        AppConfig.savePreference(context, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", ScheduleHelper.getPreference(context, "KEY_PREF_FAILURE_RETRY_ATTEMPTS", Integer.class));
        AppConfig.savePreference(context, "KEY_PREF_FAILURE_RETRY_ENABLED", ScheduleHelper.getPreference(context, "KEY_PREF_FAILURE_RETRY_ENABLED", Boolean.class));
        AppConfig.savePreference(context, "KEY_PREF_NOTIFICATION_SOUND", ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_SOUND", String.class));
        AppConfig.savePreference(context, "KEY_PREF_NOTIFICATION_ENABLED", ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_ENABLED", Boolean.class));
        AppConfig.savePreference(context, "KEY_PREF_NOTIFICATION_VIBRATE", ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_VIBRATE", Boolean.class));
        AppConfig.savePreference(context, "KEY_PREF_NOTIFICATION_SUCCESS", ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_SUCCESS", Boolean.class));
        AppConfig.savePreference(context, "KEY_PREF_NOTIFICATION_FAILURE", ScheduleHelper.getPreference(context, "KEY_PREF_NOTIFICATION_FAILURE", Boolean.class));
    }

    public static class SettingsFragment extends PreferenceFragment{
        /**
         * Returning true lets the preference store the new value in shared preferences as well as
         * in AppConfig.
         */
        Preference.OnPreferenceChangeListener preferenceListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppConfig.savePreference(preference.getContext().getApplicationContext(), preference.getKey(), newValue);
                return true;
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // findPreference returns null for a key missing from the XML, so each of these keys
            // must exist there.
            findPreference("KEY_PREF_FAILURE_RETRY_ENABLED").setOnPreferenceChangeListener(preferenceListener);
            findPreference("KEY_PREF_FAILURE_RETRY_ATTEMPTS").setOnPreferenceChangeListener(preferenceListener);
            findPreference("KEY_PREF_FAILURE_RETRY_DELAY").setOnPreferenceChangeListener(preferenceListener);
            findPreference("KEY_PREF_NOTIFICATION_ENABLED").setOnPreferenceChangeListener(preferenceListener);
            findPreference("KEY_PREF_NOTIFICATION_SOUND").setOnPreferenceChangeListener(preferenceListener);
            findPreference("KEY_PREF_NOTIFICATION_VIBRATE").setOnPreferenceChangeListener(preferenceListener);
            findPreference("KEY_PREF_NOTIFICATION_SUCCESS").setOnPreferenceChangeListener(preferenceListener);
            findPreference("KEY_PREF_NOTIFICATION_FAILURE").setOnPreferenceChangeListener(preferenceListener);
        }
    }
}
