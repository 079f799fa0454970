/*
 * Holds a track's url, title, description and type, fixed at construction; the players fetch the
 * tag from url and show title and description.
 */
package com.valdelio.lgurossaoflnmp;

/**
 * One track of a playlist.
 */
public class AudioItem {
	public final String url;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
