/*
 * A mutable record with public fields; AudioCacheMap creates, changes and serializes it field by
 * field, and its getItem hands out the stored object itself.
 */
package com.lanteren.jordandev;

/**
 * One entry of an AudioCacheMap: where the file of a URL is, its size in bytes, its status and
 * whether the file is in the cache (flag).
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean flag;

    static CacheItem empty() {
        return new CacheItem();
    }
}
