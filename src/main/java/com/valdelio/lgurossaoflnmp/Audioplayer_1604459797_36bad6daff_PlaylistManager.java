package com.valdelio.lgurossaoflnmp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread, while CANCEL is caught in
 * onStartCommand on the main thread so it can reach a job that is already running. Status is also
 * persisted to SharedPreferences so the static readStatus helpers work without a Service instance.
 */
public class Audioplayer_1604459797_36bad6daff_PlaylistManager extends IntentService {
	private static final String STATUS_KEY = "STATUS";

	// Name of the SharedPreferences table holding the Service status
	private static final String PREFS_NAME = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager";

	// Service action values
	private static final String ACTION_LOAD = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.action.CANCEL";

	// Service broadcast action values
	private static final String BROADCAST_PLAYLIST_LOADED = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.broadcast.ERROR";

	// Service extras
	private static final String EXTRA_FILENAME = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.FILENAME";
 	private static final String EXTRA_STATUS = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.valdelio.lgurossaoflnmp.PlaylistManager.extra.PLAYLIST_ID";

	// Default property values
	private static final int MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

	// Service state values
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// For broadcasting to interested receivers
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Used to maintain a reference to the Playlist loaded by a PlaylistLoader in the current Service thread.
	private static Playlist currentPlaylist;

	// Used to load and save the current Playlist.
	private volatile Playlist.PlaylistLoader loader;

	// Used to expand the current Playlist
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Indicates whether the current background operation has been cancelled by the user
	 * Applies to both Playlist loading and expanding the Playlist
	 */
	private volatile boolean cancelled;

	public Audioplayer_1604459797_36bad6daff_PlaylistManager() {
		super("Audioplayer_1604459797_36bad6daff_PlaylistManager");
	}

	/**
	 * Saves a status value in the Service's SharedPreferences table.
	 * @param key The preference key.
	 * @param status The status value to save.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		// commit() writes synchronously on the worker thread, so the stored status is already
		// updated before any following broadcast goes out.
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current Service task status and saves it to SharedPreferences.
	 * @param st The new status value.
	 */
	private void setStatus(PlaylistStatus st) {
		// The field is set first because broadcastError and the not-loaded intent read
		// status.name(); call setStatus before broadcasting.
		status = st;
		saveStatusPref(STATUS_KEY, st);
	}

