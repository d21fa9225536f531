package com.ixdaren.jah.khalib;

/**
 * One entry of the audio cache: where the file is, whether it is cached, and how its download
 * goes.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filePath = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;

    /**
     * An item with no path, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
