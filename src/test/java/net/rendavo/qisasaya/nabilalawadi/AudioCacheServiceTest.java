/*
 * Drives AudioCacheService inside a Robolectric app the way the screens do. Each test starts the
 * services, binds the cache and records its broadcasts, then downloads, cancels, deletes, saves or
 * changes status by intent or direct call. It then waits for the matching broadcast before
 * checking the stored file, the item status and that the foreground notification has ended.
 * Episode audio comes from StubHost, and the cancel test also runs its own slow HTTP server. The
 * heard list is shared state: waits match on action plus one extra, so a test clears it when an
 * earlier broadcast must not satisfy a later wait.
 */
package net.rendavo.qisasaya.nabilalawadi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache service's actions and broadcasts: startService adds "action." and the
     * waits add "broadcast.".
     */
    private static final String AC = "net.rendavo.qisasaya.nabilalawadi.AudioCache.";
    /**
     * Prefix of the downloader's PROGRESS and CANCELLED broadcasts, which only the cancel test
     * awaits.
     */
    private static final String FD = "net.rendavo.qisasaya.nabilalawadi.FileDownloader.broadcast.";
    /**
     * Prefix of every intent extra, so FROM_URI is read and written as X + "FROM_URI".
     */
    private static final String X = "net.rendavo.qisasaya.nabilalawadi.extra.";
    /**
     * Served by StubHost; EPISODE1's stored bytes are compared with
     * stubs/podcast31198/episode1.wav.
     */
    private static final String EPISODE1 = StubHost.url("podcast31198/episode1.wav");
    private static final String EPISODE2 = StubHost.url("podcast31198/episode2.wav");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast heard since startAndBind, in arrival order.
     */
    private List<Intent> heard;
    /**
     * Replaced when a test restarts the app through startAndBind.
     */
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Started before the services so that the episode URLs answer once downloads begin.
        StubHost.start();
        startAndBind();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    // As a new process: the services created, the cache bound as the screens bind it, its broadcasts heard.
    private void startAndBind() {
        AppHost.start(AudioService.class, AudioCacheService.class);
        service = AppHost.bind(AudioCacheService.class);
        String broadcast = AC + "broadcast.";
        // Hears every broadcast any test awaits, including the downloader's CANCELLED and
        // PROGRESS.
        heard = AppHost.hear(broadcast + "DOWNLOADED", broadcast + "ALREADY_IN_CACHE", broadcast + "ERROR",
                broadcast + "DELETED", broadcast + "LOADED", broadcast + "SAVED", broadcast + "STATUS_CHANGE",
                FD + "CANCELLED", FD + "PROGRESS");
    }

    /**
     * Returns the first heard intent with this action whose X-prefixed extra equals value, or
     * null; it scans a copy so that a broadcast added during the scan cannot disturb the loop.
     */
    private Intent heard(String action, String extra, String value) {
        for (Intent intent : new ArrayList<>(heard)) {
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(X + extra))) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String action, String extra, String value) {
        // Pumps the app for at most 15000 ms until a match is heard, then returns it.
        AppHost.runUntil(() -> heard(action, extra, value) != null, 15000);
        return heard(action, extra, value);
    }

    /**
     * Sends what a screen sends: an action under AC + "action." and the episode URL as FROM_URI.
     */
    private void startService(String action, String url) {
        app.startService(new Intent(AC + "action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url));
    }

    /**
     * If download returns false, the test fails before any wait.
     */
    private void download(String url) {
        assertTrue(service.download(url, false));
        await(AC + "broadcast.DOWNLOADED", "FROM_URI", url);
    }

    @Test
    public void downloadIntentStoresTheEpisodeOnceAndEndsTheNotification() throws Exception {
        startService("DOWNLOAD", EPISODE1);
        await(AC + "broadcast.DOWNLOADED", "FROM_URI", EPISODE1);
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcast31198/episode1.wav").toPath()),
                Files.readAllBytes(new File(service.getFilePath(EPISODE1)).toPath()));
        assertTrue(service.isDownloaded(EPISODE1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A repeat request for a cached URL must answer ALREADY_IN_CACHE instead of downloading,
        // and must still leave no foreground notification.
        startService("DOWNLOAD", EPISODE1);
        await(AC + "broadcast.ALREADY_IN_CACHE", "FROM_URI", EPISODE1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAskedBeforeTheCacheFileIsChosenIsKept() {
        startService("DOWNLOAD", EPISODE1);  // the screen is not bound yet
        // Lets the start command run before switchTo, so the request is pending while no cache
        // file is chosen.
        AppHost.pump(0);
        service.switchTo("audio_cache.dat");  // as the screen does once bound
        await(AC + "broadcast.DOWNLOADED", "FROM_URI", EPISODE1);
        assertTrue(service.isDownloaded(EPISODE1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentAfterTheDownload() {
        // Collects test.PLAY broadcasts, the action of the PendingIntent given to startDownload.
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        // With the third argument true, the PendingIntent must fire exactly once after DOWNLOADED.
        assertTrue(service.startDownload(EPISODE1, false, true,
                PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE)));
        await(AC + "broadcast.DOWNLOADED", "FROM_URI", EPISODE1);
        AppHost.runUntil(() -> played.size() == 1, 2000);
    }

    @Test
    public void anEpisodeFileRemovedOutsideTheAppIsFetchedAgain() {
        download(EPISODE1);
        File file = new File(service.getFilePath(EPISODE1));
        // The file is removed directly while the cache entry for it remains.
        assertTrue(file.delete());
        // Without this, the next await would match the first DOWNLOADED at once.
        heard.clear();
        startService("DOWNLOAD", EPISODE1);
        await(AC + "broadcast.DOWNLOADED", "FROM_URI", EPISODE1);
        // The same path is filled again, so the entry keeps its file path.
        assertTrue(file.exists());
    }

    @Test
    public void failedDownloadsReportTheirErrorAndKeepNothing() {
        // A missing episode and an HTML page must both end in ERROR, with an empty cache directory
        // and no foreground notification.
        for (String path : new String[] {"podcast31198/missing.wav", "index.html"}) {
            String url = StubHost.url(path);
            startService("DOWNLOAD", url);
            // Errors carry the URL in the FILE extra, not FROM_URI.
            Intent error = await(AC + "broadcast.ERROR", "FILE", url);
            assertFalse(error.getStringExtra(X + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(url));
            assertFalse(service.isDownloaded(url));
            assertEquals(0, new File(service.getCacheDirectory()).list().length);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        // a host that trickles its audio, so the download is still running when it is cancelled
        HttpServer slowHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends 1000 blocks of 1024 bytes, 10 ms apart, so the body takes over ten seconds; a
        // failed write ends the handler once the client disconnects.
        slowHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Length 0 selects chunked encoding, so no total size is announced.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // shutdownNow in the finally block interrupts a handler still sleeping between blocks.
        ExecutorService handlers = Executors.newSingleThreadExecutor();
        slowHost.setExecutor(handlers);
        slowHost.start();
        // The server listens on an ephemeral loopback port, so the URL is built from the port
        // actually assigned.
        String running = "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/long.wav";
        try {
            // The slow download is requested first, so EPISODE2 is the queued one when both are
            // cancelled.
            assertTrue(service.download(running, false));
            assertTrue(service.download(EPISODE2, false));
            await(FD + "PROGRESS", "FROM_URI", running);  // its first bytes are in
            service.cancelDownload(EPISODE2);
            service.cancelDownload(running);

            for (String url : new String[] {EPISODE2, running}) {
                await(FD + "CANCELLED", "FROM_URI", url);
                assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(url));
                assertFalse(service.isDownloaded(url));
            }
            // Neither cancelled download may leave a partial file.
            assertEquals(0, new File(service.getCacheDirectory()).list().length);
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            slowHost.stop(0);
            handlers.shutdownNow();
        }
    }

    @Test
    public void deleteIntentRemovesADownloadedEpisode() {
        download(EPISODE1);
        File file = new File(service.getFilePath(EPISODE1));
        // DELETE by intent must remove the file and clear the downloaded state.
        startService("DELETE", EPISODE1);
        await(AC + "broadcast.DELETED", "FROM_URI", EPISODE1);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(EPISODE1));

        download(EPISODE2);     // its delete ends after the service is destroyed
        File second = new File(service.getFilePath(EPISODE2));
        // deleteCache must accept the delete, and its DELETED broadcast must still arrive after
        // onDestroy.
        assertTrue(service.deleteCache(EPISODE2));
        service.onDestroy();
        await(AC + "broadcast.DELETED", "FROM_URI", EPISODE2);
        assertFalse(second.exists());
    }

    @Test
    public void savedCachesComeBackInANewInstanceAndMergeAsTheScreensAsk() {
        // Builds the second cache file: EPISODE2 exists only here, while EPISODE1 also appears in
        // audio_cache.dat, whose state the merge must keep.
        service.switchTo("Podcast31198_cache.dat");
        service.setItemStatus(EPISODE2, 777, CacheItem.CacheStatus.PAUSED);
        service.setItemStatus(EPISODE1, 1000, CacheItem.CacheStatus.PAUSED);  // older than below
        service.switchTo("audio_cache.dat");  // saves the old file
        // After setKeep the entry counts as downloaded, and the reload must keep that along with
        // its path.
        service.setKeep(EPISODE1, true);
        service.setItemStatus(EPISODE1, 1234, CacheItem.CacheStatus.STOPPED);
        String path = service.getFilePath(EPISODE1);
        AudioCacheService.saveCache(app, service);
        await(AC + "broadcast.SAVED", "FILENAME", "audio_cache.dat");  // the saver writes in order

        // Stopping and rebinding acts as a new process, so only what reached the files can come
        // back.
        AppHost.stop();
        service = null;
        startAndBind();
        service.switchTo("audio_cache.dat");
        // Both files must report LOADED before the merged state is checked.
        service.mergeAndDelete("Podcast31198_cache.dat");
        await(AC + "broadcast.LOADED", "FILENAME", "audio_cache.dat");
        await(AC + "broadcast.LOADED", "FILENAME", "Podcast31198_cache.dat");
        // EPISODE1 keeps the audio_cache.dat state, STOPPED at 1234, rather than PAUSED at 1000.
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus(EPISODE1));
        assertEquals(1234, service.getSeekPosition(EPISODE1));
        assertEquals(path, service.getFilePath(EPISODE1));
        assertTrue(service.isDownloaded(EPISODE1));
        assertEquals(CacheItem.CacheStatus.PAUSED, service.getStatus(EPISODE2));
        assertEquals(777, service.getSeekPosition(EPISODE2));
        // The merged file must be deleted within five seconds.
        AppHost.runUntil(() -> !app.getFileStreamPath("Podcast31198_cache.dat").exists(), 5000);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsSavedNextTime() throws Exception {
        service.switchTo("audio_cache.dat");
        service.setItemStatus(EPISODE1, 1000, CacheItem.CacheStatus.PAUSED);
        AppHost.pump(100);
        AudioCacheService.saveCache(app, service);
        Intent save = shadowOf(app).getNextStartedService();    // the saver writes the file now...
        // Runs the saver directly on the test thread, so the file is written now, holding only
        // EPISODE1's change.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The short sleep puts the change below later in time than the write.
        Thread.sleep(5);
        service.setItemStatus(EPISODE2, 2000, CacheItem.CacheStatus.PAUSED);   // ...and reports after this change
        await(AC + "broadcast.SAVED", "FILENAME", "audio_cache.dat");
        // A second save must start the saver again, because EPISODE2's change came after the
        // write; a skipped save leaves no started service.
        AudioCacheService.saveCache(app, service);
        Intent again = shadowOf(app).getNextStartedService();
        assertNotNull("the change is still unsaved", again);
        assertEquals(AudioCacheSaver.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void statusChangesAreBroadcastWithUrlAndStatus() {
        service.switchTo("audio_cache.dat");
        // The status name must be broadcast in STATUS, with the URL in FILE.
        service.setStatus(EPISODE1, CacheItem.CacheStatus.PLAYING);
        assertEquals("PLAYING", await(AC + "broadcast.STATUS_CHANGE", "FILE", EPISODE1).getStringExtra(X + "STATUS"));
    }

    @Test
    public void withoutNetworkNothingIsDownloadedOrDeleted() {
        // Marked kept while still online, so the delete below has something to refuse.
        service.setKeep(EPISODE1, true);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // An offline download is refused at once: no status, no started service and no foreground
        // notification.
        assertFalse(service.download(EPISODE2, false));
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus(EPISODE2));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Delete is refused offline too, and the kept episode stays downloaded.
        assertFalse(service.deleteCache(EPISODE1));
        assertTrue(service.isDownloaded(EPISODE1));
    }
}
