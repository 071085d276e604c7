/*
 * AudioCacheMap.setStatus calls it with the item's key and new status.
 */
package com.lanteren.jordandev;

public interface CacheStatusListener {
    void onStatusChanged(String path, CacheItem.CacheStatus status);
}
