/*
 * Marks one download as complete on the worker thread: it finds the cache map, sets the item's
 * path, flag and status, writes the whole map back to its file and broadcasts the result with the
 * request's extras, so a receiver can go on to autoplay.
 */
package com.lanteren.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the
 * registered map, else its file, else a new map) and saves that file. Answers SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Runs before the action check, so any non-null intent, whatever its action, puts the
        // service in the foreground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        if (!"com.lanteren.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFilename = intent.getStringExtra("com.lanteren.jordandev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanteren.jordandev.extra.KEY");
        File file = getFileStreamPath(cacheFilename);
        String event = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(cacheFilename);
            if (map == null) {
                // A map read from the file or made here is not registered and has no
                // statusCallback, so only the file records the change and no listener hears it.
                map = file.exists()
                        ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // A new key creates its item through itemFor, which may evict and delete the file of
            // the oldest cached item. Path and flag are set before the status, so a listener told
            // DOWNLOADED finds the item already cached.
            map.setPath(key, intent.getStringExtra("com.lanteren.jordandev.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lanteren.jordandev.AudioCacheUpdater.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
