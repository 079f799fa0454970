/*
 * Handles each load request on the IntentService worker thread. The named private file is read
 * into a fresh map, and the map is registered with AudioCacheService only when the read succeeds.
 * The outcome goes out as a local broadcast with action LOADED, FILE_NOT_FOUND or ERROR. The
 * broadcast carries the file name and the request's merge-and-delete flag, so the receiver can
 * match it to its request.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by the extra FILENAME into a new map and registers it
 * with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.valdelio.lgurossaoflnmp.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.valdelio.lgurossaoflnmp.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.valdelio.lgurossaoflnmp.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.valdelio.lgurossaoflnmp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // The new map has no MapListener, so no one is told of files deleted by eviction while
        // loading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.load(this, fileName);
            AudioCacheService.registerMap(fileName, map);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
