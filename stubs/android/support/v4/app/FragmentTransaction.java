// Stands in for the Android support library (android.support.v4.app.FragmentTransaction).
package android.support.v4.app;

/**
 * A set of fragment changes, applied through the platform transaction.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Put the fragment into the container, dropping the fragments already there.
     *
     * @param containerViewId the id of the container view
     * @param fragment        the fragment
     * @return this transaction
     */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /**
     * Schedule the changes to run on the main thread.
     *
     * @return the back stack id, or a negative number when not added to the back stack
     */
    public int commit() {
        return transaction.commit();
    }
}
