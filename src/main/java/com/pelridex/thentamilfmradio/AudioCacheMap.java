package com.pelridex.thentamilfmradio;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by URI, least recently used first. Holding at most the size it is made
 * with, it drops the least recently used item when one more is added, deletes that item's file if
 * it is cached and reports the result through deleteListener. Synchronized, since AudioCacheSaver
 * and AudioCacheUpdater work on a map off the main thread.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleteResult(String str, String path, boolean z);
    }

    CacheStatusListener.StatusCallback statusListener;
    DeleteCallback deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteListener = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> entry) {
                if (size() <= size) {
                    return false;
                }
                final CacheItem item = entry.getValue();
                if (item.cached && item.path.length() > 0) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean z) {
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onDeleteResult(item.key, item.path, z);
                            }
                        }
                    }).execute(item.path);
                }
                return true;
            }
        };
    }

    /**
     * The item of a URI, added when it is not there yet.
     */
    private CacheItem item(String str) {
        CacheItem item = this.items.get(str);
        if (item == null) {
            item = new CacheItem(str);
            this.items.put(str, item);
        }
        return item;
    }

    synchronized boolean contains(String str) {
        return this.items.containsKey(str);
    }

    synchronized CacheItem getItem(String str) {
        CacheItem item = this.items.get(str);
        return item != null ? item : CacheItem.empty();
    }

    String getKey(String str) {
        return getItem(str).key;
    }

    String getPath(String str) {
        return getItem(str).path;
    }

    boolean isCached(String str) {
        return getItem(str).cached;
    }

    synchronized void setPath(String str, String path) {
        item(str).path = path;
    }

    synchronized void setCached(String str, boolean z) {
        item(str).cached = z;
    }

    synchronized void setProgress(String str, int i) {
        item(str).progress = i;
    }

    synchronized void setStatus(String str, CacheItem.Status bVar) {
        item(str).status = bVar;
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(str, bVar);
        }
    }

    synchronized void setProgressAndStatus(String str, int i, CacheItem.Status bVar) {
        item(str).progress = i;
        setStatus(str, bVar);
    }

    /**
     * Puts the other map's items into this one; where both hold a URI, the other's item wins.
     */
    synchronized void mergeFrom(AudioCacheMap audioCacheMap) {
        synchronized (audioCacheMap) {
            this.items.putAll(audioCacheMap.items);
        }
    }

    /**
     * The folder that downloads go to.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A file in getDirectory() named after the URI's last segment.
     */
    String createPath(String str) {
        return new File(getDirectory(), AudioCacheService.getFileName(str)).getPath();
    }

    /**
     * Writes the cache file: a line an item, least recently used first, with key, path, cached,
     * status and progress separated by tabs.
     */
    synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (CacheItem item : this.items.values()) {
                writer.write(item.key + '\t' + item.path + '\t' + item.cached + '\t' + item.status.name() + '\t' + item.progress + '\n');
            }
        }
    }

    /**
     * Reads a file written by writeTo into this map. A malformed line throws IOException or
     * IllegalArgumentException.
     */
    synchronized void readFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed cache line: " + line);
                }
                CacheItem item = item(fields[0]);
                item.path = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
        }
    }
}
