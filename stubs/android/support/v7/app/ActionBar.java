// Stands in for the Android support library (android.support.v7.app.ActionBar).
package android.support.v7.app;

/**
 * The action bar, over the platform action bar.
 */
public class ActionBar {

    /** The platform action bar. */
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Show the bar. */
    public void show() {
        bar.show();
    }

    /**
     * Set the title.
     *
     * @param resId the string resource of the title
     */
    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    /**
     * Show or hide the Up arrow by the home area.
     *
     * @param showHomeAsUp true to show it
     */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Let the home area be pressed, or not.
     *
     * @param enabled true to let it be pressed
     */
    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /**
     * Show or hide the title.
     *
     * @param showTitle true to show it
     */
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * Show or hide the home area (the app icon or logo).
     *
     * @param showHome true to show it
     */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }
}
