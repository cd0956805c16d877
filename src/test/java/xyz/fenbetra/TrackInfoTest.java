/*
 * Drives Podcast34408's context menu actions under Robolectric and checks their results. These are
 * the track info dialog, built either from a file's metadata or from a live stream's status page,
 * and setting an episode as a sound through SetRingtoneService. The sound results are seen through
 * local broadcasts and the shadow content resolver. start boots the device, builds the activity
 * and waits for the current playlist before each test. Live tests answer through a local
 * HttpServer whose handler counts requests in userAgents and uses two latches. asked opens on the
 * first request, and release holds every answer until it opens, which keeps a request in flight
 * while a test cancels it.
 */
package xyz.fenbetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The tests rely on the screen telling these actions apart by these group values.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_TRACK_INFO = 6;
    /** Robolectric's content resolver, in the place of the media store, gives its first entry this uri. */
    private static final Uri FIRST_ENTRY = Uri.parse("content://media/external/audio/media/1");

    private Application app;
    private Podcast34408 screen;
    private Playlist playlist;
    private HttpServer server;
    /**
     * Handler threads add to this list while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> userAgents = new CopyOnWriteArrayList<>();
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * stop also opens release, so a handler thread still waiting returns at once instead of after
     * ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver that allowSounds registers, as until runs the app.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void start() throws IOException {
        Device.boot();
        Device.decodes(180000, Device.episodes());
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(Podcast34408.class, launch).setup().get();
        // The test polls instead of reading the playlist at once, as it may not be set when setup
        // returns.
        until(() -> Podcast34408_PlaylistManager.getCurrentPlaylist() != null);
        playlist = Podcast34408_PlaylistManager.getCurrentPlaylist();
    }

    @After
    public void stop() {
        release.countDown();
        if (server != null)
            server.stop(0);
    }

    /** Track info: the context menu's track info entry shows the file's own metadata. */
    @Test
    public void trackInfoShowsTheFilesMetadata() {
        AudioItem item = playlist.getItem(1);
        // what the device's decoder reads from the file
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Garden");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        // Duration is in milliseconds: 180000 ms is 180 s, which the dialog shows as "03:00";
        // bitrate 128000 bps shows as "128 kbps".
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");

        select(GROUP_TRACK_INFO, 1);
        // A progress dialog shows while loading, and the info dialog is the second one shown,
        // hence the wait for two.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        until(() -> ShadowDialog.getShownDialogs().size() == 2);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title text is the item's title, a blank line, then the file's title, artist and
        // duration.
        assertEquals(item.title + "\n\nGarden\nAnn Lee\n03:00", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals(item.description, text(info, R.id.description_text));
    }

    /** Set as sound: the episode's audio goes into the media store and becomes the notification sound. */
    @Test
    public void setAsNotificationSound() throws Exception {
        // Must run before select: the sound entries are off and the receiver has to be listening
        // before the service answers.
        allowSounds();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Writes to the first entry the resolver hands out land in stored, so they can be compared
        // with the episode's bytes.
        resolver.registerOutputStream(FIRST_ENTRY, stored);
        AudioItem item = playlist.getItem(0);

        select(GROUP_NOTIFICATION, 0);
        until(() -> !results.isEmpty());

        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        assertEquals(FIRST_ENTRY, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Only the notification sound is set; the ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (InputStream in = new URL(item.uri).openStream()) {
            assertArrayEquals(in.readAllBytes(), stored.toByteArray());
        }
        ContentValues entry = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(item.title, entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Notifications/", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The entry is written as pending and then updated to IS_PENDING 0.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    /**
     * A live stream's track info comes from its server's status page, asked for as a browser;
     * a page that cannot be had or read gives empty stats.
     */
    @Test
    public void liveStatsFromTheStatusPage() throws IOException {
        // release opens first, so every request in this test is answered without waiting.
        release.countDown();
        // The page index follows the request order: the dialog's request gets the status line,
        // then come a 404 and a page that is not a status line. The assertions below map its
        // fields: 12 listeners, 1 for online, peak 40, at most 100, 9 unique, bitrate 128, and
        // everything after the sixth comma is the song, its own comma included.
        serve("12,1,40,100,9,128,Song, with a comma", null, "<p>Server busy</p>");
        select(GROUP_TRACK_INFO, addLive());
        until(() -> ShadowDialog.getShownDialogs().size() == 2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live\n\nSong, with a comma", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Most listeners allowed: 100\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertTrue(userAgents.get(0).startsWith("Mozilla/"));

        // a 404, a page that is not a status page, then no server at all
        String uri = playlist.getItem(playlist.size() - 1).uri;
        // Round 1 meets the 404, round 2 meets "Server busy" and round 3 finds no server; each
        // must give the same ListenerStats.empty() instance.
        for (int round = 1; round <= 3; round++) {
            if (round == 3)
                server.stop(0);
            List<ListenerStats> loaded = new ArrayList<>();
            new HtmlInfoLoader(new InfoLoader.Callback() {
                @Override
                public void onInfoLoaded(ListenerStats stats) {
                    loaded.add(stats);
                }

                @Override
                public void onInfoCancelled() {
                }
            }).execute(uri);
            until(() -> !loaded.isEmpty());
            assertSame(ListenerStats.empty(), loaded.get(0));
        }
        // Three requests: the dialog's and those of rounds 1 and 2; round 3 never reaches the
        // server.
        assertEquals(3, userAgents.size());
    }

    /** Cancelling the progress dialog cancels the loader: no track info shows up later. */
    @Test
    public void cancellingStopsTheLoader() throws Exception {
        // release stays closed, so the handler holds this request.
        serve("12,1,40,100,9,128,Song");
        select(GROUP_TRACK_INFO, addLive());
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waiting on asked makes sure the loader's request is in flight before the cancel.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        progress.cancel();
        Device.run();
        // The held request can now answer, so the loader finishes and would deliver stats if it
        // had not been cancelled.
        release.countDown();
        CountDownLatch loaderDone = new CountDownLatch(1);
        AsyncTask.execute(loaderDone::countDown); // runs after the loader, on the same serial executor
        assertTrue(loaderDone.await(10, TimeUnit.SECONDS));
        Device.run();
        assertFalse(progress.isShowing());
        // Only the progress dialog was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The sound service reports ERROR with a message, and sets nothing, when the audio cannot be
     * had or stored; a half written media store entry is deleted.
     */
    @Test
    public void soundErrors() throws Exception {
        allowSounds();
        AudioItem gone = new AudioItem();
        gone.title = "Gone";
        // This uri is answered with HTTP 404, as the first error message shows.
        gone.uri = playlist.getItem(0).uri.replace(".mp3", ".ogg");
        playlist.items.add(gone);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Every write fails, so storing the audio fails partway.
        resolver.registerOutputStream(FIRST_ENTRY, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("Disk full");
            }
        });

        // The missing episode is asked for first, so its answer is results.get(0).
        select(GROUP_ALARM, playlist.size() - 1);
        select(GROUP_ALARM, 0);
        until(() -> results.size() == 2);

        assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
        assertEquals("HTTP 404 for " + gone.uri, results.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertEquals(SetRingtoneService.ERROR, results.get(1).getAction());
        assertEquals("Disk full", results.get(1).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        assertEquals(List.of(FIRST_ENTRY), resolver.getDeletedUris());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Serves the status page: each request gets the next of the pages, null for 404. */
    private void serve(String... pages) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The index is read before the add, so the nth request counts from zero and gets
                // pages[n]; every request uses up an index, whatever its path.
                int request = userAgents.size();
                userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                asked.countDown();
                // The await's result is ignored: after ten seconds the answer goes out anyway.
                release.await(10, TimeUnit.SECONDS);
                // Only /7.html gets pages; other paths, and requests past the last page, get a
                // 404.
                String page = exchange.getRequestURI().getPath().equals("/7.html") && request < pages.length
                        ? pages[request] : null;
                byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
                if (page != null)
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the thread still reads as interrupted.
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Adds a live stream on the test's server to the playlist the screen shows; returns its index. */
    private int addLive() {
        AudioItem live = new AudioItem();
        live.type = AudioItem.Type.LIVE;
        live.title = "Live";
        // serve answers /stream itself with a 404; the stats come from /7.html on the same port.
        live.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
        playlist.items.add(live);
        return playlist.size() - 1;
    }

    /**
     * Turns on the sound entries (the flags the code keeps false), grants the storage permission
     * the screen asks for and listens for the sound service's answers.
     */
    private void allowSounds() throws ReflectiveOperationException {
        // Reflection sets the three private boolean fields on this screen instance.
        for (String flag : new String[] {"ringtoneAllowed", "notificationAllowed", "alarmAllowed"}) {
            java.lang.reflect.Field field = Podcast34408.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(screen, true);
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent filter only matches an intent whose categories it all lists, so broadcasts
        // carrying the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /** Runs the app until the condition holds, for at most ten seconds. */
    private static void until(BooleanSupplier condition) {
        // The deadline is wall-clock time, and a timeout returns silently, leaving the caller's
        // assertion to fail.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each step, so a condition that already holds returns
        // without running anything.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Device.runFor(50);
    }

    /**
     * Selects a context menu entry as onContextItemSelected reads it: group and row index. The
     * screen builds no entries of these groups, as their flags are off.
     */
    private void select(int group, int index) {
        // RoboMenu.add takes group, item id, order and title; the row index goes in as the item
        // id.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, index, 0, "entry"));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as an empty string, so assertions on hidden fields expect "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
