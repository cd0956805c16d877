package xyz.fenbetra;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Loads the track info of one source in the background and hands it to a callback on the main
 * thread. A loader that finds nothing gives ListenerStats.empty(); a cancelled loader
 * (cancel(true)) calls onInfoCancelled instead.
 *
 * @param <P> The kind of source, such as a uri
 */
public abstract class InfoLoader<P> extends AsyncTask<P, Void, ListenerStats> {

    /**
     * Receives the outcome of a loader.
     */
    public interface Callback {
        void onInfoLoaded(ListenerStats stats);

        void onInfoCancelled();
    }

    private final Callback callback;

    protected InfoLoader(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads the track info of the source, on a background thread.
     *
     * @return The info, or ListenerStats.empty() when nothing could be read
     */
    protected abstract ListenerStats load(P source);

    @SafeVarargs
    @Override
    protected final ListenerStats doInBackground(P... sources) {
        if ((sources.length == 0) || (sources[0] == null)) {
            return ListenerStats.empty();
        }
        return load(sources[0]);
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        callback.onInfoLoaded((stats != null) ? stats : ListenerStats.empty());
    }

    @Override
    protected void onCancelled(ListenerStats stats) {
        callback.onInfoCancelled();
    }

    /**
     * The metadata of a source already set on the retriever: its title, artist, album, year and
     * length as the note, one to a line, and its bitrate. The retriever is released.
     *
     * @return The info, or ListenerStats.empty() when the source has none of these
     */
    static ListenerStats readMetadata(MediaMetadataRetriever retriever) {
        try {
            StringBuilder note = new StringBuilder();
            int[] keys = {
                    MediaMetadataRetriever.METADATA_KEY_TITLE,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_YEAR,
            };
            for (int key : keys) {
                appendLine(note, retriever.extractMetadata(key));
            }
            long durationMs = parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (durationMs > 0) {
                appendLine(note, DateUtils.formatElapsedTime(durationMs / 1000));
            }
            long bitsPerSecond = parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            if ((note.length() == 0) && (bitsPerSecond <= 0)) {
                return ListenerStats.empty();
            }
            ListenerStats stats = new ListenerStats(note.toString());
            stats.bitrate = (int) (bitsPerSecond / 1000);
            return stats;
        } finally {
            release(retriever);
        }
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }

    private static void appendLine(StringBuilder text, String line) {
        if ((line != null) && (line.trim().length() > 0)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line.trim());
        }
    }

    private static long parseLong(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
