/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and judges it fresh or stale by its age, EXPAND rebuilds the current playlist from
 * four string-array resources, SAVE writes the current playlist to a file, and CANCEL flags the
 * running job from onStartCommand. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static readStatus and is… helpers can report progress from any
 * ContextWrapper without a service instance. Results go out as local broadcasts carrying a
 * filename, playlist id or status name, and successful loads and expansions replace the static
 * currentPlaylist that SAVE and EXPAND read.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1593085522_8aae34d209_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this builder
	 * while onHandleIntent is still using it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Volatile for the same reason as playlistBuilder. LOAD and SAVE each replace it, and
	 * onDestroy checks its state to decide whether to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and can be
	 * read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the stored preference, and
	 * the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String ACTION_PREFIX =
		"net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.action.";
	public static final String BROADCAST_PREFIX =
		"net.rendavo.qisasaya.nabilalawadi.Podcast_1593085522_8aae34d209.PlaylistManager.broadcast.";
	public static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
	public static final String EXTRA_FILENAME =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra read with DateUtils.DAY_IN_MILLIS as its default when absent. Any value of zero
	 * or below makes loadPlaylist accept a file of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
	/**
	 * This and the next three extras are int resource ids of parallel string arrays that EXPAND
	 * hands to addTracks. A missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra; EXPAND ignores it when EXTRA_FILENAME is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() on the error and not-loaded broadcasts, so receivers can tell
	 * why a job ended.
	 */
	public static final String EXTRA_STATUS =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.STATUS";
	public static final String EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
	/**
	 * Preference file that holds only the PREF_STATUS entry.
	 */
	private static final String PREFS_NAME = "net.rendavo.qisasaya.nabilalawadi." +
		"Podcast_1593085522_8aae34d209.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"net.rendavo.qisasaya.nabilalawadi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	public static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every send helper can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by CANCEL in onStartCommand. LOAD checks it after reading and EXPAND checks it
	 * before building.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit intent addressed to this service class.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context,
			Podcast_1593085522_8aae34d209_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Be default, always load. If otherwise, caller should set
		// EXTRA_MAX_AGE_MILLSECS. A value of -1 means never discard an
		// existing file.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	/**
	 * Sends the status already stored in the field, so callers set the status first. A null
	 * filename or id is left out of the broadcast rather than put in as null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Like the two helpers below, this answers from the stored preference rather than from a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =  readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =  readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Podcast_1593085522_8aae34d209_PlaylistManager() {
		super("Podcast_1593085522_8aae34d209_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when there is no preference file or no PREF_STATUS key; otherwise the stored
	 * string is turned back into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the playlist only when the file was read, not cancelled and young enough; every
	 * other outcome returns null and leaves its reason in the status for onHandleIntent to
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// On cancellation the status is left as the caller set it; an unreadable file is
				// ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long fileAge = now - playlistLoader.savedTimeMillis;
					// With a one-day limit of 86400000 ms, a file saved two hours ago has age
					// 7200000 and is FRESH, while one saved 25 hours ago is STALE. A save time
					// later than now gives a negative age, which is STALE unless the limit is zero
					// or below.
					if (maxAgeMillisecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMillisecs) {
						// File is younger than what we consider stale. Use it.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before notifyPlaylistLoaded stores the playlist in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a loader that is reading or writing is
		// stopped by setting its state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Stored first, so isLoadingOrExpanding is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING, without reading
				// anything.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					// Load from local file.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can show up in three places: the service flag, the loader's own
					// state, or a builder left over from an earlier EXPAND.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							notifyPlaylistLoaded(playlist, filename);
						} else {
							// The status in this broadcast gives the reason: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notifyPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a snapshot of the static field, so the build uses one playlist even if the
				// field changes.
				final Playlist oldPlaylist = currentPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} else {
					oldPlaylistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylist.id);
						// Reported once: the checks below are for a build that ran.
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a CANCEL or onDestroy on the
							// main thread can cancel it partway through.
							playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id,
								oldPlaylist.title);
							if (playlistBuilder != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray =
									resources.getStringArray(trackTypesResId);
								// The new playlist keeps the old id and title and starts from the
								// old author, image, description and link.
								playlistBuilder.author = oldPlaylist.author;
								playlistBuilder.imageUrl = oldPlaylist.imageUrl;
								playlistBuilder.description = oldPlaylist.description;
								playlistBuilder.link = oldPlaylist.link;
								playlist = playlistBuilder.addTracks(filesArray, titlesArray,
									descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A build cancelled from outside is reported as CANCELLED_EXPANDING even if
					// build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before notifyPlaylistExpanded
						// replaces currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						notifyPlaylistExpanded(playlist);
						// The save runs only after the expanded broadcast has been sent, so SAVED
						// or ERROR_SAVING is the last status this job leaves.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, oldPlaylistId);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it joins the queue, so CANCEL reaches
	 * the running job instead of waiting behind it. The call to super still queues the CANCEL
	 * intent, which onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				// Stops the service, which leads to onDestroy and its own cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void notifyPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As on load, the static field is replaced before receivers are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being written; while SAVING, onDestroy
			// leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
}
