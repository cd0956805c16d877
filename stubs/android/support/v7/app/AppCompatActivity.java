// Stands in for the Android support library (android.support.v7.app.AppCompatActivity).
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * An activity over the platform Activity, with the support calls the app makes.
 */
public class AppCompatActivity extends Activity {

    private ActionBar supportActionBar;

    /**
     * Use the toolbar as this activity's action bar. The theme must have no window action bar.
     *
     * @param toolbar the toolbar
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    /**
     * Return the action bar of this activity.
     *
     * @return the action bar, or null when there is none
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar platformBar = getActionBar();
        if (platformBar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != platformBar) {
            supportActionBar = new ActionBar(platformBar);
        }
        return supportActionBar;
    }

    /**
     * Return the manager of this activity's fragments.
     *
     * @return the fragment manager
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    /**
     * Have the options menu built again.
     */
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Called when the activity is destroyed for a configuration change; what it returns is kept
     * for the new instance.
     *
     * @return the object to keep, null here
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Hand the platform's call on to onRetainCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
