/*
 * Answers two yes-or-no checks: whether there is an active connected network, and whether external
 * storage is mounted for reading and writing.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the external storage can be used. Callers have no Context at hand, so
 * the running application is used.
 */
public class NetworkState {

    static boolean isAvailable() {
        // Null before the application object exists, which makes the answer false.
        Context context = ActivityThread.currentApplication();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isStorageAvailable() {
        // Storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
