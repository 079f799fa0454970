/*
 * Builds ID3v2 tags byte by byte and checks which fields TrackInfo.parse takes from them. tag puts
 * a 10-byte header in front of the frames, frame lays out each frame's header for version 3 or 4,
 * and charset maps the encoding byte to a Java charset. The tests cover plain 2.3 sizes, syncsafe
 * 2.4 sizes, all four text encodings, and input that parse has to turn into null.
 */
package com.valdelio.lgurossaoflnmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The ID3v2 reading rules: frame sizes of 2.3 and 2.4, text encodings, comments.
 */
public class TrackInfoTest {
	/**
	 * The header is "ID3", the major version, revision 0, flags 0, then the body size as four
	 * syncsafe bytes.
	 */
	static byte[] tag(int version, byte[]... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] frame : frames)
			body.write(frame, 0, frame.length);
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.write(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, 0, 6);
		tag.write(syncsafe(body.size()), 0, 4);
		tag.write(body.toByteArray(), 0, body.size());
		return tag.toByteArray();
	}

	/**
	 * Frame content is the encoding byte followed by the text encoded in the matching charset.
	 */
	static byte[] frame(int version, String id, int encoding, String text) {
		return frame(version, id, concat(new byte[] {(byte) encoding}, text.getBytes(charset(encoding))));
	}

	private static byte[] frame(int version, String id, byte[] content) {
		int size = content.length;
		// A size of 331 becomes syncsafe 0,0,2,75 in version 4 (2*128+75) and plain 0,0,1,75 in
		// version 3 (256+75).
		byte[] sizeBytes = version == 4 ? syncsafe(size)
				: new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size};
		// The four-character ID and four size bytes are followed by two zero flag bytes.
		return concat(id.getBytes(StandardCharsets.ISO_8859_1), sizeBytes, new byte[2], content);
	}

	private static byte[] syncsafe(int size) {
		// Each byte keeps only 7 bits, so no byte has its high bit set and the largest size is
		// 2^28-1.
		return new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
	}

	private static Charset charset(int encoding) {
		// Index 0 is ISO-8859-1, 1 is UTF-16 with a byte order mark, 2 is UTF-16BE and 3 is UTF-8;
		// any other index throws.
		return new Charset[] {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
				StandardCharsets.UTF_8}[encoding];
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static String repeat(String text, int times) {
		// The new array is all NUL characters, and each one is replaced by text.
		return new String(new char[times]).replace("\0", text);
	}

	@Test
	public void readsVersion3FramesWithPlainSizes() {
		// 220 characters become 443 bytes in UTF-16 with its mark and encoding byte, so the size
		// needs more than one byte.
		String album = repeat("Long album ", 20);
		// COMM content is the encoding byte, the language, a NUL-ended description, then the text
		// expected as details.
		byte[] comment = concat(new byte[] {0}, "eng".getBytes(StandardCharsets.ISO_8859_1), "short\0".getBytes(StandardCharsets.ISO_8859_1),
				"Recorded live\0".getBytes(StandardCharsets.ISO_8859_1));
		TrackInfo info = TrackInfo.parse(tag(3,
				frame(3, "TPE1", 0, "Caf\u00e9 Trio\0"),
				frame(3, "TALB", 1, album),
				frame(3, "TCON", 0, "Jazz"),
				frame(3, "TYER", 0, "1999"),
				frame(3, "COMM", comment)));
		// The NUL at the end of the TPE1 text must not appear in the artist.
		assertEquals("Caf\u00e9 Trio", info.artist);
		assertEquals(album, info.album);
		assertEquals("Jazz", info.genre);
		assertEquals("1999", info.year);
		assertEquals("Recorded live", info.details);
	}

	@Test
	public void readsVersion4FramesWithSyncsafeSizesAndUnicodeText() {
		// 270 characters, with two 2-byte letters per repeat in UTF-8, give 331 content bytes.
		String artist = repeat("\u00c5ngstr\u00f6m ", 30);
		// Each UTF-16 part carries its own byte order mark.
		byte[] comment = concat(new byte[] {1}, "eng".getBytes(StandardCharsets.ISO_8859_1),
				"d\0".getBytes(StandardCharsets.UTF_16), "N\u00f8tes".getBytes(StandardCharsets.UTF_16));
		TrackInfo info = TrackInfo.parse(tag(4,
				frame(4, "TPE1", 3, artist),
				frame(4, "TALB", 2, "Blue"),
				frame(4, "TDRC", 3, "2004"),
				frame(4, "COMM", comment)));
		assertEquals(artist, info.artist);
		assertEquals("Blue", info.album);
		assertEquals("2004", info.year);
		assertEquals("N\u00f8tes", info.details);
		// No TCON frame is present, so genre is expected to be empty, not null.
		assertEquals("", info.genre);
	}

	@Test
	public void bytesWithoutAVersion3Or4TagHoldNoInfo() {
		assertNull(TrackInfo.parse("plain audio bytes".getBytes(StandardCharsets.ISO_8859_1)));
		// The "ID3" prefix is there, but major version 2 is not accepted.
		assertNull(TrackInfo.parse(new byte[] {'I', 'D', '3', 2, 0, 0, 0, 0, 0, 0}));
		assertNull(TrackInfo.parse(new byte[0]));
	}
}
