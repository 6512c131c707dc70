package com.mivorio.dev335074.app408184;

/**
 * Marks the object the screens ask about cached audio (AudioCacheService).
 */
public interface CacheQueryTask {
}
