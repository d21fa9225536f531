package com.ixdaren.jah.khalib;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
