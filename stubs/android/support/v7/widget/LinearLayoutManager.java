// Stands in for the Android support library (android.support.v7.widget.LinearLayoutManager).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * Scrolls a RecyclerView's vertical list and tells which rows are on screen.
 */
public class LinearLayoutManager {

    /** The view this manager is set on, or null. */
    RecyclerView recyclerView;

    /**
     * @param context the context
     */
    public LinearLayoutManager(Context context) {
    }

    /**
     * Scroll so that the row at the position is shown.
     *
     * @param position the adapter position
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.listView.setSelection(position);
        }
    }

    /**
     * @return the position of the first row shown whole, or -1 when no row is
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        ListView list = recyclerView.listView;
        int height = list.getHeight();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= height) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
