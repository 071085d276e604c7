/*
 * Runs on the IntentService worker thread, one request at a time: it resolves FILENAME in
 * app-private storage, parses it with AudioCacheMap.read at the service's default size, hands the
 * map to AudioCacheService.registerCache, and reports the outcome with a local broadcast that
 * copies the request's extras.
 */
package com.lanteren.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the files folder and registers it with AudioCacheService
 * under that name. Answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras, FILENAME
 * and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String event = "LOADED";
        if (!file.exists()) {
            event = "FILE_NOT_FOUND";
        } else {
            try {
                // Registration happens only after a full parse, so a malformed file or an unknown
                // status name leaves nothing registered and ends as ERROR.
                AudioCacheService.registerCache(filename, AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.lanteren.jordandev.AudioCacheLoader.broadcast." + event)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
