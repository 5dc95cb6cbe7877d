package net.rendavo.qisasaya.nabilalawadi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the listener for the control buttons (onClick), for row taps (onEpisodeClick) and for
 * row context menus (onCreateEpisodeMenu); refreshList passes this same object three times into
 * the EpisodeAdapter constructor.
 */
public class Podcast_1593085522_8aae34d209 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.EpisodeMenuListener {
    /**
     * Static, so one value is shared by every instance of this activity; onCreateEpisodeMenu
     * offers the two download entries only while it is true, though Cancel download and Stream do
     * not depend on it.
     */
    private static boolean downloadsEnabled;
    /**
     * One checker shared by all instances; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the id as not yet looked up; onCreate fills it once from NameResolver, and both
     * share paths use it for the fallback title when no track text is available.
     */
    int defaultTitleResId = -1;

    // Constants and variables
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setStatusText; saved under StatusText and written back into the title
     * view by onCreate after recreation.
     */
    private String statusText = null;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise; while it
     * is null, startRefreshing records the request in startProgressWhenReady instead of expanding
     * the action view.
     */
    private MenuItem refreshMenuItem;

    // Audio service
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; together with
     * audioServiceBinding it decides whether onStart and playTrack bind again and whether onStop
     * must unbind.
     */
    private boolean audioServiceBound = false;
    /**
     * Set just before each bindService call for the audio service and cleared only in onStop, so
     * it stays true after the connection arrives; onStop unbinds when either flag is set.
     */
    private boolean audioServiceBinding = false;

    /**
     * Registered in onStart only while null, and set back to null after unregistering in onStop,
     * which keeps a second onStart from registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private AudioCacheService cacheService;
    /**
     * Same pattern as the audio flags: set on connection, cleared on disconnection and in onStop,
     * and checked by onStart to choose between binding and re-running switchTo and mergeAndDelete
     * on the existing binding.
     */
    private boolean cacheServiceBound = false;
    /**
     * Set before bindService in onStart and reset only in onStop.
     */
    private boolean cacheServiceBinding = false;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The most recently started sync; startCacheSync overwrites it on each call, and onStop
     * cancels whatever it holds and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackState cacheSource;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState only while that
     * dialog is showing and reapplied by onPrepareDialog after the description is set;
     * showTrackInfo and onTrackInfo reset it to 0 for a new track.
     */
    int trackInfoScrollY = 0;
    /**
     * Texts of the track info dialog, filled by showTrackInfo for live items or by the onTrackInfo
     * callback otherwise. onPrepareDialog hides the artist, album, year, statistics and
     * description sections with their headings and lines when the text is null or empty, and falls
     * back to track_has_no_title for the title. All six are saved and restored by key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending or about to start.
     * onContextItemSelected sets it before showing the progress dialog, onPrepareDialog reads it
     * to pick the task, and it is saved as GettingTrackInfo so onCreate can treat the dialog as
     * active after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, a LocalInfoTask, StreamInfoTask or StatsDownloader; cancelling the
     * progress dialog or destroying the activity cancels it with interruption allowed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with track URIs in isNewStatsUri and kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadStatsUri;

    // The controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText and used by blinkTimer; it stays null when the layout
     * has no time_current view.
     */
    private TextView currentTimeView;
    /**
     * Cleared in playTrack and onStop so the next setStatusText looks the view up again instead of
     * writing to an old reference.
     */
    private TextView trackTitleView;

    /**
     * Computed in onCreate from the track type and file arrays and saved across recreation; when
     * true, onCreate, onRestart and onStop route the playlist through the manager service (load,
     * expand, save) instead of building it locally.
     */
    private boolean playlistExpandable;

    /**
     * The storage command waiting on a permission, one of the COMMAND_SET_ codes or -1; it doubles
     * as the permission request code, so onRequestPermissionsResult can tell which sound type to
     * set.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index for the pending command, -1 when none; every grant, refusal or dismissal path
     * resets both fields.
     */
    private int pendingTrackIndex = -1;
    /**
     * When true, the next audio service connection, or a refreshList with a bound service, plays
     * track 0; onCreate always starts it at false and both consumers reset it.
     */
    private boolean pendingAutoPlay;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Default play mode from PodcastPreferences, re-read at every onStart so a change made in the
     * preferences screen applies on return.
     */
    private StreamType streamType = StreamType.STREAM;

    // Other variables
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * Gate the three sound-setting context commands; a command whose flag is false is ignored in
     * onContextItemSelected.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    /**
     * Controls the Share entry of each row's context menu and whether COMMAND_SHARE does anything.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item; when true the item is always
     * shown as an action with the share icon.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Which visibility blinkTimer applies on its next run; flipped after each run.
     */
    private boolean timeVisible = false;
    private Playlist playlist;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may touch views and dialogs; showTrackInfo and the track info error paths rely on this.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart and unregistered in onStop like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Row to play once a service and playlist are available, read from the AutoPlayTrack extra; -1
     * means none, and each consumer resets it after one use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Remembers a startRefreshing call made while no refresh menu item existed;
     * onCreateOptionsMenu replays it, stopRefreshing clears it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;

