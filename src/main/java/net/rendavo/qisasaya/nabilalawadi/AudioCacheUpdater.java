/*
 * Marks one URL in a named cache map as kept and DOWNLOADED, then writes that map file again. It
 * uses the map AudioCacheService holds for the name when there is one, so the change shows in
 * memory too. Otherwise it reads the file, or starts an empty map when no file exists. A broadcast
 * with the prefix plus SAVED, CANCELLED or ERROR as its action echoes the request's key, path,
 * autoplay flag and autoplay PendingIntent.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file other than the current one: the item is kept and
 * marked downloaded, and the file is written again.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "net.rendavo.qisasaya.nabilalawadi.AudioCacheUpdater.broadcast.";
    /**
     * The shared prefix of every extra name: AUDIO_CACHE_FILENAME, KEY, PATH, AUTOPLAY and
     * AUTOPLAY_INTENT.
     */
    private static final String EXTRA = "net.rendavo.qisasaya.nabilalawadi.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file falls back to an empty map; any other read failure ends
                    // as ERROR.
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // Either call creates the entry if needed; once keep is true, eviction never removes
            // this entry.
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // When cancelled, a registered map has already been changed in memory, but its file is
            // not written.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.writeMap(this, fileName, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        // These values are not used here; they are passed through so the receiver can act on the
        // finished download.
        broadcast.putExtra(EXTRA + "PATH", intent.getStringExtra(EXTRA + "PATH"));
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
