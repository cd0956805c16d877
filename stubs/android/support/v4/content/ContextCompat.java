// Stands in for the Android support library (android.support.v4.content.ContextCompat).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Context helpers, done with the platform calls.
 */
public class ContextCompat {

    /**
     * Tell whether this process holds a permission.
     *
     * @param context    the context to ask
     * @param permission the permission name
     * @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Start a service that will put itself in the foreground.
     *
     * @param context the starting context
     * @param intent  the service intent
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
