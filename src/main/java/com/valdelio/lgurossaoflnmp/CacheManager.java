/*
 * Interface to the audio cache, in which each entry is addressed by its url. Callers read an
 * entry's location and CacheItem, update its flag, progress and download state, and start, cancel
 * or remove its download.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.PendingIntent;

/**
 * What clients bound to AudioCacheService can ask of the audio cache.
 */
public interface CacheManager {
    String getItemPath(String url);

    boolean containsItem(String url);

    CacheItem getItem(String url);

    String getItemName(String url);

    boolean isItemCached(String url);

    void setItemFlag(String url, boolean flag);

    void setItemProgress(String url, int progress);

    void setItemState(String url, CacheItem.ItemState state);

    void setItemStateAndProgress(String url, int progress, CacheItem.ItemState state);

    boolean download(String url);

    boolean requestDownload(String url, boolean overwrite, boolean startPlayback, PendingIntent playbackIntent);

    void cancelDownload(String url);

    boolean deleteItem(String url);
}
