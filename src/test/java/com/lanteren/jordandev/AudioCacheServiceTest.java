/*
 * Robolectric tests of AudioCacheService. Each test starts the service with its START action, then
 * drives it with more intents on the same controller or with direct calls, and checks the local
 * broadcasts it sends. A local HTTP server returns the request path as the body, so a downloaded
 * file's bytes show which URL it came from. The helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) run only when a test runs them, so each test sets the order
 * of steps. Every controller is recorded, so tearDown destroys it before the receivers and the
 * server are released.
 */
package com.lanteren.jordandev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with a name to form the service's action, broadcast and extra strings, as in
     * ACTION + "START" or EXTRA + "FROM_URI".
     */
    private static final String ACTION = "com.lanteren.jordandev.AudioCache.action.";
    private static final String BROADCAST = "com.lanteren.jordandev.AudioCache.broadcast.";
    private static final String EXTRA = "com.lanteren.jordandev.extra.";

    /**
     * Catches the seven AudioCacheService broadcasts that the tests await. Its app field is the
     * context used for system services, files and pending intents.
     */
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(BROADCAST + "LOADED", BROADCAST + "SAVED",
            BROADCAST + "DOWNLOADED", BROADCAST + "DELETED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "STATUS_CHANGE", BROADCAST + "ERROR");
    /**
     * Holds every controller that start() builds, so tearDown can destroy it. A test that destroys
     * a controller itself clears this list, so the controller is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    /**
     * Port 0 lets the system pick a free port; baseUrl is then built from the port actually bound.
     */
    @Before
    public void startServer() throws IOException {
        // Serves the bytes of the path asked for, as audio, or as text/html for *.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path. A request for /one.mp3 gets the 8 bytes "/one.mp3"
        // back as audio/mpeg.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes("UTF-8");
            // The text/html type is what makes the service refuse page.html in
            // downloadCachesFilesOnceAndRefusesHtml.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The length is fixed at body.length, so the exchange sends a plain fixed-length
            // response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Destroys the services first, then unregisters the receivers, then stops the server with no
     * delay.
     */
    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        broadcasts.unregister();
        server.stop(0);
    }

    /**
     * Builds the service with the START intent and runs create() and then startCommand with
     * startId 1. Later commands on the same controller use startIds 2 and 3.
     */
    private ServiceController<AudioCacheService> start() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(ACTION + "START")).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /**
     * Creates missing parent directories first, so a file can be written at any path under the
     * cache directory.
     */
    private static File fileWith(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * A directory with a file in it: delete() fails on it, even for root.
     */
    private static File undeletable(File dir) throws IOException {
        // The directory can carry an audio-like name such as b.mp3, so it stands in the cache map
        // like any cached file.
        fileWith(new File(dir, "inside"), "x");
        return dir;
    }

    @Test
    public void startMakesChannelAndRegistersReceivers() throws Exception {
        start();

        NotificationManager manager = broadcasts.app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // Reads LocalBroadcastManager's private mActions map, whose keys are the registered action
        // strings. This checks that the service listens for the four helper-service broadcasts.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        assertTrue(((Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(broadcasts.app))).keySet().containsAll(Arrays.asList(
                "com.lanteren.jordandev.FileDownloader.broadcast.DOWNLOADED",
                "com.lanteren.jordandev.AudioCacheSaver.broadcast.SAVED",
                "com.lanteren.jordandev.AudioCacheLoader.broadcast.LOADED",
                "com.lanteren.jordandev.AudioCacheUpdater.broadcast.SAVED")));
    }

    @Test
    public void deleteRemovesCachedFileOrReportsWhyNot() throws IOException {
        ServiceController<AudioCacheService> controller = start();
        AudioCacheService service = controller.get();
        File file = fileWith(new File(service.getCacheDirectory(), "a.mp3"), "audio");
        // Setting both the path and the flag makes the item count as cached without downloading
        // it.
        service.cacheMap.setPath("http://host/a.mp3", file.getPath());
        service.setItemFlag("http://host/a.mp3", true);

        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "http://host/a.mp3")).startCommand(0, 2);

        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals("http://host/a.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://host/a.mp3"));

        // Deleting a non-empty directory fails. deleteItem still returns true, and the failure
        // shows only as an ERROR broadcast carrying the path, while the item stays cached.
        File dir = undeletable(new File(service.getCacheDirectory(), "b.mp3"));
        service.cacheMap.setPath("http://host/b.mp3", dir.getPath());
        service.setItemFlag("http://host/b.mp3", true);
        assertTrue(service.deleteItem("http://host/b.mp3"));

        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(service.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("http://host/b.mp3"));
    }

    @Test
    public void binderAnswersFromMapAndReportsStatusChanges() {
        ServiceController<AudioCacheService> controller = start();
        // onBind returns a ServiceBinder, and getService yields the service itself, used here
        // through AudioCacheApi.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((path, status) -> heard.add(path + " " + status));

        // This one call both fires the listener and sends a STATUS_CHANGE broadcast carrying the
        // status name and the URL.
        api.setItemSizeAndStatus("http://host/dir/c.mp3", 42, CacheItem.CacheStatus.QUEUED);

        assertEquals(Arrays.asList("http://host/dir/c.mp3 QUEUED"), heard);
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/dir/c.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertTrue(api.isTracked("http://host/dir/c.mp3"));
        assertFalse(api.isCached("http://host/dir/c.mp3"));
        assertEquals(42, api.getItem("http://host/dir/c.mp3").size);
        // Asking for an untracked URL returns an item rather than null.
        assertFalse(api.isTracked("http://host/unknown.mp3"));
        assertEquals("", api.getItem("http://host/unknown.mp3").path);

        // A tracked item is cached only once it has a path and its flag is set. getItemFileName
        // returns the last segment of that path, here c.mp3.
        controller.get().cacheMap.setPath("http://host/dir/c.mp3", api.getCacheDirectory() + "/c.mp3");
        api.setItemFlag("http://host/dir/c.mp3", true);
        assertTrue(api.isCached("http://host/dir/c.mp3"));
        assertEquals(api.getCacheDirectory() + "/c.mp3", api.getItemPath("http://host/dir/c.mp3"));
        assertEquals("c.mp3", api.getItemFileName("http://host/dir/c.mp3"));
    }

    /**
     * The first three items plus u3 up to getDefaultCacheSize() - 1 fill the cache exactly. With a
     * size of 10, that is 3 + 7 = 10 items, so nothing is evicted yet. Each further item evicts
     * the oldest cached file, and u-uncached is never chosen because it isn't cached.
     */
    @Test
    public void fullCacheDropsItsOldestCachedFile() throws IOException {
        AudioCacheService service = start().get();
        File first = undeletable(new File(service.getCacheDirectory(), "first.mp3"));
        File second = fileWith(new File(service.getCacheDirectory(), "second.mp3"), "audio");
        service.cacheMap.setPath("u-first", first.getPath());
        service.setItemFlag("u-first", true);
        service.setItemSize("u-uncached", 1);
        service.cacheMap.setPath("u-second", second.getPath());
        service.setItemFlag("u-second", true);
        for (int i = 3; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize("u" + i, 1);
        }
        assertTrue(broadcasts.hasNone(BROADCAST + "ERROR"));

        // The oldest cached item, u-first, is the undeletable directory, so this eviction ends in
        // an ERROR naming it.
        service.setItemSize("u-over-1", 1);
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals("u-first", error.getStringExtra(EXTRA + "FILE"));
        assertEquals(service.getString(R.string.unable_to_delete_file, first.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // The next eviction takes u-second. Its file is removed and it stops being tracked, while
        // the uncached item remains.
        service.setItemSize("u-over-2", 1);
        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals("u-second", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(second.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(second.exists());
        assertFalse(service.isTracked("u-second"));
        assertTrue(service.isTracked("u-uncached"));
    }

    @Test
    public void downloadCachesFilesOnceAndRefusesHtml() throws IOException {
        ServiceController<AudioCacheService> controller = start();
        AudioCacheService service = controller.get();
        // The AUTOPLAY_INTENT extra carries this broadcast, which is expected once the download it
        // came with has finished.
        PendingIntent autoplay = PendingIntent.getBroadcast(broadcasts.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String one = baseUrl + "/one.mp3";
        String two = baseUrl + "/two.mp3";

        controller.withIntent(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", one)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 2);
        assertTrue(service.enqueueDownload(two));
        // Each download started a FileDownloader, so one runStarted is needed for each of the two.
        broadcasts.runStarted(FileDownloader.class);
        broadcasts.runStarted(FileDownloader.class);

        // The DOWNLOADED broadcasts arrive in the order one, two. Each file holds its URL's path,
        // as in "/one.mp3".
        for (String url : new String[]{one, two}) {
            Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
            assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
            String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
            assertEquals(path, service.getItemPath(url));
            assertArrayEquals(url.substring(baseUrl.length()).getBytes("UTF-8"), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(url));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        }
        // Only the download started with AUTOPLAY set fired the autoplay intent, and it is the
        // first broadcast sent to the app.
        assertEquals("test.AUTOPLAY", shadowOf(broadcasts.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A URL already cached is not fetched again. The call still returns true, and it answers
        // with ALREADY_IN_CACHE carrying the existing path.
        assertTrue(service.download(one, false, false, null));
        assertEquals(service.getItemPath(one), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = baseUrl + "/page.html";
        service.enqueueDownload(page);
        // The HTML page is refused on its content type. The ERROR names the URL and mentions
        // text/html, the item is marked ERROR, and no file is left at its path.
        broadcasts.runStarted(FileDownloader.class);
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void cacheIsSavedLoadedByNameAndMerged() throws Exception {
        ServiceController<AudioCacheService> controller = start();
        AudioCacheService service = controller.get();
        String url = baseUrl + "/saved.mp3";
        // No file for cache-a exists yet, so this first load ends in an ERROR broadcast, which the
        // test consumes.
        service.openCache("cache-a", false);
        broadcasts.runStarted(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "ERROR");

        service.enqueueDownload(url);
        broadcasts.runStarted(FileDownloader.class);
        broadcasts.await(BROADCAST + "DOWNLOADED");
        // A finished download starts an AudioCacheSaver for the open cache, and its SAVED
        // broadcast names cache-a.
        broadcasts.runStarted(AudioCacheSaver.class);
        assertEquals("cache-a", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A load asked for during a save waits for SAVED. A change in the save's millisecond
        // counts as saved.
        Thread.sleep(2);
        service.setItemSizeAndStatus(url, 5, CacheItem.CacheStatus.READY);
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        controller.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache-a")).startCommand(0, 3);
        // Only the saver has started. The loader is held back until the test runs the saver and
        // SAVED arrives.
        Intent saving = shadowOf(broadcasts.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saving.getComponent().getClassName());
        assertNull(shadowOf(broadcasts.app).peekNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, saving).create().startCommand(0, 1);
        broadcasts.await(BROADCAST + "SAVED");
        broadcasts.runStarted(AudioCacheLoader.class);
        broadcasts.await(BROADCAST + "LOADED");
        controller.destroy();
        services.clear();

        // A new instance opens the saved cache by name; items gathered meanwhile are kept.
        AudioCacheService.registerCache("cache-a", null);
        controller = start();
        service = controller.get();
        // The item added before the loader runs survives the load, and url comes back with the
        // size 5 that was saved.
        service.openCache("cache-a", false);
        service.setItemSize("gathered", 1);
        broadcasts.runStarted(AudioCacheLoader.class);
        assertEquals("cache-a", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url));
        assertEquals(5, service.getItem(url).size);
        assertTrue(service.isTracked("gathered"));

        // MERGE_AND_DELETE merges another cache into the current one and deletes its file.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("from-b", true);
        File otherFile = broadcasts.app.getFileStreamPath("cache-b");
        other.write(otherFile);
        // Loading another cache leaves the current one; it can be loaded again.
        LocalBroadcasts loads = new LocalBroadcasts("com.lanteren.jordandev.AudioCacheLoader.broadcast.LOADED");
        for (int i = 0; i < 2; i++) {
            controller.withIntent(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache-b")).startCommand(0, 2);
            broadcasts.runStarted(AudioCacheLoader.class);
            loads.await("com.lanteren.jordandev.AudioCacheLoader.broadcast.LOADED");
        }
        loads.unregister();
        assertFalse(service.isCached("from-b"));
        // With MERGE_AND_DELETE, cache-b's items are merged into the open cache-a, as both the
        // service and the registered cache-a show. The file is deleted afterwards, so the test
        // polls until it is gone.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(broadcasts.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "cache-b").putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        assertEquals("cache-b", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("from-b"));
        assertTrue(service.isCached(url));
        assertTrue(AudioCacheService.getCache("cache-a").isCached("from-b"));
        LocalBroadcasts.waitUntil(() -> !otherFile.exists(), "cache-b deleted");
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws IOException {
        AudioCacheService service = start().get();
        String url = baseUrl + "/other.mp3";
        service.openCache("cache-c", false);
        // The download is queued while cache-c is open, then cache-d is opened before the
        // downloader runs.
        service.enqueueDownload(url);
        service.openCache("cache-d", false);

        broadcasts.runStarted(FileDownloader.class);
        // When the download finishes, AudioCacheUpdater writes the result into cache-c's file, so
        // the item is cached there with the downloaded path, while the current cache-d never
        // tracks it.
        broadcasts.runStarted(AudioCacheUpdater.class);

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap saved = AudioCacheMap.read(broadcasts.app.getFileStreamPath("cache-c"), 10);
        assertTrue(saved.isCached(url));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getPath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(url).status);
        assertFalse(service.isTracked(url));
    }
}
