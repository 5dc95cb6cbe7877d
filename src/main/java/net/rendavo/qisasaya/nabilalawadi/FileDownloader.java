/*
 * Runs every download on one single-thread executor, so downloads happen one after another in
 * request order. Each URL has an AtomicInteger in downloads that moves from QUEUED to RUNNING, or
 * from either of them to CANCELLED. The worker and a CANCEL request race on that value, and
 * whichever wins reports the outcome through finish(). finish() also drops the URL and stops the
 * service when no URL is left.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;

/**
 * Downloads files over HTTP, one at a time, into a temporary file that is renamed when complete.
 * It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR with local broadcasts, and a
 * CANCEL intent stops a queued or running download of a URL.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "net.rendavo.qisasaya.nabilalawadi.extra.";
    private static final String BROADCAST = "net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "net.rendavo.qisasaya.nabilalawadi.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL = 500L;
    private static final int QUEUED = 0, RUNNING = 1, CANCELLED = 2;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();  // url -> QUEUED, RUNNING or CANCELLED
    /**
     * Passed to stopSelf, which stops the service only if no newer start request has arrived.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            AtomicInteger state = url != null ? downloads.get(url) : null;
            // A queued download never starts and is reported here; a running one stops at its next read.
            if (state != null && state.getAndSet(CANCELLED) == QUEUED) {
                finish(url, result(intent, "CANCELLED"));
            }
        } else if (url != null && !downloads.containsKey(url)) {
            final AtomicInteger state = new AtomicInteger(QUEUED);
            downloads.put(url, state);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Fails when a CANCEL came first; that request already called finish, so the
                    // URL is not reported twice.
                    if (state.compareAndSet(QUEUED, RUNNING)) {
                        finish(url, download(intent, url, state));
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Discards tasks that have not started, which then send no final broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Synchronized so the removal, the broadcast and the empty check happen as one step when the
     * main thread and the worker both finish URLs.
     */
    private synchronized void finish(String url, Intent result) {
        downloads.remove(url);
        send(result);
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A broadcast that carries every extra of the request.
     */
    private static Intent result(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, FROM_URI included, lets receivers tell downloads apart.
        broadcast.putExtras(request);
        return broadcast;
    }

    private Intent error(Intent request, String message) {
        return result(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message);
    }

    private Intent download(Intent request, String url, AtomicInteger state) {
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing file counts as done unless OVERWRITE is set; no DOWNLOADING broadcast is
        // sent in that case.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            return result(request, "DOWNLOADED");
        }
        send(result(request, "DOWNLOADING"));
        // Bytes go to "<target>.part", and the target name is given to the file only after the
        // last byte is written.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200 ends as ERROR, with the code in the message, before anything
                // is written.
                return error(request, getString(R.string.error_download_failed, code));
            }
            String type = connection.getContentType();
            // Keeps only the media type in lower case: "Audio/MPEG; charset=x" gives "audio/mpeg",
            // and no header gives "".
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mime)) {
                return error(request, getString(R.string.error_unacceptable_type, mime));
            }
            // -1 when the server sends no length; progress then reports TOTAL_BYTES as 0.
            long total = connection.getContentLength();
            long received = 0;
            long lastReport = 0;
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk of up to 16384 bytes; the Runnable passes the
                    // returned CANCELLED result to finish().
                    if (state.get() == CANCELLED) {
                        temp.delete();
                        return result(request, "CANCELLED");
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported; after that
                    // there is at most one PROGRESS every 500 ms, e.g. chunks at 0, 200 and 600 ms
                    // report the first and the third.
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        send(result(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
                    }
                }
            }
            // renameTo returns false instead of throwing; the IOException routes that case through
            // the same cleanup and ERROR path.
            if (!temp.renameTo(target)) {
                throw new IOException(getString(R.string.error_unable_to_save_file, target.getPath()));
            }
            return result(request, "DOWNLOADED");
        } catch (IOException e) {
            temp.delete();
            String message = e.getMessage();
            // Some IOExceptions carry no message, so the exception's own text is used instead.
            return error(request, message != null ? message : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
