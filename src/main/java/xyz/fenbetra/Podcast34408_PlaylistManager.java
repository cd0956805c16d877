package xyz.fenbetra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import xyz.fenbetra.Playlist.PlaylistExpander;
import xyz.fenbetra.Playlist.PlaylistExpander.ExpanderState;
import xyz.fenbetra.Playlist.PlaylistLoader;
import xyz.fenbetra.Playlist.PlaylistLoader.LoaderState;

/**
 * IntentService that loads, expands and saves the shared playlist, one queued intent at a time on
 * its worker thread. Each step records its state through setStatus, so the persisted STATUS value
 * matches the local broadcasts sent under the broadcast action prefix.
 */
public class Podcast34408_PlaylistManager extends IntentService {

    //  Name of the SharedPreferences file holding the persisted status.
    private static final String PREFS_NAME = "xyz.fenbetra.Podcast34408.PlaylistManager";

    //  Action strings.
    private static final String PODCAST34408_ACTION_PREFIX = "xyz.fenbetra.Podcast34408.PlaylistManager.";
    private static final String ACTION_LOAD_PODCAST34408 = PODCAST34408_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PODCAST34408 = PODCAST34408_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PODCAST34408 = PODCAST34408_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PODCAST34408 = PODCAST34408_ACTION_PREFIX + "action.CANCEL";

    //  Broadcast action and extra prefixes.
    private static final String PODCAST34408_BROADCAST_ACTION_PREFIX = PODCAST34408_ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use this prefix, which lacks the "Podcast34408." part of the action prefix, so
     * listeners must read extras with these exact keys.
     */
    private static final String PODCAST34408_BROADCAST_EXTRA_PREFIX = "xyz.fenbetra.PlaylistManager.extra.";

    //  Intent extras.
    private static final String EXTRA_PLAYLIST_FILENAME = PODCAST34408_BROADCAST_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PODCAST34408_BROADCAST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PODCAST34408_BROADCAST_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PODCAST34408_BROADCAST_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PODCAST34408_BROADCAST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PODCAST34408_BROADCAST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PODCAST34408_BROADCAST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    //  Defaults for the extras.
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    //  Playlist object for the currently-loaded playlist.
    private static Playlist currentPlaylist;

    //  Local broadcast manager used to notify listeners.
    private LocalBroadcastManager broadcastManager;

    //  The object we use to load a playlist from persistent storage.
    private volatile Playlist.PlaylistLoader playlistLoader;

    //  The object we use to expand a playlist with metadata from string-array resources.
    private volatile Playlist.PlaylistExpander playlistExpander;

    //  Set when the user cancels the task.
    private volatile boolean cancelled;

    //  Current LoadStatus; it is also persisted so other classes can read it later.
    private volatile LoadStatus status;

    /**
     * Constructor.
     */
    public Podcast34408_PlaylistManager() {
        super("Podcast34408_PlaylistManager");
        // This is only the in-memory starting value. readStatus reads the persisted value, which
        // may have been left by an earlier run.
        status = LoadStatus.UNKNOWN;
    }

    /**
     * Create Intent to be started for loading a playlist from given filename.
     *
     * @param context Context
     * @param filename {@link String}
     * @return {@link Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(ACTION_LOAD_PODCAST34408, null, context, Podcast34408_PlaylistManager.class);
        startIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
        // accepted.
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    //  Prefix of this service's action strings.
    public static String getActionPrefix() {
        return PODCAST34408_ACTION_PREFIX;
    }

    /**
     * Load a playlist from a filename.
     *
     * @param filename {@link String}
     * @param maxAgeInMilliSeconds long
     * @return Playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {

        //  Create a new Playlist loader for this request.
        playlistLoader = new PlaylistLoader();
        // Returns null when the file is missing, unreadable, too old, cancelled or FAILED. On
        // cancel or FAILED no status is set here, so status stays LOADING as set by the caller.
        Playlist returnValue = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not count
                // toward the playlist's age.
                long currentSystemTimeInMillis = System.currentTimeMillis();

                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && playlistLoader.state != LoaderState.FAILED) {
                    //  We can use the loaded playlist if:
                    //  1)  maxAgeInMilliSeconds <= 0 (always ok to use), or
                    //  2)  0 <= msSinceLastWrite <= maxAgeInMilliSeconds
                    //  Otherwise the playlist is too old or the clock was changed.
                    long msSinceLastWrite = currentSystemTimeInMillis - playlistLoader.lastWriteMillis;
                    if (maxAgeInMilliSeconds <= 0
                            || (msSinceLastWrite >= 0 && msSinceLastWrite <= maxAgeInMilliSeconds)
                            ) {
                        //  Now that we've loaded the playlist, convert it to a readable Playlist object.
                        returnValue = new Playlist(playlistLoader, this);
                        setStatus(LoadStatus.FRESH);
                        // The audio service is told here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(returnValue);
                    } else {
                        //  The loaded playlist was too old.
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    /**
     * Read the persisted status of the playlist manager.
     *
     * @param context
     * @return LoadStatus
     */
    static LoadStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing was stored. A stored name that is not a LoadStatus
        // constant makes valueOf throw IllegalArgumentException.
        LoadStatus result = LoadStatus.UNKNOWN;