	/**
	 * Sends a LocalBroadcast intent indicating a successful save operation status.
	 * @param filepath Full pathname of the Playlist file.
	 */
	private void broadcastPlaylistSaved(String filepath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filepath);


		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param filepath Full pathname of the Playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		// A null playlist or a null or empty path fails at once with ERROR_SAVING; no playlist ID
		// goes into the error intent.
		if (playlist == null || filepath == null || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces the shared loader field; onDestroy leaves the loader alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filepath);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a message notifying receivers that the Playlist has been successfully saved.
				broadcastPlaylistSaved(filepath);
			} catch (IOException e) {
				// Clean up and broadcast an error in case of IOException.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filepath, null);
			}
		}
	}

	/**
	 * @return The Playlist object currently being used by the Service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * For internal use only; saves a reference to the current PlaylistManager Service Playlist object.
	 * @param newPlaylist A Playlist object.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Broadcasts a message on the local broadcast manager notifying the receiver that an error has occurred in the
	 * current background transaction.
	 * @param filepath The filename of the playlist file that's being loaded or saved.
	 * @param playlistId The playlist ID
	 */
	private void broadcastError(String filepath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filepath != null) {
			intent.putExtra(EXTRA_FILENAME, filepath);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param filepath The pathname of the file from which the Playlist will be loaded.
	 * @param maxAgeMillisecs The maximum age in milliseconds of the data in the Playlist file; if this value is exceeded, the Playlist
	 * will be considered <i>stale</i> and will not be loaded
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMillisecs) {
		// Returns null when loading is cancelled or fails, the data is stale, the file is missing
		// or an IOException occurs; only a cancel leaves the status unchanged, as the caller
		// set it. Example: maxAgeMillisecs 86,400,000 and a
		// timestamp 25 hours old gives age 90,000,000, so STALE. A future timestamp makes
		// age negative and is also STALE. maxAgeMillisecs 0 skips the age check.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Get the current time so we can find out the age of the stored Playlist data.
				long currentTime = System.currentTimeMillis();

				// Load the Playlist from the file specified in the filepath.
				loader.load(this, filepath);

				// If the Playlist has been cancelled, don't attempt to further process the Playlist.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = (currentTime - loader.timestamp);

					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Something is broke; print the stack trace and set an error status value.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

		/**
		 * Runs on the worker thread, one intent at a time. Each branch sets a status before
		 * broadcasting, so EXTRA_STATUS carries the outcome.
		 */
		@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filepath = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

				if (filepath == null || "".equals(filepath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);

					return;
				}

				Playlist playlist = loadPlaylist(filepath, maxAgeMillisecs);

				// If the user hits the Cancel button while the Playlist is getting loaded, don't process it,
				// just return immediately.

				if (cancelled ||
								(loader != null && loader.isCancelled()) ||
								(expander != null && expander.isCancelled())) {
					// Any cancellation flag wins over the load result, even a playlist that loaded
					// fully, and the status becomes CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filepath, null);

					return;
				}

				// The status here may be STALE, NOT_FOUND or ERROR_LOADING, and receivers tell
				// these apart through EXTRA_STATUS.
				if (playlist == null) {
					// Broadcast an Intent indicating that the Playlist could not be loaded.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, filepath);
					broadcastManager.sendBroadcast(loadedIntent);

					return;
				}

				if (playlist != null) {
					// Broadcast an Intent indicating that the Playlist has been successfully loaded.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Save a reference to the newly loaded Playlist in a static variable in case we need to pass
					// it around between different components in the app.
					currentPlaylist = playlist;
					// currentPlaylist is assigned before the intent is handed off, so a receiver
					// calling getCurrentPlaylist gets this playlist.
					loadedIntent.putExtra(EXTRA_FILENAME, filepath);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

				// End of action load
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static current playlist, so a LOAD or
				// setCurrentPlaylist must have run first.
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist outPlaylist = null;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				// The base ID is kept for the error broadcasts below.
				String basePlaylistId = basePlaylist.id;

				// Get the resource IDs corresponding to each of the Playlist properties.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// A missing resource-ID extra defaults to 0. getStringArray then throws
				// Resources.NotFoundException, which is not caught here.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Extract the filename used if the user needs to save the expanded playlist.
				String filepath = intent.getStringExtra(EXTRA_FILENAME);

				// Extract instruction from the intent extras that indicate if the newly-expanded Playlist should be saved.
				boolean saveAfter = "".equals(filepath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// With a null filename, saveAfter still follows the extra, and savePlaylist then
				// ends in ERROR_SAVING.
				if (cancelled) {
					// Broadcast an error in case of cancellation; the Playlist stays null.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources res = getResources();

					if (res != null) {
						// A new expander replaces the field each time, so onStartCommand and
						// onDestroy cancel the current one.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] desc = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);

							expander.author = basePlaylist.author;
							expander.artwork = basePlaylist.artwork;
							expander.description = basePlaylist.description;
							expander.genre = basePlaylist.genre;

							outPlaylist = expander.expand(files, titles, desc, types).build();
						}
					}
				}

				// Checked even after expansion has produced a playlist; cancellation takes
				// precedence over the result.
				if ((expander != null && expander.isCancelled())) {
					// Clean up and broadcast an error in case of cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);

					return;
				}

				// If the Playlist returned by expander is null, broadcast an error and return
				// immediately; don't save the Playlist, since it's null.
				if (outPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(outPlaylist);

					// Broadcast an Intent indicating that the Playlist has been successfully expanded.
					if (outPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Save a reference to the newly expanded Playlist in a static variable in case we need to pass it around between different components in the app.
						currentPlaylist = outPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Saving runs on the same worker thread, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(outPlaylist, filepath);
					}
				} else {
					// Broadcast an error message and return immediately, since the Playlist is null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				// End of action expand
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filepath = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getCurrentPlaylist();
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, filepath);
				// End of action save
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Sets a flag indicating that the current transactions has been cancelled by the user. The flag is checked at various
	 * points in the loading and expanding routines; the PlaylistManager Service is then stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while onHandleIntent is busy, which lets a cancel reach a
		// load or expand in progress.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// If the PlaylistLoader is going, set the loader's state appropriately.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop the Service.
				stopSelf();
			}
		}

		// The cancel intent still goes to super and gets queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return True if the stored Service status is EXPANDING; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper host) {
		// Reads the persisted value, so this reports the last status written even after the
		// Service has stopped.
		return readStatus(host) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the stored Service status is LOADING or EXPANDING; false otherwise.
	 */
	static boolean isLoading(ContextWrapper host) {
		PlaylistStatus status = readStatus(host);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the stored Service status is SAVING or EXPANDING; false otherwise.
	 */
	static boolean isSaving(ContextWrapper host) {
		PlaylistStatus status = readStatus(host);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to help keep the following code in sync if the action prefix name ever changes.
	 * @return The string to use as a prefix for action values
	 */
	public static String getActionPrefix() {
		return "com.valdelio.lgurossaoflnmp.Audioplayer_1604459797_36bad6daff.PlaylistManager.";
	}

	/**
	 * Creates an Intent that asks the Service to load the Playlist from the given file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so any file age is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604459797_36bad6daff_PlaylistManager.class);

		// Store filename in intent extras.
		intent.putExtra(EXTRA_FILENAME, filePath);

		// Set maximum age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper host) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = host.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate() {
		// broadcastManager is set here, before any onHandleIntent call uses it.
		super.onCreate();

		// Get a reference to the local broadcast manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while the status is SAVING; an expander is cancelled if it is
	 * running or pending.
	 */
	@Override
	public void onDestroy() {
		// Cancel a pending load when the Service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

}
