/*
 * AudioCacheMap.setItemState calls this only when an item's state really changes.
 */
package com.veldevel.sara;

import com.veldevel.sara.CacheItem.CacheItemState;

interface AudioCacheStatusListener {
    void onStatusChanged(String fromUri, CacheItemState state);
}
