/*
 * Tests the second podcast's episode screen, opened exactly as a row tap on the list screen opens
 * it. The intent started by that tap is replayed into a new episode activity. One list activity is
 * built per test and reused, because the playlist it loads is the one that the episode screen, the
 * player service and the cache service all share. The tests then drive playback, seeking,
 * download-first mode and the toolbar options. They check the bound services and the screen's
 * views.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast_1593085522_8aae34d209_EpisodeTest {
    private ActivityController<Podcast_1593085522_8aae34d209_Episode> controller;
    private Podcast_1593085522_8aae34d209_Episode screen;
    /**
     * The list activity is built once per test and kept, so later calls to open() read the next
     * intent that this same activity started.
     */
    private Podcast_1593085522_8aae34d209 list;
    private AudioService player;
    private AudioCacheService cache;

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
     * This waits for the four rows on every call, so the playlist is in place before a track is
     * opened.
     */
    private RecyclerView openList() {
        if (list == null) {
            list = Robolectric.buildActivity(Podcast_1593085522_8aae34d209.class).setup().get();
        }
        RecyclerView rows = list.findViewById(R.id.recycler);
        AppHost.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4, 20000);
        return rows;
    }

    // Opens the episode screen as a row tap on the list screen opens it.
    private void open(int track) {
        RecyclerView rows = openList();
        // A row off screen has no view holder, so the list is scrolled to it and given time to lay
        // out before the tap.
        rows.scrollToPosition(track);
        AppHost.pump(50);
        rows.findViewHolderForAdapterPosition(track).itemView.performClick();
        controller = Robolectric.buildActivity(Podcast_1593085522_8aae34d209_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        screen = controller.get();
        AppHost.pump(300);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void streamPlaysFromTheSavedPositionSeeksByDragAndPauses() {
        openList();
        String uri = StubHost.url("podcast_1593085522_8aae34d209/episode2.wav");
        // The seek position is saved before the screen opens, so the bar must start at 5000 and
        // playback must resume from there.
        cache.setSeekPosition(uri, 5000);
        open(1);
        assertEquals("On Neighbours", text(R.id.title_text));
        // Track index 1 is shown one-based, out of the four rows.
        assertEquals("2 of 4", text(R.id.track_text));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getProgress());

        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> player.isPlaying() && player.currentTrackIndex == 1, 5000);
        assertTrue(player.getPosition() >= 5000);
        AppHost.runUntil(() -> shown(R.id.pause) && !shown(R.id.play), 5000);
        AppHost.runUntil(() -> bar.getProgress() > 5000, 5000);

        // Calling the listener with fromUser true stands for a drag. The player must seek, and the
        // cache must save the new position for the URI.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        AppHost.runUntil(() -> player.getPosition() >= 30000, 5000);
        assertTrue(cache.getSeekPosition(uri) >= 30000);

        screen.findViewById(R.id.pause).performClick();
        AppHost.runUntil(player::isPaused, 5000);
        AppHost.runUntil(() -> shown(R.id.play) && !shown(R.id.pause), 5000);
    }

    @Test
    public void downloadFirstModeDownloadsThenPlaysTheFileOrShowsTheError() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        String uri = StubHost.url("podcast_1593085522_8aae34d209/episode1.wav");
        // The 200000-character body is the total that the expected "200 kB" progress text is
        // measured against.
        StubHost.override("/podcast_1593085522_8aae34d209/episode1.wav", 200, "audio/wav", new String(new char[200000]));
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS");
        // The default category is added so that the filter matches progress intents carrying it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {  // after the screen's own receiver
                progress.add(shown(R.id.download_progress) + " " + text(R.id.status_text));
            }
        }, filter);
        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> cache.isDownloaded(uri), 10000);
        // The first progress broadcast must find the progress bar shown, with a text matching the
        // pattern.
        assertTrue(progress.get(0), progress.get(0).matches("true Downloading \\d+ kB of 200 kB"));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        AppHost.runUntil(() -> "Downloaded".equals(text(R.id.status_text)), 5000);
        assertFalse(shown(R.id.download_progress));
        // Finishing the download does not start playback on its own. A second tap on play is
        // needed and plays the cached file.
        assertTrue(player.isStopped());

        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> player.isPlaying() && player.isCached(), 5000);

        StubHost.override("/podcast_1593085522_8aae34d209/episode2.wav", 404, "text/plain", "missing");
        controller.pause().stop().destroy();
        // The earlier screen is destroyed before track 1 opens, so only the new screen reacts to
        // the failed download.
        open(1);
        screen.findViewById(R.id.play).performClick();
        AppHost.runUntil(() -> text(R.id.status_text).startsWith("Error: Download failed: HTTP 404"), 10000);
        // A failed download leaves nothing marked as downloaded for that URI.
        assertFalse(cache.isDownloaded(StubHost.url("podcast_1593085522_8aae34d209/episode2.wav")));
    }

    @Test
    public void optionsRewindGoToTheCurrentTrackStopAndOpenPreferences() {
        open(1);
        player.setPlaylist(Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist());
        // Playback of track 0 is started on the service directly while the screen shows track 1.
        // That is what makes goto_current_track switch the screen.
        player.onStartCommand(new Intent(player.getPlayAction())
                .putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", 0), 0, 1);
        AppHost.runUntil(player::isPlaying, 5000);
        // This lets the position pass 1000 first, so the rewind below can be seen to bring it
        // under 1000.
        AppHost.pump(1500);

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.rewind));
        AppHost.runUntil(() -> player.getPosition() < 1000, 5000);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.goto_current_track));
        assertEquals("On Patience", text(R.id.title_text));
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.stop));
        AppHost.runUntil(player::isStopped, 5000);
        screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
