/*
 * Drives the list screen Podcast34408 and its playlist manager through Device, which plays the
 * system's part. Before each test, the device is booted fresh, every episode decodes as three
 * minutes of audio, and a local receiver records each manager broadcast as "ACTION STATUS".
 * Screens start from the launcher intent, and Device.run then delivers the service starts they
 * made, so each assertion sees the manager's finished answers in the order it sent them. Helpers
 * lay the screen out at a fixed pixel size to read rows, menus, context menus and the activities a
 * tap started. The last tests check Playlist and PlaylistExpander directly.
 */
package xyz.fenbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.fenbetra.Playlist.PlayAction;
import xyz.fenbetra.Playlist.PlaylistExpander;
import xyz.fenbetra.Playlist.RepeatMode;

/** The list screen and its playlist manager, started as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    /**
     * The file the screen's manager saves to; tests read it back, and age it through its
     * last-modified time.
     */
    private static final String FILE = "Podcast34408_playlist.json";
    /**
     * Actions sent to the manager are MANAGER + "action." + name, and broadcasts arrive as MANAGER
     * + "broadcast." + name.
     */
    private static final String MANAGER = "xyz.fenbetra.Podcast34408.PlaylistManager.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000. A file set two days back is older than any
     * one-day maximum age.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] episodes = Device.episodes();
    /** The playlist manager's broadcasts, as "ACTION STATUS". */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void boot() throws Exception {
        // Device.boot also clears the LocalBroadcastManager instance, so the receiver below is
        // registered on a fresh manager and sees no earlier test's broadcasts.
        Device.boot();
        // 180000 ms is three minutes for each episode url, so the player can prepare them without
        // a real decoder.
        Device.decodes(180000, episodes);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra's key has no "Podcast34408." in it, unlike the action prefix.
                String status = intent.getStringExtra("xyz.fenbetra.PlaylistManager.extra.STATUS");
                // The added 10 is the length of "broadcast.", so
                // ".../PlaylistManager.broadcast.ERROR" with status ERROR_SAVING is recorded as
                // "ERROR ERROR_SAVING".
                answers.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Job 1: a first start expands the four track arrays into the list and saves them to the file. */
    @Test
    public void firstStartExpandsTheArraysAndSavesThePlaylist() throws Exception {
        // launch() has already run Device.run, so the manager has finished: with no file, it
        // reports NOT_FOUND, expands the arrays, then saves.
        Podcast34408 screen = launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        assertShowsTheEpisodes(screen);
        String[] descriptions = app.getResources().getStringArray(R.array.Podcast34408_track_descriptions);
        // The saved text has each url with "/" written as "\/", so the check escapes the urls the
        // same way.
        String saved = new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < episodes.length; i++)
            assertTrue(saved.contains(episodes[i].replace("/", "\\/")) && saved.contains(descriptions[i]));
    }

    /** Job 2: a later start within a day loads the saved file; after a day it is STALE and expanded again. */
    @Test
    public void laterStartLoadsTheSavedPlaylistUntilItIsStale() throws Exception {
        // Ending the first screen and running the device lets anything it started finish before
        // the second start reads the file.
        launch().pause().stop().destroy();
        Device.run();
        answers.clear();
        ActivityController<Podcast34408> second = launch();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), answers);
        assertShowsTheEpisodes(second.get());
        second.pause().stop().destroy();
        Device.run();

        // Two days back is older than the one day within which the file still loads, so the third
        // start gets STALE and expands again.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * DAY);
        answers.clear();
        Podcast34408 third = launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        assertShowsTheEpisodes(third);
    }

    /** Job 3: Refresh on the toolbar of a phone 360 dp wide expands the playlist again, with a spinner there until done. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void refreshExpandsAgainWithASpinner() throws Exception {
        // At xxhdpi, 360 dp × 3 = 1080 px and 640 dp × 3 = 1920 px, which match the size
        // Device.layout uses, so the toolbar shows the Refresh action as a view.
        Podcast34408 screen = launch().get();
        answers.clear();
        ActionMenuView bar = Device.find(Device.layout(screen), ActionMenuView.class);
        ArrayList<View> refresh = new ArrayList<>();
        bar.findViewsWithText(refresh, app.getString(R.string.options_menu_refresh), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(refresh.get(0).performClick());
        // Laying out again after the click lets the action view that replaced Refresh be measured,
        // so isShown can be true.
        Device.layout(screen);
        assertTrue(Device.find(bar, ProgressBar.class).isShown());
        Device.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
        Device.layout(screen);
        // The spinner is gone from the bar once the expand is saved, so find returns null.
        assertNull(Device.find(bar, ProgressBar.class));
        assertShowsTheEpisodes(screen);
    }

    /** Job 4: tapping a row opens the episode screen on that episode of the list. */
    @Test
    public void tappingARowOpensTheEpisodeScreen() throws Exception {
        Podcast34408 screen = launch().get();
        rows(screen).get(2).performClick();
        Intent started = opened(screen, 2);
        // The manager's current playlist has the tapped episode at the same index as the tapped
        // row.
        assertEquals(episodes[2], Podcast34408_PlaylistManager.getCurrentPlaylist().getUri(2));
        Podcast34408_Episode episode = Robolectric.buildActivity(Podcast34408_Episode.class, started).setup().get();
        Device.run();
        assertEquals(titles()[2], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    /** Job 5: rows show cache and play state and time listened, mark the current one; a long press, its menu. */
    @Test
    public void rowsShowTheEpisodesStatesAndTheirContextMenus() throws Exception {
        Podcast34408 screen = launch().get();
        // 61000 ms listened shows in row 3 as "1:01", that is one minute and one second.
        Device.running(AudioCacheService.class).setProgress(episodes[3], 61000);
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"),
                contextTitles(rows(screen).get(1)));
        contextItem(rows(screen).get(1), R.string.audio_context_menu_download);
        // The download fetches from the local podcast host on a real thread, so the test waits
        // three seconds of real time while still running the device.
        Device.runFor(3000);
        contextItem(rows(screen).get(0), R.string.audio_context_menu_stream);
        List<View> rows = rows(screen);
        // Rows are read again after streaming, because the list rebuilds its row views.
        assertEquals("Playing", text(rows.get(0), R.id.playlist_row_play_state));
        assertTrue(rows.get(0).isActivated());
        assertEquals("Downloaded", text(rows.get(1), R.id.playlist_row_status));
        assertEquals("1:01", text(rows.get(3), R.id.playlist_row_listened));
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), contextTitles(rows.get(1)));
        assertTrue(contextTitles(rows.get(0)).containsAll(Arrays.asList("Pause", "Stop", "Share")));
    }

    /** Job 6: Share sends the app's title, a row's label, or the playing episode's title and uri. */
    @Test
    public void shareSendsTheLabelOfTheRowOrOfThePlayingEpisode() throws Exception {
        Podcast34408 screen = launch().get();
        // With no episode playing, Share sends only the screen's title.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        assertEquals("Listening to " + screen.getTitle(), shared(screen));
        contextItem(rows(screen).get(2), R.string.audio_context_menu_share);
        assertEquals("Listening to Episode 3: Kitchen basics " + episodes[2], shared(screen));
        contextItem(rows(screen).get(0), R.string.audio_context_menu_stream);
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        assertEquals("Listening to Episode 1: Welcome " + episodes[0], shared(screen));
    }

    /**
     * Job 7: Go to current track, the repeat items and Stop; pause saves the list position and player state,
     * and the next start scrolls back to it.
     */
    @Test
    @Config(qualifiers = "w400dp-h300dp")
    public void optionsAndTheSavedListPosition() throws Exception {
        // At h300dp, only a few rows fit, so the list's scroll position decides what shows.
        ActivityController<Podcast34408> first = launch();
        Podcast34408 screen = first.get();
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.goto_current_track));
        // Before any episode has played, Go to current track only toasts.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        contextItem(rows(screen).get(1), R.string.audio_context_menu_stream);
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.goto_current_track));
        opened(screen, 1);

        AudioService service = Device.running(AudioService.class);
        int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        // Walking the items from ALL down to OFF changes the mode at every step. Item i must match
        // RepeatMode.values()[i], and the mode is kept both on the service's playlist and in the
        // shared preferences.
        for (int i = 2; i >= 0; i--) {
            screen.onOptionsItemSelected(menu(screen).findItem(items[i]));
            assertEquals(RepeatMode.values()[i], service.getPlaylist().repeatMode);
            assertEquals(RepeatMode.values()[i].name(), app.getSharedPreferences("xyz.fenbetra.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null));
        }

        // The selection takes effect only after a layout, here 300 px high, so pause saves list
        // index 2 along with the playing track 1.
        list(screen).setSelection(2);
        rows(screen, 300);
        first.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("listIndex", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        first.resume();
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
        // Stop goes through the service, and the run delivers it before isActive is checked.
        Device.run();
        assertFalse(service.isActive());
        first.pause().stop().destroy();
        Device.run();
        Podcast34408 again = launch().get();
        rows(again, 300);
        // The fresh screen, laid out at the same height, scrolls back to the index saved at pause.
        assertEquals(2, list(again).getFirstVisiblePosition());
    }

    /** Manager rules: saves with and without a name; loads of a missing, unnamed, bad and (max age 0) old file. */
    @Test
    public void managerAnswersEachLoadAndSave() throws Exception {
        // Four tracks with titles, set as the manager's current playlist so SAVE has something to
        // write.
        Playlist list = new PlaylistExpander("test", null).addTracks(episodes, titles(), null, null).build();
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.playerState = AudioService.PlaybackState.Playing;
        Podcast34408_PlaylistManager.setCurrentPlaylist(list);
        // Each manager call runs the device, so answers arrive in call order. A named save gives
        // PLAYLIST_SAVED, and an empty name gives ERROR_SAVING.
        manager("SAVE", "old.json", 0);
        manager("SAVE", "", 0);
        // Content that is not a playlist, for a load that must fail after the file is found.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY);
        // With a one-day maximum age: a missing file gives NOT_FOUND, an empty name gives
        // ERROR_LOADING, and bad content gives NOT_LOADED with status LOADING.
        manager("LOAD", "missing.json", DAY);
        manager("LOAD", "", DAY);
        manager("LOAD", "bad.json", DAY);
        // The file is two days old, yet the expected answers show that the intent createLoadIntent
        // builds loads it.
        app.startService(Podcast34408_PlaylistManager.createLoadIntent(app, "old.json"));
        Device.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_SAVING", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED LOADING", "PLAYLIST_LOADED"), answers);
        Playlist read = Podcast34408_PlaylistManager.getCurrentPlaylist();
        assertEquals(list.items, read.items);
        assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
        // Items and repeat mode come back as saved, but the player state reads Stopped, not the
        // saved Playing.
        assertEquals(AudioService.PlaybackState.Stopped, read.playerState);
    }

    /** Manager rule: after a CANCEL a load and a refresh answer the cancelled statuses; the spinner goes. */
    @Test
    public void cancelledManagerAnswersWithCancelledStatuses() throws Exception {
        // No file name is given, and max age 0; after this CANCEL, the launch's load answers only
        // CANCELLED_LOADING, with no expand or save.
        manager("CANCEL", null, 0);
        Podcast34408 screen = launch().get();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), answers);
        answers.clear();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The spinner replaces the Refresh item at once, before the device runs the expand.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        Device.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), answers);
        assertNull(refresh.getActionView());
    }

    /** Playlist.next and previous by repeat mode and play action; shuffle plays each track once a round. */
    @Test
    public void playlistMovesByItsModes() {
        // Four tracks with no titles; the current track 3 is the last, so a manual next at the
        // mode the builder gives does not move.
        Playlist list = new PlaylistExpander("k", null).addTracks(episodes, null, null, null).build();
        list.setCurrentIndex(3);
        assertEquals(-1, at(list, list.next(PlayAction.MANUAL)));
        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track only when playback moves on by itself; a manual next still
        // stops at the end.
        assertEquals(3, at(list, list.next(PlayAction.AUTOMATIC)));
        assertEquals(-1, at(list, list.next(PlayAction.MANUAL)));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 3 goes to 0, and previous from 0 goes back to 3.
        assertEquals(0, at(list, list.next(PlayAction.MANUAL)));
        assertEquals(3, at(list, list.previous()));
        list.repeatMode = RepeatMode.OFF;
        assertEquals(2, at(list, list.previous()));
        list.setCurrentIndex(0);
        assertEquals(-1, at(list, list.previous()));
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle starts from track 0, which already counts as played. Each move must reach an
        // unplayed track until next fails, which makes four tracks in all.
        Set<Integer> played = new HashSet<>(Arrays.asList(0));
        while (list.next(PlayAction.MANUAL))
            assertTrue(played.add(list.getCurrentIndex()));
        assertEquals(4, played.size());
    }

    /** PlaylistExpander skips blank and repeated files, fills what short arrays lack, drops an invalid track. */
    @Test
    public void expanderRules() {
        PlaylistExpander expander = new PlaylistExpander("k", null);
        // Index 2 is asked for, but only two tracks remain after skipping, at 0 and 1, so the
        // current index ends at -1.
        expander.trackIndex = 2;
        // The blank file and the trimmed copy of episodes[0] are skipped. The one title covers
        // only the first track, and the types go by input position, so episodes[1] takes "live"
        // from position 3.
        Playlist list = expander.addTracks(new String[] {episodes[0], " ", episodes[0] + " ", episodes[1]},
                new String[] {"a"}, null, new String[] {"", "", "", "live"}).build();
        assertEquals(Arrays.asList(episodes[0], episodes[1]), Arrays.asList(list.getUri(0), list.getUri(1)));
        assertEquals("", list.getItem(1).title);
        assertTrue(list.getItem(1).type.isLive());
        assertEquals(-1, list.getCurrentIndex());
        expander.cancel();
        // A cancelled expander builds nothing.
        assertNull(expander.build());
    }

    /** The track a move went to, or -1. */
    private static int at(Playlist list, boolean moved) {
        // Folds the boolean a move returns into an index, so one assertEquals checks both the move
        // and where it went.
        return moved ? list.getCurrentIndex() : -1;
    }

    private ActivityController<Podcast34408> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the screen through create, start and resume, and Device.run then delivers
        // the manager start it made.
        ActivityController<Podcast34408> screen = Robolectric.buildActivity(Podcast34408.class, launch).setup();
        Device.run();
        return screen;
    }

    /** Starts the playlist manager with an action, as the screens do. */
    private void manager(String action, String file, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Podcast34408_PlaylistManager.class);
        if (file != null)
            intent.putExtra("xyz.fenbetra.PlaylistManager.extra.FILENAME", file);
        // The maximum age goes on every action, including SAVE and CANCEL.
        intent.putExtra("xyz.fenbetra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        Device.run();
    }

    /** The intent that opened the episode screen on the track. */
    private static Intent opened(Podcast34408 screen, int track) {
        // Each call takes the next started activity off the queue, so successive calls check
        // successive starts.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast34408_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(track, started.getIntExtra("TRACK_INDEX", -1));
        return started;
    }

    private static String shared(Podcast34408 screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String[] titles() {
        return app.getResources().getStringArray(R.array.Podcast34408_track_titles);
    }

    private static ListView list(Podcast34408 screen) {
        // The ListView is the first child of the container with id recycler.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static List<View> rows(Podcast34408 screen) {
        return rows(screen, 1920);
    }

    /** The rows the list shows on a screen 1080 wide and this high. */
    private static List<View> rows(Podcast34408 screen, int height) {
        // Only the rows the layout created are children, so a row's index is its list position
        // only while position 0 is the first one shown. At 1920 px, all four rows fit.
        Device.layout(screen, height);
        ListView list = list(screen);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private void assertShowsTheEpisodes(Podcast34408 screen) {
        List<String> shown = new ArrayList<>();
        for (View row : rows(screen))
            shown.add(text(row, R.id.playlist_row_title));
        assertEquals(Arrays.asList(titles()), shown);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden text view counts as "", so assertions can tell a hidden status from a shown
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The options menu the screen built in its toolbar. */
    private static Menu menu(Podcast34408 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses the row: the titles of the context menu it shows, which is then closed. */
    private static List<String> contextTitles(View row) {
        // The context menu shows as an AlertDialog whose adapter holds MenuItems. It is dismissed
        // so the next long press finds a new latest dialog.
        assertTrue(row.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            titles.add(String.valueOf(((MenuItem) dialog.getListView().getAdapter().getItem(i)).getTitle()));
        dialog.dismiss();
        return titles;
    }

    /** Long-presses the row and picks the context menu item with the title. */
    private static void contextItem(View row, int title) {
        // The first long press only finds the item's position; a second one opens the menu again
        // to pick it.
        int index = contextTitles(row).indexOf(row.getContext().getString(title));
        assertTrue(row.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, index, index);
        // Picking an item may start services, and the run delivers them before the caller checks
        // anything.
        Device.run();
    }
}
