/*
 * Keeps a registry of caches that map audio URLs to downloaded files, and runs downloads into the
 * current cache. It does this by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services with intents. Their results come back as local broadcasts to four
 * inner receivers, which update cacheMap and re-broadcast AudioCache.broadcast.* events to
 * clients. cacheMap is the cache in use and currentFilename is its name; the static caches map
 * holds maps by filename across service instances. savingFilename, loadingFilename and
 * queuedFilename keep loads and saves in order: a load asked for during a save waits until the
 * saver replies. pendingUrls and activeTransfers count running downloads that keep the service in
 * the foreground, and when the last one ends the cache is saved if it changed.
 */
package com.lanteren.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the same instance either by binding, through the ServiceBinder returned from
 * onBind, or by sending actions to onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the private SharedPreferences file in which markNotFound stores a "notfound_" +
     * filename flag.
     */
    static final String CACHE_PREFS_NAME = "AudioCacheService";
    /**
     * Name the current cacheMap is known by. It is compared with a download's AUDIO_CACHE_FILENAME
     * extra, and SAVE_CACHE and LOAD_CACHE fall back to it when they name no file.
     */
    private String currentFilename = "";
    /**
     * Load requested while a save was running; the saver receiver starts it once that save reports
     * back. Only the latest request is kept.
     */
    private String queuedFilename = "";
    /**
     * Filename handed to the saver that has not yet reported back. While it is non-empty,
     * startLoader queues instead of loading. It is null until onCreate sets it to "".
     */
    private String savingFilename;
    /**
     * Filename handed to the loader that has not yet reported back; startLoader ignores a second
     * request for the same name.
     */
    private String loadingFilename;
    /**
     * Process-wide registry shared by all instances, created on first registerCache. It stays
     * null, and getCache returns null, until something is registered.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * URLs whose download this instance is counting in activeTransfers. The set is null whenever
     * it is empty, which removePendingUrl enforces.
     */
    private Set<String> pendingUrls;
    /**
     * Millisecond timestamps compared by isChangedSinceSave. Both start at 0, so nothing counts as
     * changed until markChanged runs.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Count of foreground transfers. startForegroundNotification raises it and onTransferFinished
     * lowers it, clamping at 0 and leaving the foreground at that point.
     */
    private int activeTransfers;

    /**
     * Turns a delete result reported by an AudioCacheMap into either a DELETED broadcast or an
     * error broadcast carrying a message.
     */
    private AudioCacheMap.MapDeleteCallback cacheDeleteCallback = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public void onDeleteRequested(String mapFilename, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(mapFilename, fileName);
            } else {
                broadcastErrorMessage(mapFilename, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Field initializers run in order, so cacheDeleteCallback is already set here. The status
     * callback is attached only in onCreate, which keeps this map unless it is null or the
     * PLACEHOLDER.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);

    /**
     * Optional outside listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheStatusListener statusListener;

    public void setStatusListener(CacheStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Installed as the statusCallback of each map this service uses. Every status change counts as
     * a cache change for the save logic, is broadcast, and is then forwarded.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String path, CacheItem.CacheStatus status) {
            markChanged();
            broadcastStatusChange(path, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(path, status);
            }
        }
    };

    /**
     * Set in onCreate. All receiver registrations and broadcast helpers use it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Capacity passed to every AudioCacheMap this class constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Accepts saver results only for the name in savingFilename, so replies about other saves are
     * ignored. Each of the three outcomes clears savingFilename and starts any queued load. Only
     * SAVED calls markSaved, so after a cancelled or failed save the cache still counts as changed
     * and saveIfChanged will try again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanteren.jordandev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    markSaved();
                    broadcastSaved(filename);
                    // Cleared before startLoader runs, because startLoader would just queue the
                    // name again while savingFilename is non-empty.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        // Also cleared here because startLoader returns early without clearing it
                        // when the same name is already loading.
                        queuedFilename = "";
                    }
                }
            } else if ("com.lanteren.jordandev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lanteren.jordandev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * With MERGE_AND_DELETE the loaded cache is merged via switchToCache, regardless of
     * loadingFilename. Without it, the result is accepted only if the name is still the current
     * cache; a load of another cache is only left in the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanteren.jordandev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.lanteren.jordandev.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // switchToCache returns false when the name is the current one or is not
                        // registered, and then no LOADED broadcast is sent.
                        if (switchToCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // openCache adopts the map registered under this name and merges the
                        // previous current map into it. loadingFilename is cleared only
                        // afterwards: if nothing is registered and openCache calls startLoader for
                        // this same name, that call returns early instead of starting a second
                        // load.
                        openCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load for a name that is no longer current only ends the loading state;
                        // nothing is broadcast.
                        loadingFilename = "";
                    }
                }
            } else if ("com.lanteren.jordandev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lanteren.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.lanteren.jordandev.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // For a merge load a missing file is only recorded in preferences. No error
                    // broadcast is sent and loadingFilename is left unchanged.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.lanteren.jordandev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");

                boolean merge = intent.getBooleanExtra("com.lanteren.jordandev.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped without a broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which come from downloads that finished for a cache other
     * than the current one (see startCacheUpdater). A transfer is ended only for a key that is
     * still pending, so each counted download is ended once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanteren.jordandev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lanteren.jordandev.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.lanteren.jordandev.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The updater was given the downloader's extras, so the autoplay intent
                        // held back for another cache's download arrives here.
                        PendingIntent p = intent.getParcelableExtra("com.lanteren.jordandev.extra.AUTOPLAY_INTENT");
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is no longer available
                            }
                        }
                    }

                    // The key is usually pending here only if the downloader's DOWNLOADED event
                    // skipped its tracked-key block. In that case the current map did not track
                    // the key, and this is where its transfer ends.
                    if (isPendingUrl(key)) {
                        removePendingUrl(key);

                        broadcastDownloaded(key, path);
                        onTransferFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lanteren.jordandev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingUrl(key)) {
                        removePendingUrl(key);
                        onTransferFinished();
                    }
                }
            } else if ("com.lanteren.jordandev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingUrl(key)) {
                        removePendingUrl(key);
                        onTransferFinished();
                    }
                }
            }
        }
    }



    /**
     * Handles FileDownloader events. download() tags each request with the currentFilename of that
     * moment, so forCurrentCache says whether the event still belongs to the current cache. Events
     * for another cache are applied only if the current map tracks the key. Example: a download
     * started under "a" after a switch to "b" gives "a" != "b", so it is handled only if b tracks
     * the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lanteren.jordandev.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("com.lanteren.jordandev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.lanteren.jordandev.extra.TO_PATH");

                        // DOWNLOADING also marks the URL pending and counts a transfer, so events
                        // for downloads this instance did not start end their transfer too.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // download() has already counted the URLs it started, so only a URL that
                        // is not yet pending raises activeTransfers here.
                        if (!isPendingUrl(key)) {
                            startForegroundNotification(getNotificationBuilder().setContentText("").build());
                        }
                        addPendingUrl(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.lanteren.jordandev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.lanteren.jordandev.extra.TO_PATH");

                        // Same flag that deleteItem clears once the file is removed.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // A download for another cache autoplays once the updater has saved it.
                        boolean autoplay = intent.getBooleanExtra("com.lanteren.jordandev.extra.AUTOPLAY", false);
                        if (autoplay && forCurrentCache) {
                            PendingIntent p = intent.getParcelableExtra("com.lanteren.jordandev.extra.AUTOPLAY_INTENT");
                            if (p != null) {
                                try {
                                    p.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is no longer available
                                }
                            }
                        }

                        // Read before removePendingUrl, because isPendingUrl is always false for
                        // this key afterwards.
                        boolean stopNotification = forCurrentCache || isPendingUrl(key);

                        removePendingUrl(key);

                        broadcastDownloaded(key, path);
                        if (stopNotification) {
                            onTransferFinished();
                        }
                    }
                    // A finished download for another cache goes to the updater whether or not the
                    // current map tracks the key. startCacheUpdater ignores a null or empty cache
                    // filename.
                    if (!forCurrentCache) {
                        String path = intent.getStringExtra("com.lanteren.jordandev.extra.TO_PATH");
                        startCacheUpdater(filename, key, path, intent);
                    }
                }
                return;
            }

            if ("com.lanteren.jordandev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        long progressBytes = intent.getLongExtra("com.lanteren.jordandev.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lanteren.jordandev.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.lanteren.jordandev.extra.TO_PATH");

                        // Only the last path segment is shown; for example "/dir/song.mp3" becomes
                        // "song.mp3".
                        String filepath = (path != null) ? fileNameOf(path) : "";

                        // The builder is shared, so the text and progress set here stay on it for
                        // later builds until they are set again.
                        Notification n = getNotificationBuilder()
                                .setContentText(filepath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
                return;
            }

            if ("com.lanteren.jordandev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {

                        // Clients learn of the cancellation only through the STATUS_CHANGE
                        // broadcast this status change triggers.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        if (forCurrentCache || isPendingUrl(key)) {
                            removePendingUrl(key);
                            onTransferFinished();
                        }
                    }
                }
                return;
            }

            if ("com.lanteren.jordandev.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentCache || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra("com.lanteren.jordandev.extra.ERROR_MESSAGE");
                        // With a message from the downloader, clients get it tied to the URL;
                        // without one, a generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }

                        if (forCurrentCache || isPendingUrl(key)) {
                            removePendingUrl(key);
                            onTransferFinished();
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the id the notification builder uses; channels
        // exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Download notifications are hidden on the lock screen and make no badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.PLACEHOLDER) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);
        }
        // Done here rather than at field initialization, so status changes reach the broadcast
        // path only once onCreate has set up mLocalBroadcastManager.
        cacheMap.statusCallback = statusCallback;

        // Each null check means a receiver is registered at most once per instance; onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanteren.jordandev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanteren.jordandev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanteren.jordandev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanteren.jordandev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanteren.jordandev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                mLocalBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanteren.jordandev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanteren.jordandev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanteren.jordandev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                mLocalBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanteren.jordandev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanteren.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanteren.jordandev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanteren.jordandev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                mLocalBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanteren.jordandev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanteren.jordandev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanteren.jordandev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                mLocalBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.lanteren.jordandev.AudioCache.action.START")) {
        } else if (action.equals("com.lanteren.jordandev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
            // If neither the extra nor currentFilename gives a name, filename stays null or empty,
            // and save and startLoader return without doing anything.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.lanteren.jordandev.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED a save starts only when a change was recorded after the last
            // successful save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.lanteren.jordandev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanteren.jordandev.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            startLoader(filename);
        } else if (action.equals("com.lanteren.jordandev.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lanteren.jordandev.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.lanteren.jordandev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanteren.jordandev.extra.AUTOPLAY", false);

            PendingIntent p = intent.getParcelableExtra("com.lanteren.jordandev.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, p);
        } else if (action.equals("com.lanteren.jordandev.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.lanteren.jordandev.extra.FROM_URI");

            deleteItem(url);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast reaches this instance after
        // this point.
        if (downloaderReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver also puts cacheMap in the static registry under currentFilename, so the map
        // outlives this instance.
        saveIfChanged();

        if (cacheMap != null) {
            // Callbacks are detached, so the registered map no longer calls back into this
            // destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each AudioCache.broadcast.* helper sends with CATEGORY_DEFAULT through
     * LocalBroadcastManager, so only receivers in this process get it.
     */
    void broadcastLoaded(String cacheFilename) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.FILENAME", cacheFilename);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String cacheFilename) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.FILENAME", cacheFilename);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastCancelled(String cacheFilename) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.FILENAME", cacheFilename);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastDownloaded(String fromPath, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.FROM_URI", fromPath);
        i.putExtra("com.lanteren.jordandev.extra.TO_PATH", toPath);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastDeleted(String fromPath, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.FROM_URI", fromPath);
        i.putExtra("com.lanteren.jordandev.extra.TO_PATH", toPath);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.FROM_URI", fromPath);
        i.putExtra("com.lanteren.jordandev.extra.TO_PATH", toPath);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastStatusChange(String targetPath, CacheItem.CacheStatus status) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, not as the enum value.
        i.putExtra("com.lanteren.jordandev.extra.STATUS", status.name());
        i.putExtra("com.lanteren.jordandev.extra.FILE", targetPath);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(String targetPath, String toPath) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.FROM_URI", targetPath);
        i.putExtra("com.lanteren.jordandev.extra.TO_PATH", toPath);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the same FILE extra as broadcastErrorMessage, but with an empty target and no
        // message.
        i.putExtra("com.lanteren.jordandev.extra.FILE", "");

        mLocalBroadcastManager.sendBroadcast(i);
    }

    void broadcastErrorMessage(String targetPath, String message) {
        Intent i = new Intent();
        i.setAction("com.lanteren.jordandev.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanteren.jordandev.extra.ERROR_MESSAGE", message);
        i.putExtra("com.lanteren.jordandev.extra.FILE", targetPath);

        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * Makes the cache registered under the specified filename the current one,
     * creating it and starting the loader if it is not registered yet.
     */

    void openCache(String filename, boolean merge) {

        // A null or empty filename always yields null from getCache, so such a name takes the
        // create branch.
        AudioCacheMap newMap = AudioCacheService.getCache(filename);
        if (newMap == null) {
            // create a new one
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteCallback);
            cacheMap.statusCallback = statusCallback;
            AudioCacheService.registerCache(filename, cacheMap);
            // A newly created map starts empty, so the loader is asked to fill it from the file of
            // that name.
            startLoader(filename);
        } else {
            newMap.deleteCallback = cacheDeleteCallback;
            newMap.statusCallback = statusCallback;
            if (merge) {
                // The previous current map is merged into the registered one, unless both are the
                // same object.
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }

        // Set in both branches, so later downloads are tagged with this name.
        currentFilename = filename;
    }

    /**
     * Starts downloading a file
     */

    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URL already being downloaded is not requested again, and the call still reports
        // success.
        if (isPendingUrl(uri)) {
            return true;
        }

        // Returns false when there is no current map, the URI is empty, or NetworkChecker reports
        // no connection.
        if (cacheMap != null && uri != null && uri.length() > 0) {

            // A cached entry whose file is missing on disk falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }

            if (NetworkChecker.isConnected()) {
                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                new File(cacheMap.getDirectory()).mkdirs();

                // The path is allocated and stored in the map first; the intent reads it back with
                // getPath.
                String targetPath = cacheMap.allocatePath(uri);
                cacheMap.setPath(uri, targetPath);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.lanteren.jordandev.extra.FROM_URI", uri);
                i.putExtra("com.lanteren.jordandev.extra.TO_PATH", cacheMap.getPath(uri));
                i.putExtra("com.lanteren.jordandev.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.lanteren.jordandev.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache's name; the downloader receiver compares
                // it with currentFilename to see whether the cache has changed since.
                i.putExtra("com.lanteren.jordandev.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.lanteren.jordandev.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    i.putExtra("com.lanteren.jordandev.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cached-file shortcut above is skipped.
                i.putExtra("com.lanteren.jordandev.extra.OVERWRITE", false);

                ArrayList<String> blocked = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable to the downloader.
                blocked.add("text/html");

                i.putStringArrayListExtra("com.lanteren.jordandev.extra.UNACCEPTABLE_MIME_TYPES", blocked);

                startService(i);

                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Counts this transfer and puts the service in the foreground; the count is
                // lowered again in onTransferFinished.
                startForegroundNotification(n);

                addPendingUrl(uri);

                return true;
            }
        }

        return false;
    }

    public boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true once a delete has been accepted; the result arrives later as a DELETED
     * broadcast or an error broadcast.
     */
    public boolean deleteItem(final String key) {
        if (cacheMap == null) return false;

        if (key == null || key.length() == 0) {
            return false;
        }

        // Deleting also requires NetworkChecker.isConnected(). Offline, or for an uncached key, it
        // returns false and nothing changes.
        if (NetworkChecker.isConnected() && cacheMap.isCached(key)) {
            final String targetPath = cacheMap.getPath(key);

            if (targetPath != null && targetPath.length() > 0) {
                File file = new File(targetPath);
                if (file.exists()) {
                    // FileDeleteTask runs asynchronously and reports its result to this callback.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, targetPath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, targetPath));
                            }
                        }
                    }).execute(targetPath);
                } else {
                    // the file is already gone, mark it as deleted
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }

            // true is also returned when the cached path is empty and nothing is deleted.
            return true;
        }

        return false;
    }

    /**
     * Like the other item setters, it does nothing when there is no current map; changing status
     * goes through the map, which may call statusCallback.
     */
    public void setItemSize(String path, int bytes) {
        if (cacheMap == null) return;

        cacheMap.setSize(path, bytes);
    }

    public void setItemStatus(String path, CacheItem.CacheStatus status) {
        if (cacheMap == null) return;

        cacheMap.setStatus(path, status);
    }

    public void setItemSizeAndStatus(String path, int bytes, CacheItem.CacheStatus status) {
        if (cacheMap == null) return;

        cacheMap.setSizeAndStatus(path, bytes, status);
    }

    /**
     * Sets the flag of the item stored under the specified path.
     *
     * @param path
     * @param flag
     */

    public void setItemFlag(String path, boolean flag) {
        if (cacheMap == null) return;

        cacheMap.setFlag(path, flag);
    }

    /**
     * returns an empty CacheItem if there is no current cache
     *
     * @param url
     * @return CacheItem
     */

    public CacheItem getItem(String url) {
        if (cacheMap == null) {
            return CacheItem.empty();
        }

        return cacheMap.getItem(url);
    }

    /**
     * Both lookups delegate to the current map and give false without one.
     */
    public boolean isTracked(String url) {
        if (cacheMap != null) {
            return cacheMap.isTracked(url);
        }

        return false;
    }

    public boolean isCached(String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    /**
     * @param url
     * @return Path to the file on disk that is associated with the specified url,
     * or an empty string if there is no current cache
     */

    public String getItemPath(String url) {
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    public String getItemFileName(String url) {
        if (cacheMap != null) {
            return cacheMap.getFileName(url);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * --- Static Functions ---
     */

    /**
     * @param filename
     * @return the AudioCacheMap object registered for the filename you specified, or null
     */

    public static AudioCacheMap getCache(String filename) {
        // A null registry means nothing has been registered yet.
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        if (caches == null) {
            return null;
        }

        return caches.get(filename);
    }

    /**
     * @param filename        name that this cache is known by inside this service
     * @param cacheMapToStore the cache to register, or null to remove the registration
     */

    public static void registerCache(String filename, AudioCacheMap cacheMapToStore) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // Created on the first registration, including one that passes a null map.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches == null) {
            return;
        }

        if (cacheMapToStore != null) {
            caches.put(filename, cacheMapToStore);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Merges the current cache into the one registered under the specified filename,
     * makes it the current one and deletes the file it was loaded from.
     */
    private boolean switchToCache(String filename) {

        if (filename == null || filename.length() <= 0) {
            return false;
        }

        // The current name cannot be merged into itself, so a merge load of the current file
        // returns false.
        if (filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap newMap = AudioCacheService.getCache(filename);
        if (newMap == null) {
            return false;
        } else {
            if (newMap != null) {
                newMap.deleteCallback = cacheDeleteCallback;
                newMap.statusCallback = statusCallback;
                // The current map's entries are merged into the loaded map, unless both are the
                // same object.
                if (newMap != cacheMap && cacheMap != null) {
                    newMap.mergeFrom(cacheMap);
                }
                cacheMap = newMap;
                // The merged map is registered under the current name, and currentFilename does
                // not change. Example: current "a", loaded "b": b's map takes in a's entries,
                // becomes cacheMap and is stored under "a"; then "b" leaves the registry and its
                // file is deleted.
                registerCache(currentFilename, cacheMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory.
            final File file = getFileStreamPath(filename);
            final String filePath = file.getAbsolutePath();

            if (file.exists()) {
                // The deletion runs asynchronously and its result is ignored.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                    }
                }).execute(filePath);
            }

            // The loaded name is recorded as not found, and its registry entry is removed below.
            markNotFound(this, filename);

            if (filename != null && filename.length() > 0) {
                if (caches != null) {
                    caches.remove(filename);
                }
            }

            return true;
        }
    }
    /**
     * startLoader and startSaver remember the filename being loaded or saved
     * until the matching broadcast arrives and ignore repeated requests for it
     */

    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A repeated request for the name that is loading is dropped, and queuedFilename is left
        // as it was.
        if (filename.equals(loadingFilename)) {
            return;
        }
        // While any save is running the load is postponed; a later request replaces an earlier
        // queued one.
        if (savingFilename != null && savingFilename.length() > 0) {
            queuedFilename = filename;
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.lanteren.jordandev.extra.FILENAME", filename);

        // Set before the service starts, so a repeated request for the same name during the load
        // is ignored.
        loadingFilename = filename;
        startService(i);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Saves the current map under the given name; an empty name saves nothing.
     */
    void save(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap filemap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // A second request for the same name while it is saving is dropped. A save under a
        // different name replaces savingFilename, and afterwards only results for that newer name
        // are accepted.
        if (filename.equals(savingFilename)) {
            // just wait for the one currently saving
            return;
        }
        if (filemap == null) {
            return;
        }

        Intent i = new Intent(this, AudioCacheSaver.class);

        // The map is put in the static registry before the saver starts, so getCache can reach it
        // under this name even after this instance is destroyed.
        AudioCacheService.registerCache(filename, filemap);

        i.putExtra("com.lanteren.jordandev.extra.FILENAME", filename);

        savingFilename = filename;

        // On Android O and later a service started this way has to call startForeground shortly
        // after it starts.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Does nothing unless the cache name, key and path are all non-empty.
     */
    private void startCacheUpdater(String cacheFilename, String key, String path, Intent source) {
        if (cacheFilename != null && cacheFilename.length() > 0
                && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            Intent i = new Intent("com.lanteren.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // Copies all of the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                // before the three explicit extras below override their keys.
                i.putExtras(source.getExtras());
            }
            i.putExtra("com.lanteren.jordandev.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            i.putExtra("com.lanteren.jordandev.extra.KEY", key);
            i.putExtra("com.lanteren.jordandev.extra.PATH", path);

            ContextCompat.startForegroundService(this, i);
        }
    }

    private static void markNotFound(Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // apply writes asynchronously; the flag key is "notfound_" followed by the cache
                // filename.
                editor.putBoolean("notfound_" + filename, true);

                editor.apply();
            }
        }
    }

    private void saveIfChanged()
    {
        // Nothing is saved unless a change was recorded after the last successful save; startSaver
        // also ignores an empty currentFilename.
        if (!isChangedSinceSave()) return;

        startSaver(currentFilename, cacheMap);
    }

    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved()
    {
        lastSaveTime = System.currentTimeMillis();
    }

    private boolean isChangedSinceSave() {
        // The comparison is strict, so a change and a save in the same millisecond (both 1000)
        // count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once per instance and reused, so the title, icon and ongoing flag are set a single
        // time and callers change only the text and progress.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    private void startForegroundNotification(Notification n) {
        // Every call counts one transfer, even when the service is already in the foreground;
        // startForeground with the same id replaces the notification.
        ++activeTransfers;

        startForeground(R.id.audio_download_notification, n);
    }

    private void removePendingUrl(String url) {
        if (pendingUrls == null) {
            return;
        }

        pendingUrls.remove(url);
        // Setting the set to null when it empties keeps the rule that an empty set is stored as
        // null.
        if (pendingUrls.isEmpty()) {
            pendingUrls = null;
        }
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // An ArraySet holds each URL once, so adding a URL that is already pending changes
            // nothing.
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    private boolean isPendingUrl(String url) {
        if (pendingUrls != null && url != null) {
            return pendingUrls.contains(url);
        }

        return false;
    }

    /**
     * Returns the text after the last '/'. A backslash is looked for only when there is no '/'.
     * Examples: "a/b/c.mp3" gives "c.mp3", "dir\x.ogg" gives "x.ogg", a name with no separator
     * comes back unchanged, and a trailing '/' gives "".
     */
    static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }

        int filePathNameIndex = filePath.lastIndexOf('/');
        if (filePathNameIndex < 0) {
            filePathNameIndex = filePath.lastIndexOf('\\');
        }
        if (filePathNameIndex >= 0) {
            filePath = filePath.substring(filePathNameIndex + 1);
        }

        return filePath;
    }

    private void onTransferFinished() {
        --this.activeTransfers;
        // Example: with two downloads running, the first finish leaves 1 and the second reaches 0,
        // which triggers the save and the exit from the foreground. Clamping stops extra finish
        // calls from driving the count below 0.
        if (activeTransfers <= 0) {
            activeTransfers = 0;

            saveIfChanged();
            // true also removes the download notification.
            stopForeground(true);
        }
    }
}
