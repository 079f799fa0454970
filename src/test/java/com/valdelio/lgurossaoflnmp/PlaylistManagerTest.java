/*
 * Runs one set of checks against five PlaylistManager classes whose method names differ. Each row
 * gives the class suffix, the package base of its extra names and the names of its status readers.
 * Static methods are reached through call, which matches by name and argument count. setUp reads
 * the action prefix, listens for the five broadcasts and clears the current playlist. Tests send
 * LOAD, SAVE, EXPAND and CANCEL intents through Host.start and read the broadcasts in order with
 * nth, so each command's answer must arrive in the order sent.
 */
package com.valdelio.lgurossaoflnmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the five PlaylistManager snapshots, each started with intents as Android starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Columns: class suffix, extra-name base, status reader, loading reader and saving reader.
		return Arrays.asList(new Object[][] {
				{"1604459517_80908c0841", "com.example", "getStatus", "isLoading", "isSaving"},
				{"1604459797_36bad6daff", "com.valdelio", "readStatus", "isLoading", "isSaving"},
				{"1604460139_f8f74cae71", "com.valdelio", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
				{"1604460877_ad86aedf68", "com.valdelio", "getStoredStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
				{"1604461300_3cb0b48ede", "com.valdelio", "readStatus", "isLoading", "isSaving"},
		});
	}

	private final String snapshot;
	private final Class<?> manager;
	private final String extraPrefix;
	private final String statusReader, loadingReader, savingReader;
	private final Host host = new Host();
	private String prefix;

	public PlaylistManagerTest(String snapshot, String extraBase, String statusReader, String loadingReader,
			String savingReader) throws ClassNotFoundException {
		this.snapshot = snapshot;
		this.manager = Class.forName("com.valdelio.lgurossaoflnmp.Audioplayer_" + snapshot + "_PlaylistManager");
		// The first row's extras start with com.example, the others with com.valdelio.
		this.extraPrefix = extraBase + ".lgurossaoflnmp.PlaylistManager.extra.";
		this.statusReader = statusReader;
		this.loadingReader = loadingReader;
		this.savingReader = savingReader;
	}

	@Before
	public void setUp() {
		prefix = (String) call("getActionPrefix");
		host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		// The cast makes the varargs array one null element. A bare null would be passed as the
		// array itself, and call would then fail on args.length.
		call("setCurrentPlaylist", (Playlist) null);
	}

	/**
	 * Invokes the first declared method with this name and argument count. The target is null, so
	 * only static methods work, and setAccessible allows private ones.
	 */
	private Object call(String name, Object... args) {
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(null, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no " + name);
	}

	private Intent command(String action) {
		return new Intent(prefix + "action." + action).setClass(Host.app(), manager);
	}

	private String extra(String name) {
		return extraPrefix + name;
	}

	/**
	 * Every field gets a non-default value, so copies and reloads can be told apart from a blank
	 * playlist.
	 */
	static Playlist playlist(String id, String... urls) {
		Playlist playlist = new Playlist(id, "Title " + id);
		playlist.author = "Author";
		playlist.artwork = "cover.png";
		playlist.description = "About " + id;
		playlist.genre = "Jazz";
		playlist.currentIndex = 1;
		playlist.currentPosition = 1500;
		playlist.shuffle = true;
		playlist.repeat = true;
		for (String url : urls)
			playlist.tracks.add(new AudioItem(url, "Track " + url, "Description " + url, "audio/mpeg"));
		return playlist;
	}

	/** The last broadcast once count of them came. */
	private Intent nth(final int count) {
		host.waitUntil(() -> host.broadcasts().size() >= count);
		return host.broadcasts().get(count - 1);
	}

	private void assertError(Intent broadcast, PlaylistStatus status) {
		assertEquals(prefix + "broadcast.ERROR", broadcast.getAction());
		assertEquals(status.name(), broadcast.getStringExtra(extra("STATUS")));
	}

	@Test
	public void savesTheCurrentPlaylistAndLoadsItBack() {
		Playlist saved = playlist("p1", "http://a/1.mp3", "http://a/2.mp3");
		call("setCurrentPlaylist", saved);
		host.start(command("SAVE").putExtra(extra("FILENAME"), "saved"));
		assertEquals("saved", host.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(extra("FILENAME")));

		call("setCurrentPlaylist", (Playlist) null);
		host.start((Intent) call("createLoadIntent", Host.app(), "saved"));
		Intent loaded = host.await(prefix + "broadcast.PLAYLIST_LOADED");
		assertEquals("saved", loaded.getStringExtra(extra("FILENAME")));
		assertEquals("p1", loaded.getStringExtra(extra("PLAYLIST_ID")));
		Playlist current = (Playlist) call("getCurrentPlaylist");
		assertEquals("Title p1", current.title);
		assertEquals(2, current.tracks.size());
		assertEquals("http://a/2.mp3", current.tracks.get(1).url);
		assertEquals("Track http://a/2.mp3", current.tracks.get(1).title);
		assertEquals(1, current.currentIndex);
		// After a load the manager and AudioService share the same Playlist object, not copies of
		// it.
		assertSame(current, AudioService.getPlaylist());
		assertEquals(PlaylistStatus.FRESH, call(statusReader, Host.app()));
	}

	@Test
	public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
		new Playlist.PlaylistLoader(playlist("old", "http://a/1.mp3")).save(Host.app(), "old");
		try (OutputStream out = Host.app().openFileOutput("broken", 0)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		// The 20 ms pause makes the file older than the 5 ms MAX_AGE_MILLISECS given next, so that
		// load is STALE.
		Thread.sleep(20);
		host.start(command("LOAD").putExtra(extra("FILENAME"), "old").putExtra(extra("MAX_AGE_MILLISECS"), 5L));
		host.start(command("LOAD").putExtra(extra("FILENAME"), "missing"));
		// An empty file name gives an ERROR broadcast with ERROR_LOADING, while a missing file
		// gives PLAYLIST_NOT_LOADED with NOT_FOUND.
		host.start(command("LOAD").putExtra(extra("FILENAME"), ""));
		// A file that exists but can't be parsed gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
		host.start(command("LOAD").putExtra(extra("FILENAME"), "broken"));

		Intent stale = nth(1);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(extra("STATUS")));
		Intent missing = nth(2);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(extra("STATUS")));
		assertError(nth(3), PlaylistStatus.ERROR_LOADING);
		Intent broken = nth(4);
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
		assertEquals("ERROR_LOADING", broken.getStringExtra(extra("STATUS")));
		// The stored status follows the last command, the broken file, and no playlist was set.
		assertEquals(PlaylistStatus.ERROR_LOADING, call(statusReader, Host.app()));
		assertNull(call("getCurrentPlaylist"));
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheShippedArraysAndSavesIt() {
		Playlist base = playlist("base");
		call("setCurrentPlaylist", base);
		// The four array resources supply each new track's URL, title, description and type.
		// SAVE_AFTER_EXPANDING writes the result under "expanded".
		host.start(command("EXPAND")
				.putExtra(extra("FILES_RES_ID"), R.array.playlist_files)
				.putExtra(extra("TITLES_RES_ID"), R.array.playlist_titles)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
				.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.playlist_track_types)
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true)
				.putExtra(extra("FILENAME"), "expanded"));

		assertEquals("base", host.await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(extra("PLAYLIST_ID")));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		assertSame(expanded, AudioService.getPlaylist());
		String[] files = Host.app().getResources().getStringArray(R.array.playlist_files);
		String[] types = Host.app().getResources().getStringArray(R.array.playlist_track_types);
		assertEquals(files.length, expanded.tracks.size());
		AudioItem last = expanded.tracks.get(files.length - 1);
		assertEquals(files[files.length - 1], last.url);
		// The last entries of the titles and descriptions arrays, matched to the last file.
		assertEquals("Evening", last.title);
		assertEquals("A slow end to the day", last.description);
		assertEquals(types[files.length - 1], last.type);
		assertEquals("base", expanded.id);
		assertEquals("Title base", expanded.title);
		// The class with this suffix copies different fields, so each branch checks what that
		// class keeps.
		if (snapshot.equals("1604460139_f8f74cae71")) {
			// This snapshot copies the playback state instead of the metadata.
			assertEquals(1500, expanded.currentPosition);
			assertTrue(expanded.shuffle && expanded.repeat);
			assertNull(expanded.author);
		} else {
			assertEquals("Author", expanded.author);
			assertEquals("cover.png", expanded.artwork);
			assertEquals("About base", expanded.description);
			assertEquals("Jazz", expanded.genre);
		}

		// Reloading the saved file shows that the expanded tracks reached storage.
		host.await(prefix + "broadcast.PLAYLIST_SAVED");
		call("setCurrentPlaylist", (Playlist) null);
		host.start((Intent) call("createLoadIntent", Host.app(), "expanded"));
		host.await(prefix + "broadcast.PLAYLIST_LOADED");
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals(files.length, loaded.tracks.size());
		assertEquals("Evening", loaded.tracks.get(files.length - 1).title);
	}

	@Test
	public void expandAndSaveWithoutAPlaylistOrFileNameFail() {
		// setUp left no current playlist, so both EXPAND and SAVE fail, with ERROR_EXPANDING and
		// ERROR_SAVING.
		host.start(command("EXPAND").putExtra(extra("FILES_RES_ID"), R.array.playlist_files));
		host.start(command("SAVE").putExtra(extra("FILENAME"), "nothing"));
		assertError(nth(1), PlaylistStatus.ERROR_EXPANDING);
		assertError(nth(2), PlaylistStatus.ERROR_SAVING);

		call("setCurrentPlaylist", playlist("p2"));
		// With a playlist set, SAVE without FILENAME still fails with ERROR_SAVING.
		host.start(command("SAVE"));
		assertError(nth(3), PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelMakesTheNextLoadAndExpandOfThatInstanceCancelled() throws Exception {
		new Playlist.PlaylistLoader(playlist("p3", "http://a/1.mp3")).save(Host.app(), "p3");
		// CANCEL marks the instance, so the next LOAD reports CANCELLED_LOADING even though the
		// file exists.
		host.start(command("CANCEL"));
		host.start((Intent) call("createLoadIntent", Host.app(), "p3"));
		assertError(nth(1), PlaylistStatus.CANCELLED_LOADING);

		call("setCurrentPlaylist", playlist("p3"));
		host.start(command("EXPAND"));
		// EXPAND is cancelled too, and its broadcast still carries the playlist id.
		Intent cancelled = nth(2);
		assertError(cancelled, PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals("p3", cancelled.getStringExtra(extra("PLAYLIST_ID")));
		// The cancelled expand reports once: the next broadcast is the save's.
		host.start(command("SAVE").putExtra(extra("FILENAME"), "p3"));
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", nth(3).getAction());
	}

	@Test
	public void statusReadersAnswerFromTheStoredStatus() {
		// The preferences name is the action prefix without its last character.
		String preferences = prefix.substring(0, prefix.length() - 1);
		ContextWrapper context = Host.app();
		// commit writes synchronously, so the reader called next sees the value.
		context.getSharedPreferences(preferences, 0).edit().putString("STATUS", "EXPANDING").commit();
		assertEquals(PlaylistStatus.EXPANDING, call(statusReader, context));
		// A stored EXPANDING counts as loading and as saving for every row's readers.
		assertTrue((Boolean) call("isExpanding", context));
		assertTrue((Boolean) call(loadingReader, context));
		assertTrue((Boolean) call(savingReader, context));

		// A stored LOADING counts as loading only, neither expanding nor saving.
		context.getSharedPreferences(preferences, 0).edit().putString("STATUS", "LOADING").commit();
		assertFalse((Boolean) call("isExpanding", context));
		assertTrue((Boolean) call(loadingReader, context));
		assertFalse((Boolean) call(savingReader, context));
	}
}
