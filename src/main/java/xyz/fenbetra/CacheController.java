package xyz.fenbetra;

/**
 * What the list needs to know of the audio cache to show each row's cache state and progress.
 */
public interface CacheController {

    /** Called whenever an entry's status changes. */
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.Status status);
    }

    /** Saved listening progress in milliseconds, or -1 when none is known. */
    int getProgress(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    /** True when the episode's file is downloaded and kept. */
    boolean isInCache(String fromUri);
}
