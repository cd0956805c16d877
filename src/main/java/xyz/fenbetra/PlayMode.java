package xyz.fenbetra;

/**
 * How the episode screen's play button gets an episode that is not cached: STREAM plays it from
 * its uri at once, DOWNLOAD_AND_PLAY downloads it first and plays it when the download finishes.
 * The names are the values stored under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
