// Stands in for the Android support library (android.support.v7.preference.PreferenceFragmentCompat).
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A fragment that shows a preference screen as a list. The one-letter names are the ones the
 * app uses.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The preference manager; set in onCreate before a() is called. */
    protected PreferenceManager a_4;
    /** The context of the preferences. */
    protected Context d_3;
    /** True once a screen is set. */
    protected boolean b;
    /** True once the list view exists. */
    protected boolean c;
    /** Message 1 binds the screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };

    /** The list that shows the screen, or null. */
    private ListView list;

    /**
     * Set up the preference screen. Called from onCreate once a_4 exists.
     */
    public abstract void a();

    /**
     * Make the preference manager, then let the subclass set up the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    /**
     * Make the list and show the screen in it when there is one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(d_3);
        c = true;
        if (b) {
            bindPreferences();
        }
        return list;
    }

    /**
     * Forget the list.
     */
    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        list = null;
        c = false;
        super.onDestroyView();
    }

    /**
     * @return the screen shown, or null
     */
    public PreferenceScreen b() {
        return a_4 == null ? null : a_4.c;
    }

    /**
     * Find a preference of the screen by its key.
     *
     * @param key the key
     * @return the preference, or null
     */
    public Preference a(CharSequence key) {
        PreferenceScreen screen = b();
        return screen == null ? null : screen.c(key);
    }

    /**
     * Show the screen's rows in the list; a tapped row is handed to its preference.
     */
    private void bindPreferences() {
        final PreferenceScreen screen = b();
        if (screen == null || list == null) {
            return;
        }
        list.setAdapter(screen.getAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                screen.preferences.get(position).onClick();
            }
        });
    }
}
