/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences through updateStatus, so the static
 * is* helpers can query progress through readStatus without a service instance. Results go out as
 * local broadcasts carrying the file name, playlist id or status name. EXPAND and SAVE act on the
 * static currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must come first.
 * CANCEL is intercepted in onStartCommand on the main thread, where it flags the loader and
 * builder the worker is using.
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

/*
 * Background service that loads, expands and saves the current audio playlist
 * and broadcasts the results locally.
 */
public class Podcast31198_PlaylistManager extends IntentService {

	/*
	 * An intent to load the playlist from the given file, without any age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31198_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename); // file to load the playlist from
		// (no age constraint)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives each service instance; replaced on a successful load or expand and
	 * read or set from outside through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status. updateStatus also persists it, so other components can read it
	 * through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	// shared preferences for the playlist manager
	private static final String PREFS_NAME = "net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager";
	/**
	 * Key under which updateStatus stores the enum name and readStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";

	// prefix for actions from this service
	public static String getActionPrefix() { return "net.rendavo.qisasaya.nabilalawadi.Podcast31198.PlaylistManager."; }

	// prefix for extras of this service
	private static final String EXTRA_PREFIX = "net.rendavo.qisasaya.nabilalawadi.PlaylistManager.";

	// actions to control playlist loading, expansion, saving and cancelling
	private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD", ACTION_EXPAND = getActionPrefix()+"action.EXPAND", ACTION_SAVE = getActionPrefix()+"action.SAVE", ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	// broadcast actions
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	// parameters to control playlist loading, expansion, and saving
	// file name used in LOAD, EXPAND and SAVE actions; max age used in LOAD action
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME", EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	// used in EXPAND action
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	// used in loaded, expanded and error broadcasts
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	// used in error and not-loaded broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";

	/**
	 * Replaced by loadPlaylist and savePlaylist, and by EXPAND, on the worker thread, while
	 * onStartCommand and onDestroy reach them from the main thread to cancel; volatile makes the
	 * latest instance visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Podcast31198_PlaylistManager() {
		super("Podcast31198_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is only marked cancelled when the status is not SAVING, so stopping the service
		// does not flag a write that is under way.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService queues intents and handles them one at a time, so a CANCEL waiting in that
	 * queue would arrive only after the running job; checking here on the main thread lets it
	 * reach the current loader and builder at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent lets it fall through
		// without doing anything.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation from any of three places wins over a result: the CANCEL flag,
					// the loader's own state, or a builder left from an earlier expansion.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						// EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistID = playlist.id;
					// These ids default to 0, which names no resource, so an EXPAND intent must
					// supply all four string-array ids or getStringArray throws.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean autosave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Reported once: the checks below are for a build that ran.
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								playlistBuilder.author = playlist.author;
								playlistBuilder.imageUrl = playlist.imageUrl;
								playlistBuilder.description = playlist.description;
								playlistBuilder.link = playlist.link;
								expandedPlaylist = playlistBuilder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					// Checked before the result, so a build cancelled midway is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						// Runs after the EXPANDED broadcast, so listeners see the new playlist
						// first and then a SAVED or ERROR broadcast from savePlaylist.
						if (autosave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no file name, savePlaylist reports ERROR_SAVING
				// instead of writing.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads the given playlist file. The playlist is only returned if it is not
	 * older than maxAge; a maxAge of zero or less means no age limit.
	 * Note that this method may take quite a bit of time to run. 
	 * 
	 * @param filename
	 * @param maxAge
	 * @return the Playlist object built while reading the given file, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Every failure path returns this null; the status left by updateStatus tells the caller
		// whether the file was stale, missing or unreadable.
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before reading, so the time spent reading does not add to the file's age.
				final long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (playlistStore.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return playlist;
				}
				// A negative age means the saved time lies in the future and is also treated as
				// stale. Example: maxAge is one day (86,400,000 ms) and the file was saved 25
				// hours ago, so fileAge is 90,000,000, larger than maxAge, and the result is
				// STALE.
				final long fileAge = now - playlistStore.savedTimeMillis;
				if (maxAge > 0 && (fileAge < 0
						|| fileAge > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStore.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent publishes it as
				// currentPlaylist and broadcasts LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given playlist to the given filename.
	 * Note that this method may take quite a bit of time to run. 
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Any rejected argument or failed write falls through to the single ERROR_SAVING path at
		// the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing and becomes playlistStore, so onDestroy
			// sees it while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries the status field as it is now, so callers set the failure or cancel
	 * status with updateStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted value, so it works from any component even when no service instance
	 * exists; returns UNKNOWN when nothing was stored, and valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the field first so broadcasts sent next carry the new status, then persists it for
	 * readStatus.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefKey, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// updateStatus returns.
				prefsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Based on the last persisted status, which stays in place after the service stops until the
	 * next updateStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

}
