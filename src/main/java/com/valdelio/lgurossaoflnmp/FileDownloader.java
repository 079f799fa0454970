/*
 * A cancel skips the queue: onStartCommand records the url in cancelledUrls at once, and the
 * worker checks that set before connecting and before writing each chunk. A request broadcasts
 * DOWNLOADING, then throttled PROGRESS, and ends with DOWNLOADED, CANCELLED or ERROR. Every
 * broadcast is built by message, so receivers can match it to the request.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, reporting through local broadcasts. The
 * file is written beside TO_PATH and moved there only once it is whole.
 */
public class FileDownloader extends IntentService {
    /**
     * Sent as a start intent with FROM_URI naming the url. It is also queued, but onHandleIntent
     * ignores it there.
     */
    static final String ACTION_CANCEL = "com.valdelio.lgurossaoflnmp.FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = "com.valdelio.lgurossaoflnmp.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.valdelio.lgurossaoflnmp.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.valdelio.lgurossaoflnmp.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valdelio.lgurossaoflnmp.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valdelio.lgurossaoflnmp.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUTOPLAY = "com.valdelio.lgurossaoflnmp.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.valdelio.lgurossaoflnmp.extra.AUTOPLAY_INTENT";
    static final String EXTRA_ERROR_MESSAGE = "com.valdelio.lgurossaoflnmp.extra.ERROR_MESSAGE";
    /**
     * Both are sent as long extras. TOTAL_BYTES is -1 when the server gives no length.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.valdelio.lgurossaoflnmp.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.valdelio.lgurossaoflnmp.extra.TOTAL_BYTES";
    private static final String BROADCAST_PREFIX = "com.valdelio.lgurossaoflnmp.FileDownloader.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Urls whose download is to stop. Written on the main thread by CANCEL, read by the worker.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, so that it reaches the download in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker, so a queued cancel would run
        // only after the download it targets. Recording it here lets the running loop see it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null)
                cancelledUrls.add(url);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Bytes go to the target path plus ".part", e.g. song.mp3.part, so TO_PATH is replaced
        // only by a complete file.
        File partial = new File(target.getPath() + ".part");
        // A cancel that came while this request waited ends it before connecting. remove uses up
        // the mark, so it stops one request.
        if (cancelledUrls.remove(url)) {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Limits of 15 seconds for connecting and for each read. A timeout is an IOException
            // and so becomes an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // The message is code and reason, e.g. "404 Not Found". Nothing has been written yet,
            // so there is no .part file to remove.
            if (code >= 400) {
                broadcastError(intent, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg". A
            // missing header compares as the empty string.
            String mediaType = type != null ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mediaType)) {
                broadcastError(intent, "Unacceptable content type " + mediaType);
                return;
            }

            long total = connection.getContentLength();
            long received = 0, lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 16384 bytes. The stream is closed before its
                    // file is deleted, and the second close by try-with-resources has no effect.
                    if (cancelledUrls.remove(url)) {
                        out.close();
                        partial.delete();
                        broadcast(intent, BROADCAST_CANCELLED);
                        return;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports. After that,
                    // PROGRESS comes at most every 250 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = message(intent, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, received);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // An older file at TO_PATH is deleted first because renameTo may fail onto an existing
            // file. A failed rename becomes an IOException and is handled like a network error.
            if (target.exists())
                target.delete();
            if (!partial.renameTo(target))
                throw new IOException("Unable to move the download to " + target);

            Intent downloaded = message(intent, BROADCAST_DOWNLOADED);
            // Only the success broadcast passes on the request's autoplay flag and PendingIntent.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any IOException, from connecting, reading, writing or renaming, removes the .part
            // file and reports e.toString().
            partial.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast about the download the request asked for.
     */
    private static Intent message(Intent request, String action) {
        // FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME are copied from the request, so every
        // broadcast names its download.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(request, action));
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent error = message(request, BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
