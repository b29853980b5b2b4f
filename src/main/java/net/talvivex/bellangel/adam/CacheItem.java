/*
 * A mutable record of one cache entry; AudioCacheMap reads and changes its package fields under
 * the map's lock, and a new item is READY, not kept, with priority 0.
 */
package net.talvivex.bellangel.adam;

/**
 * One cached URI: its key (the URI), the path of its file, its status, whether it is kept when the
 * cache runs over capacity, and its priority.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String key;
    String filePath;
    State status = State.READY;
    boolean keep;
    int priority;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item with no key and no path, READY, not kept, priority 0.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
