package com.pelvivio.lgulestioffln;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache of audio files, keyed by uri, holding at most size items. Adding an item past that drops
 * the least recently used unpinned one and deletes its file. Helper services read a map on their
 * worker threads while the service changes it, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file is deleted because its item was dropped from the cache.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String filename, boolean deleted);
    }

    /**
     * Size 0: each put evicts every other unpinned item, so this map keeps only pinned items and
     * the one added last.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set from another thread is seen; each use reads it once into a local
     * before calling it.
     */
    volatile FileDeleteListener deleteListener;
    volatile AudioCacheControl.CacheStatusListener statusListener;

    private final int size;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * @return a copy of the item for the uri, or an empty item if the map doesn't hold it
     */
    public synchronized CacheItem getItem(String uri) {
        // get() counts as a use, so even isCached or getFilePath postpones this entry's eviction.
        CacheItem item = items.get(uri);
        // A copy, so callers can't change an item outside the lock.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        // An item with an empty path counts as not cached, even when the map holds it.
        return getFilePath(uri).length() > 0;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).path;
    }

    public synchronized String getKey(String uri) {
        return getItem(uri).key;
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        // Each setter adds the item if it is missing, and that put can evict another unpinned item
        // and delete its file.
        item(uri).pinned = pinned;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            AudioCacheControl.CacheStatusListener listener = statusListener;
            if (listener != null) {
                // Runs with this map's lock held.
                listener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setStateWithProgress(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Take the other map's items in; an item that has a file is never replaced by one that has
     * none.
     */
    public void merge(AudioCacheMap other) {
        // The other map's items are copied under its own lock, and that lock is released before
        // this one is taken. The two locks are never held together, so two maps merging into each
        // other can't deadlock.
        Map<String, CacheItem> others = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // An existing item with a file is kept against an incoming one without a file. In
                // every other case the incoming copy replaces it, including its status and pinned
                // flag.
                if ((item == null) || (item.path.length() == 0) || (entry.getValue().path.length() > 0)) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * @return the folder cached files are kept in, audio in the app's cache folder
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * @return the path the uri's file is stored at: its key, with the uri's extension
     */
    public String generatePath(String uri) {
        // E.g. a uri ending "/a/song.mp3?x=1" has the last segment "song.mp3" and gives
        // <directory>/<32 hex digits>.mp3. A name without a dot gives no extension.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        return new File(getDirectory(), makeKey(uri) + ((dot >= 0) ? name.substring(dot) : "")).getPath();
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("key", item.key).put("path", item.path)
                    .put("status", item.status.name()).put("pinned", item.pinned).put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    synchronized void readJson(String json) throws JSONException {
        // Items are added to those already held, and each put can evict.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"));
            item.path = object.getString("path");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.pinned = object.getBoolean("pinned");
            item.progress = object.getInt("progress");
            put(object.getString("uri"), item);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * @return the item for the uri, added if the map doesn't hold it
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(makeKey(uri));
            put(uri, item);
        }
        return item;
    }

    /**
     * Eviction walks from the least recently used entry. It skips pinned items and the item just
     * put, so the map can stay above size when too many items are pinned. E.g. with size 2, A
     * pinned and B held, putting C drops B.
     */
    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > size) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && (entry.getValue() != item)) {
                iterator.remove();
                String path = entry.getValue().path;
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted.
                    boolean deleted = file.delete() || !file.exists();
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        // Called with the lock held, after the entry has left the map.
                        listener.onFileDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    private static String makeKey(String uri) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
            // The digest is 16 bytes, read as a positive number. %032x restores leading zeros, so
            // the key is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // This key is at most 8 hex digits, so it differs in length from the digest form.
            return Integer.toHexString(uri.hashCode());
        }
    }
}
