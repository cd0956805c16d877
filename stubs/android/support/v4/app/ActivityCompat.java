// Stands in for the Android support library (android.support.v4.app.ActivityCompat).
package android.support.v4.app;

import android.app.Activity;

/**
 * Activity permission helpers, done with the platform calls.
 */
public class ActivityCompat {

    /**
     * Tell whether the activity should explain why it asks for a permission.
     *
     * @param activity   the asking activity
     * @param permission the permission name
     * @return true when an explanation should be shown first
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Ask the user for permissions; the answer comes to onRequestPermissionsResult.
     *
     * @param activity    the asking activity
     * @param permissions the permission names
     * @param requestCode the code passed back with the answer
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
