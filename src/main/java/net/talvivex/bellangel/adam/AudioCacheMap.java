/*
 * Keeps one cache file's items in a LinkedHashMap guarded by the map's own lock, so every public
 * read and write is synchronized. Setters go through obtain, which creates a missing item and then
 * trims the map down to capacity; trimming deletes the removed items' files and tells the delete
 * listener. The status listener hears only real status changes. writeTo and readFrom turn the map
 * into a JSON array and back, keeping the order, and mergeFrom copies another map's items in.
 */
package net.talvivex.bellangel.adam;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file by key, in insertion order. When the map holds more items than
 * its capacity, the oldest items that are not kept are removed and their files deleted.
 */
public class AudioCacheMap {
    /**
     * Called under this map's lock for each removed item that has a file path; succeeded is true
     * when the file is gone after the delete attempt.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /** Shared placeholder; services replace it with a map of their own before editing. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Items beyond this count are trimmed, but kept items and the item just added are never
     * trimmed, so the map can stay larger than capacity.
     */
    private final int capacity;
    /**
     * Insertion order, not access order: reading or overwriting an item never moves it, so the
     * first entries are the oldest keys.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Both listeners are package fields set from outside, and both are called while this map's
     * lock is held.
     */
    AudioCacheApi.StatusListener statusCallback;
    DeleteListener deleteCallback;

    public AudioCacheMap(int capacity, DeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gives a new empty item that is not in the map, so changes made to it are lost;
     * the setters are what create items.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns an empty string for a missing item or a null path, never null.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * True when the item has a file path and is DOWNLOADED or READY. The disk is not looked at.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null && item.filePath.length() > 0
                && (item.status == CacheItem.State.DOWNLOADED || item.status == CacheItem.State.READY);
    }

    /**
     * obtain creates the item if needed, and a new item starts READY, so setting READY on a new
     * key fires no callback.
     */
    public synchronized void setStatus(String key, CacheItem.State status) {
        CacheItem item = obtain(key);
        CacheItem.State old = item.status;
        item.status = status;
        if (old != status && statusCallback != null) statusCallback.onStatusChanged(key, status);
    }

    /**
     * Priority is stored before setStatus runs, so a listener called for the change already sees
     * the new priority.
     */
    public synchronized void setStatusAt(String key, int priority, CacheItem.State status) {
        obtain(key).priority = priority;
        setStatus(key, status);
    }

    public synchronized void setKeep(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    /**
     * The name the item's file is stored under: the hex SHA-1 digest of the URI.
     */
    public String getKey(String uri) {
        try {
            // String.valueOf turns a null uri into the text null, which is hashed like any other
            // string; SHA-1 gives 20 bytes, so the key is always 40 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(uri).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The folder getDirectory() plus getKey(uri) plus the extension of the URI's path, if any.
     */
    public String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return getDirectory() + "/" + getKey(uri) + extension;
    }

    /**
     * The folder audio_cache under java.io.tmpdir, which Android points at the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * Puts every item of other into this map; where both hold a key, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        // Other's items are copied under its lock, and that lock is released before this map's is
        // taken, so the two locks are never held together and the maps share no CacheItem objects.
        synchronized (other) {
            for (CacheItem item : other.items.values()) copies.add(copy(item));
        }
        synchronized (this) {
            // Putting an existing key replaces its item but keeps the key's old place in the
            // order.
            for (CacheItem item : copies) items.put(item.key, item);
            // trim(null) exempts no item, so merged items that are not kept may be removed at
            // once, with their files deleted, when the total exceeds capacity.
            trim(null);
        }
    }

    /**
     * Writes the items, oldest first, as JSON.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Items go out in iteration order, oldest first, so readFrom rebuilds the same order.
            for (CacheItem item : items.values()) {
                JSONObject json = new JSONObject();
                json.put("key", item.key);
                // A null path is written as an empty string, so after readFrom the item has an
                // empty path instead of null; isCached and getFilePath treat both the same.
                json.put("path", item.filePath != null ? item.filePath : "");
                json.put("status", item.status.name());
                json.put("keep", item.keep);
                json.put("priority", item.priority);
                array.put(json);
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that writeTo wrote; content that is not such a map throws IOException.
     */
    public static AudioCacheMap readFrom(InputStream in, int capacity) throws IOException {
        // The whole stream is read into memory before parsing; the stream is not closed here, so
        // it stays the caller's to close.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
        // The new map has no listeners and is not trimmed, so a file holding more items than
        // capacity stays over capacity until an item is added or a map is merged in.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("key"));
                item.filePath = json.getString("path");
                // valueOf throws IllegalArgumentException for an unknown status name, and that is
                // wrapped into IOException just like a JSON error.
                item.status = CacheItem.State.valueOf(json.getString("status"));
                item.keep = json.getBoolean("keep");
                item.priority = json.getInt("priority");
                // A repeated key keeps its first place but takes the later values.
                map.items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Every caller is synchronized, so this always runs under the map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // Passing the new key keeps trim from removing the item it was asked to create.
            // Example: with capacity 2 and unkept A and B, obtain(C) makes the size 3, so trim
            // removes A and deletes its file, leaving B and C.
            trim(key);
        }
        return item;
    }

    /**
     * Removes the oldest unkept items, other than the one just added, until the map fits.
     */
    private void trim(String added) {
        Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
        // The loop ends when the map fits or when every item has been looked at once; if all the
        // items are kept, the map stays larger than capacity.
        while (items.size() > capacity && entries.hasNext()) {
            CacheItem item = entries.next().getValue();
            if (item.keep || item.key.equals(added)) continue;
            // Removing through the iterator keeps the iteration valid.
            entries.remove();
            // Items without a path are dropped without any delete callback.
            if (item.filePath != null && item.filePath.length() > 0) {
                File f = new File(item.filePath);
                // A file that is already gone counts as success; succeeded is false only when the
                // file still exists.
                boolean succeeded = f.delete() || !f.exists();
                if (deleteCallback != null) deleteCallback.onDeleted(item.key, item.filePath, succeeded);
            }
        }
    }

    /**
     * A field-by-field copy, so two maps never share a mutable item.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.filePath = item.filePath;
        copy.status = item.status;
        copy.keep = item.keep;
        copy.priority = item.priority;
        return copy;
    }
}