    /**
     * 50 lies outside the command codes 1 to 3 used as permission request codes, so
     * onActivityResult can tell the write settings screen's result apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run applies the current timeVisible and then flips it, so successive runs alternate
        // VISIBLE and INVISIBLE; with timeVisible false the first run hides the text and the
        // second shows it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position on the seek bar and as text, then reschedules itself 1000 ms
        // later through the seek bar only while the service reports playing, so the loop ends on
        // its own once playback pauses or stops.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, and the text then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1593085522_8aae34d209.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //
    // - E P I S O D E   A C T I O N S
    //

    @Override
    public void onEpisodeClick(int position) {
        // A negative position opens nothing. The episode screen gets only the index in
        // TRACK_INDEX; the playlist object is handed over through setCurrentPlaylist, and
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an episode screen already in the
        // task.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast_1593085522_8aae34d209_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1593085522_8aae34d209_PlaylistManager.setCurrentPlaylist(this.playlist);

        // AdManager receives an ActivityStarter for the intent, so the episode screen is started
        // by that starter around the interstitial rather than directly here.
        ActivityStarter launcher = new ActivityStarter(this, intent);
        AdManager.showInterstitial(this, launcher);
    }

    //
    // - E P I S O D E   C O N T E X T   M E N U
    //

    private static final int COMMAND_SET_RINGTONE = 1;
    private static final int COMMAND_SET_NOTIFICATION_SOUND = 2;
    private static final int COMMAND_SET_ALARM_SOUND = 3;
    private static final int COMMAND_SHARE = 4;
    private static final int COMMAND_TRACK_INFO = 6;
    private static final int COMMAND_DOWNLOAD_AND_PLAY = 11;
    private static final int COMMAND_DOWNLOAD = 12;
    private static final int COMMAND_CANCEL_DOWNLOAD = 13;
    private static final int COMMAND_STREAM = 14;
    private static final int COMMAND_PLAY = 15;
    private static final int COMMAND_PAUSE = 16;
    private static final int COMMAND_STOP = 17;
    private static final int COMMAND_REWIND = 18;
    private static final int COMMAND_DELETE_FROM_STORAGE = 19;

    /**
     * Builds a row's context menu from the cache status and playback state. Items that are remote,
     * downloadable and not yet downloaded get download, stream and transport entries; all other
     * items get Play, transport entries and Delete when downloaded. Share is added last when
     * enabled. Example: a remote episode with status NONE, downloads enabled and nothing playing
     * yields Download and play, Download and Stream, plus Rewind if the cache holds a seek
     * position above 0.
     */
    @Override
    public void onCreateEpisodeMenu(ContextMenu menu, int position) {
        // An invalid index leaves the menu empty, so no header is set either.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the Share entry can be added, since every status
            // check below needs the service.
            if (cacheService != null) {
                boolean active = true;
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is refused while the item is queued, downloading, downloaded or
                        // playing; the assignment inside the condition reads the status once for
                        // the later comparisons.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // A streaming item can still be downloaded but is not offered Download
                            // and play.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(COMMAND_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(COMMAND_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(COMMAND_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus status;
                    // Stream is offered for the remaining statuses, for example NONE, QUEUED or
                    // PAUSED, but not while streaming, downloading, downloaded or playing.
                    boolean canStream = cacheService != null
                            && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(COMMAND_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // A row is active only when the service holds this playlist and the row is its
                    // current index; the transport entries below depend on that.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        active = false;
                    }
                    // This branch reads the service's live state; Rewind also needs a position
                    // above 0.
                    if (active && audioService.isPlaying()) {
                        menu.add(COMMAND_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (active && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(COMMAND_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(COMMAND_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getSeekPosition(item.uri) > 0) {
                        menu.add(COMMAND_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Branch for local files, items that cannot be downloaded and already
                    // downloaded ones.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        active = false;
                    }
                    // Here the playlist's own playbackStatus decides the entries. Example for the
                    // active row: Paused gives Play and Stop, Preparing gives Play, Pause and
                    // Stop, and Stopped gives only Play, each with Rewind when the service
                    // position is above 0.
                    AudioService.PlaybackStatus status = playlist.playbackStatus;
                    if (!active || status != AudioService.PlaybackStatus.Playing) {
                        menu.add(COMMAND_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (active) {
                        if (status == AudioService.PlaybackStatus.Playing || status == AudioService.PlaybackStatus.Preparing) {
                            menu.add(COMMAND_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (status != AudioService.PlaybackStatus.Stopped) {
                            menu.add(COMMAND_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(COMMAND_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getSeekPosition(item.uri) > 0) {
                        menu.add(COMMAND_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only once the cache reports the item downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(COMMAND_DELETE_FROM_STORAGE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service.
            if (shareEnabled) {
                menu.add(COMMAND_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wraps createPlayIntent as a service PendingIntent with flags 0. Callers pass a fresh code
     * from RequestCodes.next, because Android treats PendingIntents with the same request code and
     * an equal intent (extras not compared) as one, so reusing a code would hand over an older
     * intent's extras.
     */
    static PendingIntent createPlayPendingIntent(final Context context,
                                                 final Playlist playlist,
                                                 final int trackIndex,
                                                 final String title,
                                                 final int pendingIntentRequestCode) {
        return PendingIntent.getService(
                context,
                pendingIntentRequestCode,
                createPlayIntent(context, playlist, trackIndex, title),
                0
        );
    }

    /**
     * Builds the PLAY intent for AudioService, carrying the track index, player type 2 (the value
     * this activity sets on the service elsewhere), the playlist id when there is a playlist, the
     * manager's action prefix, the title when not empty, and a nested PendingIntent that asks the
     * playlist manager to load this activity's playlist file.
     */
    private static Intent createPlayIntent(final Context context,
                                           final Playlist playlist,
                                           final int trackIndex,
                                           final String title) {
        Intent intent = new Intent(
                "net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY",
                null,
                context,
                AudioService.class
        );

        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1593085522_8aae34d209_PlaylistManager.getActionPrefix()
        );
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TITLE", title);
        }

        Intent loadIntent = Podcast_1593085522_8aae34d209_PlaylistManager.createLoadIntent(
                context,
                "Podcast_1593085522_8aae34d209_playlist.json"
        );

        // The nested PendingIntent takes its own fresh request code, so it is not matched to an
        // existing PendingIntent for an equal load intent.
        intent.putExtra(
                "net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        loadIntent,
                        0
                )
        );

        return intent;
    }

    /**
     * Builds the share text for an item and always wraps it in R.string.listening_to, even when it
     * is empty. With a title the text is the title, then in parentheses whichever of artist, album
     * and formatted date are present, separated by commas, then a space and the URI; without a
     * title it is the URI alone. Example: title Ep 1, artist Ann, no album and a year string give
     * Ep 1 (Ann, abbreviated date) followed by the URI.
     */
    private String buildTrackDescription(final AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The parentheses are added only when at least one of artist, album or date is
                // present, so a bare title gives title, space, URI.
                msg = title;
                if (hasArtist || hasAlbum || hasDate) {
                    msg += " (";

                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", ";
                            msg += album;
                        }
                        if (hasDate) {
                            // The year string goes through DateParser and is shown with
                            // FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL in the device locale.
                            Date parsed = DateParser.parse(date);
                            msg += ", ";
                            msg += DateUtils.formatDateTime(
                                    this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            msg += ", ";
                            msg += DateUtils.formatDateTime(
                                    this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    } else {
                        if (date != null && date.length() > 0) {
                            Date parsed = DateParser.parse(date);
                            msg += DateUtils.formatDateTime(
                                    this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                            );
                        }
                    }
                    msg += ")";
                }

                // msg holds at least the title here, so a space always separates it from the URI.
                if (msg.length() > 0) msg += " ";
                msg += item.uri;
            } else {
                // Without a title only a non-empty URI is used; otherwise msg stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Runs a sound-setting command once WRITE_EXTERNAL_STORAGE is granted. The command and row are
     * stored first, so every later path (rationale dialog, system prompt,
     * onRequestPermissionsResult) can find them, and the command itself is the request code.
     * Example: COMMAND_SET_ALARM_SOUND (3) without permission requests code 3, and a grant later
     * reaches setTrackAsSound with TYPE_ALARM for pendingTrackIndex.
     */
    private void startStorageAction(int action, int index) {
        pendingRequestCode = action;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (action) {
                case COMMAND_SET_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case COMMAND_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case COMMAND_SET_ALARM_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The command ran at once, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the system says a rationale is due, the request is made only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time, which is the
                                        // command stored when the dialog was opened.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1593085522_8aae34d209.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode
                                        );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Direct request with the command as request code; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action
                );
            }
        }
    }

    //
    // - P L A Y L I S T   C R E A T I O N
    //

    private void requestPlaylistLoad(long maxAge) {
        // Asks the playlist manager service to load this activity's playlist file, passing maxAge
        // unchanged in MAX_AGE_MILLISECS; the outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver.
        Intent intent = new Intent(
                "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1593085522_8aae34d209_PlaylistManager.class
        );

        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILENAME",
                "Podcast_1593085522_8aae34d209_playlist.json");
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    //
    // - A L E R T   D I A L O G S
    //

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers dismissal without a button, such as the back key, and both callers reset
        // the pending fields there.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //
    // - T R A C K   I N F O
    //
    boolean showingTrackInfo;

    // Show track info dialog
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Shows the track info dialog for a live item from its listener statistics. The task and
        // item references are cleared first, marking the fetch as finished, and the dialog work is
        // posted to handler so it runs on the main thread whichever thread delivered the
        // statistics.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcastMetadata = "";
                    // Null statistics, or the ListenerStats.empty() instance, leave only the item
                    // title and no statistics text.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        // A song title from the statistics follows the item title after a blank
                        // line built from two line separators.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The statistics text is five lines: online or offline from serverStatus
                        // (any non-zero value is online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcastMetadata += getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastMetadata += sep;
                        shoutcastMetadata += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcastMetadata += sep;
                        shoutcastMetadata += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcastMetadata += sep;
                        shoutcastMetadata += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcastMetadata += sep;
                        shoutcastMetadata += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastMetadata;
                    // Live items show no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new track starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    // showingTrackInfo makes onPrepareDialog fill the views, so it must be set
                    // before showDialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatsUri(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the one recorded in lastBadStatsUri.
     */
    private boolean isNewStatsUri(String uri) {
        return uri != null && !uri.equals(lastBadStatsUri);
    }


    //
    // - U I   H E L P E R S
    //

    private void setStatusText(String text) {
        // Stores the text for onSaveInstanceState and shows it in the track_title view, looked up
        // again when the cached reference was cleared; without such a view only the stored text
        // changes.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Same lazy lookup for the time_current view used by the progress updater and the position
        // broadcasts.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //
    // - S E T   R I N G T O N E   E T C .   R E C E I V E R
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    // - S T O R A G E   U S E S : S A V E   T R A C K   A S   R I N G T O N E   E T C .
    //

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // WRITE_SETTINGS cannot be granted through a runtime prompt, so after the user agrees this
        // opens the system's manage write settings screen for this package with request code 50.
        // onActivityResult then checks canWriteSettings and resumes the stored command through
        // startStorageAction, which still needs the storage permission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.rendavo.qisasaya.nabilalawadi"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at the index, a non-live
     * item and, for ringtones only, a phone radio; the first failing check shows its toast and
     * nothing is started. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * sound type. Example: on a device without telephony a ringtone is refused while a
     * notification or alarm sound is accepted.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, and the callers in this activity pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }


    //
    // - O T H E R   U T I L I T I E S
    //

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the bound service and the current playlist, persists its enum name
        // under REPEAT_MODE in the preferences file named after SoundBoardActivity with a
        // synchronous commit, and, for a non-empty message, shows it in one reused toast so rapid
        // changes replace the text instead of queueing toasts.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("net.rendavo.qisasaya.nabilalawadi.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases the type name and appends _event, giving podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Used as the repeat mode of every freshly loaded or expanded playlist, and by the repeat
     * button when there is no playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * True only when the cache service is bound, the alias is non-empty and a file of that name
     * exists in the cache directory; CacheSyncTask uses it to tell whether a cached copy is still
     * on disk.
     */
    private boolean cacheFileExists(String alias) {
        return cacheService != null && alias != null && alias.length() > 0
                && new File(cacheService.getCacheDirectory(), alias).exists();
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service is taken as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install and the check passes; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    //
    // Services
    //
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs on a background thread and returns whether any cache entry changed, which
         * onPostExecute turns into one redraw. Entries are reconciled with storage (keep flag
         * against the file on disk), with the network (queued downloads resume) and, when the
         * audio service is bound, with playback (the current row gets PLAYING, STREAMING or
         * PAUSED, and other rows leave PLAYING or STREAMING).
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // The services are read once, as onStop and onDestroy clear the fields on the main
            // thread while this runs.
            final AudioCacheService cacheService = Podcast_1593085522_8aae34d209.this.cacheService;
            final AudioService audioService = Podcast_1593085522_8aae34d209.this.audioService;
            // Set by every write to the cache service below except resuming a queued download.
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // The storage and network flags are read once per pass, so a change partway through
                // is picked up by the next sync.
                boolean mounted = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isAvailable();

                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, current is AudioItem.empty() and
                    // playingThisPlaylist is false, so the playback updates below are skipped for
                    // every row.
                    AudioItem current = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // Cancellation is checked before each item, so the cancel in onStop ends the
                    // pass at the next row.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cache = cacheService.getItem(uri);
                                // A kept file loses its keep flag when storage is unavailable or
                                // when its cached file is gone. A downloaded file that is not kept
                                // becomes kept if storage is available and its file exists, and
                                // otherwise drops back to NONE. Both outcomes count as a change.
                                if (cache.keep) {
                                    if (!mounted || !cacheFileExists(cache.alias)) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && cacheFileExists(cache.alias)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cache.status;
                                // A queued download resumes only when NetworkState reports a
                                // network, and never for live sources.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row mirrors the service: playing from a stream gives
                            // STREAMING, other playing gives PLAYING and paused gives PAUSED,
                            // while any other state leaves the entry as it is. This runs even for
                            // items the cache has no entry for.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the storage reconciliation runs; queued
                    // downloads and playback states are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cache = cacheService.getItem(uri);
                                if (cache.keep) {
                                    if (!mounted || !cacheFileExists(cache.alias)) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && cacheFileExists(cache.alias)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService temp = cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // doInBackground never returns null, so the unboxing holds. A cancelled task never
            // touches the adapter.
            boolean changed = result;
            if (!this.isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Starts a new CacheSyncTask and records it for onStop. AsyncTask.execute uses the platform's
     * serial executor, so syncs started by both connections and by LOADED broadcasts run one after
     * another rather than at once.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Connection for AudioService. On connection a non-empty service playlist that isSamePlaylist
     * with ours replaces our object, so both share one instance; an empty or missing service
     * playlist is replaced by ours; a different non-empty one is left alone. Then a cache sync
     * starts and a pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service is reached through the binder's serviceReference. The reference is
            // replaced on every connection and cleared in onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // recyclerView is set in onCreate before any binding, so only the adapter
                        // can be missing here, when refreshList has not run yet.
                        EpisodeAdapter adapter = ((EpisodeAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                startCacheSync();

                // An explicit AutoPlayTrack index wins over pendingAutoPlay, and both are reset so
                // the play happens once. Example: AutoPlayTrack 3 plays row 3; without it a
                // pending autoplay plays row 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }

            }

            // The visibility of goto_current_track depends on the service, so the options menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Connection for AudioCacheService. The service first switches to the shared
        // audio_cache.dat and then merges and deletes this activity's own cache file; onStart
        // repeats the same two calls in the same order when a binding already exists.
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1593085522_8aae34d209_cache.dat");

            // A cache connection also marks the audio service active when it is playing this
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // If the adapter does not exist yet, refreshList later passes the bound cacheService
            // into its constructor.
            EpisodeAdapter adapter = ((EpisodeAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses the service, but the cacheService field keeps its reference until
            // onStop.
            cacheServiceBound = false;
            cacheSource = null;

            EpisodeAdapter adapter = ((EpisodeAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    //
    // - P L A Y L I S T   M A N A G E R   R E C E I V E R
    //

    // Hands the freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that is not the same as the activity's, the new list
        // is handed over only if isSamePlaylist says it is the same playlist, and the current
        // index is carried across. The service's index is kept when it still points at the item
        // the service plays; otherwise the new list is searched for that item, first by item and
        // then by URI. Example: service index -1 while playing item X, with X at row 5 of the new
        // list, gives current index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // init is called ahead of both the isSameAs and the isSamePlaylist comparisons
                // below, so any comparison added here should also come after it.
                Playlist.init();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, the new list takes the service's playback
                // state; a service without a playlist leaves the state as loaded.
                newPlaylist.playbackStatus = audioService.getState();
            }
            // The service gets the new list both when it had none and when the index was carried
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist with the default repeat mode and this activity's play order, sync it to the service
     * and refresh the rows; LOADED also saves it back and EXPANDED ends the refresh spinner.
     * NOT_LOADED falls back to expanding from the resource arrays, and an ERROR with status
     * ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous list; a service without a playlist counts as a match, and the new
                // list is then handed to the service as well.
                boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist loaded = Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist();

                // A null current playlist is ignored, leaving the old list and the menu unchanged.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving goes through the manager, which receives the list through
                    // setCurrentPlaylist inside savePlaylist.
                    savePlaylist();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the resource arrays; the reply comes
                // back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist loaded = Podcast_1593085522_8aae34d209_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no playlist was returned.
                stopRefreshing();
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore this
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing extra is ignored, while PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not one of its constants.
                String status = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // - C A C H E   S E R V I C E   R E C E I V E R
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheService broadcasts: status changes redraw all rows, the deletion of
         * one of this playlist's items shows a toast, a LOADED broadcast for the shared or this
         * activity's cache file starts a sync and redraws, and a non-empty error message is shown
         * as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is always set here, since onCreate assigns it and the receiver is
                // only registered from onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // A deletion is announced only when the URI belongs to this playlist, that is,
                    // when indexOfUri does not return -1.
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1593085522_8aae34d209.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();

                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                // Only the two cache files this activity uses trigger a sync; loads of any other
                // cache file are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1593085522_8aae34d209_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1593085522_8aae34d209.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //
    // - A U D I O   S E R V I C E   R E C E I V E R
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles AudioService broadcasts only while the service plays this playlist; every
         * action, errors included, is dropped otherwise. State changes redraw the rows, position
         * changes move the seek bar and time text, and an error message becomes the status text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.STATE");
                intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }

        }
    }

    //
    // - P L A Y L I S T   V I E W   H E L P E R S
    //

    private void refreshList() {
        // Creates the adapter on first use, with cacheService possibly still null, or gives the
        // existing adapter the current playlist and any bound cache service; it then restores the
        // saved scroll and consumes a pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new EpisodeAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast_1593085522_8aae34d209
                    )
            );
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay happens only when the service is preparing, or paused on another playlist,
            // and the request is dropped otherwise. Example: AutoPlayTrack 2 with the service
            // paused on a different playlist plays row 2, while with the service already playing
            // this playlist it only clears the index.
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity class, so listIndex is not shared
        // with other screens; a missing value scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Both are set in onCreate, and the other methods reach recyclerView without a null check,
     * relying on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Called from onPause and before a manual refresh. Besides listIndex it stores the playlist's
     * playback status name and its current index, which may be -1; nothing is written when there
     * is no layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row
            // is fully visible, for example on an empty list. 0 is stored instead, so
            // restoreScrollPosition always gets a usable start.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackStatus.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With a refresh item present its action view is expanded at once; otherwise
     * startProgressWhenReady keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        boolean needAction = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needAction = false;
        }

        startProgressWhenReady = needAction;
    }

    private void stopRefreshing() {
        // Collapses the action view if the item exists and drops any request kept for a menu not
        // yet built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The manager receives only the filename in the intent; the playlist itself is published
        // through setCurrentPlaylist, which therefore has to happen before startService.
        Intent intent = new Intent(
                "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1593085522_8aae34d209_PlaylistManager.class
        );

        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILENAME",
                "Podcast_1593085522_8aae34d209_playlist.json");
        Podcast_1593085522_8aae34d209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the track resource arrays. A playlist built
        // without tracks but with the name, play order, repeat mode OFF and episode activity is
        // published as the manager's current playlist, and the intent passes the four array ids,
        // the filename and SAVE_AFTER_EXPANDING. The answer arrives as PLAYLIST_EXPANDED or ERROR,
        // and the spinner runs until then.
        Intent intent = new Intent(
                "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1593085522_8aae34d209_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast_1593085522_8aae34d209/podcast_playlist_1";
        builder.changeSource = Playlist.ChangeSource.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeActivity = "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209_Episode";

        Podcast_1593085522_8aae34d209_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1593085522_8aae34d209_track_files
        );
        intent.putExtra(
                "net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1593085522_8aae34d209_track_titles
        );
        intent.putExtra(
                "net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1593085522_8aae34d209_track_descriptions
        );
        intent.putExtra(
                "net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1593085522_8aae34d209_track_types
        );
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILENAME",
                "Podcast_1593085522_8aae34d209_playlist.json");
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    //
    // Other methods
    //

    private void playTrack(int index) {
        // Sets the playlist's current index, hands the playlist to the service and starts its play
        // action for that index, with a cached seek position when one exists. Nothing is sent
        // without an adapter item at the index or without a bound service. If the service is not
        // bound yet, the same intent also binds it.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The item is read from the adapter at the same index the playlist was just set to.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int position = cacheService.getSeekPosition(item.uri);
                // 0 is passed as well, so SEEK_TO is set for any position the cache reports at or
                // above 0.
                if (position >= 0) {
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the commands stored by startStorageAction, so the code alone
        // selects the sound type and pendingTrackIndex the row. An empty result array, which the
        // system delivers when the request is interrupted, counts as a refusal. The pending fields
        // are reset on every path, including codes passed to the superclass.
        switch (requestCode) {
            case COMMAND_SET_RINGTONE:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case COMMAND_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case COMMAND_SET_ALARM_SOUND:
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the bound service holds a playlist that isSamePlaylist with ours; gates the
        // audio receiver and the previous and next buttons.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    //
    // - P U B L I C   O V E R R I D E S
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1593085522_8aae34d209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //
    // - P U B L I C   O V E R R I D E S   -   B A S I C   U I
    //

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from the activity_000_classes array.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the key material.
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write settings screen's result is handled here: if the permission is now held
        // and a command is pending it is resumed through startStorageAction, otherwise the pending
        // fields are dropped. The superclass always sees the result too.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Both fields must be set; if the user declined in the dialog, its listener
                    // already reset them.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startStorageAction(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        // Play hands the playlist to the service and asks it to play the playlist's current index,
        // or 0 without a playlist; pause and stop send those actions. Previous and next go to the
        // service when it plays this playlist, and otherwise only move the local current index and
        // redraw.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    // getCurrentIndex is passed as it is, so -1 reaches the service when no row is
                    // current.
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    // With another playlist in the service nothing plays; only this playlist's
                    // current index moves.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder order = getPlayOrder();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    order = Playlist.PlayOrder.SHUFFLE;
                } else {
                    order = Playlist.PlayOrder.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // The new mode is the one after the playlist's current mode (the default without a
                // playlist) in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
                switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Runs a row context command; the item id is the row index and the group id the command,
        // matching onCreateEpisodeMenu. Track info only shows the progress dialog, whose
        // onPrepareDialog starts the fetch. An item id of -1 or an unknown group is left to the
        // superclass.
        boolean consumed = true;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case COMMAND_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case COMMAND_SET_RINGTONE:
                    // Sound commands need WRITE_SETTINGS first, through
                    // requestWriteSettingsPermission and onActivityResult, and then the storage
                    // permission inside startStorageAction.
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            startStorageAction(COMMAND_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(COMMAND_SET_RINGTONE, index);
                        }
                    }
                    break;
                case COMMAND_SET_NOTIFICATION_SOUND:
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            startStorageAction(COMMAND_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(COMMAND_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case COMMAND_SET_ALARM_SOUND:
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            startStorageAction(COMMAND_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(COMMAND_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case COMMAND_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String msg = buildTrackDescription(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(
                                            R.string.listening_to,
                                            NameResolver.getTitle(this, defaultTitleResId)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case COMMAND_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent from matching one
                            // made earlier for another row.
                            int code = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, item2.title, code);
                            if (playIntent != null) {
                                // With the cache service bound the download starts through the
                                // binder; otherwise a DOWNLOAD intent carrying AUTOPLAY and the
                                // play PendingIntent starts the service with the same request.
                                if (cacheService != null) {
                                    cacheService.startDownload(item2.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", item2.uri);
                                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", true);
                                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case COMMAND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            Intent intent = null;
                            // Same two paths without autoplay: a direct call when bound, otherwise
                            // a DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false);
                            } else {
                                intent = new Intent(
                                        "net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", item1.uri);
                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case COMMAND_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item3 = playlist.getItem(index);
                        if (item3 != null) {
                            cacheService.cancelDownload(item3.uri);
                        }
                    }
                    break;
                case COMMAND_STREAM:
                // Stream and Play share playTrack, and the intent built there does not say which
                // was chosen.
                case COMMAND_PLAY:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case COMMAND_PAUSE:
                    // Pause and Stop act only on the active row, the same test onCreateEpisodeMenu
                    // used to offer them.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case COMMAND_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case COMMAND_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        // When the row is active, playback seeks to 0. In both cases the row's
                        // cached seek position is set to 0 when the cache service is bound, and the
                        // rows are redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setSeekPosition(playlist.getUri(index), 0);
                            }

                            dirty = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setSeekPosition(playlist.getUri(index), 0);
                                dirty = true;
                            }
                        }

                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case COMMAND_DELETE_FROM_STORAGE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Deletion goes through the bound service when there is one, otherwise
                            // through a DELETE intent; the DELETED broadcast later shows the
                            // toast.
                            if (cacheService != null) {
                                cacheService.deleteCache(item2.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved state, reads the autoplay extra and then starts the
        // playlist, either through the manager or locally.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1593085522_8aae34d209_activity_title);

        // recyclerView and layoutManager are assigned before anything that may call refreshList or
        // restoreScrollPosition.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleResId == -1) {
            defaultTitleResId = NameResolver.getDefaultTitleId(this);
        }

        // Set when the track info dialog was showing or still loading
        boolean trackInfoActive;

        if (savedInstanceState != null) {
            // Each key mirrors one written in onSaveInstanceState; a missing string key gives null
            // and TrackInfoScrollY falls back to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadStatsUri = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text writes it straight into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // Unless the manager is loading or expanding, an expandable list is loaded through it with
        // a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while the track info
        // dialog was open or loading. A non-expandable list is built straight from the resource
        // arrays and shown at once.
        if (!Podcast_1593085522_8aae34d209_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1593085522_8aae34d209_track_types,
                    R.array.Podcast_1593085522_8aae34d209_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built from all four resource arrays with the play order
                // from getPlayOrder and repeat OFF, then shown through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Podcast_1593085522_8aae34d209/podcast_playlist_1";
                builder = builder.addTracks(
                        this,
                        R.array.Podcast_1593085522_8aae34d209_track_files,
                        R.array.Podcast_1593085522_8aae34d209_track_titles,
                        R.array.Podcast_1593085522_8aae34d209_track_descriptions,
                        R.array.Podcast_1593085522_8aae34d209_track_types
                );
                builder.changeSource = Playlist.ChangeSource.MANUAL;
                builder.playOrder = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeActivity = "net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209_Episode";
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is loading or expanding, expandability is recomputed only on a
            // fresh start. After recreation the values come from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1593085522_8aae34d209_track_types,
                        R.array.Podcast_1593085522_8aae34d209_track_files
                );
            }
            // An expansion already running gets its spinner back.
            if (Podcast_1593085522_8aae34d209_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Ids for managed dialogs: showDialog calls onCreateDialog once per id and onPrepareDialog
     * before every showing, and removeDialog discards the instance so the next showDialog builds
     * it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the track info dialog around a freshly inflated view kept in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads for the scroll; OK and cancel both
        // clear showingTrackInfo. The progress dialog is indeterminate, and its cancel stops a
        // running fetch and discards the dialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu and trims it: share stays only when shareMenuEnabled, and
        // refresh only when needRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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


        // The refresh item exists only when needRefreshAction is set. A startRefreshing call made
        // before the menu existed is replayed here, as is one for an expansion still running when
        // the menu is rebuilt.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady || Podcast_1593085522_8aae34d209_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into contentAdLayout again once the superclass signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBannerAd(this, layout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops the references held for the track info and the audio
        // service before the superclass runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles toolbar items; a branch that handled the item returns true, and otherwise the
        // superclass is asked.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service plays this
                // playlist and a row is current; otherwise a toast appears, and the item counts as
                // handled either way.
                if (playlist != null && audioService != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playlistsMatch && currentTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1593085522_8aae34d209_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1593085522_8aae34d209_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);

                        result = true;
                    }
                }
                if (!result) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so that refreshList can restore it
                // after PLAYLIST_EXPANDED.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text (unless it equals no_track)
                // plus the current item's URI, else from the playlist's current item, else the app
                // title. Example: now-playing text Ep 4 gives listening_to with Ep 4, then a space
                // and the URI.
                String msg = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String str = audioService.getNowPlayingText();
                    if (str != null && str.length() > 0) {
                        if (!str.equals(getString(R.string.no_track))) {
                            msg += getString(R.string.listening_to, str);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg += buildTrackDescription(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(
                            R.string.listening_to,
                            NameResolver.getTitle(this, defaultTitleResId)
                    );
                }
                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent2);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
                result = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position and playback state whenever the screen loses focus, and ends the
        // configuration change mark.
        super.onPause();

        saveListState();

        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills a managed dialog before each showing. For track info, each optional section is
        // shown with its heading and line only when its text is non-empty, and the saved scroll is
        // applied once the description view has been laid out. For the progress dialog, the fetch
        // for trackInfoItem starts here, so showing that dialog again with the item restored from
        // GettingTrackInfo starts a new fetch.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String data = trackInfoTitle;
                    // An empty title falls back to track_has_no_title.
                    if (data == null || data.length() == 0)
                        data = getString(R.string.track_has_no_title);
                    view.setText(data);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the new text has no layout yet, and
                            // ScrollView clamps an immediate scroll to the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // A failed fetch closes the progress dialog and reports the error.
                final Runnable onFailure = new Runnable() {
                    @Override
                    public void run() {
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        Toast.makeText(Podcast_1593085522_8aae34d209.this,
                                R.string.error_online_metadata,
                                Toast.LENGTH_LONG).show();
                    }
                };
                if (item.type.isLiveStream()) {
                    // Live sources fetch listener statistics unless the URI equals lastBadStatsUri. In
                    // that case the dialog is filled from the empty statistics.
                    if (isNewStatsUri(item.uri)) {
                        // Set again so the item stays pending while the statistics download runs.
                        trackInfoItem = item;
                        StatsDownloader.DownloadListener shoutcastListener = new StatsDownloader.DownloadListener() {
                            @Override
                            public void onDownloadResult(String streamUri, int code) {
                                // Only an HTTP error page (-3) or a page that is no stats page
                                // (-1) is recorded.
                                if (code == StatsDownloader.HTTP_ERROR || code == StatsDownloader.BAD_PAGE) {
                                    lastBadStatsUri = streamUri;
                                }
                            }

                            @Override
                            public void onListenerStats(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        // The failure runnable goes to the downloader along with the listener, and
                        // the task is recorded so the progress dialog's cancel can stop it.
                        StatsDownloader shoutcastTask = new StatsDownloader(shoutcastListener, onFailure);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    // Non-live items go through a TrackInfoCallback that closes the progress
                    // dialog and opens the info dialog with the fetched artist, album and year.
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            // A null info blanks artist, album and year.
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoDescription = item.description != null ? item.description : "";
                            trackInfoShoutcast = "";
                            trackInfoTitle = item.title;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are read from an AssetFileDescriptor, other items by URI through
                    // StreamInfoTask.
                    if (item.isAsset()) {
                        LocalInfoTask localTask = new LocalInfoTask(listener, onFailure);
                        trackInfoTask = localTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the asset name when set. Example:
                            // folder audio and URI ep1.mp3 open audio/ep1.mp3.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            localTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        Toast.makeText(Podcast_1593085522_8aae34d209.this,
                                                R.string.error_online_metadata,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener, onFailure);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the dialog is removed on a later turn
                // of the main loop and a local metadata error is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Podcast_1593085522_8aae34d209.this,
                                    R.string.error_local_metadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible under the same test onOptionsItemSelected applies: the
        // service plays this playlist and a row is current.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                visible = playlistsMatch && currentTrackIndex != -1;
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // After a stop, an expandable playlist is refreshed according to the manager's last stored
        // status: EXPANDED expands again from the arrays, SAVED reloads the file with a one day
        // maximum age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast_1593085522_8aae34d209_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInState) {
        super.onRestoreInstanceState(savedInState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track info state and refresh flags under the keys onCreate reads. The scroll
        // is measured from the dialog view only while it is showing; otherwise no TrackInfoScrollY
        // is written and onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatsUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service with its START action, which creates it without starting it, and
        // both starts and binds the cache service so it keeps running after the unbind in onStop.
        // Then each of the four local receivers is registered if it is not already.
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the service
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent(
                    "net.rendavo.qisasaya.nabilalawadi.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent(
                    "net.rendavo.qisasaya.nabilalawadi.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );
            startService(intent);
            // BIND_ADJUST_WITH_ACTIVITY lets the system weigh the cache service's importance by
            // this activity's visibility.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast_1593085522_8aae34d209_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Tears down in a fixed order: the playlist is saved if expandable and the manager is
        // idle, the sync is cancelled so it stops touching the services, the audio binding is
        // dropped, the adapter is detached from the cache, the cache is saved before its service
        // reference is cleared, receivers are unregistered, cached views are cleared and the
        // spinner is stopped.
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast_1593085522_8aae34d209_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop async task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // saveCache gets the reference before it is set to null below, and so receives null when
        // the service never connected.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * Last toolbar background colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour, and the previous value is kept.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, since onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }
}
