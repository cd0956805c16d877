// Stands in for the Android support library (android.support.v4.app.FragmentManager).
package android.support.v4.app;

/**
 * Manages an activity's fragments through the platform fragment manager.
 */
public class FragmentManager {

    private final android.app.FragmentManager manager;

    /**
     * @param manager the platform fragment manager of the activity
     */
    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Start a set of fragment changes.
     *
     * @return the transaction
     */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
