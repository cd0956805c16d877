package xyz.fenbetra;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds only a weak reference to its service, so a client
 * that outlives the service gets null rather than keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
