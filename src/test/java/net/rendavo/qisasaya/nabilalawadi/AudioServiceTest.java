/*
 * Turns every local broadcast from AudioService into a short text: the state and track title,
 * "track N" for a track change, or "error" and the message. Each step clears the record and sends
 * one intent. It then runs the app until the last text starts with an expected word and compares
 * the whole list heard in that step. The playlist is rebuilt for each test. Within the long test,
 * the position, pause state and repeat mode left by one step feed the next.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// AudioService playing Podcast31198's playlist, bound and sent intents as Podcast31198 does.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "net.rendavo.qisasaya.nabilalawadi.audio.action.";
    private static final String EXTRA = "net.rendavo.qisasaya.nabilalawadi.extra.";
    private static final String BROADCAST = "net.rendavo.qisasaya.nabilalawadi.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Any action other than STATE_CHANGED and TRACK_CHANGED is the ERROR action, the only other
     * one in the filter.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(BROADCAST.length());
            if (action.equals("STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
                events.add(intent.getStringExtra(EXTRA + "STATE") + " " + item.title);
            } else if (action.equals("TRACK_CHANGED")) {
                events.add("track " + intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else {
                events.add("error " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
    };
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        StubHost.start();
        AppHost.start(AudioService.class);
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "TRACK_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = AppHost.bind(AudioService.class);
        // The tracks come from the Podcast31198 resource arrays of files, titles, descriptions and
        // types.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.name = "Podcast31198/podcast_playlist_0";
        playlist = b.addTracks(app, R.array.Podcast31198_track_files, R.array.Podcast31198_track_titles,
                R.array.Podcast31198_track_descriptions, R.array.Podcast31198_track_types).build();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AppHost.stop();
    }

    // As Podcast31198.playTrack; returns the broadcasts up to the one that starts with `until`.
    private List<String> playTrack(int track, int seekTo, String until) {
        playlist.setCurrentIndex(track);
        service.setPlaylist(playlist);
        // Player type 2 is set on the service and also sent as PLAYER_TYPE, so both agree.
        service.playerType = 2;
        service.setActive(true);
        return send(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", track).putExtra(EXTRA + "PLAYER_TYPE", 2).putExtra(EXTRA + "SEEK_TO", seekTo), until);
    }

    private List<String> send(Intent intent, String until) {
        // Cleared for each step, so the returned list holds only that step's broadcasts.
        events.clear();
        app.startService(intent);
        // Waits up to five seconds; all events before the matching one are returned too, so an
        // unexpected broadcast fails the equality check.
        AppHost.runUntil(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith(until), 5000);
        return new ArrayList<>(events);
    }

    private List<String> send(String action, String until) {
        return send(new Intent(ACTION + action, null, app, AudioService.class), until);
    }

    @Test
    public void playsPausesSkipsAndStopsAsTheRepeatModeSays() {
        // Starting with SEEK_TO 5000 must leave the position between 5000 and 10000.
        assertEquals(asList("Preparing The Old Lamp", "Playing The Old Lamp"), playTrack(2, 5000, "Playing"));
        assertTrue(service.getPosition() >= 5000 && service.getPosition() < 10000);
        service.seekTo(20000);
        AppHost.runUntil(() -> service.getPosition() >= 20000 && service.getPosition() < 25000, 2000);

        assertEquals(asList("Paused The Old Lamp"), send("PAUSE", "Paused"));
        assertEquals(asList("Playing The Old Lamp"), playTrack(2, 0, "Playing"));  // resumed
        // Resuming keeps the paused position of at least 20000 instead of applying the SEEK_TO of
        // 0.
        assertTrue(service.getPosition() >= 20000);
        assertEquals(asList("Paused The Old Lamp"), send("PAUSE", "Paused"));
        // another episode tapped while paused starts that episode
        assertEquals(asList("Preparing The Quiet River", "Playing The Quiet River"), playTrack(1, 0, "Playing"));
        assertTrue(service.getPosition() < 5000);

        // From track 1, NEXT goes to 2 and then to 3, the last; after ALL_TRACKS, NEXT wraps to 0
        // and PREVIOUS wraps back to 3.
        assertEquals(asList("track 2", "Preparing The Old Lamp", "Playing The Old Lamp"), send("NEXT", "Playing"));
        assertEquals(asList("track 3", "Preparing Podcast 1 live", "Playing Podcast 1 live"), send("NEXT", "Playing"));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);  // as Podcast31198.setRepeatMode
        assertEquals(asList("track 0", "Preparing The Lost Key", "Playing The Lost Key"), send("NEXT", "Playing"));
        assertEquals(asList("track 3", "Preparing Podcast 1 live", "Playing Podcast 1 live"), send("PREVIOUS", "Playing"));
        assertEquals(asList("Stopped Podcast 1 live"), send("STOP", "Stopped"));
    }

    @Test
    public void unplayableTrackBroadcastsError() {
        // The stub answers 404 for episode 2, so the service reports Stopped and then an error
        // naming the track.
        StubHost.override("podcast31198/episode2.wav", 404, "text/plain", "gone");
        assertEquals(asList("Stopped The Quiet River", "error Unable to play The Quiet River"), playTrack(1, 0, "error"));
    }
}
