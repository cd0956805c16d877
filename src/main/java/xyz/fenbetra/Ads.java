package xyz.fenbetra;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service the screens were built with. It shows no ads: an action that
 * waits for an ad runs at once, and the content ad area stays empty and hidden.
 */
public final class Ads {

    private Ads() {
    }

    /**
     * Runs the action at once, since there is no ad to show first.
     *
     * @param activity Activity that would show the ad
     * @param action What to do after the ad
     */
    public static void showAdThen(Activity activity, Runnable action) {
        action.run();
    }

    /**
     * Hides the content ad area, which has no ad to hold. A missing area (null) is ignored.
     *
     * @param activity Activity that holds the area
     * @param adLayout The layout meant for the ad
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to resume: no ad is ever loaded.
     */
    public static void resumeAds() {
    }
}
