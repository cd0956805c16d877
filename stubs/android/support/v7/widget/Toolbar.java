// Stands in for the Android support library (android.support.v7.widget.Toolbar).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A toolbar; the platform toolbar does the work.
 */
public class Toolbar extends android.widget.Toolbar {

    /**
     * Constructor used when the toolbar is inflated from a layout.
     *
     * @param context the context
     * @param attrs   the layout attributes
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
