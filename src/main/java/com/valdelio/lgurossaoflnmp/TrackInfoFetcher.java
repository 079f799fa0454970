package com.valdelio.lgurossaoflnmp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches the start of a track on a background thread: its content type and its ID3v2 tag, if any.
 */
public final class TrackInfoFetcher {
	/** The connection failed. */
	public static final int CONNECTION_FAILED = -1;
	/** The server answered with an error status. */
	public static final int ERROR_STATUS = -3;
	private static final int MAX_TAG_BYTES = 1024 * 1024;

	public interface FetchListener {
		void onFetched(FetchResult result);
		void onStatus(String message, int code);
	}

	private TrackInfoFetcher() {
	}

	/**
	 * Calls the listener on the background thread. A failed fetch calls onStatus, then
	 * onFetched(null).
	 */
	public static void fetch(final String url, final FetchListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FetchResult result = null;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					int code = connection.getResponseCode();
					if (code >= 400)
						listener.onStatus(code + " " + connection.getResponseMessage(), ERROR_STATUS);
					else
						result = new FetchResult(url, connection.getContentType(), readStart(connection));
				} catch (IOException e) {
					listener.onStatus(e.toString(), CONNECTION_FAILED);
				} finally {
					if (connection != null)
						connection.disconnect();
				}
				listener.onFetched(result);
			}
		}, "TrackInfoFetcher").start();
	}

	/**
	 * @return the ID3v2 tag when the body starts with one, else its first 10 bytes.
	 */
	private static byte[] readStart(HttpURLConnection connection) throws IOException {
		byte[] data = new byte[10];
		int count;
		try (InputStream in = connection.getInputStream()) {
			count = readUpTo(in, data, 0);
			if (count == 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
				int size = (data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | data[9] & 0x7f;
				data = Arrays.copyOf(data, 10 + Math.min(MAX_TAG_BYTES, size));
				count = readUpTo(in, data, 10);
			}
		}
		return Arrays.copyOf(data, count);
	}

	private static int readUpTo(InputStream in, byte[] buffer, int total) throws IOException {
		int count;
		while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) > 0)
			total += count;
		return total;
	}
}
