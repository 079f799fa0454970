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

	/**
	 * Receives the playlist as it was before the expansion.
	 */
	static void onPlaylistExpanded(Playlist beforeExpansion) {
		playlist = beforeExpansion;
	}

	static Playlist getPlaylist() {
		return playlist;
	}
}
