package xyz.fenbetra;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time in the order they came. The bytes
 * go to TO_PATH plus ".part", which takes the place of TO_PATH only once the whole file is there.
 * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of its request: DOWNLOADING
 * when the request's turn comes, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES (-1 when the server
 * gives no size) as bytes arrive, then DOWNLOADED (with AUTOPLAY and AUTOPLAY_INTENT passed on),
 * CANCELLED, or ERROR with ERROR_MESSAGE. A server answer outside 2xx or of an unacceptable type is
 * an error, and nothing is kept of it. With OVERWRITE false, a file already at TO_PATH is kept and
 * reported downloaded.
 *
 * The CANCEL action is seen as soon as it comes in, while the worker may be busy: a queued request
 * for FROM_URI is dropped at once, and a running one stops at its next read.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "xyz.fenbetra.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "xyz.fenbetra.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "xyz.fenbetra.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "xyz.fenbetra.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "xyz.fenbetra.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "xyz.fenbetra.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "xyz.fenbetra.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "xyz.fenbetra.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "xyz.fenbetra.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "xyz.fenbetra.extra.UNACCEPTABLE_MIME_TYPES";

    /** At most this often a PROGRESS broadcast is sent, in nanoseconds. */
    private static final long PROGRESS_INTERVAL = 250_000_000L;

    /** Guards the queued requests and the running one, shared with the CANCEL handling. */
    private final Object lock = new Object();
    /** Requests waiting for the worker, by uri; a later request for a uri replaces the earlier. */
    private final Map<String, Intent> queued = new HashMap<>();
    private String runningUri;
    private HttpURLConnection runningConnection;
    private boolean cancelRunning;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(this);
    }

    /**
     * Every intent is still queued, so the service stops itself once the queue is done; a CANCEL
     * does its work here and is skipped by the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction()))
                cancel(fromUri);
            else if (fromUri != null && fromUri.length() > 0) {
                synchronized (lock) {
                    queued.put(fromUri, intent);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(String fromUri) {
        if (fromUri == null)
            return;
        Intent request;
        synchronized (lock) {
            if (fromUri.equals(runningUri)) {
                // The worker sees the flag, removes the part file and sends CANCELLED. Disconnecting
                // may wait for the worker's blocked read, so it is done off the caller's thread.
                cancelRunning = true;
                if (runningConnection != null)
                    new Thread(runningConnection::disconnect).start();
                return;
            }
            request = queued.remove(fromUri);
        }
        if (request != null)
            send("CANCELLED", request);
    }

    private boolean isCancelled() {
        synchronized (lock) {
            return cancelRunning;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null)
            return;
        Intent request;
        synchronized (lock) {
            // Gone when it was cancelled while queued, or already done as a repeated request.
            request = queued.remove(fromUri);
            if (request == null)
                return;
            runningUri = fromUri;
            cancelRunning = false;
        }
        try {
            download(request);
        } finally {
            synchronized (lock) {
                runningUri = null;
                runningConnection = null;
                cancelRunning = false;
            }
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        send("DOWNLOADING", request);
        if (toPath == null || toPath.length() == 0) {
            sendError(request, getString(R.string.download_error, "no file to save to"));
            return;
        }
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            send("DOWNLOADED", request);
            return;
        }
        HttpURLConnection connection = null;
        try {
            File directory = target.getParentFile();
            if (directory != null)
                directory.mkdirs();
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            synchronized (lock) {
                runningConnection = connection;
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (isCancelled()) {
                send("CANCELLED", request);
                return;
            }
            if (code < 200 || code > 299) {
                sendError(request, getString(R.string.download_error_http, code,
                        connection.getResponseMessage() != null ? connection.getResponseMessage() : ""));
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                sendError(request, getString(R.string.download_error_content_type, type));
                return;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long lastProgress = System.nanoTime();
                int n;
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.nanoTime();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        sendProgress(request, done, total);
                        lastProgress = now;
                    }
                }
            }
            if (isCancelled()) {
                part.delete();
                send("CANCELLED", request);
                return;
            }
            if (total >= 0 && done != total)
                throw new IOException("the download ended after " + done + " of " + total + " bytes");
            sendProgress(request, done, total);
            if (target.exists())
                target.delete();
            if (!part.renameTo(target))
                throw new IOException("unable to rename " + part.getName());
            send("DOWNLOADED", request);
        } catch (IOException | RuntimeException exc) {
            part.delete();
            if (isCancelled())
                send("CANCELLED", request);
            else {
                String message = exc.getMessage() != null ? exc.getMessage() : exc.toString();
                sendError(request, getString(R.string.download_error, message));
            }
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Compares the media type without parameters, ignoring case; a missing type is accepted. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null)
            return false;
        int n = contentType.indexOf(';');
        String mediaType = (n >= 0 ? contentType.substring(0, n) : contentType)
                .trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptable) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = answer("PROGRESS", request);
        intent.putExtra("xyz.fenbetra.extra.PROGRESS_BYTES", done);
        intent.putExtra("xyz.fenbetra.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = answer("ERROR", request);
        intent.putExtra("xyz.fenbetra.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Sends a broadcast; DOWNLOADED also passes on AUTOPLAY and AUTOPLAY_INTENT. */
    private void send(String event, Intent request) {
        Intent intent = answer(event, request);
        if ("DOWNLOADED".equals(event)) {
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent answer(String event, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }
}
