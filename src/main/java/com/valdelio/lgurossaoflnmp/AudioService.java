package com.valdelio.lgurossaoflnmp;

/**
 * Keeps the playlist that the PlaylistManagers hand over as the one to play.
 */
public final class AudioService {
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Playlist getPlaylist() {
		return playlist;
	}
}
