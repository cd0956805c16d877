package xyz.fenbetra;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that private file, on a
 * worker thread. It is started as a foreground service, so it shows a quiet notification on the
 * "audio_cache" channel (made by AudioCacheService) while it runs. The answer (SAVED, ERROR or
 * CANCELLED) carries the FILENAME extra.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "xyz.fenbetra.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "xyz.fenbetra.extra.FILENAME";
    private static final int NOTIFICATION_ID = 34408001;

    /** Set when the service is stopped before the file is written. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's foreground workers show: on the "audio_cache" channel, which
     * exists from Android O on.
     */
    static Notification buildNotification(Context context) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "audio_cache")
                : new Notification.Builder(context);
        return builder.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to a ".part" file first and then puts it in the place of the named file, so
     * a write cut short never leaves half a cache file. One write at a time in the process.
     */
    static synchronized void writeFile(Context context, String filename, AudioCacheMap map)
            throws IOException {
        String partName = filename + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
        File part = context.getFileStreamPath(partName);
        if (!part.renameTo(context.getFileStreamPath(filename))) {
            part.delete();
            throw new IOException("Unable to replace " + filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException exc) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
