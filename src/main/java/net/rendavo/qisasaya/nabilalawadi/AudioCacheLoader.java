/*
 * Works on the IntentService worker thread, one request at a time. It reads the JSON map file
 * named in the intent and, unless the service is being destroyed, registers that map with
 * AudioCacheService under the same name. A broadcast always goes out, with the prefix plus LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR as its action. It echoes the file name and the merge flag so
 * the receiver knows which map it concerns. readMap is also called directly by AudioCacheUpdater.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Reads a cache map file from the app's files, registers the map with AudioCacheService and
 * reports the result with a local broadcast.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "net.rendavo.qisasaya.nabilalawadi.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "net.rendavo.qisasaya.nabilalawadi.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.rendavo.qisasaya.nabilalawadi.extra.MERGE_AND_DELETE";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = readMap(this, fileName);
            // Checked after the read, so a map read while the service is being torn down is
            // dropped instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only carried from request to broadcast, not acted on here; a missing
        // extra reads as false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the map that AudioCacheSaver.writeMap wrote under this name.
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        String text;
        try (InputStream in = new FileInputStream(file); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter matches only at the start of the input, so the whole file becomes a
            // single token; an empty file gives no token, and the JSON parse below then fails.
            text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
        JSONArray items = new JSONObject(text).getJSONArray("items");
        // The map gets the service's configured size and no delete callback. putItem does not
        // evict, so a file holding more items than that size still loads in full.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            // The keys match AudioCacheSaver.writeMap, including the "priority" key, which carries
            // the seek position in both directions.
            item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.seekPosition = o.getInt("priority");
            item.keep = o.getBoolean("keep");
            item.alias = o.getString("alias");
            // tempPath is optional, so a file without it still loads, with an empty temp path.
            item.tempPath = o.optString("tempPath", "");
            // Items are put in file order, which is the saved least-recently-used order, so the
            // access order survives a save and a reload.
            map.putItem(o.getString("url"), item);
        }
        return map;
    }
}
