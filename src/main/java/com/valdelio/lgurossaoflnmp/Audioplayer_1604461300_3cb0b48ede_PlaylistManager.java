/*
 * Runs playlist loading, expansion from string-array resources and saving one request at a time on
 * an IntentService worker thread, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus in two places: a volatile field, which the broadcast helpers copy into their
 * extras, and private SharedPreferences, which the static isLoading, isExpanding and isSaving
 * helpers read from other components. A static current playlist links the actions: a successful
 * load or expand replaces it, and expand and save read it as their input. A cancel intent is
 * handled in onStartCommand on the main thread, so it can flag and stop the loader or expander the
 * worker is still running.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves {@link Playlist} objects on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audioplayer_1604461300_3cb0b48ede_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.valdelio.lgurossaoflnmp.Audioplayer_1604461300_3cb0b48ede.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valdelio.lgurossaoflnmp.Audioplayer_1604461300_3cb0b48ede.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valdelio.lgurossaoflnmp.Audioplayer_1604461300_3cb0b48ede.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valdelio.lgurossaoflnmp.Audioplayer_1604461300_3cb0b48ede.PlaylistManager.action.CANCEL";

	/**
	 * Shared base string: the broadcast actions, the preferences file name and getActionPrefix are
	 * all built from it.
	 */
	private static final String PLAYLISTMANAGER = "com.valdelio.lgurossaoflnmp.Audioplayer_1604461300_3cb0b48ede.PlaylistManager";

	/**
	 * These broadcasts carry CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category as well as the action, or IntentFilter matching rejects the intent.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED= PLAYLISTMANAGER + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PLAYLISTMANAGER + ".broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns the staleness check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_NAME = PLAYLISTMANAGER;

    /**
     * Key under which setStatus stores the enum name; readStatus passes the stored string to
     * valueOf, so it must stay a PlaylistStatus name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can use
     * it without a null check.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the package-level helpers and this service share the playlist that load, expand
     * and save act on. It lasts as long as the class stays loaded.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread and onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so that cancel requests on the main thread can reach the loader the worker
     * is using; savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
	
	public Audioplayer_1604461300_3cb0b48ede_PlaylistManager() {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super(Audioplayer_1604461300_3cb0b48ede_PlaylistManager.class.getSimpleName());
	}

    //region Static methods

    /**
     * Returns the prefix that identifies actions for this service.
     * The prefix is the preferences/action base name followed by a dot.
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return PLAYLISTMANAGER + ".";
    }

    /**
     * Builds an explicit intent for ACTION_LOAD. A max age of 0L means loadPlaylist skips the
     * staleness check and accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604461300_3cb0b48ede_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it also works from components that hold no reference to the
     * service; EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, as does SAVING itself.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences hold no status yet, for example before the first
     * request.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(
                        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    //endregion

    //region Inherited methods
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader field holds the loader that is writing the playlist,
        // so it is not cancelled here; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
	 * Executes various operations on Playlist objects. The operations to perform depend on 
	 * the action specified in the supplied Intent.
	 * 
	 * Invoked on the worker thread.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Status is persisted before any work starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileUri =
                    intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit defaults to one day, 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends with ERROR_LOADING. broadcastError leaves out a
                // null filename but includes an empty one.
                if (fileUri == null || "".equals(fileUri)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileUri, null);
                } else {
                    Playlist result = loadPlaylist(fileUri, maxAgeMillisecs);

                    // Loading counts as cancelled if a cancel request arrived or
                    // the loader or expander reports that it was cancelled.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileUri, null);
                    } else {
                        // A null result means loadPlaylist has already set STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status goes into the not-loaded broadcast.
                        // Example: a two-day-old file loaded with a one-day limit gives a
                        // broadcast with status STALE.
                        if (result != null) {
                            broadcastPlaylistLoaded(result, fileUri);
                        } else {
                            broadcastPlaylistNotLoaded(fileUri);
                        }
                    }
                }
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                boolean save = false;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // A missing resource extra defaults to 0, and expandPlaylist then cannot find
                    // a string array for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileUri = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test too; savePlaylist later turns that case
                    // into ERROR_SAVING.
                    if (!"".equals(fileUri))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        result = sourcePlaylist == null?
                            null: expandPlaylist(sourcePlaylist,
                                filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // Expanding counts as cancelled if the expander reports that it was cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            // AudioService is told about the new playlist before listeners get the
                            // broadcast, and the broadcast helper also makes it the current
                            // playlist before any save starts.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(result);
                            broadcastPlaylistExpanded(result);
                            if (save) {
                                // When this runs, savePlaylist moves the status on from EXPANDED
                                // to SAVING, then to SAVED or ERROR_SAVING.
                                savePlaylist(result, fileUri);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when the request reaches the worker, so an
                // earlier load or expand in the queue decides what is written.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
		}
	}

    //endregion

    //region Private methods
    private Playlist loadPlaylist(final String playlistUri, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel arriving in onStartCommand can set
        // its state to CANCELLED while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the file's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, playlistUri);
                // No status is set for a cancelled load here; the caller sets CANCELLED_LOADING
                // after checking the cancel flags.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed: no playlist is returned.
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with the one-day default of 86,400,000 ms, a file modified two days
                    // ago is 172,800,000 ms old and is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE.
                    long fileAge = currentTime - playlistLoader.timestamp;
                    if (maxPlaylistAgeMillisecs > 0 &&
                            (fileAge < 0 || fileAge > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here; currentPlaylist is only replaced later by
                        // broadcastPlaylistLoaded, unless the caller finds the load was cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is its subclass and Java rejects a subclass catch placed after its parent.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String uriToSaveTo) {
        if (playlist == null || uriToSaveTo == null || "".equals(uriToSaveTo)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uriToSaveTo, null);
            return;
        }
        // Set again here because the expand path calls this method with the status still at
        // EXPANDED; this also leaves onDestroy with SAVING, so it will not cancel the loader.
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write and replaces any earlier loader in the shared
        // field.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, uriToSaveTo);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(uriToSaveTo);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uriToSaveTo, null);
        }
    }

    /**
     * Builds a new playlist from four parallel string arrays. The source playlist's id, title,
     * description, genre, author and artwork are copied onto the expander first.
     */
    private Playlist expandPlaylist(Playlist playlistToExpand,
                                    final int filesResId,
                                    final int titlesResId,
                                    final int descriptionsResId,
                                    final int trackTypesResId) {

        Playlist playlist = null;
        Resources resources = getResources();
        if (resources != null) {
            // Stored in the field so that a cancel or onDestroy can call cancel() on it while
            // expand runs.
            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (playlistExpander != null) {
                // Each of the four ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException otherwise, including for the default id 0.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Reads the volatile field once so that every later step uses the same expander.
                Playlist.PlaylistExpander expander = playlistExpander;
                expander.description = playlistToExpand.description;
                expander.genre = playlistToExpand.genre;
                expander.author = playlistToExpand.author;
                expander.artwork = playlistToExpand.artwork;
                playlist =
                        expander.expand(files, titles, descriptions, trackTypes)
                                .build();
            }
        }
        return playlist;
    }

    //endregion

    //region Broadcast methods
    private void broadcastPlaylistLoaded(Playlist result, String filename) {
        if (result != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is replaced just before listeners are notified, so a
            // receiver that calls getCurrentPlaylist sees the loaded one.
            currentPlaylist = result;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field when the broadcast is sent, so callers must call setStatus before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    //endregion

    //region SharedPreferences methods
    private void writeStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes before returning; this runs on the worker thread, so the main
                // thread is not blocked.
                editor.commit();
            }
        }
    }

    /**
     * Updates the field, which the broadcasts report, and the stored value, which readStatus
     * reports to other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, this.status);
    }
    //endregion
}
