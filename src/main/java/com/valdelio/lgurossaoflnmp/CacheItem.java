package com.valdelio.lgurossaoflnmp;

/**
 * One url in the audio cache: where its file is, whether it was downloaded, and its download state.
 */
public class CacheItem {
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public String name = "";
    /** The file was downloaded. */
    public boolean flag;
    public int progress;
    public ItemState state = ItemState.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
