// Stands in for the Android support library (android.support.v4.content.LocalBroadcastManager).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends intents to receivers inside this process only. Delivery is posted to the main looper,
 * so a receiver hears a broadcast after the sending code has returned.
 */
public final class LocalBroadcastManager {

    /** One registration: a receiver with one of its filters. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        /** Set when the receiver is unregistered, so a delivery already posted skips it. */
        boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Return the one manager of this process.
     *
     * @param context any context of the app
     * @return the manager
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new LocalBroadcastManager(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Have the receiver hear the broadcasts that match the filter.
     *
     * @param receiver the receiver
     * @param filter   the intents it wants
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /**
     * Drop every registration of the receiver; broadcasts not yet delivered skip it too.
     *
     * @param receiver the receiver
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Post the intent to every receiver registered now whose filter matches it.
     *
     * @param intent the broadcast
     * @return true when at least one receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        final String action = intent.getAction();
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                int match = registration.filter.match(action, type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matched.add(registration);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : matched) {
                    boolean dead;
                    synchronized (registrations) {
                        dead = registration.dead;
                    }
                    if (!dead) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
