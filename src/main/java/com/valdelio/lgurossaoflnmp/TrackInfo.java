package com.valdelio.lgurossaoflnmp;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Track details read from the ID3v2 (2.3 or 2.4) tag at the start of an audio file.
 */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String genre = "";
	public String year = "";
	public String details = "";

	/**
	 * Reads the text frames TPE1, TALB, TCON, TYER or TDRC and COMM.
	 * @return the track info, or null when the bytes hold no ID3v2.3 or 2.4 tag.
	 */
	public static TrackInfo parse(byte[] data) {
		if (data == null || data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3')
			return null;
		int version = data[3];
		if (version != 3 && version != 4)
			return null;
		int end = Math.min(data.length, 10 + syncsafe(data, 6));
		int pos = 10;
		// An extended header is skipped: in 2.3 its size leaves out its own 4 size bytes.
		if ((data[5] & 0x40) != 0 && pos + 4 <= end)
			pos += version == 4 ? syncsafe(data, pos) : bigEndian(data, pos) + 4;
		TrackInfo info = new TrackInfo();
		while (pos + 10 <= end && data[pos] != 0) {
			String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
			int size = version == 4 ? syncsafe(data, pos + 4) : bigEndian(data, pos + 4);
			int start = pos + 10;
			if (size <= 0 || start + size > end)
				break;
			switch (id) {
				case "TPE1": info.artist = text(data, start, size); break;
				case "TALB": info.album = text(data, start, size); break;
				case "TCON": info.genre = text(data, start, size); break;
				case "TYER": case "TDRC": info.year = text(data, start, size); break;
				case "COMM": info.details = comment(data, start, size); break;
				default: break;
			}
			pos = start + size;
		}
		return info;
	}

	private static int syncsafe(byte[] data, int pos) {
		return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | data[pos + 3] & 0x7f;
	}

	private static int bigEndian(byte[] data, int pos) {
		return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
	}

	private static Charset charset(byte encoding) {
		switch (encoding) {
			case 1: return StandardCharsets.UTF_16;
			case 2: return StandardCharsets.UTF_16BE;
			case 3: return StandardCharsets.UTF_8;
			default: return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * A text frame: one encoding byte, then the text, maybe ended by a null.
	 */
	private static String text(byte[] data, int start, int size) {
		return decode(data[start], data, start + 1, start + size);
	}

	/**
	 * A COMM frame: encoding, language (3 bytes), a short description ended by a null, then the text.
	 */
	private static String comment(byte[] data, int start, int size) {
		byte encoding = data[start];
		int end = start + size;
		int width = encoding == 1 || encoding == 2 ? 2 : 1;
		int pos = start + 4;
		while (pos + width <= end && !(data[pos] == 0 && data[pos + width - 1] == 0))
			pos += width;
		return decode(encoding, data, Math.min(pos + width, end), end);
	}

	private static String decode(byte encoding, byte[] data, int from, int to) {
		String text = to > from ? new String(data, from, to - from, charset(encoding)) : "";
		int length = text.length();
		while (length > 0 && text.charAt(length - 1) == 0)
			length--;
		return text.substring(0, length);
	}
}
