// Stands in for the Android support library (android.support.v4.view.ViewCompat).
package android.support.v4.view;

import android.view.View;

/**
 * View helpers.
 */
public class ViewCompat {

    /**
     * Invalidate the view on the next animation frame.
     *
     * @param view the view
     */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
