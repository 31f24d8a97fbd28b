/*
 * Tests the audio cache service's downloads against a local HTTP server under Robolectric. Each
 * test binds the service through the shared support class, records local broadcasts and starts
 * download or delete requests. It then runs the helper services those requests start, either one
 * at a time or until none remain, so the test controls the order of work. The server's answer
 * decides each case: the fixed audio body, an HTML content type, or a 404. After each test, the
 * cache files are removed by generating their paths again from the same URLs.
 */
package com.pelvivio.lgulestioffln;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.pelvivio.lgulestioffln.AudioCacheService.*;
import static com.pelvivio.lgulestioffln.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest extends ServiceTestSupport {

    /**
     * Fixed 50000-byte body; the tests compare each cached file's length against it.
     */
    static final byte[] AUDIO = new byte[50000];
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port on the loopback interface, and url() reads that
        // port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.endsWith(".mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            // Paths starting with /page still get a 200 and the audio body but are labelled as
            // HTML, which the service is expected to refuse by content type.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer to send no body with the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        for (String name : new String[] {"a.mp3", "b.mp3", "page.mp3", "missing.ogg"}) {
            // The service is null in a test that never bound it; otherwise each possible cache
            // file is deleted so none carries over to the next test.
            if (service != null) new File(service.cache.generatePath(url(name))).delete();
        }
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Broadcast PendingIntent with a plain action, passed along with autoplay requests;
     * autoplaySent checks whether the service fired it.
     */
    PendingIntent autoplay() {
        return PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    boolean autoplaySent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "autoplay".equals(intent.getAction()));
    }

    @Test
    public void downloadsIntoTheCacheThenSavesIt() throws Exception {
        bindCacheService();
        listen(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_SAVED);
        // Switching to downloads.json starts a loader for it, and running that loader first makes
        // this file's cache current before any download is recorded.
        service.switchCache("downloads.json", false);
        runStartedServices();
        startCacheService(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url("a.mp3"))
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay()));
        assertTrue(service.enqueueDownload(url("b.mp3")));
        assertEquals(QUEUED, service.getCacheItem(url("b.mp3")).status);

        // Runs only the first queued helper, the download of a.mp3. Its autoplay intent fires at
        // once, but the foreground notification stays and nothing is saved because b.mp3 is still
        // pending.
        runStartedService(nextStartedService());
        assertTrue(autoplaySent());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNull(received(BROADCAST_SAVED));
        // Once b.mp3 is done too, the service leaves the foreground and saves the cache to
        // downloads.json.
        runStartedServices();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("downloads.json", received(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertNotNull(received(BROADCAST_DOWNLOADING));
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            CacheItem item = service.getCacheItem(url(name));
            assertEquals(DOWNLOADED, item.status);
            assertTrue(item.pinned);
            assertEquals(AUDIO.length, new File(item.path).length());
            // Reading the saved file back shows that the saved state matches the in-memory one.
            assertEquals(DOWNLOADED, AudioCacheLoader.read(app, "downloads.json").getItem(url(name)).status);
        }
    }

    @Test
    public void downloadsThatAreNotStartedLeaveNoForegroundNotification() {
        bindCacheService();
        listen(BROADCAST_ALREADY_IN_CACHE);
        service.enqueueDownload(url("a.mp3"));
        runStartedServices();
        // a.mp3 is already cached, so download still returns true but only broadcasts
        // ALREADY_IN_CACHE instead of starting a new helper.
        assertTrue(service.download(url("a.mp3"), false, false, null));
        idle();
        assertEquals(url("a.mp3"), received(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_FROM_URI));
        // An empty URI, and below it a missing network, both make download return false; neither
        // starts a helper nor leaves the foreground notification up.
        assertFalse(service.download("", false, false, null));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("b.mp3"), false, false, null));
        assertNull(nextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedTypeAndAnHttpErrorEndInErrorWithNoFileLeft() {
        bindCacheService();
        listen(BROADCAST_ERROR);
        service.enqueueDownload(url("page.mp3"));
        service.enqueueDownload(url("missing.ogg"));
        runStartedServices();
        // For a refused download, the error's file extra carries the reason: the content type in
        // the first case and the HTTP status in the second.
        assertEquals("text/html; charset=utf-8", broadcasts.get(0).getStringExtra(BROADCAST_EXTRA_FILE));
        assertEquals("HTTP 404", broadcasts.get(1).getStringExtra(BROADCAST_EXTRA_FILE));
        for (String name : new String[] {"page.mp3", "missing.ogg"}) {
            String path = service.getCachedFilePath(url(name));
            assertEquals(ERROR, service.getCacheItem(url(name)).status);
            // Neither the final file nor its .part file may remain.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void recordsADownloadInTheCacheFileThatItBelongsTo() throws Exception {
        bindCacheService();
        listen(BROADCAST_DOWNLOADED);
        service.switchCache("first.json", false);
        runStartedServices();
        service.download(url("b.mp3"), false, true, autoplay());
        // The download intent is taken before switching to second.json and run after it. This
        // checks that the result goes to first.json, the cache that was current when the download
        // was asked for.
        Intent download = nextStartedService();
        service.switchCache("second.json", false);
        runStartedService(download);
        runStartedServices();

        CacheItem item = AudioCacheLoader.read(app, "first.json").getItem(url("b.mp3"));
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(service.cache.generatePath(url("b.mp3")), item.path);
        assertNotNull(received(BROADCAST_DOWNLOADED));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFileAndReportsOneThatCannotBeDeleted() throws Exception {
        bindCacheService();
        listen(BROADCAST_DELETED, BROADCAST_ERROR);
        service.enqueueDownload(url("a.mp3"));
        service.enqueueDownload(url("b.mp3"));
        runStartedServices();
        String pathA = service.getCachedFilePath(url("a.mp3"));
        // Deletion ends on the main thread after background work, so the test polls for the
        // DELETED broadcast; the item is then unpinned and back to READY.
        startCacheService(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url("a.mp3")));
        waitFor(() -> received(BROADCAST_DELETED) != null);
        assertFalse(new File(pathA).exists());
        assertFalse(service.getCacheItem(url("a.mp3")).pinned);
        assertEquals(READY, service.getCacheItem(url("a.mp3")).status);

        File folder = new File(service.getCachedFilePath(url("b.mp3")));
        // Replacing b.mp3's file with a non-empty folder makes it impossible to delete as a file.
        assertTrue(folder.delete() && new File(folder, "part").mkdirs());
        // The request is still accepted; the failure arrives later as an ERROR broadcast whose
        // message names the folder's path.
        assertTrue(service.deleteCachedFile(url("b.mp3")));
        waitFor(() -> received(BROADCAST_ERROR) != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), received(BROADCAST_ERROR).getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE));
        // Removes the folder so the cleanup after the test finds nothing left over.
        new File(folder, "part").delete();
        folder.delete();
    }
}
