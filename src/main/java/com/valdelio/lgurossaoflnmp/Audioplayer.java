package com.valdelio.lgurossaoflnmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The player screen that the snapshots share: it loads the saved playlist through the snapshot's
 * PlaylistManager, shows the current track's title and, on "Track info", fetches the track's tag.
 * Dialog 2 shows the track info, dialog 3 asks to wait while it is fetched.
 */
public abstract class Audioplayer extends Activity {
	static final String PLAYLIST_FILENAME = "playlist";

	private TextView titleView;
	private ProgressBar progressBar;
	private Button trackInfoButton;
	private AudioItem currentTrack;
	private String trackInfoText = "";

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist playlist = getCurrentPlaylist();
			currentTrack = playlist != null && playlist.currentIndex >= 0 && playlist.currentIndex < playlist.tracks.size()
					? playlist.tracks.get(playlist.currentIndex) : null;
			titleView.setText(currentTrack != null ? currentTrack.title : "");
			refreshControls();
		}
	};

	protected abstract Intent createLoadIntent(String filename);

	protected abstract String getActionPrefix();

	protected abstract Playlist getCurrentPlaylist();

	protected abstract TrackInfoFetcher.FetchListener createFetchListener(AudioItem track);

	/**
	 * Puts the snapshot's info fields into what dialog 2 shows.
	 */
	abstract void updateTrackInfo();

	abstract void handleFetchResult(AudioItem track, FetchResult result);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		titleView = findViewById(R.id.track_title);
		progressBar = findViewById(R.id.progress);
		trackInfoButton = findViewById(R.id.track_info);
		trackInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(3);
				progressBar.setVisibility(View.VISIBLE);
				TrackInfoFetcher.fetch(currentTrack.url, createFetchListener(currentTrack));
			}
		});
		refreshControls();

		IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	void refreshControls() {
		trackInfoButton.setEnabled(currentTrack != null);
	}

	/**
	 * On the UI thread: failed for no result, notAudio for a result that is not audio, else the
	 * listener with the tag read from the result (null when it holds none).
	 */
	final void handleFetchResult(FetchResult result, final TrackInfoListener listener, Runnable notAudio, Runnable failed) {
		if (result == null) {
			runOnUiThread(failed);
		} else if (result.contentType == null || !result.contentType.startsWith("audio/")) {
			runOnUiThread(notAudio);
		} else {
			final TrackInfo info = TrackInfo.parse(result.data);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onTrackInfo(info);
				}
			});
		}
	}

	/**
	 * Sets what dialog 2 shows: the given fields, one a line, empty ones left out.
	 */
	final void setTrackInfo(String... fields) {
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			if (field != null && field.length() > 0)
				text.append(text.length() > 0 ? "\n" : "").append(field);
		}
		trackInfoText = text.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2)
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		if (id == 3)
			return new AlertDialog.Builder(this).setMessage(R.string.please_wait).setCancelable(false).create();
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2)
			((AlertDialog) dialog).setMessage(trackInfoText);
	}
}
