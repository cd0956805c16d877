package xyz.fenbetra;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the one read from that file (an empty one when
 * there is no file), gets KEY marked downloaded to the file named by PATH, and is written back. It
 * is started as a foreground service. The answer (SAVED, ERROR or CANCELLED) carries all the
 * request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to the service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "xyz.fenbetra.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "xyz.fenbetra.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 34408002;

    /** Set when the service is stopped before the file is written. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("xyz.fenbetra.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("xyz.fenbetra.extra.KEY");
        String path = intent.getStringExtra("xyz.fenbetra.extra.PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, filename);
                    } catch (FileNotFoundException exc) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheSaver.writeFile(this, filename, map);
                    result = "SAVED";
                }
            } catch (IOException exc) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null)
            answer.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
