package xyz.fenbetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import xyz.fenbetra.host.PodcastHost;

/**
 * Plays the system's part for the app under Robolectric, which records startService calls but
 * runs no service: each started intent goes to the real service, created once and kept, and its
 * onStartCommand runs as on a device (an IntentService's work on its own worker thread). Binds go
 * to the same instances through Robolectric's real bound services (robolectric.bindRealServices).
 */
final class Device {

    private Device() {
    }

    private static int startId;
    private static HttpServer host;

    /**
     * A phone just switched on: mounted storage, the podcast's host on this machine, and no state
     * left in the process by an earlier run.
     */
    static void boot() throws IOException {
        if (host == null) {
            try {
                host = PodcastHost.start(PodcastHost.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                // served already, by the host of another sandbox in this JVM
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clear(AudioCacheService.class, "cacheRegistry");
        clear(AudioService.class, "runningService");
        clear(NetworkChecker.class, "appContext");
        clear(Podcast34408_PlaylistManager.class, "currentPlaylist");
        clear(LocalBroadcastManager.class, "instance");
    }

    /** The system ends the app's process, services and all; files on disk stay. */
    static void endProcess() throws IOException {
        records().clear();
        ((Map<?, ?>) get(get(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices"),
                "recordsByConnection")).clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        boot();
    }

    /** Stands in for the device's decoder: each source plays as audio of the given length. */
    static void decodes(int durationMillis, String... sources) {
        for (String source : sources)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                    new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** Lays a screen out on a phone of 1080 by 1920 pixels and gives its root view. */
    static View layout(Activity screen) {
        return layout(screen, 1920);
    }

    /** Lays a screen out on a phone 1080 pixels wide and this high and gives its root view. */
    static View layout(Activity screen, int height) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
        return root;
    }

    /** The first view of the type in the tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The episode urls of the podcast's arrays. */
    static String[] episodes() {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Podcast34408_track_files);
    }

    private static void clear(Class<?> type, String name) {
        try {
            field(type, name).set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers started intents and runs the main looper and the services' workers until all is quiet. */
    static void run() {
        run(true);
    }

    /**
     * Delivers started intents and runs the main looper until all is quiet; with workers false, a
     * service's worker is left to its work on its own thread, as on a device, and not waited for.
     */
    static void run(boolean workers) {
        Application app = RuntimeEnvironment.getApplication();
        int quiet = 0;
        for (int round = 0; round < 2000 && quiet < 3; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                Service service = service(intent.getComponent());
                service.onStartCommand(intent, 0, ++startId);
            }
            for (Service service : workers ? services().values() : java.util.List.<Service>of()) {
                Looper looper = workerLooper(service);
                if (looper != null && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                sleep(15);
            }
        }
    }

    /** The running instance of a service class, or null when the system has not created it. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T running(Class<T> serviceClass) {
        return (T) services().get(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
    }

    /** Waits for real background work, such as a download, while running the app. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run();
            sleep(20);
        }
    }

    /** Held by the system for every started service, so that no unbind destroys it. */
    private static final Object STARTED = new Object();

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName component) {
        Service service = services().get(component);
        if (service != null) {
            ((java.util.Set<Object>) get(records().get(component), "connections")).add(STARTED);
        } else {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(serviceClass).create().get();
                keep(component, service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    /** The services by component: the records of Robolectric's real bound services. */
    private static Map<ComponentName, Service> services() {
        java.util.HashMap<ComponentName, Service> result = new java.util.HashMap<>();
        for (Map.Entry<ComponentName, Object> entry : records().entrySet()) {
            Service service = (Service) get(entry.getValue(), "service");
            if (service != null)
                result.put(entry.getKey(), service);
        }
        return result;
    }

    /**
     * Records a started service as a bound one that the system itself holds, so a later bind gets
     * this instance and the last unbind does not destroy a started service.
     */
    @SuppressWarnings("unchecked")
    private static void keep(ComponentName component, Service service) {
        try {
            Class<?> recordClass = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
            java.lang.reflect.Constructor<?> constructor = recordClass.getDeclaredConstructor(ComponentName.class);
            constructor.setAccessible(true);
            Object record = constructor.newInstance(component);
            set(record, "service", service);
            ((java.util.Set<Object>) get(record, "connections")).add(STARTED);
            records().put(component, record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<ComponentName, Object> records() {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return (Map<ComponentName, Object>) get(get(instrumentation, "realBoundServices"), "records");
    }

    private static Looper workerLooper(Service service) {
        return service instanceof IntentService ? (Looper) get(service, "mServiceLooper") : null;
    }

    private static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
