package xyz.fenbetra;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files on a worker thread, one at a time. A map read
 * whole is registered with AudioCacheService under the file's name before LOADED is sent, so the
 * service finds it there. The answer (LOADED, FILE_NOT_FOUND, ERROR or CANCELLED) carries the
 * FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "xyz.fenbetra.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "xyz.fenbetra.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "xyz.fenbetra.extra.MERGE_AND_DELETE";

    /** Set when the service is stopped while a file is being read. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the named private file into a new map; FileNotFoundException when there is none. */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        try (DataInputStream in =
                new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(this);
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
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = readFile(this, filename);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException exc) {
                result = "FILE_NOT_FOUND";
            } catch (IOException exc) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent(BROADCAST_PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
