/*
 * Drives the app's download and cache features end to end under Robolectric. Each test starts the
 * launcher screen, acts through its menus or by starting services directly, lets the app run
 * through Device, and then checks the cache service's state, the files on disk, broadcasts, toasts
 * and the texts on screen. The helpers share the list and shown controllers, so open() needs a
 * start() before it and back() needs an open() before it. Two HTTP servers that the test builds
 * itself give downloads slow enough to queue behind or cancel. Other uris come from
 * Device.episodes().
 */
package xyz.fenbetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.*;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import xyz.fenbetra.CacheItem.Status;

/** Downloads and the audio cache, run from the launcher screen through the real services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of the intent extra keys. For example, EXTRA + "FROM_URI" gives
     * "xyz.fenbetra.extra.FROM_URI", the key put on the intents sent to the services.
     */
    private static final String EXTRA = "xyz.fenbetra.extra.";
    /**
     * Prefix of FileDownloader's names: "broadcast.PROGRESS", "broadcast.ERROR",
     * "broadcast.CANCELLED" and "action.CANCEL" are appended to it.
     */
    private static final String DOWNLOADER = "xyz.fenbetra.FileDownloader.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uris of the episodes, in the order of the list rows: the tests open row i and then check
     * episodes[i].
     */
    private String[] episodes;
    /**
     * Launcher screen controller. start() replaces it, and leave(), open(), back() and restart()
     * drive its lifecycle, so each of them needs a start() first.
     */
    private ActivityController<Podcast34408> list;
    /**
     * Episode screen controller, set by open() and ended by back().
     */
    private ActivityController<Podcast34408_Episode> shown;

    @Before
    public void boot() throws Exception {
        // Device.boot() runs before each test and before the episode uris are read.
        Device.boot();
        episodes = Device.episodes();
    }

    /** Job 1: Download from the episode screen's menu; its status, its bar and the notification follow the bytes. */
    @Test
    public void downloadsAnEpisode() throws Exception {
        // Row 1 is tapped, so the episode screen shows episodes[1], whose size is checked at the
        // end.
        Podcast34408_Episode episode = open(start(), 1);
        List<Long> seen = new ArrayList<>();
        // Runs on every PROGRESS broadcast. At that moment the status text, the bar and the
        // notification must all match the broadcast's byte counts, and the done count is recorded.
        observe(DOWNLOADER + "broadcast.PROGRESS", intent -> {
            long done = intent.getLongExtra(EXTRA + "PROGRESS_BYTES", -1);
            long total = intent.getLongExtra(EXTRA + "TOTAL_BYTES", -1);
            ProgressBar bar = episode.findViewById(R.id.download_progress);
            Bundle note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification).extras;
            assertEquals(TimeFormatter.formatByteProgress(app, done, total,
                    app.getString(R.string.downloading_x_of_y_bytesize)), text(episode, R.id.status_text));
            // The bar counts KiB while the notification carries raw bytes. For example, 5000 done
            // bytes give a bar value of 4 (5000 / 1024, rounded down).
            assertEquals(TimeFormatter.toProgressValue(done), bar.getProgress());
            assertEquals(done, note.getInt(Notification.EXTRA_PROGRESS));
            seen.add(done);
        });
        // The menu is built once, before the download, so the same menu can show afterwards that
        // the download item was hidden.
        Menu menu = optionsMenu(episode);
        episode.onOptionsItemSelected(menu.findItem(R.id.download));
        Device.runFor(400);

        // The file is fetched straight from its host. Its length must equal the last progress
        // count and the length of the cached file.
        long size = fetch(episodes[1]).length;
        assertEquals(size, (long) seen.get(seen.size() - 1));
        assertEquals(size, new File(cache().getFilePath(episodes[1])).length());
        assertTrue(cache().isInCache(episodes[1]));
        assertEquals(app.getString(R.string.status_downloaded), text(episode, R.id.status_text));
        assertFalse(menu.findItem(R.id.download).isVisible());
    }

    /** Job 2: Cancel, from the episode screen's long-press menu, a download queued behind another. */
    @Test
    public void cancelsAQueuedDownload() throws Exception {
        // The slow host sends 20 pieces 50 ms apart, so its download is still going when
        // episodes[2] is asked for. That makes the episode's download wait as QUEUED.
        HttpServer slow = slowHost();
        Podcast34408_Episode episode = open(start(), 2);
        String other = "http://localhost:" + slow.getAddress().getPort() + "/long.mp3";
        // The other download is asked for first, so the episode's download lines up behind it.
        cache().download(other, false);
        View play = episode.findViewById(R.id.play);
        choose(episode, play, R.string.audio_context_menu_download);
        assertEquals(Status.QUEUED, cache().getStatus(episodes[2]));
        choose(episode, play, R.string.audio_context_menu_cancel_download);
        Device.runFor(300);
        slow.stop(0);

        assertEquals(Status.CANCELLED, cache().getStatus(episodes[2]));
        assertFalse(onDisk(episodes[2]));
        assertEquals(app.getString(R.string.status_cancelled), text(episode, R.id.status_text));
        // Cancelling the queued download leaves the one ahead of it to finish and be kept.
        assertTrue(cache().isInCache(other));
    }

    /**
     * Job 2: Cancel, from the row's long-press menu, a download whose host stalls: the main
     * thread is free again at once, and the download ends CANCELLED with nothing kept.
     */
    @Test
    public void cancelsAStalledDownload() throws Exception {
        // Holds the stalling host after its first 1000 bytes, until countDown() below releases it.
        CountDownLatch stall = new CountDownLatch(1);
        HttpServer host = stallingHost(stall);
        start();
        leave();
        // The playlist saved on leaving is rewritten so its uris point at the stalling host's
        // port. The next start then lists them from that host.
        File saved = app.getFileStreamPath("Podcast34408_playlist.json");
        Files.writeString(saved.toPath(), Files.readString(saved.toPath())
                .replace("localhost:8734", "localhost:" + host.getAddress().getPort()));
        Podcast34408 screen = start();
        // The uri is read from the current playlist, not from episodes, because the rewrite
        // changed it.
        String uri = Podcast34408_PlaylistManager.getCurrentPlaylist().getUri(0);
        choose(screen, row(screen, 0), R.string.audio_context_menu_download);
        // A non-empty .part file shows that the download is running and has received bytes before
        // the cancel.
        waitFor(() -> new File(cache().getFilePath(uri) + ".part").length() > 0);
        choose(screen, row(screen, 0), R.string.audio_context_menu_cancel_download);
        // The cancel is timed while the host still stalls. Running the app once must take under
        // one second (1_000_000_000 ns), so the main thread is not blocked waiting on the
        // download.
        long begun = System.nanoTime();
        Device.run(false);
        assertTrue(System.nanoTime() - begun < 1_000_000_000L);
        // The host is released only now. After that the status must reach CANCELLED within
        // waitFor's 5 seconds.
        stall.countDown();
        waitFor(() -> cache().getStatus(uri) == Status.CANCELLED);
        host.stop(0);

        assertFalse(onDisk(uri));
        assertEquals(app.getString(R.string.status_cancelled), rowStatus(screen, 0));
    }

    /** Job 3: Delete a download from the episode screen's long-press menu. */
    @Test
    public void deletesADownload() throws Exception {
        Podcast34408 screen = start();
        choose(screen, row(screen, 0), R.string.audio_context_menu_download);
        Device.runFor(400);
        File file = new File(cache().getFilePath(episodes[0]));
        assertTrue(file.exists());
        // The episode screen is opened over the list after the download has finished, so its
        // long-press menu offers delete.
        Podcast34408_Episode episode = open(screen, 0);
        choose(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_delete);
        Device.runFor(300);

        assertFalse(file.exists());
        assertFalse(cache().isInCache(episodes[0]));
        assertEquals(app.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // Back on the list, row 0 must offer download again because its file is gone.
        back();
        assertNotNull(item(screen, row(screen, 0), R.string.audio_context_menu_download));
    }

    /** Job 4: A host that answers an episode with an HTML page: ERROR, nothing kept, and the list says why. */
    @Test
    public void reportsAFailedDownload() throws Exception {
        start();
        // Same folder as episodes[0], with "/html/" put before the name. For a uri ending in
        // "/episode1.mp3" this gives ".../html/episode1.mp3", which the test expects the host to
        // answer with an HTML page.
        String page = episodes[0].substring(0, episodes[0].lastIndexOf('/')) + "/html/episode1.mp3";
        cache().download(page, false);
        Device.runFor(300);

        assertEquals(Status.ERROR, cache().getStatus(page));
        assertFalse(onDisk(page));
        // The toast must name the content type the host sent.
        assertEquals(app.getString(R.string.download_error_content_type, "text/html; charset=utf-8"),
                ShadowToast.getTextOfLatestToast());
    }

    /** Job 5: The cache is saved on leaving and loaded on the next start; the old cache file is merged once. */
    @Test
    public void keepsTheCacheAcrossARestart() throws Exception {
        // An old cache file named "Podcast34408_cache.dat" holds only a progress of 42000 for
        // episodes[3]. Start must take it in and delete the file, and the progress must survive a
        // restart.
        AudioCacheMap earlier = new AudioCacheMap(null);
        earlier.setProgress(episodes[3], 42000);
        AudioCacheSaver.writeFile(app, "Podcast34408_cache.dat", earlier);
        Podcast34408 screen = start();
        assertFalse(app.getFileStreamPath("Podcast34408_cache.dat").exists());
        choose(screen, row(screen, 0), R.string.audio_context_menu_download);
        Device.runFor(400);

        // restart() ends the process before starting again, so the checks after it read only what
        // was saved to disk.
        screen = restart();
        assertTrue(cache().isInCache(episodes[0]));
        assertEquals(42000, cache().getProgress(episodes[3]));
        assertEquals(app.getString(R.string.status_downloaded), rowStatus(screen, 0));
    }

    /** AudioCacheUpdater (job 5): a download that ends after its cache file stopped being current is recorded there. */
    @Test
    public void recordsALateDownloadInItsOwnCacheFile() throws Exception {
        Podcast34408 screen = start();
        choose(screen, row(screen, 0), R.string.audio_context_menu_download);
        // The current cache file is switched while the download runs. Its end must then be written
        // to "audio_cache.dat" and not to the service's current map.
        cache().setCurrentFile("other_cache.dat");
        Device.runFor(400);

        AudioCacheMap saved = AudioCacheLoader.readFile(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(episodes[0]));
        assertTrue(new File(saved.getFilePath(episodes[0])).exists());
        assertFalse(cache().isInCache(episodes[0]));
    }

    /** Job 6: On start the list un-keeps an entry whose file is gone and keeps a finished download. */
    @Test
    public void checksTheCacheOnStart() throws Exception {
        start();
        leave();
        // Written after leave() so the next start loads it. episodes[0] is marked downloaded with
        // no file. episodes[1] is DOWNLOADED, with its real bytes at its file path.
        AudioCacheMap earlier = new AudioCacheMap(null);
        earlier.setDownloaded(episodes[0], true);
        earlier.setFileName(episodes[1], earlier.makeFileName(episodes[1]));
        earlier.setStatus(episodes[1], Status.DOWNLOADED);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", earlier);
        File file = new File(earlier.getFilePath(episodes[1]));
        // The cache directory may not exist yet, so it is created before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), fetch(episodes[1]));
        Podcast34408 screen = start();

        assertFalse(cache().isInCache(episodes[0]));
        assertTrue(cache().isInCache(episodes[1]));
        assertNull(item(screen, row(screen, 0), R.string.audio_context_menu_delete));
        assertNotNull(item(screen, row(screen, 1), R.string.audio_context_menu_delete));
    }

    /** Job 7: Listening progress is kept per episode and shown again after a restart. */
    @Test
    public void keepsListeningProgress() throws Exception {
        Device.decodes(180000, episodes);
        Podcast34408_Episode episode = open(start(), 2);
        episode.findViewById(R.id.play).performClick();
        Device.run();
        // Moves the main looper 5500 ms ahead during play, so at least 4000 ms must be recorded as
        // heard after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        Device.run();
        episode.findViewById(R.id.pause).performClick();
        Device.run();
        int heard = cache().getProgress(episodes[2]);
        assertTrue(heard >= 4000);
        back();

        Podcast34408 screen = restart();
        // Only row 2, the one played, offers rewind. Row 1, never played, does not.
        assertNotNull(item(screen, row(screen, 2), R.string.audio_context_menu_rewind));
        assertNull(item(screen, row(screen, 1), R.string.audio_context_menu_rewind));
        // The row shows the heard time through formatMillis. For example, 5200 ms heard shows
        // "0:05" (5200 / 1000 = 5 seconds).
        assertEquals(TimeFormatter.formatMillis(heard),
                ((TextView) row(screen, 2).findViewById(R.id.playlist_row_listened)).getText().toString());
    }

    /** A request for a kept file is no download, so the next download's end saves and drops the notification. */
    @Test
    public void aKeptFileIsNoDownload() throws Exception {
        Podcast34408 screen = start();
        choose(screen, row(screen, 0), R.string.audio_context_menu_download);
        Device.runFor(400);
        // Asking to download a file that is already kept returns true. The test then checks that
        // the next real download's end still saves the cache file and removes the notification.
        assertTrue(cache().download(episodes[0], false));
        choose(screen, row(screen, 1), R.string.audio_context_menu_download);
        Device.runFor(400);

        assertTrue(AudioCacheLoader.readFile(app, "audio_cache.dat").isDownloaded(episodes[1]));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    /** A download asked for before the list binds the cache is kept; saving another cache file leaves it its own. */
    @Test
    public void cacheFilesKeepTheirOwnEntries() throws Exception {
        // "other_cache.dat" holds its own progress of 7000 for episodes[3]. That entry must
        // survive a save to the same name.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress(episodes[3], 7000);
        AudioCacheSaver.writeFile(app, "other_cache.dat", other);
        // The DOWNLOAD action is sent to the service before any screen starts. The download must
        // still be in the cache once the list is up.
        app.startService(new Intent("xyz.fenbetra.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", episodes[1]));
        Device.runFor(400);
        start();
        assertTrue(cache().isInCache(episodes[1]));
        // Saving under another file name must keep that file's entries and must not add
        // episodes[1], which belongs to the current cache.
        app.startService(new Intent("xyz.fenbetra.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "other_cache.dat"));
        Device.run();

        assertEquals(7000, AudioCacheLoader.readFile(app, "other_cache.dat").getProgress(episodes[3]));
        assertFalse(AudioCacheLoader.readFile(app, "other_cache.dat").isDownloaded(episodes[1]));
    }

    /** AudioCacheMap: entries survive a write and read, a cut-short download reads back queued, merge adds the missing. */
    @Test
    public void cacheMapWritesReadsAndMerges() throws Exception {
        String one = "http://host/1.mp3", two = "http://host/2.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(one, true);
        map.setProgress(one, 1500);
        map.setStatus(two, Status.DOWNLOADING);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));
        AudioCacheMap read = read(bytes.toByteArray());
        assertTrue(read.isDownloaded(one));
        assertEquals(1500, read.getProgress(one));
        // A download that was running when the map was written reads back as QUEUED.
        assertEquals(Status.QUEUED, read.getStatus(two));
        bytes.reset();
        // A stream holding only the int 2 is too short to read, so reading it must throw
        // IOException.
        new DataOutputStream(bytes).writeInt(2);
        assertThrows(IOException.class, () -> read(bytes.toByteArray()));

        // merge() only adds entries that are missing. mine keeps its own 99 for one and gains two
        // as QUEUED. A later change to read (progress 7) does not reach mine, so two still reads
        // -1 there.
        AudioCacheMap mine = new AudioCacheMap(null);
        mine.setProgress(one, 99);
        mine.merge(read);
        read.setProgress(two, 7);
        assertEquals(99, mine.getProgress(one));
        assertEquals(Status.QUEUED, mine.getStatus(two));
        assertEquals(-1, mine.getProgress(two));
    }

    /** AudioCacheMap.makeFileName: a safe name per uri that keeps the extension; a made name stays as it is. */
    @Test
    public void makesFileNames() {
        AudioCacheMap map = new AudioCacheMap(null);
        String query = map.makeFileName("http://host/feed.mp3?id=1");
        String tooLong = map.makeFileName("http://host/" + "x".repeat(300) + ".mp3");
        // Host, port and path are joined with underscores, and the extension is kept.
        assertEquals("localhost_8734_episode1.mp3", map.makeFileName(episodes[0]));
        // The space and both slashes in "a b/c.mp3" become underscores, giving "host_a_b_c.mp3".
        assertEquals("host_a_b_c.mp3", map.makeFileName("https://host/a b/c.mp3"));
        // A query changes the name: it starts with "host_feed_", ends with ".mp3", and differs
        // between id=1 and id=2.
        assertTrue(query.startsWith("host_feed_") && query.endsWith(".mp3"));
        assertNotEquals(query, map.makeFileName("http://host/feed.mp3?id=2"));
        // A 300-character path is cut to exactly 128 characters, still ending in ".mp3".
        assertTrue(tooLong.length() == 128 && tooLong.endsWith(".mp3"));
        // A name that makeFileName already made comes back unchanged.
        for (String name : new String[] { query, tooLong, "localhost_8734_episode1.mp3" })
            assertEquals(name, map.makeFileName(name));
        map.setDownloaded(episodes[0], true);
        // Looking up the file path by the stored file name gives the same path as looking it up by
        // the uri.
        assertEquals(map.getFilePath(episodes[0]), map.getFilePath(map.getItem(episodes[0]).fileName));
    }

    /** FileDownloader: a 404 ends in ERROR, and a running download stops on CANCEL; nothing is kept of either. */
    @Test
    public void downloaderKeepsNothingOfAFailure() throws Exception {
        List<Intent> ends = new ArrayList<>();
        observe(DOWNLOADER + "broadcast.ERROR", ends::add);
        observe(DOWNLOADER + "broadcast.CANCELLED", ends::add);
        HttpServer slow = slowHost();
        // The first uri swaps ".mp3" for ".ogg" on an episode, which the test expects the host to
        // answer with 404 Not Found. The second uri is on the slow host.
        String[] uris = { episodes[0].replace(".mp3", ".ogg"),
                "http://localhost:" + slow.getAddress().getPort() + "/a.mp3" };
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Started directly with start ids 0 and 1. Download i writes to files/i.mp3, with a .part
        // file while it runs.
        for (int i = 0; i < 2; i++)
            downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uris[i])
                    .putExtra(EXTRA + "TO_PATH", new File(app.getFilesDir(), i + ".mp3").getPath()), 0, i);
        // Waits until the slow download has written bytes, so the cancel below stops a running
        // download and not a queued one.
        waitFor(() -> new File(app.getFilesDir(), "1.mp3.part").length() > 0);
        downloader.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL").putExtra(EXTRA + "FROM_URI", uris[1]), 0, 2);
        waitFor(() -> ends.size() == 2);
        slow.stop(0);

        // The 404 failure is expected to end first, before the cancelled slow download.
        assertEquals(app.getString(R.string.download_error_http, 404, "Not Found"), message(ends.get(0)));
        assertEquals(DOWNLOADER + "broadcast.CANCELLED", ends.get(1).getAction());
        // No name containing ".mp3" may be left, which covers both finished files and .part files.
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.contains(".mp3")).length);
    }

    // ---- the app's start and a user's moves ----

    private Podcast34408 start() {
        // Uses the launch intent from the package manager, so the screen starts as the launcher
        // starts it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        list = Robolectric.buildActivity(Podcast34408.class, launch).setup();
        Device.runFor(300);
        return list.get();
    }

    /** The app is left, and the launcher starts it again. */
    private Podcast34408 restart() throws Exception {
        leave();
        return start();
    }

    /** The app is left and the system ends its process, services and all; files on disk stay. */
    private void leave() throws Exception {
        // The list's lifecycle is ended before Device.endProcess(), so the cache is saved on
        // leaving before the process is gone.
        list.pause().stop().destroy();
        Device.run();
        Device.endProcess();
    }

    /** Taps a row: the list goes to the background and the episode screen it starts comes up. */
    private Podcast34408_Episode open(Podcast34408 screen, int position) {
        row(screen, position).performClick();
        // The intent that the row tap started. The list is then paused and stopped, as when the
        // new screen covers it.
        Intent next = shadowOf(screen).getNextStartedActivity();
        list.pause().stop();
        shown = Robolectric.buildActivity(Podcast34408_Episode.class, next).setup();
        Device.runFor(200);
        return shown.get();
    }

    /** Back from the episode screen to the list. */
    private void back() {
        shown.get().onBackPressed();
        shown.pause().stop().destroy();
        // The list comes back through restart and resume, as when the episode screen is closed
        // over it.
        list.restart().resume();
        Device.runFor(300);
    }

    private AudioCacheService cache() {
        // All cache checks go through the AudioCacheService instance that Device.running finds.
        return Device.running(AudioCacheService.class);
    }

    /** True when the episode's file, or a part of it, is in the cache directory. */
    private boolean onDisk(String uri) {
        String path = cache().getFilePath(uri);
        return new File(path).exists() || new File(path + ".part").exists();
    }

    /** Looks at the screens at the moment a broadcast has reached them. */
    private void observe(String action, Consumer<Intent> observer) {
        IntentFilter filter = new IntentFilter(action);
        // An intent that has a category only matches a filter that lists it, so CATEGORY_DEFAULT
        // is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                observer.accept(intent);
            }
        }, filter);
    }

    /** The options menu as the window builds and prepares it. */
    private static Menu optionsMenu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // The menu is created and then prepared, so items hidden in the prepare step show as not
        // visible.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The item of the long-press menu that the screen builds for a view, or null. */
    private static MenuItem item(Activity screen, View view, int title) {
        // The long-press menu is built anew on each call. A null result means the screen did not
        // offer that item for this view at this moment.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (screen.getString(title).contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        return null;
    }

    private static void choose(Activity screen, View view, int title) {
        MenuItem item = item(screen, view, title);
        // On failure the message names the missing item's title.
        assertNotNull(screen.getString(title), item);
        screen.onContextItemSelected(item);
    }

    private static View row(Activity screen, int position) {
        // Layout must run first, because a ListView has no child rows until it has been laid out.
        Device.layout(screen);
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // getChildAt counts only visible rows, so the first visible position is subtracted from
        // the list position.
        return rows.getChildAt(position - rows.getFirstVisiblePosition());
    }

    private static String rowStatus(Activity screen, int position) {
        TextView status = row(screen, position).findViewById(R.id.playlist_row_status);
        // A hidden status reads as an empty string, so it never matches a status text.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AudioCacheMap read(byte[] bytes) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.read(new DataInputStream(new ByteArrayInputStream(bytes)));
        return map;
    }

    private static String message(Intent intent) {
        return intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
    }

    /** Runs the app until the condition holds, for at most 5 seconds. */
    private static void waitFor(BooleanSupplier condition) {
        // The 5-second deadline is wall-clock time. Each check that fails runs the app once more.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Device.run(false);
        }
    }

    private static byte[] fetch(String uri) throws IOException {
        try (InputStream in = new URL(uri).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A host of the test's own that sends a file slowly: 20 pieces of 1000 bytes, 50 ms apart. */
    private static HttpServer slowHost() throws IOException {
        // Port 0 lets the system choose a free port, which the tests read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares all 20 * 1000 bytes up front, then sends them in pieces.
            exchange.sendResponseHeaders(200, 20 * 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 20; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    // 20 pauses of 50 ms make the whole send take about a second.
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException gone) {
                // A client that hangs up mid-send makes the write throw, and the exchange is then
                // closed.
                exchange.close();
            }
        });
        // A cached pool gives each request its own thread, so a slow or stalled request does not
        // hold back another one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** A host of the test's own that sends 1000 of a file's 2000 bytes, then stalls until released (10 s at most). */
    private static HttpServer stallingHost(CountDownLatch stall) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 2000 bytes but sends only half of them before waiting.
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                // Waits for the latch, for at most 10 seconds, so the host thread ends even if the
                // test never releases it.
                stall.await(10, java.util.concurrent.TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (IOException | InterruptedException gone) {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
