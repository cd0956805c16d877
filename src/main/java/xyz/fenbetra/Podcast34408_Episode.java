/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * rewind, download, cancel, delete and share it. onStart takes the playlist from
 * Podcast34408_PlaylistManager when none is held, loads the track from saved state or the
 * launching intent, binds the playback and cache services and registers three local broadcast
 * receivers; onStop unbinds and unregisters them. Service callbacks and broadcasts funnel into
 * loadTrack, updateSeekBarAndPlayState, updateStatusText and updateCacheMenuItems, which redraw
 * the header, seek bar, buttons, status line and menu items. Shared state is trackIndex, playlist
 * and the two service references, which may be -1 or null while no track is loaded or a service is
 * unbound.
 */
package xyz.fenbetra;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import xyz.fenbetra.AudioService.PlaybackState;
import xyz.fenbetra.CacheItem.Status;

/**
 * The overrides at the top return fixed answers for analytics, toolbar and parent navigation;
 * everything after them keeps the episode screen in step with the bound playback service, the
 * cache service and their broadcasts.
 */
public class Podcast34408_Episode extends AndromoActivity {
    /**
     * Created in the instance initializer and used only to post the delayed status refresh that
     * follows a DELETED broadcast for the shown file.
     */
    private Handler handler;
    /**
     * Primary color from the toolbar swatch, stored only when onToolbarSwatchReady receives a
     * value other than -1, and painted onto the controls and header backgrounds.
     */
    private int activityToolbarColor;
    /**
     * Stays -1 until onCreate searches the class-name array; remains -1 when no entry matches, and
     * is then handed as is to ActivityTitles.get in loadTrack.
     */
    int activityClassIndex = -1;

    // Service connections
    private boolean cacheServiceBound;
    /**
     * The requested flag is set as soon as bindService is called and the bound flag only in the
     * connection callback; onStart checks both so a second start before the callback arrives does
     * not bind again. onStop clears both, but only when the service was actually bound.
     */
    private boolean cacheServiceBindRequested;
    /**
     * Null until the cache connection delivers the service, and null again after onStop or a
     * disconnect, which is why download and delete actions fall back to startService intents when
     * it is absent.
     */
    private AudioCacheService audioCacheService;

    private boolean serviceBound;
    /**
     * Also set by startPlaybackService when it binds with a PLAY intent, so onStart will not issue
     * a second bind while that one is pending.
     */
    private boolean serviceBindRequested;
    /**
     * Taken from the binder in audioServiceConnection; isCurrentPlaylistActive and
     * isPlayingThisTrack return false while it is null.
     */
    private AudioService audioService;

    // Cached controls
    private ImageButton playButton, pauseButton;
    /**
     * Container around the play and pause icons; updatePlayPauseButtons swaps its click listener
     * so tapping anywhere on it matches the visible icon.
     */
    private View buttonsView;

    /**
     * Progress and max are in milliseconds. onStop nulls this reference and
     * updateSeekBarAndPlayState re-finds it on every call, so other code reaches it through
     * getSeekBar.
     */
    private SeekBar seekBar;

    /**
     * Looked up on first use and nulled in onStop, so the view is found again after the activity
     * restarts.
     */
    private TextView statusTextView;
    private TextView timeCurrentView;

    private TextView timeTotalView;
    /**
     * Drives the paused-time blink; startBlink and stopBlink read and write its running flag,
     * handler, runnable and interval directly.
     */
    private BlinkScheduler blinkScheduler;
    /**
     * Next visibility the blink runnable will apply to the current-time view; it flips on every
     * run.
     */
    private boolean timeBlinkVisible;
    /**
     * Found lazily by hideDownloadProgress or the PROGRESS broadcast handler, then shown or hidden
     * from the byte counts.
     */
    private ProgressBar downloadProgress;

    // Data
    private int trackIndex = -1;
    /**
     * Comes from the playlist manager, from a new intent, or is replaced by the service's own
     * instance when the two match, so later reads of getCurrentIndex see what the service is
     * doing.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is overwritten in every onStart from PodcastPreferences; play clicks
     * and the plain Play context item pass it to startPlayback.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    // Receiver
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while registered: created and registered in onStart,
     * unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Menu items
    private boolean showShareOption = true;
    /**
     * Captured in onCreateOptionsMenu and null before the menu is inflated, so every visibility
     * update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * All three receivers register here, so only broadcasts sent inside this process through the
     * same manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Tint for the play and pause icons and the time, status, track and date texts; this starting
     * value is kept when applyTintColor gets -1 and the toolbar theme attribute does not resolve.
     */
    private int tintColor = -536870913;

