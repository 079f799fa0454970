/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions share ACTION_PREFIX. Every step
 * goes through setStatus, which keeps the status in a field and also persists it to shared
 * preferences, so the static status queries can read it from other components. A successful load
 * or expand replaces the static currentPlaylist, and later EXPAND and SAVE requests work on that
 * playlist, so a load or setCurrentPlaylist must come first. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander; onDestroy does the same unless a save is
 * under way.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604460877_ad86aedf68_PlaylistManager extends IntentService
{
    // Actions that this class handles
    private static final String ACTION_PREFIX = "com.valdelio.lgurossaoflnmp.Audioplayer_1604460877_ad86aedf68.PlaylistManager.";
    private static final String ACTION_PLAYLIST_MANAGER_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_PLAYLIST_MANAGER_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts that this class can fire
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Other Constants
    public static final String EXTRA_FILENAME = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.valdelio.lgurossaoflnmp.Audioplayer_1604460877_ad86aedf68.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, small enough for int arithmetic;
     * it is the age limit when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private LocalBroadcastManager localBroadcastManager;

    /*
     * The currently loaded playlist. This is static so that it can be referenced from other
     * components.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast send its name, so it must be set before they
     * run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand and never cleared, so after one cancel every later LOAD or EXPAND
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled; // Indicates whether the user wants to cancel whatever we're doing
    /**
     * Replaced on each load and each save; onStartCommand and onDestroy reach into it from the
     * main thread to stop the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1604460877_ad86aedf68_PlaylistManager()
    {
        super("Audioplayer_1604460877_ad86aedf68_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so any component can ask even when no
     * service instance exists; the two checks below work the same way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, context, Audioplayer_1604460877_ad86aedf68_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist requested
        // this way loads whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale, or the file is missing or
     * unreadable. A cancelled loader sets no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                this.loader.load(this, fileName);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) // Check that loading was not cancelled
                {
                    long age = now - this.loader.timestamp;

                    // Example: with the one-day limit of 86,400,000 and a timestamp two days old,
                    // age is 172,800,000 and the result is STALE; a timestamp later than now gives
                    // a negative age, also STALE unless the limit is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
                    {
                        playlist = this.loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent runs its
                        // cancellation check and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                // A failed loader skips the block above and ends here as ERROR_LOADING.
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast carrying the filename; an IOException from save ends the same way.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Keeping the saving loader in the field, with status SAVING, lets onDestroy leave it
            // running instead of cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null)
                return;

            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
            int trackTypesResId, String filename, boolean saveAfterExpanding)
    {
        Playlist expandedPlaylist = null;

        // The flag from an earlier cancel request is checked before any resource is read.
        if (cancelled)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        }
        else if (playlist != null)
        {
            Resources res = getResources();

            if (res != null)
            {
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                if (this.expander != null)
                {
                    // getStringArray throws Resources.NotFoundException for an id that names no
                    // string array, so each of the four ids must be a real array resource;
                    // onHandleIntent passes 0 when an extra is missing.
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // Id and title go in through the constructor; these four fields are copied so
                    // the expanded playlist keeps the source playlist's metadata.
                    this.expander.description = playlist.description;
                    this.expander.genre = playlist.genre;
                    this.expander.author = playlist.author;
                    this.expander.artwork = playlist.artwork;
                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        // Checked after building, so a cancel arriving during expand is reported as
        // CANCELLED_EXPANDING rather than as a result.
        if ((this.expander != null) && this.expander.isCancelled())
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        }
        else if (expandedPlaylist != null)
        {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the shared playlist here means a later SAVE action, or the save just
                // below, writes the expanded version.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // The save runs in the same worker call, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist.id);
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field's current value, so callers must call setStatus first for receivers to
        // get the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String statusPrefKey, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(statusPrefKey, status.name());
                // commit writes synchronously, so the stored status is in place when setStatus
                // returns and the static queries see it at once.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        if (this.status != PlaylistStatus.SAVING) // Let a save in progress finish
        {
            // Sets the state directly; only a loader still pending or running is marked, so a
            // finished loader keeps its state.
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action))
            {
                Playlist playlist;

                // Stored first, so isLoadingOrExpanding reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; intents from createLoadIntent
                // carry 0, which means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Three sources signal a cancel: the instance flag, the loader, and an expander
                // left from an earlier EXPAND in this instance; any one of them discards the
                // loaded result and sends CANCELLED_LOADING.
                if (cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
                        ((this.expander != null) && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a load that was not cancelled reaches here and replaces the shared
                        // playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the shared playlist; when there is none, the error broadcast carries
                // neither a filename nor a playlist id.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the extra asks for it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId,
                            filename, saveAfterExpanding);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action))
            {
                // Stored before savePlaylist checks its inputs, so the persisted status reads
                // SAVING from the moment this request starts.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action))
            {
                /*
                 * This will not be invoked through the Intent queue but through the onStartCommand()
                 * override below.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread because onHandleIntent takes requests one by one, and a
        // queued cancel would wait until the work it targets had finished.
        if ((intent != null) && ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;

            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;

            if (this.expander != null)
                this.expander.cancel();

            // The intent still goes to super afterward, so it is also queued and later reaches the
            // empty CANCEL branch.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field serves broadcasts from this instance, and the preference serves readers in
        // other components.
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1604460877_ad86aedf68_PlaylistManager.currentPlaylist = playlist;
    }
}
