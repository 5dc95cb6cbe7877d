/*
 * Tests the playlist manager service through the same action intents the list activity sends:
 * expand from the feed, save, load with a maximum age, and cancel. Each answer is a broadcast,
 * turned by answers() into "ACTION STATUS" strings. The result is also checked against readStatus
 * and the shared current playlist. expandRequest() must set an empty current playlist under ID
 * before expanding, because the manager fills and saves that shared playlist.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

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

// The second podcast's playlist manager, started with intents as Podcast_1593085522_8aae34d209 starts them.
@RunWith(RobolectricTestRunner.class)
public class Podcast_1593085522_8aae34d209_PlaylistManagerTest {
    private static final String PREFIX = "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.";
    /**
     * This prefix names the extras in both directions: the request parameters and the STATUS extra
     * on each answer.
     */
    private static final String EXTRA = "net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.";
    private static final String FILE = "Podcast_1593085522_8aae34d209_playlist.json";
    private static final String FEED = "podcast_1593085522_8aae34d209/feed.xml";
    private static final String ID = "Podcast_1593085522_8aae34d209/podcast_playlist_1";
    /**
     * One day in milliseconds, 86,400,000. It is the maximum age used where a load is meant to
     * succeed.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    @Before
    public void setUp() {
        StubHost.start();
        AppHost.start(AudioService.class);
        String broadcast = PREFIX + "broadcast.";
        // ERROR is heard here as well, because failures arrive as their own broadcast.
        received = AppHost.hear(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static Intent manager(String action) {
        // The intent is explicit, naming the manager class, so startService reaches it without any
        // intent filter.
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                Podcast_1593085522_8aae34d209_PlaylistManager.class);
    }

    // As Podcast_1593085522_8aae34d209.expandPlaylist.
    private void expand() {
        app.startService(expandRequest());
    }

    private Intent expandRequest() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.name = ID;
        b.episodeActivity = Podcast_1593085522_8aae34d209_Episode.class.getName();
        // The empty named playlist must be set as current before the request. The expansion fills
        // it, and the waiting play request matches its ID.
        Podcast_1593085522_8aae34d209_PlaylistManager.setCurrentPlaylist(b.build());
        return manager("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1593085522_8aae34d209_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1593085522_8aae34d209_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1593085522_8aae34d209_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1593085522_8aae34d209_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // As Podcast_1593085522_8aae34d209.requestPlaylistLoad; the manager's answer as "BROADCAST STATUS".
    private String load(String filename, long maxAge) {
        return answer(manager("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private String answer(Intent request) {
        // Clearing first ensures the answer returned is the one to this request, not one left over
        // from an earlier step.
        received.clear();
        app.startService(request);
        return answers(1).get(0);
    }

    private List<String> answers(int count) {
        AppHost.runUntil(() -> received.size() >= count, 10000);
        List<String> answers = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, the action "...broadcast.ERROR" with STATUS "ERROR_EXPANDING" becomes
            // "ERROR ERROR_EXPANDING". An answer without STATUS keeps its bare name.
            answers.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        return answers;
    }

    private PlaylistStatus status() {
        return Podcast_1593085522_8aae34d209_PlaylistManager.readStatus(app);
    }

    private static List<String> items(Playlist playlist) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Fields are joined with "|". A field the item does not have prints as "null", as the
            // live stream's date does.
            items.add(item.type + "|" + item.uri + "|" + item.title + "|" + item.pubDate + "|" + item.duration);
        }
        return items;
    }

    @Test
    public void expandReadsTheFeedAndSavesUnlessTheHostIsDown() {
        AudioService player = AppHost.bind(AudioService.class);
        player.onStartCommand(new Intent(player.getPlayAction())    // a play request waiting for this playlist
                .putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_ID", ID)
                .putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", 1), 0, 1);
        expand();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers(2));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist();
        // Playback waits until the playlist with this ID has been expanded, and then plays track 1
        // of its four items.
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1, 5000);
        assertEquals(4, player.getPlaylist().size());
        assertEquals(ID, playlist.id);
        assertEquals(asList(
                "REMOTE|" + StubHost.url("podcast_1593085522_8aae34d209/episode1.wav") + "|On Patience|Thu, 05 Nov 2026 19:00:00 +0000|30",
                "REMOTE|" + StubHost.url("podcast_1593085522_8aae34d209/episode2.wav") + "|On Neighbours|Thu, 29 Oct 2026 19:00:00 +0000|40",
                "REMOTE|" + StubHost.url("podcast_1593085522_8aae34d209/episode3.wav") + "|On Gratitude|Thu, 22 Oct 2026 19:00:00 +0000|70",
                "LIVE_STREAM|" + StubHost.url("live/stream.wav") + "|Podcast 2 live|null|0"),
                items(playlist));

        StubHost.override(FEED, 500, "text/plain", "down");
        received.clear();
        expand();
        // A failed fetch produces only an ERROR answer, and nothing is saved.
        assertEquals(asList("ERROR ERROR_EXPANDING"), answers(1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void saveThenLoadUnlessStaleMissingOrUnnamed() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.name = ID;
        Playlist saved = b.addTracks(app, R.array.Podcast_1593085522_8aae34d209_track_files, R.array.Podcast_1593085522_8aae34d209_track_titles,
                R.array.Podcast_1593085522_8aae34d209_track_descriptions, R.array.Podcast_1593085522_8aae34d209_track_types).build();
        Podcast_1593085522_8aae34d209_PlaylistManager.setCurrentPlaylist(saved);  // as savePlaylist
        assertEquals("PLAYLIST_SAVED", answer(manager("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals(PlaylistStatus.SAVED, status());

        assertEquals("PLAYLIST_LOADED", load(FILE, DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        // Loading builds a new playlist object from the file, with items equal to those saved.
        assertNotSame(saved, Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist());
        assertEquals(items(saved), items(Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist()));

        // Waiting 20 ms makes the file older than the 10 ms maximum age that follows, so that load
        // must report STALE.
        AppHost.pump(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(FILE, 10));
        assertEquals("PLAYLIST_LOADED", answer(Podcast_1593085522_8aae34d209_PlaylistManager.createLoadIntent(app, FILE)));  // any age
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("missing.json", DAY));
        assertEquals("ERROR ERROR_LOADING", load("", DAY));
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        // A file that cannot be parsed is answered as not loaded, and the ERROR_LOADING status is
        // kept for readStatus.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load("broken.json", DAY));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsARunningExpansionAndALaterExpandWorks() {
        // With this override the expansion is still waiting on the feed when the cancel arrives.
        StubHost.override(FEED, 200, "application/rss+xml", "", 30000);
        expand();
        AppHost.runUntil(() -> StubHost.requests(FEED) > 0, 5000);
        app.startService(manager("CANCEL"));
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), answers(1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // Clearing the override lets the next expansion succeed, which shows that a cancel leaves
        // the manager usable.
        StubHost.reset();
        received.clear();
        expand();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers(2));

        // An expansion that reaches the instance after its cancel is answered once, as cancelled.
        Podcast_1593085522_8aae34d209_PlaylistManager running =
                Robolectric.buildService(Podcast_1593085522_8aae34d209_PlaylistManager.class).create().get();
        received.clear();
        running.onStartCommand(manager("CANCEL"), 0, 1);
        // This instance receives the cancel first and the expand second, in start order.
        running.onStartCommand(expandRequest(), 0, 2);
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), answers(1));
        AppHost.pump(200);
        // The same single answer after pumping shows that no late EXPANDED or SAVED broadcast
        // follows the cancelled request.
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), answers(1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
