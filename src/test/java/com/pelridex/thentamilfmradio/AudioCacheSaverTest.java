/*
 * Checks through AudioCacheHost that a cache saved to a private file comes back after a restart,
 * and that loading a missing or malformed file ends in ERROR. It also checks that an old file can
 * be merged into the current cache and deleted, and that destroying the service after a change
 * writes the cache file. Each test starts with AudioCacheHost.create(), which resets the host's
 * static state.
 */
package com.pelridex.thentamilfmradio;

import static com.pelridex.thentamilfmradio.AudioCacheHost.PACKAGE;
import static com.pelridex.thentamilfmradio.AudioCacheHost.action;
import static com.pelridex.thentamilfmradio.AudioCacheHost.app;
import static com.pelridex.thentamilfmradio.AudioCacheHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverTest {
    private static final String URI = "http://radio.test/a.mp3";
    private static final String LATER = "http://radio.test/later.mp3";

    private static void save(String name) throws Exception {
        // Finishes pending work and drops earlier broadcasts, so the assertion sees only what this
        // save sent.
        AudioCacheHost.run();
        AudioCacheHost.broadcasts.clear();
        AudioCacheHost.send(action("SAVE_CACHE").putExtra(PACKAGE + "extra.FILENAME", name));
        assertEquals(Arrays.asList("SAVED"), sent());
    }

    @Test
    public void saveThenSwitchCacheLoadsItBack() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        // Progress 30 checks that progress, not only status, survives the write and the read back.
        service.setItemProgressAndStatus(URI, 30, CacheItem.Status.DOWNLOADED);
        save("saved");
        assertTrue(app().getFileStreamPath("saved").exists());
        // A restart: the registry and the service start anew.
        AudioCacheService.registerCacheMap("saved", null);
        service = AudioCacheHost.create();
        service.switchCache("saved", false);
        // Added while the load runs, and kept when the loaded map becomes current.
        service.setItemStatus(LATER, CacheItem.Status.QUEUED);
        AudioCacheHost.run();
        // STATUS_CHANGE comes from setting LATER while the load runs, and LOADED follows it.
        assertEquals(Arrays.asList("STATUS_CHANGE", "LOADED"), sent());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URI).status);
        assertEquals(30, service.getItem(URI).progress);
        assertTrue(service.hasItem(LATER));
        // Compares the same object, not just equal contents: the loaded map is both registered and
        // current.
        assertTrue(AudioCacheService.getCacheMap("saved") == service.cacheMap);
    }

    @Test
    public void loadCacheErrors() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        service.switchCache("absent", false);
        AudioCacheHost.run();
        AudioCacheHost.broadcasts.clear();
        AudioCacheHost.send(action("LOAD_CACHE"));
        // No file named absent exists yet, so the load ends in ERROR.
        assertEquals(Arrays.asList("ERROR"), sent());
        try (FileWriter writer = new FileWriter(app().getFileStreamPath("absent"))) {
            // A line without tabs splits into one field, so readFrom throws IOException and the
            // load ends in ERROR again.
            writer.write("not a cache file\n");
        }
        AudioCacheHost.send(action("LOAD_CACHE"));
        // broadcasts was not cleared between the two loads, so both errors are listed.
        assertEquals(Arrays.asList("ERROR", "ERROR"), sent());
    }

    @Test
    public void mergeAnOldCacheFile() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        service.setItemStatus(URI, CacheItem.Status.DOWNLOADED);
        save("old");
        AudioCacheService.registerCacheMap("old", null);
        service = AudioCacheHost.create();
        service.setItemStatus(LATER, CacheItem.Status.QUEUED);
        // Started directly rather than through AudioCacheService, and the host still records only
        // AudioCache broadcasts.
        Intent merge = new Intent(app(), AudioCacheLoader.class).putExtra(PACKAGE + "extra.MERGE_AND_DELETE", true);
        AudioCacheHost.send(new Intent(merge).putExtra(PACKAGE + "extra.FILENAME", "old"));
        assertEquals(Arrays.asList("STATUS_CHANGE", "LOADED"), sent());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(URI).status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(LATER).status);
        assertFalse(app().getFileStreamPath("old").exists());
        // The test expects the notfound_ flag to be set for the merged file's name too.
        assertTrue(app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
        // No such file: only the flag is set.
        AudioCacheHost.send(new Intent(merge).putExtra(PACKAGE + "extra.FILENAME", "gone"));
        // The list is unchanged because the missing file adds no AudioCache broadcast.
        assertEquals(Arrays.asList("STATUS_CHANGE", "LOADED"), sent());
        assertTrue(app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone", false));
    }

    @Test
    public void savesWhenDestroyedAfterAChange() throws Exception {
        AudioCacheService service = AudioCacheHost.create();
        service.switchCache("destroyed", false);
        AudioCacheHost.run();
        service.setItemStatus(URI, CacheItem.Status.READY);
        // Taken out of running by hand, so run() does not destroy the service a second time.
        AudioCacheHost.running.remove(AudioCacheService.class.getName()).destroy();
        // Runs whatever work the destroy started before the file is read.
        AudioCacheHost.run();
        // Size 9 exceeds the single saved item, so reading evicts nothing.
        AudioCacheMap saved = new AudioCacheMap(9, null);
        saved.readFrom(new File(app().getFilesDir(), "destroyed"));
        assertTrue(saved.contains(URI));
    }
}
