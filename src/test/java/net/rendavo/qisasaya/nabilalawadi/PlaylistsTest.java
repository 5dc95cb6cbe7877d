/*
 * Drives Podcast31198_PlaylistManager through the EXPAND, LOAD, SAVE and CANCEL intents, checking
 * the broadcasts it sends back, the status it records and the playlist it leaves as current. It
 * also checks Playlist's move rules under each repeat mode. setUp starts StubHost and the
 * AudioService host and starts listening for the five broadcast actions before any request, so
 * every answer lands in received. Each request clears received, starts the service, then waits in
 * answers for the expected count and renders each broadcast as its action suffix plus an optional
 * STATUS extra. The manager's current playlist is static and shared, so each test sets it before
 * asking.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The playlist manager's jobs, started with intents as Podcast31198 starts them, and the playlist's rules.
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Requests are named PREFIX + "action." + name and answers PREFIX + "broadcast." + name, so a
     * change here must follow the manager's own names or no answer is heard.
     */
    private static final String PREFIX = "net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.";
    /**
     * Prefix of every extra key, both the request parameters and the STATUS the manager puts on
     * its broadcasts.
     */
    private static final String EXTRA = "net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.";
    private static final String FILE = "Podcast31198_playlist.json";
    private static final String FEED = "podcast31198/feed.xml";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used as a MAX_AGE_MILLISECS wide
     * enough that a file saved moments ago counts as fresh.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by AppHost.hear as broadcasts arrive; it is cleared before each new request so counts
     * start from zero.
     */
    private List<Intent> received;

    @Before
    public void setUp() {
        StubHost.start();
        AppHost.start(AudioService.class);
        String broadcast = PREFIX + "broadcast.";
        // Listening starts here, before any request, so the first broadcast of a test cannot be
        // missed.
        received = AppHost.hear(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * An explicit intent naming the manager class, so startService reaches it whatever the action
     * string is.
     */
    private static Intent manager(String action) {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), Podcast31198_PlaylistManager.class);
    }

    // As Podcast31198.expandPlaylist.
    private void expand() {
        app.startService(expandRequest());
    }

    /**
     * Puts a named, empty playlist in the manager's static slot before building the request; the
     * expanded playlist read back later carries that id. With SAVE_AFTER_EXPANDING set, a success
     * is answered twice: EXPANDED, then SAVED.
     */
    private Intent expandRequest() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.name = "Podcast31198/podcast_playlist_0";
        b.episodeActivity = "net.rendavo.qisasaya.nabilalawadi.Podcast31198_Episode";
        Podcast31198_PlaylistManager.setCurrentPlaylist(b.build());
        return manager("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast31198_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast31198_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast31198_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast31198_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // As Podcast31198.startPlaylistLoad; returns the manager's answer as "BROADCAST STATUS".
    private String load(String filename, long maxAge) {
        return answer(manager("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Returns only the first answer, so it suits requests with a single reply; an EXPAND that also
     * saves is read through answers(2).
     */
    private String answer(Intent request) {
        received.clear();
        app.startService(request);
        return answers(1).get(0);
    }

    /**
     * Waits up to 10000 ms for at least count broadcasts, then renders all of them, not just
     * count. For example, PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED
     * STALE", and PLAYLIST_LOADED without STATUS stays "PLAYLIST_LOADED".
     */
    private List<String> answers(int count) {
        AppHost.runUntil(() -> received.size() >= count, 10000);
        List<String> answers = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            answers.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        return answers;
    }

    /**
     * Flattens each item to type|uri|title|description|pubDate|author|category|duration, so two
     * playlists compare field by field in one assertEquals; String.join writes null fields as
     * "null", as the live stream row shows.
     */
    private static List<String> items(Playlist playlist) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            items.add(String.join("|", item.type.name(), item.uri, item.title, item.description, item.pubDate,
                    item.author, item.category, String.valueOf(item.duration)));
        }
        return items;
    }

    @Test
    public void expandReadsFeedAndSavesUnlessHostFails() {
        AudioService player = AppHost.bind(AudioService.class);
        // The play request names this playlist and track 1 before the playlist is expanded, so the
        // runUntil below checks that the service starts it once expansion finishes.
        player.onStartCommand(new Intent(player.getPlayAction())    // a play request waiting for this playlist
                .putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_ID", "Podcast31198/podcast_playlist_0")
                .putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", 1), 0, 1);
        expand();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers(2));
        assertEquals(PlaylistStatus.SAVED, Podcast31198_PlaylistManager.readStatus(app));
        Playlist playlist = Podcast31198_PlaylistManager.getCurrentPlaylist();
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1, 5000);
        // Four items: three REMOTE episodes and one LIVE_STREAM, as the expected rows below spell
        // out.
        assertEquals(4, player.getPlaylist().size());
        assertEquals("Podcast31198/podcast_playlist_0", playlist.id);
        assertEquals(StubHost.url("podcast31198/cover.png"), playlist.imageUrl);
        assertEquals(asList(
                "REMOTE|" + StubHost.url("podcast31198/episode1.wav") + "|The Lost Key|A gardener looks for a key and finds a friend."
                        + "|Mon, 02 Nov 2026 08:00:00 +0000|Stub Narrator|Stories|30",
                "REMOTE|" + StubHost.url("podcast31198/episode2.wav") + "|The Quiet River|Two travellers cross a river at night."
                        + "|Mon, 26 Oct 2026 08:00:00 +0000|Stub Narrator|Stories|45",
                "REMOTE|" + StubHost.url("podcast31198/episode3.wav") + "|The Old Lamp|A shopkeeper mends a lamp for a stranger."
                        + "|Mon, 19 Oct 2026 08:00:00 +0000|Stub Narrator|Stories|65",
                "LIVE_STREAM|" + StubHost.url("live/stream.wav") + "|Podcast 1 live|The podcast's live stream|null|null|null|0"),
                items(playlist));

        // A 500 from the feed turns the next expansion into a single ERROR answer with status
        // ERROR_EXPANDING and no SAVED.
        StubHost.override(FEED, 500, "text/plain", "down");
        received.clear();
        expand();
        assertEquals(asList("ERROR ERROR_EXPANDING"), answers(1));
    }

    @Test
    public void loadReadsSavedPlaylistUnlessStaleMissingOrUnnamed() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.name = "Podcast31198/podcast_playlist_0";
        // Built straight from the resource arrays, so SAVE and LOAD are checked apart from any
        // feed expansion.
        Playlist saved = b.addTracks(app, R.array.Podcast31198_track_files, R.array.Podcast31198_track_titles,
                R.array.Podcast31198_track_descriptions, R.array.Podcast31198_track_types).build();
        assertEquals(4, saved.size());
        Podcast31198_PlaylistManager.setCurrentPlaylist(saved);  // as Podcast31198.savePlaylist
        assertEquals("PLAYLIST_SAVED", answer(manager("SAVE").putExtra(EXTRA + "FILENAME", FILE)));

        assertEquals("PLAYLIST_LOADED", load(FILE, DAY));
        // Loading puts a new object in the current slot that matches the saved one on every field
        // items renders, so the file round-trips them all.
        assertNotSame(saved, Podcast31198_PlaylistManager.getCurrentPlaylist());
        assertEquals(items(saved), items(Podcast31198_PlaylistManager.getCurrentPlaylist()));

        // Pumps 20 before loading with a 10 ms limit, so the saved file is older than that limit
        // and is answered STALE, while DAY still accepts it.
        AppHost.pump(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(FILE, 10));
        assertEquals("PLAYLIST_LOADED", answer(Podcast31198_PlaylistManager.createLoadIntent(app, FILE)));  // no age limit
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("missing.json", DAY));
        // An empty filename is answered with an ERROR broadcast, unlike a missing or unreadable
        // file, which both get PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", load("", DAY));
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load("broken.json", DAY));
        // readStatus keeps the last outcome, here the failed parse of broken.json.
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast31198_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsRunningExpansionAndLaterExpandWorks() {
        // The last argument makes the feed answer slowly, so the expansion is still running when
        // CANCEL arrives; waiting for requests(FEED) > 0 makes sure it has started.
        StubHost.override(FEED, 200, "application/rss+xml", "", 30000);
        expand();
        AppHost.runUntil(() -> StubHost.requests(FEED) > 0, 5000);
        app.startService(manager("CANCEL"));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), answers(1));

        // reset drops the override, so the next expansion reads the normal feed and proves a
        // cancel leaves the manager usable.
        StubHost.reset();
        received.clear();
        expand();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers(2));

        // An expansion that reaches the instance after its cancel is answered once, as cancelled.
        Podcast31198_PlaylistManager running = Robolectric.buildService(Podcast31198_PlaylistManager.class).create().get();
        received.clear();
        // Start ids 1 and 2 are passed directly, so this instance handles the CANCEL before the
        // EXPAND.
        running.onStartCommand(manager("CANCEL"), 0, 1);
        running.onStartCommand(expandRequest(), 0, 2);
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), answers(1));
        // After pumping there is still exactly one answer, so the cancelled expansion sends
        // neither EXPANDED nor SAVED later.
        AppHost.pump(200);
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), answers(1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast31198_PlaylistManager.readStatus(app));
    }

    @Test
    public void movesFollowRepeatMode() {
        // Three tracks at indices 0 to 2 in the playlist's default repeat mode. Next from the last
        // index and previous from the first both return false and leave the index unchanged.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats only when a track finishes: TRACK_FINISHED keeps index 0, while MANUAL
        // still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: a finished track at 2 goes to 0, and previous from 0 goes
        // back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());
    }
}
