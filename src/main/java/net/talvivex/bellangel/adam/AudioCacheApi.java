/*
 * Declares the one callback a client can hand in: a listener told the key and the new State
 * whenever a cache item's status changes.
 */
package net.talvivex.bellangel.adam;

/**
 * What a bound client of AudioCacheService can hand in.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }

    void setStatusListener(StatusListener listener);
}
