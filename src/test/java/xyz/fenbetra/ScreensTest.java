/*
 * Runs the list, the episode screen and the preferences screen from the launcher intent and checks
 * what they show: episode details, menu items by cache and player state, Up navigation, toolbar
 * titles and colours, and how the play mode preference changes the play button. setUp registers
 * 125 s lengths for the episode URLs and writes a two-episode playlist file before any screen
 * starts, so startApp lists those two episodes. open taps a list row and sets up the episode
 * screen from the intent it started, and item reads options items from the screen's toolbar menu.
 * The date parser test calls DateParser directly, and the play mode cleanup test starts only the
 * preferences screen.
 */
package xyz.fenbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The episode screen, the preferences screen and the way between them and the list,
 * each job run from the launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private String[] uris;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        app = RuntimeEnvironment.getApplication();
        uris = Device.episodes();
        // 125000 ms matches the first episode's saved duration of 125 s, shown as 2:05.
        Device.decodes(125000, uris);
        // The playlist an earlier run saved from the feed: the first episode carries a date three
        // hours old and a length of 125 s; the second has no description and a date in no known
        // form.
        String date = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 3 * 3600000L));
        String key = "Podcast34408/podcast_playlist_843432_713938_34408";
        // The second item has no description and no duration, and its date is plain text.
        String json = "{\"key\":\"" + key + "\",\"id\":\"" + key + "\",\"items\":["
                + "{\"uri\":\"" + uris[0] + "\",\"title\":\"One\",\"description\":\"First\",\"date\":\""
                + date + "\",\"duration\":125,\"type\":\"PODCAST\"},"
                + "{\"uri\":\"" + uris[1] + "\",\"title\":\"Two\",\"date\":\"someday\","
                + "\"type\":\"PODCAST\"}]}";
        try (OutputStream out = app.openFileOutput("Podcast34408_playlist.json", 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /** Job 1: the episode's details, cache status and saved progress; the service's next track. */
    @Test
    public void episodeScreenShowsTheEpisode() {
        Podcast34408 list = startApp();
        ActivityController<Podcast34408_Episode> screen = open(list, 0);
        Podcast34408_Episode episode = screen.get();
        assertEquals("One", text(episode, R.id.title_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        // The date three hours old shows as relative text.
        assertEquals("3 hr. ago", text(episode, R.id.date_text));
        assertEquals("First", text(episode, R.id.description_text));
        assertEquals("2:05", text(episode, R.id.time_total));
        // The status is empty while the episode is neither downloaded nor playing.
        assertEquals("", text(episode, R.id.status_text));

        // Drag to 1:00, download, leave and come back: the cache status and the progress stay.
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true at 60000 ms, with no touch.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        episode.onOptionsItemSelected(item(episode, R.id.download));
        Device.run();
        episode.onBackPressed();
        // Leaves and tears down the screen, so the reopened one must read the status and the
        // progress back from saved state.
        screen.pause().stop().destroy();
        screen = open(list, 0);
        episode = screen.get();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals("1:00", text(episode, R.id.time_current));
        assertEquals(60000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());

        // Play the downloaded file from 1:00 to its end: the service goes on to the next episode.
        Device.decodes(125000, Device.running(AudioCacheService.class).getFilePath(uris[0]));
        episode.findViewById(R.id.play).performClick();
        Device.run();
        // 70 s from 1:00 passes the 2:05 end, so the service moves to the second episode and the
        // open screen follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        Device.run();
        assertEquals("Two", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // The date that matches no known form is shown as the raw text, and the missing
        // description as "No description".
        assertEquals("someday", text(episode, R.id.date_text));
        assertEquals("No description", text(episode, R.id.description_text));
        assertEquals("Streaming", text(episode, R.id.status_text));
    }

    /** Job 2: Up leaves the episode screen for the list, and leaves the preferences screen. */
    @Test
    public void upReturnsToTheList() {
        Podcast34408 list = startApp();
        Podcast34408_Episode episode = open(list, 0).get();
        assertTrue(upShown(episode));
        // A menu item with android.R.id.home stands for the Up button.
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent parent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast34408.class.getName(), parent.getComponent().getClassName());
        // Up on the episode screen starts the list with CLEAR_TOP and finishes itself; on the
        // preferences screen it only finishes.
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());

        list.onOptionsItemSelected(item(list, R.id.preferences));
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(upShown(preferences));
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());
    }

    /** Job 3: the episode menu shows items by cache and player state; Share sends title and uri; Delete. */
    @Test
    public void episodeMenuFollowsTheEpisode() {
        Podcast34408 list = startApp();
        ActivityController<Podcast34408_Episode> screen = open(list, 0);
        Podcast34408_Episode episode = screen.get();
        // A fresh episode offers Share and Download only: no track is playing, and nothing is
        // downloading or downloaded.
        assertVisible(episode, true, R.id.share, R.id.download);
        assertVisible(episode, false, R.id.goto_current_track, R.id.cancel_download, R.id.delete);

        episode.onOptionsItemSelected(item(episode, R.id.share));
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The middle of the share text is not checked, only the title at the start and the URI at
        // the end.
        assertTrue(text, text.startsWith("Listening to One (") && text.endsWith(") " + uris[0]));

        // While the first episode plays, the second one's screen offers the way to it.
        episode.findViewById(R.id.play).performClick();
        Device.run();
        episode.onBackPressed();
        screen.pause().stop().destroy();
        episode = open(list, 1).get();
        assertVisible(episode, true, R.id.goto_current_track, R.id.download);

        episode.onOptionsItemSelected(item(episode, R.id.download));
        Device.run();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        // Once downloaded, Download and Cancel are hidden and Delete is shown.
        assertVisible(episode, false, R.id.download, R.id.cancel_download);
        assertVisible(episode, true, R.id.delete);
        File file = new File(Device.running(AudioCacheService.class).getFilePath(uris[1]));
        episode.onOptionsItemSelected(item(episode, R.id.delete));
        Device.run();
        // Delete removes the cached file and the status says so.
        assertEquals("Download deleted", text(episode, R.id.status_text));
        assertFalse(file.exists());

        // Go to current track switches the screen to the playing episode, One, and then hides
        // itself.
        episode.onOptionsItemSelected(item(episode, R.id.goto_current_track));
        Device.run();
        assertEquals("One", text(episode, R.id.title_text));
        assertVisible(episode, false, R.id.goto_current_track);
    }

    /** Job 4: Preferences from both menus; choosing a play mode; the play button then follows it. */
    @Test
    public void preferencesChangeThePlayMode() {
        Podcast34408 list = startApp();
        list.onOptionsItemSelected(item(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        ActivityController<Podcast34408_Episode> screen = open(list, 0);
        Podcast34408_Episode episode = screen.get();
        episode.onOptionsItemSelected(item(episode, R.id.preferences));
        Intent intent = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // The episode screen is paused and stopped while preferences run, and restarted afterwards
        // to pick up the new mode.
        screen.pause().stop();
        ActivityController<PodcastPreferences> settings =
                Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
        // The first row of the preferences list is the play mode, whose summary shows the current
        // choice.
        ListView rows = Device.find(Device.layout(settings.get()), ListView.class);
        assertEquals("Stream", summary(rows));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's second entry stores DOWNLOAD_AND_PLAY.
        shadowOf(dialog).clickOnItem(1);
        Device.run();
        assertEquals("DOWNLOAD_AND_PLAY", preferences().getString("DEFAULT_PLAY_MODE", null));
        // Lays the screen out again so the row shows the new summary.
        Device.layout(settings.get());
        assertEquals("Download and play", summary(rows));

        settings.pause().stop().destroy();
        screen.restart().start().resume();
        Device.run();
        // The cache path of the first episode decodes to 125 s, so the downloaded file can play.
        Device.decodes(125000, AudioCacheService.getMap("audio_cache.dat").getFilePath(uris[0]));
        episode.findViewById(R.id.play).performClick();
        Device.run();
        // The episode is downloaded first, then played from its file rather than streamed.
        assertTrue(Device.running(AudioCacheService.class).isInCache(uris[0]));
        assertTrue(Device.running(AudioService.class).isPlaying());
        assertFalse(Device.running(AudioService.class).isStreaming());
    }

    /** Job 5: each toolbar is the action bar with the screen's title and colours; the Scrim roots. */
    @Test
    public void toolbarsCarryTitleAndColours() {
        Podcast34408 list = startApp();
        assertEquals("Podcast", list.getActionBar().getTitle());
        assertEquals("Podcast", toolbar(list).getTitle());
        // The content root of each screen is a scrim inset layout: a frame for the list, a linear
        // layout for the episode.
        assertTrue(content(list) instanceof ScrimInsetsFrameLayout);

        Podcast34408_Episode episode = open(list, 0).get();
        Toolbar toolbar = toolbar(episode);
        assertEquals("Podcast", toolbar.getTitle());
        // The Up arrow is on the toolbar, since the toolbar is the action bar.
        assertNotNull(toolbar.getNavigationIcon());
        assertTrue(content(episode) instanceof ScrimInsetsLinearLayout);
        // The episode header and music controls share the toolbar's background colour.
        int toolbarColour = ((ColorDrawable) toolbar.getBackground()).getColor();
        for (int id : new int[] {R.id.episode_header, R.id.music_controls})
            assertEquals(toolbarColour,
                    ((ColorDrawable) episode.findViewById(id).getBackground()).getColor());
        // The primary text colour of the toolbar theme, a dark action bar overlay.
        for (int id : new int[] {R.id.play, R.id.pause})
            assertEquals(0xDEFFFFFF, ((PorterDuffColorFilter)
                    ((ImageView) episode.findViewById(id)).getColorFilter()).getColor());

        episode.onOptionsItemSelected(item(episode, R.id.preferences));
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(episode).getNextStartedActivity()).setup().get();
        // The preferences screen's title comes from its own toolbar as action bar.
        assertEquals("Settings", preferences.getActionBar().getTitle());
        assertEquals("Settings", toolbar(preferences).getTitle());
    }

    /** DateParser: the RFC 822 and ISO 8601 forms of podcast feeds, and text in none of them. */
    @Test
    public void dateParserReadsFeedDates() {
        // 04:00 UTC on 10 June 2003; each form below must parse to this instant.
        long utc = utc(2003, Calendar.JUNE, 10, 4, 0, 0);
        assertEquals(utc, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // 06:00 at +0200 is 04:00 UTC; surrounding spaces are accepted.
        assertEquals(utc, DateParser.parse(" 10 Jun 2003 06:00:00 +0200 ").getTime());
        assertEquals(utc, DateParser.parse("Mon, 10 Jun 2003 00:00 EDT").getTime());
        assertEquals(utc, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        // 05:00 at +01:00 is 04:00 UTC, plus the 250 ms fraction.
        assertEquals(utc + 250, DateParser.parse("2003-06-10T05:00:00.250+01:00").getTime());
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(2003, Calendar.JUNE, 10);
        // A date alone parses to local midnight, not UTC.
        assertEquals(local.getTimeInMillis(), DateParser.parse("2003-06-10").getTime());
        // Null, empty, unknown text, day 32, trailing text and month 13 all yield null rather than
        // an exception.
        for (String bad : new String[] {null, "", "someday", "32 Jun 2003 04:00:00 GMT",
                "2003-06-10T04:00:00Z and more", "2003-13-01"})
            assertNull(bad, DateParser.parse(bad));
    }

    /** PodcastSettings: leaving the preferences screen drops a stored mode that names no PlayMode. */
    @Test
    public void leavingPreferencesDropsABadPlayMode() {
        ActivityController<PodcastPreferences> settings =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        // A value that names no PlayMode is written while the screen is open; stopping the screen
        // removes it.
        preferences().edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        settings.pause().stop();
        assertFalse(preferences().contains("DEFAULT_PLAY_MODE"));
        // With the key gone, the default play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));

        settings.restart().start().resume();
        // A valid name survives the screen's close.
        preferences().edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        settings.pause().stop().destroy();
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(app));

        // A non-string value under the key is handled by calling onPreferencesClosed directly, and
        // the mode reads as STREAM.
        preferences().edit().putInt("DEFAULT_PLAY_MODE", 1).commit();
        PodcastSettings.onPreferencesClosed(app);
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
    }

    /** The launcher screen with its saved playlist shown. */
    private Podcast34408 startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume; Device.run then lets the saved playlist load into
        // the list.
        Podcast34408 list = Robolectric.buildActivity(Podcast34408.class, launch).setup().get();
        Device.run();
        return list;
    }

    /** Taps a row of the list and runs the episode screen it starts. */
    private static ActivityController<Podcast34408_Episode> open(Podcast34408 list, int row) {
        // Lays out the list first so its rows exist as children; row counts from the first
        // laid-out child.
        Device.find(Device.layout(list), ListView.class).getChildAt(row).performClick();
        ActivityController<Podcast34408_Episode> screen = Robolectric.buildActivity(
                Podcast34408_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        Device.run();
        return screen;
    }

    private SharedPreferences preferences() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The item of the options menu that the screen built into its toolbar. */
    private static MenuItem item(Activity screen, int id) {
        // Runs pending work first so the toolbar's menu reflects the current state; returns null
        // for an id not in the menu.
        Device.run();
        return toolbar(screen).getMenu().findItem(id);
    }

    private static void assertVisible(Activity screen, boolean visible, int... ids) {
        for (int id : ids)
            assertEquals(screen.getResources().getResourceEntryName(id), visible,
                    item(screen, id).isVisible());
    }

    private static boolean upShown(Activity screen) {
        return (screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static Toolbar toolbar(Activity screen) {
        return screen.findViewById(R.id.toolbar);
    }

    private static View content(Activity screen) {
        // The first child of the content frame is the root of the screen's own layout.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String summary(ListView rows) {
        // The summary of the first preference row sits in its second text line.
        return ((TextView) rows.getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
    }

    private static long utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, milliseconds included, so only the given parts set the
        // instant; month is Calendar's 0-based constant.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
