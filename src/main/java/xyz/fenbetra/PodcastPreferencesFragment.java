package xyz.fenbetra;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that keeps list preferences showing their chosen entry as the summary.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** The play mode preference. */
    private ListPreference playModePreference;

    /**
     * Install the preference screen and look up the play mode preference.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (this.mPreferenceManager == null) {
            // The preference manager exists only after super.onCreate, so this must not run before
            // it.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen =
                this.mPreferenceManager.inflateFromResource(this.mStyledContext, getPreferenceScreen());
        PreferenceManager preferenceManager = this.mPreferenceManager;
        if (preferenceScreen == preferenceManager.mPreferenceScreen) {
            //  Same screen as before
        } else {
            if (preferenceManager.mPreferenceScreen != null) {
                preferenceManager.mPreferenceScreen.onDetached();
            }
            preferenceManager.mPreferenceScreen = preferenceScreen;

            //  Different screen; do normal stuff
            if (preferenceScreen != null) {
                this.mHavePrefs = true;
                if (this.mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
                    mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
                }
            }
        }
        // Assumes the DEFAULT_PLAY_MODE key exists and is a ListPreference, or the cast fails here
        // or onResume fails on null.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * Override Android Fragment onPause method to unregister this preference change listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Paired with the registration in onResume, so changes are heard only while the screen
            // is visible.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Override Android Fragment onResume method to show the current play mode and
     * register this preference change listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on resume, because changes made while the listener was unregistered were not
        // delivered.
        playModePreference.setSummary(playModePreference.getEntry()
                .toString());
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Override Android SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChanged method
     * to show the new entry of a changed list preference.
     *
     * @param sharedPreferences SharedPreferences
     * @param key String
     */
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        final Preference preference = findPreference(key);
        // Only list preferences are updated. Changes to other keys are ignored.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
