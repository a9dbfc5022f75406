/*
 * Holds one URI's download state as public mutable fields, which AudioCacheMap changes under its
 * lock and writes to and reads from the cache file.
 */
package com.pelridex.thentamilfmradio;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, the file it is downloaded to, whether
 * that file is cached, and its download status and progress.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    /**
     * Stays empty until a download target is set; an evicted item with an empty path deletes no
     * file.
     */
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Stands for "no item": empty key and path, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
