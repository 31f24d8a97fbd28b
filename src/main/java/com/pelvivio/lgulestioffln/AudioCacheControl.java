package com.pelvivio.lgulestioffln;

/**
 * Control of the audio cache, implemented by AudioCacheService.
 */
public interface AudioCacheControl {

    /**
     * Told of each change of a cache item's status.
     */
    interface CacheStatusListener {
        /**
         * Called with the map's lock held, on whichever thread changed the status, and only when
         * the status actually differs.
         */
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
