/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting through bound services. onStart binds an AudioService and an AudioCacheService and
 * registers local broadcast receivers for the audio service, the cache service, the playlist
 * manager and the ringtone service; onStop saves, cancels, unbinds and unregisters them in turn.
 * The playlist is either built in onCreate from resource arrays or delivered by broadcast from
 * Podcast31198_PlaylistManager after a load or expand request, and each new list is handed to the
 * audio service and the adapter. A CacheSyncTask brings cache entries in line with files on disk
 * and with the service's playback state whenever either service connects or a cache file loads.
 * Context menu entries carry the track index as their item id and the action as their group id,
 * which onContextItemSelected decodes.
 */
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener and as the adapter's episode click and menu listener, so
 * EpisodeAdapter rows call back into onEpisodeClick and onCreateEpisodeMenu.
 */
public class Podcast31198 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener {
    /**
     * Gates the download and download-and-play entries in onCreateEpisodeMenu; being static, it is
     * shared by every instance of this activity.
     */
    private static boolean offlineEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent may be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last error text shown in the title view; it is saved under "StatusText" and shown again in
     * onCreate after recreation.
     */
    private String statusText;

    /**
     * Runs off the main thread to bring this playlist's cache entries in line with the files on
     * disk and with the audio service's state. It returns true when any entry changed, so
     * onPostExecute redraws the list. Both service connections and the cache LOADED broadcast
     * start it, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The services are read once, as onStop and onDestroy clear the fields on the main
            // thread while this runs.
            final AudioCacheService audioCacheService = Podcast31198.this.audioCacheService;
            final AudioService audioService = Podcast31198.this.audioService;
            boolean result = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned so the list is not redrawn.
            if (playlist != null && audioCacheService != null) {
                // Storage and network state are sampled once per run. While storage is unmounted,
                // every file check below fails as if the file were missing.
                boolean mounted = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isAvailable();
                // With the audio service bound, the loop also corrects play states; the else
                // branch below makes only the file checks.
                if (audioService != null) {
                    // When the service plays another list, the placeholder AudioItem.empty()
                    // stands in for the current track, and the isPlayingPlaylist checks below keep
                    // play states from being set.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early instead of letting it finish the whole list.
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                // A kept entry whose file has vanished, or whose storage is
                                // unmounted, loses its keep flag; a kept entry whose file exists
                                // is left alone and does not count as a change.
                                if (cacheItem.keep) {
                                    boolean fileExists = mounted && cachedFileExists(cacheItem.alias);
                                    if (!fileExists) {
                                        audioCacheService.setKeep(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = mounted && cachedFileExists(cacheItem.alias);
                                    if (fileExists) {
                                        audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are resumed only while the network is
                                // available, and never for local items or live streams.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean needsDownloadItem = (item.isRemote() && !item.type.isLiveStream());
                                    if (needsDownloadItem) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    boolean stopIt = !(isPlayingPlaylist && isCurrentTrack);
                                    if (stopIt) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's entry is then set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left as
                            // it is otherwise. This step runs even for items that had no cache
                            // entry above.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the keep and downloaded file checks are
                    // made, because no play state is known.
                    int nTracks = playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                if (cacheItem.keep) {
                                    boolean fileExists = mounted && cachedFileExists(cacheItem.alias);
                                    if (!fileExists) {
                                        audioCacheService.setKeep(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = mounted && cachedFileExists(cacheItem.alias);
                                    if (fileExists) {
                                        audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list as it is. A finished one redraws it only when
            // doInBackground reported a change and an adapter is attached.
            if (! isCancelled()) {
                if (result) {
                    if (recycler != null) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * Wraps the play intent in a service PendingIntent, which is handed to the cache service as
     * its autoplay intent. The caller supplies requestCode; a fresh one from RequestCodes.next
     * keeps this PendingIntent from matching an earlier one for the same service and action, since
     * extras play no part in that match.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist toPlay, int selectedItem, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, toPlay, selectedItem, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id when known, the playlist manager's action prefix and a title when one is given.
     * A second PendingIntent is nested inside it, so the service also gets an intent that loads
     * Podcast31198_playlist.json through the playlist manager.
     */
    private static Intent createPlayIntent(Context context, Playlist toPlay, int selectedItem, String title) {
        Intent result = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", selectedItem);
        result.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
        if (toPlay != null) {
            result.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_ID", toPlay.id);
        }
        result.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_MANAGER_PREFIX", Podcast31198_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && title.length() > 0) {
            result.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TITLE", title);
        }
        Intent loadIntent = Podcast31198_PlaylistManager.createLoadIntent(context, "Podcast31198_playlist.json");
        // Its own request code from RequestCodes.next keeps this load PendingIntent apart from the
        // play PendingIntent and from earlier load intents.
        PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYLIST_LOAD_INTENT", pi);
        return result;
    }

    /**
     * Receives the audio service's local broadcasts and updates this screen's list, seek bar, time
     * view and status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                // received a broadcast from an audio service that is playing a different list than ours.
                return;
            }

            // A state change can alter the play indicator of any row, so the whole list is
            // redrawn.
            if ("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time are updated only while seekBar is set, and onStop clears
                // it. The time view is looked up lazily and then cached.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Podcast31198.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR".equals(action)) {
                // Only a message that is present is shown. It replaces the track title text
                // through showStatusText, which also keeps it for instance state.
                String error = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load or expansion that produced a list replaces
     * this activity's playlist, a failed load falls back to expanding, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldPlay is worked out before playlist is replaced, so it compares the
                // service's list with the old playlist. It is true when the service has no list or
                // already plays this one.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A freshly loaded list has repeat turned off and takes the current shuffle mode,
                // whatever the stored file held.
                Playlist.RepeatMode repeat = getRepeatModeNone();
                Playlist.PlayOrder shuffle = getShuffleMode();
                Playlist loaded = Podcast31198_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The manager's current playlist becomes this activity's list. Order matters:
                    // selectPlaylist syncs its index and status with the service, setupRecycler
                    // then shows it, and savePlaylist stores it last.
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = shuffle;
                    selectPlaylist(playlist);
                    setupRecycler();
                    savePlaylist();
                    // The service is moved to the new list only when shouldPlay was true, so a
                    // service busy with another list keeps that list.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored file could be loaded, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except the list is not saved here, because
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner is stopped afterwards.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatModeNone();
                Playlist.PlayOrder shuffle = getShuffleMode();
                Playlist loaded = Podcast31198_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.playOrder = shuffle;
                    selectPlaylist(playlist);
                    setupRecycler();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no list came back.
                stopRefreshSpin();
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must be the name of a PlaylistStatus constant, since
                // Enum.valueOf throws IllegalArgumentException for any other text.
                String status = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        // Only an expansion error needs handling here, to stop the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service's broadcasts by redrawing the list, telling the user about
     * deletions and errors, and starting a cache sync once a cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast is shown only when the deleted uri belongs to this playlist;
                // deletions for other lists pass silently.
                String fromUri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        boolean inCurrentList = playlist.indexOfUri(fromUri) != -1;
                        if (inCurrentList) {
                            Toast.makeText(Podcast31198.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two files that cacheConnection asks for, the shared audio_cache.dat and
                // this list's Podcast31198_cache.dat, start a sync; loads of other files are
                // ignored.
                String filename = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31198_cache.dat"))) {
                    // The field holds the newest task, and that task is the one onStop cancels.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty messages are dropped, so no blank toast appears.
                String message = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast31198.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Set when audioConnection connects and cleared in onDestroy; uses check it for null, since
     * the service may not be bound yet.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and cleared in onStop after the cache has been saved.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is set by the connection callback and cacheBinding as soon as bindService is
     * called. Together they keep onStart from binding twice and tell onStop that there is a
     * binding to undo.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The newest sync task, kept so that onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True when the playlist manager can expand the track lists. It decides whether the list goes
     * through load and save requests to the manager or is built straight from resources.
     */
    private boolean playlistExpandable;
    private boolean retained;
    /**
     * The list shown on screen. It is replaced by the manager's list on load or expand, and
     * swapped for the service's own instance when the service already plays the same list.
     */
    private Playlist playlist;

    /**
     * Updated by POSITION_CHANGED broadcasts and by progressUpdater, but only while it is set;
     * onStop clears it.
     */
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Looked up lazily from R.id.time_current and then cached.
     */
    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One Toast is reused, so quick repeat-mode changes replace the shown message instead of
     * queueing more toasts.
     */
    private Toast toast = null;
    private int ringtoneEnabled = 0xdfffffff;
    private int alarmEnabled = 0xdfffffff;
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean shareMenuShown = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabledFlag = false;
    private boolean alarmEnabledFlag = false;
    private boolean statusVisible = false;
    private boolean shareEnabled = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then, or if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track to play once both the playlist and the audio service are ready, taken from the
     * AutoPlayTrack extra. -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 when no autoPlayTrack is given; onCreate clears it, and so does
     * each use.
     */
    private boolean autoPlayPending;
    private PlaybackState cacheSource;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, whose action view is expanded or collapsed as a spinner. It stays
     * null until the menu is built, and is null while the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spin that was requested before refreshItem existed, so that onCreateOptionsMenu
     * can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu shows a refresh item; it is set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track info dialog state kept in fields and saved in the instance state, so after recreation
     * the dialog can be rebuilt with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and its
     * cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is pending, which
     * onCreate takes into account when choosing the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * Compared by isNewStatsUri to skip a new stats request for a live stream uri; volatile, so
     * reads see the latest write from any thread.
     */
    volatile String lastBadStatsUri;

    /**
     * String resource id used for the share fallback title; -1 until onCreate resolves it through
     * NameResolver.
     */
    int fallbackTitleId = -1;

    /**
     * A ringtone request kept while permission dialogs or the settings screen are up: the type is
     * one of the three request codes below and the index is the track. Both go back to -1 once the
     * request is finished or abandoned.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These three codes serve both as the type passed to requestStoragePermission and as the
     * permission request code, so onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It differs from 1 to 3, so
     * onActivityResult reacts only to that screen's result.
     */
    private static final int SETTINGS_WRITE_REQUEST_CODE	= 50;

    /**
     * Ids of the managed dialogs that onCreateDialog creates and onPrepareDialog fills.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Connects the activity to AudioService and merges playlists when the connection is made.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference, which is read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // Merging needs both the list and the service. If the list is not ready yet,
            // setupRecycler does the autoplay later instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list. A service already on the same list keeps its
                // own instance, which the activity then adopts, so both hold one object with a
                // shared current index and state. A service on another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A sync runs now, because play states can be set only while the service is bound.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // start playback
                if (autoPlayTrack >= 0) {
                    // An explicit track wins over the pending track 0, and both markers are
                    // cleared so setupRecycler does not start playback again. Example:
                    // AutoPlayTrack 3 plays track 3 here, and autoPlayTrack then becomes -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The menu is rebuilt, because whether the go-to-current-track item shows depends on
            // the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, chooses its cache files and shares it with the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchTo selects the shared audio_cache.dat and loadCache loads this list's
            // Podcast31198_cache.dat. A LOADED broadcast for either file starts another sync in
            // AudioCacheServiceReceiver.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadCache("Podcast31198_cache.dat");
            // The audio service is marked active again only when it plays this list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may not exist yet while the playlist is still loading; setupRecycler
            // passes the service along when it creates the adapter.
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter is detached from the service, so it holds no reference to a disconnected
            // service.
            cacheBound = false;
            cacheSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Each run flips the time view between visible and invisible; statusVisible holds the state
     * for the next run.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable () {
        @Override
        public void run() {
            // flash the status text
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = ! statusVisible;
            }
        }
    });
    /**
     * Shows the service's position on the seek bar and in the time view, then posts itself again
     * one second later while the service is playing. It stops once playback stops, the service is
     * gone or the seek bar is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means no position is known, and the time view then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast31198.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast31198.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then artist, album and formatted date in
     * parentheses when present, then the uri, all passed into R.string.listening_to. Example:
     * title "T", artist "A", album "B" and no year give "T (A, B) " followed by the uri. With no
     * title only the uri is used, and with neither the format receives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            // The year field is parsed as a date and shown with abbreviated names
                            // in the device's locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // title is non-empty at this point, so a space always separates it from the uri.
                s = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request first, because the rationale dialog and the asynchronous permission
     * result both read it from the fields. Without the permission, it shows a rationale when the
     * platform asks for one and otherwise requests the permission directly, using type as the
     * request code. With the permission, it sets the sound at once and clears the request.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // show explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanationString = getString(R.string.file_save_permission_request);
                this.showPermissionDialog(explanationString,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType holds the type given to this
                                        // method, so the result maps back to the same sound type.
                                        ActivityCompat.requestPermissions(Podcast31198.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the dialog abandons the request.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // already have permission - write the file
            switch (type) {
                // type picks the RingtoneManager type; any other value sets nothing.
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // should never get here
                    break;
            }
            // The request is finished here, so its markers are reset.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only a device that reports PHONE_TYPE_NONE
     * is treated as unable to ring, and setAsRingtone then refuses ringtones.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Keeps the text for instance state and shows it in the track title view, which is looked up
     * lazily and may be absent.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to load Podcast31198_playlist.json. maxAge is passed along as
     * MAX_AGE_MILLISECS, and the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        // load the stored file, if present
        Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.action.LOAD", null, Podcast31198.this, Podcast31198_PlaylistManager.class);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILENAME", "Podcast31198_playlist.json");
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies a repeat mode to the service and to the playlist, stores its name under REPEAT_MODE
     * in the SoundBoardActivity preferences, and shows message in the shared toast when it is
     * non-empty. A null message, as the options menu passes, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sp = getSharedPreferences("net.rendavo.qisasaya.nabilalawadi.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                spe.commit();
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

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was supplied, and the previous toolbar colour is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * True only when external storage is mounted with read and write access, which setAsRingtone
     * requires.
     */
    private static boolean isStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Podcast31198.this.getString(R.string.Podcast31198_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared parentChecker whether the "material" parent may be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the list's scroll position and, when a playlist exists, its playback status and
     * current index in this activity's own preferences. onPause calls it, and so does the refresh
     * action before rebuilding the list.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences sp = null;
            // This is the first fully visible row. When none is fully visible it returns
            // RecyclerView.NO_POSITION, and 0 is stored instead. restoreScrollPosition reads the
            // same "listIndex" key.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
            sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playbackStatus.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches with this one. It
     * guards the audio receiver and the previous and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. An empty list
     * with the same name, episode activity and modes is first set as the manager's current
     * playlist. The manager is told to save the result to Podcast31198_playlist.json, and the
     * refresh spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31198_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.name = "Podcast31198/podcast_playlist_0";
        b.changeSource = Playlist.ChangeSource.MANUAL;
        b.playOrder = getShuffleMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.episodeActivity = "net.rendavo.qisasaya.nabilalawadi.Podcast31198_Episode";
        Playlist initialList = b.build();
        Podcast31198_PlaylistManager.setCurrentPlaylist(initialList);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31198_track_files);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31198_track_titles);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31198_track_descriptions);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31198_track_types);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILENAME", "Podcast31198_playlist.json");
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        // store the playlist in a file
        Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.action.SAVE", null, this, Podcast31198_PlaylistManager.class);
        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILENAME", "Podcast31198_playlist.json");
        Podcast31198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands a freshly loaded playlist to the audio service, keeping the track it is playing
    private void selectPlaylist(Playlist list) {
        // Without a bound service or a list there is nothing to hand over.
        if (audioService != null && list != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                // When the service's list is not isSameAs the field playlist, the new list is
                // accepted only if it isSamePlaylist with the service's list; otherwise the method
                // returns and the service keeps its list.
                if (!current.isSameAs(playlist)) {
                    if (!current.isSamePlaylist(list)) {
                        return;
                    }
                    // The index is taken from the service's list if the item at that index matches
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list by item, then by uri. Example: the service list says index 4, but
                    // the playing item is found at 6 in the new list, so index becomes 6.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the end leaves the new list's current index
                    // unchanged.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's play status is copied onto the list, where the context menu reads
                // it.
                list.playbackStatus = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 2;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file of that name in
     * the cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the list view, restores track info and refresh state, and decides how the playlist
     * arrives. While the manager is busy it waits for the manager's broadcast, for an expandable
     * list it requests a load, and otherwise it builds the list from resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast31198_activity_title);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it does not relayout itself on each update.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1) {
            fallbackTitleId =  NameResolver.getDefaultTitleId(this);
        }
        boolean trackInfoPending = false;
        // These values are restored only on recreation; a fresh start keeps their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatsUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack, when present, names the track to start once the playlist and the
            // service are both ready.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        if (Podcast31198_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the flags are computed here; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31198_track_types, R.array.Podcast31198_track_files);
            }
            // show refresh progress indicator while the playlist is being updated
            if (Podcast31198_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31198_track_types, R.array.Podcast31198_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load max age is 0 while track info is showing or pending and one day
                // otherwise.
                long refreshAge = showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(refreshAge);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays,
                // so no manager round trip or broadcast is involved.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.name = "Podcast31198/podcast_playlist_0";
                b = b.addTracks(this, R.array.Podcast31198_track_files, R.array.Podcast31198_track_titles, R.array.Podcast31198_track_descriptions, R.array.Podcast31198_track_types);
                b.changeSource = Playlist.ChangeSource.MANUAL;
                b.playOrder = getShuffleMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.episodeActivity = "net.rendavo.qisasaya.nabilalawadi.Podcast31198_Episode";
                playlist = b.build();
                setupRecycler();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The rotation is read after the view setup; displayRotation stays -1 if no display is
        // returned.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Binds both services and registers the four local receivers. The binding and null checks make
     * a repeated call harmless until onStop undoes the work.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        if (! audioBound) {
            if (! audioBinding) {
                audioBinding = true;
                // The START action with player type 2 is sent only through bindService, which
                // creates the service if needed.
                Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.START", null, Podcast31198.this, AudioService.class);
                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
                Podcast31198.this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (! cacheBound) {
            if (! cacheBinding) {
                cacheBinding = true;
                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds it; BIND_IMPORTANT raises its priority while bound.
                Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                Podcast31198.this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            // When it is still bound from an earlier start, the cache service is pointed at this
            // activity's cache files again.
            if (audioCacheService != null) {
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.loadCache("Podcast31198_cache.dat");
            }
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so each start and stop pair registers it exactly once.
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Coming back to the screen refreshes an expandable list: an expanded state is expanded again,
     * a saved state is reloaded with a one-day max age, and other states are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus currentState = Podcast31198_PlaylistManager.readStatus(this);
            if (currentState == PlaylistStatus.EXPANDED) {
                // refresh the expanded list
                expandPlaylist();
            } else if (currentState == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the two managed dialogs. showDialog calls this once per id, and the dialog is reused
     * until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the saved state does not reopen
                // the dialog.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } })
                        .create();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next showDialog
                // builds a fresh one; with no loader running, nothing is removed.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                } });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlayOrder();
                } else {
                    shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Repeat mode given to each newly loaded or expanded list.
     */
    private static Playlist.RepeatMode getRepeatModeNone() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Starts a track through the audio service: the playlist's current index is set, the item is
     * read from the adapter, and a play intent with the index and any stored resume position is
     * sent. Nothing is sent without an adapter item or a bound service, though by then the
     * playlist index has already moved.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast31198.this, audioService.getClass());
                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", track);
                if (audioCacheService != null) {
                    // A negative stored position leaves the SEEK_TO extra out.
                    int seekTo = audioCacheService.getSeekPosition(item.uri);
                    if (seekTo >= 0) {
                        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);
                // Clearing the cached title view makes showStatusText look it up again.
                titleView = null;
                // If the service is not bound yet, bindService is called with this play intent and
                // audioBinding is set, so onStart skips a second bind.
                if (! this.audioBound) {
                    this.audioBinding = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshSpin() {
        boolean needSpin = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            needSpin = true;
        }
        startProgressWhenReady = needSpin;
    }

    /**
     * Collapses the spinner and drops any deferred start.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones only, telephony, and shows a toast for the first check that fails. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int selected, int ringtoneType) {
        boolean extStorageAvailable = isStorageMounted();
        if (extStorageAvailable) {
            if (playlist != null) {
                AudioItem clip = null;
                if (playlist.isValidIndex(selected)) {
                    clip = playlist.getItem(selected);
                }
                if (clip != null) {
                    if (clip.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Podcast31198.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Podcast31198.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Podcast31198.this, SetRingtoneService.class);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.AUDIO_ITEM", clip);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast31198.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast31198.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Podcast31198.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int result = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and hands the menu
     * to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuShown) {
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

        // refreshItem is kept so later spin calls can reach it, and a deferred spin is started
        // here, as is the spin of an expansion still running when the menu is rebuilt.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady || Podcast31198_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the banner into contentAdLayout after the base class has handled the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info loader and drops the service reference; unbinding is done in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service whenever it is bound.
     * Previous and next go to the service only when it plays this list; otherwise they move this
     * list's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play action, starting at the
                    // list's current index, or at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode; no playlist counts as OFF. Example: a list on ONE_TRACK
                // switches to ALL_TRACKS.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the options menu. Unhandled items, and the repeat items when there is no playlist,
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast31198.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.preferences: {
                Intent prefsIntent = new Intent(Podcast31198.this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                boolean hasCurrentTrack = false;
                int currentTrackIndex = -1;
                // A current track exists only when the service plays this list and the list has a
                // current index; onPrepareOptionsMenu uses the same test to decide whether the
                // item shows.
                if (playlist != null && audioService != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (playlistsMatch && currentTrackIndex != -1) {
                        hasCurrentTrack = true;
                    }
                }
                if (! hasCurrentTrack) {
                    Toast.makeText(Podcast31198.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, Podcast31198_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    // The episode screen gets the list through the manager's static current
                    // playlist, which is set just before that screen starts.
                    Podcast31198_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so
                // restoreScrollPosition can return to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the current item's uri. Without now-playing info it
                // describes this list's current item, and with nothing at all it names the
                // fallback title.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem a = audioService.getCurrentItem();
                    if (a != null) {
                        String uri = a.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    String name = NameResolver.getTitle(this, fallbackTitleId);
                    shareText = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows go-to-current-track only under the same condition that onOptionsItemSelected uses to
     * act on it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentItem != null) {
            boolean hasCurrentTrack = false;
            int currentTrackIndex = -1;
            if (playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrackIndex = playlist.getCurrentIndex();
                if (playlistsMatch && currentTrackIndex != -1) {
                    hasCurrentTrack = true;
                }
            }

            gotoCurrentItem.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills the track info dialog from the trackInfo fields each time it shows, and starts the
     * matching loader when the progress dialog shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // The dialog is filled only while showingTrackInfo is set and its view exists.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the track_has_no_title text.
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section's heading, rule line and text are shown together
                        // when the field has text and hidden with GONE otherwise, so empty
                        // sections take no space; the same pattern repeats for album, year,
                        // shoutcast and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted, so it runs after the new text has been
                                    // laid out and restores the saved position.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Chooses a loader by item type. A live stream is queried only when its uri differs
            // from lastBadStatsUri. A bundled asset is opened from the playlist folder, if there is
            // one. Any other item is read as a remote stream.
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewStatsUri(item.uri)) {
                            trackInfoItem = item;
                            // The loader reports back through Podcast31198_StatsListener or
                            // Podcast31198_TrackInfoFailure, each given this activity.
                            StatsDownloader task = new StatsDownloader(new Podcast31198_StatsListener(this, item), new Podcast31198_TrackInfoFailure(this));
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A uri equal to lastBadStatsUri skips the request and shows the item
                            // with empty stats.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        boolean local = item.isAsset();
                        if (local) {
                            LocalInfoTask task = new LocalInfoTask(new Podcast31198_TrackInfoListener(this, item), new Podcast31198_TrackInfoFailure(this));
                            infoTask = task;
                            try {
                                String fromUri = item.uri;
                                String folder = playlist.folder;
                                // The asset path gets the playlist folder as a prefix when one is
                                // set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(fromUri);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast31198_BasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Podcast31198_TrackInfoListener(this, item), new Podcast31198_TrackInfoFailure(this));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed from a posted
                    // runnable, which runs after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() { @Override public void run() { removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID); } } );
                    }
                }
                break;
            }
        }
    }

    /**
     * Takes an item and its stats, clears the pending fetch, then on the UI thread removes the
     * progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String shoutcastMetadata = "";

                    // ListenerStats.empty() is compared by identity and means no stats; in that
                    // case only the title and description are shown.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is placed below the item title after a blank
                        // line. Example: item "Radio" and song "S" give "Radio", two line
                        // separators, then "S".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero serverStatus counts as online; the current and unique
                        // listener counts, the peak, the maximum and the bitrate follow on
                        // separate lines.
                        shoutcastMetadata = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastMetadata += eol;
                        shoutcastMetadata += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcastMetadata += eol;
                        shoutcastMetadata += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcastMetadata += eol;
                        shoutcastMetadata += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcastMetadata += eol;
                        shoutcastMetadata += getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastMetadata;
                    // Fields that stats do not supply are cleared so earlier values do not show,
                    // and the scroll goes back to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStatsUri(item.uri);
                }
            });
        }
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True only for a non-null uri that differs from lastBadStatsUri. Null gives false.
     */
    private boolean isNewStatsUri(String uri) {
        boolean result = false;
        if (uri != null) {
            if (! uri.equals(lastBadStatsUri)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * One listener serves both buttons, so it tells them apart by the which argument; cancelling
     * the dialog goes to onCancel instead.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Below Build.VERSION_CODES.M there is no WRITE_SETTINGS grant to check, so this is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the request and asks the user to allow changes to system settings. OK opens the
     * platform's write-settings screen for this package, and onActivityResult carries on from
     * there.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        String explanationString = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanationString,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.rendavo.qisasaya.nabilalawadi"));
                                startActivityForResult(intent, SETTINGS_WRITE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Back from the write-settings screen, the stored request continues to the storage permission
     * step if writing is now allowed, and is dropped if not. A track index of 0 is valid here,
     * since only -1 marks no request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SETTINGS_WRITE_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * When the first result is granted, sets the sound type that matches the request code for the
     * stored track; a denial sets nothing. The stored request is cleared in every case, unknown
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll and playback state each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, refresh and status state for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadStatsUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Releases what onStart acquired. An expandable list is saved first unless the manager is
     * already saving or expanding it; then the sync task is cancelled, both services are unbound,
     * the receivers are unregistered and the views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Podcast31198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync loop checks isCancelled, so it stops at its next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // The cache is saved while audioCacheService is still set; it is cleared below, after
        // unbinding.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and any deferred start is dropped.
        stopRefreshSpin();
    }


    /**
     * Runs a context menu action. The item id is the track index and the group id the action,
     * matching the groups that onCreateEpisodeMenu adds. Unknown groups and an id of -1 go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;
        int index = menuItem.getItemId();
        if (index != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
                case 1:
                    // The ringtone, notification and alarm groups act only when their flag is set.
                    // Each first needs permission to write system settings and then storage
                    // permission before setAsRingtone runs.
                    if (ringtoneEnabledFlag) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStoragePermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStoragePermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3: {
                    if (alarmEnabledFlag) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStoragePermission(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, index);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares a description of the chosen track as plain text, or shows a toast
                    // when there is no list or no item.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String shareText = describeTrack(item);
                                if (shareText.length() == 0) {
                                    String name = NameResolver.getTitle(this, fallbackTitleId);
                                    shareText = getString(R.string.listening_to, name);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Showing the progress dialog leads to onPrepareDialog, which starts
                            // the loader for trackInfoItem.
                            trackInfoItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Only remote items that are not live streams can be downloaded.
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            // A new request code keeps this play PendingIntent apart from earlier
                            // ones.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, item.title, requestCode);
                            if (playIntent != null) {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent that starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, playIntent);
                                } else {
                                    // send an intent out to the service
                                    Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", true);
                                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false);
                            } else {
                                // send an intent out to the service
                                Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", item.uri);
                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: {// cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: // stream
                case 15: // play
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause if playing
                    // Pause and stop act only when the chosen index is the current track of the
                    // list the service plays.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast31198.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop play
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast31198.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: { // rewind
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // The current track is rewound in the service and its stored position
                        // reset; any other track only has its stored position reset, which needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            // reset the playback position to the beginning of the file
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSeekPosition(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setSeekPosition(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                // send an intent out to the service
                                Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Attaches or updates the adapter with the current playlist and cache service, restores the
     * saved scroll position, and then starts any pending autoplay. Autoplay needs both a list and
     * a bound service; without the service, onServiceConnected handles it instead.
     */
    private void setupRecycler() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter anyAdapter = recycler.getAdapter();
        if (anyAdapter == null) {
            EpisodeAdapter adapter = new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31198);
            recycler.setAdapter(adapter);
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) anyAdapter;
            // An existing adapter keeps its cache service when none is bound now.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean doWork = false;
            int selected = 0;
            if (autoPlayTrack >= 0) {
                selected = autoPlayTrack;
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list, so
                // it does not interrupt a playing service or a paused track of this list. Example:
                // autoPlayTrack 2 with a stopped service plays track 2.
                doWork = audioService.isStopped() || (audioService.isPaused() && ! isPlaying);
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending track 0, nothing more is done.
                if (! autoPlayPending) {
                    return;
                }
                // Auto-play track 0.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                doWork = audioService.isStopped() || (audioService.isPaused() && ! isPlaying);
            }
            if (doWork) {
                playTrack(selected);
            }
            // The pending marker is cleared whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the index that savePlaybackState stored under listIndex, or to the top when none
     * is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int position = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Opens the episode screen for a tapped row; negative indexes are ignored. The playlist is set
     * as the manager's current playlist for that screen, and the intent is handed to
     * AdManager.showInterstitial inside an ActivityStarter.
     */
    @Override
    public final void onEpisodeClick(int index)  {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31198_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast31198_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds a row's context menu. Each entry's item id is the track index and its group id is the
     * action that onContextItemSelected runs.
     */
    @Override
    public final void onCreateEpisodeMenu(ContextMenu menu, int index) {
        // No entries are added for an invalid index or when there is no playlist.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Play, download and rewind entries need the bound cache service; without it, only share
        // can be offered.
        if (audioCacheService != null) {
            // A remote, non-local item that is not yet downloaded gets the streaming and download
            // actions; any other item gets play, pause, stop, rewind and delete.
            boolean downloadable = item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri);
            if (downloadable) {
                if (offlineEnabled) {
                    boolean downloadOK = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Downloading is offered only when the item is not queued, downloading,
                        // downloaded or playing, and download-and-play is left out while the item
                        // streams.
                        downloadOK = !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING
                                || status == CacheItem.CacheStatus.DOWNLOADED
                                || status == CacheItem.CacheStatus.PLAYING);
                    }
                    if (downloadOK) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                boolean downloading = (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                if (downloading) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // show Stream option only if file is not currently streaming, downloading, downloaded, or playing
                boolean streamOK = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    streamOK = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                }
                if (streamOK) {
                    menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // Pause needs this track to be current in the service's list and playing; stop
                // needs it playing or paused.
                boolean active = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                if (active && audioService.isPlaying()) {
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (active && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    // Rewind appears for the active track once its position is past 0, or for any
                    // other track whose stored position is past 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSeekPosition(item.uri) > 0) {
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean active = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                // Here the play status comes from the playlist, which selectPlaylist copies from
                // the service.
                AudioService.PlaybackStatus status = playlist.playbackStatus;
                // Play is offered unless this is the active track and it is already Playing;
                // Preparing still counts as playing for pause.
                if (!active || status != AudioService.PlaybackStatus.Playing) {
                    menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (active) {
                    if (status == AudioService.PlaybackStatus.Playing
                            || status == AudioService.PlaybackStatus.Preparing) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (status != AudioService.PlaybackStatus.Stopped) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getSeekPosition(item.uri) > 0) {
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete appears only for a downloaded item.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added, when sharing is enabled, whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

}
