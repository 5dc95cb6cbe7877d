/*
 * Runs the detail screen for one episode of a podcast playlist. It shows the track's texts and
 * date and lets the user play, pause, stop, rewind, stream, download and delete that track.
 * Commands go out as intents and direct calls to two bound services, an audio player and an audio
 * cache. State comes back through three local broadcast receivers that onStart registers and
 * onStop drops. Both services are bound in onStart and unbound in onStop, so every use of
 * audioService or audioCacheService has to cope with null. trackIndex picks the shown item in
 * playlist, and many handlers act only when a broadcast's uri or file matches that item's uri.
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

import net.rendavo.qisasaya.nabilalawadi.AudioService.PlaybackStatus;

public class Podcast31198_Episode extends AndromoActivity {

  /**
   * Static, so one checker serves every instance of this screen. Only isParentReachable consults
   * it.
   */
  private static AndromoActivity.ParentChecker parentChecker
      = new AndromoActivity.ParentChecker();

  /**
   * Plays the shown track in playMode, which onStart reads from the podcast preferences.
   * updatePlayPauseButtons puts this listener on the buttons area whenever playback is not
   * running.
   */
  final class PlayClickListener implements View.OnClickListener {
    public void onClick(View v) {
      playTrack(playMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Pauses through pausePlayback, which does nothing unless the player is on this very track.
   * updatePlayPauseButtons puts it on the buttons area while playback runs.
   */
  final class PauseClickListener implements View.OnClickListener {
    public void onClick(View v) {
      pausePlayback();
    }
  }

  /**
   * Single instances, shared by the play and pause buttons wired in onCreate and by the buttons
   * view whose listener updatePlayPauseButtons swaps.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Mirrors the audio player's broadcasts onto this screen: playback state, seek position, track
   * changes and errors. It is registered with the local broadcast manager in onStart for five
   * actions and unregistered in onStop, so it runs only while the screen is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent
            .getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.STATE");
        int player = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE",
            0);
        AudioItem trackItem = intent
            .getParcelableExtra("net.rendavo.qisasaya.nabilalawadi.extra.CURRENT_ITEM");

        // A state is applied only when all of these hold: the broadcast comes from player type 2,
        // which this screen sets on the service and puts in every PLAY intent; the shown track is
        // the playlist's current one; and the broadcast's item matches that item. Any other state
        // change resets this screen to a stopped look instead. Examples are another player type or
        // another track.
        if (player == 2
            && playlist != null
            && trackItem != null
            && playlist.getCurrentIndex() == trackIndex
            && trackItem.isSameAs(playlist.getCurrentItem())) {
          // Enum.valueOf throws IllegalArgumentException if the STATE extra names no
          // PlaybackStatus constant. It throws NullPointerException if the extra is missing.
          final PlaybackStatus state = PlaybackStatus.valueOf(stateStr);

          updatePlayPauseButtons(state == PlaybackStatus.Playing);

          // Playing and Stopped show the cache's own status for the uri when it has one, for
          // example DOWNLOADED. They fall back to PLAYING or STOPPED when the cache reports NONE
          // or is unbound. Paused always shows PAUSED.
          CacheItem.CacheStatus contentStatus;
          if (state == PlaybackStatus.Playing) {
            updateSeekBar();
            startBlinking();
            contentStatus = resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PLAYING);
          } else if (state == PlaybackStatus.Paused) {
            stopBlinking();
            contentStatus = CacheItem.CacheStatus.PAUSED;
          } else if (state == PlaybackStatus.Stopped) {
            resetSeekBar();
            startBlinking();
            contentStatus = resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.STOPPED);
          } else {
            // Preparing only starts the blink. For a downloadable item not yet in the cache it
            // also shows the buffering message. Like any other state not handled above, it returns
            // early, so the status text and the goto-current menu item keep their last values.
            if (state == PlaybackStatus.Preparing) {
              startBlinking();
              if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && (audioCacheService == null
                    || !audioCacheService.isDownloaded(item.uri))) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
            return;
          }

          updateStatusText(contentStatus);

          // The goto-current item is refreshed only on Playing. updateGotoCurrentItem invalidates
          // the menu only when the item's visibility actually flips.
          if (state == PlaybackStatus.Playing) {
            updateGotoCurrentItem();
          }
        } else {
          // A state for another player or track zeroes the bar and the time, shows the play button
          // and blinks the time. That way this track never looks active while something else
          // plays.
          resetSeekBar();

          updatePlayPauseButtons(false);
          startBlinking();
        }

      } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates carry the file uri. Only updates for the shown track move the bar and
        // the time text. Each such update is also stored as the cached seek position for that uri,
        // so a later play of this track starts from there.
        String file = intent
            .getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE");

        if (isCurrentTrackFile(file)) {
          int position
              = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_POSITION", 0);

          // getSeekBar looks the view up lazily. If the layout has no seekbar, the time text is
          // left alone too.
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }

          if (audioCacheService != null) {
            audioCacheService.setSeekPosition(file, position);
          }
        }

      } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      } else if("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED".equals(action)) {
        // The index defaults to -1 when the extra is missing. The screen follows the player only
        // when it moved to a track other than the one shown. showTrack changes nothing when
        // playlist.getItem returns null for the index.
        int trackIdx = intent.getIntExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX", -1);
        if (trackIdx != trackIndex) {
          showTrack(trackIdx);
        }

      } else if ("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR".equals(action)) {
        // The error is shown only while the player is bound, and it is not matched against the
        // shown track.
        if (audioService != null) {
          updateStatusText(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Follows the file downloader's progress, cancel and error broadcasts, and acts only on those
   * whose FROM_URI equals the shown track's uri.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");

        // An empty or missing uri never matches. This matters because getCurrentTrackUri returns
        // an empty string when no track is shown.
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {
          long progress = intent.getLongExtra("net.rendavo.qisasaya.nabilalawadi.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("net.rendavo.qisasaya.nabilalawadi.extra.TOTAL_BYTES", 0);

          // With a known total, the status reads as downloaded of total, and the progress bar is
          // sized with toProgressUnits of both byte counts. A total of 0 means the length is
          // unknown, so only the downloaded byte count is shown and the bar is not touched.
          if (total > 0) {
            setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                context.getString(R.string.downloading_x_of_y_bytesize)));

            int progressI = TimeFormatter.toProgressUnits(progress);
            int totalI = TimeFormatter.toProgressUnits(total);

            // The bar is looked up lazily and kept in downloadProgress for the next update.
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalI);
              downloadProgress.setProgress(progressI);
              // The bar hides once progress reaches the total. For example, 100 of 100 units gives
              // GONE and 40 of 100 gives VISIBLE.
              downloadProgress.setVisibility(progressI < totalI ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusMessage(TimeFormatter.formatBytes(context, progress,
                context.getString(R.string.downloading_x_bytesize)));
          }
          // The download, cancel and delete menu items depend on the cache status, which changes
          // while a download runs.
          updateDownloadMenuItems();
        }
      } else if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {

          // After a cancel, the screen shows CANCELLED, hides the bar and refreshes the menu
          // items, so Download can show again.
          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateDownloadMenuItems();
        }

      } else if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {
          String errorMessage = intent
              .getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");

          // A non-empty message from the downloader is shown inside the error_message string.
          // Otherwise the generic ERROR label is used.
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }

          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      }
    }
  }

  /**
   * Follows the audio cache service: cache file loads and cancels, per-uri download state,
   * deletion, errors and status changes. LOADED and CANCELLED match on the two cache file names
   * this screen uses. Every other branch acts only for the shown track's uri.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");

        // LOADED names a cache file, not a track. A load of either file this screen uses can
        // change which uris count as downloaded, so the menu items are refreshed.
        if (filename != null
        && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(AUDIO_MERGE_FILENAME))) {
          updateDownloadMenuItems();
        }
      } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");

        // A download starting for this uri flips the menu from Download to Cancel.
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {

          updateDownloadMenuItems();
        }
      } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED".equals(action)
      || "net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A finished download and a uri already in the cache are handled the same way. The bar
        // hides, the menu refreshes, and the status becomes DOWNLOADED both on screen and in the
        // cache entry.
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {
          hideDownloadProgress();
          updateDownloadMenuItems();
          updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

          // The player's position is stored with the status when the player is bound. With no
          // player, position is -1 and only the status is stored.
          if (audioCacheService != null && playlist != null) {
            int position = audioService != null ? audioService.getPosition() : -1;
            if (position != -1) {
              audioCacheService.setItemStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
            } else {
              audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");

        // A delete shows a deleted message and a toast at once. After 4.5 seconds the message is
        // replaced with the real status: PLAYING or PAUSED from the player, otherwise whatever the
        // cache reports for the shown uri.
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {
          setStatusMessage(context.getString(R.string.status_deleted));

          if (handler != null) {
            // The runnable reads audioService and audioCacheService when it runs, not when it is
            // posted. Both are null-checked there, so it copes with onStop having unbound them in
            // the meantime.
            handler.postDelayed(new Runnable() {
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    updateStatusText(CacheItem.CacheStatus.PAUSED);
                  } else {
                    if (audioCacheService != null) {
                      updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                    }
                  }
                } else {
                  if (audioCacheService != null) {
                    updateStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                  }
                }

                updateDownloadMenuItems();
              }
            },
                4500L);
          }

          Toast.makeText(Podcast31198_Episode.this,
              context.getString(R.string.downloaded_file_deleted),
              Toast.LENGTH_LONG).show();
        }
      } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED".equals(action)) {
        // A cancelled load or save names its cache file.
        String filename = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");

        if (filename != null
        && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(AUDIO_MERGE_FILENAME))) {

          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          updateDownloadMenuItems();
        }

      } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR".equals(action)) {
        // The cache names the item's URL in FILE.
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE");

        // Error broadcasts from the cache are matched by the FILE extra, not by FROM_URI.
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {
          String errorMessage = intent
              .getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }

          updateDownloadMenuItems();
        }

      } else if ("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // STATUS_CHANGE is also matched by the FILE extra against the shown track's uri.
        String uri = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE");

        if (uri != null && uri.length() > 0 && uri.equals(getCurrentTrackUri())) {
          String statusName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.STATUS");
          if (statusName != null) {
            // Enum.valueOf throws if STATUS names no CacheStatus constant. A missing STATUS is
            // skipped by the null check above.
            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
            updateStatusText(status);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  /**
   * Keeps the view after the first successful lookup. onStop clears seekBar, so the next start
   * looks it up again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * This screen's cache file. The cache service is switched to it on connect and again in each
   * later onStart while it is still bound.
   */
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  /**
   * After each switch this file is passed to mergeAndDelete. Cache broadcasts naming either file
   * are treated as belonging to this screen.
   */
  private static final String AUDIO_MERGE_FILENAME = "Podcast31198_cache.dat";

  /**
   * Prefers the cache's status for uri and uses fallback only when the cache is unbound or says
   * NONE. For example, a track the cache marks DOWNLOADED shows DOWNLOADED while playing, and a
   * uri the cache reports as NONE shows the fallback PLAYING.
   */
  private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
    CacheItem.CacheStatus cacheStatus = audioCacheService != null
        ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
  }

  /**
   * An id already present is skipped, so each id appears at most once in a context menu.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
    if (menu.findItem(itemId) == null) {
      menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
    }
  }

  /**
   * Ids of the items added by onCreateContextMenu. onContextItemSelected switches on them.
   */
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD          = 12;
  private static final int MENU_CANCEL_DOWNLOAD   = 13;
  private static final int MENU_STREAM            = 14;
  private static final int MENU_PLAY              = 15;
  private static final int MENU_PAUSE             = 16;
  private static final int MENU_STOP              = 17;
  private static final int MENU_REWIND            = 18;
  private static final int MENU_DELETE            = 19;

  /**
   * serviceBindRequested and audioServiceConnected together keep onStart from binding the player
   * twice. onStop unbinds when either is set and clears both.
   */
  private boolean serviceBindRequested;
  private AudioService audioService;
  private boolean audioServiceConnected;

  /**
   * The same pair of flags for the cache service. cacheServiceBound is set as soon as the
   * connection callback runs.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;

  /**
   * Stays -1 until onCreate resolves it with NameResolver.lookupIndex. showTrack passes it to a
   * name lookup.
   */
  int podcastIndex = -1;
  /**
   * Index of the shown item in playlist, or -1 when none. showTrack sets it once getItem finds an
   * item for the index, and onCreate restores it from the saved "Track" value.
   */
  private int trackIndex = -1;
  /**
   * Static and shared by all instances. It gates the download entries of both the context menu and
   * the options menu.
   */
  private static boolean downloadsEnabled;

  /**
   * True when the player is bound and holds the same playlist as this screen, whatever track it is
   * on. Stop and rewind only need this.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Compares against the playlist's own current index, not the player's, so it works without the
   * service bound.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * A null or empty file never matches, even when no track is shown and getCurrentTrackUri returns
   * an empty string.
   */
  private boolean isCurrentTrackFile(String file) {
    return file != null && file.length() > 0 && file.equals(getCurrentTrackUri());
  }

  /**
   * Stricter than isPlaylistActive: the player must also be on the shown track.
   */
  private boolean isTrackActive() {
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist())
        && audioService.currentTrackIndex == trackIndex;
  }

  /**
   * The cache entry is marked PAUSED right away. The play and pause buttons change only when the
   * player's STATE_CHANGED broadcast comes back.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null
    && playlist.isSamePlaylist(audioService.getPlaylist())
    && audioService.currentTrackIndex == trackIndex) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PAUSED);
      }
      Intent pauseIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  /**
   * Local or live items play at once. Embedded or non-cacheable items do nothing. Downloaded
   * items, or any item in STREAM mode, play from the current seek position. Otherwise a download
   * starts. Each play request also raises this uri's cached seek position.
   */
  private void playTrack(StreamType mode) {
    // Nothing happens for an invalid index. The player is given this playlist as player type 2
    // before any PLAY intent, so its later broadcasts pass the checks in AudioServiceReceiver.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        // Local files and live streams skip the cache checks. The seek position comes from the
        // seek bar, or 0 when the bar is absent, and is also stored in the cache for this uri.
        if (item.isLocalFile() || item.isLive()) {
          Intent playIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX",          trackIndex);
          playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE",           2);
          int seekTo = getSeekPosition();
          playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", seekTo);
          if (audioCacheService != null) {
            audioCacheService.setSeekPosition(item.uri, seekTo);
          }
          // The status is set before the service handles the intent. The receiver replaces it once
          // the player broadcasts its real state.
          updateStatusText(CacheItem.CacheStatus.PLAYING);
          startPlaybackService(playIntent);

        } else if (item.isEmbedded() || !item.isDownloadable()) {

        } else if (audioCacheService != null) {
          // A downloaded item plays from the cache whatever playMode says.
          if (audioCacheService.isDownloaded(item.uri)) {
            Intent playIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX",          trackIndex);
            playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE",           2);
            int seekTo = getSeekPosition();
            playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", seekTo);
            audioCacheService.setSeekPosition(item.uri, seekTo);
            // The player's current item is read directly to pick between the STREAMING and PLAYING
            // labels for a cached track.
            boolean isCurrentCached = audioService != null
                && isCurrentTrackFile(audioService.getCurrentItem().uri)
                && audioService.isCached();
            updateStatusText(isCurrentCached ? CacheItem.CacheStatus.STREAMING
                : CacheItem.CacheStatus.PLAYING);
            startPlaybackService(playIntent);

          } else if (mode == StreamType.STREAM) {
            Intent playIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TRACK_INDEX",          trackIndex);
            playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE",           2);
            int seekTo = getSeekPosition();
            playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.SEEK_TO", seekTo);
            audioCacheService.setSeekPosition(item.uri, seekTo);
            boolean isCurrentStreaming = audioService != null
                && isCurrentTrackFile(audioService.getCurrentItem().uri)
                && audioService.isStreaming();
            updateStatusText(isCurrentStreaming ? CacheItem.CacheStatus.PLAYING
                : CacheItem.CacheStatus.STREAMING);
            startPlaybackService(playIntent);

          } else if (isDownloadable(item.uri)) {
            String fromUri = item.uri;

            if (fromUri != null && fromUri.length() > 0) {
              // Without storage nothing is queued, and a toast tells the user why.
              if (NetworkState.isStorageAvailable()) {
                audioCacheService.setSeekPosition(item.uri, getSeekPosition());
                if (!audioCacheService.download(fromUri, true)) {
                  // A false return from download means it did not start, so the user gets a toast.
                  Toast.makeText(Podcast31198_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(Podcast31198_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
            }
          }
        } else {
          // Reached while the cache service is not yet bound, for example a tap right after
          // onStart but before cacheConnection runs.
          Toast.makeText(Podcast31198_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. A tap on the buttons area is routed to the matching
   * action: pause while playing, play otherwise. Each view is looked up once and kept.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * This helper and the two after it all report false while the cache is unbound.
   */
  private boolean isQueuedOrDownloading(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
    return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
  }

  private boolean isDownloading(String uri) {
    return audioCacheService == null ? false : audioCacheService.getStatus(uri)
        == CacheItem.CacheStatus.DOWNLOADING;
  }

  /**
   * True for any status outside the four listed, for example NONE, STOPPED, CANCELLED, ERROR or
   * PAUSED. It decides both whether Download is offered and whether playTrack starts a download.
   */
  private boolean isDownloadable(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
    return status != CacheItem.CacheStatus.QUEUED
        && status != CacheItem.CacheStatus.DOWNLOADING
        && status != CacheItem.CacheStatus.DOWNLOADED
        && status != CacheItem.CacheStatus.PLAYING;
  }

  /**
   * Never returns null. With no playlist or no item at trackIndex it returns an empty string,
   * which every broadcast uri check rejects because each one requires a non-empty uri.
   */
  private String getCurrentTrackUri() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  private CacheItem.CacheStatus getCacheStatus(String uri) {
    return audioCacheService != null ? audioCacheService.getStatus(uri)
        : CacheItem.CacheStatus.NONE;
  }

  /**
   * The bar's position is the resume point for the next play. It is 0 when the bar is missing.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * This setter and the two after it look their view up once and keep it. A missing view makes the
   * call a no-op.
   */
  private void setCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * Shows the goto-current item only when the player holds this playlist and the playlist's
   * current index differs from the shown track. The menu is invalidated only on a change.
   */
  private void updateGotoCurrentItem() {
    if (gotoCurrentTrackItem != null) {
      boolean visible = gotoCurrentTrackItem.isVisible();
      boolean newVisible = audioService != null
          && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
      if (visible != newVisible) {
        gotoCurrentTrackItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Needs both the timer and the time view. It never looks the view up itself, so it does nothing
   * until setCurrentTime has found currentTimeText. The view is made visible as the blink starts.
   */
  private void startBlinking() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Stopping works even when the time view was never found.
   */
  private void stopBlinking() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    // A tick may have left the time hidden.
    if (currentTimeText != null) {
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Always looks the seek bar up again. When the player is prepared on this playlist and track,
   * the bar takes the player's duration and position, and a one-second progressUpdater loop starts
   * if it is playing. Otherwise the bar shows the cached resume position for the uri. In both
   * cases the drag listener is reinstalled and the play and pause buttons are reset.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean sameIndex = audioService.currentTrackIndex == trackIndex;

      if (audioService.isPrepared() && sameList && sameIndex) {
        seekBar.setMax(audioService.getDuration());
        // A position of 0 or less shows as the start, "0:00".
        int seekPosition = audioService.getPosition();
        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.formatTime(seekPosition));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration)
            : "0:00");

        if (audioService.isPlaying()) {
          // progressUpdater reposts itself every second while the player is playing, so this
          // starts a loop that ends on pause or stop.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        // The player is busy elsewhere or not prepared, so the bar shows where this track would
        // resume.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (audioCacheService != null && item != null) {
          int cachePosition = audioCacheService.getSeekPosition(item.uri);
          if (cachePosition > 0) {
            seekBar.setProgress(cachePosition);
            setCurrentTime(TimeFormatter.formatTime(cachePosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          // With no cache or item the bar goes back to 0, but the time text is left unchanged.
          seekBar.setProgress(0);
        }
      }

      // A user drag seeks the player only when it is on this track. In every case it updates the
      // shown time and the cached seek position for this uri, so a later play starts there.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onStopTrackingTouch(SeekBar bar) { }

        // Only changes made by the user count. Progress set by code, such as the updater's
        // one-second ticks, does not call back into the player.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            boolean sameList = playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameIndex = audioService.currentTrackIndex == trackIndex;

            if (sameList && sameIndex) {
              audioService.seekTo(progress);
            }

            setCurrentTime(TimeFormatter.formatTime(progress));
            if (audioCacheService != null) {
              audioCacheService.setSeekPosition(getCurrentTrackUri(), progress);
            }
          }
        }
      });

      // Playing counts only when the player is on this playlist and track. Otherwise the play
      // button shows.
      boolean playing = audioService.isPlaying() && sameList && sameIndex;
      updatePlayPauseButtons(playing);
    }
  }

  /**
   * Looks the bar up only if it is not already held, then zeroes it and the time.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Keeps the options menu's Download, Cancel and Delete items in step with the cache, and
   * invalidates the menu only when a visibility flipped. Download shows for a downloadable item
   * that is not yet downloaded and whose status allows a new download. Cancel shows only while it
   * is DOWNLOADING, and Delete once it is downloaded. With no cache or no playlist, all three
   * hide.
   */
  private void updateDownloadMenuItems() {
    boolean update = false;
    if (audioCacheService != null && playlist != null) {
      String currentUri = getCurrentTrackUri();
      boolean cacheable = false;
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null && currentItem.isDownloadable()) {
        if (!audioCacheService.isDownloaded(currentUri)) {
          cacheable = true;
        }
      }

      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean itemDownloadable = cacheable && isDownloadable(currentUri);
        if (visible != itemDownloadable) {
          downloadItem.setVisible(itemDownloadable);
          update = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean showCancel = cacheable && isDownloading(currentUri);
        if (visible != showCancel) {
          cancelDownloadItem.setVisible(showCancel);
          update = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean present = currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentTrackUri());
        if (visible != present) {
          deleteItem.setVisible(present);
          update = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        update = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        update = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        update = true;
      }
    }
    if (update) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
   * created, so each update checks them.
   */
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Views looked up lazily. onStop clears statusText and seekBar, so those two are found again
   * after a restart.
   */
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private SeekBar seekBar;
  private ProgressBar downloadProgress;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  /**
   * Each receiver is non-null exactly while registered. onStart creates and registers it if null,
   * and onStop unregisters it and sets it to null.
   */
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * The playlist this screen browses. When the bound player already holds the same playlist,
   * audioConnection replaces this with the player's instance, so both read the same current index.
   */
  private Playlist playlist;
  /**
   * Used by the play button and the Play menu item. onStart replaces this STREAM default with the
   * stored preference.
   */
  private StreamType playMode = StreamType.STREAM;

  /**
   * Each blink tick sets the time view to blinkVisible and then flips it, so successive ticks
   * alternate between visible and invisible.
   */
  private boolean blinkVisible;
  /**
   * Built when the activity is constructed, so the delayed status refresh after a delete runs on
   * the main thread.
   */
  private final Handler handler = new Handler();
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed.
   */
  private boolean showShareAction = false;

  /**
   * The starting accent, kept until applyAccentColor takes one from the theme or the toolbar
   * swatch.
   */
  private int accentColor = 0xDFFFFFFF;
  private int toolbarColor;

  private LocalBroadcastManager broadcastManager;

  /**
   * -1 means no color was supplied. The accent then comes from whether the toolbar theme is a dark
   * overlay, or stays as it was if the theme attribute resolves to 0. The result tints the play
   * and pause images and colors the five text views.
   */
  private void applyAccentColor(int color) {
    if (color == -1) {
      int themeRes = ThemeHelper.getThemeAttribute(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        boolean darkTheme = ThemeHelper.isDarkOverlayTheme(this, themeRes);
        color = ThemeHelper.getThemeColor(darkTheme);
        accentColor = color;
      }
    } else {
      accentColor = color;
    }

    ImageView playButtonView = (ImageView)findViewById(R.id.play);
    if (playButtonView != null) {
      playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
    if (pauseButtonView != null) {
      pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }
    TextView statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) {
      statusView.setTextColor(accentColor);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(accentColor);
    }
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(accentColor);
    }
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(accentColor);
    }
  }

  /**
   * Runs once the player is bound. It takes the service from the binder's reference, reconciles
   * playlists, then brings the seek bar and the blink in line with the player.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      // If the reference yields null, audioServiceConnected stays false and nothing else runs.
      if (audioService == null) {
        return;
      }

      audioServiceConnected = true;

      updateSeekBar();
      // Playlist handover. An empty player takes this playlist. A player already holding the same
      // playlist lends its instance. A player busy with another playlist, meaning preparing,
      // playing or paused, is left alone; otherwise it is given this one.
      if (playlist != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(currentPlaylist)) {
          playlist = currentPlaylist;
        } else if (currentPlaylist.playbackStatus != PlaybackStatus.Preparing
            && currentPlaylist.playbackStatus != PlaybackStatus.Playing
            && currentPlaylist.playbackStatus != PlaybackStatus.Paused) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        supportInvalidateOptionsMenu();

        // A paused player on the shown item should show a steady time, so the blink stops.
        if (audioService != null) {
          if (playlist.getCurrentIndex() == trackIndex) {
            if (audioService.getState() == PlaybackStatus.Paused) {
              AudioItem item = playlist.getCurrentItem();

              if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                stopBlinking();
              }
            }
          }
        }
      } else {
        // With no playlist of its own, the screen adopts the player's playlist. It does so only if
        // that playlist belongs to player type 2 and names this class exactly, or this class name
        // contains the playlist's hint. The screen then shows the player's current track.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() > 0
        && audioService.playerType == 2) {
          String currentActivity = getClass().getName();
          if (currentActivity.equals(serviceList.className)
            || currentActivity.contains(serviceList.classNameHint)) {
            playlist = serviceList;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      audioServiceConnected = false;
      audioService = null;
    }
  };

  /**
   * Starts the player with the intent. If not yet connected, it binds with the same intent, and
   * audioConnection sets up the seek bar later. When already connected it refreshes the seek bar
   * now.
   */
  private void startPlaybackService(Intent playIntent) {
    startService(playIntent);
    if (!audioServiceConnected) {
      serviceBindRequested = true;
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {

      updateSeekBar();
    }
  }

  /**
   * When the cache binds, it is switched to this screen's cache file and the per-podcast file is
   * merged in before any status is read. Then the shown track's status and menu items are updated.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;

      if (audioCacheService != null) {
        audioCacheService.switchTo(AUDIO_CACHE_FILENAME);
        audioCacheService.mergeAndDelete(AUDIO_MERGE_FILENAME);

        if (playlist != null) {
          String uri;
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            uri = item.uri;
            updateStatusFromCache(uri);
            // The saved resume point is restored only when the player is not on this track,
            // because otherwise the player's live position drives the bar.
            boolean sync = audioService != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
            if (!sync) {
              restoreCachedProgress(uri);
            }
          }
          updateDownloadMenuItems();
        }
      }
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  protected boolean isParentReachable() {
    return parentChecker.isAllowed(this, "material");
  }

  /**
   * Handles the ids added in onCreateContextMenu. Most cases return true at once. STREAM, PLAY,
   * and a DOWNLOAD_AND_PLAY that found its item break out of the switch instead and reach the
   * final return. Any other id goes to the superclass.
   */
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;

    switch (item.getItemId()) {
      case MENU_DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              // With the cache bound, the download starts directly. Otherwise a DOWNLOAD intent
              // carries the uri, AUTOPLAY true and the play PendingIntent to the cache service.
              int requestCode = RequestCodes.next();
              PendingIntent playPendingIntent = Podcast31198.createPlayPendingIntent(this, playlist, trackIndex,
                  audioItem.title, requestCode);
              if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentTrackUri(), false, true, playPendingIntent);
              } else {
                intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentTrackUri());
                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY",   true);
                intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
              }
              break;
            }
          }
        }
        return true;

      // Downloads without autoplay. The unbound path starts the cache service with AUTOPLAY set to
      // false.
      case MENU_DOWNLOAD: {
          if (audioCacheService != null) {
            audioCacheService.download(getCurrentTrackUri(), false);
          } else {
            intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentTrackUri());
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY",   false);
            startService(intent);
          }
        }
        return true;

      case MENU_CANCEL_DOWNLOAD: {
          // Cancel needs the bound cache. While it is unbound the tap does nothing.
          if (audioCacheService != null) {
            audioCacheService.cancelDownload(getCurrentTrackUri());
          }
        }
        return true;

      case MENU_STREAM: {
          playTrack(StreamType.STREAM);
        }
        break;

      case MENU_PLAY: {
          playTrack(playMode);
        }
        break;

      case MENU_PAUSE: {
          // pausePlayback repeats the same track check, so this guard only skips building the
          // call.
          if (isTrackActive()) {
            pausePlayback();
          }
        }
        return true;

      case MENU_STOP: {
          if (isPlaylistActive()) {
            intent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.STOP", null,
                getApplicationContext(), AudioService.class);
            startService(intent);
          }
        }
        return true;

      // Seeks the player to 0 and clears the stored resume point of the playlist's current item,
      // which may not be the shown track. The bar resets only when the player is on the shown
      // track.
      case MENU_REWIND: {
          if (isPlaylistActive()) {
            audioService.seekTo(0);
            if (audioCacheService != null && playlist != null) {
              AudioItem playItem = playlist.getCurrentItem();
              if (playItem != null) {
                audioCacheService.setSeekPosition(playItem.uri, 0);
              }
            }
            if (getSeekBar() != null && isTrackActive()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;

      // Deletes the cached file directly when bound, or through a DELETE intent to the cache
      // service otherwise. The DELETED broadcast then updates the screen.
      case MENU_DELETE: {
          if (audioCacheService != null) {
            audioCacheService.deleteCache(getCurrentTrackUri());
          } else {
            intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentTrackUri());
            startService(intent);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * Runs once a second while the player plays. It moves the bar only while the player is on this
   * playlist and track, and stops rescheduling itself once the player is not playing, for example
   * after a pause. updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (seekBar != null && audioService != null
      && (audioService.isPlaying() || audioService.isPaused())) {
        boolean sameList = playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameIndex = audioService.currentTrackIndex == trackIndex;

        if (sameList && sameIndex) {
          int seekPosition = audioService.getPosition();
          if (seekPosition > 0) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatTime(seekPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Loads the banner into contentAdLayout after the base class's delayed ad step.
   */
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  public void onBackPressed() {
    finish();

    super.onBackPressed();
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return true;
  }

  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast31198_activity_title);
  }

  /**
   * The resource array is read afresh on each call.
   */
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * A backgroundColor of -1 means the swatch has no color, so the controls and header keep theirs.
   * textColor is passed on unchanged, so -1 there makes applyAccentColor fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }

      LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(toolbarColor);
      }
    }

    applyAccentColor(textColor);
  }

  /**
   * STOPPED and READY clear the status line instead of printing a label. Every other status prints
   * its own label.
   */
  private void updateStatusText(CacheItem.CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  private void updateStatusFromCache(String fromUri) {
    if (audioCacheService != null) {
      updateStatusText(audioCacheService.getStatus(fromUri));
    }
  }

  /**
   * A cached position of 0 or less leaves the bar and the time as they are.
   */
  private void restoreCachedProgress(String fromUri) {
    if (audioCacheService != null) {
      int cachedPosition = audioCacheService.getSeekPosition(fromUri);
      if (cachedPosition > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(cachedPosition);
          setCurrentTime(TimeFormatter.formatTime(cachedPosition));
        }
      }
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Switches the screen to the playlist item at track and fills every text view from it. An index
   * with no item changes nothing, not even trackIndex. After the texts it reloads the cache
   * status, resume position, total time, bar range and menu items, and finally the player's state.
   */
  private void showTrack(int track) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(track);
      if (item != null) {
        trackIndex = track;
        String title = item.title;
        String description = item.description;
        String artist = "";
        String playTime = "";
        // A parsable date shows as an abbreviated relative span with minutes as the smallest unit.
        // A date DateParser cannot read is shown as the raw string.
        if (item.pubDate != null && item.pubDate.length() > 0) {
          Date pubDate = DateParser.parse(item.pubDate);
          Date now = new Date();
          if (pubDate != null) {
            CharSequence relDate = DateUtils.getRelativeTimeSpanString(
                pubDate.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            playTime = relDate.toString();
          } else {
            playTime = item.pubDate;
          }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(title);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // Shown 1-based. For example, trackIndex 0 in a 12-item playlist formats x_of_y with 1
          // and 12.
          String trackLabel = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
          if (trackText != null) {
            trackText.setText(trackLabel);
            trackText.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackText != null) {
            trackText.setVisibility(View.GONE);
          }
        }

        TextView completeDateView = (TextView)findViewById(R.id.date_text);
        if (playTime != null && playTime.length() > 0) {
          if (completeDateView != null) {
            completeDateView.setText(playTime);
            completeDateView.setVisibility(View.VISIBLE);
          }
        } else {
          if (completeDateView != null) {
            completeDateView.setVisibility(View.GONE);
          }
        }

        // A missing description shows the no_description text instead.
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null) {
          descriptionView.setText(description != null ? description
              : getString(R.string.no_description));
        }

        TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
        View artistDivider = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
          if (artistLabel != null) {
            artistLabel.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistLabel != null) {
            artistLabel.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        updateStatusFromCache(item.uri);

        // The progress bar stays up only while this uri is DOWNLOADING, so a running download
        // keeps its bar when the user comes back to its track.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }

        restoreCachedProgress(item.uri);

        // item.duration is scaled by 1000 for the bar's max, so 300 becomes 300000. A duration of
        // 0 or less leaves the total time and the max unchanged.
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatDuration(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }

        updateGotoCurrentItem();
        updateDownloadMenuItems();

        // Runs last, so a bound player's state overrides the cache status set above.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (")
            .append(NameResolver.lookupName(Podcast31198_Episode.this, podcastIndex))
            .append(")");
      }
    }
  }

  /**
   * Applies the same state rules as the STATE_CHANGED branch of AudioServiceReceiver, but reads
   * the state from the bound player instead of a broadcast. Nothing happens while the player is
   * unbound.
   */
  private void syncPlaybackState() {
    if (audioService != null) {
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);

      CacheItem.CacheStatus contentStatus;
      PlaybackStatus state = audioService.getState();

      if (state == PlaybackStatus.Playing) {
        updateSeekBar();
        startBlinking();
        contentStatus = resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.PLAYING);
      } else if (state == PlaybackStatus.Paused) {
        stopBlinking();
        contentStatus = CacheItem.CacheStatus.PAUSED;
      } else if (state == PlaybackStatus.Stopped) {
        resetSeekBar();
        startBlinking();
        contentStatus = resolveCacheStatus(getCurrentTrackUri(), CacheItem.CacheStatus.STOPPED);
      } else {
        if (state == PlaybackStatus.Preparing) {
          startBlinking();
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && (audioCacheService == null
                || !audioCacheService.isDownloaded(item.uri))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
        return;
      }

      updateStatusText(contentStatus);
    }
  }

  /**
   * Inflates the control stub and wires play, pause and the buttons area for taps and for
   * long-press context menus. It also resolves podcastIndex and restores trackIndex from saved
   * state.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast31198_activity_title);

    // setInflatedId(NO_ID) makes ViewStub leave the inflated root with the id it has in
    // episode_controls instead of assigning the stub's.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.episode_controls);
      viewStub.setInflatedId(View.NO_ID);
      View stubContent = viewStub.inflate();
      if (stubContent == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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

    if (podcastIndex == -1) {
      podcastIndex = NameResolver.lookupIndex(this,
          "net.rendavo.qisasaya.nabilalawadi.Podcast31198");
    }

    // trackIndex is restored here, and onStart shows it once the playlist is loaded.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null) {
        if (trackIndex != -1) {
          showTrack(trackIndex);
        }
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast31198_PlaylistManager.getCurrentPlaylist();
        showTrack(requestedTrack);
      }
    }

    AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    applyAccentColor(-1);
  }

  /**
   * A relaunch while the activity exists refreshes the playlist from the manager, keeping the old
   * one if the manager returns null, and jumps to the requested track. Without TRACK_INDEX the
   * shown track stays.
   */
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist currentPlaylist = Podcast31198_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
      if (requestedTrack != -1) {
        showTrack(requestedTrack);
      }
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Only trackIndex is saved. The playlist is fetched again from the manager in onStart.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt("Track", trackIndex);
  }

  /**
   * Built on each long press of play, pause or the buttons area, and nothing is added until the
   * cache is bound and a playlist exists. A downloadable item not yet downloaded gets download,
   * cancel, stream, pause and stop, each by cache and player state. Other items, including
   * downloaded ones, get play, pause and stop. Rewind and delete are added in both cases when they
   * apply.
   */
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null ) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isDownloadable()
          && !audioCacheService.isDownloaded(getCurrentTrackUri())) {
        if (downloadsEnabled) {
          if (isDownloadable(getCurrentTrackUri())) {
            addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
          }
        }

        // Cancel is offered for a queued download as well as a running one.
        if (isQueuedOrDownloading(getCurrentTrackUri())) {
          addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        CacheItem.CacheStatus status;
        // The assignment inside the condition reads the status once for all five comparisons.
        boolean showStreamItem = audioCacheService != null
            && (status = audioCacheService.getStatus(getCurrentTrackUri())) != CacheItem.CacheStatus.STREAMING
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING
            && status != CacheItem.CacheStatus.PAUSED;
        if (showStreamItem) {
          addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
        }

        if (isTrackActive() && audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }

      } else if (audioService == null) {
        // isTrackActive is false when audioService is null, so the || short-circuits and
        // isPlaying is never called on null here.
        if (!isTrackActive() || !audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
        }
      } else {
        if (!isTrackActive() || !audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
        }

        if (isTrackActive() && audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }
      }

      // Rewind appears whenever the bar is past 0, even if the player is on another track. The
      // handler still requires isPlaylistActive.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
      }

      // Delete is offered for any downloaded uri, including ones the first branch skipped.
      if (audioCacheService.isDownloaded(getCurrentTrackUri())) {
        addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Captures the four items that updateDownloadMenuItems, updateGotoCurrentItem and
   * onPrepareOptionsMenu later toggle. The share item is removed unless showShareAction is set.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (showShareAction) {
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
   * Recomputes visibility outright each time the menu is prepared, including after
   * supportInvalidateOptionsMenu. Here Cancel shows for QUEUED as well as DOWNLOADING, and all
   * three download items stay hidden unless downloadsEnabled is set.
   */
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        // A current index of -1 means the playlist has no current track, so the item stays hidden.
        boolean newVisible = isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex;
        gotoCurrentTrackItem.setVisible(newVisible);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String currentUri = getCurrentTrackUri();
      boolean cacheable = false;
      AudioItem currentItem = playlist.getItem(trackIndex);
      if (currentItem != null && currentItem.isDownloadable()) {
        if (!audioCacheService.isDownloaded(currentUri)) {
          cacheable = true;
        }
      }

      if (downloadItem != null) {
        boolean itemDownloadable = cacheable && isDownloadable(currentUri);
        downloadItem.setVisible(itemDownloadable);
      }
      if (cancelDownloadItem != null) {
        boolean showCancel = cacheable && isQueuedOrDownloading(currentUri);
        cancelDownloadItem.setVisible(showCancel);
      }
      if (deleteItem != null) {
        boolean present = currentItem != null && currentItem.isDownloadable() && audioCacheService.isDownloaded(getCurrentTrackUri());
        deleteItem.setVisible(present);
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

  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);

      startActivity(intent);

      return true;

      // Jumps the screen to the playlist's current track. A toast explains when there is no
      // current track or no playlist.
      case R.id.goto_current_track:
        if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1) {
            showTrack(currentIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      // Builds "title (author, category, date) uri" and drops the missing parts with their commas.
      // For example, an item with author A and a readable date but no category gives "title (A,
      // date) uri". An unreadable date is left out.
      case R.id.share:
        String share = "";
        String playTitle = getTitle().toString();

        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            playTitle = currentItem.title;
            String author = currentItem.author;
            String category = currentItem.category;
            String pubDate = currentItem.pubDate;

            boolean hasAuthor = author != null && author.length() > 0;
            boolean hasCategory = category != null && category.length() > 0;
            boolean hasPubDate = pubDate != null && pubDate.length() > 0;

            if (hasAuthor || hasCategory || hasPubDate) {
              playTitle += " (";
              if (hasAuthor) {
                playTitle += author;

                if (hasCategory) {
                  playTitle += ", " + category;
                }

                if (hasPubDate) {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    playTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }

              } else if (hasCategory) {
                playTitle += category;

                if (hasPubDate) {
                  Date date = DateParser.parse(pubDate);
                  if (date != null) {
                    playTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasPubDate) {
                Date date = DateParser.parse(pubDate);
                if (date != null) {
                  playTitle += DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              playTitle += ")";
            }

            playTitle += " ";
            playTitle += currentItem.uri;
            share = playTitle;
          }
          playTitle = share;
        }

        // Sends plain text wrapped in the listening_to string to any app that accepts ACTION_SEND.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
            getString(R.string.listening_to, playTitle));

        startActivity(shareIntent);

        return true;

      // The download, cancel, stop, rewind and delete options mirror the context menu's handlers
      // of the same names.
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentTrackUri(), false);
        } else {
          intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentTrackUri());
          intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY",   false);
          startService(intent);
        }
        return true;

      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentTrackUri());
        }
        return true;

      case R.id.stop:
        if (isPlaylistActive()) {
          Intent stopIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        return true;

      case R.id.rewind:
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem playItem = playlist.getCurrentItem();
            if (playItem != null) {
              audioCacheService.setSeekPosition(playItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;

      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCache(getCurrentTrackUri());
        } else {
          intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", getCurrentTrackUri());
          startService(intent);
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Loads the playlist from the manager if none is held and shows the saved or requested track. It
   * then reads the play mode, binds both services once, and switches an already bound cache back
   * to this screen's file. Finally it registers the three receivers, which stay registered until
   * onStop.
   */
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast31198_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      int requestedTrack;
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
          if (requestedTrack != -1) {
            showTrack(requestedTrack);
          }
        }
      }
    }

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // The player is only bound here, with player type 2 in the intent, and BIND_AUTO_CREATE
    // creates it if needed. startService is called later by startPlaybackService.
    if (!audioServiceConnected && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent playIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      playIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PLAYER_TYPE",   2);
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache is both started and bound, so it keeps running after onStop unbinds it.
    // BIND_IMPORTANT raises its priority while this screen is bound.
    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent startIntent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.START", null,
                 getApplicationContext(), AudioCacheService.class);
      startService(startIntent);
      bindService(startIntent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      audioCacheService.switchTo(AUDIO_CACHE_FILENAME);
      audioCacheService.mergeAndDelete(AUDIO_MERGE_FILENAME);
    }

    // The category is added to each filter. Its actions must match the strings the receivers
    // compare against.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (downloadReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        broadcastManager.registerReceiver(downloadReceiver, intentFilter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED");
      intentFilter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    // Sets up the seek bar now if the player is already bound. Otherwise this does nothing, and
    // audioConnection calls it once the binding completes.
    updateSeekBar();
  }

  public void onResume() {
    super.onResume();

  }

  public void onPause() {
    super.onPause();
  }

  /**
   * Saves the cache, then unbinds both services and unregisters the receivers. The flags are
   * cleared so the next onStart binds and registers again.
   */
  public void onStop() {
    super.onStop();

    // Runs before audioCacheService is set to null below.
    AudioCacheService.saveCache(this, audioCacheService);

    // Either flag means bindService was called for this connection, so unbindService is paired
    // with that call.
    if (audioServiceConnected || serviceBindRequested) {
      unbindService(audioConnection);
      audioServiceConnected = false;
      serviceBindRequested = false;
      audioService = null;
    }

    if (cacheServiceBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloadReceiver != null) {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // These two views are dropped so they are looked up again after a restart.
    statusText = null;
    seekBar = null;
  }

  public void onDestroy() {
    super.onDestroy();

  }
}
