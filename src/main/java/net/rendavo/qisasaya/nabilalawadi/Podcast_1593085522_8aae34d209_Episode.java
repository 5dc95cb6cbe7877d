/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. The screen binds to AudioService for playback and to
 * AudioCacheService for download status and saved seek positions, both bound in onStart and
 * released in onStop, and listens through three local broadcast receivers registered over the same
 * span. trackIndex selects the shown item in playlist; loadTrack fills the views, and most updates
 * act only when the service's playlist and track, or a broadcast's URI, match that item. Playback
 * requests go to AudioService as intents carrying TRACK_INDEX, PLAYER_TYPE 2 and SEEK_TO, and each
 * seek position is stored per URI in the cache service.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1593085522_8aae34d209_Episode extends AndromoActivity {
    /**
     * Ids for the context menu items built in onCreateContextMenu; onContextItemSelected switches
     * on them, so each value must differ from the others.
     */
    private final static int MENU_STREAM = 14;
    private final static int MENU_PLAY = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_REWIND = 18;
    private final static int MENU_DELETE = 19;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_CANCEL_DOWNLOAD = 13;

    /**
     * Set only in audioConnection.onServiceConnected and cleared on disconnect or in onStop, so
     * clicks and broadcasts can arrive while it is null; every use checks for that first.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection delivers a service; audioBindPending turns true
     * when bindService is issued. onStart binds only when both are false, and onStop unbinds when
     * either is true and clears both.
     */
    private boolean serviceBound;
    private boolean audioBindPending;
    /**
     * Each receiver field is non-null only while the receiver is registered, between onStart and
     * onStop; onStart's null check keeps it from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Same bound/pending pair as for the audio service, here guarding the cache service
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    private SeekBar seekBar;
    /**
     * Runs the delayed status restore after a delete broadcast on the thread that created the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 until onCreate resolves it through NameResolver; loadTrack uses it to look up the
     * podcast name.
     */
    int podcastIndex = -1;
    /**
     * Index into playlist of the shown episode, -1 when none is loaded. It is saved under "Track"
     * on instance save and compared with audioService.currentTrackIndex to decide whether the
     * service's playback belongs to this screen.
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;

    /**
     * The visibility the next blink tick applies to the current-time text; each tick inverts it.
     */
    private boolean blinkVisible;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists; updateMenuItems,
     * updateGotoTrackItem and onPrepareOptionsMenu change their visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up on first use by hideDownloadProgress or the progress broadcast.
     */
    private ProgressBar downloadProgress;
    private int toolbarColor;
    /**
     * Tint for the buttons and time, status, track and date texts; this value holds until
     * applyAccentColor replaces it with a theme or toolbar-swatch color.
     */
    private int accentColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist this screen shows. When it matches the service's playlist it is replaced by the
     * service's own instance, so getCurrentIndex and playbackStatus read the service's live
     * values.
     */
    private Playlist playlist;

    /**
     * The cache file made active whenever the cache service is reached; the old file is merged
     * into it and deleted. The cache receiver reacts to LOADED and CANCELLED broadcasts naming
     * either file.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";
    private final static String OLD_CACHE_FILENAME = "Podcast_1593085522_8aae34d209_cache.dat";

    /**
     * Mode used by the play button and MENU_PLAY; onStart overwrites it from PodcastPreferences
     * each time the screen starts.
     */
    private StreamType playMode = StreamType.STREAM;

    /**
     * Kept as fields so updatePlayPauseButtons can switch buttonsView between the same two
     * listener instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Each tick flips the current-time text between visible and invisible; startBlink runs it
     * while playing, stopped or preparing, and stopBlink ends it on pause.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once per second while the service plays. The bar moves only
     * when the service's playlist and track match this screen, and the runnable reposts itself
     * only while isPlaying holds, so a pause or stop ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean matchesPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean matchesTrack = matchesPlaylist && (audioService.currentTrackIndex == trackIndex);
                    if (matchesTrack) {
                        int position = audioService.getPosition();
                        // A position of zero or less shows as 0:00 instead of being formatted.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // keep rescheduling as long as we are playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, reconciles this screen's playlist with the one the service holds, in one of
     * three ways depending on which side has a playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the AudioService instance from the supplied binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // A binder whose reference is gone leaves serviceBound false while audioBindPending
            // stays true, so onStart will not bind again until onStop clears the flag.
            if (audioService == null) return;
            serviceBound = true;

            // The seek bar is set up before the playlist reconciliation below, so it compares
            // against the playlist reference held at this moment.
            setupSeekBar();

            if (playlist != null) {
                // get the current playlist from the audio service
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so it takes ours and is marked with player type
                // 2, the value this screen sends in PLAYER_TYPE and checks in STATE_CHANGED.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // if the service has no playlist, load our playlist and set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // our playlist is the same as the service playlist
                        // so update our reference
                        playlist = servicePlaylist;
                    } else {
                        // our playlist is different than the service playlist
                        // replace the service's playlist unless the service
                        // is still preparing, playing or paused

                        if (servicePlaylist.playbackStatus != AudioService.PlaybackStatus.Preparing
                                && servicePlaylist.playbackStatus != AudioService.PlaybackStatus.Playing
                                && servicePlaylist.playbackStatus != AudioService.PlaybackStatus.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Rebuilds the options menu so the go-to-track and cache items reflect the
                // now-bound service.
                supportInvalidateOptionsMenu();

                // if our selected track is the current track in the playlist and
                // the service is paused, check that the current playlist item
                // is the item playing in the service; if it is, stop blinking
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.getState() == AudioService.PlaybackStatus.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // With no playlist of our own, the service's playlist is adopted only if player
                // type 2 set it and it names this activity, either by exact className or by the
                // class name containing classNameHint; its current track is then loaded.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null)  && (servicePlaylist.size() > 0) && (audioService.playerType == 2)) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameHint)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, activates the cache file, folds the old file into it, and brings status, seek
     * position and menus up to date for the shown item.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Unlike the audio connection, cacheBound turns true even when the reference is gone;
            // every later use still checks audioCacheService for null.
            cacheBound = true;

            if (audioCacheService != null) {
                // The active file is chosen first so mergeAndDelete folds the old file's entries
                // into it.
                audioCacheService.switchTo(CACHE_FILENAME);
                audioCacheService.mergeAndDelete(OLD_CACHE_FILENAME);

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Status text comes straight from the cache entry for the item's URI.
                        updateStatusFromCache(item.uri);

                        final boolean matchesPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean matchesTrack = matchesPlaylist && (audioService.currentTrackIndex == trackIndex);
                        // The saved seek position is restored only when the service is not on this
                        // track; otherwise the live position set by setupSeekBar and
                        // progressUpdater stays.
                        if (!matchesTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Gates the download and download-and-play context items and all three cache items in
     * onPrepareOptionsMenu; while it is false those stay hidden.
     */
    private static boolean allowDownload;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the control bar, wires the play, pause and button-row views, resolves the podcast
     * index, and loads a track here only if a playlist is already set; otherwise onStart does the
     * loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1593085522_8aae34d209_activity_title);

        // The stub is swapped for the episode controls layout; if inflation returns nothing the
        // stub is hidden so an empty control area does not show.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID leaves the id from the inflated layout unchanged.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // inflation failed - hide the control layout
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets a click listener and is registered for the context menu, so a long
        // press opens the playback and download menu.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // -1 means the podcast index is not resolved yet. It is resolved once per instance.
        if (podcastIndex == -1) {
            podcastIndex = NameResolver.lookupIndex(this, "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209");
        }

        // The restored index is kept even when no playlist is set yet; onStart then calls
        // loadTrack with it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // With no restored track, the track number comes from the launching intent's TRACK_INDEX
        // extra and the playlist is fetched again from the playlist manager.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackNo = intent.getIntExtra("TRACK_INDEX", -1);

                this.playlist = Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackNo);
            }
        }

        AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyAccentColor to derive the accent from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * Finds the seek bar on first use; onStop clears the field, so after a restart it is looked up
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a new launch of an already running instance. setIntent lets later getIntent calls
     * see the new extras, the playlist is replaced only when the manager returns one, and a track
     * is loaded only when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;

        setIntent(intent);

        Playlist updatedPlaylist = Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
            playlist = updatedPlaylist;
        }

        int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
        if (requestedTrack != -1) {
            loadTrack(requestedTrack);
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme attribute, and a theme attribute of 0 keeps
     * the previous accentColor; any other value is used as is. The play and pause icons are tinted
     * with SRC_IN, which replaces their color and keeps their alpha, and the five texts get the
     * same color.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeHelper.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeHelper.getThemeColor(ThemeHelper.isDarkOverlayTheme(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }

        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        final TextView statusText = (TextView) this.findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }

        final TextView trackText = (TextView) this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        final TextView dateText = (TextView) this.findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }

    }

    /**
     * startService keeps AudioService running apart from this binding, so playback survives
     * onStop's unbind. When already bound the connection callback will not fire again, so the seek
     * bar is refreshed here directly.
     */
    private void startAndBindService(Intent playIntent) {
        startService(playIntent);
        if (!serviceBound) {
            //bind the service
            audioBindPending = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds an item only when its id is absent, so ids already in the menu are not added a second
     * time.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int title) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, title);
        }
    }

    /**
     * The header is always set, but items appear only once both the cache service and a playlist
     * exist. The first branch covers a downloadable item not yet cached, the second an unbound
     * audio service, the third a bound service with a local or cached item; rewind and delete are
     * added after any branch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((audioCacheService == null) || (playlist == null)) return;

        final AudioItem currentItem = playlist.getItem(trackIndex);

        // For a downloadable, uncached item, download choices need allowDownload and a status
        // outside queued, downloading, downloaded and playing, and cancel needs a queued or
        // downloading status; this branch offers stream rather than play.
        if ((currentItem != null) && currentItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
            if (allowDownload && isDownloadable(getCurrentUri())) {
                addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // streaming is offered unless the item is already streaming, downloading, downloaded, playing or paused
            final CacheItem.CacheStatus state = audioCacheService.getStatus(getCurrentUri());
            final boolean showStreamItem = (state != CacheItem.CacheStatus.STREAMING) &&
                    (state != CacheItem.CacheStatus.DOWNLOADING) &&
                    (state != CacheItem.CacheStatus.DOWNLOADED) &&
                    (state != CacheItem.CacheStatus.PLAYING) &&
                    (state != CacheItem.CacheStatus.PAUSED);
            if (showStreamItem) {
                addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isTrackActive() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isTrackActive() || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            if (!isTrackActive() || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isTrackActive() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears once the seek bar has moved past 0, whether the position is live or
        // restored from the cache.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isDownloaded(getCurrentUri())) {
            addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases that return act alone; MENU_PLAY, MENU_STREAM, and MENU_DOWNLOAD_AND_PLAY when it
     * finds an item, break and fall through to the call after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case MENU_PLAY: {
                // This uses the play mode from preferences. MENU_STREAM below always streams.
                startPlayback(playMode);
                break;
            }

            case MENU_STREAM: {
                startPlayback(StreamType.STREAM);
                break;
            }

            case MENU_PAUSE: {
                if (isTrackActive()) {
                    pausePlayback();
                }
                return true;
            }

            case MENU_STOP: {
                // Stop is sent only when the service holds this screen's playlist, even if it is
                // on another track of it.
                if (isPlaylistActive()) {
                    intent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Seeks the service to 0 and stores 0 for the playlist's current item, the one the
            // service plays; the bar and time reset only when that item is the shown track.
            case MENU_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setSeekPosition(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each request uses a new request code, so the pending intent is not
                        // merged with an earlier one that has equal intents.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast_1593085522_8aae34d209.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        // A bound cache service takes the call directly; otherwise the same
                        // request goes as a DOWNLOAD intent whose AUTOPLAY extras carry the
                        // pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playPendingIntent);
                        } else {
                            intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", true);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }

            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Without a bound service the request goes as a DOWNLOAD intent with AUTOPLAY
                    // false.
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; with none nothing is sent.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case MENU_DELETE: {
                // Either path ends in a DELETED broadcast that the cache receiver turns into
                // status text and a toast.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Needs a playlist and a valid trackIndex, and hands the playlist to a bound service first.
     * Local or live items play at once; downloadable, non-embedded items play from the cache when
     * downloaded, stream in STREAM mode, and otherwise start a download. Other items reach no
     * branch below.
     */
    private void startPlayback(StreamType mode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // skip download if item is stored locally or can be played locally
                if (item.isLocalFile() || item.isLive()) {
                    // start AudioService in non-download mode
                    final Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
                    // SEEK_TO is the seek bar's position, so playback starts where the bar stands,
                    // and the same value is stored for the URI in the cache.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setSeekPosition(item.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheStatus.PLAYING);

                    startAndBindService(intent);
                } else {
                    // item has to be played from the cache or streamed
                    if (!item.isEmbedded() && item.isDownloadable()) {
                        // Playing a downloadable item depends on its cache entry, so without the
                        // cache service the attempt stops with a toast.
                        if (audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (audioCacheService.isDownloaded(item.uri)) {
                            // item is already cached; start AudioService
                            final Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", seekPosition);
                            audioCacheService.setSeekPosition(item.uri, seekPosition);
                            // Shows PLAYING unless the service is already on this URI and
                            // streaming it, in which case STREAMING is shown.
                            CacheItem.CacheStatus state = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null) {
                                AudioItem playingItem = audioService.getCurrentItem();
                                boolean isSameItem = isCurrentFile(playingItem.uri);
                                if (isSameItem && audioService.isStreaming()) {
                                    state = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            updateStatusText(state);

                            startAndBindService(intent);

                        } else {
                            if (mode == StreamType.STREAM) {
                                // stream the item
                                final Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", seekPosition);
                                audioCacheService.setSeekPosition(item.uri, seekPosition);
                                // Starts as STREAMING, switching to PLAYING when the service is
                                // already on this URI and playing it from the cache.
                                CacheItem.CacheStatus state = CacheItem.CacheStatus.STREAMING;
                                if (audioService != null) {
                                    AudioItem playingItem = audioService.getCurrentItem();
                                    boolean isSameItem = isCurrentFile(playingItem.uri);
                                    if (isSameItem && audioService.isCached()) {
                                        state = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                updateStatusText(state);

                                startAndBindService(intent);

                            } else {
                                // item is not already in the download queue
                                if (isDownloadable(item.uri)) {
                                    String uri = item.uri;
                                    if ((uri != null) && (uri.length() > 0)) {
                                        if (NetworkState.isStorageAvailable()) {
                                            final int seekPosition = getSeekPosition();
                                            audioCacheService.setSeekPosition(item.uri, seekPosition);
                                            if (!audioCacheService.download(uri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares only the playlist's current index with the shown track; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Judges by cache status alone: false without a cache service or when the entry is queued,
     * downloading, downloaded or playing, true for any other status, NONE included.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
        if ((state == CacheItem.CacheStatus.QUEUED) ||
                (state == CacheItem.CacheStatus.DOWNLOADING) ||
                (state == CacheItem.CacheStatus.DOWNLOADED) ||
                (state == CacheItem.CacheStatus.PLAYING)) {
            return false;
        }
        return true;
    }

    /**
     * Only DOWNLOADING counts here, not QUEUED; updateMenuItems uses this for the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        final CacheItem.CacheStatus state = audioCacheService.getStatus(uri);
        return ((state == CacheItem.CacheStatus.QUEUED) || (state == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * This matches on playlist and track index. isPlaylistActive below matches on the playlist
     * only.
     */
    private boolean isTrackActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty URI never matches, so a broadcast without a file is not taken for the shown
     * item even when getCurrentUri returns an empty string.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
    }

    /**
     * Acts only when the service is playing from this playlist on this track; the cache entry is
     * marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null) {
            final boolean matchesPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean matchesTrack = matchesPlaylist && (audioService.currentTrackIndex == trackIndex);
            if (matchesTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }

                startService(new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Finds the seek bar again on each call. When the service is prepared on this track the bar
     * takes its duration, position and total time and the one-second updater starts if playing;
     * otherwise the bar shows the cache's saved position, or 0. The change listener is attached
     * again each time, replacing the previous one.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            final boolean matchesPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            final boolean matchesTrack = matchesPlaylist && (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && matchesTrack) {
                seekBar.setMax(audioService.getDuration());

                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTimeValue = audioService.getDuration();
                String formatted = (totalTimeValue > 0) ? TimeFormatter.formatTime(totalTimeValue) : "0:00";
                setTotalTime(formatted);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a cache service or an item, only the bar resets; the time text keeps its
                // value.
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int savedPosition = audioCacheService.getSeekPosition(item.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only when it is on this track, but
                    // the time text and the cached position change either way, so the next play's
                    // SEEK_TO starts from the dragged point.
                    if (fromUser && (audioService != null)) {
                        final boolean matchesPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean matchesTrack = matchesPlaylist && (audioService.currentTrackIndex == trackIndex);
                        if (matchesTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setSeekPosition(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Pause shows only while the service plays this exact track.
            boolean showPause = (audioService.isPlaying() && matchesTrack);
            updatePlayPauseButtons(showPause);
        }
    }

    /**
     * Exactly one of play and pause is visible at a time, and a tap on the button row runs the
     * same action as the visible button.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Computes each cache item's wanted visibility and sets it only when it differs, invalidating
     * the menu once at the end if anything changed; called on every download progress broadcast,
     * so unchanged state does not rebuild the menu. The invalidation runs onPrepareOptionsMenu,
     * which sets these items again by its own rules.
     */
    private void updateMenuItems() {
        boolean menuItemsChanged = false;

        if ((audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Cacheable means a downloadable item not yet in the cache; download and cancel depend
            // on it, delete on the opposite.
            final boolean cacheable = (currentItem != null) && currentItem.isDownloadable() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean targetVisible = cacheable && isDownloadable(uri);
                if (currentVisible != targetVisible) {
                    downloadItem.setVisible(targetVisible);
                    menuItemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean targetVisible = cacheable && isDownloading(uri);
                if (currentVisible != targetVisible) {
                    cancelDownloadItem.setVisible(targetVisible);
                    menuItemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean targetVisible = (currentItem != null) && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri());
                if (currentVisible != targetVisible) {
                    deleteItem.setVisible(targetVisible);
                    menuItemsChanged = true;
                }
            }
        } else {
            // With no cache service or playlist, all three cache items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuItemsChanged = true;
            }
        }

        if (menuItemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The status view is found on first use; onStop clears the field so it is looked up again
     * after a restart.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Finds the current-time view on first use; startBlink and stopBlink use the same field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; any other state shows its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((state != CacheItem.CacheStatus.STOPPED) && (state != CacheItem.CacheStatus.READY)) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Returns the bar's progress, the value sent as SEEK_TO, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void updateStatusFromCache(String uri) {
        if (audioCacheService == null) return;
        updateStatusText(audioCacheService.getStatus(uri));
    }

    /**
     * Shown when the service plays this screen's playlist but the playlist's current index differs
     * from the shown track, so the user can jump to what is playing; the menu is rebuilt only on a
     * change.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null) return;
        boolean currentVisible = gotoTrackItem.isVisible();
        boolean targetVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
        if (currentVisible != targetVisible) {
            gotoTrackItem.setVisible(targetVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Only a positive saved position is applied; 0 leaves the bar and time as they were.
     */
    private void restoreCachedProgress(String cacheUri) {
        if (audioCacheService == null) return;
        int savedPosition = audioCacheService.getSeekPosition(cacheUri);
        if (savedPosition > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers treat an
     * empty URI as matching nothing.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Updates the screen from cache broadcasts. Cache-file events match by file name, item events
     * by the item's URI, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(CACHE_FILENAME) || fileName.equals(OLD_CACHE_FILENAME))) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A finished or already-cached download hides the bar, refreshes menus and
                    // shows DOWNLOADED. With a bound service its current position is saved
                    // together with the status; otherwise only the status is set.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if ((audioCacheService != null) && (playlist != null)) {
                        int currentPosition = -1;
                        if (audioService != null) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setItemStatus(uri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // The deleted notice stays for 4500 ms, after which the status is taken from
                    // the service when it plays or is paused, or else from the cache.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1593085522_8aae34d209_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled load or save names its cache file.
                final String fileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(CACHE_FILENAME) || fileName.equals(OLD_CACHE_FILENAME))) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR".equals(action)) {
                // The cache names the item's URL in FILE.
                final String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final String statusStr = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.STATUS");
                    if (statusStr != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown item's URI, keeping the
     * progress bar and menus in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("net.rendavo.qisasaya.nabilalawadi.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("net.rendavo.qisasaya.nabilalawadi.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows both counts and the bar gets both values
                    // through toProgressUnits, since the ProgressBar takes ints. A total of 0
                    // means unknown size, so only the byte count is shown and the bar is left as
                    // it is.
                    if (fileSize > 0) {
                        String progressText = TimeFormatter.formatProgress(context, progress, fileSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressText);

                        int progressInt = TimeFormatter.toProgressUnits(progress);
                        int fileSizeInt = TimeFormatter.toProgressUnits(fileSize);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) Podcast_1593085522_8aae34d209_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(fileSizeInt);
                            downloadProgress.setProgress(progressInt);
                            // Once progress reaches the total, for example equal values, the bar
                            // is hidden.
                            downloadProgress.setVisibility((progressInt >= fileSizeInt) ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressText);
                    }

                    updateMenuItems();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Cancel and error both hide the progress bar and refresh menus so download
                    // items come back.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays in the preference mode from onStart, like MENU_PLAY.
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts only after the current-time view has been found, and makes it visible so blinking
     * starts from a shown state.
     */
    private void startBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // A tick may have left the time hidden.
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the audio service's state, position, track and error broadcasts on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.STATE");
                final int type = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.rendavo.qisasaya.nabilalawadi.extra.CURRENT_ITEM");

                // State is applied only for player type 2, when the shown track is the playlist's
                // current one and the broadcast item is that same item; any other state broadcast
                // resets the screen to its stopped look.
                if ((type == 2) &&
                        (playlist != null)
                        && (currentItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackStatus constant.
                    AudioService.PlaybackStatus playbackState = AudioService.PlaybackStatus.valueOf(stateName);

                    updatePlayPauseButtons(playbackState == AudioService.PlaybackStatus.Playing);

                    if (playbackState == AudioService.PlaybackStatus.Playing) {
                        setupSeekBar();
                        startBlink();

                        // While playing, a known cache status such as DOWNLOADED or STREAMING is
                        // shown in place of PLAYING.
                        updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackStatus.Paused) {
                        stopBlink();

                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackStatus.Stopped) {
                        resetProgress();
                        startBlink();

                        updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackStatus.Preparing) {
                        // Buffering is shown only for a downloadable item the cache does not hold,
                        // or when the cache service is not bound.
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isDownloadable())) {
                                if ((audioCacheService == null) || (!audioCacheService.isDownloaded(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (playbackState == AudioService.PlaybackStatus.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Another track or player changed state, so this screen shows play, zero
                    // progress and a blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }

            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates match by file URI rather than by track index, and each one is
                // also saved to the cache.
                String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE");
                final boolean matchesFile = isCurrentFile(uri);
                if (matchesFile) {
                    int position = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setSeekPosition(uri, position);
                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", -1);
                // Follows the service to the new track unless it is already shown; loadTrack
                // ignores an index with no item.
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1593085522_8aae34d209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Changes trackIndex only when the playlist has an item at the given index, then fills the
     * title, "x of y" line, publication time, description and artist views, and brings status,
     * progress, duration, menus and playback state up to date.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) return;
        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String pubTime = "";

        String pubDate = item.pubDate;
        if ((pubDate != null) && (pubDate.length() > 0)) {
            // A parseable date shows as relative time with one-minute resolution and abbreviated
            // units; an unparseable one is shown as it came.
            Date pubDateObj = DateParser.parse(pubDate);
            Date now = new Date();
            if (pubDateObj != null) {
                pubTime = DateUtils.getRelativeTimeSpanString(pubDateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubTime = pubDate;
            }
        }

        final TextView titleTextView = (TextView) this.findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView) this.findViewById(R.id.track_text);
        String numTracksText = "";
        if (this.trackIndex != -1) {
            if (playlist != null) {
                // The count is 1-based; for example index 0 of a 12-item playlist formats x_of_y
                // with 1 and 12.
                numTracksText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
            }
            if (trackTextView != null) {
                trackTextView.setText(numTracksText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView pubTimeView = (TextView) this.findViewById(R.id.date_text);
        if ((pubTime != null) && (pubTime.length() > 0)) {
            if (pubTimeView != null) {
                pubTimeView.setText(pubTime);
                pubTimeView.setVisibility(View.VISIBLE);
            }
        } else {
            if (pubTimeView != null) {
                pubTimeView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView) this.findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            if (description == null) {
                // A null description is replaced by the no-description text; an empty one is shown
                // as is.
                description = getString(R.string.no_description);
            }
            descriptionTextView.setText(description);
        }

        TextView artistLabel = (TextView) this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);

        final String artistText = "";

        if (artistText.length() > 0) {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        updateStatusFromCache(item.uri);
        // The progress bar stays only while this item is downloading, so a bar left from another
        // track is cleared.
        CacheItem.CacheStatus cacheState = getCacheState(item.uri);
        if (cacheState != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreCachedProgress(item.uri);

        // Only a positive duration sets the total time and bar maximum here; otherwise
        // setupSeekBar sets them from the service once it is prepared on this track.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                // The bar is in milliseconds. For example, a duration of 1500 gives a max of
                // 1,500,000.
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        syncWithService();

        final String screenPath = getActivityTitleForAnalytics();
        final String screenTitle = "Podcast (" + NameResolver.lookupName(this, podcastIndex) + ")";
    }

    /**
     * Applies the service's current playback state to the screen, with the same steps as the
     * STATE_CHANGED handler but without its track checks; does nothing while unbound.
     */
    private void syncWithService() {
        if (audioService == null) return;

        updatePlayPauseButtons(audioService.isPlaying());

        final AudioService.PlaybackStatus playbackState = audioService.getState();

        if (playbackState == AudioService.PlaybackStatus.Playing) {
            setupSeekBar();
            startBlink();

            updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackStatus.Paused) {
            stopBlink();

            updateStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackStatus.Stopped) {
            resetProgress();
            startBlink();

            updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackStatus.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if ((currentItem != null) && (currentItem.isDownloadable())) {
                    if ((audioCacheService == null) || (!audioCacheService.isDownloaded(currentItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The cache status wins unless it is NONE or the cache service is unbound; for example a
     * PLAYING event for a downloaded file shows DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(String cacheUri, CacheItem.CacheStatus fallback) {
        final CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(cacheUri) : CacheItem.CacheStatus.NONE;
        if (cacheStatus != CacheItem.CacheStatus.NONE) {
            return cacheStatus;
        }
        return fallback;
    }

    /**
     * Finds the seek bar if needed and puts it and the time text back to 0.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control and header backgrounds as they were; any other
        // value colors both.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            final LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyAccentColor fall back to the theme.
        applyAccentColor(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the go-to-track and cache items for later visibility changes, and drops
     * the share item unless showShareItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The first switch handles the cache items and returns; the second handles the rest, where
     * only preferences breaks out to start its activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.download: {
                if (audioCacheService != null) {
                    // As with MENU_DOWNLOAD, a bound service gets the call and otherwise a
                    // DOWNLOAD intent with AUTOPLAY false is sent.
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    final Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    final Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
        }

        Intent intent;
        switch (item.getItemId()) {
            case R.id.share: {
                // Builds "title (artist, album, date) uri" from the fields present; for example an
                // item with only an album reads "title (album) uri". An unparseable date is left
                // out, and with a playlist but no item the shared text is empty.
                String shareText = "";
                String title = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {

                        String itemTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String releaseDate = currentItem.pubDate;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasReleaseDate = (releaseDate != null) && (releaseDate.length() > 0);

                        if (hasArtist || hasAlbum || hasReleaseDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) itemTitle += ", " + album;
                                if (hasReleaseDate) {
                                    Date releaseDateObj = DateParser.parse(releaseDate);
                                    if (releaseDateObj != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasReleaseDate) {
                                    Date releaseDateObj = DateParser.parse(releaseDate);
                                    if (releaseDateObj != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasReleaseDate) {
                                Date releaseDateObj = DateParser.parse(releaseDate);
                                if (releaseDateObj != null) {
                                    itemTitle += DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            itemTitle += ")";
                        }

                        shareText = itemTitle + " " + currentItem.uri;
                    }
                    // With no playlist, the share text falls back to the activity title.
                    title = shareText;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT , getString(R.string.listening_to, title));
                startActivity(sharingIntent);

                return true;
            }

            case R.id.goto_current_track: {
                // Loads the playlist's current track; with none, the toast says whether the
                // playlist or the current track is missing.
                int currentTrack = -1;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    }
                }

                int textRes = R.string.no_current_track;
                if (playlist == null) {
                    textRes = R.string.error_no_playlist;
                }

                Toast.makeText(this, textRes, Toast.LENGTH_LONG).show();

                return true;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.rewind: {
                // Same rewind steps as the context menu's MENU_REWIND.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setSeekPosition(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        startActivity(intent);
        
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Go-to-track shows when the service holds this playlist and its current index is set and
     * differs from the shown track. Cache items need allowDownload, a bound cache service and a
     * playlist; cancel here covers queued as well as downloading entries.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                final boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                final boolean showGotoTrackItem = matchesPlaylist && (currentTrack != -1) && (currentTrack != trackIndex);

                gotoTrackItem.setVisible(showGotoTrackItem);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (allowDownload && (audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean cacheable = (currentItem != null) && currentItem.isDownloadable() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(cacheable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as trackIndex; -1 is saved when no track was loaded.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Fetches the playlist if missing and loads the track, reads the play mode preference, binds
     * both services, registers the three receivers, then sets up the seek bar; onStop undoes the
     * bindings and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNo != -1) {
                        loadTrack(trackNo);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!audioBindPending) {
                //create the service
                audioBindPending = true;

                // This only binds, with BIND_AUTO_CREATE, so the service exists while bound;
                // startService is issued later by startAndBindService when playback begins.
                Intent serviceIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.START", null, this.getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            if (!cacheBindPending) {
                //create the cache service
                cacheBindPending = true;

                Intent connectionIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
                // The cache service is started as well as bound, so it outlives this binding;
                // BIND_IMPORTANT asks the system to treat it with this screen's importance.
                startService(connectionIntent);
                bindService(connectionIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
            }
        } else {
            // Already bound, so the connection callback will not run again; the cache file switch
            // and merge are repeated here instead.
            if (audioCacheService != null) {
                audioCacheService.switchTo(CACHE_FILENAME);
                audioCacheService.mergeAndDelete(OLD_CACHE_FILENAME);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR");
            // All three filters add CATEGORY_DEFAULT, so the broadcasts' categories must match it
            // for delivery.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }


        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while the service reference is still held, before the unbinding below
        // clears it.
        AudioCacheService.saveCache(this, audioCacheService);

        // A pending bind is released too, and the flags are cleared so the next onStart binds
        // again.
        if (serviceBound || audioBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these view references makes the lazy lookups find the views again after the
        // next onStart.
        statusText = null;
        seekBar = null;
    }
}
