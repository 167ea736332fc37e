/*
 * Checks that AudioService plays the path it is started with and, when that track ends, goes on by
 * itself to the next track of the playlist that a manager loaded. After the last track it lets go
 * of its player. A Host runs the recorded service starts and the main looper. The shadow decoder
 * gives every track 1000 ms, so idling the main looper for one second finishes the track that is
 * playing.
 */
package com.teldedor.laguputihabuabu;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * True only when the service has a player, that player's shadow is STARTED and its data source
	 * equals the given path; a null player gives false because the && stops before shadowOf is
	 * reached.
	 */
	static boolean plays(AudioService service, String path) {
		return service.player != null && shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED
				&& shadowOf(service.player).getDataSource().equals(DataSource.toDataSource(path));
	}

	@Test
	public void playsTheTrackItIsHandedThenTheNextOfTheLoadedPlaylist() throws IOException {
		try (Host host = new Host()) {
			// The device's decoder: every track plays for a second.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			Playlist playlist = new Playlist("id", "Title");
			playlist.tracks.add(new AudioItem("One", "", "http://localhost:8080/one.mp3", "file"));
			playlist.tracks.add(new AudioItem("Two", "", "http://localhost:8080/two.mp3", "file"));
			new Playlist.PlaylistFile(playlist).save(host.app, "list");
			// The load only runs inside await, and the test needs the loaded playlist to be
			// current before playing, because the track that follows index 0 comes from that
			// playlist.
			host.app.startService(Audioplayer_1595873376_2bb878ad63_PlaylistManager.createLoadIntent(host.app, "list"));
			host.await(() -> Audioplayer_1595873376_2bb878ad63_PlaylistManager.getCurrentPlaylist() != null);

			AudioService service = host.service(AudioService.class);
			host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
					.putExtra(AudioService.EXTRA_PATH, "/cache/one.mp3")
					.putExtra(AudioService.EXTRA_INDEX, 0));
			host.await(() -> plays(service, "/cache/one.mp3"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Index 0 has ended, so the service moves to index 1 and plays its playlist path, the
			// URL, not the cached path it was handed before.
			host.await(() -> plays(service, "http://localhost:8080/two.mp3"));

			host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
					.putExtra(AudioService.EXTRA_PATH, "/cache/two.mp3")
					.putExtra(AudioService.EXTRA_INDEX, 1));
			host.await(() -> plays(service, "/cache/two.mp3"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// Index 1 is the last of the two tracks, so once it ends there is no next track and
			// the service's player field is null.
			assertNull(service.player);
		}
	}
}
