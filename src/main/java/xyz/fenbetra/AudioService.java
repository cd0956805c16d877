package xyz.fenbetra;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it to read its state
 * and hand it their playlist, and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. A
 * downloaded episode plays from its cached file, an asset from the playlist's assets folder, and
 * anything else from its uri. Every change is told to the screens by a local broadcast:
 * STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED (once a second while playing) and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "xyz.fenbetra.audio.action.PLAY";
    private static final String ACTION_PAUSE = "xyz.fenbetra.audio.action.PAUSE";
    private static final String ACTION_STOP = "xyz.fenbetra.audio.action.STOP";
    private static final String ACTION_PREV = "xyz.fenbetra.audio.action.PREV";
    private static final String ACTION_NEXT = "xyz.fenbetra.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "xyz.fenbetra.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "xyz.fenbetra.extra.SEEK_TO";
    private static final String EXTRA_PLAYER_TYPE = "xyz.fenbetra.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "xyz.fenbetra.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "xyz.fenbetra.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "xyz.fenbetra.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "xyz.fenbetra.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "xyz.fenbetra.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "xyz.fenbetra.broadcast.ERROR";

    /**
     * The cache file both screens make current; its map tells which episodes are downloaded.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The service while it runs, so the playlist manager's static calls can reach it.
     */
    private static AudioService runningService;

    /**
     * Tells the screens which player sent a state change; the screens set and check 2.
     */
    public int playerType;
    /**
     * Index of the track the player is on in the playlist, -1 for none.
     */
    public int currentIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean playWhenPrepared;
    private int seekWhenPrepared;
    private boolean streaming;
    private boolean autoPlay = true;

    // A PLAY request that waits for its playlist to be loaded.
    private int pendingIndex = -1;
    private int pendingSeek = -1;
    private String pendingPlaylistId;
    private boolean pending;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && prepared && player != null) {
                sendPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Called by the playlist manager, on its own thread, with a playlist it loaded from its file.
     * A service that waits for this playlist takes it and plays the waiting track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        offerPlaylist(loaded);
    }

    /**
     * Called by the playlist manager, on its own thread, with the base playlist it expanded. It is
     * taken like a loaded one, when it holds the track a waiting request asks for.
     */
    static void onPlaylistExpanded(Playlist base) {
        offerPlaylist(base);
    }

    private static void offerPlaylist(final Playlist list) {
        if (list == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null)
                    runningService.takeWaitingPlaylist(list);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        handler.removeCallbacksAndMessages(null);
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only sets the player type; the other actions are handled as their names say.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action))
                play(intent);
            else if (ACTION_PAUSE.equals(action))
                pause();
            else if (ACTION_STOP.equals(action))
                stop();
            else if (ACTION_PREV.equals(action))
                skip(false);
            else if (ACTION_NEXT.equals(action))
                skip(true);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlayerState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a playlist. When the player is busy, a list that holds the playing track keeps it
     * playing and becomes current at its index. Otherwise the player is on no track of the new
     * list: a busy one stops and marks the track it leaves STOPPED.
     */
    public void setPlaylist(Playlist list) {
        if (list == playlist)
            return;
        String playingUri = currentItem().uri;
        int index = (list != null && state != PlaybackState.Stopped) ? list.indexOf(playingUri) : -1;
        if (index == -1)
            markCacheStatus(PlaybackState.Stopped);
        // A new list of the same episodes keeps the lengths that the player found.
        if (list != null && playlist != null) {
            for (AudioItem item : list.items) {
                AudioItem known = playlist.getItem(playlist.indexOf(item.uri));
                if (known != null && item.duration <= 0)
                    item.duration = known.duration;
            }
        }
        playlist = list;
        if (index != -1) {
            currentIndex = index;
            list.setCurrentIndex(index);
            list.playerState = state;
        } else {
            currentIndex = -1;
            if (state != PlaybackState.Stopped) {
                releasePlayer();
                setState(PlaybackState.Stopped);
            } else if (list != null) {
                list.playerState = state;
            }
        }
    }

    /**
     * Whether a track that ends by itself is followed by the next one that the playlist's repeat
     * mode gives. It is on from the start; while it is off, the player stops at the end of each
     * track.
     */
    public void setPlayback(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * The track the player is on; the shared empty item when there is none. Never null.
     */
    public AudioItem currentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /**
     * The current track's title, or the no_track text when there is no track or it has no title.
     */
    public String getCurrentTitle() {
        String title = currentItem().title;
        if (title != null && title.length() > 0)
            return title;
        return getString(R.string.no_track);
    }

    /**
     * Length of the current track in milliseconds, -1 while it is not prepared.
     */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    /**
     * Position in the current track in milliseconds, -1 while it is not prepared.
     */
    public int getPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /**
     * True unless stopped.
     */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True when the current track is prepared, so its position and duration are known.
     */
    public boolean isReady() {
        return prepared && player != null;
    }

    /**
     * True when the current track plays over the network from its uri rather than from a file on
     * the device.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Moves the current track to a position in milliseconds. Before the track is prepared the
     * position is kept and applied once it is.
     */
    public void seekTo(int millis) {
        if (isReady()) {
            player.seekTo(millis);
            sendPosition(millis);
        } else if (state == PlaybackState.Preparing || state == PlaybackState.Paused) {
            seekWhenPrepared = millis;
        }
    }

    /**
     * PLAY resumes the track when it is the paused current one, and otherwise starts it at SEEK_TO.
     * A request built for a playlist the service does not have (PLAYLIST_ID) first has the
     * playlist loaded through PLAYLIST_LOAD_INTENT and is played once it arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && (playlist == null || (listId != null && !listId.equals(playlist.id)))) {
            pending = true;
            pendingIndex = index;
            pendingSeek = seek;
            pendingPlaylistId = listId;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pending = false;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        pending = false;
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index))
            index = 0;
        if (index == currentIndex && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused)
                resume();
            else
                setState(state);
            return;
        }
        startTrack(index, seek);
    }

    /**
     * Plays the waiting request's track from a playlist the manager loaded, if the playlist is the
     * one the request named and holds that track.
     */
    private void takeWaitingPlaylist(Playlist list) {
        if (!pending || (pendingPlaylistId != null && !pendingPlaylistId.equals(list.id)))
            return;
        int index = list.isValidIndex(pendingIndex) ? pendingIndex : 0;
        if (!list.isValidIndex(index))
            return;
        pending = false;
        setPlaylist(list);
        startTrack(index, pendingSeek);
    }

    private void pause() {
        if (state == PlaybackState.Playing && isReady()) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition(player.getCurrentPosition());
        } else if (state == PlaybackState.Preparing) {
            playWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (isReady()) {
            player.start();
            setState(PlaybackState.Playing);
            sendPosition(player.getCurrentPosition());
        } else {
            playWhenPrepared = true;
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        pending = false;
        if (isReady())
            sendPosition(player.getCurrentPosition());
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves to the next or previous track. A playing or preparing player goes on with the new
     * track; otherwise the player stops on it.
     */
    private void skip(boolean forward) {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(currentIndex))
            playlist.setCurrentIndex(currentIndex);
        boolean moved = forward ? playlist.next(Playlist.PlayAction.MANUAL) : playlist.previous();
        if (!moved)
            return;
        int index = playlist.getCurrentIndex();
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startTrack(index, 0);
        } else {
            releasePlayer();
            markCacheStatus(PlaybackState.Stopped);
            currentIndex = index;
            sendTrackChanged();
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Makes the track at index current and prepares it; it starts playing at seekMillis once it is
     * prepared.
     */
    private void startTrack(int index, int seekMillis) {
        releasePlayer();
        boolean changed = index != currentIndex;
        if (changed)
            markCacheStatus(PlaybackState.Stopped);
        currentIndex = index;
        playlist.setCurrentIndex(index);
        if (changed)
            sendTrackChanged();
        AudioItem item = currentItem();
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        playWhenPrepared = true;
        seekWhenPrepared = seekMillis;
        streaming = false;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            setDataSource(mediaPlayer, item);
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_unable_to_play_track, item.title));
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String name = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(name);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            return;
        }
        String path = cachedFilePath(item.uri);
        if (path != null) {
            mediaPlayer.setDataSource(path);
        } else {
            mediaPlayer.setDataSource(item.uri);
            streaming = !item.isLocal();
        }
    }

    /**
     * The downloaded file of a uri, or null when it is not downloaded or the file is gone.
     */
    private static String cachedFilePath(String uri) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if (map != null && map.isDownloaded(uri)) {
            String path = map.getFilePath(uri);
            if (path != null && path.length() > 0 && new File(path).exists())
                return path;
        }
        return null;
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player)
            return;
        prepared = true;
        if (mediaPlayer.getDuration() > 0)
            currentItem().duration = (mediaPlayer.getDuration() + 999) / 1000;
        int seek = Math.max(seekWhenPrepared, 0);
        seekWhenPrepared = -1;
        if (seek > 0)
            mediaPlayer.seekTo(seek);
        if (playWhenPrepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
        sendPosition(seek);
    }

    /**
     * The ended track's position goes back to 0, so it is not resumed at its end. The next track
     * follows when auto-play is on and the repeat mode gives one; otherwise the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player)
            return;
        sendPosition(0);
        releasePlayer();
        if (playlist != null && playlist.isValidIndex(currentIndex))
            playlist.setCurrentIndex(currentIndex);
        if (autoPlay && playlist != null && playlist.next(Playlist.PlayAction.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != player)
            return true;
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_unable_to_play_track, currentItem().title));
        return true;
    }

    /**
     * Sets the state, mirrors it in the playlist for the list's context menu and in the cache's
     * status of the track, and tells the screens.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        markCacheStatus(newState);
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing)
            handler.postDelayed(positionTicker, 1000L);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("xyz.fenbetra.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("xyz.fenbetra.extra.CURRENT_ITEM", currentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The screens show the cache's status of a track on their status line and choose menu entries
     * by it, so it follows the player: STREAMING or PLAYING, PAUSED, and STOPPED for a track that
     * had one of those, also when the player leaves it for another. Otherwise a track resumed
     * after a pause would still read PAUSED.
     */
    private void markCacheStatus(PlaybackState newState) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        String uri = currentItem().uri;
        if (map == null || uri == null || uri.length() == 0)
            return;
        CacheItem.Status old = map.getStatus(uri);
        if (newState == PlaybackState.Playing)
            map.setStatus(uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        else if (newState == PlaybackState.Paused)
            map.setStatus(uri, CacheItem.Status.PAUSED);
        else if (newState == PlaybackState.Stopped && (old == CacheItem.Status.PLAYING
                || old == CacheItem.Status.STREAMING || old == CacheItem.Status.PAUSED))
            map.setStatus(uri, CacheItem.Status.STOPPED);
    }

    private void sendTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        intent.putExtra("xyz.fenbetra.extra.CURRENT_ITEM", currentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE names the current track's uri. The position is kept as the track's listening progress
     * in the cache, whichever screen is open.
     */
    private void sendPosition(int millis) {
        if (playlist != null)
            playlist.trackPosition = millis;
        String uri = currentItem().uri;
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if (map != null)
            map.setProgress(uri, millis);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("xyz.fenbetra.extra.FILE", uri);
        intent.putExtra("xyz.fenbetra.extra.SEEK_POSITION", millis);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("xyz.fenbetra.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
