package xyz.fenbetra;

import android.content.Context;

/**
 * One entry of the audio cache: the file an episode is downloaded to, whether it is kept, its
 * status and its listening progress in milliseconds.
 */
public class CacheItem {

    public enum Status {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        /** The text that the status line shows; empty for NONE. */
        public String getText(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean keep;
    public Status status = Status.NONE;
    public int progress = -1;

    /** A shared entry that stands for an unknown uri; it is never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
