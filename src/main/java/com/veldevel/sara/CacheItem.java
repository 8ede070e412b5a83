package com.veldevel.sara;

/**
 * One cached download: where its file is, how far it got and whether it is complete.
 */
final class CacheItem {

    /**
     * Names are stored by AudioCacheMap.write and ordinals passed to setItem, so renaming or
     * reordering breaks both.
     */
    enum CacheItemState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    /**
     * Shared stand-in for an unknown item; it is never changed.
     */
    private static final CacheItem nullCacheItem = new CacheItem();

    String path = "";
    CacheItemState state = CacheItemState.READY;
    boolean complete;
    int size;

    static CacheItem getNullCacheItem() {
        return nullCacheItem;
    }
}
