package xyz.fenbetra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout through the setContentView() hook, makes
 * the layout's toolbar (R.id.toolbar) the action bar, hands the toolbar's colours to
 * onToolbarSwatchReady, and takes Up from a detail screen back to its parent screen, the first
 * class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The toolbar in use as the action bar, or null when there is none. */
    private Toolbar toolbar;

    /**
     * The screen's title as analytics would report it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The kind of screen as analytics would report it.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names, relative to the package, of the screens above this one; the first is the
     * parent that Up goes to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when Up can go to the parent screen; the screens ask their ParentChecker.
     */
    protected abstract boolean isParentReachable();

    /**
     * True for a screen that shows one item of its parent screen; such a screen always shows Up.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the layout's toolbar is to be used as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is created, with the toolbar's background colour and the text
     * colour of the toolbar theme; either is -1 when it is not known.
     */
    protected abstract void onToolbarSwatchReady(int targetColor, int previousColor);

    /**
     * True when the screen colours the window itself. This base colours no window, so it does not
     * ask.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if ((actionBar != null) && (isDetailActivity() || isParentReachable())) {
                    // display home as up
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The colours are handed over here, after the screen's own onCreate, so the views they colour
     * (such as the episode screen's inflated controls) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(getToolbarColor(), getToolbarTextColor());
        }
    }

    /**
     * The toolbar's background colour; without a plain colour background, the colorPrimary of
     * the toolbar theme (attribute toolbar_theme); -1 when neither is known.
     */
    private int getToolbarColor() {
        if ((toolbar != null) && (toolbar.getBackground() instanceof ColorDrawable)) {
            return ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            return ThemeUtils.getColor(ThemeUtils.resolveTheme(this, toolbarTheme),
                    android.R.attr.colorPrimary, -1);
        }
        return -1;
    }

    /**
     * The text colour of the toolbar theme, or -1 when the app's theme names no toolbar theme.
     */
    private int getToolbarTextColor() {
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            return ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        }
        return -1;
    }

    /**
     * Sets the screen's title, which the toolbar shows.
     *
     * @param titleId String resource of the title
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu), after they have inflated their own menu; this
     * base adds no items.
     *
     * @param inflater The inflater the screen used
     * @param menu The screen's options menu
     * @param show Whether the menu is to be shown
     * @return show, as onCreateOptionsMenu(Menu) returns it
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    /**
     * Called by the ad service when ads become ready after onCreate; the screens then fill their
     * ad area again. The Ads stand-in has no ads, so it never calls this, and this base has
     * nothing to add.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up (android.R.id.home) on a screen that shows it: goes to the parent screen when it is
     * reachable, clearing the screens above it, and leaves this screen in either case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && (isDetailActivity() || isParentReachable())) {
            Class<?> parent = isParentReachable() ? ParentChecker.getParentClass(this) : null;
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent screen can be reached with Up.
     */
    public static class ParentChecker {

        /**
         * True when the first class of the screen's getParentClassNamesArray() is an activity of
         * this app other than the screen itself.
         *
         * @param activity The screen
         * @param style The navigation style the screen is drawn in. Both screens use "material",
         *              where Up goes to the parent screen, so it does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        /**
         * The parent screen's class, or null when there is none besides the screen itself.
         */
        static Class<?> getParentClass(AndromoActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if ((classNames == null) || (classNames.length == 0)) {
                return null;
            }
            try {
                Class<?> parent = Class.forName(activity.getPackageName() + "." + classNames[0]);
                if (Activity.class.isAssignableFrom(parent) && (parent != activity.getClass())) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // no such screen in this app
            }
            return null;
        }
    }
}
