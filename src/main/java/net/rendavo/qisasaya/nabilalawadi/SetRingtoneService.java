/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, asset folder
 * and sound type from the prefixed extras and copies the audio. It then inserts the copy into the
 * media store with the flag for that type and sets the returned URI as the system default for that
 * type. The result action is the prefix plus the outcome; any I/O or runtime failure, or an insert
 * that returns null, produces the error action.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio to the shared sound folders and makes it the phone's ringtone,
 * notification sound or alarm sound. Reports RINGTONE_SET or ERROR with a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of both the extra keys and the two result actions, so senders and receivers must
     * build them from the same string.
     */
    private static final String PREFIX = "net.rendavo.qisasaya.nabilalawadi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone, which also makes copy choose the ringtones
        // folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that a null URI from the insert, which throws nothing, still reports
        // an error.
        String result = "ERROR";
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one flag is true for the three standard types; any other type sets all three
            // false, yet its copy still goes to the ringtones folder.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The media store table is chosen from the file's path, so a copy on external storage
            // lands in the external audio table.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their filters, because a filter rejects an
        // intent carrying a category it does not list.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the item's bytes to a file named after the base name of its URI in the public folder
     * for the type, overwriting any file of that name, and returns the file.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result is ignored; if the folder cannot be made, opening the FileOutputStream below
        // throws instead.
        dir.mkdirs();
        File file = new File(dir, AudioCacheService.getBaseName(item.uri));
        // An asset is opened relative to the folder when one is given, e.g. folder "a" and uri
        // "b.mp3" open "a/b.mp3"; remote items are fetched by URL and all others are read as local
        // file paths.
        InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream()
                : new FileInputStream(item.uri);
        // The input is already open, so taking it into the try-with-resources ensures it closes
        // even when creating the output file fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            // Copies in 16 KB chunks until read reports no more bytes.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
