package xyz.fenbetra;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

/**
 * What the app does with the podcast preferences once the preferences screen is left.
 */
public final class PodcastSettings {

    private static final String DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    private PodcastSettings() {
    }

    /**
     * Called when the preferences screen stops. The screens read the play mode afresh in their
     * onStart through PodcastPreferences.getDefaultPlayMode, which takes the stored value as a
     * PlayMode name and fails on any other value. So a stored value that is not the name of a
     * PlayMode (one of a list of choices that names no PlayMode, or not text at all) is removed
     * here, and later starts get the default, STREAM. A valid value is left as it is. Android
     * starts the screen under the preferences before this one stops, so that one start has
     * already read the value.
     *
     * @param context Any context of the app
     */
    public static void onPreferencesClosed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) {
            return;
        }
        Object stored = prefs.getAll().get(DEFAULT_PLAY_MODE);
        if ((stored != null) && !isPlayMode(stored)) {
            // apply updates the shared in-memory preferences at once, before any onStart reads.
            prefs.edit().remove(DEFAULT_PLAY_MODE).apply();
        }
    }

    private static boolean isPlayMode(Object value) {
        for (PlayMode mode : PlayMode.values()) {
            if (mode.name().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
