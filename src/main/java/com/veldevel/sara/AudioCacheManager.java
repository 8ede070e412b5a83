/*
 * Declares the cache operations offered to bound clients, each item keyed by its source URI
 * string; how they behave is left to the implementing class.
 */
package com.veldevel.sara;

import android.app.PendingIntent;

import com.veldevel.sara.CacheItem.CacheItemState;

/**
 * What a bound client of AudioCacheService can do with the audio cache.
 */
interface AudioCacheManager {
    /**
     * state is a CacheItemState ordinal, paired with the state the item is expected to be in, as
     * AudioCacheMap.setItem takes them.
     */
    void setItemDetails(String fromUri, int state, CacheItemState oldState);

    void setItemSize(String fromUri, int size);

    void setItemState(String fromUri, CacheItemState state);

    void setItemComplete(String fromUri, boolean complete);

    boolean isDownloaded(String fromUri);

    boolean hasItem(String fromUri);

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void selectCache(String fileName);

    boolean deleteCachedFile(String fromUri);

    boolean requestDownload(String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);
}
