/*
 * Exercises the second podcast's list activity against a local stub host and the started audio and
 * cache services. open() builds the activity and waits until the playlist manager has filled the
 * list with four rows: three feed episodes and one live stream. The tests then act through the
 * toolbar options, the player buttons, row taps and row context menus. They read the results from
 * the manager's broadcasts, the bound services, started intents, toasts and managed dialogs.
 * StubHost.override makes one path fail or answer differently, so that a failure branch can be
 * reached.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
public class Podcast_1593085522_8aae34d209Test {
    /**
     * This is the shared prefix of every broadcast action from the manager. broadcasts() strips
     * it, so "...broadcast.PLAYLIST_SAVED" reads as "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This collects every matching broadcast intent in arrival order. Tests clear it before a step
     * whose broadcasts they want to see alone.
     */
    private List<Intent> heard;
    private ActivityController<Podcast_1593085522_8aae34d209> controller;
    private Podcast_1593085522_8aae34d209 screen;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        // The host and the services are started before each test and stopped after it, so no
        // playback or download carries over between tests.
        StubHost.start();
        AppHost.start(AudioService.class, AudioCacheService.class);
        // Only these four actions are recorded, so the order asserted on the first open lists only
        // these four.
        heard = AppHost.hear(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void open() {
        // The activity starts loading its list as soon as it is set up. The rows arrive later,
        // which is why the wait below comes before any adapter access.
        controller = Robolectric.buildActivity(Podcast_1593085522_8aae34d209.class).setup();
        screen = controller.get();
        recycler = screen.findViewById(R.id.recycler);
        // Every test expects exactly four rows. A list that never fills fails here rather than in
        // a later assertion.
        AppHost.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4, 20000);
    }

    // The manager's broadcasts heard so far, by name.
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        // The loop walks a copy, so a broadcast appended to heard while it runs cannot disturb the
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
        // The item is fetched from the toolbar menu on every call, because the menu is rebuilt
        // when the list reloads and an older item would be stale.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void opensFromTheLauncherAndFillsFromItsFeedThenFromTheSavedList() {
        // This query matches only activities declared for the main action and the launcher
        // category in this package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.toString(), launchers.contains(Podcast_1593085522_8aae34d209.class.getName()));

        open();
        assertEquals("Podcast 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("On Patience", adapter().getItem(0).title);
        assertEquals(AudioItem.Type.LIVE_STREAM, adapter().getItem(3).type);
        AppHost.runUntil(() -> broadcasts().contains("PLAYLIST_SAVED"), 5000);
        // With no saved file on the first open, the manager reports not loaded, expands from the
        // feed and then saves, in exactly that order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());

        controller.pause().stop().destroy();
        heard.clear();
        // Breaking the feed after the first open means the second open can fill only from the file
        // saved above. That is why LOADED must appear and EXPANDED must not.
        StubHost.override("/podcast_1593085522_8aae34d209/feed.xml", 500, "text/plain", "down");
        open();
        assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
        assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals("On Patience", adapter().getItem(0).title);
    }

    @Test
    public void refreshExpandsAgainWhileTheSpinnerTurnsAndStopsItIfTheHostIsDown() {
        open();
        AppHost.runUntil(() -> broadcasts().contains("PLAYLIST_SAVED"), 5000);
        heard.clear();
        MenuItem refresh = option(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The refresh item's action view is expanded as a spinner while the expansion runs. It
        // collapses once PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        AppHost.runUntil(() -> broadcasts().contains("PLAYLIST_EXPANDED"), 20000);
        assertFalse(refresh.isActionViewExpanded());

        StubHost.override("/podcast_1593085522_8aae34d209/feed.xml", 500, "text/plain", "down");
        MenuItem again = option(R.id.refresh);     // the menu was built anew with the list
        screen.onOptionsItemSelected(again);
        assertTrue(again.isActionViewExpanded());
        // The spinner must also collapse when expanding fails. The status then records
        // ERROR_EXPANDING, and the four rows loaded before stay in place.
        AppHost.runUntil(() -> !again.isActionViewExpanded(), 10000);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1593085522_8aae34d209_PlaylistManager.readStatus(screen));
        assertEquals(4, adapter().getItemCount());
    }

    @Test
    public void aRowTapOpensItsEpisode() {
        open();
        // Child 1 is row 1 here only because a freshly opened list is scrolled to the top.
        recycler.getChildAt(1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1593085522_8aae34d209_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        // The episode screen receives only an index. It works because the tapped row and the
        // manager's shared current playlist hold the same item at that index.
        assertEquals(adapter().getItem(1), Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist().getItem(1));
    }

    // A row's context menu, built as a long press builds it; the action is the group, the row the item id.
    private ContextMenuBuilder rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder through the row view's own context-menu listener,
        // just as a long press would.
        recycler.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }



    @Test
    public void rowMenusOfferAndDoWhatEachItemsStateAllows() {
        open();
        AudioService player = AppHost.bind(AudioService.class);
        AudioCacheService cache = AppHost.bind(AudioCacheService.class);

        // A stopped row whose file is not downloaded offers only the stream group.
        assertEquals(Collections.singletonList(14), AppHost.groups(rowMenu(0)));
        AppHost.choose(screen, rowMenu(0), 14);     // stream
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
        // This lets playback advance, so the row menu reflects the playing state and the rewind
        // below has a position to reset.
        AppHost.pump(1500);
        assertTrue(AppHost.groups(rowMenu(0)).containsAll(Arrays.asList(16, 17, 18)));
        AppHost.choose(screen, rowMenu(0), 16);     // pause
        AppHost.runUntil(player::isPaused, 5000);
        AppHost.choose(screen, rowMenu(0), 18);     // rewind
        AppHost.runUntil(() -> player.getPosition() == 0, 5000);
        // The rewind also resets the cache's saved seek position for that URI, not just the
        // player's position.
        assertEquals(0, cache.getSeekPosition(adapter().getItem(0).uri));
        AppHost.choose(screen, rowMenu(0), 17);     // stop
        AppHost.runUntil(player::isStopped, 5000);

        String uri = adapter().getItem(1).uri;
        // The download is started directly on the cache service, so only the menu's reaction to a
        // downloaded file is under test.
        cache.download(uri, false);
        AppHost.runUntil(() -> cache.isDownloaded(uri), 10000);
        // Once the file is cached, the row offers play (15) and delete (19) in place of stream.
        assertEquals(Arrays.asList(15, 19), AppHost.groups(rowMenu(1)));
        AppHost.choose(screen, rowMenu(1), 15);     // play, from the downloaded file
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1 && player.isCached(), 5000);
        AppHost.choose(screen, rowMenu(1), 19);     // delete
        AppHost.runUntil(() -> !cache.isDownloaded(uri), 5000);
        // Deleting the file is confirmed with a toast as well as by clearing the cache state.
        AppHost.runUntil(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void optionsStopRepeatOpenPreferencesAndGoToTheCurrentTrack() {
        open();
        AudioService player = AppHost.bind(AudioService.class);
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        // With nothing playing, goto_current_track starts no screen and only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(player::isPlaying, 5000);
        screen.onOptionsItemSelected(option(R.id.goto_current_track));
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast_1593085522_8aae34d209_Episode.class.getName(), episode.getComponent().getClassName());
        // After the play button starts track 0, the option opens the episode screen for that track
        // index.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        for (int id : new int[] { R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off }) {
            assertTrue(screen.onOptionsItemSelected(option(id)));
            // Each repeat option is stored under REPEAT_MODE in the preferences file of that name.
            // The stored value must equal the name of the live playlist's mode.
            String mode = screen.getSharedPreferences("net.rendavo.qisasaya.nabilalawadi.SoundBoardActivity", 0)
                    .getString("REPEAT_MODE", null);
            assertEquals(player.getPlaylist().repeatMode.name(), mode);
        }
        // The options loop ends on OFF, so the taps below start from a known mode. From there they
        // cycle ONE_TRACK, ALL_TRACKS and back to OFF.
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
            screen.findViewById(R.id.indicator_repeat).performClick();   // each tap steps to the next mode
            assertEquals(mode, player.getPlaylist().repeatMode);
        }

        screen.onOptionsItemSelected(option(R.id.stop));
        AppHost.runUntil(player::isStopped, 5000);
        screen.onOptionsItemSelected(option(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private String statusLine() {
        // The track_title view also carries the player's status messages, including its errors.
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void playerButtonsPlayPauseStopAndMoveBetweenTracksAndShowThePlayersError() {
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

        // Only the second episode fails. Pressing next from track 0 moves to it, and the player's
        // error is then shown by title.
        StubHost.override("/podcast_1593085522_8aae34d209/episode2.wav", 404, "text/plain", "gone");
        screen.findViewById(R.id.next).performClick();
        AppHost.runUntil(() -> "Unable to play On Neighbours".equals(statusLine()), 5000);
        // The message must still be shown after the activity is recreated, so it is not held by
        // the old view alone.
        screen = controller.recreate().get();
        assertEquals("Unable to play On Neighbours", statusLine());
    }

    private TextView infoText(int id) {
        // Both info dialogs are read from the latest managed dialog, which askTrackInfo makes sure
        // is built afresh.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    // Context group 6, which no row menu offers: the progress dialog (3), then the info dialog (2) or a toast.
    private void askTrackInfo(int index) {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes first.
        screen.removeDialog(2);
        // The toast is cleared, so the wait below can see only a toast raised by this request.
        ShadowToast.reset();
        // The item id carries the row index, just as rowMenu's items do.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, index, 0, "info"));
        // The progress dialog (3) is shown at once, before any network result is known.
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        AppHost.runUntil(() -> shadowOf(screen).getLastShownDialogId() == 2 || ShadowToast.getLatestToast() != null, 10000);
        AppHost.pump(100);
    }

    @Test
    public void trackInfoShowsStreamStatsAndEpisodeMetadata() {
        open();
        askTrackInfo(3);    // the live stream: statistics from its 7.html
        assertEquals("Podcast 2 live\n\nEvening Talk", infoText(R.id.title_text).getText().toString());
        // The listener counts are read from the stream's statistics page, served by the stub host.
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().contains("Listeners: 12 (9 unique)"));
        assertNull(ShadowToast.getLatestToast());

        StubHost.override("/live/7.html", 200, "text/html", "<html><body>not a stats page</body></html>");
        askTrackInfo(3);
        // A page that does not parse is remembered by the stream's URI, and the statistics field
        // is hidden.
        assertEquals(adapter().getItem(3).uri, screen.lastBadStatsUri);
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        // The request count before the third ask lets the test prove that no further page request
        // is made.
        int pageRequests = StubHost.requests("/live/7.html");
        askTrackInfo(3);    // the stream's page is known to be bad: not asked again
        assertEquals(pageRequests, StubHost.requests("/live/7.html"));
        // Without statistics, the title shows only the item's own title, with none of the extra
        // lines from the page.
        assertEquals("Podcast 2 live", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());

        String uri = adapter().getItem(0).uri;
        // The metadata is registered under the episode's URI with empty headers, which is the data
        // source the retriever is expected to be given.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        askTrackInfo(0);    // an episode: metadata from its stream
        assertEquals("Ann Host", infoText(R.id.artist_text).getText().toString());
        assertEquals("On Patience", infoText(R.id.title_text).getText().toString());
        assertNull(ShadowToast.getLatestToast());

        // If the retriever fails for an episode, there is no info dialog and a toast is shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(adapter().getItem(1).uri,
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        askTrackInfo(1);
        assertEquals("Unable to get the track info online", ShadowToast.getTextOfLatestToast());
    }
}
