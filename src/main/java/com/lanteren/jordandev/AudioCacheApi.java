/*
 * Declares the cache operations a bound client uses: starting or queueing a download, deleting an
 * item, setting an item's size, status and flag, reading an item, its path, file name and tracking
 * state, the cache folder, and one status listener.
 */
package com.lanteren.jordandev;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService may call.
 */
public interface AudioCacheApi {
    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String url);

    boolean deleteItem(String key);

    void setItemSize(String path, int bytes);

    void setItemStatus(String path, CacheItem.CacheStatus status);

    void setItemSizeAndStatus(String path, int bytes, CacheItem.CacheStatus status);

    void setItemFlag(String path, boolean flag);

    CacheItem getItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getItemPath(String url);

    String getItemFileName(String url);

    String getCacheDirectory();

    void setStatusListener(CacheStatusListener statusListener);
}
