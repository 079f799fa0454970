/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records progress as a
 * PlaylistStatus in private SharedPreferences, and reports outcomes through LocalBroadcastManager.
 * onHandleIntent dispatches on the action: load reads a file through Playlist.PlaylistLoader and
 * checks its age, expand builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander, and save writes the current playlist through a loader. The loaded or
 * expanded playlist is kept in a static field that the static accessors share. Cancel requests
 * arrive in onStartCommand on the main thread and mark the volatile loader, expander and cancelled
 * flag, which the worker checks after loading and expanding.
 */
package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604459517_80908c0841_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix returns; the extras below
	 * use their own separate prefix.
	 */
	private static final String BASE_PREFIX			= "com.example.lgurossaoflnmp.Audioplayer_1604459517_80908c0841.PlaylistManager.";
	private static final String ACTION_PREFIX 	    = BASE_PREFIX + "action.";
	private static final String BROADCAST_PREFIX 	= BASE_PREFIX + "broadcast.";
	private static final String ARG_PREFIX			= "com.example.lgurossaoflnmp.PlaylistManager.extra.";
	
	/**
	 * Preferences file whose PREF_STATUS key holds a PlaylistStatus name, written by saveStatus
	 * and parsed back by getStatus.
	 */
	private static final String SHARED_PREFERENCES 	= "com.example.lgurossaoflnmp.Audioplayer_1604459517_80908c0841.PlaylistManager";
	private static final String PREF_STATUS    		= "STATUS";

	/**
	 * Static, so it outlives each service instance; set after a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; broadcastError and
	 * the not-loaded broadcast send this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Each load or save replaces this loader; volatile so main-thread cancel code sees the
	 * worker's current instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// action constants
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD"; 
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE"; 
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL"; 

	// extra constants
	
	public static final String EXTRA_FILE_RES_ID 		   		= ARG_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 	   			= ARG_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID   		= ARG_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 		= ARG_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME			   		= ARG_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID		   		= ARG_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS					   	= ARG_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= ARG_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS			= ARG_PREFIX + "MAX_AGE_MILLISECS";

	// broadcast constants
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public Audioplayer_1604459517_80908c0841_PlaylistManager() {
		super(Audioplayer_1604459517_80908c0841_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns an Intent asking the service to load a playlist asynchronously.
	 * 
	 * @param context		Context the service belongs to
	 * @param filename		Name of the file to load the playlist from
	 * @return
	 * 			An Intent asking the service to load a playlist asynchronously.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Audioplayer_1604459517_80908c0841_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1604459517_80908c0841_PlaylistManager.class);
		// Passing 0 below matters because onHandleIntent falls back to one day when the max-age
		// extra is absent.
		intent.putExtra(Audioplayer_1604459517_80908c0841_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 means no maximum age
		intent.putExtra(Audioplayer_1604459517_80908c0841_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the filename given.
	 * 
	 * @param filename
	 *            Name of a file previously saved using
	 *            {@link Playlist.PlaylistLoader#save(Context, String)}
	 * @param maxAgeMillisecs
	 *            Max number of milliseconds the playlist can stay in local
	 *            store before it's considered too old. Set to 0 for no maximum
	 *            age.
	 * @return Playlist or null if there was an error loading it. Also returns
	 *         null if the Playlist age is too old. In this case the status in
	 *         the preferences will be STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the call
				// rather than after the file read.
				long currentDateTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel, status is left unchanged (LOADING when called from onHandleIntent); a
				// failure without an exception sets ERROR_LOADING. Null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentDateTime - loader.timestamp;
					// With maxAgeMillisecs 0 any age passes, even a negative one; with 86,400,000
					// and a timestamp 90,000,000 ms old the playlist is STALE and null is
					// returned, and a timestamp in the future also counts as stale.
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent decides whether to
						// broadcast or report a cancel.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads only from preferences, so callers can check progress without a reference to the
	 * service; UNKNOWN when the key was never written, and valueOf throws IllegalArgumentException
	 * for a stored string that is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String value = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * Returns the prefix shared by the actions and broadcasts of this service.
	 * 
	 * @return Returns the prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return BASE_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Audioplayer_1604459517_80908c0841_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast;
	 * otherwise the playlist is wrapped in a new loader, and the SAVING status keeps onDestroy
	 * from cancelling it.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Receivers learn which operation failed from the status name; filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1604459517_80908c0841_PlaylistManager.currentPlaylist;
	}

	/**
	 * Both copies are kept: broadcasts read the field, while the static is* helpers read the
	 * preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts here and in isSaving, so during an expand both return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this; the framework calls onCreate before any intent
		// reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each start request arrives, so a cancel takes effect at once
		// instead of waiting behind the job that onHandleIntent is running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED; // notify other threads of cancel
				}
				if (expander != null) {
					expander.cancel(); // notify other threads of cancel
				}
				// stopSelf() without a start id asks the service to stop even if other intents are
				// still queued.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent matches no branch for it and returns.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// request cancel for all running tasks - except when saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = Playlist.PlaylistLoader.State.CANCELLED; 
		// Unlike the loader, a pending or running expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so an empty filename moves
			// straight from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist p = loadPlaylist(filename, maxMillisecs);
				// Cancellation from the flag, the loader state or an earlier expander turns the
				// outcome into CANCELLED_LOADING even when a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					if (p != null) {
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on an uncancelled, successful load; the
							// broadcast carries the filename and the playlist id.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when loadPlaylist returned null: stale, missing or failed.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a prior load or setCurrentPlaylist; with none the error broadcast
			// carries neither filename nor id.
			Playlist p = currentPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String nextId = p.id;
			// Each id must name a string array resource; getStringArray throws
			// Resources.NotFoundException for an id such as the default 0.
			int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set to true and a filename other than empty; a null filename
			// passes this test and then savePlaylist reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else {
				if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the source id and title and copies author,
						// artwork, description and genre before building from the four parallel
						// arrays.
						expander = new Playlist.PlaylistExpander(p.id, p.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = p.author;
							expander.artwork = p.artwork;
							expander.description = p.description;
							expander.genre = p.genre;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// A cancel during expansion wins even if a playlist was built, and the error names the
			// source playlist id.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, nextId); 
				return;
			}
			if (expanded != null) {
				// Order: store EXPANDED, notify AudioService, replace currentPlaylist, broadcast,
				// then optionally save, whose SAVED or ERROR_SAVING becomes the final stored
				// status.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, nextId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// SAVING is set again inside savePlaylist; a null currentPlaylist ends as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist p = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(p, filename);
			return;
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so getStatus sees the new value as soon
	 * as setStatus returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

}
