/*
 * Keeps each cache in insertion order, so the first entries are the oldest, which add relies on to
 * evict once the count passes size. Setters go through itemFor, so writing to an unknown key
 * creates its item and may evict another; getters never create items. Eviction deletes the evicted
 * item's file and reports it through deleteCallback, while setStatus reports every change through
 * statusCallback. write and read convert the map to its file format and back.
 */
package com.lanteren.jordandev;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The items of one cache: URL (key) to CacheItem, oldest first. Its file, written by
 * AudioCacheSaver and AudioCacheUpdater and read by AudioCacheLoader, is a JSON array of the
 * items in that order. The saver writes from its own thread, so access is synchronized.
 */
public class AudioCacheMap {
    public interface MapDeleteCallback {
        void onDeleteRequested(String mapFilename, String fileName, boolean success);
    }

    /**
     * Size 0 means any add goes over the limit and drops the oldest item whose flag is set.
     */
    static final AudioCacheMap PLACEHOLDER = new AudioCacheMap(0, null);

    public CacheStatusListener statusCallback;
    public MapDeleteCallback deleteCallback;

    private final int size;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, MapDeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // A tracked item counts as cached only once its flag is set; an item still downloading is
        // tracked but not cached.
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new default item each time, never stored, so changes to it never
        // reach the map; a present key gives the stored object itself.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public String getFileName(String key) {
        return AudioCacheService.fileNameOf(getPath(key));
    }

    public synchronized void setSize(String key, int bytes) {
        itemFor(key).size = bytes;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // this map, or blocks, does not keep other threads out.
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int bytes, CacheItem.CacheStatus status) {
        setSize(key, bytes);
        setStatus(key, status);
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * @return a path in getDirectory(), named after the URL's last segment, that no item and no
     * file uses yet
     */
    public synchronized String allocatePath(String url) {
        // Example: for a URL ending in /song.mp3 the name is song.mp3, tried as is, then
        // 1_song.mp3, 2_song.mp3 and so on. A URL with no path segment uses audio.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // A candidate is skipped if the file exists on disk or an item already holds that path, so
        // two downloads allocated before either file is written still get different paths.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Adds the items of the other map whose keys this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The same CacheItem objects end up in both maps, and each add can evict, so
                    // merging into a full map deletes the files of the oldest flagged items.
                    add(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only the JSON snapshot is built under the lock; the file is written after it is
            // released, so disk I/O does not block other callers.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("path", item.path)
                            .put("size", item.size)
                            .put("status", item.status.name())
                            .put("flag", item.flag));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(array.toString());
        }
    }

    static AudioCacheMap read(File file, int size) throws IOException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        try (Scanner scanner = new Scanner(file, "UTF-8")) {
            // The \\A delimiter makes the whole file one token; an empty file gives an empty
            // string, which JSONArray rejects, so it ends as IOException.
            JSONArray array = new JSONArray(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.flag = json.getBoolean("flag");
                // Items are added in file order, so the oldest stays first; with more items than
                // size, add evicts and deletes files while reading, and with a null deleteCallback
                // nobody is told.
                map.add(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    /**
     * Over the size, the oldest item whose file is cached is dropped and its file deleted.
     */
    private void add(String key, CacheItem item) {
        items.put(key, item);
        // Example: size 2 with items a (flag set) and b; adding c makes 3, so a is removed and its
        // file deleted. If no item has its flag set, nothing is removed and the map stays over
        // size.
        if (items.size() <= size) {
            return;
        }
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, CacheItem> oldest = it.next();
            if (oldest.getValue().flag) {
                it.remove();
                String path = oldest.getValue().path;
                // success is false when the file was missing or could not be removed; the item
                // leaves the map either way.
                boolean success = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleteRequested(oldest.getKey(), path, success);
                }
                return;
            }
        }
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }
}
