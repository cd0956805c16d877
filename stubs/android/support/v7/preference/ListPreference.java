// Stands in for the Android support library (android.support.v7.preference.ListPreference).
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A preference whose value is one of a list. A tap opens a dialog of the entries; the value of
 * the chosen entry is stored, so the shared preferences listeners hear of it.
 */
public class ListPreference extends Preference {

    /** The texts shown for the values. */
    CharSequence[] entries;
    /** The stored values, in the order of the entries. */
    CharSequence[] entryValues;
    /** The value used when none is stored. */
    String defaultValue;
    /** The title of the choice dialog, or null to use the title. */
    CharSequence dialogTitle;

    ListPreference(Context context) {
        super(context);
    }

    /**
     * Return the entry of the stored value, or of the default value when none is stored.
     *
     * @return the entry, or null when the value is not in the list
     */
    public CharSequence getEntry() {
        int index = findIndex(getValue());
        return index >= 0 && entries != null && index < entries.length ? entries[index] : null;
    }

    /**
     * @return the stored value, or the default value
     */
    private String getValue() {
        return getSharedPreferences().getString(key, defaultValue);
    }

    /**
     * @param value a value
     * @return its index in entryValues, or -1
     */
    private int findIndex(String value) {
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.contentEquals(entryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Open the dialog of the entries with the current one checked; a choice stores its value.
     */
    @Override
    void onClick() {
        if (entries == null || entryValues == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle != null ? dialogTitle : title)
                .setSingleChoiceItems(entries, findIndex(getValue()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which >= 0 && which < entryValues.length) {
                                    getSharedPreferences().edit()
                                            .putString(key, entryValues[which].toString())
                                            .commit();
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
