/*
 * Runs the same checks against four Audioplayer_ screen classes. Each row names a class suffix,
 * the text the dialog shows in its third field and the field where the screen keeps a failure
 * message. The matching PlaylistManager class is found by name, and its action prefix is read from
 * getActionPrefix. open saves a one-track playlist through that manager, clears the manager's
 * static playlist so the screen has to load the file, then builds the activity. It waits until
 * Track info is enabled. Tests press the button and compare the dialog text, or the toast and the
 * stored reason.
 */
package com.valdelio.lgurossaoflnmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The four player screens, started by the host after their PlaylistManager saved a playlist whose
 * track is served on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// The third column matches the tag frame each screen shows in that position: TCON, the
		// COMM text or TYER.
		return Arrays.asList(new Object[][] {
				{"1604459797_36bad6daff", "Bebop", "fetchMessage"},
				{"1604460139_f8f74cae71", "Recorded live", "fetchMessage"},
				{"1604460877_ad86aedf68", "Bebop", "fetchStatusMessage"},
				{"1604461300_3cb0b48ede", "1959", "trackErrorMessage"},
		});
	}

	private final Class<? extends Activity> screen;
	private final Class<?> manager;
	private final String thirdField;
	private final String messageField;
	private final Host host = new Host();
	private final String prefix;
	private HttpServer server;

	@SuppressWarnings("unchecked")
	public AudioplayerTest(String snapshot, String thirdField, String messageField) throws ReflectiveOperationException {
		screen = (Class<? extends Activity>) Class.forName("com.valdelio.lgurossaoflnmp.Audioplayer_" + snapshot);
		manager = Class.forName("com.valdelio.lgurossaoflnmp.Audioplayer_" + snapshot + "_PlaylistManager");
		prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
		this.thirdField = thirdField;
		this.messageField = messageField;
	}

	@Before
	public void setUp() throws Exception {
		// An ID3v2 tag built by TrackInfoTest with major version 3 and five text frames, each with
		// encoding byte 0. "eng\0Recorded live" is the language, an empty description and the
		// comment text.
		byte[] tag = TrackInfoTest.tag(3,
				TrackInfoTest.frame(3, "TPE1", 0, "Miles"),
				TrackInfoTest.frame(3, "TALB", 0, "Blue"),
				TrackInfoTest.frame(3, "TCON", 0, "Bebop"),
				TrackInfoTest.frame(3, "TYER", 0, "1959"),
				TrackInfoTest.frame(3, "COMM", 0, "eng\0Recorded live"));
		Map<String, Object[]> routes = Host.routes();
		// 4000 zero bytes follow the tag, so the body goes on past it the way audio would.
		routes.put("/tagged.mp3", new Object[] {"audio/mpeg", Arrays.copyOf(tag, tag.length + 4000)});
		routes.put("/plain.mp3", new Object[] {"audio/mpeg", new byte[4000]});
		routes.put("/page.html", new Object[] {"text/html", "<html></html>".getBytes(StandardCharsets.UTF_8)});
		server = Host.serve(routes);
		// PLAYLIST_SAVED lets open wait for the save; PLAYLIST_NOT_LOADED is awaited for the
		// screen opened with no playlist.
		host.listen(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_NOT_LOADED");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Saves a playlist of one track through the screen's PlaylistManager, then starts the screen. */
	private Activity open(String url) throws Exception {
		Playlist playlist = new Playlist("list", "List");
		playlist.tracks.add(new AudioItem(url, "So What", "Opening track", "audio/mpeg"));
		// setCurrentPlaylist is static, so it is invoked on null through reflection.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		host.broadcasts().clear();
		host.start(new Intent(prefix + "action.SAVE").setClass(Host.app(), manager)
				.putExtra("com.valdelio.lgurossaoflnmp.PlaylistManager.extra.FILENAME", Audioplayer.PLAYLIST_FILENAME));
		host.await(prefix + "broadcast.PLAYLIST_SAVED");
		// Cleared so that the screen gets the track from the saved file and not from the manager's
		// memory.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);

		final Activity activity = Robolectric.buildActivity(screen).setup().get();
		// Loading runs asynchronously, and the button is only enabled once a track is available.
		host.waitUntil(() -> activity.findViewById(R.id.track_info).isEnabled());
		return activity;
	}

	/**
	 * Presses Track info, checks the please-wait dialog, waits for dialog 2 or a toast and checks
	 * that dialog 3 was removed.
	 * @return dialog 2, or null when it was not shown
	 */
	private AlertDialog pressTrackInfo(Activity activity) {
		activity.findViewById(R.id.track_info).performClick();
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.please_wait), shadowOf((AlertDialog) wait).getMessage().toString());
		// Ends when either a toast appears or a dialog other than the please-wait one becomes the
		// latest.
		host.waitUntil(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != wait);
		assertNull(shadowOf(activity).getDialogById(3));
		// The helper returns null when no new dialog appeared, meaning the fetch ended in a toast.
		return ShadowDialog.getLatestDialog() != wait ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private String message(AlertDialog dialog) {
		assertEquals("Track info", shadowOf(dialog).getTitle().toString());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void showsTheLoadedPlaylistsCurrentTrack() throws Exception {
		// Nothing has been saved in this test yet, so the screen reports PLAYLIST_NOT_LOADED and
		// keeps Track info disabled.
		Activity empty = Robolectric.buildActivity(screen).setup().get();
		host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		assertFalse(empty.findViewById(R.id.track_info).isEnabled());

		Activity activity = open(Host.url(server, "/tagged.mp3"));
		assertEquals("So What", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void showsTheTagOfATrackThatServesAudio() throws Exception {
		Activity activity = open(Host.url(server, "/tagged.mp3"));
		// Lines are the playlist title, the artist (TPE1), the album (TALB), the row's third field
		// and the playlist description. An untagged track keeps only the first and last.
		assertEquals("So What\nMiles\nBlue\n" + thirdField + "\nOpening track", message(pressTrackInfo(activity)));
		assertTrue(activity.findViewById(R.id.track_info).isEnabled());

		Activity untagged = open(Host.url(server, "/plain.mp3"));
		assertEquals("So What\nOpening track", message(pressTrackInfo(untagged)));
	}

	@Test
	public void showsTitleAndDescriptionOnlyForAnAnswerThatIsNotAudio() throws Exception {
		Activity activity = open(Host.url(server, "/page.html"));
		// An HTML answer adds no tag fields, so only the playlist's own title and description
		// show.
		assertEquals("So What\nOpening track", message(pressTrackInfo(activity)));
	}

	@Test
	public void toastsAndKeepsTheReasonWhenTheFetchFails() throws Exception {
		Activity activity = open(Host.url(server, "/missing.mp3"));
		assertNull(pressTrackInfo(activity));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The reason kept on the screen is the server's status line, read through reflection.
		assertEquals("404 Not Found", screen.getDeclaredField(messageField).get(activity));

		ShadowToast.reset();
		// With the server stopped, the fetch fails to connect and the reason holds "Connection
		// refused".
		server.stop(0);
		Activity offline = open(Host.url(server, "/tagged.mp3"));
		assertNull(pressTrackInfo(offline));
		assertTrue(((String) screen.getDeclaredField(messageField).get(offline)).contains("Connection refused"));
	}
}
