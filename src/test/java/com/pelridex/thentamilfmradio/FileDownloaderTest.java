/*
 * Robolectric tests of downloads through AudioCacheService and FileDownloader against a local
 * HttpServer on a loopback port. The server always sends HALF twice as audio/mpeg, labels .html
 * paths text/html, answers /missing with 404, and pauses /slow between halves on two latches so a
 * test can act mid-transfer. Tests start downloads by intent or requestDownload and call
 * AudioCacheHost.run. They then check item status, file bytes, the cache map saved to app storage,
 * the order of non-STATUS_CHANGE broadcasts, and whether the service left the foreground.
 */
package com.pelridex.thentamilfmradio;

import static com.pelridex.thentamilfmradio.AudioCacheHost.PACKAGE;
import static com.pelridex.thentamilfmradio.AudioCacheHost.action;
import static com.pelridex.thentamilfmradio.AudioCacheHost.app;
import static com.pelridex.thentamilfmradio.AudioCacheHost.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * A complete download equals HALF + HALF. The text is ASCII, so its char length equals its
     * byte length in the Content-Length header.
     */
    private static final String HALF = "not really audio, but bytes all the same";
    /**
     * The server counts halfSent down once the first half of /slow is flushed. rest holds the
     * handler until the test releases it.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the OS pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else try (OutputStream out = exchange.getResponseBody()) {
                // Content-Length declares the full body before any bytes go out, so a transfer cut
                // short is visibly incomplete.
                exchange.sendResponseHeaders(200, HALF.length() * 2);
                out.write(HALF.getBytes());
                out.flush();
                if (path.startsWith("/slow")) {
                    halfSent.countDown();
                    rest.await();
                }
                out.write(HALF.getBytes());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Releasing rest first lets a handler still blocked on /slow finish rather than stay
        // parked as the server stops.
        rest.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsThenSavesAfterTheLast() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        // Switching to the "downloads" cache is drained and its broadcasts cleared, so the list
        // below holds only download traffic.
        service.switchCache("downloads", false);
        AudioCacheHost.run();
        AudioCacheHost.broadcasts.clear();
        // One download starts by intent, the other by direct request. SAVED appears once, only
        // after the second DOWNLOADED, so the map is written after the last download in the queue.
        AudioCacheHost.start(action("DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", url("/a.mp3")));
        assertTrue(service.requestDownload(url("/b.mp3")));
        AudioCacheHost.run();
        // A fresh map reads the file the service persisted, proving both items were saved as
        // cached.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.readFrom(app().getFileStreamPath("downloads"));
        for (String uri : new String[]{url("/a.mp3"), url("/b.mp3")}) {
            CacheItem item = service.getItem(uri);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.cached);
            assertArrayEquals((HALF + HALF).getBytes(), Files.readAllBytes(new File(item.path).toPath()));
            assertTrue(saved.isCached(uri));
        }
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED", "SAVED"), withoutStatusChanges());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Cached with its file: answered at once, and no foreground is held for it.
        AudioCacheHost.broadcasts.clear();
        // A cached item with its file is answered with ALREADY_IN_CACHE and set to READY. No
        // download runs and the foreground stays stopped.
        assertTrue(service.requestDownload(url("/a.mp3")));
        AudioCacheHost.run();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), withoutStatusChanges());
        assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static List<String> withoutStatusChanges() {
        List<String> list = new ArrayList<>(sent());
        list.removeAll(Arrays.asList("STATUS_CHANGE"));
        return list;
    }

    @Test
    public void refusedDownloads() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        assertTrue(service.requestDownload(url("/page.html")));
        assertTrue(service.requestDownload(url("/missing.mp3")));
        AudioCacheHost.run();
        // An HTML content type and a 404 are both refused. Each still broadcasts DOWNLOADING
        // first, then ERROR, and leaves no file behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), withoutStatusChanges());
        for (String uri : new String[]{url("/page.html"), url("/missing.mp3")}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URI is refused outright. So is any URI once the active network is cleared, and
        // neither starts the foreground.
        assertFalse(service.requestDownload(""));
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(url("/a.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoplaySendsTheIntentOnceDownloaded() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheHost.send(action("DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", url("/a.mp3"))
                .putExtra(PACKAGE + "extra.AUTOPLAY", true).putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", play));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("/a.mp3")).status);
        // Once downloaded, the AUTOPLAY_INTENT PendingIntent is fired, and it is the first
        // broadcast the app records.
        assertEquals("play", shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        service.switchCache("before", false);
        assertTrue(service.requestDownload(url("/a.mp3")));
        // The cache is switched while the download is still queued. The result then goes to the
        // "before" file, not the current map, which no longer has the item.
        service.switchCache("after", false);
        AudioCacheHost.run();
        assertTrue(sent().contains("DOWNLOADED"));
        assertFalse(service.hasItem(url("/a.mp3")));
        AudioCacheMap before = new AudioCacheMap(9, null);
        before.readFrom(app().getFileStreamPath("before"));
        assertTrue(before.isCached(url("/a.mp3")));
        assertTrue(new File(before.getPath(url("/a.mp3"))).exists());
    }

    @Test
    public void downloaderDestroyedMidDownload() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        assertTrue(service.requestDownload(url("/slow.mp3")));
        // requestDownload only queues a start of FileDownloader. Here that intent is taken and
        // started by hand.
        AudioCacheHost.start(shadowOf(app()).getNextStartedService());
        halfSent.await();
        // The downloader is destroyed after the first half has arrived, and the server is released
        // only afterwards. This makes the item CANCELLED, removes its partial file and stops the
        // foreground.
        AudioCacheHost.running.remove(FileDownloader.class.getName()).destroy();
        rest.countDown();
        AudioCacheHost.run();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url("/slow.mp3")).status);
        assertFalse(new File(service.getItemPath(url("/slow.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
