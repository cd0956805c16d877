// Stands in for the Android support library (android.support.v7.preference.PreferenceManager).
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Inflates the app's preference screen and gives out the preferences file.
 * The screen is the app's XML resource named "preferences" (res/xml/preferences.xml), with the
 * elements PreferenceScreen and ListPreference.
 */
public class PreferenceManager {

    /** The attributes read from the XML, sorted as obtainStyledAttributes needs. */
    private static final int[] ATTRS = sorted(android.R.attr.key, android.R.attr.title,
            android.R.attr.summary, android.R.attr.dialogTitle, android.R.attr.entries,
            android.R.attr.entryValues, android.R.attr.defaultValue);

    /** The screen shown now. */
    public PreferenceScreen mPreferenceScreen;

    PreferenceManager() {
    }

    /**
     * Return the preferences file that the preference screens use, the same one the platform
     * uses.
     *
     * @param context a context of the app
     * @return the shared preferences
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Inflate the app's preference XML. A list preference whose key has no stored value gets
     * its default value stored.
     *
     * @param context the context of the preferences
     * @param root    the screen to add the preferences to, or null for a new one
     * @return the screen
     */
    public PreferenceScreen inflateFromResource(Context context, PreferenceScreen root) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("preferences", "xml", context.getPackageName());
        if (id == 0) {
            throw new InflateException("No preference XML named preferences in "
                    + context.getPackageName());
        }
        PreferenceScreen screen = root;
        boolean inScreen = false;
        XmlResourceParser parser = resources.getXml(id);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                name = name.substring(name.lastIndexOf('.') + 1);
                TypedArray values = context.obtainStyledAttributes(parser, ATTRS);
                try {
                    if ("PreferenceScreen".equals(name) && !inScreen) {
                        inScreen = true;
                        if (screen == null) {
                            screen = new PreferenceScreen(context);
                            readCommon(screen, values);
                        }
                    } else if ("ListPreference".equals(name) && inScreen) {
                        ListPreference preference = new ListPreference(context);
                        readCommon(preference, values);
                        preference.dialogTitle = values.getText(index(android.R.attr.dialogTitle));
                        preference.entries = values.getTextArray(index(android.R.attr.entries));
                        preference.entryValues = values.getTextArray(index(android.R.attr.entryValues));
                        preference.defaultValue = values.getString(index(android.R.attr.defaultValue));
                        storeDefault(context, preference);
                        screen.add(preference);
                    } else {
                        throw new InflateException(parser.getPositionDescription()
                                + ": unsupported preference element " + parser.getName());
                    }
                } finally {
                    values.recycle();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot read the preference XML", e);
        } finally {
            parser.close();
        }
        return screen;
    }

    /**
     * Read the key, title and summary.
     */
    private static void readCommon(Preference preference, TypedArray values) {
        preference.key = values.getString(index(android.R.attr.key));
        preference.title = values.getText(index(android.R.attr.title));
        preference.summary = values.getText(index(android.R.attr.summary));
    }

    /**
     * Store the preference's default value when its key has no value yet.
     */
    private static void storeDefault(Context context, ListPreference preference) {
        if (preference.key == null || preference.defaultValue == null) {
            return;
        }
        SharedPreferences prefs = getDefaultSharedPreferences(context);
        if (!prefs.contains(preference.key)) {
            prefs.edit().putString(preference.key, preference.defaultValue).commit();
        }
    }

    private static int index(int attr) {
        return Arrays.binarySearch(ATTRS, attr);
    }

    private static int[] sorted(int... attrs) {
        Arrays.sort(attrs);
        return attrs;
    }
}
