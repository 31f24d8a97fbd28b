package com.pelvivio.lgulestioffln;

/**
 * An item of the audio cache: the key its file is stored under, the file's path, its status,
 * whether it is pinned and its download progress.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String key;
    /**
     * An empty path means the item has no file; isCached tests exactly that.
     */
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean pinned;
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * All fields are strings, an enum or primitives, so changes to the copy don't reach the
     * original.
     */
    CacheItem(CacheItem item) {
        this(item.key);
        path = item.path;
        status = item.status;
        pinned = item.pinned;
        progress = item.progress;
    }

    /**
     * The item for an uri the cache doesn't hold.
     */
    public static CacheItem empty() {
        // Empty key and path, READY, unpinned, progress 0.
        return new CacheItem("");
    }
}
