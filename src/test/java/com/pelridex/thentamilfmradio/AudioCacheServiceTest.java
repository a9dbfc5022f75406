/*
 * Robolectric tests of AudioCacheService, driven both by direct calls and by action intents, that
 * check item state, listener callbacks and the broadcasts the service sends. The cachedFile helper
 * creates a real empty file in the cache directory, records its path in cacheMap and pins the
 * item, so the item counts as cached with a file behind it. Tests call AudioCacheHost.run to drain
 * queued work before asserting. sent() lists the broadcast actions in order, and the intent at the
 * same index in broadcasts carries that broadcast's extras.
 */
package com.pelridex.thentamilfmradio;

import static com.pelridex.thentamilfmradio.AudioCacheHost.PACKAGE;
import static com.pelridex.thentamilfmradio.AudioCacheHost.action;
import static com.pelridex.thentamilfmradio.AudioCacheHost.app;
import static com.pelridex.thentamilfmradio.AudioCacheHost.broadcasts;
import static com.pelridex.thentamilfmradio.AudioCacheHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = "http://radio.test/a.mp3";

    /** A cached item whose file exists in the cache directory. */
    private static File cachedFile(AudioCacheService service, String uri) throws Exception {
        File file = new File(service.getCacheDirectory(), AudioCacheService.getFileName(uri));
        file.getParentFile().mkdirs();
        // createNewFile must report a new file, so a file left over from elsewhere fails the test
        // instead of being reused.
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(uri, file.getPath());
        // Both the path and the pinned flag are needed: the path gives deleteItem a file to
        // remove, and the pin makes isCachedOnDisk true.
        service.setItemPinned(uri, true);
        return file;
    }

    @Test
    public void startAndBoundItemEdits() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        // The START action answers START_NOT_STICKY and must have created the "audio_cache"
        // notification channel.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(action("START"), 0, 9));
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        bound.setStatusListener(new CacheStatusListener.StatusCallback() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                heard.add(uri + " " + status);
            }
        });
        // Two edits happen here, but only the first changes the status. The listener and the
        // broadcasts each see exactly one DOWNLOADING, so a progress-only update notifies nobody.
        bound.setItemProgressAndStatus(URI, 40, CacheItem.Status.DOWNLOADING);
        bound.setItemProgress(URI, 50);
        AudioCacheHost.run();
        assertEquals(Arrays.asList(URI + " DOWNLOADING"), heard);
        assertEquals(Arrays.asList("STATUS_CHANGE"), sent());
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra(PACKAGE + "extra.STATUS"));
        assertEquals(URI, broadcasts.get(0).getStringExtra(PACKAGE + "extra.FILE"));
        assertTrue(bound.hasItem(URI));
        assertEquals(URI, bound.getItemKey(URI));
        // Progress reflects the later edit, 50, over the earlier 40.
        assertEquals(50, bound.getItem(URI).progress);
        // With no pin the item is not cached on disk. Pinning alone turns this true, even with no
        // file created.
        assertFalse(bound.isCachedOnDisk(URI));
        bound.setItemPinned(URI, true);
        assertTrue(bound.isCachedOnDisk(URI));
        // An unknown URI answers as no item.
        assertFalse(bound.hasItem("http://radio.test/none"));
        // A miss yields an empty path and an item with an empty key rather than null.
        assertEquals("", bound.getItemPath("http://radio.test/none"));
        assertEquals("", bound.getItem("http://radio.test/none").key);
    }

    @Test
    public void deleteItem() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        File file = cachedFile(service, URI);
        // Deleting a cached item removes its file and broadcasts STATUS_CHANGE, then DELETED,
        // whose TO_PATH names the removed file. The item stays in the map, reset to READY.
        AudioCacheHost.send(action("DELETE").putExtra(PACKAGE + "extra.FROM_URI", URI));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), sent());
        assertEquals(file.getPath(), broadcasts.get(1).getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
        assertFalse(service.isCachedOnDisk(URI));
        // Not cached, or unknown: nothing to delete.
        assertFalse(service.deleteItem(URI));
        assertFalse(service.deleteItem("http://radio.test/none"));
        // Cached, but the file is gone already: reset with no broadcast.
        service.setItemPinned(URI, true);
        service.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
        // Deletion still reports success here. Run then adds two STATUS_CHANGE broadcasts, one per
        // status edit, and no DELETED.
        assertTrue(service.deleteItem(URI));
        AudioCacheHost.run();
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED", "STATUS_CHANGE", "STATUS_CHANGE"), sent());
        assertEquals(CacheItem.Status.READY, service.getItem(URI).status);
        assertFalse(service.isCachedOnDisk(URI));
        // Offline.
        service.setItemPinned(URI, true);
        // Clearing the active network makes deleteItem refuse even a pinned item.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.deleteItem(URI));
    }

    @Test
    public void leastRecentlyUsedItemsDroppedPastSize() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        File file = cachedFile(service, URI);
        String gone = "http://radio.test/gone.mp3";
        // The second item keeps its map entry but loses its file, so evicting it fails.
        assertTrue(cachedFile(service, gone).delete());
        // Adding getDefaultCacheSize fresh items puts the map two over its size. The two oldest,
        // URI and gone, are dropped, while "…/0" survives.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://radio.test/" + i, CacheItem.Status.READY);
        }
        AudioCacheHost.run();
        assertFalse(service.hasItem(URI));
        assertFalse(service.hasItem(gone));
        assertTrue(service.hasItem("http://radio.test/0"));
        assertFalse(file.exists());
        List<String> others = new ArrayList<>(sent());
        // With status changes filtered out, only the real file gives DELETED and only the missing
        // one gives ERROR.
        others.removeAll(Arrays.asList("STATUS_CHANGE"));
        assertEquals(Arrays.asList("DELETED", "ERROR"), others);
        Intent deleted = broadcasts.get(sent().indexOf("DELETED"));
        assertEquals(file.getPath(), deleted.getStringExtra(PACKAGE + "extra.TO_PATH"));
        Intent error = broadcasts.get(sent().indexOf("ERROR"));
        // The error text is "Unable to delete " followed by the path of the file that was not
        // there.
        assertEquals("Unable to delete " + new File(service.getCacheDirectory(), "gone.mp3"), error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
    }
}
