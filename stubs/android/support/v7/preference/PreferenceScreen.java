// Stands in for the Android support library (android.support.v7.preference.PreferenceScreen).
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The top of a preference hierarchy: the preferences shown as the rows of a list.
 */
public class PreferenceScreen extends Preference {

    /** The preferences, in the order of the XML. */
    final List<Preference> preferences = new ArrayList<>();
    /** The adapter of the list that shows this screen, or null while not shown. */
    private RowAdapter adapter;

    PreferenceScreen(Context context) {
        super(context);
    }

    /**
     * Add a preference at the end.
     *
     * @param preference the preference
     */
    void add(Preference preference) {
        preference.parent = this;
        preferences.add(preference);
    }

    /**
     * Find a preference of this screen by its key.
     *
     * @param key the key
     * @return the preference, or null
     */
    public Preference findPreference(CharSequence key) {
        if (key == null) {
            return null;
        }
        for (Preference preference : preferences) {
            if (TextUtils.equals(key, preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /**
     * Detach the screen when another takes its place: it stops telling a list of changes.
     */
    public void onDetached() {
        adapter = null;
    }

    /**
     * @return the adapter that shows this screen's rows
     */
    BaseAdapter getAdapter() {
        if (adapter == null) {
            adapter = new RowAdapter();
        }
        return adapter;
    }

    /**
     * Have the list show the rows again.
     */
    void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows each preference as a row of title and summary.
     */
    private final class RowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return preferences.size();
        }

        @Override
        public Object getItem(int position) {
            return preferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Preference preference = preferences.get(position);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            TextView summaryView = row.findViewById(android.R.id.text2);
            summaryView.setText(preference.summary);
            summaryView.setVisibility(TextUtils.isEmpty(preference.summary) ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
