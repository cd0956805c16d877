// Stands in for the Android support library (android.support.v4.app.Fragment).
package android.support.v4.app;

/**
 * A fragment; the platform fragment does the work.
 */
public class Fragment extends android.app.Fragment {
}
