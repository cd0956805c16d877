package xyz.fenbetra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network may be used for a download. Callers pass no context, so the cache
 * services hand over the application context when they start. Until then nothing is known and the
 * answer is yes: a download then reports its own error when there is no network.
 */
public final class NetworkChecker {

    private static volatile Context appContext;

    private NetworkChecker() {
    }

    /** Remembers the application context, whose connectivity service answers later checks. */
    static void setContext(Context context) {
        if (context != null)
            appContext = context.getApplicationContext();
    }

    /** False only when the connectivity service reports no connected network. */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null)
            return true;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