        //  Retrieve current status.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Internal helper method that broadcasts the ERROR status to all listening controllers.
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PODCAST34408_BROADCAST_ACTION_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is now, so every caller sets the failing status before
        // calling.
        broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Set the current playlist to another playlist object.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to a local file.
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename writes nothing and falls through to ERROR_SAVING plus an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                //  Open the file for private writing.
                DataOutputStream out = null;
                FileOutputStream fos;
                try {
                    playlistLoader.state = LoaderState.RUNNING;
                    fos = openFileOutput(filename, MODE_PRIVATE);
                    out = new DataOutputStream(new BufferedOutputStream(fos));

                    //  Write the data of this playlist to the stream.
                    playlistLoader.write(out);
                    playlistLoader.state = LoaderState.FINISHED;
                } catch (IOException e) {
                    playlistLoader.state = LoaderState.FAILED;
                    // Rethrown so the outer catch ends in ERROR_SAVING with no PLAYLIST_SAVED
                    // broadcast.
                    throw e;
                } finally {
                    if (out != null) try {
                        // Flushing pushes buffered bytes to the file before close. A failure here
                        // also ends in ERROR_SAVING.
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        throw e;
                    }
                }
                // Reached only when both the write and the close succeeded.
                setStatus(LoadStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PODCAST34408_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // This return skips the ERROR_SAVING tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the current status and persist it.
     *
     * @param status
     */
    private void setStatus(LoadStatus status) {
        // The field is updated first, so broadcasts sent from this thread carry the new status.
        this.status = status;

        //  Save status permanently, in case it is not consumed soon.
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on this worker thread, so the stored STATUS is
                // updated before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Getter method to retrieve the current playlist.
     *
     * @return Playlist object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check whether the persisted status is EXPANDING.
     *
     * @param context
     * @return true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Check whether the persisted status is LOADING or EXPANDING.
     *
     * @param context
     * @return true if a playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;

        final LoadStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand
        // may end in a save.
        if (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Check whether the persisted status is SAVING or EXPANDING.
     *
     * @param context
     * @return true if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        final LoadStatus status = readStatus(context);
        if (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Override Android Service onCreate() method.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because the service's Context is usable
        // only from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Override Android onDestroy method to cancel unfinished work.
     */
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so a running save is not
        // interrupted from here.
        if (status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.state == LoaderState.PENDING || playlistLoader.state == LoaderState.RUNNING)) {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == ExpanderState.PENDING
                                         || playlistExpander.state == ExpanderState.RUNNING)
                ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Override Android Service onHandleIntent() method.
     * Handles the load, expand, save and cancel actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PODCAST34408.equals(action)) {
                // LOADING is persisted before the read, so isLoading reports true while the file
                // is being read.
                setStatus(LoadStatus.LOADING);

                //  Load the playlist first from the local file, if it exists.
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing extra falls back to 24 hours. createLoadIntent always sets 0 instead.
                final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
                    // Checked after the read, so a cancel that arrived through onStartCommand
                    // during the read is reported as CANCELLED_LOADING, even if a playlist was
                    // produced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PODCAST34408_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "FILENAME", filename);
                            broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PODCAST34408_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers the reason: NOT_FOUND, STALE or ERROR_LOADING, or
                        // still LOADING when the loader ended FAILED without an exception.
                        broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "STATUS", status.name());
                        broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND_PODCAST34408.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                //  Get the current playlist.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String basePlaylistID;
                final String filename;
                final boolean saveAfterExpanding;
                if (basePlaylist != null) {
                    basePlaylistID = basePlaylist.id;
                    // All four ID extras are needed. A missing one defaults to 0, and
                    // getStringArray throws Resources.NotFoundException for ID 0.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Only an empty filename forces no save. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)?
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING):
                            DEFAULT_SAVE_AFTER_EXPANDING;

                    //  Do not expand if the user has already cancelled.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        //  Load the resources.
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new PlaylistExpander(basePlaylist.id, basePlaylist.items);
                            if (playlistExpander != null) {
                                //  Load the metadata that needs to be added to the basic metadata from string-array resources.
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] tracktypes = resources.getStringArray(trackTypesResID);
                                final PlaylistExpander playlistExpander =
                                        this.playlistExpander;
                                playlistExpander.trackIndex =
                                        basePlaylist.trackIndex;
                                playlistExpander.repeatMode =
                                        basePlaylist.repeatMode;
                                playlistExpander.trackPosition =
                                        basePlaylist.trackPosition;
                                playlistExpander.shuffleMode =
                                        basePlaylist.shuffleMode;
                                expandedPlaylist =
                                        playlistExpander.
                                                addTracks(files, titles, descriptions, tracktypes).
                                                build();
                            }
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                //  Some checking of cancel flags completion codes.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistID);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    //  Notify the audio service about the expanded base playlist.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (expandedPlaylist != null) {
                        //  Before broadcasting the new expanded current playlist, change the current playlist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PODCAST34408_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers see the expanded playlist as
                        // current.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PODCAST34408_BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    //  Save the new playlist to a local file if requested.
                    if (saveAfterExpanding) {
                        // The save runs after PLAYLIST_EXPANDED is sent, so listeners see that
                        // broadcast before the save's own PLAYLIST_SAVED or error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistID);
                    return;
                }
            } else if (ACTION_SAVE_PODCAST34408.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);

                //  Then save the current playlist to persistent storage.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL_PODCAST34408.equals(action)) {
                // The cancel work happens in onStartCommand. Here the cancel intent only leaves
                // the queue.
                return;
            }
        }
    }

    /**
     * Override Android Service onStartCommand() method.
     * A cancel request marks the task as cancelled, cancels the running
     * loader and expander and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PODCAST34408.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) playlistLoader.state = LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                // The cancel intent is still passed to super below and queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
