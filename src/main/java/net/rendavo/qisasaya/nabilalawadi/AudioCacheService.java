package net.rendavo.qisasaya.nabilalawadi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache manager.
 */
public class AudioCacheService extends Service implements PlaybackState {
    /**
     * Static, so it is shared by every instance and outlives onDestroy. The saver is given only a
     * file name and depends on the map registered here.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // audio cache maps <relative path, item list>

    // composition
    private NotificationManager notificationManager; // for foreground notifications
    private NotificationCompat.Builder notificationBuilder;
    // broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // local broadcast manager
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private StatusListener listener; // client callback

    private Set<String> pendingDownloads; // URLs of items which are being downloaded
    private String currentFileName = ""; // current cache file name
    private String savingFileName; // we are saving cache file with this name
    private String queuedFileName = ""; // next cache file name to be loaded
    private String loadingFileName; // we are loading cache file with this name

    private long lastChangeTime; // last time the cache map was changed
    private long lastSaveTime; // last time it was saved
    private long saveStartTime; // when the save in flight was started

    private int activeDownloads; // number of downloads in progress. When it is zero, stop the foreground notification.

    /**
     * Declared above the cache field because field initializers run in source order and the cache
     * initializer passes this callback; moved below it, that map would get null. Deletions made by
     * the map itself are reported here: success as DELETED, failure as an ERROR whose message
     * names the file.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String fromUrl, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUrl, filePath);
            }
            else {
                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    // current audio cache map
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteCallback);

    /**
     * Every status change marks the map as changed, so the next saveIfChanged writes it. The
     * change then goes out as a local STATUS_CHANGE broadcast carrying the enum name, and last to
     * the client listener if one is set.
     */
    private PlaybackState.StatusListener statusListener  = new PlaybackState.StatusListener() {
        @Override
        public void onStatusChanged(String fromUrl, CacheItem.CacheStatus status) {
            updateChangeTime();
            // Broadcast that the playback state has changed.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.STATUS", status.name());
            broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE", fromUrl);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUrl, status);
            }
        }
    };

    // Cache size.
    static int getCacheSize() {
        // The same value is passed to every AudioCacheMap this class creates.
        return 1024;
    }

    static void saveCache(Context context, AudioCacheService manager) {
        if (manager != null) {
            manager.saveIfChanged();
        }
        else {
            // With no running instance, the service is started with SAVE_CACHE and no FILENAME, so
            // it saves under its own currentFileName. A newly created instance has both times at
            // zero, so ONLY_IF_CHANGED makes this a no-op there.
            Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);
        }
    }

    /**
     * Save a cache map in memory.
     * @param filePath relative path of the cache file
     * @param cacheMap the cache map
     */
    public static void putCacheMap(String filePath, AudioCacheMap cacheMap) {
        // A null or empty name is ignored; a null map removes the entry. The ConcurrentHashMap is
        // created on first use.
        if (filePath != null && filePath.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filePath, cacheMap);
                }
                else {
                    cacheMaps.remove(filePath);
                }
            }
        }
    }

    /**
     * Set last change time.
     */
    private void updateChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Set last save time to the start of the save that finished, so a change made while it ran
     * still counts as unsaved.
     */
    private void updateSaveTime() {
        lastSaveTime = saveStartTime;
    }

    /**
     * Call the AudioCacheUpdater to revise the specified cache record.
     * Result is returned by an Intent broadcast from AudioCacheUpdater to AudioCacheService.
     * @param cacheFileName name of the cache map file
     * @param fromUrl hash key in the map (the URL of the audio file)
     * @param filePath path of the audio file
     */
    private void startUpdater(String cacheFileName, String fromUrl, String filePath, Intent downloaderIntent) {
        // All three values must be non-empty, otherwise no update is started.
        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                fromUrl != null && !fromUrl.isEmpty() &&
                filePath != null && !filePath.isEmpty()) {
            Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                // Downloader extras are copied first, so the three extras set below overwrite any
                // keys of the same name.
                intent.putExtras(downloaderIntent.getExtras());    // pass the extras from the downloader
            }
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.KEY", fromUrl);
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.PATH", filePath);
            // On Android 8 and later a service started this way has to call startForeground
            // shortly after it starts, or the system raises an error.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Record in shared preferences that the specified cache file was not found, so no attempt is made to load it in memory.
     * @param context context used to open the shared preferences
     * @param cacheFileName name of the cache file
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // The same preferences file and key prefix are read by mergeAndDelete.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // Once set, this flag is never cleared here, so mergeAndDelete skips that name
                    // from then on.
                    String key = "notfound_" + cacheFileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start saving the cache map asynchronously. Result is returned by an Intent broadcast from the saver service.
     * @param fileName name of the cache file
     * @param cacheMap the cache map
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                // At most one save per file name is in flight. A second request for the same name
                // while it is saving is dropped, not queued; savingFileName is cleared only by a
                // SAVED, CANCELLED or ERROR result carrying that name.
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The saver is given only the file name, so the map must be registered in
                    // cacheMaps under that name before the service starts.
                    putCacheMap(fileName, cacheMap);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Start loading the specified cache file asynchronously. Result is returned by an Intent broadcast from the loader service.
     * @param fileName name of the cache file
     */
    final void loadCache(String fileName) {
        // A name already loading is not requested again; the loader receiver clears
        // loadingFileName on its results.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Load the specified cache map into memory.
     * @param fileName name of the cache file
     * @param transferEntries if true, transfer entries from the current cache map
     */
    private void switchCache(String fileName, boolean transferEntries) {
        // With no map in memory yet, the current map stays if its entries are to be transferred,
        // else an empty map becomes current at once, so status changes have
        // somewhere to go, and a load is started. When LOADED arrives for this name, switchCache
        // runs again with transferEntries true and folds these entries into the map then
        // registered under the name.
        AudioCacheMap cm = getCacheMap(fileName);
        if (cm == null) {
            if (!transferEntries) {
                cache = new AudioCacheMap(getCacheSize(), deleteCallback);
            }
            cache.statusListener = statusListener;
            putCacheMap(fileName, cache);
            loadCache(fileName);
        }
        else {
            // A map taken from cacheMaps may still carry the null callbacks left by a destroyed
            // instance, so both are rebound to this instance before it is used.
            cm.deleteCallback = deleteCallback;
            cm.statusListener = statusListener;
            // Skipped when cm already is the current map, so a map is never merged into itself.
            if (transferEntries && cache != null && cm != cache) {
                cm.mergeFrom(cache);
            }
            cache = cm;
        }
        currentFileName = fileName;
    }

    /**
     * Merge and delete a just-loaded cache file.
     * @param cacheFileName name of the cache map file to be merged and deleted
     * @return true if successful
     */
    private boolean mergeLoaded(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // The current file can't be merged into itself; returning false here also suppresses
            // the LOADED broadcast.
            if (!cacheFileName.equals(currentFileName)) {
                AudioCacheMap loadedMap = getCacheMap(cacheFileName);
                if (loadedMap != null) {
                    if (loadedMap != null) {
                        loadedMap.deleteCallback = deleteCallback;
                        loadedMap.statusListener = statusListener;
                        if (loadedMap != cache && cache != null) {
                            // Direction matters: entries of the current map are merged into the
                            // loaded map, which then replaces it and is registered under
                            // currentFileName. The loaded name is removed from cacheMaps below, so
                            // only the current name keeps the merged map.
                            loadedMap.mergeFrom(cache);     // merge to the loaded map
                        }
                        cache = loadedMap;
                        putCacheMap(currentFileName, cache);    // save loadedMap under currentFileName
                    }
                    // Delete the cache file.
                    File file = getFileStreamPath(cacheFileName);
                    String filePath = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        });
                        fileDeleteTask.execute(filePath);   // delete file
                    }
                    // Do not try to reload this cache file ever again.
                    markNotFound(this, cacheFileName);

                    if (cacheFileName != null && cacheFileName.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(cacheFileName);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the cache map with the specifed name.
     * @param fileName  cache file relative path
     * @return          the cache map with that cache file name
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(fileName);
            }
        }
        return cacheMap;
    }

    /**
     * Save the cache map in memory, if it has changed, with the current cache name.
     */
    private void saveIfChanged() {
        // Saves under currentFileName; with none set, startSaver ignores the request.
        if (isChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Start the foreground notification.
     * @param notification Notification to be started in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call raises the count that onDownloadFinished lowers. All downloads share one
        // notification id, so repeated calls update the same notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Broadcast that an item with the specified URL was already in the cache.
     * @param fromUrl   URL of the audio item
     * @param filePath  Full path of the audio file
     */
    private void broadcastAlreadyInCache(String fromUrl, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that the specified cache file has been loaded.
     * @param fileName Filename of the loaded cache map. (The cache map itself has already been switched to this cache.)
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that the processing of the specified cache file has been cancelled.
     * @param fileName          name of the file
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that an item has been freshly downloaded - not from cache.
     * @param fromUrl           URL of the audio item
     * @param filePath          Full path of the downloaded audio file
     */
    final void broadcastDownloaded(String fromUrl, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that a downloaded item has been deleted.
     * Attached to this broadcast are the URL and file path of the item.
     * @param fromUrl           URL of the audio item
     * @param filePath          Full path of the downloaded audio file
     */
    final void broadcastDeleted(String fromUrl, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", fromUrl);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast that an error has occurred.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra rather than none, so receivers reading it get an empty string
        // instead of null.
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error with an error message.
     * @param fromUrl       URL of the download file
     * @param errorMessage  error message
     */
    final void broadcastErrorMessage(String fromUrl, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE", errorMessage);   // error message
        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILE", fromUrl);   // URL of file causing the error
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Check if the cache map has changed since it was last saved.
     * <em>This method is not thread-safe.</em>
     * @return True if the cache has changed.
     */
    private boolean isChanged() {

        // Strictly greater: a change and a save stamped in the same millisecond count as
        // unchanged. Both times start at zero, so an instance with no changes never saves.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles FileDownloader broadcasts for URLs in the current map or for the current cache file;
     * other finished downloads go on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUDIO_CACHE_FILENAME");
            // An event is handled if it names the current cache file or its URL is in the current
            // map; the second test lets downloads started under another file name still update the
            // map now in use.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUrl)) {
                        String filePath = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH");
                        // notifications
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUrl);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", fromUrl);
                        broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    boolean pending = false;
                    if (isCurrent || cache.containsItem(fromUrl)) {
                        String filePath = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH");
                        cache.setKeep(fromUrl, true);    // don't delete this item
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                        // A CanceledException means the PendingIntent was cancelled by its
                        // creator; it is ignored and the download still counts as done.
                        if (intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", false)) {
                            PendingIntent resultIntent = intent.getParcelableExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT");
                            if (resultIntent != null) {
                                try {
                                    resultIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isPending false. The
                        // finish count is lowered only for a download this instance tracked or one
                        // for the current cache file.
                        pending = isCurrent || isPending(fromUrl);
                        removePendingDownload(fromUrl);
                        // notifications
                        broadcastDownloaded(fromUrl, filePath); // broadcast the filepath
                        // activity tracking
                        if (pending) {
                            onDownloadFinished();
                        }
                    }
                    // Any download not for the current cache file is handed to AudioCacheUpdater,
                    // even when its URL is also in the current map and was handled above. With a
                    // null or empty cacheFileName, startUpdater does nothing.
                    if (!isCurrent) {
                        // Let AudioCacheUpdater record the download in the cache file it belongs to.
                        String filePath = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH");
                        // Intent will be passed from the downloader to the updater.
                        startUpdater(cacheFileName, fromUrl, filePath, intent);
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUrl)) {
                        long byteCount = intent.getLongExtra("net.rendavo.qisasaya.nabilalawadi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.rendavo.qisasaya.nabilalawadi.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String filePath = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH");
                        if (filePath != null) {
                            fileName = getBaseName(filePath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) byteCount, false)
                                .build();
                        // Same id as the foreground notification, so progress replaces its content
                        // instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUrl)) {
                        // notifications
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
                        boolean pending = isCurrent || isPending(fromUrl);
                        removePendingDownload(fromUrl);
                        // activity tracking
                        if (pending) {
                            onDownloadFinished();
                        }
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUrl)) {
                        // notifications
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUrl, errorMessage);
                        }
                        else {
                            broadcastError();
                        }
                        boolean pending = isCurrent || isPending(fromUrl);
                        removePendingDownload(fromUrl);
                        // activity tracking
                        if (pending) {
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    // Handles the results of AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                // Results for any other name are ignored, so a late result can't clear the flag of
                // a newer save.
                if (fileName != null && fileName.equals(savingFileName)) {
                    updateSaveTime();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.rendavo.qisasaya.nabilalawadi.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";  // now we can save again
                    // Check if a newer cache file was called for while we were saving.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // A load requested during the save starts only now, after the saver has
                        // reported back; CANCELLED and ERROR below do the same.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";  // now we can save again
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";  // now we can save again
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // Respond to AudioCacheLoader broadcasts.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.length() > 0) {
                    // Merge-and-delete loads never set loadingFileName, so it is left alone here;
                    // LOADED is broadcast only if the merge happened.
                    if (intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.MERGE_AND_DELETE", false)) {
                        if (mergeLoaded(cacheFileName)) {
                            updateChangeTime();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else if (cacheFileName.equals(currentFileName)) {
                        // Reached only by a plain load of the current file; a load that finishes
                        // after the current file has changed is ignored.
                        switchCache(cacheFileName, true);
                        if (cacheFileName != null && cacheFileName.equals(queuedFileName)) { // if it was the next file requested
                            queuedFileName = "";
                        }
                        updateChangeTime();
                        broadcastLoaded(cacheFileName);
                        loadingFileName = "";  // now we can load again
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";  // now we can load again
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                // A missing file asked for by mergeAndDelete is recorded, so it is never requested
                // again.
                if (intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else {
                    // This notification is only for the file being loaded.
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";  // now we can load again
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";  // now we can load again
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater for downloads recorded in a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String filePath = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.PATH");
                    if (intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", false)) {
                        PendingIntent resultIntent = intent.getParcelableExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT");
                        if (resultIntent != null) {
                            try {
                                resultIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The download is broadcast either way; the finish count is lowered only for a
                    // URL this instance still tracks as pending.
                    if (isPending(fromUrl)) {
                        removePendingDownload(fromUrl);
                        broadcastDownloaded(fromUrl, filePath); // broadcast the filepath
                        // activity tracking
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(fromUrl, filePath); // broadcast the filepath
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        removePendingDownload(fromUrl);
                        onDownloadFinished();
                    }
                }
            }

            if ("net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        removePendingDownload(fromUrl);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    final boolean isPending(String fromUrl) {
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused; setContentText changes this shared builder, so every later build
        // carries the last text set until it is set again. Only the first post alerts, which
        // matters for frequent progress updates.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Download tracking for foreground behavior.
    private void addPendingDownload(String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUrl);
    }

    private void removePendingDownload(String fromUrl) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUrl);
            if (pendingDownloads.isEmpty()) {
                // Dropped to null when empty; isPending and addPendingDownload both handle the
                // null set.
                pendingDownloads = null;
            }
        }
    }

    // Stop the foreground notification if there are no more active downloads.
    private void onDownloadFinished() {
        // Clamped at zero so surplus finish events can't leave the count negative. Pending changes
        // are saved before the foreground state is dropped.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.START")) {


        }

        if (action.equals("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the name and nothing is saved.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (isChanged()) {
                    saveFile(fileName);
                }
            }
            else {
                saveFile(fileName);
            }
        }

        if (action.equals("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME");
            // Same fallback for loads; loadCache ignores a null or empty name and one already
            // loading.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        }

        if (action.equals("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.SET_ITEM")) {


        }

        if (action.equals("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT");
            startDownload(fromUrl, overwrite, autoPlay, autoPlayIntent);
        }

        if (action.equals("net.rendavo.qisasaya.nabilalawadi.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI");
            deleteCache(fromUrl);
        }

        // Do not have the system restart the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The id "audio_cache" must match the channel id given to the builder in
            // getNotificationBuilder. Low importance, hidden on the lock screen, with no badge,
            // lights or vibration.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has already built a map; a fresh one replaces it only if it is
        // missing or the shared EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // Register broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset when the receiver is registered, so no save is held back by a leftover
                // name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is unregistered, so the result of this save never reaches
        // this instance and lastSaveTime is not updated. It must come before cache is cleared
        // below.
        saveIfChanged();

        // Dereferencing helps garbage collection
        if (cache != null) {
            // Maps stay reachable through the static cacheMaps after this service is destroyed, so
            // the callbacks are cleared to stop a kept map from calling into a dead instance.
            // switchCache and mergeLoaded attach them again when a map is reused.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind for later binds to this service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // return true to use the onRebind method
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Save the map to the current cache file in app internal storage, asynchronously.
     * @param fileName Name of the map filename
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Load the specified cache file in order to merge it into the current cache map and delete it.
     * @param cacheFileName name of the cache file
     */
    public final void mergeAndDelete(String cacheFileName) {
        // cacheFileName must be non-null. The "notfound_" key must match the one markNotFound
        // writes, which happens when a merge-and-delete load finds no file or after a successful
        // merge.
        if (cacheFileName.length() > 0) {
            boolean knownToBeMissing = false;
            // If this cache file was previously known to be missing, then do not attempt to load it.
            if (cacheFileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    String key = "notfound_" + cacheFileName;
                    knownToBeMissing = sharedPreferences.getBoolean(key, false);
                }
            }
            if (!knownToBeMissing) {
                // The current file can't be merged and deleted.
                if (!cacheFileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FILENAME", cacheFileName);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switch to a new cache file - possibly the same name.
     * @param newCacheFileName New filename
     */
    public final void switchTo(String newCacheFileName) {
        // newCacheFileName must be non-null. With no current file yet, the new map takes over the
        // current entries, so items added before any file was chosen are kept. Otherwise the
        // current map is stored and saved under its old name, and the new one starts without them.
        if (newCacheFileName.length() > 0) {
            if (cache != null) {
                if (newCacheFileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(newCacheFileName, true);
                    return;
                }
                putCacheMap(currentFileName, cache);
                saveFile(currentFileName);
            }
            switchCache(newCacheFileName, false);
        }
    }

    // Ask the downloader to cancel a queued or running download.
    public final void cancelDownload(String fromUrl) {
        if (cache != null) {
            if (fromUrl != null && fromUrl.length() > 0) {
                CacheItem.CacheStatus status = cache.getStatus(fromUrl);
                // Only queued or running downloads are cancelled; other states are left as they
                // are, with no broadcast.
                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                    Intent intent = new Intent("net.rendavo.qisasaya.nabilalawadi.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", fromUrl);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent); // asynchronous request
                }
            }
        }
    }

    /**
     * Start downloading an audio file from the specified URL, without overwriting and without an autoplay intent.
     * @param fromUrl           URL to download from
     * @param autoplay          if true, send the autoplay intent after the download
     */
    public final boolean download(String fromUrl, boolean autoplay) {
        return startDownload(fromUrl, false, autoplay, null);
    }

    /**
     * Start downloading an audio file from the specified URL, with an optional intent which will be dispatched when downloading finishes.
     * Broadcasts results of the download attempt.
     * Does not dispatch the autoplay intent if the file is already present in the filesystem.
     * @param fromUrl           URL to download from
     * @param overwrite         true = download even if the file is already cached
     * @param autoplay          if true, send the autoplay intent after the download
     * @param autoplayIntent    intent which will be dispatched when the download finishes
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already pending returns at once. The notification count is raised only for a
        // download that is handed to the downloader, whose result lowers it again.
        if (isPending(fromUrl)) {
            return true;
        }

        if (cache != null) {
            if (fromUrl != null && fromUrl.length() > 0) {
                // Either overwrite is set or no file is recorded. A recorded file missing from
                // disk also falls through to a fresh download.
                if (overwrite || !cache.hasFile(fromUrl)) {
                    ; // download it
                }
                else {
                    String filePath = cache.getPath(fromUrl);
                    // Found on disk: marked READY and reported, with no download and no autoplay
                    // intent sent.
                    if (new File(filePath).exists()) {
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUrl, filePath);
                        return true;
                    }
                }
                // Without a network nothing is queued and false is returned, leaving the status
                // unchanged.
                if (NetworkState.isAvailable()) {
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);
                    // Ensure the needed directories exist.
                    new File(cache.getDirectory()).mkdirs();
                    // The item records its temporary path before the request goes out, while the
                    // downloader is given the final path as TO_PATH.
                    String tempPath = cache.getTempPath(fromUrl);
                    cache.setTempPath(fromUrl, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.FROM_URI", fromUrl);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TO_PATH", cache.getPath(fromUrl));
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.ACCEPT_HEADER", "audio/*");

                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY", autoplay);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                    // bypasses the in-cache check above.
                    intent.putExtra("net.rendavo.qisasaya.nabilalawadi.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("net.rendavo.qisasaya.nabilalawadi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent); // asynchronous request
                    // Add to the list of pending downloads so we can find it again.
                    addPendingDownload(fromUrl);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Convenience method for getting the name of a file from its path.
     * @param filePath path of the file
     * @return The name of the file.
     */
    static String getBaseName(String filePath) {
        if (filePath == null) {
            return "";
        }
        // '/' is tried first and '\\' only when there is none. Examples: "a/b/c.mp3" gives
        // "c.mp3", "d\\e.mp3" gives "e.mp3", "f.mp3" is returned unchanged, and null gives "".
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            index = filePath.lastIndexOf('\\');
        }
        if (index >= 0) {
            filePath = filePath.substring(index + 1);
        }
        return filePath;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    // From PlaybackState:
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        // cache is null only after onDestroy. These accessors then return neutral values: NONE,
        // -1, empty strings, false or CacheItem.empty().
        if (cache != null) {
            return cache.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    public final void setStatus(String fromUrl, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUrl, status);
        }
    }

    public final void setKeep(String key, boolean keep) {
        if (cache != null) {
            cache.setKeep(key, keep);
        }
    }
    // From PlaybackState:
    @Override
    public final int getSeekPosition(String fromUrl) {
        if (cache != null) {
            return cache.getSeekPosition(fromUrl);
        }
        return -1;
    }

    public final void setSeekPosition(String key, int seekPosition) {
        if (cache != null) {
            cache.setSeekPosition(key, seekPosition);
        }
    }

    public final void setItemStatus(String key, int seekPosition, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(key, seekPosition, status);
        }
    }

    /**
     * Delete the downloaded file of the specified item.
     * @param fromUrl   URL of the audio item
     * @return          true if the item has a downloaded file and the network is available
     */
    public final boolean deleteCache(String fromUrl) {
        if (cache != null) {
            if (fromUrl != null && fromUrl.length() > 0) {
                // Deletion is tied to network availability: offline, nothing is deleted and false
                // is returned.
                if (NetworkState.isAvailable()) {
                    if (cache.hasFile(fromUrl)) {
                        String filePath = cache.getPath(fromUrl);
                        if (filePath != null && filePath.length() > 0) {
                            if (new File(filePath).exists()) {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // Runs after the background delete. cache is read at that
                                        // time, so after a switch the item is updated in the map
                                        // then current; after onDestroy there is none to update.
                                        if (result) {
                                            if (cache != null) {
                                                cache.setKeep(fromUrl, false);
                                                cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                                            }
                                            broadcastDeleted(fromUrl, filePath);
                                        } else {
                                            // Broadcast that an error occurred.
                                            broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                fileDeleteTask.execute(filePath);   // delete file
                            }
                            else {
                                // File already gone from disk: the item state is reset without a
                                // DELETED broadcast.
                                cache.setKeep(fromUrl, false);
                                cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                            }
                        }
                        // Also true when the recorded path is empty and nothing was touched.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get the CacheItem (with seek position and status) for the specified download.
     * @param key   URL of the file to be downloaded
     * @return      The CacheItem (with seek position and status)
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.hasFile(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getAlias(String key) {
        if (cache != null) {
            return cache.getAlias(key);
        }
        return "";
    }
}
