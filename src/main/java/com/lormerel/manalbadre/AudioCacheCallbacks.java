package com.lormerel.manalbadre;

/**
 * Callbacks of the audio cache, implemented by {@link AudioCacheService}.
 */
public interface AudioCacheCallbacks {
    /**
     * Hears each change of a cache item's status.
     */
    interface StatusListener {
        /**
         * Called when the status of an item changes.
         * @param fileName The filename identifier of the item.
         * @param status The new status.
         */
        void onStatusChanged(String fileName, CacheItem.CacheItemStatus status);
    }
}
