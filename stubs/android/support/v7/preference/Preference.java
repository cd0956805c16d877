// Stands in for the Android support library (android.support.v7.preference.Preference).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One row of a preference screen: a key in the default shared preferences, with a title and a
 * summary.
 */
public class Preference {

    /** The context the preference was inflated with. */
    final Context context;
    /** The shared preferences key. */
    String key;
    /** The title shown on the row. */
    CharSequence title;
    /** The summary shown under the title. */
    CharSequence summary;
    /** The screen holding this preference, or null. */
    PreferenceScreen parent;

    Preference(Context context) {
        this.context = context;
    }

    /**
     * Set the summary and have the screen show it.
     *
     * @param summary the summary
     */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (parent != null) {
            parent.notifyChanged();
        }
    }

    /**
     * Called when the row is tapped; a plain preference does nothing.
     */
    void onClick() {
    }

    /**
     * @return the preferences file the value is stored in
     */
    SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
