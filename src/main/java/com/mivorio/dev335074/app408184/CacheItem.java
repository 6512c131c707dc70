package com.mivorio.dev335074.app408184;

/**
 * What the audio cache knows of one URL. AudioCacheMap keys it by that URL.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True once the download is complete in the file named fileName. */
    public boolean downloaded;
    /** Name of the downloaded file inside the cache directory. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** The position set through setProgress; the screens reset it to 0. */
    public int progress;
    /** The path recorded through setAlternatePath before each download. */
    public String alternatePath = "";

    /** A new item for a URL the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
