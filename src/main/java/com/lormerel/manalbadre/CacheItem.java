package com.lormerel.manalbadre;

/**
 * One item of an {@link AudioCacheMap}: the local file of a downloaded URL and its download state.
 */
public class CacheItem {
    /**
     * The download state of an item.
     */
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The local file path, or empty if none. */
    public String path = "";
    /** The download progress. */
    public int progress;
    /** The download state. */
    public CacheItemStatus status = CacheItemStatus.READY;
    /** True if the file is kept in the cache. */
    public boolean retained;

    /**
     * @return A new item with no path, READY, progress 0 and not retained.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
