/*
 * Holds a playlist's metadata, playback position and tracks. PlaylistLoader reads one from, or
 * saves one to, a JSON file in app-private storage. PlaylistExpander builds one from parallel
 * arrays and hands it out through build. Both use PlaylistLoader.State: work moves a PENDING
 * object to RUNNING and then to DONE or FAILED. CANCELLED, set from another thread, is polled by
 * load and expand between steps.
 */
package com.valdelio.lgurossaoflnmp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata, its playback state and its tracks.
 */
public class Playlist {
	public final String id;
	public String title;
	public String author;
	public String artwork;
	public String description;
	public String genre;
	public int currentIndex;
	public int currentPosition;
	public boolean shuffle;
	public boolean repeat;
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads a playlist from, or writes it to, the app's private file of the given name. The file
	 * holds one JSON object: the time it was saved, the metadata and the tracks.
	 */
	public static class PlaylistLoader {
		/**
		 * load and expand move only a RUNNING state to DONE, so a cancel that lands late is not
		 * overwritten.
		 */
		public enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		public volatile State state = State.PENDING;
		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the whole file into memory before parsing, checking for a cancel after each
		 * 8192-byte chunk. An IOException sets FAILED and is rethrown. Malformed JSON, a missing
		 * "timestamp" or "tracks" key, or a track that is not an object only sets FAILED. Any
		 * early return leaves playlist and timestamp as they were.
		 */
		public void load(Context context, String filename) throws IOException {
			if (state == State.CANCELLED)
				return;
			state = State.RUNNING;
			JSONObject json;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0 && state != State.CANCELLED)
					bytes.write(buffer, 0, count);
				if (state == State.CANCELLED)
					return;
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} catch (JSONException e) {
				state = State.FAILED;
				return;
			}
			// Absent keys give null strings, 0 and false. save omits null values, since
			// JSONObject.put removes a key given null, so they come back as null.
			Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
			loaded.author = json.optString("author", null);
			loaded.artwork = json.optString("artwork", null);
			loaded.description = json.optString("description", null);
			loaded.genre = json.optString("genre", null);
			loaded.currentIndex = json.optInt("currentIndex");
			loaded.currentPosition = json.optInt("currentPosition");
			loaded.shuffle = json.optBoolean("shuffle");
			loaded.repeat = json.optBoolean("repeat");
			JSONArray tracks = json.optJSONArray("tracks");
			// Checked only after the metadata has been parsed, but before anything is stored.
			if (!json.has("timestamp") || tracks == null) {
				state = State.FAILED;
				return;
			}
			for (int i = 0; i < tracks.length(); i++) {
				if (state == State.CANCELLED)
					return;
				JSONObject track = tracks.optJSONObject(i);
				if (track == null) {
					state = State.FAILED;
					return;
				}
				loaded.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
						track.optString("description", null), track.optString("type", null)));
			}
			timestamp = json.optLong("timestamp");
			playlist = loaded;
			// A cancel that arrives after the loop leaves CANCELLED in place, even though playlist
			// has just been replaced.
			if (state == State.RUNNING)
				state = State.DONE;
		}

		/**
		 * Needs playlist to be set, by the one-argument constructor or an earlier load. Writes the
		 * keys that load reads, with timestamp set to now. It does not look for CANCELLED, and it
		 * ends in DONE or, on an exception it catches, FAILED.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("description", playlist.description);
				json.put("genre", playlist.genre);
				json.put("currentIndex", playlist.currentIndex);
				json.put("currentPosition", playlist.currentPosition);
				json.put("shuffle", playlist.shuffle);
				json.put("repeat", playlist.repeat);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					JSONObject track = new JSONObject();
					track.put("url", item.url);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} catch (JSONException e) {
				state = State.FAILED;
				// Wrapped so that callers of save handle a single exception type. load sets FAILED
				// on JSON errors without throwing.
				throw new IOException(e);
			}
			state = State.DONE;
		}

		/**
		 * Null for a loader made without a playlist until a load gets past its checks.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a new playlist from the metadata set on it and from parallel arrays of track files,
	 * titles, descriptions and types.
	 */
	public static class PlaylistExpander {
		public final String id;
		public String title;
		public String author;
		public String artwork;
		public String description;
		public String genre;
		public int currentIndex;
		public int currentPosition;
		public boolean shuffle;
		public boolean repeat;
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Tracks build up across calls, so a second expand appends to the first. Arrays of unequal
		 * length, e.g. 3 files but 2 titles, set FAILED before any track is added, and build then
		 * returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PlaylistLoader.State.CANCELLED)
				return this;
			state = PlaylistLoader.State.RUNNING;
			if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
				state = PlaylistLoader.State.FAILED;
				return this;
			}
			for (int i = 0; i < files.length; i++) {
				if (state == PlaylistLoader.State.CANCELLED)
					return this;
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// A cancel mid-loop keeps the tracks added so far, but build then returns null.
			if (state == PlaylistLoader.State.RUNNING)
				state = PlaylistLoader.State.DONE;
			return this;
		}

		/**
		 * @return the expanded playlist, or null when the expansion did not finish.
		 */
		public Playlist build() {
			if (state != PlaylistLoader.State.DONE)
				return null;
			Playlist playlist = new Playlist(id, title);
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.genre = genre;
			playlist.currentIndex = currentIndex;
			playlist.currentPosition = currentPosition;
			playlist.shuffle = shuffle;
			playlist.repeat = repeat;
			// Each build makes a new Playlist with its own list, so a later expand does not change
			// one already built.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}
	}
}
