// Stands in for the Android support library (android.support.v4.view.MenuItemCompat).
package android.support.v4.view;

import android.content.Context;
import android.view.MenuItem;
import android.widget.ProgressBar;

/**
 * Menu item helpers for the refresh spinner.
 */
public class MenuItemCompat {

    /**
     * Take the spinner away, so the item shows its icon again.
     *
     * @param item the menu item
     */
    public static void clearActionView(MenuItem item) {
        item.setActionView(null);
    }

    /**
     * Show an indeterminate progress spinner in the place of the item.
     * A menu item does not give out its context, so the context is taken from a plain view the
     * item inflates itself, which the spinner then replaces.
     *
     * @param item the menu item
     */
    public static void setProgressActionView(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        Context context = item.getActionView().getContext();
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }
}
