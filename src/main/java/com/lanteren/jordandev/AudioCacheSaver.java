/*
 * Saves one registered cache per request on the worker thread: it looks up the map
 * AudioCacheService holds under FILENAME, writes it with AudioCacheMap.write into app-private
 * storage, and broadcasts the result locally.
 */
package com.lanteren.jordandev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the files folder. Answers SAVED or
 * ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Called first for every non-null intent, before any lookup, so the foreground requirement
        // is met even when the save then fails.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String event = "ERROR";
        // No map registered under that name leaves the file untouched and answers ERROR.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                event = "SAVED";
            } catch (IOException e) {
                // The exception is only printed; event stays ERROR.
                e.printStackTrace();
            }
        }
        // Only FILENAME is sent back, not the other request extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lanteren.jordandev.AudioCacheSaver.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.lanteren.jordandev.extra.FILENAME", filename));
    }

    /**
     * The notification of the services that AudioCacheService starts with
     * startForegroundService, on its "audio_cache" channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
