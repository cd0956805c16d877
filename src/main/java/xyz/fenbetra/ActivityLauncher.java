package xyz.fenbetra;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run. The screens hand it to Ads.showAdThen, so the next screen opens
 * once the ad is done.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    /**
     * @param activity Activity that starts the intent
     * @param intent Intent of the activity to start
     */
    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
