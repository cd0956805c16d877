// Stands in for the Android support library (the view helper the app calls android.support.v4.view.r).
package android.support.v4.view;

import android.view.View;

/**
 * View helpers.
 */
public class r {

    /**
     * Invalidate the view on the next animation frame.
     *
     * @param view the view
     */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
