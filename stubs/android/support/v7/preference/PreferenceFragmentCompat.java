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
 * A fragment that shows a preference screen as a list.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    /** The handler message that binds the screen to the list. */
    protected static final int MSG_BIND_PREFERENCES = 1;

    /** The preference manager; set in onCreate before onCreatePreferences is called. */
    protected PreferenceManager mPreferenceManager;
    /** The context of the preferences. */
    protected Context mStyledContext;
    /** True once a screen is set. */
    protected boolean mHavePrefs;
    /** True once the list view exists. */
    protected boolean mInitDone;
    /** Binds the screen to the list on MSG_BIND_PREFERENCES. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    /** The list that shows the screen, or null. */
    private ListView list;

    /**
     * Set up the preference screen. Called from onCreate once mPreferenceManager exists.
     *
     * @param savedInstanceState the saved state, or null
     * @param rootKey            the key of the screen to show, or null for the root
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    /**
     * Make the preference manager, then let the subclass set up the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager();
        onCreatePreferences(savedInstanceState, null);
    }

    /**
     * Make the list and show the screen in it when there is one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(mStyledContext);
        mInitDone = true;
        if (mHavePrefs) {
            bindPreferences();
        }
        return list;
    }

    /**
     * Forget the list.
     */
    @Override
    public void onDestroyView() {
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        list = null;
        mInitDone = false;
        super.onDestroyView();
    }

    /**
     * @return the screen shown, or null
     */
    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager == null ? null : mPreferenceManager.mPreferenceScreen;
    }

    /**
     * Find a preference of the screen by its key.
     *
     * @param key the key
     * @return the preference, or null
     */
    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    /**
     * Show the screen's rows in the list; a tapped row is handed to its preference.
     */
    private void bindPreferences() {
        final PreferenceScreen screen = getPreferenceScreen();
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
