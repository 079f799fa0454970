/*
 * Drives AudioCacheService the way the Android host would. setUp serves four routes from a local
 * HttpServer, empties the cache directory and listens for the service's broadcasts. It then starts
 * the service with a START intent and takes the instance from its LocalBinder. Each test sends
 * commands either as intents through Host.start or as direct calls on that instance. It waits on
 * broadcasts with Host.await, or on item states with Host.waitUntil; both idle the main looper and
 * start any service the app asked for. The broadcast list is cleared between phases, because await
 * returns the first matching intent and would otherwise find one from an earlier phase.
 */
package com.valdelio.lgurossaoflnmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AudioCacheService as the host starts it (commands as intents, CacheManager calls through its
 * binder), with its workers downloading from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The service's action, broadcast and extra names are each one of these prefixes followed by a
	 * suffix such as DOWNLOAD, SAVED or FROM_URI, so the strings must match the service's exactly.
	 */
	private static final String ACTION = "com.valdelio.lgurossaoflnmp.AudioCache.action.";
	private static final String BROADCAST = "com.valdelio.lgurossaoflnmp.AudioCache.broadcast.";
	private static final String EXTRA = "com.valdelio.lgurossaoflnmp.extra.";

	private final Host host = new Host();
	/**
	 * The body of both audio routes. setUp fills it with a counting pattern, so comparing it byte
	 * for byte with the cached file catches any byte written at the wrong offset.
	 */
	private final byte[] audio = new byte[40000];
	private HttpServer server;
	private AudioCacheService service;
	private String cacheFile;

	@Before
	public void setUp() throws Exception {
		// The cast wraps modulo 256, so the pattern runs 0..127, -128..-1 and repeats about 156
		// times over the 40000 bytes.
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) i;
		Map<String, Object[]> routes = Host.routes();
		routes.put("/song.mp3", new Object[] {"audio/mpeg", audio});
		routes.put("/other.mp3", new Object[] {"audio/mpeg", audio});
		// The third entry makes Host pause 20 ms after each 1 KiB. The 200 KiB body therefore
		// takes at least 200 pauses, about 4 s, which leaves time to cancel while the item is
		// DOWNLOADING.
		routes.put("/slow.mp3", new Object[] {"audio/mpeg", new byte[200 * 1024], 20});
		// A non-audio content type, used to check that the service rejects a body it won't cache.
		routes.put("/page.html", new Object[] {"text/html", new byte[100]});
		server = Host.serve(routes);
		// The throwaway map is built only for its cache directory. Deleting what is there keeps
		// files from an earlier test out of the existence checks below.
		File[] cached = new File(new AudioCacheMap(1, null).getCacheDirectory()).listFiles();
		for (File file : cached != null ? cached : new File[0])
			file.delete();

		// Receivers are registered before the service starts, so nothing it broadcasts on start or
		// on its first cache file is missed.
		host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
				BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
				BROADCAST + "STATUS_CHANGE", FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED);
		// Host.start creates the service and delivers START as onStartCommand. The binder's
		// getService then gives the instance that every test calls directly.
		service = host.start(command("START"));
		@SuppressWarnings("unchecked")
		LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(command("START"));
		service = binder.getService();
		// Each test has a cache file of its own, since the registry of maps outlives the service.
		cacheFile = "cache-" + System.nanoTime();
		service.selectCacheFile(cacheFile);
		// A new cache file is not found, which the service reports as an error.
		host.await(BROADCAST + "ERROR");
		// Cleared so that later awaits of ERROR or SAVED only see broadcasts caused by the test
		// itself.
		host.broadcasts().clear();
	}

	@After
	public void tearDown() {
		// A delay of 0 closes the server at once, including any slow body still being sent.
		server.stop(0);
	}

	private static Intent command(String action) {
		return new Intent(ACTION + action).setClass(Host.app(), AudioCacheService.class);
	}

	/**
	 * Collects the STATUS values of STATUS_CHANGE broadcasts for one URL, in arrival order. For
	 * example, a clean download gives QUEUED, DOWNLOADING, DOWNLOADED.
	 */
	private List<String> statuses(String url) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : host.broadcasts())
			if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE")))
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		return statuses;
	}

	/**
	 * Sends DOWNLOAD with the path's local URL as FROM_URI and returns the URL, which is the
	 * item's key for later lookups.
	 */
	private String download(String path) {
		String url = Host.url(server, path);
		host.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
		return url;
	}

	@Test
	public void downloadsAnAudioUrlIntoTheCacheAndSavesIt() throws Exception {
		String url = Host.url(server, "/song.mp3");
		// The app later sends this broadcast with action "play" when AUTOPLAY is set. The test
		// checks for it as the application's first sent broadcast once the download ends.
		PendingIntent play = PendingIntent.getBroadcast(Host.app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		assertEquals(url, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(cacheFile, host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

		String path = service.getItemPath(url);
		// The cached file is named after the URL's last path segment and placed in the cache
		// directory.
		assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.containsItem(url));
		assertTrue(service.isItemCached(url));
		assertEquals("song.mp3", service.getItemName(url));
		assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(url).state);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		assertEquals(path, host.find(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		// TOTAL_BYTES matches the 40000-byte Content-Length that Host sends with each 200 answer.
		assertEquals(audio.length, host.await(FileDownloader.BROADCAST_PROGRESS).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("play", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

		// A separate map loading the saved file shows that the save reached storage, not only the
		// service's in-memory map.
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(Host.app(), cacheFile);
		assertTrue(saved.isItemCached(url));
	}

	@Test
	public void aCachedFileIsNotDownloadedAgainAndNothingStartsOffline() {
		String url = download("/song.mp3");
		host.await(BROADCAST + "SAVED");
		host.broadcasts().clear();

		// The same URL again: the service answers ALREADY_IN_CACHE and puts the item back to READY
		// instead of fetching it again.
		download("/song.mp3");
		assertEquals(url, host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.ItemState.READY, service.getItem(url).state);
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, requestDownload returns false and adds no item, as the next
		// assertions show.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.requestDownload(Host.url(server, "/other.mp3"), false, false, null));
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertFalse(service.containsItem(Host.url(server, "/other.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void errorStatusesAndUnacceptableTypesEndInError() {
		String missing = download("/missing.mp3");
		// The 404 is found by a worker thread, so the test polls the item state rather than
		// asserting at once.
		host.waitUntil(() -> service.getItem(missing).state == CacheItem.ItemState.ERROR);
		Intent error = host.await(BROADCAST + "ERROR");
		// The error message is the HTTP status code and reason exactly as the server sent them.
		assertEquals("404 Not Found", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
		host.broadcasts().clear();

		String page = download("/page.html");
		host.waitUntil(() -> service.getItem(page).state == CacheItem.ItemState.ERROR);
		// The rejection message names the content type, and no file is left at the item's path.
		assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(service.getItemPath(page)).exists());
	}

	@Test
	public void cancelStopsARunningDownloadAndLeavesNoFile() {
		String url = download("/slow.mp3");
		// Waiting for DOWNLOADING makes the cancel hit a transfer that is already running rather
		// than one still queued.
		host.waitUntil(() -> service.getItem(url).state == CacheItem.ItemState.DOWNLOADING);
		service.cancelDownload(url);
		host.await(FileDownloader.BROADCAST_CANCELLED);
		host.waitUntil(() -> service.getItem(url).state == CacheItem.ItemState.CANCELLED);
		String path = service.getItemPath(url);
		assertFalse(new File(path).exists());
		// Neither the final file nor the ".part" file beside it may remain after a cancel.
		assertFalse(new File(path + ".part").exists());
		assertFalse(service.isItemCached(url));
	}

	@Test
	public void deletesACachedFileAndTheLeastRecentlyUsedOnePastTheSize() {
		String url = download("/song.mp3");
		host.await(BROADCAST + "DOWNLOADED");
		String path = service.getItemPath(url);
		// DELETE removes the file but keeps the entry, whose state goes back to READY.
		host.start(command("DELETE").putExtra(EXTRA + "FROM_URI", url));
		assertEquals(path, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemCached(url));
		assertEquals(CacheItem.ItemState.READY, service.getItem(url).state);
		host.broadcasts().clear();

		String other = download("/other.mp3");
		host.await(BROADCAST + "DOWNLOADED");
		String otherPath = service.getItemPath(other);
		// Adds defaultCacheSize() new entries, pushing the map past its size. The assertions
		// expect "other" to be evicted, its file deleted and the first DELETED broadcast to name
		// it.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
			service.setItemState("http://filler/" + i, CacheItem.ItemState.READY);
		assertEquals(other, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(new File(otherPath).exists());
		assertFalse(service.containsItem(other));
	}

	@Test
	public void savesLoadsAndMergesCacheFiles() throws Exception {
		// A flagged item counts as cached even though no file was downloaded, so it marks what a
		// save and a reload keep.
		service.setItemFlag("http://a/kept.mp3", true);
		host.start(command("SAVE_CACHE"));
		host.await(BROADCAST + "SAVED");

		host.broadcasts().clear();
		// Switching saves the current file; then its map is dropped, as in a new process.
		service.selectCacheFile(cacheFile + "-b");
		host.await(BROADCAST + "SAVED");
		// Dropping the registered map forces the next selectCacheFile to read the file from
		// storage, which the service reports with LOADED.
		AudioCacheService.registerMap(cacheFile, null);
		service.selectCacheFile(cacheFile);
		assertEquals(cacheFile, host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isItemCached("http://a/kept.mp3"));
		host.broadcasts().clear();

		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setFlag("http://a/merged.mp3", true);
		other.save(Host.app(), "other-" + cacheFile);
		// loadIfAvailable merges the other file into the current map: the merged item joins and
		// the kept one stays. The merged file is then deleted, which waitUntil polls for.
		service.loadIfAvailable("other-" + cacheFile);
		host.await(BROADCAST + "LOADED");
		assertTrue(service.isItemCached("http://a/merged.mp3"));
		assertTrue(service.isItemCached("http://a/kept.mp3"));
		host.waitUntil(() -> !Host.app().getFileStreamPath("other-" + cacheFile).exists());

		other.save(Host.app(), "other-" + cacheFile);
		service.loadIfAvailable("other-" + cacheFile);
		// A second load of the re-saved file must leave no service start request queued.
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void itemsGatheredBeforeTheFirstCacheFileJoinIt() throws Exception {
		AudioCacheMap file = new AudioCacheMap(10, null);
		file.setFlag("http://a/saved.mp3", true);
		file.save(Host.app(), "first-" + cacheFile);
		// A Host of its own keeps a separate services map, so this start builds a second service
		// instance that has not selected any cache file yet.
		Host fresh = new Host();
		AudioCacheService gathering = fresh.start(command("START"));
		gathering.setItemFlag("http://a/gathered.mp3", true);
		// Selecting a file after an item was already set keeps that item at once and adds the
		// file's items when the load finishes.
		gathering.selectCacheFile("first-" + cacheFile);
		assertTrue(gathering.isItemCached("http://a/gathered.mp3"));
		fresh.waitUntil(() -> gathering.isItemCached("http://a/saved.mp3"));
		assertTrue(gathering.isItemCached("http://a/gathered.mp3"));
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
		String url = Host.url(server, "/song.mp3");
		assertTrue(service.download(url));
		// The download keeps going while the current file changes. Its result must be recorded in
		// the file it started under, not in the new current one.
		service.selectCacheFile(cacheFile + "-next");
		assertEquals(url, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.containsItem(url));

		AudioCacheMap first = new AudioCacheMap(10, null);
		first.load(Host.app(), cacheFile);
		assertTrue(first.isItemCached(url));
		assertEquals(CacheItem.ItemState.DOWNLOADED, first.getState(url));
	}

	@Test
	public void mapMergesWithTheOtherWinningAndEvictsTheLeastRecentlyUsed() {
		final List<String> deleted = new ArrayList<>();
		// Size 2, with a listener that records each deletion as "key success". Trace: a is set,
		// then b; getPath touches a, so b is the least recently used. Adding c evicts b, and the
		// listener isn't called for it. The merge then sets c to DOWNLOADED, the other map
		// winning. Adding d evicts a, whose path under /nonexistent can't be deleted, giving "a
		// false".
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
		map.setPath("a", "/nonexistent/a.mp3");
		map.setFlag("a", true);
		map.setState("b", CacheItem.ItemState.QUEUED);
		map.getPath("a");
		map.setState("c", CacheItem.ItemState.QUEUED);
		assertFalse(map.contains("b"));
		assertTrue(deleted.isEmpty());

		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setState("c", CacheItem.ItemState.DOWNLOADED);
		other.setState("d", CacheItem.ItemState.QUEUED);
		map.merge(other);
		assertEquals(CacheItem.ItemState.DOWNLOADED, map.getState("c"));
		assertTrue(map.contains("d"));
		assertFalse(map.contains("a"));
		assertEquals(List.of("a false"), deleted);

		// createPath keeps only the last path segment of the URL and drops its query string.
		assertEquals(new File(map.getCacheDirectory(), "track.ogg").getPath(), map.createPath("http://h/x/track.ogg?id=1"));
	}
}
