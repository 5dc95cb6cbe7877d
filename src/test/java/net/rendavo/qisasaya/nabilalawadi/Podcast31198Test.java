/*
 * Tests the podcast list screen, Podcast31198: how it gets its playlist from the manager, its rows
 * and their context menus, the toolbar options, the player buttons, the track info dialogs and the
 * status line. setUp starts StubHost and both audio services and records the manager's four
 * playlist broadcasts in heard, which broadcasts reduces to bare names. open builds the screen and
 * waits until the adapter holds four items, so every test starts from a filled list. Menus are
 * tested by building a row's context menu as a long press would and passing a chosen group to
 * AppHost.choose.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast31198Test {
    /**
     * Broadcast action prefix; broadcasts strips it so tests compare bare names such as
     * "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> heard;
    private ActivityController<Podcast31198> controller;
    private Podcast31198 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        StubHost.start();
        AppHost.start(AudioService.class, AudioCacheService.class);
        heard = AppHost.hear(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void open() {
        controller = Robolectric.buildActivity(Podcast31198.class).setup();
        screen = controller.get();
        recycler = screen.findViewById(R.id.recycler);
        // 20000 ms allows for the first open, when the feed must be fetched and expanded before
        // any rows exist.
        AppHost.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4, 20000);
    }

    // The manager's broadcasts heard so far, by name.
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        // Copies heard first, so a broadcast arriving during the loop cannot disturb the
        // iteration.
        for (Intent intent : new ArrayList<>(heard)) {
            names.add(intent.getAction().substring(MANAGER.length()));
        }
        return names;
    }

    private EpisodeAdapter adapter() {
        return (EpisodeAdapter) recycler.getAdapter();
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void firstStartExpandsTheFeedAndALaterStartLoadsTheSavedList() {
        open();
        assertEquals("Podcast 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("The Lost Key", adapter().getItem(0).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, adapter().getItem(3).type);
        AppHost.runUntil(() -> broadcasts().contains("PLAYLIST_SAVED"), 5000);
        // With no saved file, the first start hears NOT_LOADED, then EXPANDED, then SAVED, in that
        // order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());

        controller.pause().stop().destroy();
        heard.clear();
        // Breaking the feed before the second open shows the list now comes from the saved file:
        // LOADED is heard, EXPANDED is not, and the first title is unchanged.
        StubHost.override("/podcast31198/feed.xml", 500, "text/plain", "down");
        open();
        assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals("The Lost Key", adapter().getItem(0).title);
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerTurns() {
        open();
        AppHost.runUntil(() -> broadcasts().contains("PLAYLIST_SAVED"), 5000);
        heard.clear();
        MenuItem refresh = option(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh item's action view stays expanded while the expansion runs and collapses
        // once EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        AppHost.runUntil(() -> broadcasts().contains("PLAYLIST_EXPANDED"), 20000);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aRowTapOpensItsEpisode() {
        open();
        recycler.getChildAt(1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast31198_Episode.class.getName(), started.getComponent().getClassName());
        // The row index travels as the TRACK_INDEX extra, and the tapped row's item is the same as
        // the manager's current playlist item at that index.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        assertEquals(adapter().getItem(1), Podcast31198_PlaylistManager.getCurrentPlaylist().getItem(1));
    }

    // The groups of a row's context menu, built as a long press builds it.
    private ContextMenuBuilder rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }



    @Test
    public void rowMenusOfferWhatEachItemsStateAllows() {
        open();
        AudioService player = AppHost.bind(AudioService.class);
        AudioCacheService cache = AppHost.bind(AudioCacheService.class);

        // A row that has not been played offers only group 14, stream.
        assertEquals(Collections.singletonList(14), AppHost.groups(rowMenu(0)));
        AppHost.choose(screen, rowMenu(0), 14);     // stream
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
        // Pumping lets playback run, so the playing row also offers groups 16, 17 and 18.
        AppHost.pump(1500);
        assertTrue(AppHost.groups(rowMenu(0)).containsAll(Arrays.asList(16, 17, 18)));
        AppHost.choose(screen, rowMenu(0), 16);     // pause
        AppHost.runUntil(player::isPaused, 5000);
        AppHost.choose(screen, rowMenu(0), 18);     // rewind
        AppHost.runUntil(() -> player.getPosition() == 0, 5000);
        // Rewind also resets the cache's saved position for that uri to 0.
        assertEquals(0, cache.getSeekPosition(adapter().getItem(0).uri));
        AppHost.choose(screen, rowMenu(0), 17);     // stop
        AppHost.runUntil(player::isStopped, 5000);

        String uri = adapter().getItem(1).uri;
        cache.download(uri, false);
        AppHost.runUntil(() -> cache.isDownloaded(uri), 10000);
        // Once its file is downloaded, the row offers exactly groups 15 and 19, in that order.
        assertEquals(Arrays.asList(15, 19), AppHost.groups(rowMenu(1)));
        AppHost.choose(screen, rowMenu(1), 15);     // play, from the downloaded file
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1 && player.isCached(), 5000);
        AppHost.choose(screen, rowMenu(1), 19);     // delete
        AppHost.runUntil(() -> !cache.isDownloaded(uri), 5000);
        // Deleting the file is confirmed by a toast as well as by isDownloaded turning false.
        AppHost.runUntil(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()), 5000);

        String slow = adapter().getItem(0).uri;    // a slow host keeps the download running
        StubHost.override("/podcast31198/episode1.wav", 200, "audio/wav", "RIFF", 2000);
        cache.download(slow, false);
        // Waiting for DOWNLOADING first makes sure group 13 reaches a running download, which must
        // end CANCELLED with no file.
        AppHost.runUntil(() -> cache.getStatus(slow) == CacheItem.CacheStatus.DOWNLOADING, 5000);
        AppHost.choose(screen, rowMenu(0), 13);     // cancel the download
        AppHost.runUntil(() -> cache.getStatus(slow) == CacheItem.CacheStatus.CANCELLED, 10000);
        assertFalse(cache.isDownloaded(slow));
    }

    @Test
    public void optionsStopRepeatOpenPreferencesAndGoToTheCurrentTrack() {
        open();
        AudioService player = AppHost.bind(AudioService.class);
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        // With nothing played yet, goto_current_track only shows a toast and starts nothing.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(player::isPlaying, 5000);
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast31198_Episode.class.getName(), episode.getComponent().getClassName());
        // After the play button, the current track is index 0, which the episode intent carries.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        for (int id : new int[] { R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off }) {
            assertTrue(screen.onOptionsItemSelected(option(id)));
            // Each repeat option is stored under REPEAT_MODE in this preferences file with the
            // same name as the playlist's enum value; the last option in the loop leaves OFF.
            String mode = screen.getSharedPreferences("net.rendavo.qisasaya.nabilalawadi.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null);
            assertEquals(player.getPlaylist().repeatMode.name(), mode);
        }
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            // Starting from OFF, the taps step through ONE_TRACK, ALL_TRACKS and back to OFF.
            screen.findViewById(R.id.indicator_repeat).performClick();   // each tap steps to the next mode
            assertEquals(mode, player.getPlaylist().repeatMode);
        }

        screen.onOptionsItemSelected(option(R.id.stop));
        AppHost.runUntil(player::isStopped, 5000);
        screen.onOptionsItemSelected(option(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerButtonsPlayPauseStopAndMoveBetweenTracks() {
        open();
        AudioService player = AppHost.bind(AudioService.class);
        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
        screen.findViewById(R.id.next).performClick();
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1, 5000);
        screen.findViewById(R.id.prev).performClick();
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
        screen.findViewById(R.id.pause).performClick();
        AppHost.runUntil(player::isPaused, 5000);
        screen.findViewById(R.id.stop).performClick();
        AppHost.runUntil(player::isStopped, 5000);
    }

    private TextView infoText(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    // Context group 6, which no row menu offers: the progress dialog, then the info dialog or a toast.
    private void askTrackInfo(int index) {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes first.
        screen.removeDialog(Podcast31198.TRACK_INFO_DIALOG_ID);
        ShadowToast.reset();
        // A one-item menu with group 6, whose item id carries the track index the screen looks up.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, index, 0, "info"));
        assertEquals(Podcast31198.TRACK_INFO_PROGRESS_DIALOG_ID, (int) shadowOf(screen).getLastShownDialogId());
        // Done when infoTask is cleared or a toast has appeared; the short pump after it lets the
        // info dialog show.
        AppHost.runUntil(() -> screen.infoTask == null || ShadowToast.getLatestToast() != null, 10000);
        AppHost.pump(100);
    }

    @Test
    public void trackInfoShowsStreamStatsAndEpisodeMetadata() {
        open();
        askTrackInfo(3);    // the live stream: statistics from its 7.html
        assertEquals("Podcast 1 live\n\nEvening Talk", infoText(R.id.title_text).getText().toString());
        // The live stream's dialog shows the listener figures read from its stats page.
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));

        StubHost.override("/live/7.html", 200, "text/html", "<html><body>not a stats page</body></html>");
        askTrackInfo(3);
        // A page that is not a stats page is remembered in lastBadStatsUri, and the stats line is
        // hidden.
        assertEquals(adapter().getItem(3).uri, screen.lastBadStatsUri);
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        int pageRequests = StubHost.requests("/live/7.html");
        askTrackInfo(3);    // the stream's page is known to be bad: not asked again
        // An unchanged request count proves the bad page is not fetched again; the title then
        // lacks the part taken from the stats.
        assertEquals(pageRequests, StubHost.requests("/live/7.html"));
        assertEquals("Podcast 1 live", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());

        String uri = adapter().getItem(0).uri;
        // Metadata is registered for the item's uri with no headers, matching the data source the
        // screen reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        askTrackInfo(0);    // an episode: metadata from its stream
        assertEquals("Ann Host", infoText(R.id.artist_text).getText().toString());
        assertEquals("The Lost Key", infoText(R.id.title_text).getText().toString());

        // An exception from the retriever for episode 2 ends in a toast instead of the info
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(adapter().getItem(1).uri,
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        askTrackInfo(1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerErrorsShowInTheStatusLineAcrossRecreation() {
        open();
        AudioService player = AppHost.bind(AudioService.class);
        // Episode 3 answers 404. Playing from row 1 and pressing next moves to it, so the failure
        // names "The Old Lamp" in the status line.
        StubHost.override("/podcast31198/episode3.wav", 404, "text/plain", "gone");
        AppHost.choose(screen, rowMenu(1), 14);
        AppHost.runUntil(player::isPlaying, 5000);
        screen.findViewById(R.id.next).performClick();
        AppHost.runUntil(() -> "Unable to play The Old Lamp".equals(
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString()), 5000);

        // After recreate the error text is still shown on the new screen.
        screen = controller.recreate().get();
        assertEquals("Unable to play The Old Lamp", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
