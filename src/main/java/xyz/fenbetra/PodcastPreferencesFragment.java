package xyz.fenbetra;

import android.content.SharedPreferences;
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
    public final void a() {
        if (this.a_4 == null) {
            // The preference manager exists only after super.onCreate, so this must not run before
            // it.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen =
                this.a_4.a(this.d_3, b());
        PreferenceManager preferenceManager = this.a_4;
        if (preferenceScreen == preferenceManager.c) {
            //  Same screen as before
        } else {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;

            //  Different screen; do normal stuff
            if (preferenceScreen != null) {
                this.b = true;
                boolean flag = this.c;
                if (flag && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // Assumes the DEFAULT_PLAY_MODE key exists and is a ListPreference, or the cast fails here
        // or onResume fails on null.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f()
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
        final Preference preference = a(key);
        // Only list preferences are updated. Changes to other keys are ignored.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            listPreference.a(listPreference.f());
        }
    }
}