    /**
     * Single listener instances, so updatePlayPauseButtons can switch buttonsView between them
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34408_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Static switch that gates the download entries in both the context menu and the options menu;
     * nothing in this class assigns it.
     */
    private static boolean downloadEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to compute activityClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Item ids 11 to 19 are the ones onCreateContextMenu adds. Most cases return directly; 14 and
     * 15 break and reach the trailing analytics call, and 11 breaks only when the current item
     * exists.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        case 11: {
            if (this.playlist != null) {
                AudioItem currentItem = playlist.getItem(this.trackIndex);
                if (currentItem != null) {
                    // A fresh request code is drawn for each pending play intent handed to the
                    // cache service, which can fire it once the download finishes.
                    int requestCode = RequestCodes.next();
                    PendingIntent autoPlay = Podcast34408.buildPlayIntent(this, playlist,
                            this.trackIndex, currentItem.title, requestCode);

                    if (this.audioCacheService != null) {
                        this.audioCacheService.downloadWithOptions(getCurrentFileUri(), false, true, autoPlay);
                    } else {
                        // Without a bound cache service the same download-and-play request goes
                        // through a DOWNLOAD intent carrying the source URI, AUTOPLAY true and the
                        // pending play intent.
                        intent = new Intent("xyz.fenbetra.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("xyz.fenbetra.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("xyz.fenbetra.extra.AUTOPLAY", true);
                        intent.putExtra("xyz.fenbetra.extra.AUTOPLAY_INTENT", autoPlay);
                        startService(intent);
                    }
                    break;
                }
            }
            return true;
        }
        case 12: {
            if (this.audioCacheService != null) {
                // Plain download without autoplay; the intent fallback sends AUTOPLAY false.
                this.audioCacheService.download(getCurrentFileUri(), false);
            } else {
                intent = new Intent("xyz.fenbetra.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("xyz.fenbetra.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("xyz.fenbetra.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        }
        case 13: {
            if (this.audioCacheService != null) {
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                this.audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        }
        case 14: {
            // The Stream item forces STREAM mode regardless of the saved preference.
            startPlayback(PlayMode.STREAM);
            break;
        }
        case 15: {
            startPlayback(this.playerMode);
            break;
        }
        case 16: {
            // Pause
            if (isPlayingThisTrack()) {
                // Pause only acts when the service holds this playlist and sits on the shown
                // track.
                pausePlayback();
            }
            return true;
        }
        case 17: {
            // Stop
            if (isCurrentPlaylistActive()) {
                // Stop goes through a STOP intent to the playback service even when it is bound.
                intent = new Intent("xyz.fenbetra.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
            return true;
        }
        case 18: {
            // Rewind
            if (isCurrentPlaylistActive()) {
                // Rewind seeks the service to 0 and clears the saved progress of the playlist's
                // current item; the seek bar and time text reset only when the service is on the
                // shown track.
                this.audioService.seekTo(0);

                if (this.audioCacheService != null) {
                    if (this.playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                }

                if ((getSeekBar() != null) && isPlayingThisTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        }
        case 19: {
            // Delete
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteCachedFile(getCurrentFileUri());
            } else {
                intent = new Intent("xyz.fenbetra.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("xyz.fenbetra.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }

        // Reached only from the cases that break out of the switch.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart so the receivers registered there have a manager to use.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34408_activity_title);

        // The controls stub is filled with the episode_controls layout; if inflating yields no
        // view the stub is hidden instead.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Both buttons get their own click listener and are registered for the context menu, so a
        // long press on either opens the episode actions.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }

        // Detect activity: position of the home activity within the class list
        if (this.activityClassIndex == -1) {
            int[] classArrays = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for (int arrayIndex = 0; arrayIndex < classArrays.length; arrayIndex++) {
                String[] classNames = getResources().getStringArray(classArrays[arrayIndex]);
                String prefix = getPackageName() + ".";
                for (int nameIndex = 0; nameIndex < classNames.length; nameIndex++) {
                    if ("xyz.fenbetra.Podcast34408".equals(prefix + classNames[nameIndex])) {
                        foundIndex = nameIndex;
                        break search;
                    }
                }
            }
            this.activityClassIndex = foundIndex;
        }

        if (savedInstanceState != null) {
            // Bundle.getInt yields 0 when the "Track" key is absent. The restored index is loaded
            // again in onStart once a playlist is available.
            this.trackIndex = savedInstanceState.getInt("Track");
            if ((this.playlist != null) && (this.trackIndex != -1)) {
                loadTrack(this.trackIndex);
            }
        }

        if (this.playlist != null) {
            if (this.trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent
                            .getIntExtra("TRACK_INDEX", -1);
                    this.playlist = Podcast34408_PlaylistManager
                            .getCurrentPlaylist();

                    loadTrack(index);
                }
            }
        }

        // The same content ad call is repeated in onDelayedAdLoad.
        Ads.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTintColor to derive the tint from the toolbar theme.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The menu is built only while the cache service is bound and a playlist exists; the first
        // branch covers a downloadable episode that is not yet cached, the second runs when there
        // is no playback service, and the third picks Play, Pause and Stop from the player state.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((this.audioCacheService != null) && (this.playlist != null)) {
            AudioItem currentItem = playlist.getItem(this.trackIndex);
            if ((currentItem != null) && currentItem.isDownloadable()
                    && !audioCacheService.isInCache(getCurrentFileUri())) {
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    // addMenuItem skips ids already present, so the same id added by two branches
                    // appears once.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (canPlay(getCurrentFileUri())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no playback service isPlayingThisTrack is false, so the condition
                // short-circuits before audioService is touched and Play is offered.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the seek bar is past zero; Delete only when the file is
            // in the cache.
            if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (this.audioCacheService.isInCache(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so onPrepareOptionsMenu and the update methods can toggle visibility
        // without searching the menu again.
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the action bar with its icon, or removed from the menu
        // entirely when sharing is off.
        if (this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        Ads.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast34408_PlaylistManager
                    .getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int trackIndex = intent
                    .getIntExtra("TRACK_INDEX",
                            -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Download and delete mirror the context actions and fall back to startService intents when
     * the cache service is unbound; preferences opens PodcastPreferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        }

        case R.id.download: {
            // Download
            if (this.audioCacheService != null) {
                this.audioCacheService.download(getCurrentFileUri(), false);
            } else {
                Intent intent = new Intent(
                        "xyz.fenbetra.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("xyz.fenbetra.extra.FROM_URI",
                        getCurrentFileUri());
                intent.putExtra("xyz.fenbetra.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        }
        case R.id.delete: {
            // Delete
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteCachedFile(getCurrentFileUri());
            } else {
                Intent intent = new Intent(
                        "xyz.fenbetra.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("xyz.fenbetra.extra.FROM_URI",
                        getCurrentFileUri());
                startService(intent);
            }
            return true;
        }
        case R.id.cancel_download: {
            // Cancel download
            if (this.audioCacheService != null) {
                this.audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        }
        case R.id.stop: {
            // Stop
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent("xyz.fenbetra.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        }
        case R.id.rewind: {
            // Rewind
            if (isCurrentPlaylistActive()) {
                this.audioService.seekTo(0);

                if (this.audioCacheService != null) {
                    if (this.playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                }

                if ((getSeekBar() != null) && isPlayingThisTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        }
        case R.id.goto_current_track: {
            // Go to current track
            int currentTrackIndex = -1;
            int messageResourceId = -1;

            if (this.playlist != null) {
                currentTrackIndex = this.playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    loadTrack(currentTrackIndex);
                } else {
                    messageResourceId = R.string.no_current_track;
                }
            } else {
                messageResourceId = R.string.error_no_playlist;
            }

            if (messageResourceId != -1) {
                Toast.makeText(this, messageResourceId,
                        Toast.LENGTH_LONG).show();
            }

            return true;
        }
        case R.id.share: {
            // Share
            String shareTitle = "";
            String artist = "";
            String album = "";
            String date = "";

            // Used when there is no playlist; the activity title is shared as is.
            String shareText = getTitle().toString();

            if (this.playlist != null) {
                AudioItem currentItem = playlist
                        .getItem(this.trackIndex);
                if (currentItem != null) {
                    shareTitle = currentItem.title;
                    String parens = "";

                    artist = currentItem.author;
                    album = currentItem.album;
                    date = currentItem.date;

                    boolean haveArtist = ((artist != null) && (artist.length() > 0));
                    boolean haveAlbum = ((album != null) && (album.length() > 0));
                    boolean haveDate = ((date != null) && (date.length() > 0));

                    if (haveArtist || haveAlbum || haveDate) {
                        parens = shareTitle + " (";

                        if (haveArtist) {
                            parens += artist;
                            if (haveAlbum) {
                                parens += ", " + album;
                            }

                            if (haveDate) {
                                Date songDate = DateParser.parse(date);
                                if (songDate != null) {
                                    parens += ", " + DateUtils
                                            .formatDateTime(
                                                    this,
                                                    songDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveAlbum) {
                            parens += album;
                            if (haveDate) {
                                Date songDate = DateParser.parse(date);
                                if (songDate != null) {
                                    parens += ", " + DateUtils
                                            .formatDateTime(
                                                    this,
                                                    songDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (haveDate) {
                            Date songDate = DateParser.parse(date);
                            if (songDate != null) {
                                parens += DateUtils
                                        .formatDateTime(
                                                this,
                                                songDate
                                                        .getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        shareTitle = parens + ")";
                    }

                    // The URI follows after a single space whenever an item exists, with or
                    // without the parenthesised part.
                    shareTitle = shareTitle + " ";
                    shareTitle += currentItem.uri;
                }

                shareText = shareTitle;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The final text is wrapped in the listening_to format string and offered to any app
            // that accepts plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(intent);
            return true;
        }
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service holds this playlist, the playlist has a
        // current index and that index differs from the shown track.
        if (this.gotoCurrentTrackItem != null) {
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean isPlaylistActive = this.playlist
                        .matches(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem
                        .setVisible(isPlaylistActive
                                && (currentIndex != -1)
                                && (currentIndex != this.trackIndex));
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download needs the episode downloadable, not cached and canDownload; cancel needs it
        // queued or downloading; delete needs it downloadable and cached. Without a cache service
        // or playlist all three are hidden.
        if (downloadEnabled && (this.audioCacheService != null)
                && (this.playlist != null)) {
            String uri = getCurrentFileUri();

            AudioItem currentItem = playlist.getItem(this.trackIndex);
            boolean downloadable = ((currentItem != null)
                    && currentItem.isDownloadable()
                    && !this.audioCacheService.isInCache(uri));

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(downloadable
                        && canDownload(uri));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable
                        && isQueuedOrDownloading(uri));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable()
                        && this.audioCacheService
                                .isInCache(getCurrentFileUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under "Track" for onCreate to read back after the activity is recreated.
        savedInstanceState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start: the playlist is fetched if absent, the track is loaded from
        // trackIndex or the intent, services are bound, receivers registered and the seek bar
        // refreshed. Loading happens before the services connect, so the connection callbacks redo
        // the cache-dependent parts.
        if (this.playlist == null) {
            this.playlist = Podcast34408_PlaylistManager
                    .getCurrentPlaylist();
        }

        if (this.playlist != null) {
            int trackIndex = -1;

            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent
                            .getIntExtra("TRACK_INDEX",
                                    -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start so a preference change made on the preferences screen applies on
        // return.
        this.playerMode = PodcastPreferences
                .getDefaultPlayMode(this);

        // The playback service is bound with a START action and player type 2, the same value
        // startPlayback sets and the receivers and connection compare against.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("xyz.fenbetra.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("xyz.fenbetra.extra.PLAYER_TYPE",
                    2);
            bindService(intent, this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceBindRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it until it is stopped.
            this.cacheServiceBindRequested = true;
            Intent intent = new Intent("xyz.fenbetra.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);

            bindService(intent, this.cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the cache service is already bound, the two cache files are set and loaded
            // again without a new bind.
            if (this.cacheServiceBound) {
                if (this.audioCacheService != null) {
                    this.audioCacheService
                            .setCurrentFile("audio_cache.dat");
                    this.audioCacheService.checkAndLoad("Podcast34408_cache.dat");
                }
            }
        }

        // Receivers are created only when null, which after onStop nulls them means once per
        // start.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "xyz.fenbetra.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("xyz.fenbetra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter
                    .addAction("xyz.fenbetra.broadcast.POSITION_CHANGED");
            audioServiceFilter
                    .addAction("xyz.fenbetra.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("xyz.fenbetra.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter(
                    "xyz.fenbetra.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("xyz.fenbetra.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("xyz.fenbetra.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("xyz.fenbetra.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter(
                    "xyz.fenbetra.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter
                    .addAction("xyz.fenbetra.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter
                    .addAction("xyz.fenbetra.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter
                    .addAction("xyz.fenbetra.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter
                    .addAction("xyz.fenbetra.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("xyz.fenbetra.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addAction("xyz.fenbetra.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("xyz.fenbetra.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        // Re-finds the seek bar and, while the playback service is still unconnected, does nothing
        // more; the connection callback calls it again.
        updateSeekBarAndPlayState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is asked to save before the service reference is dropped below.
        AudioCacheService.requestSave(this, this.audioCacheService);

        // Unbinding happens only for a completed bind; the service fields are cleared so later
        // code sees them as absent.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindRequested = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Dropped views are re-found lazily after the next start.
        this.statusTextView = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no primary color was found, in which case the backgrounds keep their current
        // color; the secondary color still goes to applyTintColor, where -1 falls back to the
        // theme.
        if (primaryColor != -1) {
            this.activityToolbarColor = primaryColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.activityToolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.activityToolbarColor);
            }
        }

        applyTintColor(secondaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * False while unbound; true for any status other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING, such as NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String file) {
        if (this.audioCacheService == null) {
            return false;
        }

        Status cacheStatus = this.audioCacheService.getStatus(file);
        return ((cacheStatus != Status.QUEUED) && (cacheStatus != Status.DOWNLOADING)
                && (cacheStatus != Status.DOWNLOADED) && (cacheStatus != Status.PLAYING));
    }

    /**
     * Decides whether the Stream item is offered: false while unbound, and false while the file is
     * streaming, downloading, downloaded, playing or paused.
     */
    private boolean canPlay(String file) {
        if (this.audioCacheService == null) {
            return false;
        }

        Status cacheStatus = this.audioCacheService.getStatus(file);
        return ((cacheStatus != Status.STREAMING)
                && (cacheStatus != Status.DOWNLOADING)
                && (cacheStatus != Status.DOWNLOADED)
                && (cacheStatus != Status.PLAYING) && (cacheStatus != Status.PAUSED));
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty file never matches, so the "" returned by getCurrentFileUri when no item is
     * loaded cannot match an empty broadcast value.
     */
    private boolean isCurrentFile(String file) {
        if ((file != null) && (file.length() > 0)) {
            String currentFile = getCurrentFileUri();
            if (file.equals(currentFile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the playback service is bound, a playlist is loaded and Playlist.matches says
     * the service holds the same one.
     */
    private boolean isCurrentPlaylistActive() {
        return ((this.audioService != null)
                && (this.playlist != null) && playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Narrows isCurrentPlaylistActive to the service sitting on the shown track index.
     */
    private boolean isPlayingThisTrack() {
        return isCurrentPlaylistActive()
                && (this.audioService.currentIndex == this.trackIndex);
    }

    /**
     * False while unbound; true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (this.audioCacheService == null) {
            return false;
        }

        Status cacheStatus = this.audioCacheService.getStatus(file);
        return ((cacheStatus == Status.QUEUED)
                || (cacheStatus == Status.DOWNLOADING));
    }

    private void loadTrack(int trackIndex) {
        // An index with no item leaves everything unchanged, trackIndex included. Otherwise the
        // header is filled first, then cache status, saved progress, duration and menus, and
        // finally the parts that depend on the player state.
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateString = item.date;

                String artistText = "";

                // A parsable date becomes an abbreviated relative phrase measured from now at
                // minute resolution; an unparsable one is shown raw and a missing one hides the
                // date view.
                if ((dateString != null) && (dateString.length() > 0)) {
                    Date dateTime = DateParser.parse(dateString);
                    Date now = new Date();

                    if (dateTime != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(dateTime.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                                .toString();

                    } else {
                        dateString = item.date;
                    }

                }
                else {
                    dateString = "";
                }

                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (this.playlist != null)) {
                    // The counter is 1-based: trackIndex 0 in a 12-item playlist renders the
                    // x_of_y string with 1 and 12.
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(text);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if ((dateString == null) || (dateString.length() <= 0)) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }

                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // Only a null description is replaced by the no_description text; an empty one
                    // is shown empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                if (artistText.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache first. The progress bar is hidden unless the cache
                // reports DOWNLOADING; an unbound cache counts as NONE, so it is hidden then too.
                updateCacheStatus(item.uri);
                String fileUri = item.uri;
                Status currentStatus = ((this.audioCacheService != null) ?
                        audioCacheService.getStatus(fileUri) : Status.NONE);
                if (currentStatus != Status.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Saved progress is applied before the duration; with no service position yet this
                // is what the seek bar shows.
                restoreProgress(item.uri);

                // Duration is in seconds and the seek bar in milliseconds: 1800 seconds gives a
                // max of 1,800,000. With no positive duration the total time and max keep the
                // values from the previous track.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItemVisibility();
                updateCacheMenuItems();

                // These branches repeat the handling of a STATE_CHANGED broadcast so a freshly
                // loaded track shows the current player state at once.
                if (this.audioService != null) {
                    updatePlayPauseButtons(this.audioService.isPlaying());
                    AudioService.PlaybackState audioState = this.audioService.getPlayerState();

                    if (audioState == PlaybackState.Playing) {
                        updateSeekBarAndPlayState();
                        stopBlink();
                        Status status = resolveCacheStatus(getCurrentFileUri(), Status.PLAYING);
                        updateStatusText(status);
                    } else if (audioState == PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(Status.PAUSED);
                    } else if (audioState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        Status status = resolveCacheStatus(getCurrentFileUri(), Status.STOPPED);
                        updateStatusText(status);
                    } else if (audioState == PlaybackState.Preparing) {
                        stopBlink();
                        if ((this.playlist != null)) {
                            AudioItem playingItem = playlist.getItem(this.trackIndex);
                            if ((playingItem != null) && playingItem.isDownloadable()) {
                                // Buffering is shown only for downloadable items that are not yet
                                // in the cache, or when the cache service is unbound.
                                if ((this.audioCacheService == null) || !this.audioCacheService.isInCache(playingItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // Analytics
                getActivityTitleForAnalytics();

                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (");
                sb.append(ActivityTitles.get(this, this.activityClassIndex));
                sb.append(")");
            }
        }
    }

    private void pausePlayback() {
        // Same test as isPlayingThisTrack. The cache status is set to PAUSED before the PAUSE
        // intent goes to the playback service.
        if (isCurrentPlaylistActive() && (this.audioService.currentIndex == this.trackIndex)) {
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(getCurrentFileUri(), Status.PAUSED);
            }

            Intent intent = new Intent("xyz.fenbetra.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            this.startService(intent);
        }
    }

    private Status resolveCacheStatus(String fileUri, Status defaultValue) {
        // NONE, or an unbound cache, yields the given default; any other status wins, so a
        // downloaded file that is playing shows DOWNLOADED rather than PLAYING.
        Status cacheStatus = ((this.audioCacheService != null) ?
                this.audioCacheService.getStatus(fileUri)
                : Status.NONE);

        if (cacheStatus == Status.NONE) {
            cacheStatus = defaultValue;
        }
        return cacheStatus;
    }

    private void applyTintColor(int newColor) {
        // -1 resolves the text color of the toolbar theme; if that attribute does not resolve,
        // tintColor keeps its previous value. The resulting tint is then applied to the icons with
        // SRC_IN and to the time, status, track and date texts.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                this.tintColor = newColor;
            }
        } else {
            this.tintColor = newColor;
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.tintColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
        // Skips ids already in the menu so repeated adds do not create duplicates.
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringResId);
        }
    }

    private int getSeekPosition() {
        // Milliseconds from the seek bar, or 0 when the seek bar is not in the layout.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    private void hidePlayingTrack() {
        // Used when a state broadcast concerns another player or track: the seek bar and time
        // reset, Play is shown and the blink stops.
        resetSeekBar();
        updatePlayPauseButtons(false);
        stopBlink();
    }

    private void restoreProgress(String fileUri) {
        if (this.audioCacheService != null) {
            // Only a positive saved position is applied; 0 leaves the seek bar as it is.
            int progress = this.audioCacheService.getProgress(fileUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentTime);
        }
    }

    private void setStatusText(String statusText) {
        if (this.statusTextView == null) {
            this.statusTextView = findViewById(R.id.status_text);
        }
        if (this.statusTextView != null) {
            this.statusTextView.setText(statusText);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.timeTotalView == null) {
            this.timeTotalView = findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(totalTime);
        }
    }

    // Starts blinking the current time while paused
    private void startBlink() {
        if (this.blinkScheduler != null) {
            BlinkScheduler scheduler = this.blinkScheduler;
            // The running flag keeps a second call from posting the runnable again before
            // stopBlink clears it.
            if (!scheduler.running) {
                scheduler.handler.postDelayed(scheduler.runnable, scheduler.interval);
                scheduler.running = true;
            }
        }
    }

    private void startPlayback(PlayMode playMode) {
        // Nothing happens unless a playlist is loaded and trackIndex is valid in it. The cases are
        // tried in order: cached or downloading, cache unbound, in the cache, STREAM mode, then
        // download and play.
        if ((this.playlist != null) && this.playlist.isValidIndex(trackIndex)) {
            if (this.audioService != null) {
                // The service receives this playlist and player type 2 before any PLAY intent, so
                // the TRACK_INDEX extra refers to this playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setPlayback(true);
            }

            Intent intent;
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if ((currentItem != null)) {
                if (currentItem.isCached() || currentItem.isDownloading()) {
                    intent = new Intent("xyz.fenbetra.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("xyz.fenbetra.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("xyz.fenbetra.extra.PLAYER_TYPE",
                            2);
                    // The seek bar position goes to the service as SEEK_TO and is also stored as
                    // the cache progress for this URI.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("xyz.fenbetra.extra.SEEK_TO", seekPosition);
                    if (this.audioCacheService != null)
                        this.audioCacheService.setProgress(currentItem.uri, seekPosition);

                    updateStatusText(Status.PLAYING);
                    startPlaybackService(intent);
                    return;

                } else if (currentItem.isStreamable() || !currentItem.isDownloadable()) {
                    return;
                } else if (this.audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (this.audioCacheService.isInCache(currentItem.uri)) {
                    intent = new Intent("xyz.fenbetra.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("xyz.fenbetra.extra.TRACK_INDEX",
                            this.trackIndex);
                    intent.putExtra("xyz.fenbetra.extra.PLAYER_TYPE",
                            2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("xyz.fenbetra.extra.SEEK_TO", seekPosition);
                    this.audioCacheService.setProgress(currentItem.uri, seekPosition);

                    // STREAMING is shown when the service's current item is this file and it is
                    // streaming; anything else shows PLAYING.
                    Status currentStatus = (((this.audioService != null)
                            && isCurrentFile(this.audioService.currentItem().uri)
                            && this.audioService.isStreaming()) ?
                            Status.STREAMING
                            : Status.PLAYING);
                    updateStatusText(currentStatus);

                    startPlaybackService(intent);
                    return;
                } else {
                    if (playMode == PlayMode.STREAM) {
                        intent = new Intent("xyz.fenbetra.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("xyz.fenbetra.extra.TRACK_INDEX",
                                this.trackIndex);
                        intent.putExtra("xyz.fenbetra.extra.PLAYER_TYPE",
                                2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("xyz.fenbetra.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(currentItem.uri, seekPosition);

                        // The defaults are reversed here: PLAYING only when the service is already
                        // playing this file, STREAMING otherwise.
                        Status currentStatus = (((this.audioService != null)
                                && isCurrentFile(this.audioService.currentItem().uri)
                                && this.audioService.isPlaying()) ?
                                Status.PLAYING
                                : Status.STREAMING);
                        updateStatusText(currentStatus);

                        startPlaybackService(intent);
                        return;

                    } else if (canDownload(currentItem.uri)) {
                        String uri = currentItem.uri;
                        if ((uri != null) && (uri.length() > 0)) {
                            // The download starts only when NetworkChecker reports the network
                            // available; the seek position is saved first, and the pending play
                            // intent lets the cache service start playback after the download. A
                            // failed start shows a toast.
                            if (NetworkChecker.isAvailable()) {
                                this.audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                boolean success = this.audioCacheService.downloadWithOptions(uri, false, true,
                                        Podcast34408.buildPlayIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next()));
                                if (!success) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        return;

                    } else {
                        return;
                    }
                }
            }
        }
    }

    private void startPlaybackService(Intent intent) {
        // The intent both starts the service and, when not yet bound, binds it so the connection
        // callback refreshes the screen; when already bound the refresh happens here.
        startService(intent);
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarAndPlayState();
        }
    }

    // Stops blinking and leaves the current time visible
    private void stopBlink() {
        // Requires the current-time view; without it the scheduler is left as it was.
        if ((this.blinkScheduler != null) && (this.timeCurrentView != null)) {
            BlinkScheduler scheduler = this.blinkScheduler;
            scheduler.handler.removeCallbacks(scheduler.runnable);
            scheduler.running = false;
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * downloadable means the episode is downloadable and not yet in the cache. The options
     * menu is invalidated only when at least one visibility actually changed, which avoids
     * needless rebuilds on every broadcast.
     */
    private void updateCacheMenuItems() {
        boolean updated = false;

        if ((this.audioCacheService != null) && (this.playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem currentEpisode = this.playlist.getItem(this.trackIndex);
            boolean downloadable = ((currentEpisode != null)
                    && currentEpisode.isDownloadable()
                    && !this.audioCacheService.isInCache(uri));

            if (this.downloadItem != null) {
                boolean newVisibility =
                        (downloadable && canDownload(uri));

                boolean visible = this.downloadItem.isVisible();
                if (visible != newVisibility) {
                    updated = true;
                    this.downloadItem.setVisible(newVisibility);
                }
            }

            if (this.cancelDownloadItem != null) {
                // Here only DOWNLOADING shows the cancel item, while onPrepareOptionsMenu also
                // counts QUEUED.
                boolean newVisibility =
                        (downloadable
                                && ((this.audioCacheService != null) && (this.audioCacheService
                                        .getStatus(uri) == Status.DOWNLOADING)));

                boolean visible = this.cancelDownloadItem
                        .isVisible();
                if (visible != newVisibility) {
                    updated = true;
                    this.cancelDownloadItem.setVisible(newVisibility);
                }
            }

            if (this.deleteItem != null) {
                boolean newVisibility = ((currentEpisode != null) && currentEpisode.isDownloadable()
                        && this.audioCacheService
                                .isInCache(getCurrentFileUri()));

                boolean visible = this.deleteItem.isVisible();
                if (visible != newVisibility) {
                    updated = true;
                    this.deleteItem.setVisible(newVisibility);
                }
            }
        } else {
            if ((this.downloadItem != null)
                    && this.downloadItem.isVisible()) {
                updated = true;
                this.downloadItem.setVisible(false);
            }
            if ((this.cancelDownloadItem != null)
                    && this.cancelDownloadItem.isVisible()) {
                updated = true;
                this.cancelDownloadItem.setVisible(false);
            }
            if ((this.deleteItem != null) && this.deleteItem.isVisible()) {
                updated = true;
                this.deleteItem.setVisible(false);
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    private String getCurrentFileUri() {
        // Returns "" when there is no playlist or the index has no item, which the URI comparisons
        // in the receivers never match.
        if (this.playlist != null) {
            AudioItem currentItem = playlist.getItem(this.trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }

        return "";
    }

    private void resetSeekBar() {
        // The time text resets to "0:00" even when the seek bar is missing.
        if (getSeekBar() != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateCacheStatus(String fileUri) {
        // Does nothing while the cache service is unbound.
        if (this.audioCacheService != null) {
            Status cacheStatus =
                    this.audioCacheService.getStatus(fileUri);
            updateStatusText(cacheStatus);
        }
    }

    private void updateGotoItemVisibility() {
        // Visible only when the service is on this playlist and its current index is not the shown
        // track; the menu is invalidated only when the visibility changes.
        if (this.gotoCurrentTrackItem != null) {
            boolean newVisibility = false;
            boolean currentVisibility = this.gotoCurrentTrackItem.isVisible();

            if ((this.audioService != null) && (this.trackIndex != -1)
                    && isCurrentPlaylistActive()) {
                if ((this.playlist != null)
                        && (this.playlist.getCurrentIndex() != this.trackIndex)) {
                    newVisibility = true;
                }
            }

            if (currentVisibility != newVisibility) {
                this.gotoCurrentTrackItem.setVisible(newVisibility);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateSeekBarAndPlayState() {
        // Two sources are used: the live service position and duration when the service is ready
        // on the shown track, otherwise the progress saved in the cache for the item.
        int currentPosition = 0;
        String timeText = "0:00";

        // Re-looked up on every call, restoring the reference onStop nulled.
        this.seekBar = findViewById(R.id.seekbar);
        if ((this.seekBar != null) && (this.audioService != null)) {
            boolean isThisPlaylistAlreadySet =
                    (this.playlist != null && playlist.matches(this.audioService.getPlaylist()));
            boolean isThisTrack = isThisPlaylistAlreadySet
                    && (this.audioService.currentIndex == this.trackIndex);
            if (this.audioService.isReady() && isThisTrack) {
                // The service duration is in milliseconds, matching the seek bar units used by
                // progressUpdater and POSITION_CHANGED.
                seekBar.setMax(this.audioService.getDuration());
                currentPosition = this.audioService.getPosition();
                if (currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.formatMillis(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                int duration = this.audioService.getDuration();
                timeText = ((duration > 0) ?
                        TimeFormatter.formatMillis(duration) : "0:00");
                setTotalTime(timeText);

                if (this.audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop only while playing.
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = ((this.playlist != null) ?
                        playlist.getItem(this.trackIndex) : null);
                if ((this.audioCacheService != null) && (currentItem != null)) {
                    currentPosition = this.audioCacheService
                            .getProgress(currentItem.uri);
                    if (currentPosition > 0) {
                        this.seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.formatMillis(currentPosition);

                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                } else {
                    // Without a cache service or item the bar resets but the time text is left
                    // untouched.
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call.
            this.seekBar
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            // Only user drags act. The service seeks only when it is on this
                            // track, but the position is stored as cache progress either way, so a
                            // later play starts there.
                            if (fromUser && (audioService != null)) {
                                boolean isPlaylistActive = (playlist != null && playlist.matches(audioService
                                        .getPlaylist()));
                                if (isPlaylistActive && (audioService.currentIndex == trackIndex)) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.formatMillis(progress));
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentFileUri(), progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // Pause shows only when the service is playing and it is this track.
            updatePlayPauseButtons(this.audioService.isPlaying() && isThisTrack);
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes out of the binder's serviceRef; when that yields null the bound
            // flag stays false and nothing else happens.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBarAndPlayState();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist receives ours; a matching one replaces ours so both
                // share the service's instance; a different one is replaced only when its player
                // is not preparing, playing or paused, so an active playlist keeps running.
                boolean needsToSetPlaylist = false;
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    needsToSetPlaylist = true;
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.playerState != PlaybackState.Preparing)
                            && (servicePlaylist.playerState != PlaybackState.Playing)
                            && (servicePlaylist.playerState != PlaybackState.Paused)) {
                        needsToSetPlaylist = true;
                    }
                }
                if (needsToSetPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // A service paused on the shown track resumes the time blink when the activity
                // reconnects.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
                        && (audioService.state == PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSame(audioService.currentItem())) {
                        startBlink();
                    }
                }

            } else {
                // With no playlist yet, the service's playlist is adopted when its player type is
                // 2 and its activity name equals this class or contains the stored fragment, and
                // its current track is loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isValidPlaylist = (servicePlaylist != null && servicePlaylist.size() > 0);

                if (isValidPlaylist) {
                    boolean isCorrectPlayer =
                            (audioService.getPlayerType() == 2);

                    if (isCorrectPlayer) {
                        String activityName = Podcast34408_Episode.this.getClass().getName();
                        String activityNameFragment = servicePlaylist.activityNameFragment;
                        boolean isCorrectPlaylist = ((activityName.equals(servicePlaylist.activityName))
                                || (activityName.contains(activityNameFragment)));

                        if (isCorrectPlaylist) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The bound flag is set even if the reference yields null; the work below runs only
            // for a real service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService
                        .setCurrentFile("audio_cache.dat");
                // Both cache files are loaded each time the service connects; the LOADED broadcast
                // for either name refreshes the menu items.
                audioCacheService.checkAndLoad("Podcast34408_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Saved progress is restored only when the playback service is not on this
                        // track, since otherwise the live position already set the seek bar.
                        boolean serviceOnThisTrack = ((audioService == null) ? false :
                                playlist.matches(audioService.getPlaylist())
                                && (audioService.currentIndex == trackIndex));
                        if (!serviceOnThisTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            // While playing, a tap on the container pauses and only the pause icon shows;
            // otherwise a tap plays and only the play icon shows.
            View.OnClickListener listener = (playing ?  this.pauseClickListener : this.playClickListener);
            this.buttonsView.setOnClickListener(listener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void updateStatusText(Status status) {
        if (this.statusTextView == null) {
            this.statusTextView = findViewById(R.id.status_text);
        }

        if (this.statusTextView != null) {
            // STOPPED and READY clear the status line; every other status shows the text
            // Status.getText returns.
            if ((status != Status.STOPPED) && (status != Status.READY)) {
                this.statusTextView.setText(status.getText(this));
            } else {
                this.statusTextView.setText("");
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is matched by cache file name; every other action here is matched to the
            // shown episode by its URI extra and ignored for other files.
            if ("xyz.fenbetra.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent
                        .getStringExtra("xyz.fenbetra.extra.FILENAME");
                if ((fileName != null)
                        && (fileName.equals("audio_cache.dat") || fileName
                                .equals("Podcast34408_cache.dat"))) {
                    updateCacheMenuItems();
                }
                return;
            }
            if ("xyz.fenbetra.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
                return;
            }
            if ("xyz.fenbetra.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "xyz.fenbetra.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action)) {
                String fileUri = intent
                        .getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    // A finished or already cached download hides the bar, refreshes the menu and
                    // shows DOWNLOADED.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    updateStatusText(Status.DOWNLOADED);

                    // Store the status, together with the player position when there is one
                    if ((audioCacheService != null) && (playlist != null)) {
                        // -1 marks "no audio service on this episode". In that case only the status
                        // is stored and any saved progress is kept.
                        int position = ((audioService != null && isCurrentFile(audioService.currentItem().uri))
                                ? audioService.getPosition() : -1);
                        if (position != -1) {
                            audioCacheService.setItemProgress(fileUri, position, Status.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fileUri, Status.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("xyz.fenbetra.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent
                        .getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    // The deleted notice stays for 4.5 seconds, then the runnable replaces it with
                    // PLAYING, PAUSED or the cache status and refreshes the menu.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(Status.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService
                                                .getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService
                                            .getStatus(getCurrentFileUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast34408_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("xyz.fenbetra.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent
                        .getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    updateStatusText(Status.CANCELLED);
                    updateCacheMenuItems();
                }

                return;
            }
            if ("xyz.fenbetra.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent
                        .getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent
                            .getStringExtra("xyz.fenbetra.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown through the error_message format;
                    // otherwise the generic ERROR status text is used.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(Status.ERROR);
                    }
                    updateCacheMenuItems();
                }
                return;
            }
            if ("xyz.fenbetra.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent
                        .getStringExtra("xyz.fenbetra.extra.FILE");
                if ((file != null) && (file.length() > 0)
                        && file.equals(getCurrentFileUri())) {
                    String statusString = intent
                            .getStringExtra("xyz.fenbetra.extra.STATUS");
                    if (statusString != null) {
                        // Status.valueOf throws when the string names no Status constant.
                        Status newStatus = Status
                                .valueOf(statusString);
                        updateStatusText(newStatus);
                        updateCacheMenuItems();
                    }
                }
                return;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("xyz.fenbetra.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("xyz.fenbetra.extra.STATE");
                int playerType = intent.getIntExtra("xyz.fenbetra.extra.PLAYER_TYPE", 0);
                AudioItem currentPlayingItem = intent
                        .getParcelableExtra("xyz.fenbetra.extra.CURRENT_ITEM");

                // A state change applies only for player type 2 when the playlist's current index
                // is the shown track and the broadcast item is the same as the playlist's current
                // item; anything else resets the controls through hidePlayingTrack.
                if ((playerType == 2)
                        && (playlist != null)
                        && (currentPlayingItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (currentPlayingItem.isSame(playlist.getCurrentItem()))) {
                    // PlaybackState.valueOf throws for a null or unknown state name.
                    AudioService.PlaybackState playbackState = PlaybackState.valueOf(state);

                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing) {
                        updateSeekBarAndPlayState();
                        stopBlink();
                        String currentFileUri = getCurrentFileUri();
                        Status cacheStatus = resolveCacheStatus(currentFileUri, Status.PLAYING);
                        updateStatusText(cacheStatus);
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(Status.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();

                        String currentFileUri = getCurrentFileUri();
                        Status cacheStatus = resolveCacheStatus(currentFileUri, Status.STOPPED);
                        updateStatusText(cacheStatus);
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem playingItem = playlist.getItem(trackIndex);
                            if ((playingItem != null) && playingItem.isDownloadable()
                                    && ((audioCacheService == null)
                                            || !audioCacheService.isInCache(playingItem.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    if (playbackState == PlaybackState.Playing) {
                        // Go-to-current visibility is rechecked only when playback starts.
                        updateGotoItemVisibility();
                    }
                } else {
                    hidePlayingTrack();
                }

                return;
            }
            if ("xyz.fenbetra.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent
                        .getStringExtra("xyz.fenbetra.extra.FILE");
                if (isCurrentFile(file)) {
                    // Positions are in milliseconds and are also saved as cache progress, so the
                    // seek bar shows them after a restart.
                    int currentMSecs = intent.getIntExtra(
                            "xyz.fenbetra.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentMSecs);
                        setCurrentTime(TimeFormatter.formatMillis(currentMSecs));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, currentMSecs);
                    }
                }
                return;
            }
            if ("xyz.fenbetra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
                return;
            }
            if ("xyz.fenbetra.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("xyz.fenbetra.extra.TRACK_INDEX", -1);
                // A different index is loaded; loadTrack ignores indices the playlist has no item
                // for.
                if (index != trackIndex) {
                    loadTrack(index);
                }
                return;
            }
            if ("xyz.fenbetra.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(Status.ERROR);
                }
                return;
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("xyz.fenbetra.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    long totalBytes = 0;
                    long downloadBytes = intent
                            .getLongExtra(
                                    "xyz.fenbetra.extra.PROGRESS_BYTES",
                                    0);
                    totalBytes = intent.getLongExtra(
                            "xyz.fenbetra.extra.TOTAL_BYTES", 0);
                    // With a known total the status shows bytes of total and the bar hides once
                    // downloaded reaches total; with an unknown total only the byte count is shown
                    // and the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatByteProgress(context, downloadBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int downloaded = TimeFormatter.toProgressValue(downloadBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(downloaded);
                            downloadProgress
                                    .setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatByteCount(context, downloadBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Each progress broadcast also refreshes the menu, which invalidates it only
                    // when a visibility changes.
                    updateCacheMenuItems();
                }
                return;
            }
            if ("xyz.fenbetra.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    updateStatusText(Status.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
                return;
            }
            if ("xyz.fenbetra.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent
                        .getStringExtra("xyz.fenbetra.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0)
                        && fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent
                            .getStringExtra("xyz.fenbetra.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops when the seek bar is gone, as after onStop, or when the service is unbound.
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlaylistAlreadySet = (playlist != null
                            && playlist.matches(audioService.getPlaylist()));
                    // The bar and time update only while the service is on the shown track, but
                    // the loop reschedules itself every 1000 ms while playing either way, and ends
                    // once playback pauses or stops.
                    if (isPlaylistAlreadySet && (audioService.currentIndex == trackIndex)) {
                        int currentPosition = audioService.getPosition();
                        String timeText = "0:00";

                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            timeText = TimeFormatter.formatMillis(currentPosition);
                        } else {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(timeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays in the mode read from preferences in onStart.
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing unless the service is on the shown track.
            pausePlayback();
        }
    }

    {
        // Created while the activity is constructed, so it posts to the thread that built the
        // activity.
        this.handler = new Handler();
        // The scheduler wraps this runnable; startBlink and stopBlink schedule and cancel it.
        this.blinkScheduler = new BlinkScheduler(new Runnable() {
            @Override
            public void run() {
                // Each run flips the current time between visible and invisible. timeBlinkVisible
                // holds the next state to apply.
                if (timeCurrentView != null) {
                    if (timeBlinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
    }
}
