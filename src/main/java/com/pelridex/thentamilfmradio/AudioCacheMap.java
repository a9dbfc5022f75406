/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap, so every lookup through get
 * moves that URI to the most recently used end, and writeTo saves items in that order. Setters
 * create an item on first use through item(), and setStatus also tells statusListener. readFrom
 * and writeTo turn the map into a tab-separated text file and back, and mergeFrom folds another
 * map in. Every method that touches items is either synchronized on the map or calls one that is.
 */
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
    /**
     * Built with size 0, so removeEldestEntry evicts any item the moment it is put, and the map
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    CacheStatusListener.StatusCallback statusListener;
    DeleteCallback deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteListener = deleteCallback;
        // The third argument, true, selects access order, which makes the eldest entry the least
        // recently used one rather than the first one inserted.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> entry) {
                // Runs after each put of a new key. With size 3, the fourth distinct URI makes
                // size() 4, so the eldest is dropped; the first three puts return false.
                if (size() <= size) {
                    return false;
                }
                final CacheItem item = entry.getValue();
                // Only a cached item with a non-empty path owns a file. The entry is removed
                // either way, and the deletion runs asynchronously, so its result arrives after
                // the item is already gone.
                if (item.cached && item.path.length() > 0) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onDeleteResult(item.key, item.path, deleted);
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
    private CacheItem item(String uri) {
        // The get also refreshes the URI's recency, and a put of a new URI may evict the least
        // recently used item.
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    /**
     * containsKey does not count as an access, so checking a URI leaves the eviction order
     * unchanged.
     */
    synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // An unknown URI gets a fresh empty item rather than null, so getKey, getPath and isCached
        // answer with an empty key, an empty path and false, and nothing is added.
        return item != null ? item : CacheItem.empty();
    }

    String getKey(String uri) {
        return getItem(uri).key;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        item(uri).progress = progress;
        // Progress is written first, so a listener called from setStatus already finds the new
        // progress in the item.
        setStatus(uri, status);
    }

    /**
     * Puts the other map's items into this one; where both hold a URI, the other's item wins.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then other. putAll of a URI already present replaces the item, moves it
        // to the most recently used end, and may evict items beyond this map's size. Items are
        // shared, not copied, so later changes made through either map reach both.
        synchronized (other) {
            this.items.putAll(other.items);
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
    String createPath(String uri) {
        return new File(getDirectory(), AudioCacheService.getFileName(uri)).getPath();
    }

    /**
     * Writes the cache file: a line an item, least recently used first, with key, path, cached,
     * status and progress separated by tabs.
     */
    synchronized void writeTo(File file) throws IOException {
        // FileOutputStream truncates the file first. An item with key k and path p, cached,
        // DOWNLOADED at 100, becomes k, p, true, DOWNLOADED and 100 joined by tabs.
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
                // A limit of -1 keeps trailing empty fields, so the field count is exact; an empty
                // line gives a single field and fails the check.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed cache line: " + line);
                }
                // item() puts lines in file order, which rebuilds the saved recency order. A file
                // longer than the map's size evicts its first items and deletes their cached
                // files.
                CacheItem item = item(fields[0]);
                item.path = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                // An unknown status name throws IllegalArgumentException, and a bad number throws
                // NumberFormatException, a subclass of it; parseBoolean above never throws. Lines
                // before the bad one stay applied to the map.
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
        }
    }
}
