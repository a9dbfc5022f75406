/*
 * Declares the callback type that AudioCacheMap.setStatus calls and the setter that installs it.
 */
package com.pelridex.thentamilfmradio;

/**
 * Implemented by AudioCacheService; a bound client hands it the callback that hears of every
 * status change.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setStatusListener(StatusCallback statusCallback);
}
