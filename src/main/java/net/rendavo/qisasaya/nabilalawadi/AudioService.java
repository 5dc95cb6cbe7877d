/*
 * Owns one MediaPlayer and the Playlist it plays. Start intents carry PLAY, PAUSE, STOP, NEXT or
 * PREVIOUS. A PLAY for a playlist not held here is parked and finished later, when a playlist
 * manager reports that playlist through the static hooks, which reach the running service through
 * a static reference on the main thread. play() prefers a downloaded copy listed in the cache map
 * registered as audio_cache.dat and prepares the player asynchronously; onPrepared, onCompletion
 * and onError then move the state on. Every state change is mirrored into the playlist and
 * broadcast, and while playing, the position is broadcast once a second.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. It is started with the audio actions and bound
 * by the screens, and it reports its state, position and track through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackStatus { Playing, Paused, Stopped, Preparing }

    private static final String ACTION_PREFIX = "net.rendavo.qisasaya.nabilalawadi.audio.action.";
    private static final String EXTRA_PREFIX = "net.rendavo.qisasaya.nabilalawadi.extra.";
    /**
     * Broadcast actions are this prefix plus STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR
     * or NOW_PLAYING_TEXT_CHANGED.
     */
    private static final String BROADCAST_PREFIX = "net.rendavo.qisasaya.nabilalawadi.broadcast.";
    // downloaded episodes are looked up in the app's shared audio cache file
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final long POSITION_INTERVAL = 1000L;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this service;
     * offerPlaylist reaches the service through it.
     */
    private static volatile AudioService instance;
    /**
     * Bound to the main looper, so work posted from manager worker threads runs on the main
     * thread, where the player is handled.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Taken from any start or bind intent that carries PLAYER_TYPE, and echoed in every
     * STATE_CHANGED broadcast.
     */
    int playerType;
    /**
     * -1 until a track is chosen, and again after setPlaylist(null).
     */
    int currentTrackIndex = -1;

    private Playlist playlist;
    private PlaybackStatus state = PlaybackStatus.Stopped;
    private MediaPlayer player;
    private String playerUri;       // the item the player was made for
    /**
     * True only between onPrepared and releasePlayer, so it implies player is not null, which
     * getPosition, getDuration and seekTo rely on.
     */
    private boolean prepared;
    private boolean cached;         // the current track plays from a downloaded file
    private boolean active = true;  // start playing as soon as the track is prepared
    /**
     * Milliseconds applied in onPrepared; play() overwrites it for each new track, and seekTo sets
     * it while nothing is prepared.
     */
    private int pendingSeek;
    private String nowPlayingText = "";
    // a PLAY request for a playlist this service does not hold yet
    private String pendingPlaylistId;
    /**
     * The track and seek of the parked PLAY request, used once its playlist arrives.
     */
    private int pendingTrack;
    private int pendingTrackSeek;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts the position and posts itself again only while Playing, so the chain ends on its
     * own after a pause or stop; releasePlayer and setState also remove it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackStatus.Playing) {
                broadcastPosition(getPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * A playlist manager has loaded a playlist from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * A playlist manager has expanded a playlist from its feed.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    // Called on a manager's worker thread; a waiting PLAY request for this playlist goes on.
    private static void offerPlaylist(final Playlist playlist) {
        // The match runs on the main thread, the same thread as onStartCommand. Only a playlist
        // whose id equals the parked id is used, and that id is cleared before playing, so when
        // both hooks deliver the same playlist, only the first one starts it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrack, service.pendingTrackSeek);
                }
            }
        });
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        if (intent != null && intent.getAction() != null) {
            readPlayerType(intent);
            String action = intent.getAction();
            if (action.equals(getPlayAction())) {
                onPlayIntent(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                // The playlist decides whether it can move, and only a real move plays the new
                // current track, from the start.
                skip(playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
            } else if (action.equals(getPreviousAction())) {
                skip(playlist != null && playlist.moveToPrevious());
            }
        }
        // If the process is killed, the system does not restart the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        }
    }

    private void onPlayIntent(Intent intent) {
        // Without TRACK_INDEX, the playlist's current track is used, or 0 when no playlist is
        // held.
        int track = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        int seek = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAY with no PLAYLIST_ID, or with the id of the playlist already held, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the playlist held here: ask its manager to load it, and play when it arrives.
            pendingPlaylistId = playlistId;
            pendingTrack = track;
            pendingTrackSeek = seek;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request stays parked, waiting for a manager to report that
            // playlist; a cancelled intent drops the request.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(track, seek);
    }

    private void skip(boolean moved) {
        if (moved) {
            play(playlist.getCurrentIndex(), 0);
        }
    }

    /**
     * Starts the track at the index (the first one for an index outside the list), from the
     * position in milliseconds.
     */
    private void play(int track, int seek) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // For example, index 5 in a three-track list plays track 0.
        if (!playlist.isValidIndex(track)) {
            track = 0;
        }
        AudioItem item = playlist.getItem(track);
        // The prepared player is reused only when the same track with the same URI is paused; a
        // seek of 0 resumes from the paused position.
        if (state == PlaybackStatus.Paused && track == currentTrackIndex && prepared && item.uri.equals(playerUri)) {
            if (seek > 0) {
                player.seekTo(seek);
            }
            player.start();
            setState(PlaybackStatus.Playing);
            return;
        }
        // Every other case, even the same track while Preparing or Playing, discards the old
        // player and prepares a new one.
        releasePlayer();
        // Compared before the index is updated, so TRACK_CHANGED goes out only when the index
        // really differs.
        boolean trackChanged = track != currentTrackIndex;
        playlist.setCurrentIndex(track);
        currentTrackIndex = track;
        if (trackChanged) {
            broadcastTrackChanged();
        }
        if (title(item).length() > 0) {
            setNowPlayingText(title(item));
        }
        pendingSeek = seek;
        String source = item.uri;
        cached = false;
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Both the keep flag and the file on disk must be present; otherwise the item's own URI is
        // streamed.
        if (cache != null && cache.hasFile(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            source = cache.getPath(item.uri);
            cached = true;
        }
        player = new MediaPlayer();
        playerUri = item.uri;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(source);
            setState(PlaybackStatus.Preparing);
            // The outcome arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackStatus.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, title(item)));
        }
    }

    private static String title(AudioItem item) {
        return item.title != null ? item.title : "";
    }

    private void pause() {
        // A pause while Preparing is ignored, so the track still starts when it is prepared if
        // active is true.
        if (state == PlaybackStatus.Playing && prepared) {
            player.pause();
            setState(PlaybackStatus.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackStatus.Stopped);
    }

    /**
     * Also runs before every new track; clearing prepared keeps the getters away from a released
     * player.
     */
    private void releasePlayer() {
        mainHandler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Zero means "from the start", so no seek is issued.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        // With active false the track waits as Paused, and a later PLAY for the same track resumes
        // the prepared player.
        if (active) {
            mp.start();
            setState(PlaybackStatus.Playing);
        } else {
            setState(PlaybackStatus.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED)) {
            int next = playlist.getCurrentIndex();
            // When the playlist lands on the same index, as when one track repeats, the player is
            // rewound instead of rebuilt, and no state change is broadcast.
            if (next == currentTrackIndex) {
                // the same track again
                mp.seekTo(0);
                mp.start();
                return;
            }
            play(next, 0);
        } else {
            if (playlist != null) {
                // Puts the playlist back on the finished track, so it agrees with
                // currentTrackIndex after the stop.
                playlist.setCurrentIndex(currentTrackIndex);
            }
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackStatus.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, title(item)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Broadcasts on every call, even when the state has not changed.
     */
    private void setState(PlaybackStatus newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackStatus = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        if (newState == PlaybackStatus.Playing) {
            // Removing first keeps a single ticker chain when Playing is set more than once.
            mainHandler.removeCallbacks(positionTicker);
            mainHandler.post(positionTicker);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        // FILE holds the item's URI, not the local path, even when a cached copy is playing.
        intent.putExtra(EXTRA_PREFIX + "FILE", getCurrentItem().uri);
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcast("TRACK_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", currentTrackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            // The broadcast carries no text; receivers read it with getNowPlayingText.
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands a playlist to the service; its current index becomes the service's.
     */
    void setPlaylist(Playlist newPlaylist) {
        // Only the reference changes; the player keeps whatever it was prepared with until the
        // next play().
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackStatus = state;
            currentTrackIndex = newPlaylist.getCurrentIndex();
        } else {
            currentTrackIndex = -1;
        }
    }

    /**
     * Whether a prepared track starts playing at once.
     */
    void setActive(boolean active) {
        this.active = active;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * @return the current track, or an empty item when there is none
     */
    AudioItem getCurrentItem() {
        // The empty fallback means broadcastPosition and the STATE_CHANGED extra never get null.
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    PlaybackStatus getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackStatus.Playing;
    }

    boolean isPaused() {
        return state == PlaybackStatus.Paused;
    }

    boolean isStopped() {
        return state == PlaybackStatus.Stopped;
    }

    boolean isPreparing() {
        return state == PlaybackStatus.Preparing;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isCached() {
        // Requires a player, so after a stop this is false even though cached keeps its last
        // value.
        return cached && player != null;
    }

    boolean isStreaming() {
        // True only while a network source is playing; Preparing and Paused count as not
        // streaming.
        return isPlaying() && !cached;
    }

    /**
     * @return the position in milliseconds, or -1 when no track is prepared
     */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // Stored for onPrepared; a play() for a new track replaces it.
            pendingSeek = position;
        }
    }

    boolean hasNowPlaying() {
        return nowPlayingText.length() > 0;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }
}
