/*
 * Checks that the playlist loader and expander report failure or cancellation and return null
 * rather than a playlist when their input is bad. Robolectric supplies the app from Host.app(),
 * and that app's private files are what the loader reads and writes. Each test names its own file
 * ("corrupt", "absent", "timed"), so the tests share nothing but that file store.
 */
package com.valdelio.lgurossaoflnmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * The loader's and the expander's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Test
	public void loaderFailsOnAFileThatIsNoPlaylistAndThrowsOnAMissingOne() throws Exception {
		// The file exists but holds JSON cut off mid-array, so load has to set the failed state
		// rather than throw.
		try (OutputStream out = Host.app().openFileOutput("corrupt", 0)) {
			out.write("{\"id\": \"x\", \"tracks\": [".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(Host.app(), "corrupt");
		assertTrue(loader.hasFailed());
		assertNull(loader.getPlaylist(Host.app()));

		try {
			// "absent" is never written, so here load is expected to throw FileNotFoundException
			// instead of only marking the loader failed.
			new Playlist.PlaylistLoader().load(Host.app(), "absent");
			// Runs only if load returned normally; AssertionError is not a FileNotFoundException,
			// so it escapes the catch and fails the test.
			throw new AssertionError("loaded a missing file");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void loaderKeepsTheSaveTimeAndStopsWhenCancelled() throws Exception {
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(PlaylistManagerTest.playlist("t", "http://a/1.mp3")).save(Host.app(), "timed");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(Host.app(), "timed");
		// The timestamp must lie between the clock reading taken before saving and the reading
		// taken after loading.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// The state is set before load is called, so load must notice the cancellation and leave
		// no playlist behind.
		cancelled.state = Playlist.PlaylistLoader.State.CANCELLED;
		cancelled.load(Host.app(), "timed");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.getPlaylist(Host.app()));
	}

	@Test
	public void expanderBuildsNothingFromUnequalArraysOrWhenCancelled() {
		String[] two = {"a", "b"};
		Playlist.PlaylistExpander unequal = new Playlist.PlaylistExpander("id", "title");
		// The third array has one entry and the others have two, so the arrays differ in length
		// and nothing is built.
		assertNull(unequal.expand(two, two, new String[] {"a"}, two).build());

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
		cancelled.cancel();
		assertNull(cancelled.expand(two, two, two, two).build());
		assertTrue(cancelled.isCancelled());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		// With two entries in every array, one track is built per index.
		assertEquals(2, expander.expand(two, two, two, two).build().tracks.size());
	}
}
