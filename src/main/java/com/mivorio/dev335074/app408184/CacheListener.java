package com.mivorio.dev335074.app408184;

/**
 * Told of every status an AudioCacheMap sets.
 */
public interface CacheListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
