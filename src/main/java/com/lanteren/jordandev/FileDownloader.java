/*
 * Each request streams an HTTP response into a local file on the worker thread, announcing every
 * step through local broadcasts. A status other than 200 or an unacceptable content type ends the
 * request as ERROR before the file is opened. The cancelled flag, set by onDestroy from another
 * thread, is checked between reads to stop the copy.
 */
package com.lanteren.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Each broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT): DOWNLOADING, then
 * PROGRESS, then DOWNLOADED; ERROR with ERROR_MESSAGE, or CANCELLED when the service is stopped
 * first. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the copy loop on the worker thread sees it at its next
        // read.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.lanteren.jordandev.extra.TO_PATH"));
        HttpURLConnection connection = null;
        broadcastManager.sendBroadcast(broadcastFor(intent, "DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI")).openConnection();
            // Request properties must be set before getResponseCode, which sends the request.
            connection.setRequestProperty("Accept", intent.getStringExtra("com.lanteren.jordandev.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lanteren.jordandev.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ; is compared, exactly and case-sensitively, so
            // audio/mpeg; charset=x matches a list entry audio/mpeg; a missing Content-Type or
            // list lets the download go on.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength is -1 when the server sends no length, and TOTAL_BYTES then carries
            // -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // cancelled is tested before each read, so a cancel takes effect within one buffer
                // of up to 8192 bytes.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS broadcast per read, with the running total: reads of 8192, 8192
                    // and 3000 bytes send 8192, 16384 and 19384.
                    Intent progress = broadcastFor(intent, "PROGRESS");
                    progress.putExtra("com.lanteren.jordandev.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.lanteren.jordandev.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // The streams are closed by here, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(broadcastFor(intent, "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(broadcastFor(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            Intent error = broadcastFor(intent, "ERROR");
            error.putExtra("com.lanteren.jordandev.extra.ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcastFor(Intent request, String event) {
        return new Intent("com.lanteren.jordandev.FileDownloader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request);
    }
}
