package xyz.fenbetra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity that hosts PodcastPreferencesFragment, with the layout's toolbar used as the action
 * bar.
 */
public class PodcastPreferences extends AppCompatActivity {

    //  Toolbar that handles the interactions.
    protected Toolbar toolbar;

    /**
     * Return current preference of default PlayMode for a new Podcast.
     *
     * @param context
     * @return PlayMode
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null) {
            // Falls back to STREAM when nothing is stored. The stored values must be exact
            // PlayMode constant names, or valueOf throws IllegalArgumentException.
            final String defaultPlayMode = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(defaultPlayMode);
        }
        return playMode;

    }

    /**
     * Override Android Activity onCreate method to initialize this activity.
     *
     * @param savedInstanceState Bundle argument to handle rotation, etc.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  Inflate the layout that has the Preferences Fragment.
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment is placed into the container on every onCreate, and replace drops any
        // fragment already there.
        getSupportFragmentManager().
            beginTransaction().
            replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).
                commit();

        //  Initialize the Toolbar from the layout.
        toolbar = findViewById(R.id.toolbar);
        // The layout's toolbar is optional. The action bar lookup below is null-checked for the
        // case where none is available.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * Override Android Activity onOptionsItemSelected method to finish this activity
     * when the home button is pressed.
     *
     * @param item MenuItem that resulted in this call
     * @return result of super onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // finish() closes the screen, and the event still passes to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Override Android Activity onResume method to do nothing extra.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Override Android Activity onStart method to do nothing extra.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Override Android Activity onStop method to notify the app that the preferences
     * screen was left.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop on every stop, not only when the activity finishes.
        PodcastSettings.onPreferencesClosed(this);
    }
}
