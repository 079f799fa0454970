/*
 * Handles each save request on the worker thread while shown as a foreground service. It looks up
 * the map registered under the named file and writes it to the private file of that name. It then
 * leaves the foreground and reports SAVED or ERROR as a local broadcast carrying the file name.
 * AudioCacheUpdater also uses workNotification, so both workers show the same notification id and
 * content.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under the extra FILENAME to the app's private
 * file of that name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.valdelio.lgurossaoflnmp.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.valdelio.lgurossaoflnmp.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache workers started in the foreground show while they work, on
     * the channel AudioCacheService made.
     */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        startForeground(R.id.audio_cache_notification, workNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // ERROR covers both a name with no registered map and a failed write.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(this, fileName);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs on every path after the save attempt, so the notification is removed before the
        // result is broadcast.
        stopForeground(true);

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
