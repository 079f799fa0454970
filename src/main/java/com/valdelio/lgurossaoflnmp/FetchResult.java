package com.valdelio.lgurossaoflnmp;

/**
 * What TrackInfoFetcher got from a track's url: its content type and the bytes read from its start.
 */
public class FetchResult {
	public final String url;
	public final String contentType;
	public final byte[] data;

	public FetchResult(String url, String contentType, byte[] data) {
		this.url = url;
		this.contentType = contentType;
		this.data = data;
	}
}
