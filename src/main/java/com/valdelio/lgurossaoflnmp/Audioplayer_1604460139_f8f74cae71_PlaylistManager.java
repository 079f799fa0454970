/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome by local broadcast. onHandleIntent picks the operation from the intent
 * action. Loading and saving go through a Playlist.PlaylistLoader, and expanding goes through a
 * Playlist.PlaylistExpander fed by four string-array resources. Every status change is also
 * committed to SharedPreferences, so the static readStatus helpers can check progress from any
 * context. Cancel intents act in onStartCommand on the main thread by setting flags that the
 * worker checks. The static currentPlaylist field holds the result that callers read.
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

public class Audioplayer_1604460139_f8f74cae71_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast names share this prefix, but extras use the different EXTRA_PREFIX, so
	 * receivers must read extras with the EXTRA_ keys below.
	 */
	private static final String ACTION_PREFIX = "com.valdelio.lgurossaoflnmp.Audioplayer_1604460139_f8f74cae71.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * This preferences file holds a single key, STATUS, whose value is a PlaylistStatus constant
	 * name.
	 */
	private static final String PREF_STORE_NAME = "com.valdelio.lgurossaoflnmp.Audioplayer_1604460139_f8f74cae71.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Obtained in onCreate, so broadcasts are delivered only to receivers in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	// Maximum playlist age by default is one day: 1000 * 60 * 60 * 24 milliseconds
	private static final long EXPIRY_START_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * This mirrors the last value passed to setStatus; error and not-loaded broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept static so the playlist outlives each service instance between intents and is shared
	 * with other classes in the package.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; Enum.valueOf throws if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS_KEY)) {
				curStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return curStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true while a load or an expansion is marked in progress, as read from preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return ((curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return ((curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING));
	}
	
	public Audioplayer_1604460139_f8f74cae71_PlaylistManager() {
		super("Audioplayer_1604460139_f8f74cae71_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcasts go through this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @return an intent to be used with startService to launch this extent of IntentService
	 * and the caller should provide both a context in which to run and the name of the file
	 * from which to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604460139_f8f74cae71_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set the max age to zero, meaning the playlist never expires
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is checked here because onHandleIntent would only see the cancel intent
		// after the running job finishes. super still queues the intent, and onHandleIntent then
		// ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always passes 0, which turns expiry off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXPIRY_START_MILLISECS);
				// A null or empty filename ends as ERROR_LOADING, and the error broadcast carries
				// no filename when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after the load returns. An expander left from
					// an earlier expansion in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if (playlist != null) {
							
							// Broadcast the fact that the current playlist has been loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The new playlist becomes current before the broadcast, so
								// receivers calling getCurrentPlaylist see it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast that the playlist could not be loaded

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The status tells why: NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist. When that is null, the result is
				// ERROR_EXPANDING with no filename or id.
				Playlist initial = currentPlaylist;
				Playlist expanded = null;
				final String playlistId = (initial != null ? initial.id : null);
				boolean savePostExpand = false;

				if (initial != null) {
					// The resource ids default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save runs only when the flag is true and the filename is not empty. A
					// missing filename (null) passes this test but then fails in savePlaylist as
					// ERROR_SAVING.
					savePostExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Check whether we were cancelled before we started expanding
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initial.id);
						return;
					} else if (initial != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(initial.id, initial.title);

							if (expander != null) {
								String[] fileArray = resources.getStringArray(filesResId);
								String[] titleArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources.getStringArray(trackTypesResId);
								// The playback index, position, shuffle and repeat settings are
								// copied so the expanded playlist resumes where the initial one
								// was.
								expander.currentIndex = initial.currentIndex;
								expander.currentPosition = initial.currentPosition;
								expander.shuffle = initial.shuffle;
								expander.repeat = initial.repeat;

								expanded = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}

					// A cancel that arrives during expand() takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService hears about the playlist before the broadcast and
							// before currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(expanded);
							
							// Broadcast the fact that the current playlist has been expanded
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							if (savePostExpand) {
								// Saving is a long running task, so be sure not to call savePlaylist on
								// the UI thread but do it here!
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the current playlist as it is; if that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing! Cancellation is dealt with in onStartCommand
			}
		}
	}

	/**
	 * The field and the stored preference are always updated together, so readStatus matches this
	 * instance.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_STATUS_KEY, status);
	}
	
	/**
	 * Returns null unless the load succeeds and the file is not expired. The status ends as FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING, and stays LOADING if the loader was cancelled. Example:
	 * with maxAge 86,400,000 and a file saved 25 hours ago, elapsed is 90,000,000, so the result
	 * is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileSavedTime = loader.timestamp;
					long elapsed = (currentTimeMillis - fileSavedTime);
					// A timestamp later than now gives a negative elapsed time, which also counts
					// as expired; maxAge 0 never expires.
					boolean expired = (maxAge > 0 && (elapsed < 0 || elapsed > maxAge));
					if (!expired) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// A load that failed without throwing also ends as ERROR_LOADING.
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field; onDestroy leaves it running while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					// The status becomes SAVED only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status name so receivers can tell which operation failed; the filename and
	 * id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus elsewhere sees the new value
	 * as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is not cancelled, so a partly written file is not left behind by
		// destruction.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// The expander is cancelled only if it is still pending or running.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

}
