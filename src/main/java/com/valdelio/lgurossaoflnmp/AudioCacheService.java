/*
 * Keeps one audio cache map current at a time, tied to a named cache file, and hands the slow work
 * to other services: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches a URL to a path, and AudioCacheUpdater records a finished download in a
 * cache file that is no longer current. Callers reach it through start commands or through the
 * CacheManager methods of a bound instance. Results come back as local broadcasts, which four
 * inner receivers turn into map updates and into this service's own broadcasts. A static registry
 * keyed by file name holds maps across file switches, and a map is registered under its name
 * before the saver is started with only that name. A counter of active downloads drives the
 * foreground notification, and when it drops to zero the current map is saved if it changed since
 * the last finished save.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Name of the private SharedPreferences file that holds the not-found marks written by
     * markNotFound and read by loadIfAvailable.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Extra keys used both in the intents this service sends to its helper services and in the
     * broadcasts it reads back from them, so one key name serves both directions.
     */
    private static final String COMMAND_PARAM_FILENAME = "com.valdelio.lgurossaoflnmp.extra.FILENAME";
    private static final String COMMAND_PARAM_FILE = "com.valdelio.lgurossaoflnmp.extra.FILE";
    private static final String COMMAND_PARAM_STATUS = "com.valdelio.lgurossaoflnmp.extra.STATUS";
    private static final String COMMAND_PARAM_ERROR_MESSAGE = "com.valdelio.lgurossaoflnmp.extra.ERROR_MESSAGE";
    private static final String COMMAND_PARAM_KEY = "com.valdelio.lgurossaoflnmp.extra.KEY";
    private static final String COMMAND_PARAM_PATH = "com.valdelio.lgurossaoflnmp.extra.PATH";
    private static final String COMMAND_PARAM_ACCEPT_HEADER = "com.valdelio.lgurossaoflnmp.extra.ACCEPT_HEADER";
    private static final String COMMAND_PARAM_AUDIO_CACHE_FILENAME = "com.valdelio.lgurossaoflnmp.extra.AUDIO_CACHE_FILENAME";
    private static final String COMMAND_PARAM_TIMESTAMP = "com.valdelio.lgurossaoflnmp.extra.TIMESTAMP";
    private static final String COMMAND_PARAM_UNACCEPTABLE_MIME_TYPES = "com.valdelio.lgurossaoflnmp.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String COMMAND_PARAM_PROGRESS_BYTES = "com.valdelio.lgurossaoflnmp.extra.PROGRESS_BYTES";
    private static final String COMMAND_PARAM_TOTAL_BYTES = "com.valdelio.lgurossaoflnmp.extra.TOTAL_BYTES";
    private static final String COMMAND_PARAM_MERGE_AND_DELETE = "com.valdelio.lgurossaoflnmp.extra.MERGE_AND_DELETE";
    /**
     * Actions of the broadcasts this service sends to its own listeners through the local
     * broadcast manager.
     */
    private static final String BROADCAST_SAVED = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.ERROR";
    private static final String COMMAND_PARAM_ONLY_IF_CHANGED = "com.valdelio.lgurossaoflnmp.extra.ONLY_IF_CHANGED";
    private static final String COMMAND_PARAM_FROM_URI = "com.valdelio.lgurossaoflnmp.extra.FROM_URI";
    private static final String COMMAND_PARAM_OVERWRITE = "com.valdelio.lgurossaoflnmp.extra.OVERWRITE";
    private static final String COMMAND_PARAM_AUTOPLAY = "com.valdelio.lgurossaoflnmp.extra.AUTOPLAY";
    private static final String COMMAND_PARAM_AUTOPLAY_INTENT = "com.valdelio.lgurossaoflnmp.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST_DOWNLOADING = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DELETED = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.DELETED";
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but change nothing
     * there.
     */
    private static final String COMMAND_SAVE_CACHE = "com.valdelio.lgurossaoflnmp.AudioCache.action.SAVE_CACHE";
    private static final String COMMAND_LOAD_CACHE = "com.valdelio.lgurossaoflnmp.AudioCache.action.LOAD_CACHE";
    private static final String COMMAND_SET_ITEM = "com.valdelio.lgurossaoflnmp.AudioCache.action.SET_ITEM";
    private static final String COMMAND_PARAM_TO_PATH = "com.valdelio.lgurossaoflnmp.extra.TO_PATH";
    private static final String BROADCAST_LOADED = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.LOADED";
    private static final String COMMAND_DOWNLOAD = "com.valdelio.lgurossaoflnmp.AudioCache.action.DOWNLOAD";
    private static final String COMMAND_DELETE = "com.valdelio.lgurossaoflnmp.AudioCache.action.DELETE";
    private static final String COMMAND_START = "com.valdelio.lgurossaoflnmp.AudioCache.action.START";
    private static final String BROADCAST_STATUS_CHANGE = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Actions of the reports sent by FileDownloader and handled by FileDownloaderReceiver; the
     * cancel action that follows is the command cancelDownload sends to FileDownloader.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.valdelio.lgurossaoflnmp.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.valdelio.lgurossaoflnmp.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.valdelio.lgurossaoflnmp.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.valdelio.lgurossaoflnmp.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.FileDownloader.broadcast.ERROR";
    private static final String DOWNLOADER_COMMAND_CANCEL = "com.valdelio.lgurossaoflnmp.FileDownloader.action.CANCEL";
    /**
     * Report actions of the saver, loader and updater, each group matched by its own receiver
     * registered in onCreate; the updater command starts AudioCacheUpdater for a download that
     * belongs to a cache file other than the current one.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.valdelio.lgurossaoflnmp.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.valdelio.lgurossaoflnmp.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED = "com.valdelio.lgurossaoflnmp.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.valdelio.lgurossaoflnmp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.valdelio.lgurossaoflnmp.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_BROADCAST_SAVED = "com.valdelio.lgurossaoflnmp.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.valdelio.lgurossaoflnmp.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_COMMAND_SET_DOWNLOADED = "com.valdelio.lgurossaoflnmp.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Id of the low-importance channel created in onCreate on Android O and later and passed to
     * the download notification builder.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * Prefix of the preference keys that mark a cache file name as not found, so loadIfAvailable
     * skips that name from then on.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through this in-process
     * manager.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    /**
     * Created lazily and reused, so each download and progress report edits the same notification
     * rather than making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download started by requestDownload or reported DOWNLOADING and not yet
     * finished. Created on first add and set back to null when it empties, so null means no
     * pending URLs.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads that currently hold the foreground notification. It goes up once per
     * requestDownload that passes the pending check. It goes down when that request starts no
     * download, on each downloaded, cancelled or error report for an owned or pending URL, and never
     * below zero.
     */
    private int activeDownloads;
    /**
     * The cache is dirty while lastChangeTime is later than lastSaveTime. Status changes and
     * loader results advance the first. Only a SAVED report for the file in saverFileName advances
     * the second, to saverStartTime, so changes made while that save ran stay unsaved.
     */
    private long lastChangeTime, lastSaveTime, saverStartTime;
    /**
     * Size given to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize(){ return 1024; }
    /**
     * currentFileName is empty until a cache file is selected. saverFileName and loaderFileName
     * hold the name a save or load is running for, or are empty when none runs. queuedFileName
     * names a file to load once the running save reports back.
     */
    private String currentFileName = "", saverFileName, queuedFileName = "", loaderFileName;
    /**
     * Each receiver is null until onCreate registers it and is set back to null by onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it gets each item status change right after the STATUS_CHANGE broadcast.
     */
    private StatusListener statusListener;

    /**
     * Counts one more download and shows the notification as the foreground one; startForeground
     * with the same id replaces what is shown, so concurrent downloads share one notification.
     */
    private void startForegroundNotification(Notification notification){
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back the count of a request that starts no download.
     */
    private void stopForegroundNotification(){
        // Decrements first, then clamps: from 1 the count goes to 0 and the foreground state ends;
        // from 3 it goes to 2 and the notification stays.
        if (--activeDownloads <= 0){
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Static, so the registry outlives a single service instance and is shared by every caller of
     * registerMap and getMap in the process; it is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers map under fileName, or removes that entry when map is null; a null or empty name
     * is ignored. A second map under the same name replaces the first.
     */
    public static void registerMap(String fileName, AudioCacheMap map){
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name or before any registration, and callers read null as no map
     * for that name yet.
     */
    public static AudioCacheMap getMap(String fileName){
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;

        return cacheMaps.get(fileName);
    }

    /**
     * Stores true under the not-found prefix plus fileName. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Turns a deletion reported by a map into a DELETED broadcast, or into an error broadcast
     * keyed by the item key with the failed path in the message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an unnamed map so items can be tracked before any cache file is chosen;
     * switchToFile with autoLoad can later merge them into a file's map. mapListener is declared
     * above this line, so it is already set when this initializer runs.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Starts AudioCacheSaver for fileName, passing only the name, after registering the map so it
     * can be found under that name. A request for the name already being saved is dropped, and
     * saverStartTime records when this save began for the dirty check. startForegroundService is
     * used so the start is allowed when the app is in the background on Android O and later.
     */
    private void startSaving(String fileName, AudioCacheMap map){
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(saverFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, map);
        intent.putExtra(COMMAND_PARAM_FILENAME, fileName);
        saverFileName = fileName;
        saverStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map for the name, a fresh map becomes current and is registered at
     * once. The loader is then asked to fill it. The loader's LOADED broadcast for the current
     * file calls back here and finds the registered map. With autoLoad set, the previous map's
     * entries are merged into the found map, so items gathered while loading or before any file
     * was chosen are kept.
     */
    private void switchToFile(String fileName, boolean autoLoad){
        AudioCacheMap map = getMap(fileName);
        if (map == null){
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.itemStatusListener = itemStatusListener;
            // Merging happens only with autoLoad, which selectCacheFile sets when leaving the
            // unnamed start-up map; leaving a named file saves its map and starts the new one
            // empty.
            if (autoLoad && previousMap != null)
                currentMap.merge(previousMap);

            registerMap(fileName, currentMap);

            loadFile(fileName);
        }
        else {
            // A map taken from the registry gets this service's listeners, so its changes mark the
            // cache dirty and are broadcast from here.
            map.mapListener = mapListener;
            map.itemStatusListener = itemStatusListener;

            // The identity check keeps a map from merging with itself, which happens when the
            // registry still holds the very map this method registered earlier for the same name.
            if (autoLoad && currentMap != null && map != currentMap)
                map.merge(currentMap);
            currentMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current map under the current name only when it changed since the last finished
     * save; with no current file, startSaving ignores the empty name.
     */
    private void saveIfChanged(){
        if (isDirty()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Tells listeners that a requested URL needs no download because its file is already at
     * toPath.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.COMMAND_PARAM_FROM_URI, fromUrl);
        intent.putExtra(AudioCacheService.COMMAND_PARAM_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Built once with the application context. Later calls set text and progress on this same
     * builder, so a progress bar set by a progress report is still on it when requestDownload next
     * builds, since that call only clears the text.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder given this instance, so bound callers use the
        // CacheManager methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Done here because requestDownload and deleteItem ask ConnectionChecker whether a
        // connection exists.
        ConnectionChecker.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O; low importance, no badge, lights or
            // vibration, and secret lock-screen visibility keep the download notification quiet
            // and off the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

        // The field initializer already made a map; this replaces it only if it is missing or is
        // the shared EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);

        // Attached here and not in the initializer because itemStatusListener is declared later in
        // the class, so it is still null while the initializer of currentMap runs.
        currentMap.itemStatusListener = itemStatusListener;

        // The null checks keep each receiver from being registered twice on the same instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null){
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with no save running, so the first startSaving for any name goes ahead.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null){
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starts with no load running, so the first loadFile for any name goes ahead.
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed before the final save, so this instance never sees that save's SAVED
     * report and lastSaveTime stays as it was. startSaving registers the map under the current
     * name, so it stays reachable in the static registry after the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null){
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null){
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null){
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null){
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached so a map kept in the registry no longer calls into this destroyed
        // service.
        if (currentMap != null){
            currentMap.itemStatusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to the current file when the intent names none, DOWNLOAD
     * and DELETE act on the URI extra, and START and SET_ITEM do nothing. START_NOT_STICKY means
     * the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (!action.equals(COMMAND_START)){
            if (action.equals(COMMAND_SAVE_CACHE)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                // Example: SAVE_CACHE without a name while currentFileName is "a" saves "a"; with
                // no current file either, the name stays null and startSaving ignores it.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

                // With ONLY_IF_CHANGED false the save runs even when nothing changed. saveCache
                // always writes the current map, so a name other than the current one gets the
                // current map registered and saved under it.
                boolean onlyIfChanged = intent.getBooleanExtra(COMMAND_PARAM_ONLY_IF_CHANGED, false);

                if (!onlyIfChanged || isDirty())
                    saveCache(fileName);
            }
            else if (action.equals(COMMAND_LOAD_CACHE)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;

                // loadFile ignores a name that is already loading.
                loadFile(fileName);
            }
            else if (!action.equals(COMMAND_SET_ITEM)){
                if (action.equals(COMMAND_DOWNLOAD)){
                    String url = intent.getStringExtra(COMMAND_PARAM_FROM_URI);
                    boolean overwrite = intent.getBooleanExtra(COMMAND_PARAM_OVERWRITE, false);
                    boolean autoplay = intent.getBooleanExtra(COMMAND_PARAM_AUTOPLAY, false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra(COMMAND_PARAM_AUTOPLAY_INTENT);
                    requestDownload(url, overwrite, autoplay, autoplayIntent);
                }
                else if (action.equals(COMMAND_DELETE)){
                    String url = intent.getStringExtra(COMMAND_PARAM_FROM_URI);
                    deleteItem(url);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Example: a save that started at 90 reports SAVED, so lastSaveTime is 90; a status change at
     * 100 gives 100 > 90, so the cache is dirty. Changes made before 90 leave it clean.
     */
    private boolean isDirty(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns the empty string once onDestroy has cleared the current map.
     */
    public String getCacheDirectory(){
        if (currentMap != null)
            return currentMap.getCacheDirectory();
        return "";
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already loading. loaderFileName is
     * what AudioCacheLoaderReceiver compares cancel and error reports against. A match with
     * queuedFileName clears it, because the queued load is now running.
     */
    final void loadFile(String fileName){
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loaderFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(COMMAND_PARAM_FILENAME, fileName);

        loaderFileName = fileName;
        startService(intent);

        if (fileName.equals(queuedFileName))
            queuedFileName = "";
    }

    /**
     * Tells listeners that fileName was loaded or merged into the current map.
     */
    final void broadcastLoaded(String fileName){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(COMMAND_PARAM_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent for a save or a load that was cancelled, named by the file it was for.
     */
    final void broadcastCancelled(String fileName){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(COMMAND_PARAM_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file extra and no message, used when the failing report gives no
     * URL or text to pass on.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(COMMAND_PARAM_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader with MERGE_AND_DELETE, so the report goes to the merge branch of
     * AudioCacheLoaderReceiver and the file's items join the current map. Names marked not found
     * and the current name are skipped. Unlike loadFile it leaves loaderFileName alone, so it can
     * run beside a normal load.
     */
    public void loadIfAvailable(String fileName){
        if (fileName.length() <= 0)
            return;

        boolean notAvailable = false;

        if (fileName.length() > 0){
            SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (preferences != null)
                notAvailable = preferences.getBoolean(NOT_FOUND_PREFIX + fileName, false);
        }

        if (notAvailable || fileName.equals(currentFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(COMMAND_PARAM_FILENAME, fileName);
        intent.putExtra(COMMAND_PARAM_MERGE_AND_DELETE, true);

        startService(intent);
    }

    /**
     * Makes fileName the current cache file. Leaving a named file first registers and saves its
     * map; leaving the unnamed start-up map instead merges its items into the new file's map.
     * Selecting the current name again does nothing, and after onDestroy autoLoad stays false.
     */
    public void selectCacheFile(String fileName){
        if (fileName.length() <= 0)
            return;

        boolean autoLoad = false;

        if (currentMap != null){
            if (fileName.equals(currentFileName))
                return;

            if (currentFileName != null && currentFileName.length() > 0){
                registerMap(currentFileName, currentMap);
                saveCache(currentFileName);
            }
            else
                autoLoad = true;
        }

        switchToFile(fileName, autoLoad);
    }

    /**
     * Safe for a null URL and for the null set that stands for no pending URLs.
     */
    boolean isPendingUrl(String url){
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * ArraySet keeps a small set compact; the set is created on first use because it is set to
     * null whenever it empties.
     */
    private void addPendingUrl(String url){
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();

        pendingUrls.add(url);
    }

    /**
     * These CacheManager methods read from the current map and return empty values only after
     * onDestroy, the one place currentMap becomes null.
     */
    @Override
    public String getItemPath(final String url) {
        if (currentMap != null)
            return currentMap.getPath(url);

        return "";
    }

    @Override
    public boolean containsItem(final String url) {
        if (currentMap != null)
            return currentMap.contains(url);

        return false;
    }

    @Override
    public CacheItem getItem(String url) {
        if (currentMap != null)
            return currentMap.getItem(url);

        return CacheItem.empty();
    }

    @Override
    public String getItemName(final String url) {
        if (currentMap != null)
            return currentMap.getName(url);

        return "";
    }

    @Override
    public boolean isItemCached(final String url) {
        if (currentMap != null)
            return currentMap.isItemCached(url);

        return false;
    }

    /**
     * Like the other setters, this does nothing after onDestroy has cleared the current map.
     */
    @Override
    public void setItemFlag(final String url, final boolean flag){
        if (currentMap != null)
            currentMap.setFlag(url, flag);
    }

    @Override
    public void setItemProgress(final String url, final int progress){
        if (currentMap != null)
            currentMap.setProgress(url, progress);
    }

    @Override
    public void setItemState(final String url, final CacheItem.ItemState state){
        if (currentMap != null)
            currentMap.setState(url, state);
    }

    @Override
    public void setItemStateAndProgress(final String url, final int progress, final CacheItem.ItemState state){
        if (currentMap != null)
            currentMap.setStateAndProgress(url, progress, state);
    }

    /**
     * Plain download: no overwrite, no playback afterwards.
     */
    @Override
    public boolean download(String url){
        return requestDownload(url, false, false, null);
    }

    /**
     * Returns true when the item is already cached with its file present, when a FileDownloader
     * job is started, or when one is already pending; false with no current map, an empty URL or
     * no connection. The job carries the current cache file name so its reports can be matched to
     * this file even after a switch.
     */
    @Override
    public boolean requestDownload(String url, boolean overwrite, boolean startPlayback, PendingIntent playbackIntent){
        // A pending URL returns before the counter rises, so repeated requests for one URL count
        // only once.
        if (isPendingUrl(url))
            return true;

        // This runs before the cache and connection checks, so the counter rises even when the
        // method returns early below; those returns take it back.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentMap != null && url != null && url.length() > 0){
            if (!overwrite && currentMap.isItemCached(url)){
                String path = currentMap.getPath(url);
                // A cached entry whose file is gone is treated as not cached and is downloaded
                // again.
                if (new File(path).exists()){
                    currentMap.setState(url, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(url, path);
                    stopForegroundNotification();
                    return true;
                }
            }

            // With no connection nothing is queued and the method falls through to release the
            // count and return false.
            if (ConnectionChecker.isConnected()) {
                currentMap.setState(url, CacheItem.ItemState.QUEUED);

                String cacheDirectory = currentMap.getCacheDirectory();
                File file = new File(cacheDirectory);
                // Makes sure the cache directory exists before the downloader writes into it.
                file.mkdirs();

                // createPath makes the target path and setPath stores it in the map, so the
                // getPath call below reads the same path back.
                String path = currentMap.createPath(url);
                currentMap.setPath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(COMMAND_PARAM_FROM_URI, url);
                intent.putExtra(COMMAND_PARAM_TO_PATH, currentMap.getPath(url));
                intent.putExtra(COMMAND_PARAM_ACCEPT_HEADER, "audio/*");
                intent.putExtra(COMMAND_PARAM_AUTOPLAY, startPlayback);
                // This name decides isOwner in FileDownloaderReceiver when the reports come back.
                intent.putExtra(COMMAND_PARAM_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(COMMAND_PARAM_TIMESTAMP, System.currentTimeMillis());
                if (playbackIntent != null)
                    intent.putExtra(COMMAND_PARAM_AUTOPLAY_INTENT, playbackIntent);
                // The overwrite argument only controls the cache check above; the downloader
                // itself is always told false.
                intent.putExtra(COMMAND_PARAM_OVERWRITE, false);

                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra(COMMAND_PARAM_UNACCEPTABLE_MIME_TYPES, unacceptables);

                startService(intent);

                // The DOWNLOADING report adds the URL again, which the set absorbs.
                addPendingUrl(url);

                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    final void broadcastDownloaded(String fromUrl, String toPath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(COMMAND_PARAM_FROM_URI, fromUrl);
        intent.putExtra(COMMAND_PARAM_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(COMMAND_PARAM_FROM_URI, fromUrl);
        intent.putExtra(COMMAND_PARAM_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUrl, String message){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(COMMAND_PARAM_ERROR_MESSAGE, message);
        intent.putExtra(COMMAND_PARAM_FILE, fromUrl);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends a cancel only for items in QUEUED or DOWNLOADING state; the count and pending set
     * change when the CANCELLED report arrives, not here.
     */
    @Override
    public void cancelDownload(String url) {
        if (currentMap != null && url != null && url.length() > 0){
            CacheItem.ItemState state = currentMap.getState(url);
            if (state == CacheItem.ItemState.QUEUED || state == CacheItem.ItemState.DOWNLOADING){
                Intent intent = new Intent(DOWNLOADER_COMMAND_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(COMMAND_PARAM_FROM_URI, url);
                intent.putExtra(COMMAND_PARAM_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(COMMAND_PARAM_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Needs a current map, a non-empty URL, a connection and a cached item, otherwise returns
     * false. True means the request was accepted: FileDeleter reports the outcome through the
     * callback, and a file already missing is only unmarked.
     */
    @Override
    public boolean deleteItem(final String url) {
        if (currentMap != null && url != null && url.length() > 0 && ConnectionChecker.isConnected() && currentMap.isItemCached(url)) {
            final String path = currentMap.getPath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()){
                    new FileDeleter(new FileDeleter.DeleteCallback(){
                        public void onResult(boolean success){
                            if (success) {
                                // Clears the downloaded flag that FileDownloaderReceiver sets on a
                                // finished download and sets the state back to READY.
                                currentMap.setFlag(url, false);
                                currentMap.setState(url, CacheItem.ItemState.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                                broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    currentMap.setFlag(url, false);
                    currentMap.setState(url, CacheItem.ItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each status change reported by the map marks the cache dirty, broadcasts STATUS_CHANGE with
     * the state's enum name and the key, then goes to statusListener if one is set.
     */
    private StatusListener itemStatusListener = new StatusListener(){
        @Override
        public void onStatusChanged(String key, CacheItem.ItemState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(COMMAND_PARAM_STATUS, status.name());
            intent.putExtra(COMMAND_PARAM_FILE, key);
            localBroadcast.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Always writes the current map, whatever file name is given.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Acts only on reports for the name in saverFileName, so reports for other names or from saves
     * this instance did not start are ignored. Every outcome clears saverFileName, which lets the
     * next startSaving run, and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                if (fileName != null && fileName.equals(saverFileName)) {
                    // Example: save starts at 90, a change happens at 95, SAVED arrives at 100;
                    // lastSaveTime becomes 90, and 95 > 90 keeps the cache dirty for the next
                    // save.
                    lastSaveTime = saverStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(COMMAND_PARAM_FILENAME, fileName);
                    localBroadcast.sendBroadcast(savedIntent);

                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                if (fileName != null && fileName.equals(saverFileName)){
                    broadcastCancelled(fileName);
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                if (fileName != null && fileName.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED report with MERGE_AND_DELETE comes from loadIfAvailable: the other file's
     * registered map takes in the current items, becomes current under the current name, and its
     * file is deleted, marked not found and dropped from the registry. A LOADED report without the
     * flag finishes a normal load, but only while that file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra(COMMAND_PARAM_MERGE_AND_DELETE, false);
                    if (merge){
                        boolean success = false;

                        // The merge is skipped for the current file itself and for a name with no
                        // registered map; in both cases nothing is broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getMap(fileName);
                            if (map != null){
                                if (map != null){
                                    map.mapListener = mapListener;
                                    map.itemStatusListener = itemStatusListener;

                                    // The current items are merged into the loaded map, which then
                                    // replaces the current map and is registered under the current
                                    // name; with no current name, registerMap ignores the empty
                                    // string.
                                    if (map != currentMap && currentMap != null) map.merge(currentMap);

                                    currentMap = map;
                                    registerMap(currentFileName, currentMap);
                                }

                                // the merged cache file is no longer needed on disk
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();

                                if (file.exists()){
                                    new FileDeleter(new FileDeleter.DeleteCallback(){
                                        public void onResult(boolean success){
                                        }
                                    }).execute(path);
                                }

                                // Marking it not found stops loadIfAvailable from asking for this
                                // file again.
                                markNotFound(AudioCacheService.this, fileName);

                                // Dropping the source name means getMap finds nothing for it
                                // afterwards.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                success = true;
                            }
                        }

                        if (success) {
                            // The merged items are not saved yet, so the cache is marked dirty.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)){
                        // switchToFile finds the map registered for this file and merges the
                        // current items into it when it is a different map.
                        switchToFile(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        // Marked dirty because the loaded map may now hold merged items that are
                        // not saved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loaderFileName = "";
                    }
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                if (fileName != null && fileName.equals(loaderFileName)){
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                boolean merge = intent.getBooleanExtra(COMMAND_PARAM_MERGE_AND_DELETE, false);
                if (merge)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)){
                String fileName = intent.getStringExtra(COMMAND_PARAM_FILENAME);
                boolean merge = intent.getBooleanExtra(COMMAND_PARAM_MERGE_AND_DELETE, false);
                // Merge failures raise nothing; only a failed normal load for the loading name is
                // broadcast.
                if (!merge && fileName != null && fileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            }
        }
    }

    /**
     * A report is owned when its cache file name equals the current one; other reports are still
     * handled when the current map contains the URL. Each downloaded, cancelled or error report
     * for an owned or pending URL removes it from the pending set and releases one count; when the
     * count reaches zero, a dirty cache is saved and the foreground state ends.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            String cacheFileName = intent.getStringExtra(COMMAND_PARAM_AUDIO_CACHE_FILENAME);
            // Example: a download requested under "a" that reports after a switch to "b" has
            // isOwner false and is handled below only if the map of "b" also contains the URL.
            final boolean isOwner = cacheFileName != null && cacheFileName.equals(currentFileName);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String url = intent.getStringExtra(COMMAND_PARAM_FROM_URI);
                if (url != null && url.length() > 0 && (isOwner || currentMap.contains(url))) {
                    final String path = intent.getStringExtra(COMMAND_PARAM_TO_PATH);

                    currentMap.setState(url, CacheItem.ItemState.DOWNLOADING);

                    // Adding the URL makes a later requestDownload for it return early.
                    addPendingUrl(url);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(COMMAND_PARAM_FROM_URI, url);
                    downloadingIntent.putExtra(COMMAND_PARAM_TO_PATH, path);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)){
                final String url = intent.getStringExtra(COMMAND_PARAM_FROM_URI);
                if (url != null && url.length() > 0){
                    if (isOwner || currentMap.contains(url)) {
                        final String path = intent.getStringExtra(COMMAND_PARAM_TO_PATH);

                        // The flag marks the file as downloaded; deleteItem clears it again.
                        currentMap.setFlag(url, true);
                        currentMap.setState(url, CacheItem.ItemState.DOWNLOADED);

                        // With autoplay set, the PendingIntent from the request is sent once the
                        // file is in place; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(COMMAND_PARAM_AUTOPLAY, false)) {
                            PendingIntent playIntent = intent.getParcelableExtra(COMMAND_PARAM_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the URL is removed from the pending set below.
                        boolean wasPending = isOwner || isPendingUrl(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(url, path);

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, let the updater record it there
                    if (!isOwner) {
                        final String path = intent.getStringExtra(COMMAND_PARAM_TO_PATH);
                        // Example: a download requested under "a" finishes after a switch to "b";
                        // cacheFileName is "a", so AudioCacheUpdater gets the report's extras plus
                        // key and path and records it in "a". When "b" also holds the URL, both
                        // maps record the download.
                        if (cacheFileName != null && cacheFileName.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent msg = new Intent(UPDATER_COMMAND_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                msg.putExtras(intent.getExtras());
                            msg.putExtra(COMMAND_PARAM_AUDIO_CACHE_FILENAME, cacheFileName);
                            msg.putExtra(COMMAND_PARAM_KEY, url);
                            msg.putExtra(COMMAND_PARAM_PATH, path);

                            ContextCompat.startForegroundService(AudioCacheService.this, msg);
                        }
                    }
                }
            }

            // Shows the last path segment and the byte counts on the shared notification.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)){
                final String url = intent.getStringExtra(COMMAND_PARAM_FROM_URI);
                if (url != null && url.length() > 0 && (isOwner || currentMap.contains(url))) {
                    long receivedBytes = intent.getLongExtra(COMMAND_PARAM_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(COMMAND_PARAM_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(COMMAND_PARAM_TO_PATH);

                    String fileName = "";

                    if (path != null) {
                        fileName = path;
                        // Example: "/music/cache/song.mp3" becomes "song.mp3"; a backslash is
                        // tried when there is no slash, and a path with neither is shown whole.
                        int pathIndex = fileName.lastIndexOf('/');
                        if (pathIndex < 0)
                            pathIndex = fileName.lastIndexOf('\\');
                        if (pathIndex >= 0)
                            fileName = fileName.substring(pathIndex + 1);
                    }

                    // A total of 0 gives setProgress(0, 0, false), which shows no progress bar.
                    Notification note = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) (totalBytes), (int) (receivedBytes), false)
                            .build();
                    // Posting with the foreground id updates the notification shown by
                    // startForeground.
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }

            // Marks the item CANCELLED; for an owned or pending URL it releases the pending entry
            // and one count as the downloaded branch does.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)){
                final String url = intent.getStringExtra(COMMAND_PARAM_FROM_URI);
                if (url != null && url.length() > 0 && (isOwner || currentMap.contains(url))) {
                    currentMap.setState(url, CacheItem.ItemState.CANCELLED);

                    if (isOwner || isPendingUrl(url)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // The downloader's message is passed on with the URL; without one, the generic error
            // with an empty file is sent.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String url = intent.getStringExtra(COMMAND_PARAM_FROM_URI);
                if (url != null && url.length() > 0 && (isOwner || currentMap.contains(url))) {

                    currentMap.setState(url, CacheItem.ItemState.ERROR);

                    String errorMessage = intent.getStringExtra(COMMAND_PARAM_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(COMMAND_PARAM_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(COMMAND_PARAM_FILE, url);
                        localBroadcast.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // Same release as for a finished or cancelled download, so a failed download
                    // does not keep the notification alive.
                    if (isOwner || isPendingUrl(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles reports from AudioCacheUpdater, which records downloads in a non-current cache file.
     * Only a URL still pending releases a count. Example: requested under "a", finished after a
     * switch to a "b" that lacks the URL; FileDownloaderReceiver released nothing, so the
     * updater's SAVED report releases it here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)){
                final String url = intent.getStringExtra(COMMAND_PARAM_KEY);
                if (url != null && url.length() > 0){
                    final String path = intent.getStringExtra(COMMAND_PARAM_PATH);

                    if (intent.getBooleanExtra(COMMAND_PARAM_AUTOPLAY, false)){
                        PendingIntent playIntent = intent.getParcelableExtra(COMMAND_PARAM_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    boolean wasPending = isPendingUrl(url);

                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        // A SAVED report broadcasts DOWNLOADED whether or not the URL was pending;
                        // only the count release depends on it.
                        broadcastDownloaded(url, path);

                        activeDownloads--;
                        if (activeDownloads <= 0){
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(url, path);
                }
            }
            else if (UPDATER_BROADCAST_CANCELLED.equals(action)){
                final String url = intent.getStringExtra(COMMAND_PARAM_KEY);
                if (url != null && url.length() > 0){
                    boolean wasPending = isPendingUrl(url);

                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0){
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String url = intent.getStringExtra(COMMAND_PARAM_KEY);
                if (url != null && url.length() > 0){
                    boolean wasPending = isPendingUrl(url);

                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0){
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
