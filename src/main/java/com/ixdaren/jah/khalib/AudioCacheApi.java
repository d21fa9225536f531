package com.ixdaren.jah.khalib;

import android.app.PendingIntent;

/**
 * The audio cache as a bound client sees it.
 */
public interface AudioCacheApi {
    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFile(String fromUri);

    CacheItem getItem(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    boolean hasEntry(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    void setCacheFlag(String key, boolean activeFlag);
}
