/*
 * Drives the podcast list screen, the episode screen and the audio service through Robolectric the
 * way a user would. After each step it checks the service's current track, play state and
 * position, the cache's saved progress, and the texts the screens show. The boot method registers
 * a decoded length of LENGTH for every episode URL. Most tests then call start to launch the list
 * before choosing rows, menu entries or buttons. Each acting helper ends in Device.run before
 * anything is asserted, and play advances the main looper's clock so the player moves on. The list
 * and episode controller fields are shared; open and back swap them in the order a device pauses,
 * stops and resumes activities.
 */
package xyz.fenbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Playback: the audio service driven by the list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Length in milliseconds registered for every episode URL and, in start, for each cached file
     * path. Playing this long from any point reaches a track's end, and the episode screen's seek
     * bar maximum must equal it.
     */
    private static final int LENGTH = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; open pauses and stops it, and back restarts and resumes it.
     */
    private ActivityController<Podcast34408> list;
    /**
     * Set by open and torn down by back; tests that call back must have called open first.
     */
    private ActivityController<Podcast34408_Episode> episode;
    /**
     * Episode URLs indexed like the list rows; the tests use indexes 0 to 3.
     */
    private String[] urls;

    @Before
    public void boot() throws Exception {
        Device.boot();
        urls = Device.episodes();
        // Only the stream URLs are registered here; start adds the cache file paths once the cache
        // service exists.
        Device.decodes(LENGTH, urls);
    }

    /** Job 1: Stream from a row's context menu plays it; the row and the episode screen follow. */
    @Test
    public void streamFromRowMenu() {
        start();
        // Stream on row 1 starts that episode, so the service's current item is urls[1] and it is
        // playing.
        choose(row(1), R.string.audio_context_menu_stream);
        assertPlaying(1);
        // texts joins the row's visible texts with " | ", so the status must be the last visible
        // text; the row is also activated.
        assertTrue(texts(row(1)).endsWith("| Playing") && row(1).isActivated());
        Podcast34408_Episode screen = open(1);
        // 2000 ms of looper time shows as 0:02 on the episode screen's clock.
        play(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        // A full LENGTH more runs past the end of episode 1; the service goes on to episode 2, and
        // the open screen's title follows it.
        play(LENGTH);
        assertPlaying(2);
        assertEquals("Episode 3: Kitchen basics", text(screen, R.id.title_text));
    }

    /** Job 2: Pause, Rewind and Stop from the row's and the episode screen's menus; play, pause, stop. */
    @Test
    public void pauseRewindStopAndControls() {
        start();
        choose(row(0), R.string.audio_context_menu_stream);
        play(5000);
        choose(row(0), R.string.audio_context_menu_pause);
        assertTrue(service().isPaused());
        // Rewind works on a paused track and puts the position back to 0.
        choose(row(0), R.string.audio_context_menu_rewind);
        assertEquals(0, service().getPosition());
        choose(row(0), R.string.audio_context_menu_stop);
        assertFalse(service().isActive());
        // With the service stopped, the list's Play button starts from row 0.
        click(list.get(), R.id.play);
        assertPlaying(0);
        click(list.get(), R.id.pause);
        assertTrue(service().isPaused());
        click(list.get(), R.id.stop);
        assertFalse(service().isActive());

        Podcast34408_Episode screen = open(0);
        click(screen, R.id.play);
        play(5000);
        // The episode screen's pause button carries a context menu with the same Pause entry as a
        // row.
        choose(screen.findViewById(R.id.pause), R.string.audio_context_menu_pause);
        assertTrue(service().isPaused());
        option(screen, R.id.rewind);
        assertEquals(0, service().getPosition());
        // The screen's clock follows the rewind while paused, not only while playing.
        assertEquals("0:00", text(screen, R.id.time_current));
        option(screen, R.id.stop);
        assertFalse(service().isActive());
    }

    /** Job 3: the episode screen's play button by play mode, pause, seek bar, time, blink, status. */
    @Test
    public void episodeControls() {
        start();
        Podcast34408_Episode screen = open(0);
        click(screen, R.id.play);
        assertPlaying(0);
        // Under the default play mode the play button streams, and the status text says so.
        assertTrue(service().isStreaming());
        assertEquals("Streaming", text(screen, R.id.status_text));
        play(3000);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals(LENGTH, bar.getMax());
        // The bar's range is LENGTH in milliseconds, so 3000 ms of play means progress of at least
        // 3000.
        assertTrue(bar.getProgress() >= 3000);
        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals("Paused", text(screen, R.id.status_text));
        // While paused the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        play(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // A tap at the bar's middle seeks to roughly half of LENGTH, past 3 s; the seek reaches
        // the service and is saved as the episode's progress in the cache.
        drag(bar);
        assertTrue(bar.getProgress() > 3000);
        assertEquals(bar.getProgress(), service().getPosition());
        assertEquals(bar.getProgress(), cache().getProgress(urls[0]));
        click(screen, R.id.play);
        assertEquals("Streaming", text(screen, R.id.status_text));

        back();
        // commit writes the mode synchronously, so the next play button click already reads
        // DOWNLOAD_AND_PLAY.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        screen = open(1);
        click(screen, R.id.play);
        // The episode is downloaded first and then played from the file, so the service does not
        // stream and the status reads Playing.
        awaitDownloadAndPlay(1);
        assertFalse(service().isStreaming());
        assertEquals("Playing", text(screen, R.id.status_text));
    }

    /** Job 4: at a track's end the repeat mode picks the next one; next and prev move by one. */
    @Test
    public void trackEndFollowsRepeatMode() {
        start();
        choose(row(3), R.string.audio_context_menu_stream);
        // With the starting repeat mode, the end of the last row (3) stops the service, but
        // urls[3] stays the current item.
        play(LENGTH);
        assertFalse(service().isActive());
        assertEquals(urls[3], service().currentItem().uri);
        // Repeat all wraps from the last track, 3, to track 0.
        option(list.get(), R.id.repeat_mode_all);
        choose(row(3), R.string.audio_context_menu_stream);
        play(LENGTH);
        assertPlaying(0);
        // Repeat single replays track 0 at its end, but next and prev still move by one.
        option(list.get(), R.id.repeat_mode_single);
        play(LENGTH);
        assertPlaying(0);
        click(list.get(), R.id.next);
        assertPlaying(1);
        click(list.get(), R.id.prev);
        assertPlaying(0);
    }

    /** Job 5: Play starts an episode at the listening progress the cache saved for it. */
    @Test
    public void playResumesAtSavedProgress() {
        start();
        Podcast34408_Episode screen = open(2);
        click(screen, R.id.play);
        // 20500 ms of play, then Stop saves the place; streaming again from the row resumes at
        // 20000 ms or later.
        play(20500);
        option(screen, R.id.stop);
        back();
        choose(row(2), R.string.audio_context_menu_stream);
        assertPlaying(2);
        assertTrue(service().getPosition() >= 20000);
    }

    /** Job 6: Download and play: the finished download's PendingIntent plays the cached file. */
    @Test
    public void downloadAndPlay() {
        start();
        choose(row(2), R.string.audio_context_menu_download_and_play);
        // The download runs for real, and its finished PendingIntent plays the file rather than
        // the stream.
        awaitDownloadAndPlay(2);
        assertFalse(service().isStreaming());
        assertTrue(texts(row(2)).endsWith("| Playing"));
    }

    /** Job 6: a service without a playlist loads the saved one through the play intent's load intent. */
    @Test
    public void playIntentReloadsPlaylist() throws Exception {
        // Writes the saved-playlist file with PlaylistLoader; no screen is started, so the service
        // must load the list itself from this file.
        Playlist saved = playlist("Podcast34408/podcast_playlist_843432_713938_34408", urls);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Podcast34408_playlist.json", 0))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }
        // The play intent for track 1 is sent directly, with a fresh request code from
        // RequestCodes.next().
        Podcast34408.buildPlayIntent(app, saved, 1, "Episode 2", RequestCodes.next()).send();
        Device.run();
        assertPlaying(1);
        // The service's playlist is the one read from the file, matched by id.
        assertEquals(saved.id, service().getPlaylist().id);
    }

    /** The track the player leaves is stopped, so its row offers Stream again. */
    @Test
    public void leftTrackIsStopped() {
        start();
        choose(row(1), R.string.audio_context_menu_stream);
        click(list.get(), R.id.next);
        assertPlaying(2);
        // Next from track 1 leaves it STOPPED in the cache, so Stream on its row starts it again.
        assertEquals(CacheItem.Status.STOPPED, cache().getStatus(urls[1]));
        choose(row(1), R.string.audio_context_menu_stream);
        assertPlaying(1);
    }

    /** The list's Play button goes on to the next episode at a track's end. */
    @Test
    public void playButtonGoesOn() {
        start();
        click(list.get(), R.id.play);
        assertPlaying(0);
        // Play from the list button goes on to the following episode at a track's end.
        play(LENGTH);
        assertPlaying(1);
    }

    /** Progress played from the list is kept, shown in the row and resumed. */
    @Test
    public void listKeepsListeningProgress() {
        start();
        choose(row(2), R.string.audio_context_menu_stream);
        play(5000);
        choose(row(2), R.string.audio_context_menu_pause);
        // The paused row shows its progress: 5000 ms as 0:05.
        assertTrue(texts(row(2)).contains("0:05"));
        choose(row(2), R.string.audio_context_menu_stop);
        choose(row(2), R.string.audio_context_menu_stream);
        assertPlaying(2);
        assertTrue(service().getPosition() >= 5000);
    }

    /** The prepared length sizes the episode screen's seek bar, which keeps the saved place after a relaunch. */
    @Test
    public void episodeScreenKeepsSavedPlace() throws Exception {
        start();
        Podcast34408_Episode screen = open(2);
        click(screen, R.id.play);
        // The seek is made while playing; pausing then saves the place in the cache, which is read
        // as place.
        drag(screen.findViewById(R.id.seekbar));
        click(screen, R.id.pause);
        int place = cache().getProgress(urls[2]);
        back();
        // The list is destroyed and the process ended, so the next start is a fresh launch that
        // must read the saved length and place.
        list.pause().stop().destroy();
        Device.run();
        Device.endProcess();
        start();
        screen = open(2);
        // The seek bar's maximum comes from the length prepared before the relaunch, not from a
        // new prepare.
        assertEquals(LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(TimeFormatter.formatMillis(place), text(screen, R.id.time_current));
        click(screen, R.id.play);
        assertPlaying(2);
        assertTrue(service().getPosition() >= place);
    }

    /** The repeat indicator goes one, all, off; the shuffle indicator turns shuffle on and off; each says so. */
    @Test
    public void indicatorsSwitchTheModes() {
        start();
        choose(row(0), R.string.audio_context_menu_stream);
        // says and modes line up by index: the i-th click on the repeat indicator shows toast
        // says[i] and sets mode modes[i], cycling ONE_TRACK, ALL_TRACKS, OFF.
        int[] says = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            click(list.get(), R.id.indicator_repeat);
            assertEquals(app.getString(says[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getPlaylist().repeatMode);
        }
        // Shuffle toggles on one click and back off on the next, each with its own toast.
        click(list.get(), R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(list.get(), R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    /** A download that ends while another episode plays keeps its own listening progress. */
    @Test
    public void downloadKeepsItsOwnProgress() {
        start();
        choose(row(0), R.string.audio_context_menu_stream);
        play(5000);
        // Downloads episode 2 from its screen's menu while episode 0 plays.
        option(open(2), R.id.download);
        // Polls at most 50 times, 100 ms each, about 5 s, for the download to finish.
        for (int i = 0; i < 50 && !cache().isDownloaded(urls[2]); i++)
            Device.runFor(100);
        assertTrue(cache().isDownloaded(urls[2]));
        // The downloaded episode was never listened to, so its progress stays -1 and does not take
        // episode 0's place.
        assertEquals(-1, cache().getProgress(urls[2]));
    }

    /** Times as m:ss or h:mm:ss, sizes as KiB progress values and short texts. */
    @Test
    public void timeFormatterFormats() {
        // Milliseconds are truncated to whole seconds: 999 ms gives 0:00, and 65000 ms gives 1:05.
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("1:05", TimeFormatter.formatMillis(65000));
        // 3725000 ms is 1 h 2 min 5 s; an hour field appears only when hours are present.
        assertEquals("1:02:05", TimeFormatter.formatMillis(3725000));
        // Negative times clamp to 0:00.
        assertEquals("0:00", TimeFormatter.formatMillis(-5000));
        assertEquals("30:00", TimeFormatter.formatSeconds(1800));
        // Byte counts become KiB: 3 << 30 bytes (3 GiB) is 3 * 1024 * 1024; too large clamps to
        // Integer.MAX_VALUE and negative to 0.
        assertEquals(3 * 1024 * 1024, TimeFormatter.toProgressValue(3L << 30));
        assertEquals(Integer.MAX_VALUE, TimeFormatter.toProgressValue(Long.MAX_VALUE));
        assertEquals(0, TimeFormatter.toProgressValue(-1));
        // Decimal units: 1000 bytes is 1.0 kB and 2000000 bytes is 2.0 MB, placed into the given
        // format string.
        assertEquals("1.0 kB of 2.0 MB", TimeFormatter.formatByteProgress(app, 1000, 2000000, "%1$s of %2$s"));
        assertEquals("got 5 B", TimeFormatter.formatByteCount(app, 5, "got %s"));
    }

    /** The service's rules: PLAY resumes a pause; a new list keeps or stops the track; auto-play off; errors. */
    @Test
    public void serviceRules() {
        // Collects the messages of error broadcasts sent through LocalBroadcastManager with the
        // default category.
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("xyz.fenbetra.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("xyz.fenbetra.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // PLAY before any playlist is set leaves the service inactive and sends the first expected
        // error, error_no_playlist.
        AudioService service = send("xyz.fenbetra.audio.action.PLAY", 0, -1);
        assertFalse(service.isActive());
        Playlist playlist = playlist("list", urls);
        service.setPlaylist(playlist);
        // With track index 9 the service still ends up playing track 0.
        send(service.getPlayAction(), 9, -1);
        assertPlaying(0);
        play(4000);
        send(service.getPauseAction(), -1, -1);
        int paused = service.getPosition();
        // While paused, 4000 ms of looper time leaves the position unchanged.
        play(4000);
        assertEquals(paused, service.getPosition());
        // PLAY on the paused track resumes it at the paused place even with seek 0.
        send(service.getPlayAction(), 0, 0);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition());
        // A new playlist that still holds the current track keeps it playing; one without it (only
        // urls[3]) stops the service.
        service.setPlaylist(playlist("other", urls));
        assertTrue(service.isPlaying());
        service.setPlaylist(playlist("one", urls[3]));
        assertFalse(service.isActive());

        service.setPlaylist(playlist);
        // With auto-play off, track 1 starts at 50000 ms, stops at its end, and Next only moves
        // the current item to urls[2].
        service.setPlayback(false);
        send(service.getPlayAction(), 1, 50000);
        assertTrue(service.getPosition() >= 50000);
        play(LENGTH);
        assertFalse(service.isActive());
        send(service.getNextAction(), -1, -1);
        assertEquals(urls[2], service.currentItem().uri);
        assertFalse(service.isActive());
        // Track 3's URI is changed to one that cannot be played, so PLAY fails, the service stays
        // inactive, and error_unable_to_play_track is sent with an empty argument.
        playlist.items.get(3).uri = "http://localhost:8734/missing.mp3";
        send(service.getPlayAction(), 3, -1);
        assertFalse(service.isActive());
        assertEquals(Arrays.asList(app.getString(R.string.error_no_playlist),
                app.getString(R.string.error_unable_to_play_track, "")), errors);
    }

    /**
     * Launches the list through the package's launch intent and runs 500 ms. Then it registers
     * LENGTH for each episode's cache file path, so a downloaded copy decodes like its stream.
     */
    private Podcast34408 start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        list = Robolectric.buildActivity(Podcast34408.class, launch).setup();
        Device.runFor(500);
        for (String url : urls)
            Device.decodes(LENGTH, cache().getFilePath(url));
        return list.get();
    }

    /** Taps a row of the list and shows the episode screen that the tap starts, in a device's order. */
    private Podcast34408_Episode open(int row) {
        row(row).performClick();
        // The intent that the row's click started carries the episode to show.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused before the episode screen is set up and stopped after it, as on a
        // device.
        list.pause();
        episode = Robolectric.buildActivity(Podcast34408_Episode.class, intent).setup();
        list.stop();
        Device.run();
        return episode.get();
    }

    /** Leaves the episode screen for the list. */
    private void back() {
        // Back on the episode screen, then the lifecycle steps a device runs: episode paused, list
        // restarted and resumed, episode stopped and destroyed.
        episode.get().onBackPressed();
        episode.pause();
        list.restart().resume();
        episode.stop().destroy();
        Device.runFor(300);
    }

    private View row(int index) {
        // getChildAt counts laid-out children, so index matches the list position only while the
        // list is scrolled to the top.
        return Device.find(Device.layout(list.get()), ListView.class).getChildAt(index);
    }

    /** Long-presses a view and picks the entry of its context menu with the given title. */
    private static void choose(View view, int title) {
        Activity screen = (Activity) view.getContext();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        MenuItem item = null;
        // Matches the entry by its title text; if titles repeat, the last match wins, and a
        // missing one fails with the title as the message.
        for (int i = 0; i < menu.size(); i++)
            if (screen.getString(title).contentEquals(menu.getItem(i).getTitle()))
                item = menu.getItem(i);
        assertNotNull(screen.getString(title), item);
        // The activity's handler is called directly, as the framework would on selection.
        screen.onContextItemSelected(item);
        Device.run();
    }

    /** Picks an entry of the screen's options menu. */
    private static void option(Activity screen, int id) {
        // Builds and prepares the menu so item visibility reflects the current state; selecting a
        // hidden item fails the test.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(id).isVisible());
        screen.onOptionsItemSelected(menu.findItem(id));
        Device.run();
    }

    private static void click(Activity screen, int id) {
        // The view must be visible, and performClick must return true, which happens only when a
        // click listener handled it.
        assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        assertTrue(screen.findViewById(id).performClick());
        Device.run();
    }

    /** A finger put down and lifted at the middle of the seek bar. */
    private static void drag(SeekBar bar) {
        // Device.layout gives the laid-out root, which receives the touch events so they reach the
        // bar through normal dispatch.
        View root = Device.layout((Activity) bar.getContext());
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // The centre of the bar in window coordinates; down and up at the same point, 50 ms apart.
        float x = at[0] + bar.getWidth() / 2f, y = at[1] + bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Device.run();
    }

    /** Lets the player play for a while. */
    private static void play(long millis) {
        // Advances the main looper's clock by millis and runs what falls due, which is what moves
        // the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.run();
    }

    /** Waits for the real download of an episode and the play that follows it. */
    private void awaitDownloadAndPlay(int index) {
        // Polls at most 100 times, 100 ms each, until the service's current item is the episode;
        // then it must be playing and downloaded.
        for (int i = 0; i < 100 && !urls[index].equals(service().currentItem().uri); i++)
            Device.runFor(100);
        assertPlaying(index);
        assertTrue(cache().isDownloaded(urls[index]));
    }

    /** Starts the audio service with an action, as the screens do. */
    private AudioService send(String action, int index, int seek) {
        // An explicit intent to AudioService; the track index is always put, while seek is only
        // put when it is 0 or more, so -1 means no seek.
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("xyz.fenbetra.extra.TRACK_INDEX", index);
        if (seek >= 0)
            intent.putExtra("xyz.fenbetra.extra.SEEK_TO", seek);
        app.startService(intent);
        Device.run();
        return service();
    }

    private static Playlist playlist(String key, String... files) {
        // A playlist under key with the given tracks and null for the other fields.
        return new Playlist.PlaylistExpander(key, null).addTracks(files, null, null, null).build();
    }

    private void assertPlaying(int index) {
        assertEquals(urls[index], service().currentItem().uri);
        assertTrue(service().isPlaying());
    }

    private static AudioService service() {
        return Device.running(AudioService.class);
    }

    private static AudioCacheMap cache() {
        // The cache map stored under "audio_cache.dat", where listening progress, status and file
        // paths are read.
        return AudioCacheService.getMap("audio_cache.dat");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // A TextView counts only when VISIBLE; hidden ones give an empty string.
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        StringBuilder text = new StringBuilder();
        // Depth-first over the children, skipping empty parts. A row with a title and a visible
        // status gives, for example, "Title | Playing"; any other kind of view gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String part = texts(((ViewGroup) view).getChildAt(i));
            if (!part.isEmpty())
                text.append(text.length() > 0 ? " | " : "").append(part);
        }
        return text.toString();
    }

}
