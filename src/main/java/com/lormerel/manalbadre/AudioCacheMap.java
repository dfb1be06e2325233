package com.lormerel.manalbadre;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from an item's key (the URL it is downloaded from) to its {@link CacheItem}, holding at most
 * maxSize items: one more drops the least recently used item and deletes its file.
 */
public class AudioCacheMap {
    /**
     * Hears the deletion of an evicted item's file.
     */
    public interface CacheEntryDeleteListener {
        /**
         * @param fileName The key of the evicted item.
         * @param filePath The path of its file.
         * @param succeeded True if the file was deleted.
         */
        void onEntryDeleted(String fileName, String filePath, boolean succeeded);
    }

    static AudioCacheMap defaultCacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    CacheEntryDeleteListener deleteListener;
    AudioCacheCallbacks.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) return false;
            File file = new File(eldest.getValue().path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) deleteListener.onEntryDeleted(eldest.getKey(), file.getPath(), deleted);
            }
            return true;
        }
    };

    /**
     * @param maxSize The largest number of items.
     * @param deleteListener The listener to tell of evicted files, or null.
     */
    public AudioCacheMap(int maxSize, CacheEntryDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fileName, item);
        }
        return item;
    }

    private void changeStatus(String fileName, CacheItem item, CacheItem.CacheItemStatus status) {
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(fileName, status);
        }
    }

    /**
     * @param fileName The key of the item.
     * @return True if the map holds the item.
     */
    public synchronized boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }

    /**
     * @param fileName The key of the item.
     * @return The item, or an empty item if the key is unknown.
     */
    public synchronized CacheItem getCacheItem(String fileName) {
        CacheItem item = items.get(fileName);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * @param fileName The key of the item.
     * @return The path of the item's file, or empty if the key is unknown.
     */
    public synchronized String getPath(String fileName) {
        return getCacheItem(fileName).path;
    }

    /**
     * @param fileName The key of the item.
     * @return The last name of the item's path, or empty if the key is unknown.
     */
    public synchronized String getFileName(String fileName) {
        return new File(getPath(fileName)).getName();
    }

    /**
     * @param fileName The key of the item.
     * @return True if the item is marked retained.
     */
    public synchronized boolean isCached(String fileName) {
        return getCacheItem(fileName).retained;
    }

    /**
     * Sets the status of an item, creating it if the key is new.
     * @param fileName The key of the item.
     * @param status The new status.
     */
    public synchronized void setState(String fileName, CacheItem.CacheItemStatus status) {
        changeStatus(fileName, item(fileName), status);
    }

    /**
     * Sets the progress of an item, creating it if the key is new.
     * @param fileName The key of the item.
     * @param progress The progress value.
     */
    public synchronized void setProgress(String fileName, int progress) {
        item(fileName).progress = progress;
    }

    /**
     * Sets the progress and status of an item, creating it if the key is new.
     * @param fileName The key of the item.
     * @param progress The progress value.
     * @param status The new status.
     */
    public synchronized void setProgressState(String fileName, int progress, CacheItem.CacheItemStatus status) {
        CacheItem item = item(fileName);
        item.progress = progress;
        changeStatus(fileName, item, status);
    }

    /**
     * Sets the retained flag of an item, creating it if the key is new.
     * @param fileName The key of the item.
     * @param retained The new value of the flag.
     */
    public synchronized void setRetained(String fileName, boolean retained) {
        item(fileName).retained = retained;
    }

    /**
     * Sets the file path of an item, creating it if the key is new.
     * @param fileName The key of the item.
     * @param path The file path.
     */
    public synchronized void setPath(String fileName, String path) {
        item(fileName).path = path;
    }

    /**
     * @return The folder for downloaded files, in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lormerel.manalbadre/files/audio").getPath();
    }

    /**
     * @param url The download URL.
     * @return A new path in {@link #getDirectory()} for the URL, named from its last path segment after its hash.
     */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + ((name != null) ? name : "")).getPath();
    }

    /**
     * Takes the items of another map into this one, replacing this map's items of the same keys.
     * @param other The map to take the items from.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items as JSON text and closes the stream.
     * @param out The stream to write to.
     * @throws IOException If the items cannot be written.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("progress", item.progress)
                        .put("status", item.status.name()).put("retained", item.retained));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /**
     * Reads items written by {@link #writeTo(OutputStream)} into this map and closes the stream.
     * @param in The stream to read from.
     * @throws IOException If the items cannot be read.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = item(key);
                item.path = value.getString("path");
                item.progress = value.getInt("progress");
                item.status = CacheItem.CacheItemStatus.valueOf(value.getString("status"));
                item.retained = value.getBoolean("retained");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
