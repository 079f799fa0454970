/*
 * Handles SET_DOWNLOADED requests on the worker thread while in the foreground with the shared
 * work notification. If a map is registered under the named file, that map is changed, so the
 * in-memory copy sees the update too. Otherwise a fresh map is read from the file, starting empty
 * when the file does not exist yet. The key's item then gets its path, the downloaded flag and the
 * DOWNLOADED state, and the map is saved.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the map
 * registered under that name, else the one read from its file, is marked and saved.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.valdelio.lgurossaoflnmp.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valdelio.lgurossaoflnmp.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.valdelio.lgurossaoflnmp.extra.KEY";
    static final String EXTRA_PATH = "com.valdelio.lgurossaoflnmp.extra.PATH";
    static final String BROADCAST_SAVED = "com.valdelio.lgurossaoflnmp.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored, without entering the foreground or
        // broadcasting.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workNotification(this));
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // The cache file is written for the first time.
                }
            }
            // Each setter adds the key if it is missing. setState notifies only a StatusListener
            // already set on a registered map, since a fresh map has none.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        stopForeground(true);

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the file name, key and path back with
        // either result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
