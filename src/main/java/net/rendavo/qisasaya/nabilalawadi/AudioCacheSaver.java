/*
 * Each request names a cache map file. The worker thread takes the map AudioCacheService holds
 * under that name, turns it into a JSON object with an "items" array, and writes it to the private
 * app file of that name, replacing the old contents. The service goes to the foreground as soon as
 * it is created. Every request ends with a broadcast carrying the file name, with the prefix plus
 * SAVED, CANCELLED or ERROR as its action. writeMap is shared with AudioCacheUpdater, and its
 * format is what AudioCacheLoader.readMap expects.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map registered with AudioCacheService under a file name to that file in the
 * app's files, and reports the result with a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "net.rendavo.qisasaya.nabilalawadi.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "net.rendavo.qisasaya.nabilalawadi.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any request is handled, so the foreground call comes as soon as
        // the service exists.
        startForeground(this);
    }

    /**
     * Started with startForegroundService, a cache worker must go to the foreground at once.
     */
    static void startForeground(android.app.Service service) {
        // The notification id comes from an id resource and the channel id is "audio_cache";
        // AudioCacheUpdater shows this same notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so a name with no registered map also reports ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, fileName, map);
                // The file is already written when CANCELLED is reported; the flag changes only
                // the broadcast.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // getItems returns a copy, so the map's lock is not held while the JSON is built, and the
        // least-recently-used order is written as it stands.
        for (Map.Entry<String, CacheItem> entry : map.getItems().entrySet()) {
            CacheItem item = entry.getValue();
            // The seek position goes under the "priority" key, which readMap reads back into
            // seekPosition.
            items.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
                    .put("priority", item.seekPosition).put("keep", item.keep)
                    .put("alias", item.alias).put("tempPath", item.tempPath));
        }
        byte[] data = new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE truncates any previous file of this name when it is opened.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }
}
