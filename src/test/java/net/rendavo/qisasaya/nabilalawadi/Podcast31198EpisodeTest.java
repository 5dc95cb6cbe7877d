/*
 * Tests the episode screen, Podcast31198_Episode, by reaching it the way a user does. openList
 * builds the list screen and waits until its adapter holds four rows. open then taps a row and
 * launches the intent that tap started, so the screen gets the same extras it gets in use.
 * AudioService and AudioCacheService are bound in setUp and shared with the screen, so a test can
 * seed a seek position or a download and read what the screen shows. It can also press the
 * screen's controls and poll the service state with AppHost.runUntil. list persists across open
 * calls within a test, so later opens reuse the same list and playlist.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast31198EpisodeTest {
    /**
     * Kept so tests can pause, stop, destroy or recreate the episode screen.
     */
    private ActivityController<Podcast31198_Episode> controller;
    private Podcast31198_Episode screen;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * The manager's current playlist as openList found it, for tests that hand it to the player
     * directly.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        StubHost.start();
        AppHost.start(AudioService.class, AudioCacheService.class);
        player = AppHost.bind(AudioService.class);
        cache = AppHost.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Created on first need by open; a test that calls openList itself can seed cache state before
     * any episode screen exists.
     */
    private Podcast31198 list;

    private void openList() {
        list = Robolectric.buildActivity(Podcast31198.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Waits up to 20000 ms, since the rows appear only after the playlist is ready.
        AppHost.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4, 20000);
        playlist = Podcast31198_PlaylistManager.getCurrentPlaylist();
    }

    // Opens the episode screen as a row tap on the list screen opens it.
    private void open(int track) {
        if (list == null) {
            openList();
        }
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Scrolling and pumping first makes sure the row is laid out, because
        // findViewHolderForAdapterPosition returns null for a position with no bound view.
        rows.scrollToPosition(track);
        AppHost.pump(50);
        rows.findViewHolderForAdapterPosition(track).itemView.performClick();
        // The intent the row click started is read back and launched for real, since Robolectric
        // records started activities rather than creating them.
        start(shadowOf(list).getNextStartedActivity());
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Podcast31198_Episode.class, intent).setup();
        screen = controller.get();
        // Pumping 300 lets posted work run so the views are filled before any assertion.
        AppHost.pump(300);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnItsEpisodeAndFollowsTheServicesTrack() {
        openList();
        // A saved position of 12000 ms for episode 2 must appear as seek bar progress 12000 and as
        // time "0:12".
        cache.setSeekPosition(StubHost.url("podcast31198/episode2.wav"), 12000);
        open(1);
        assertEquals("The Quiet River", text(R.id.title_text));
        // The track text counts from one: index 1 of four shows "2 of 4".
        assertEquals("2 of 4", text(R.id.track_text));
        assertFalse(text(R.id.date_text).isEmpty());
        assertEquals("Two travellers cross a river at night.", text(R.id.description_text));
        assertEquals(12000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:12", text(R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(player::isPlaying, 5000);
        // A next request sent straight to the service must change the open screen's title from
        // track 1 to track 2, so the screen follows the service rather than the track it opened
        // with.
        player.onStartCommand(new Intent(player.getNextAction()), 0, 1);
        AppHost.runUntil(() -> "The Old Lamp".equals(text(R.id.title_text)), 5000);

        // opened with no playlist, it takes the service's and shows its current track
        controller.pause().stop().destroy();
        // Clearing the manager's playlist and starting without a TRACK_INDEX exercises the
        // fallback to the service's playlist and current track.
        Podcast31198_PlaylistManager.setCurrentPlaylist(null);
        start(new Intent(RuntimeEnvironment.getApplication(), Podcast31198_Episode.class));
        AppHost.runUntil(() -> "The Old Lamp".equals(text(R.id.title_text)), 5000);
    }

    @Test
    public void anUnreadableFeedDateShowsAsWrittenOnTheScreenAndNotInTheRow() throws Exception {
        // replaceFirst changes a single pubDate to text that is not a date. Row 0 is then expected
        // to show nothing for it, and the episode screen the text as written.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/podcast31198/feed.xml")), StandardCharsets.UTF_8);
        StubHost.override("/podcast31198/feed.xml", 200, "application/rss+xml",
                feed.replaceFirst("<pubDate>[^<]*</pubDate>", "<pubDate>sometime</pubDate>"));
        openList();
        RecyclerView rows = list.findViewById(R.id.recycler);
        AppHost.pump(50);
        assertEquals("", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.episode_date)).getText().toString());
        open(0);
        assertEquals("sometime", text(R.id.date_text));
    }

    @Test
    public void streamPlaysFromTheSavedPositionAndTheControlsFollowTheService() {
        openList();
        cache.setSeekPosition(StubHost.url("podcast31198/episode1.wav"), 5000);
        open(0);
        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
        // A position of at least 5000 shows playback resumed from the seeded position rather than
        // from zero.
        assertTrue(player.getPosition() >= 5000);
        AppHost.runUntil(() -> shown(R.id.pause) && !shown(R.id.play), 5000);
        AppHost.runUntil(() -> ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 5000, 5000);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag to 30000; both the service
        // position and the cache's saved position must follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AppHost.runUntil(() -> player.getPosition() >= 30000, 5000);
        assertTrue(cache.getSeekPosition(StubHost.url("podcast31198/episode1.wav")) >= 30000);

        screen.findViewById(R.id.pause).performClick();
        AppHost.runUntil(player::isPaused, 5000);
        AppHost.runUntil(() -> shown(R.id.play) && !shown(R.id.pause), 5000);
    }

    @Test
    public void downloadFirstModeDownloadsThenPlaysTheFile() {
        // commit writes synchronously, so the preference is in place before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        String uri = StubHost.url("podcast31198/episode1.wav");
        // The body is 200000 characters, which the progress text is expected to report as 200 kB.
        StubHost.override("/podcast31198/episode1.wav", 200, "audio/wav", new String(new char[200000]));
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {  // after the screen's own receiver
                progress.add(shown(R.id.download_progress) + " " + text(R.id.status_text));
            }
        }, filter);
        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> cache.isDownloaded(uri), 10000);
        // Only the first progress broadcast is checked: the bar is visible and the text counts
        // kilobytes against 200.
        assertTrue(progress.get(0), progress.get(0).matches("true Downloading \\d+ kB of 200 kB"));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        AppHost.runUntil(() -> "Downloaded".equals(text(R.id.status_text)), 5000);
        assertFalse(shown(R.id.download_progress));
        // In DOWNLOAD mode the first tap only downloads and the player stays stopped; the second
        // tap plays the file, which isCached confirms.
        assertTrue(player.isStopped());

        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> player.isPlaying() && player.isCached(), 5000);

        // Episode 2 is set to answer 404 before it is opened, so its download fails, the status
        // line shows the HTTP code, and nothing is marked downloaded.
        StubHost.override("/podcast31198/episode2.wav", 404, "text/plain", "missing");
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.goto_current_track));
        controller.pause().stop().destroy();
        open(1);
        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> text(R.id.status_text).startsWith("Error: Download failed: HTTP 404"), 10000);
        assertFalse(cache.isDownloaded(StubHost.url("podcast31198/episode2.wav")));
    }

    @Test
    public void optionsAndTheControlsMenuReachThePlayer() {
        open(1);
        // The player gets the list's playlist and starts at track 0 while the screen shows track
        // 1, so goto_current_track must switch the screen to "The Lost Key".
        player.setPlaylist(playlist);
        player.onStartCommand(new Intent(player.getPlayAction())
                .putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", 0), 0, 1);
        AppHost.runUntil(player::isPlaying, 5000);
        // Pumping 1500 lets the position grow past 1000, so rewind can be seen bringing it back
        // under.
        AppHost.pump(1500);

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.rewind));
        AppHost.runUntil(() -> player.getPosition() < 1000, 5000);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.goto_current_track));
        assertEquals("The Lost Key", text(R.id.title_text));
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.stop));
        AppHost.runUntil(player::isStopped, 5000);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.preferences));
        // The preferences option only starts PodcastPreferences, checked through the activity
        // Robolectric recorded.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.play).createContextMenu(menu);
        screen.onContextItemSelected(menu.findItem(14));    // stream
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 0, 5000);
    }

    @Test
    public void recreationKeepsTheShownTrack() {
        open(2);
        // The recreated screen must still show track index 2, "The Old Lamp".
        screen = controller.recreate().get();
        AppHost.pump(300);
        assertEquals("The Old Lamp", text(R.id.title_text));
    }
}
