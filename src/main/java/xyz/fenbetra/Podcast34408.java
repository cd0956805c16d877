/*
 * Lists a podcast's episodes in a RecyclerView and controls their playback, download, caching and
 * sharing by sending intents to, and binding with, an audio playback service and an audio cache
 * service. onStart binds both services and registers four local broadcast receivers, and onStop
 * unbinds and unregisters them, so the service references and receivers are live only between
 * those calls. The playlist arrives asynchronously: onCreate asks the playlist manager service to
 * load or build it, and the manager's broadcasts install it in the adapter and pass it to the
 * audio service through syncPlaylist. A background CacheRefreshTask matches each item's cache
 * status to the files on storage and to the service's playback state, and each context menu group
 * runs one action on the row it was opened for.
 */
package xyz.fenbetra;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Shows the episodes of a podcast playlist and controls their playback, download and caching
 * through the audio and audio cache services.
 */
public class Podcast34408 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: 2 is the track info
     * alert and 3 is the indeterminate progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound request once the permission is granted.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // index of this activity in the activity class list
    int activityIndex = -1;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34408_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * The same string array is read in onCreate to find activityIndex by comparing full class
     * names.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onToolbarSwatchReady(int targetColor, int previousColor) {
        // A target color of -1 means no swatch color was found, so the previous toolbarColor is
        // kept.
        if (targetColor != -1) {
            toolbarColor = targetColor;
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so every instance of this activity shares it; when false, onCreateContextMenu leaves
     * out the download and download-and-play entries.
     */
    private static boolean showDownloadOptions = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    /**
     * The playlist the list shows; null until the playlist manager reports it loaded or onCreate
     * builds it directly, which is why most handlers check it first.
     */
    private Playlist playlist;
    private CacheController cacheController;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * These fields hold the data displayed about the audio track.  The data is presented to the user
     * in an alert dialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved in the instance state and reapplied after
     * the description text is filled in.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The sound request type (1 ringtone, 2 notification, 3 alarm) and the playlist index carried
     * across a permission request; -1 in both means none is pending, and every path that finishes
     * or abandons the request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    /**
     * Reloaded from the podcast preferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /*
     * Broadcasts from the services are handled by their matching BroadcastReceiver instance.
     * The receivers are registered by onStart() and unregistered by onStop().
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; all four receivers are registered and unregistered through it, so they
     * only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Whether the share item is added to the context menu and to the options menu.
     */
    private boolean shareEnabled = true;
    /**
     * Controls only the options menu: when false, onCreateOptionsMenu removes the share item
     * instead of showing it as an always-visible action.
     */
    private boolean shareActionEnabled = true;

    private int unsetMaskA = -536870913;
    private int unsetMaskB = -536870913;

    /**
     * Builds a PendingIntent that, when fired, sends a PLAY action to the audio service for the
     * given track index with player type 2 and the manager's action prefix. It carries a second
     * PendingIntent under the PLAYLIST_LOAD_INTENT extra, which asks the playlist manager to load
     * the saved playlist file. That inner intent takes its request code from RequestCodes.next(),
     * and the outer one uses the code the caller passes. The download-and-play menu action hands
     * the result to the cache service as the intent to fire after the download.
     */
    static PendingIntent buildPlayIntent (Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("xyz.fenbetra.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("xyz.fenbetra.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("xyz.fenbetra.extra.PLAYER_TYPE", 2);
        // With no playlist the id extra is left out.
        if (playlist != null)
            intent.putExtra("xyz.fenbetra.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("xyz.fenbetra.extra.PLAYLIST_MANAGER_PREFIX", Podcast34408_PlaylistManager.getActionPrefix());
        // A null or empty title is left out.
        if (title != null && !title.isEmpty())
            intent.putExtra("xyz.fenbetra.extra.TITLE", title);
        Intent loadIntent = Podcast34408_PlaylistManager.createLoadIntent(context, "Podcast34408_playlist.json");
        PendingIntent pendingLoad =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("xyz.fenbetra.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
        // With flags 0, an existing PendingIntent that has the same request code and an equal
        // intent is returned as is, with its old extras, so callers must vary the request code to
        // get a new one.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. With a non-empty
     * title, any non-empty author, album and date are added in parentheses, separated by commas,
     * and the uri follows after a space. For example title T, author A, album B and no date give
     * "T (A, B) uri", and title T alone gives "T uri". With no title the uri alone is used, and
     * with neither the wrapped text is empty.
     */
    private String buildTrackLabel (AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.author;
                String album = item.album;
                String date = item.date;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one detail exists, so a title with
                // no details stays bare.
                if (hasAuthor || hasAlbum || hasDate) {
                    String extra = title + " (";
                    if (hasAuthor) {
                        extra += author;
                        if (hasAlbum)
                            extra += ", " + album;
                        if (hasDate) {
                            // The date string is parsed to a Date and formatted with the date
                            // shown and month and weekday names abbreviated, in the device locale.
                            Date d = DateParser.parse(date);
                            extra += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            extra += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        extra += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = extra + ")";
                }
                // The title is non-empty on this path, so a single space always separates it from
                // the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out a ringtone, notification or alarm request (type 1, 2 or 3) for the playlist item
     * at index once write access to external storage is granted. The type and index are stored
     * first, because a permission result arrives later in onRequestPermissionsResult, which reads
     * the index back from permissionRequestArg. If the permission is already held, the sound is
     * set at once and the pending state is cleared. Otherwise either the rationale dialog or the
     * system prompt is shown, with the request type as the permission request code.
     */
    private void handleSoundRequest (final int requestType, final int index) {
        permissionRequestCode = requestType;
        permissionRequestArg = index;
        // Callers reach this only once canWriteSettings() is true, either directly or through
        // onActivityResult, so the storage permission here is needed in addition to the settings
        // permission.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons (see
                                // showPermissionRationale); only the positive button goes on to
                                // the system prompt, and any other button drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // ask the system for the permission
                                        ActivityCompat.requestPermissions(Podcast34408.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the rationale dialog counts as a refusal.
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        });
            } else {
                // No explanation needed, we can ask for the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Request types 1 to 3 map to the RingtoneManager types; any other value sets
                // nothing, but the pending state is still cleared below.
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum-age extra; onCreate passes one day, or 0 while a track info dialog or fetch is
     * being restored. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist (long maxAgeMillis) {
        // try to load the playlist; the adapter is connected to it when the playlist manager reports back
        Intent intent = new Intent(
                "xyz.fenbetra.Podcast34408.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast34408_PlaylistManager.class
        );
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.FILENAME", "Podcast34408_playlist.json");
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Whether the ringtone, notification sound and alarm sound context menu groups are handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Determines if we are starting our audio media player service.
     */
    private boolean serviceStarting;
    /**
     * Determines if we are bound to the audio media player service.
     */
    private boolean serviceBound;
    /**
     * Provides an interface to the player service once the service is bound.
     */
    private AudioService audioService;
    /**
     * Reconciles playlists once the audio service is bound. If the service already holds a
     * non-empty playlist that matches ours, its copy is adopted, because it holds the live
     * playback state. If it holds none, ours is handed over. A service playlist that does not
     * match is left alone. Then the cache is refreshed and any pending auto-play runs, with an
     * explicit AutoPlayTrack index taking priority over starting track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when the service is bound, we set our service reference.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The result of serviceRef.get() is null-checked below before anything uses it.
            audioService = (AudioService)(((ServiceBinder)iBinder).serviceRef.get());
            serviceBound = true;

            // Nothing is reconciled until the playlist is known; if the service connects first,
            // PlaylistManagerReceiver later syncs the list through syncPlaylist and updateAdapter.
            if (playlist != null && audioService != null) {
                Playlist servicelist = audioService.getPlaylist();
                if (servicelist != null && servicelist.size() != 0) {
                    if (playlist.matches(servicelist)) {
                        // our playlist is the same as the service's, which may have more recent state information
                        playlist = servicelist;
                        audioService.playerType = 2;
                        audioService.setPlayback(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicelist);
                    }
                } else {
                    // the service has no playlist, so tell it to use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayback(true);
                }

                // With our playlist in sync with the service's playlist, sync the cache state
                startCacheRefresh();

                // Auto-play runs here when the service connects after the playlist exists;
                // updateAdapter covers the opposite order. Both paths clear the flags, so the
                // auto-play is attempted only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects whether the
            // service is now on this playlist.
            supportInvalidateOptionsMenu();
        }
        /**
         * Called when the service is unbound, we reset our bound flag.
         */
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Determines if we are bound to the audio cache service.
     */
    private boolean cacheBound, cacheStarted;
    /**
     * Provides an interface to the cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Sets up the cache service once it is bound: the service is pointed at the shared cache file
     * and asked to check and load this activity's cache file, the adapter gets the service as its
     * cache controller, and a cache refresh is started. On disconnection the adapter's controller
     * is set to null, so rows no longer use the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService)(((ServiceBinder)iBinder).serviceRef.get());
            cacheBound = true;

            // onStart repeats the same two calls when the service is already bound, so both paths
            // leave the service on the same pair of files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.checkAndLoad("Podcast34408_cache.dat");

            // Playback is enabled on the audio service only when it already holds a playlist
            // matching this one.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                audioService.setPlayback(true);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(audioCacheService);

            startCacheRefresh();
        }
        @Override
        public void onServiceDisconnected (ComponentName className) {
            cacheBound = false;
            cacheController = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(null);
        }
    };

    /**
     * The most recently started refresh; onStop cancels only this one.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Updates the audio cache service to match the cache and playback status of the tracks in
     * the playlist.  The cache can change because the file system can change, or because a
     * download can finish.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Walks every playlist item, corrects its cache entry, and returns true if anything
         * changed so that onPostExecute redraws the list. A kept item whose file is missing, or
         * whose storage is not mounted, loses its keep flag. A downloaded item becomes kept if its
         * file exists and drops to NONE otherwise. When the audio service is bound, the walk also
         * starts queued downloads while a network is available, marks stale PLAYING or STREAMING
         * entries STOPPED, and sets the service's current item to STREAMING, PLAYING or PAUSED.
         * The loop checks isCancelled() on every step, so onStop can end it early.
         */
        @Override
        protected Boolean doInBackground(Void... ignore) {
            boolean didSomething = false;
            // onStop and onDestroy clear the fields while this may still run.
            final AudioCacheService audioCacheService = Podcast34408.this.audioCacheService;
            final AudioService audioService = Podcast34408.this.audioService;

            if (playlist != null && audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, because only the existence of cached files is
                // checked.
                boolean mediaExists = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean networkAvailable = NetworkChecker.isAvailable();

                if (audioService != null) {
                    // When the service is on another playlist, current is AudioItem.empty(), and
                    // the current-item block further down is also guarded by
                    // servicePlaylistMatched.
                    boolean servicePlaylistMatched = playlist.matches(audioService.getPlaylist());
                    AudioItem current = servicePlaylistMatched ? audioService.currentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index=0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String audioFile = item.uri;
                            boolean currentItem = item.isSame(current);
                            if (audioCacheService.hasItem(audioFile)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioFile);
                                // keep is checked before status, so a kept item can only be
                                // un-kept here and never reaches the DOWNLOADED branch.
                                if (cacheItem.keep) {
                                    if (!(mediaExists && cachedFileExists(cacheItem.fileName))) {
                                        // the file has disappeared; un-cache the item
                                        audioCacheService.setKeep(audioFile, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaExists && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setKeep(audioFile, true);
                                    } else {
                                        audioCacheService.setStatus(audioFile, CacheItem.Status.NONE);
                                    }
                                    didSomething = true;
                                }
                                // start any queued downloads as long as the network may be used
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are started only when a network is available
                                // and only for downloadable items that are not live streams.
                                if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!servicePlaylistMatched || !currentItem)) {
                                    audioCacheService.setStatus(audioFile, CacheItem.Status.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // Runs even for items with no cache entry, so the current item gets a
                            // status whenever the service is playing or paused; a service in any
                            // other state leaves the entry unchanged.
                            if (servicePlaylistMatched && currentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(audioFile, audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    didSomething = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioFile, CacheItem.Status.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-based keep and downloaded
                    // corrections run, and playback statuses are left untouched.
                    int count = playlist.size();
                    for (int index=0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String audioFile = item.uri;
                            if (audioCacheService.hasItem(audioFile)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioFile);
                                if (cacheItem.keep) {
                                    if (!(mediaExists && cachedFileExists(cacheItem.fileName))) {
                                        // the file has disappeared; un-cache the item
                                        audioCacheService.setKeep(audioFile, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mediaExists && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setKeep(audioFile, true);
                                    } else {
                                        audioCacheService.setStatus(audioFile, CacheItem.Status.NONE);
                                    }
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            }

            return didSomething;
        }
        @Override
        protected void onCancelled () {
        }
        @Override
        protected void onPostExecute (Boolean didSomething) {
            // Only a run that finished without cancellation and changed something triggers a
            // redraw, and the redraw covers every row.
            if (!isCancelled() && didSomething && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each call starts a new task with execute(), which uses AsyncTask's default executor and runs
     * tasks one at a time on recent Android versions. It is called from both service connections
     * and after a cache file loads, so several refreshes can queue up.
     */
    private void startCacheRefresh () {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null)
            cacheRefreshTask.execute();
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists. Called from the background task, it reads the
     * audioCacheService field rather than the task's local copy, so it returns false once onStop
     * has cleared the field.
     */
    private boolean cachedFileExists (String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A track index passed by the starting intent is played once the service and playlist are ready;
     * otherwise the first track is played when the activity is started fresh.
     */
    private boolean autoStartPending;
    /**
     * The AutoPlayTrack extra of the starting intent; -1 means no track was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and the current time view once per second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself one second later only while the service is playing, so it stops on
            // pause or stop; a null seek bar, which onStop sets, also ends it.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 from the service means there is none, and the time text then
                // shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * These fields capture important states of the playlist and the player views.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainedInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The last status or error text shown in the title view; it is saved in the instance state and
     * shown again in onCreate.
     */
    private String statusText;

    /**
     * Blinks the current time view.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible, so the scheduler's
            // interval sets the blink rate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Lower-cases the type name and appends a suffix, giving podcast_event.
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Send a message to the playlist manager to replace the current data with possibly newer data.
     */
    private void refreshPlaylist() {
        // Sends the manager a playlist built from a fixed key, manual expansion, the current
        // shuffle mode, repeat off and the episode item class. Then it passes the resource arrays
        // of track files, titles, descriptions and types for the manager to expand that playlist,
        // and asks for the result to be saved to the playlist file.
        Intent intent = new Intent(
                "xyz.fenbetra.Podcast34408.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast34408_PlaylistManager.class
        );
        Playlist.Builder listBuilder = new Playlist.Builder(this);
        listBuilder.key = "Podcast34408/podcast_playlist_843432_713938_34408";
        listBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        // The shuffle mode comes from the current playlist or the service, so a refresh keeps it.
        listBuilder.shuffleMode = currentShuffleMode();
        listBuilder.repeatMode = Playlist.RepeatMode.OFF;
        listBuilder.itemClassName = "xyz.fenbetra.Podcast34408_Episode";
        Playlist listSeed = listBuilder.build();
        // The seed goes into the manager's static current-playlist slot, the same slot
        // getCurrentPlaylist is read from when the EXPANDED broadcast arrives.
        Podcast34408_PlaylistManager.setCurrentPlaylist(listSeed);
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34408_track_files);
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34408_track_titles);
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34408_track_descriptions);
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34408_track_types);
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.FILENAME", "Podcast34408_playlist.json");
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until PLAYLIST_EXPANDED or an expansion error broadcast arrives.
        // onStop also hides it.
        showRefreshSpinner();
    }

    /**
     *
     * Set up the recycler view's adapter so that it displays the items of the playlist, then
     * start any pending automatic playback.
     *
     */
    private void updateAdapter () {
        // The first call creates a PlaylistAdapter for the playlist and the cache service, which
        // may still be null; later calls put the playlist and, if bound, the cache service into
        // the existing adapter. The list is then scrolled to the position savePlaylistState
        // stored. If the service is bound, any pending auto-play runs, but only when the service
        // is preparing or is paused on a different playlist, so a paused session of this playlist
        // is left alone.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // start a new adapter with our playlist
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheController(audioCacheService);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when no position has been saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both the playlist and the service nothing starts and the flags are kept, so
        // onServiceConnected can run the auto-play later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatched = playlist.matches(audioService.getPlaylist());
                // For example, a preparing service gets the requested track, while a service
                // paused on this same playlist is left as it is; either way the request is
                // cleared.
                if (audioService.isPreparing() || (audioService.isPaused() && !servicePlaylistMatched)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean servicePlaylistMatched = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !servicePlaylistMatched)) {
                    playTrack(0);
                }
            } else {
                // No auto-play was requested, so there is nothing to clear.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Picks the shuffle mode in priority order: the activity's playlist, then the audio service,
     * then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode () {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * 
     * Update the preferences with the list position and the playlist state.
     * 
     */
    private void savePlaylistState() {
        // Nothing is saved until the layout manager exists. When no row is fully visible, for
        // example in an empty list, the call returns -1 and 0 is stored instead.
        if (layoutManager != null) {
            int completeVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = completeVisible == -1 ? 0 : completeVisible;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored as the enum name, so whatever reads it back must use valueOf on
                        // the same enum.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread, here the main thread,
                    // from onPause and the refresh menu action.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the track that the service
     * is currently on.
     */
    private void syncPlaylist (Playlist newList) {
        // If the activity's playlist is not the service's object and differs from it in any
        // compared field, newList reaches the service only when the service's list matches it.
        // When it does, the service's current track is found in newList and made current there.
        // The service's player state is then copied into newList, and newList is handed to the
        // service with player type 2. For example, a service on an episode at index 4 of the old
        // list, where newList holds that episode at 6, leaves newList at index 6.
        if (audioService != null && newList != null) {
            Playlist servicelist = audioService.getPlaylist();
            if (servicelist != null) {
                Playlist.initialize();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicelist) {
                    if (current != null) {
                        // Any difference in identity, settings, feed url or items marks the two
                        // lists as different.
                        if (!ObjectUtils.areEqual(servicelist.key, current.key)
                                || !ObjectUtils.areEqual(servicelist.id, current.id)
                                || !ObjectUtils.areEqual(servicelist.title, current.title)
                                || !ObjectUtils.areEqual(servicelist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicelist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicelist.expandMode, current.expandMode)
                                || !ObjectUtils.areEqual(servicelist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicelist.itemClassName, current.itemClassName)
                                || !ObjectUtils.areEqual(servicelist.items, current.items)
                                || !ObjectUtils.areEqual(servicelist.feedUrl, current.feedUrl)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A changed list that the service's playlist does not match is never pushed to
                    // the service from here, so a different playlist that is playing stays in
                    // place.
                    if (!servicelist.matches(newList)) {
                        return;
                    }
                    int index = servicelist.getCurrentIndex();
                    // If the service's own index still points at its current item, that index is
                    // reused for newList as it is; otherwise the current item is searched for in
                    // newList.
                    if (index == -1 || !AudioItem.areSame(servicelist.getItem(index), audioService.currentItem())) {
                        AudioItem item = audioService.currentItem();
                        if (item != null) {
                            index = -1;
                            if (newList.items != null) {
                                int size = newList.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (item.equals(newList.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Falls back to matching by uri alone when no item is equal.
                            if (index == -1)
                                index = newList.indexOf(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newList's own
                    // current index unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                newList.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist, in which case newList is handed over
            // without any index mapping.
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Reacts to cache service broadcasts: a status change redraws the list, a reload of one of
     * this activity's cache files also reruns the cache refresh, deleting one of this playlist's
     * files shows a toast, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("xyz.fenbetra.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("xyz.fenbetra.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "xyz.fenbetra.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String trackURI = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if (trackURI != null && trackURI.length() > 0 && playlist != null) {
                    playlist.indexOf(trackURI);
                }
            } else if ("xyz.fenbetra.AudioCache.broadcast.DELETED".equals(action)) {
                String trackURI = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if (trackURI != null && trackURI.length() > 0 && playlist != null
                        && playlist.indexOf(trackURI) != -1) {
                    Toast.makeText(Podcast34408.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("xyz.fenbetra.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("xyz.fenbetra.extra.FILENAME");
                // Only the two cache files this activity uses trigger a refresh; loads of other
                // files are ignored.
                if (loadedFile != null && (loadedFile.equals("audio_cache.dat") ||
                        loadedFile.equals("Podcast34408_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("xyz.fenbetra.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("xyz.fenbetra.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("xyz.fenbetra.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast34408.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts only while the service's playlist matches this activity's, and
     * drops all others, errors included. A state change redraws every row, a position change moves
     * the seek bar and time text, and an error replaces the title text with its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("xyz.fenbetra.broadcast.STATE_CHANGED".equals(action)) {
                // update the list view which shows the playback state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("xyz.fenbetra.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the broadcast carries no position extra.
                    int position = intent.getIntExtra("xyz.fenbetra.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("xyz.fenbetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("xyz.fenbetra.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("xyz.fenbetra.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("xyz.fenbetra.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("xyz.fenbetra.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("xyz.fenbetra.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists that the playlist manager delivers. LOADED and EXPANDED both take the
     * manager's current playlist, force repeat OFF while keeping the shuffle mode, sync it into
     * the service and the adapter, and refresh the menu. LOADED also saves the list back, and
     * EXPANDED hides the refresh spinner. NOT_LOADED starts an expansion from resources, and a
     * failed or cancelled expansion hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist: true when the service has no playlist or matches the one being
                // replaced.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the old playlist's shuffle mode carries
                // over into the new one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedList = Podcast34408_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    // Sends the list, which now carries the synced index and player state, back to
                    // the manager's save action.
                    savePlaylist();
                    // Even when syncPlaylist declined to push the list, it is pushed here if the
                    // service had no playlist or matched the old version of this one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the track resource arrays.
                // That call shows the refresh spinner, which PLAYLIST_EXPANDED or an expansion
                // error hides again.
                refreshPlaylist();
            } else if ("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedList = Podcast34408_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("xyz.fenbetra.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a LoadStatus
                    // constant.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only expansion shows the spinner, so only an expansion that failed or was
                        // cancelled has to hide it.
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created on first use by setRepeatMode and reused afterwards, so repeated mode changes update
     * one toast instead of making new ones.
     */
    private Toast toast = null;

    /**
     * Positions are in milliseconds, as TimeFormatter.formatMillis expects.
     */
    static String formatTime (int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Looks the view up on first use and keeps it; if the layout has no such view, this does
     * nothing.
     */
    private void setCurrentTimeText (String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Sets up the list, finds this activity's index, restores the dialog and refresh state,
     * decides on auto-play and starts getting the playlist. An expandable playlist is loaded
     * asynchronously from the manager's saved file, while a non-expandable one is built directly
     * and shown. If the manager is already loading, no new request is made, and the spinner is
     * shown again if it is expanding.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34408_activity_title);
        // set up our view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // set up our activity index
        if (activityIndex == -1) {
            String [] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = this.getClass().getName();
            String classNamePrefix = this.getPackageName() + '.';
            int length = classNames.length;
            activityIndex = -1;
            for (int index=0; index < length; ++index) {
                if (myClassName.equals(classNamePrefix + classNames[index])) {
                    activityIndex = index;
                    break;
                }
            }
        }
        // Set when a track info fetch was in progress, which makes the playlist load below use a
        // maximum age of 0.
        boolean presenting = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            presenting = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        boolean startedFromNotification = false;
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start happens only on a fresh launch that did not come from a notification;
        // recreation with a saved state never starts playback by itself.
        autoStartPending = savedInstanceState == null && !startedFromNotification;
        if (!Podcast34408_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a fresh start loads with a one-day maximum age, while restoring a
                // track info dialog or a pending fetch uses 0.
                loadPlaylist(!showingTrackInfo && !presenting ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder listBuilder = new Playlist.Builder(this);
                listBuilder.key = "Podcast34408/podcast_playlist_843432_713938_34408";
                listBuilder = listBuilder.withContext(this);
                listBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                listBuilder.shuffleMode = currentShuffleMode();
                listBuilder.repeatMode = Playlist.RepeatMode.OFF;
                listBuilder.itemClassName = "xyz.fenbetra.Podcast34408_Episode";
                playlist = listBuilder.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
            if (Podcast34408_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Ads.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    private int rotation = -1;

    /**
     * When a stopped activity returns with an expandable playlist, ads are resumed, and the
     * manager's saved status decides the next step: EXPANDED reruns the expansion with its
     * spinner, SAVED reloads the file with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            Ads.resumeAds();
            LoadStatus status = Podcast34408_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Writes the dialog and refresh state under the keys onCreate reads back. The scroll offset is
     * written only while the info dialog is showing; otherwise no offset is saved and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Its presence tells onCreate that a fetch was in progress, which makes the playlist load
        // there use a maximum age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service, then starts and binds the cache service unless each is already
     * bound or binding, and registers the four broadcast receivers. The cache service is started
     * as well as bound, so it keeps running after onStop unbinds it; the audio service is only
     * bound here and is started by the play actions.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStarting stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playerIntent =
                    new Intent("xyz.fenbetra.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("xyz.fenbetra.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent =
                    new Intent("xyz.fenbetra.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT raises the cache service to the foreground priority level while this
            // activity is in the foreground.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.checkAndLoad("Podcast34408_cache.dat");
        }
        // Each null check stops a second onStart from registering a receiver twice; onStop sets
        // each one back to null after unregistering it.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("xyz.fenbetra.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("xyz.fenbetra.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("xyz.fenbetra.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("xyz.fenbetra.AudioCache.broadcast.DELETED");
            filter.addAction("xyz.fenbetra.AudioCache.broadcast.LOADED");
            filter.addAction("xyz.fenbetra.AudioCache.broadcast.CANCELLED");
            filter.addAction("xyz.fenbetra.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("xyz.fenbetra.broadcast.STATE_CHANGED");
            filter.addAction("xyz.fenbetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("xyz.fenbetra.broadcast.POSITION_CHANGED");
            filter.addAction("xyz.fenbetra.broadcast.TRACK_CHANGED");
            filter.addAction("xyz.fenbetra.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("xyz.fenbetra.SetRingtoneService.RINGTONE_SET");
            filter.addAction("xyz.fenbetra.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("xyz.fenbetra.Podcast34408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    /**
     * Saves the playlist unless the manager is still saving or expanding, cancels the cache
     * refresh, unbinds both services, asks the cache service to save, unregisters every receiver
     * and hides the spinner. requestSave receives the service reference before that reference is
     * set to null below.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast34408_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            // the service keeps playing after the user leaves the player
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheController(null);
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops the cached views so setStatusText looks the title view up again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position every time the activity leaves the foreground, so updateAdapter can
     * scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference
     * before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shows the message with OK and Cancel buttons that both call clickListener, which tells them
     * apart by its which argument; cancelListener handles the back key or a tap outside. The
     * negative button is set through the builder's params fields instead of setNegativeButton.
     */
    private void showPermissionRationale (
            String dialogMessage,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, clickListener);
        // cancel button with the same click listener
        builder.params.negativeButtonText = builder.params.context.getText(android.R.string.cancel);
        builder.params.negativeButtonListener = clickListener;
        builder.setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Finishes a track info fetch. It clears the task and the pending item, then on the main
     * thread removes the progress dialog, fills the track fields and shows the info dialog. With
     * stats, any note is added to the title after a blank line, and a multi-line listener block is
     * built from online status, current and unique listeners, peak, maximum and bitrate. Without
     * stats only the title and description are set. Artist, album and year are always cleared.
     */
    private void showTrackInfo (final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        // The work is posted to the main-thread handler, so the dialogs are changed on that thread
        // whichever thread calls this method.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    final String lineSeparator = System.getProperty("line.separator");
                    // The comparison is by identity with the ListenerStats.empty() instance.
                    if (stats != null && stats != ListenerStats.empty()) {
                        trackTitle = stats.getNote().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getNote() : item.title;
                        // A non-zero status is shown as online, and zero as offline.
                        String shoutcastWord = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
                        shoutcast =
                            shoutcastWord + lineSeparator
                            + listeners + lineSeparator
                            + peak + lineSeparator
                            + max + lineSeparator
                            + bitrate;
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * A uri that isNewHtml treats as already seen; it is restored from and saved to the instance
     * state.
     */
    private volatile String lastBadHtml;
    /**
     * The running info loader, if any; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    private InfoLoader trackInfoTask;
    /**
     * The item whose info is being fetched; saved as a Parcelable across recreation.
     */
    private AudioItem pendingItem;
    /**
     * False for null and for the remembered uri; any other uri counts as new.
     */
    private boolean isNewHtml (String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * True while the info dialog is showing; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Fills the info dialog before each showing and, for the progress dialog, starts the fetch for
     * pendingItem. In the info dialog, each section (artist, album, year, listener stats,
     * description) shows its heading, divider and text only when its string is non-empty;
     * otherwise all three are GONE. Live items are fetched as HTML unless their uri is the
     * remembered one, assets are read through an asset file descriptor, and other items use
     * TrackInfoLoader. With no pending item the progress dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog (int codeId, Dialog dialog) {
        super.onPrepareDialog(codeId, dialog);
        switch (codeId) {
            case DIALOG_TRACK_INFO : {
                if (showingTrackInfo && trackInfoView != null) {
                    // fill in or hide each section of the track info view
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView extra = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (extra != null) {
                            extra.setText(trackArtist);
                            extra.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (extra != null)
                            extra.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    extra = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (extra != null) {
                            extra.setText(trackAlbum);
                            extra.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (extra != null)
                            extra.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    extra = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (extra != null) {
                            extra.setText(trackYear);
                            extra.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (extra != null)
                            extra.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    extra = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (extra != null) { 
                            extra.setText(trackShoutcast);
                            extra.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (extra != null)
                            extra.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    extra = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (extra != null) {
                            extra.setText(trackDescription);
                            extra.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so the scroll
                            // happens after the newly set text has been laid out; only the
                            // description branch restores it.
                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (extra != null)
                            extra.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO : {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // For the remembered uri, no network fetch is made and the dialog opens
                        // straight away with empty stats.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            InfoLoader.Callback htmlCallback = new InfoLoader.Callback() {
                                @Override
                                public void onInfoLoaded(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }
                                @Override
                                public void onInfoCancelled() {
                                    // A cancelled fetch only clears the state; when the cancel
                                    // came from the progress dialog, its own cancel listener
                                    // removes the dialog.
                                    trackInfoTask = null;
                                    pendingItem = null;
                                }
                            };
                            HtmlInfoLoader htmlLoader = new HtmlInfoLoader(htmlCallback);
                            trackInfoTask = htmlLoader;
                            htmlLoader.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoLoader.Callback infoCallback = new InfoLoader.Callback() {
                            @Override
                            public void onInfoLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                            @Override
                            public void onInfoCancelled() {
                                trackInfoTask = null;
                                pendingItem = null;
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(infoCallback);
                            trackInfoTask = assetLoader;
                            try {
                                String assetFileName = item.uri;
                                // Assets are opened relative to the playlist folder when one is
                                // set; for example folder "audio" and uri "ep1.mp3" give
                                // "audio/ep1.mp3", and with no folder just "ep1.mp3".
                                String filePath = playlist.folder;
                                if (filePath != null && !"".equals(filePath)) 
                                    filePath += "/" + assetFileName;
                                else
                                    filePath = assetFileName;
                                // openFd throws an IOException for a missing asset or one stored
                                // compressed, which the catch below handles by clearing the state
                                // and removing the progress dialog.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetLoader.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // The removal is posted so that it runs after onPrepareDialog
                                // returns and the dialog has been shown.
                                if (handler != null) {
                                    handler.post(new Runnable() { 
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoLoader trackLoader = new TrackInfoLoader(infoCallback);
                            trackInfoTask = trackLoader;
                            trackLoader.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }
    /**
     * Builds each managed dialog once. The info dialog inflates its view into trackInfoView, which
     * onPrepareDialog and onSaveInstanceState reuse. The progress dialog's cancel listener cancels
     * the running loader and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog (int codeId) {
        switch (codeId) {
            case DIALOG_TRACK_INFO : {
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dlg, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(codeId);
            }
        }
    }

    /**
     * Runs on return from the system write-settings screen. If canWriteSettings() now holds, the
     * stored sound request continues into handleSoundRequest, which may still ask for storage
     * permission; otherwise the request is dropped. The resultCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    handleSoundRequest(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending sound request, explains why the permission is needed, and on OK opens the
     * system screen for managing write-settings access for the package in the uri. The outcome
     * returns through onActivityResult with REQUEST_WRITE_SETTINGS; Cancel or dismissal drops the
     * request.
     */
    private void requestWriteSettingsPermission (int requestType, int index) {
        permissionRequestCode = requestType;
        permissionRequestArg = index;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // let the user grant the permission in the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:xyz.fenbetra"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                });
    }
    /**
     * Stores the text for the instance state and shows it in the track title view, which is looked
     * up on first use; playTrack and onStop clear the cached view so it is looked up again.
     */
    private void setStatusText (String text) {
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    /**
     * Loads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        Ads.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the mode to the service and the playlist, saves its name under REPEAT_MODE in a
     * named shared preferences file, and shows msg in the reused toast when one is given; the menu
     * choices pass null and show nothing. A later playlist load or expansion sets the playlist's
     * repeat mode back to OFF.
     */
    private void setRepeatMode (final Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("xyz.fenbetra.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True when the bound service's playlist matches this activity's; it does not check whether
     * the service is actually playing.
     */
    private boolean isPlayingCurrentPlaylist () {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Makes trackIndex the current track, hands the playlist to the service, and starts the
     * service with a play intent that seeks to the progress stored in the cache, if there is any.
     * The item is looked up in the adapter's playlist, so nothing plays before updateAdapter has
     * attached one or while the service is unbound. If the activity is not yet bound, it binds
     * with the same intent.
     */
    private void playTrack (int trackIndex) {
        PlaylistAdapter adapter;
        AudioItem item;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        else
            item = null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayback(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("xyz.fenbetra.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A negative progress means none is stored, so no seek extra is added; 0 or more
                // is passed as it is.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("xyz.fenbetra.extra.SEEK_TO", progress);
            }
            startService(intent);
            // Forces setStatusText to look the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Request codes 1 to 3 come from handleSoundRequest; if storage permission was granted, the
     * sound is set for the index saved in permissionRequestArg. Any other code goes to the
     * superclass. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Replaces the refresh menu item with a progress view. If the menu has not been created yet,
     * the request is remembered in startProgressWhenActionReady and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshSpinner () {
        if (refreshMenuItem != null) {
            MenuItemCompat.setProgressActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner asked for before the menu existed is not
     * shown later.
     */
    private void hideRefreshSpinner () {
        if (refreshMenuItem != null)
            MenuItemCompat.clearActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop go straight to the service. Previous
     * and next go to the service only when it holds this playlist; otherwise they move the
     * playlist's own position and redraw the list. Shuffle toggles only the playlist's mode, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through setRepeatMode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playerIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("xyz.fenbetra.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("xyz.fenbetra.extra.PLAYER_TYPE", 2);
                    startService(playerIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.PlayAction.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The new mode is set on the activity's playlist only; the audio service is not
                // told directly here.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap asks for
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF : {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK : {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS : {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row through Ads.showAdThen, which is given an
     * ActivityLauncher for the intent. The playlist travels through the manager's static slot, not
     * the intent, and CLEAR_TOP closes any screens above an existing episode screen in the task.
     * Negative indices are ignored.
     */
    @Override
    public void onItemClick (int index) {

        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast34408_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast34408_PlaylistManager.setCurrentPlaylist(playlist);
        Ads.showAdThen(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action and the item id holds
     * the row position, which onContextItemSelected reads back. Downloadable remote items that are
     * not cached get download, stream, pause, stop and rewind entries, chosen by cache status and
     * by whether the service is on this row. Other items get play, pause, stop, rewind and delete
     * entries, chosen by the playlist's player state. With the cache service unbound only share
     * can appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isInCache(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.Status status = audioCacheService.getStatus(item.uri);
                        // For example, status NONE offers both download entries, and QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING offer neither; STREAMING offers only
                        // the plain download.
                        boolean downloadable = status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
                        if (downloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.Status.STREAMING)
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING)
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    CacheItem.Status streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = streamStatus != CacheItem.Status.STREAMING && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED && streamStatus != CacheItem.Status.PLAYING;
                    if (streamable)
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    // True when this exact row is current in the playlist the service holds,
                    // whatever the service's state.
                    boolean playing = audioService != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isAt(position);
                    if (playing && audioService.isPlaying()) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a service position past 0 for the active row, or stored
                    // progress in the cache for any other row.
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playing = audioService != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isAt(position);
                    // This branch reads the playlist's own playerState instead of asking the
                    // service.
                    AudioService.PlaybackState playerState = playlist.playerState;
                    if (!playing || playerState != AudioService.PlaybackState.Playing)
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    if (playing) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items actually in the cache.
                    if (item != null && audioCacheService.isInCache(item.uri))
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches context menu choices by group id, with the item id as the playlist index. Groups
     * 1 to 3 set a ringtone, notification or alarm sound after checking their allowed flags and
     * the write-settings permission; 4 shares and 6 shows track info. Groups 11 to 13 start, queue
     * or cancel downloads, and 14 and 15 play. Groups 16 to 18 pause, stop or rewind the row only
     * when the service is on it, and 19 deletes the download. Unknown groups and an item id of -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        boolean trackEvent = false;
        AudioItem item;
        // the item id is the index of the selected playlist item
        switch (groupId) {
            case 1 : {
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        handleSoundRequest(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2 : {
                if (notificationAllowed) {
                    if (canWriteSettings())
                        handleSoundRequest(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3 : {
                if (alarmAllowed) {
                    if (canWriteSettings())
                        handleSoundRequest(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4 : {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            // The text is sent as plain text with ACTION_SEND; if it is empty, the
                            // activity title is wrapped in listening_to instead.
                            String text = buildTrackLabel(item);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6 : {
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case 11: { // start playing when downloaded
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // PendingIntents that differ only in their extras count as the same one,
                        // so the request code from RequestCodes.next() is what tells this play
                        // intent apart from earlier ones.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                buildPlayIntent(this, playlist, itemId, item.title, requestCode);
                        if (pendingIntent != null) {
                            // When bound, the service is asked directly; when not, a DOWNLOAD
                            // intent carries the same uri, auto-play flag and play intent to the
                            // service, which startService also starts.
                            if (audioCacheService != null)
                                audioCacheService.downloadWithOptions(item.uri, false, true, pendingIntent);
                            else {
                                Intent intent =
                                        new Intent("xyz.fenbetra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("xyz.fenbetra.extra.FROM_URI", item.uri);
                                intent.putExtra("xyz.fenbetra.extra.AUTOPLAY", true);
                                intent.putExtra("xyz.fenbetra.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        trackEvent = true;
                    }
                }
                break;
            }
            case 12: { // download
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (audioCacheService != null)
                            audioCacheService.download(item.uri, false);
                        else {
                            Intent intent = new Intent("xyz.fenbetra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("xyz.fenbetra.extra.FROM_URI", item.uri);
                            intent.putExtra("xyz.fenbetra.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14 : // start streaming
            case 15 : { // play
                playTrack(itemId);
                trackEvent = true;
                break;
            }
            case 16 : { // pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act on the service only when it holds this playlist
                    // with this exact row current; otherwise pause and stop do nothing, and rewind
                    // resets just the stored progress.
                    boolean posBusy = playlist.matches(audioService.getPlaylist()) && playlist.isAt(itemId);
                    if (posBusy) {
                        audioService.playerType = 2;
                        audioService.setPlayback(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast34408.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17 : { // stop
                if (audioService != null && playlist != null) {
                    boolean posBusy = playlist.matches(audioService.getPlaylist()) && playlist.isAt(itemId);
                    if (posBusy) {
                        audioService.playerType = 2;
                        audioService.setPlayback(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast34408.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: { // rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean posBusy = playlist.matches(audioService.getPlaylist()) && playlist.isAt(itemId);
                    if (posBusy) {
                        audioService.playerType = 2;
                        audioService.setPlayback(true);
                        // Both the live position and the stored progress are reset, so a later
                        // play does not seek back to the old place.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        // reset progress bar within visible adapter views
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete download
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(item.uri);
                        else {
                            Intent intent = new Intent("xyz.fenbetra.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("xyz.fenbetra.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        if (trackEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * The refresh menu item while the menu exists and refreshing is offered; null otherwise, which
     * makes showRefreshSpinner defer the spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and shows a
     * deferred spinner now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the current track item is shown only while the service plays this playlist
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // A current index of -1 means the playlist has no current track.
                if (playlistPlaying && currentIndex != -1)
                    enable = true;
            }
            menuItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // items not handled here are passed on to the super class
        int itemId = menuItem.getItemId();
        boolean handled = false;
        Intent intent;
        switch (itemId) {
            // Opens the episode screen at the current index, or shows a toast when the service
            // does not hold this playlist or there is no current track; either way the item counts
            // as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playlistPlaying && currentIndex != -1) {
                        intent = new Intent(this, Podcast34408_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast34408_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved first, so the rebuilt list scrolls back to where the
                // user was.
                savePlaylistState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat menu choices pass no message, so no toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // While the service is active, the text is its current title, skipping the
                // no_track placeholder, plus the current item's uri. Otherwise the playlist's
                // current item is labelled, and the activity title is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.currentItem();
                    if (item != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast34408.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private boolean canWriteSettings () {
        boolean canWriteSettings;
        // Settings.System.canWrite exists from API 23 (M); on older versions the write-settings
        // permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Ask the set ringtone service to use the playlist item at the index as the given sound type.
     */
    private void setAsSound(int index, int soundType) {
        // Needs external storage that is mounted for writing; read-only storage does not count
        // here, unlike in the cache check. Live streams are refused, and ringtones are refused on
        // devices whose telephony reports no phone type, while a missing TelephonyManager counts
        // as a phone. Every refusal ends with a toast giving the reason, and success hands the
        // item, the playlist folder and the type to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        boolean mediaExists = Environment.MEDIA_MOUNTED.equals(state);
        if (mediaExists) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = list.isValidIndex(index) ? list.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager manager =
                            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // devices without a phone report PHONE_TYPE_NONE
                    boolean isPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("xyz.fenbetra.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("xyz.fenbetra.SetRingtoneService.AUDIO_FOLDER", list.folder);
                    ringtoneIntent.putExtra("xyz.fenbetra.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String soundTypeName(int soundType) {
        int stringResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE : {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                stringResId = R.string.alarm_sound;
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(stringResId);
    }

    /**
     * Saves the current playlist to the playlist file by putting it in the manager's static slot
     * and sending a SAVE action. The episode launch and the refresh seeding write to the same
     * slot, so the last writer wins. Completion arrives as PLAYLIST_SAVED, or as an ERROR with
     * ERROR_SAVING, and neither changes the UI.
     */
    private void savePlaylist () {
        Intent saveIntent =
            new Intent("xyz.fenbetra.Podcast34408.PlaylistManager.action.SAVE",
            null, this, Podcast34408_PlaylistManager.class);
        saveIntent.putExtra("xyz.fenbetra.PlaylistManager.extra.FILENAME", "Podcast34408_playlist.json");
        Podcast34408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
