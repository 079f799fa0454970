/*
 * Callback that receives a cache key together with a CacheItem.ItemState.
 */
package com.valdelio.lgurossaoflnmp;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.ItemState status);
}
